// Stand-in for Nearby Connections ConnectionInfo.
package com.google.android.gms.nearby.connection;

/**
 * Only the endpoint name and direction are kept; the public class also carries an authentication
 * token, which this stub lacks.
 */
public class ConnectionInfo {
    private final String name;
    private final boolean incoming;
    public ConnectionInfo(String name, boolean incoming) { this.name = name; this.incoming = incoming; }
    public String getEndpointName() { return name; }
    public boolean isIncomingConnection() { return incoming; }
}
