// Stand-in for Nearby Connections AdvertisingOptions.
package com.google.android.gms.nearby.connection;

/**
 * The strategy is kept in a public field; the public Nearby class exposes it through getStrategy()
 * instead.
 */
public class AdvertisingOptions {
    public final Strategy strategy;
    private AdvertisingOptions(Strategy s) { strategy = s; }
    public static class Builder {
        private Strategy s = Strategy.P2P_CLUSTER;
        public Builder setStrategy(Strategy s) { this.s = s; return this; }
        public AdvertisingOptions build() { return new AdvertisingOptions(s); }
    }
}
