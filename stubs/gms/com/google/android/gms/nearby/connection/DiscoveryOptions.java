// Stand-in for Nearby Connections DiscoveryOptions.
package com.google.android.gms.nearby.connection;

public class DiscoveryOptions {
    public final Strategy strategy;
    private DiscoveryOptions(Strategy s) { strategy = s; }
    public static class Builder {
        private Strategy s = Strategy.P2P_CLUSTER;
        public Builder setStrategy(Strategy s) { this.s = s; return this; }
        public DiscoveryOptions build() { return new DiscoveryOptions(s); }
    }
}
