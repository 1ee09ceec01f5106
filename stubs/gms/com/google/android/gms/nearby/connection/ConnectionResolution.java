// Stand-in for Nearby Connections ConnectionResolution.
package com.google.android.gms.nearby.connection;

import com.google.android.gms.common.api.Status;

public class ConnectionResolution {
    private final Status status;
    public ConnectionResolution(Status s) { status = s; }
    public Status getStatus() { return status; }
}
