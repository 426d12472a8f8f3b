/*
 * Stand-in for Google Play services' ConnectionResult, the type that a failed connection reports.
 */
package com.google.android.gms.common;

/**
 * Carries no error code here, unlike Google's class.
 */
public class ConnectionResult {
}
