// Stand-in for Google Play services Nearby: each call gives a new loopback ConnectionsClient.
package com.google.android.gms.nearby;

import android.content.Context;
import com.google.android.gms.nearby.connection.ConnectionsClient;

public final class Nearby {
    public static ConnectionsClient getConnectionsClient(Context c) { return new ConnectionsClient(); }
}
