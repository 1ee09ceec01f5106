// Stand-in for Nearby Connections DiscoveredEndpointInfo.
package com.google.android.gms.nearby.connection;

public class DiscoveredEndpointInfo {
    private final String serviceId, name;
    public DiscoveredEndpointInfo(String serviceId, String name) { this.serviceId = serviceId; this.name = name; }
    public String getServiceId() { return serviceId; }
    public String getEndpointName() { return name; }
}
