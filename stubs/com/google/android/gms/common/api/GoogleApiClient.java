/*
 * Stand-in for Play services' com.google.android.gms.common.api.GoogleApiClient (play-services-base),
 * the older client form that Games.Snapshots.load takes; the code calls none of its members.
 */
package com.google.android.gms.common.api;

public class GoogleApiClient {
}
