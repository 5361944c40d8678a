/*
 * Stand-in for Google Play services' API client: only the type, which StartActivity.getApiClient
 * returns (always null).
 */
package com.google.android.gms.common.api;

public abstract class GoogleApiClient {
}
