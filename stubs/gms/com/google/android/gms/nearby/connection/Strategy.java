// Stand-in for Nearby Connections Strategy.
package com.google.android.gms.nearby.connection;

public class Strategy {
    public static final Strategy P2P_CLUSTER = new Strategy();
}
