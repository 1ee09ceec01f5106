// Stand-in for Nearby Connections ConnectionLifecycleCallback.
package com.google.android.gms.nearby.connection;

/**
 * Has the same three abstract callbacks as the public class, but lacks its overridable
 * onBandwidthChanged.
 */
public abstract class ConnectionLifecycleCallback {
    public abstract void onConnectionInitiated(String endpointId, ConnectionInfo info);
    public abstract void onConnectionResult(String endpointId, ConnectionResolution result);
    public abstract void onDisconnected(String endpointId);
}
