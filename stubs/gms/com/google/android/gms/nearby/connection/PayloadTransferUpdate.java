// Stand-in for Nearby Connections PayloadTransferUpdate (never sent by the stand-in).
package com.google.android.gms.nearby.connection;

public class PayloadTransferUpdate {}
