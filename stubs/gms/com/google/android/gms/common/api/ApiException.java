// Stand-in for Google Play services ApiException.
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    private final Status status;
    public ApiException(Status s) { super(s.getStatusCode() + ""); status = s; }
    public int getStatusCode() { return status.getStatusCode(); }
}
