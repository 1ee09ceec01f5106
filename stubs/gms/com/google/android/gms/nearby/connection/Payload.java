// Stand-in for Nearby Connections Payload (BYTES or STREAM).
package com.google.android.gms.nearby.connection;

import java.io.InputStream;

public class Payload {
    public interface Type { int BYTES = 1, FILE = 2, STREAM = 3; }
    public static class Stream {
        private final InputStream in;
        Stream(InputStream in) { this.in = in; }
        public InputStream asInputStream() { return in; }
    }
    private final byte[] bytes;
    private final Stream stream;
    private Payload(byte[] b, Stream s) { bytes = b; stream = s; }
    public static Payload fromBytes(byte[] b) { return new Payload(b, null); }
    public static Payload fromStream(InputStream in) { return new Payload(null, new Stream(in)); }
    /**
     * Never gives FILE; the real Payload also has file payloads.
     */
    public int getType() { return bytes != null ? Type.BYTES : Type.STREAM; }
    public byte[] asBytes() { return bytes; }
    public Stream asStream() { return stream; }
}
