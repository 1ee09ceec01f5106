// Stand-in for Nearby Connections ConnectionsStatusCodes (same values as the real ones).
package com.google.android.gms.nearby.connection;

public class ConnectionsStatusCodes {
    public static final int STATUS_OK = 0, STATUS_ERROR = 13, STATUS_ALREADY_ADVERTISING = 8001, STATUS_ALREADY_DISCOVERING = 8002,
        STATUS_ALREADY_CONNECTED_TO_ENDPOINT = 8003, STATUS_ENDPOINT_UNKNOWN = 8011, STATUS_ENDPOINT_IO_ERROR = 8012;
}
