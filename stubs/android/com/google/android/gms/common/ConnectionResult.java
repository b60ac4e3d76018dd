/*
 * Stand-in for Google Play services' ConnectionResult (Play services is a host program on the
 * device). The stand-in client never fails to connect, so nothing carries one.
 */
package com.google.android.gms.common;

public class ConnectionResult {
}
