// Stand-in for Google Play services' location entry point (Play services is an app on a device,
// not here): the client hands on to android.location.LocationManager.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
