/*
 * Looks up the Google Play Services advertising id for a context and returns it, or returns null
 * if the lookup fails. Each kind of failure is logged, except a missing Play Services, which
 * passes silently.
 */
package com.almeren.client.android;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AdvertisingIds {

    private static final String tag = AdvertisingIds.class.getSimpleName();

    public static String getAdvertisingId(Context context) {
        String advertisingId = null;
        try {
            // The lookup connects to Play Services and waits for the answer before it returns.
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            advertisingId = info.getId();
        } catch (IOException e) {
            AgentLog.error(tag, "Unrecoverable error connecting to Google Play services", e);
        } catch (GooglePlayServicesNotAvailableException ignore) {
            // Google Play Services is not available.
        } catch (GooglePlayServicesRepairableException ex) {
            AgentLog.error(tag, "Error connecting to Google Play services", ex);
            // The repairable case is also logged through java.util.logging, under the DeviceIds
            // class name.
            Logger.getLogger(DeviceIds.class.getName()).log(Level.SEVERE, null, ex);
        } catch (Exception e) {
            AgentLog.error(tag, "Exception getting advertising id", e);
        }
        // The value is still null after any caught exception.
        return advertisingId;
    }

}
