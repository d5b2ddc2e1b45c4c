package com.almeren.client.android;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

/**
 * Hands a stored location on to the app, as a broadcast limited to the app's own package.
 */
final class LocationDispatcher {
    static final String ACTION_LOCATION = "com.almeren.client.android.LOCATION";
    static final String EXTRA_LOCATION = "location";

    static void dispatch(Context context, Location location) {
        Intent intent = new Intent(ACTION_LOCATION);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_LOCATION, location);
        context.sendBroadcast(intent);
    }

    private LocationDispatcher() {
    }
}
