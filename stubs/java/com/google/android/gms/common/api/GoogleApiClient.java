// Stand-in for Google Play services' GoogleApiClient: a type for a field, nothing more.
package com.google.android.gms.common.api;

public abstract class GoogleApiClient {}
