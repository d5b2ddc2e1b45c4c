/*
 * Builds the Credentials that describe this device to the server. gatherIdentifiers collects an
 * android id, a MAC address, an advertising id and a random UUID. storedIdentifier checks each
 * value against copies in the "placed_device_prefs" shared preferences and sets the new-user flag
 * when one is missing or has changed. It then picks the first available id as primary, and
 * buildDevice adds carrier, OS, make, model and OS version. Nothing is written while building;
 * applyIdentifiers writes the identifiers and primary id back and clears the new-user flag, so the
 * next build compares against those values.
 */
package com.almeren.client.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

final class DeviceIds {
    private static final String tag = DeviceIds.class.getSimpleName();

    public static Credentials buildDevice(Context context, boolean spoof) {
        Credentials credentials = new Credentials();

        // spoof is passed as noIds, so when it is true the android id and MAC address are not
        // collected.
        gatherIdentifiers(context, credentials, spoof);

        String carrier = getTelephonyManager(context).getNetworkOperatorName();
        // An empty or missing operator name is sent as "none".
        if (carrier == null || TextUtils.isEmpty(carrier)) {
            carrier = "none";
        }

        credentials.setCarrier(carrier);
        credentials.setOs("Android");

        // Each Build field has its own catch, so a missing one becomes "unknown" without losing
        // the others.
        try {
            credentials.setMake(Build.MANUFACTURER);
        } catch (NoSuchFieldError e) {
            credentials.setMake("unknown");
            AgentLog.error(tag, "Could not get field make", e);
        }

        try {
            credentials.setModel(Build.MODEL);
        } catch (NoSuchFieldError e) {
            credentials.setModel("unknown");
            AgentLog.error(tag, "Could not get field model", e);
        }

        try {
            credentials.setOsVersion(Build.VERSION.RELEASE);
        } catch (NoSuchFieldError e) {
            credentials.setOsVersion("unknown");
            AgentLog.error(tag, "Could not get field os version", e);
        }

        return credentials;
    }

    public static void applyIdentifiers(Context context, Credentials credentials) {
        if (credentials == null) {
            throw new IllegalArgumentException("device must not be null");
        }
        // save all alternate identifiers
        if (credentials.getIdentifiers() != null) {
            // Each identifier is saved with its type as the key, the same key storedIdentifier
            // reads on the next build. saveToPrefs ignores empty values.
            for (Identifier i : credentials.getIdentifiers()) {
                String type = i.getType();
                String id = i.getValue();
                if (id != null) {
                    saveToPrefs(context, type, id);
                }
            }
        }
        // save the primary identifier
        saveToPrefs(context, "primary_id_type", credentials.getPrimaryIdType());
        // A null or empty primary id is not saved, so any earlier saved primary stays in
        // preferences.
        saveToPrefs(context, "primary_id", credentials.getPrimaryId());
        // clear any 'new' flags
        credentials.setNewUser(false);
    }

    public static boolean isSdkSupported() {
        int sdkVersion = android.os.Build.VERSION.SDK_INT;
        String sdkReleaseId = android.os.Build.VERSION.RELEASE;
        AgentLog.verbose(tag, String.format(Locale.US, "android: sdk version [%s] release [%s]", sdkVersion, sdkReleaseId));
        // ECLAIR_MR1 is API level 7, so only older platforms report unsupported.
        return sdkVersion >= android.os.Build.VERSION_CODES.ECLAIR_MR1;
    }

    /**
     * Fill out the Credential object intended to be sent with requests to the API. Add identifiers
     * for this device and sets the newUser flag to true or false.
     */
    private static void gatherIdentifiers(Context context, Credentials credentials, boolean noIds) {
        // The order of this list sets the primary-id priority: android id, MAC address,
        // advertising id, then random id. An entry is null when its value was empty.
        List<Identifier> alternateIdentifiers = new ArrayList<>();
        // 1- collect (non-advertising) identifiers unless noIds is set
        if (!noIds) {
            // collect android id
            alternateIdentifiers.add(androidIdIdentifier(context, credentials));
            // collect mac address
            alternateIdentifiers.add(macAddressIdentifier(context, credentials));
        }

        // 2- collect advertising ID
        alternateIdentifiers.add(advertisingIdIdentifier(context, credentials));

        // 3 - collect random ID string
        alternateIdentifiers.add(randomIdIdentifier(context, credentials));

        // 4 - select the first non-null ID as the primary ID
        choosePrimaryIdentifier(context, credentials, alternateIdentifiers);
    }

    private static TelephonyManager getTelephonyManager(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static Identifier androidIdIdentifier(Context context, Credentials credentials) {
        String idValue = null;
        try {
            idValue = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            // On failure idValue stays null, so storedIdentifier keeps any saved android id.
            AgentLog.warn(tag, "Did not get a valid android Id using System.getString(context.getContentResolver(), System.ANDROID_ID)");
        }

        return storedIdentifier(context, credentials, "android_id", idValue);
    }

    private static Identifier macAddressIdentifier(Context context, Credentials credentials) {
        String macAddress = null;
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wInfo = wifiManager.getConnectionInfo();
            macAddress = wInfo.getMacAddress();

        } catch (Exception e) {
            AgentLog.warn(tag, "Did not get a valid mac address, WIFI SERVICE)");
        }
        // A null address from any failure above leaves a saved address in use.
        return storedIdentifier(context, credentials, "mac_address", macAddress);
    }

    private static Identifier advertisingIdIdentifier(Context context, Credentials credentials) {
        String adId = null;
        try {
            adId = AdvertisingIds.getAdvertisingId(context);
        } catch (VerifyError ve) {
            AgentLog.error(tag, "Old google play sdk being used, could not get id", ve);
        } catch (Exception ex) {
            AgentLog.error(tag, "Exception getting advertising id", ex);
        }

        // A null adId, for example when Play Services is missing, keeps a saved advertising id.
        return storedIdentifier(context, credentials,
            "advertising_id",
            adId);
    }

    private static Identifier randomIdIdentifier(Context context, Credentials credentials) {
        // The UUID is reused once it has been saved. A fresh one marks the user new but is only
        // saved later by applyIdentifiers.
        String randomId = loadFromPrefs(context, "random_id");
        if (randomId == null) {
            randomId = UUID.randomUUID().toString();
            credentials.setNewUser(true);
        }

        return addIdentifier(credentials, "random_id", randomId);
    }

    /**
     * A stored value wins when the candidate is null or equal. A different non-null candidate
     * replaces it and marks the user new. E.g. stored "x" with current null keeps "x" and stays
     * not new, and so do no stored value and no current one. Nothing is saved here.
     */
    private static Identifier storedIdentifier(
        Context context,
        Credentials credentials,
        String type,
        String candidateValue) {

        // The preference key is the identifier type, such as "android_id".
        String storedValue = loadFromPrefs(context, type);
        String value;
        if (storedValue != null && (candidateValue == null || storedValue.equals(candidateValue))) {
            value = storedValue;
        } else {
            value = candidateValue;
            if (candidateValue != null) {
                credentials.setNewUser(true);
            }
        }

        return addIdentifier(credentials, type, value);
    }

    private static void saveToPrefs(Context context, String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            // Mode 0 is MODE_PRIVATE. commit writes synchronously, and its boolean result is not
            // checked.
            SharedPreferences prefs = context.getSharedPreferences("placed_device_prefs", 0);
            prefs.edit().putString(key, value).commit();
        }
    }

    private static String loadFromPrefs(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences("placed_device_prefs", 0);
        return prefs.getString(key, null);
    }

    private static Identifier addIdentifier(Credentials credentials, String type, String value) {
        Identifier identifier = null;
        // An empty value yields null and nothing is added to the credentials. The caller's list
        // then holds null, which choosePrimaryIdentifier skips.
        if (!TextUtils.isEmpty(value)) {
            identifier = new Identifier(type, value);
            credentials.addIdentifier(identifier);
            AgentLog.debug(tag, "Added alternate identifier: ", type + " - " + value);
        } else {
            AgentLog.debug(tag, "Skipped alternate identifier (empty): ", type);
        }
        return identifier;
    }

    private static void choosePrimaryIdentifier(Context context, Credentials credentials, List<Identifier> alternateIdentifiers) {
        // The saved primary is loaded first so the loop can tell whether the chosen id changed. If
        // the list held only nulls, the saved pair would stay.
        credentials.setPrimaryIdType(loadFromPrefs(context, "primary_id_type"));
        credentials.setPrimaryId(loadFromPrefs(context, "primary_id"));

        for (Identifier idt : alternateIdentifiers) {
            if (idt == null) continue;
            String type = idt.getType();
            String id = idt.getValue();

            // The first non-null entry wins. Example: with spoof true the list starts at the
            // advertising id, so a saved primary that was an android id differs and marks the user
            // new.
            if (!id.equals(credentials.getPrimaryId())) {
                credentials.setNewUser(true);
            }
            credentials.setPrimaryIdType(type);
            credentials.setPrimaryId(id);
            break;
        }
        AgentLog.debug(tag, "Using primary identifier: ", credentials.getPrimaryIdType() + " - " + credentials.getPrimaryId());
    }

    private DeviceIds() {
    }
}
