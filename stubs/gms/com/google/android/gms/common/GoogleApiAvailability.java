// Stand-in for Google Play services GoogleApiAvailability: services always available.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability I = new GoogleApiAvailability();
    public static GoogleApiAvailability getInstance() { return I; }
    public int isGooglePlayServicesAvailable(Context c) { return ConnectionResult.SUCCESS; }
}
