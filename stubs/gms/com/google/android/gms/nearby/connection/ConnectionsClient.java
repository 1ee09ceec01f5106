// Stand-in for Nearby Connections over loopback TCP. Advertiser: file <raabta.nearby.dir>/<endpointId> with lines name, serviceId, port; listens on 127.0.0.1:port.
// Wire: dialer sends one UTF-8 line "<endpointId>\t<name>\n"; then both sides send frames: 4-byte big-endian length + payload bytes.
// Both sides are connected once they accept locally (no accept message); closing the socket disconnects.
package com.google.android.gms.nearby.connection;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;

public class ConnectionsClient {
    private final Handler h = new Handler(Looper.getMainLooper());
    private final String me = UUID.randomUUID().toString().substring(0, 8);
    private final Map<String, Conn> conns = new ConcurrentHashMap<>();
    private final ExecutorService io = Executors.newSingleThreadExecutor(r -> daemon(r, false));
    private ServerSocket server;
    private volatile Thread disc;

    private static final class Conn {
        final Socket s; final DataOutputStream out; final ConnectionLifecycleCallback life; volatile PayloadCallback cb;
        Conn(Socket s, ConnectionLifecycleCallback life) throws IOException {
            this.s = s; this.life = life; out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
        }
    }

    private static Thread daemon(Runnable r, boolean start) { Thread t = new Thread(r); t.setDaemon(true); if (start) t.start(); return t; }
    private static <T> Task<T> fail(int code) { return new Task<T>().finish(null, new ApiException(new Status(code))); }
    private static void close(Closeable c) { try { c.close(); } catch (Exception e) {} }
    private static InetAddress lo() throws IOException { return InetAddress.getByName("127.0.0.1"); }

    private static File dir() {
        File d = new File(System.getProperty("raabta.nearby.dir", new File(System.getProperty("java.io.tmpdir"), "raabta-nearby").getPath()));
        d.mkdirs();
        return d;
    }

    private static String[] listing(String id) {
        try {
            List<String> l = Files.readAllLines(new File(dir(), id).toPath(), StandardCharsets.UTF_8);
            return l.size() >= 3 ? l.toArray(new String[0]) : null;
        } catch (Exception e) { return null; }
    }

    /**
     * The AdvertisingOptions here and the DiscoveryOptions in startDiscovery are ignored, so every
     * Strategy gives the same links; real Nearby applies the chosen Strategy to limit how
     * endpoints connect.
     */
    public synchronized Task<Void> startAdvertising(String name, String serviceId, ConnectionLifecycleCallback life, AdvertisingOptions o) {
        if (server != null) return fail(ConnectionsStatusCodes.STATUS_ALREADY_ADVERTISING);
        try {
            ServerSocket ss = new ServerSocket(0, 50, lo());
            File tmp = new File(dir(), "." + me), f = new File(dir(), me);
            Files.write(tmp.toPath(), (name + "\n" + serviceId + "\n" + ss.getLocalPort() + "\n").getBytes(StandardCharsets.UTF_8));
            tmp.renameTo(f);
            f.deleteOnExit();
            server = ss;
            daemon(() -> { try { while (true) { Socket s = ss.accept(); daemon(() -> serve(s, life), true); } } catch (IOException e) {} }, true);
            return new Task<Void>().finish(null, null);
        } catch (IOException e) { return fail(ConnectionsStatusCodes.STATUS_ERROR); }
    }

    public synchronized void stopAdvertising() {
        if (server == null) return;
        close(server); server = null;
        new File(dir(), me).delete();
    }

    private void serve(Socket s, ConnectionLifecycleCallback life) {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (int ch; (ch = in.read()) != '\n'; b.write(ch)) if (ch < 0) throw new EOFException();
            String[] hs = b.toString("UTF-8").split("\t", 2);
            Conn c = new Conn(s, life);
            if (conns.putIfAbsent(hs[0], c) != null) { close(s); return; }
            h.post(() -> life.onConnectionInitiated(hs[0], new ConnectionInfo(hs.length > 1 ? hs[1] : "", true)));
            read(hs[0], c, in);
        } catch (IOException e) { close(s); }
    }

    private void read(String id, Conn c, DataInputStream in) {
        try {
            while (true) {
                byte[] b = new byte[in.readInt()];
                in.readFully(b);
                // Only onPayloadReceived is ever called. Real Nearby also reports
                // onPayloadTransferUpdate for each payload, which this stub never does.
                h.post(() -> { if (c.cb != null) c.cb.onPayloadReceived(id, Payload.fromBytes(b)); });
            }
        } catch (Exception e) {
            close(c.s);
            if (conns.remove(id, c)) h.post(() -> c.life.onDisconnected(id));
        }
    }

    public synchronized Task<Void> startDiscovery(String serviceId, EndpointDiscoveryCallback cb, DiscoveryOptions o) {
        if (disc != null) return fail(ConnectionsStatusCodes.STATUS_ALREADY_DISCOVERING);
        Thread t = daemon(() -> poll(serviceId, cb), false);
        disc = t; t.start();
        return new Task<Void>().finish(null, null);
    }

    public synchronized void stopDiscovery() { disc = null; }

    // every second: reports listed endpoints with this service id, and those whose listing went away
    private void poll(String sid, EndpointDiscoveryCallback cb) {
        Thread t = Thread.currentThread();
        Set<String> seen = new HashSet<>();
        while (disc == t) {
            Set<String> now = new HashSet<>();
            String[] names = dir().list();
            for (String id : names == null ? new String[0] : names) {
                String[] l = id.startsWith(".") || id.equals(me) ? null : listing(id);
                if (l == null || !l[1].equals(sid)) continue;
                now.add(id);
                if (seen.add(id)) h.post(() -> { if (disc == t) cb.onEndpointFound(id, new DiscoveredEndpointInfo(sid, l[0])); });
            }
            for (String id : new ArrayList<>(seen)) if (!now.contains(id)) { seen.remove(id); h.post(() -> { if (disc == t) cb.onEndpointLost(id); }); }
            try { Thread.sleep(1000); } catch (InterruptedException e) { return; }
        }
    }

    public Task<Void> requestConnection(String name, String id, ConnectionLifecycleCallback life) {
        Task<Void> t = new Task<>();
        io.execute(() -> {
            int code = ConnectionsStatusCodes.STATUS_ALREADY_CONNECTED_TO_ENDPOINT;
            String[] l = listing(id);
            if (!conns.containsKey(id)) try {
                code = ConnectionsStatusCodes.STATUS_ENDPOINT_IO_ERROR;
                Socket s = new Socket(lo(), Integer.parseInt(l[2]));
                Conn c = new Conn(s, life);
                DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
                c.out.write((me + "\t" + name + "\n").getBytes(StandardCharsets.UTF_8)); c.out.flush();
                if (conns.putIfAbsent(id, c) == null) {
                    h.post(() -> life.onConnectionInitiated(id, new ConnectionInfo(l[0], false)));
                    t.finish(null, null);
                    daemon(() -> read(id, c, in), true);
                    return;
                }
                close(s); code = ConnectionsStatusCodes.STATUS_ALREADY_CONNECTED_TO_ENDPOINT;
            } catch (ConnectException e) { new File(dir(), id).delete(); // listing left by a dead run
            } catch (Exception e) {}
            t.finish(null, new ApiException(new Status(code)));
        });
        return t;
    }

    public Task<Void> acceptConnection(String id, PayloadCallback cb) {
        Conn c = conns.get(id);
        if (c == null) return fail(ConnectionsStatusCodes.STATUS_ENDPOINT_UNKNOWN);
        c.cb = cb;
        h.post(() -> c.life.onConnectionResult(id, new ConnectionResolution(new Status(ConnectionsStatusCodes.STATUS_OK))));
        return new Task<Void>().finish(null, null);
    }

    public Task<Void> sendPayload(String id, Payload p) {
        Conn c = conns.get(id);
        if (c == null) return fail(ConnectionsStatusCodes.STATUS_ENDPOINT_UNKNOWN);
        Task<Void> t = new Task<>();
        io.execute(() -> {
            try {
                // A stream payload is read fully and sent as bytes, so the receiver gets a BYTES
                // payload. Real Nearby hands over a STREAM payload that can be read as it arrives.
                byte[] b = p.asBytes() != null ? p.asBytes() : p.asStream().asInputStream().readAllBytes();
                synchronized (c) { c.out.writeInt(b.length); c.out.write(b); c.out.flush(); }
                t.finish(null, null);
            } catch (Exception e) { close(c.s); t.finish(null, new ApiException(new Status(ConnectionsStatusCodes.STATUS_ENDPOINT_IO_ERROR))); }
        });
        return t;
    }

    // local disconnects do not call onDisconnected (as in Nearby)
    public void stopAllEndpoints() {
        // Real Nearby's stopAllEndpoints also stops advertising and discovery. This stub only
        // closes connections, so the listing file and the discovery thread stay active.
        for (Map.Entry<String, Conn> e : conns.entrySet()) if (conns.remove(e.getKey(), e.getValue())) close(e.getValue().s);
    }
}
