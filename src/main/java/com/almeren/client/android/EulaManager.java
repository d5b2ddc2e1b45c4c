/*
 * Keeps a three-state opt-in status (not accepted, accepted but not confirmed, confirmed) and the
 * opt-in version, and stores both through a Storage. The static helpers and getInstance share one
 * manager, built on first use with SharedPreferences-backed storage, while the package-private
 * constructor accepts any Storage. accept only moves the status out of NOT_ACCEPTED, and it also
 * records an acceptance time and version. confirm and reset overwrite the status whatever it was.
 * Every read goes through getStatus, which treats a missing status as NOT_ACCEPTED.
 */
package com.almeren.client.android;

import android.content.Context;
import android.content.SharedPreferences;

public class EulaManager {

    private final static String TAG = EulaManager.class.getSimpleName();

    /**
     * Created on the first getInstance call and returned from then on, so the context passed to
     * any later call is ignored.
     */
    private static EulaManager instance;

    private Storage storage;
    private Context context;
    private StrategyBase strategy;

    public static boolean isConfirmed(Context context) {
        return EulaManager.getInstance(context).isConfirmed();
    }

    public static boolean isAcceptedNotConfirmed(Context context) {
        return EulaManager.getInstance(context).isAcceptedNotConfirmed();
    }



    /**
     * Storage is built from the given context first because the chained constructor call must come
     * first. Only the application context is kept, so the long-lived singleton holds no
     * shorter-lived context.
     */
    private EulaManager(Context context) {
        this(new SharedPrefsStorage(context));
        this.context = context.getApplicationContext();
        setStrategy(new DefaultStrategy(this, context));
    }

    /**
     * Accepts any Storage. On this path context and strategy stay null until setStrategy is
     * called.
     */
    EulaManager(Storage storage) {
        this.storage = storage;
    }

    void setStrategy(StrategyBase strategy) {
        this.strategy = strategy;
    }

    public static EulaManager getInstance(Context context) {
        if (instance == null) {
            instance = new EulaManager(context);
        }
        return instance;
    }

    /**
     * Each label is the exact string SharedPrefsStorage writes and matches on read, so changing a
     * label makes already stored values read back as NOT_ACCEPTED.
     */
    public enum OptInStatus {
        NOT_ACCEPTED("NOT_ACCEPTED"),
        ACCEPTED_NOT_CONFIRMED("ACCEPTED_NOT_CONFIRMED"),
        ACCEPTED_CONFIRMED("ACCEPTED_CONFIRMED");

        private String label;
        OptInStatus(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * Acts only from NOT_ACCEPTED, so a repeated call after acceptance or confirmation changes
     * nothing and the first recorded time and version stay. The status is written before the
     * acceptance record.
     */
    public void accept(long time, String version) {
        if (getStatus() == OptInStatus.NOT_ACCEPTED) {
            saveStatus(OptInStatus.ACCEPTED_NOT_CONFIRMED, version);
            storage.saveAcceptance(new EulaAcceptance()
                    .setTime(time)
                    .setVersion(version));
        }
    }

    /**
     * Has no precondition: called from NOT_ACCEPTED, it skips the accepted-not-confirmed state and
     * stores no acceptance record.
     */
    public void confirm(String version) {
        saveStatus(OptInStatus.ACCEPTED_CONFIRMED, version);
        storage.setConfirmedVersion(version);
    }

    /**
     * Clears the opt-in and confirmed versions but leaves the last acceptance time and version in
     * storage.
     */
    public void reset() {
        saveStatus(OptInStatus.NOT_ACCEPTED, null);
        storage.setConfirmedVersion(null);
    }

    /**
     * SharedPrefsStorage never returns null, but another Storage may, so null maps to NOT_ACCEPTED
     * here.
     */
    public OptInStatus getStatus() {
        OptInStatus result = storage.getStatus();
        return result == null ? OptInStatus.NOT_ACCEPTED : result;
    }

    /**
     * Makes two separate storage writes, so the status and the opt-in version change together
     * whenever this method is used.
     */
    private void saveStatus(OptInStatus status, String version) {
        storage.setStatus(status);
        storage.setOptInVersion(version);
    }

    public String getVersion() {
        return storage.getOptInVersion();
    }

    public boolean isAcceptedNotConfirmed() {
        return getStatus() == OptInStatus.ACCEPTED_NOT_CONFIRMED;
    }

    public boolean isConfirmed() {
        return getStatus() == OptInStatus.ACCEPTED_CONFIRMED;
    }

    public static class EulaAcceptance {

        private long time;
        private String version;

        public long getTime() {
            return time;
        }

        public EulaAcceptance setTime(long time) {
            this.time = time;
            return this;
        }

        public String getVersion() {
            return version;
        }

        public EulaAcceptance setVersion(String version) {
            this.version = version;
            return this;
        }
    }

    /**
     * The manager persists everything through these calls. A null from getStatus is treated as
     * NOT_ACCEPTED.
     */
    interface Storage {
        OptInStatus getStatus();
        void setStatus(OptInStatus status);
        void saveAcceptance(EulaAcceptance eulaAcceptance);
        void setOptInVersion(String version);
        String getOptInVersion();
        void setConfirmedVersion(String eulaVersion);
    }

    /**
     * Shared Preferences based implementation of Storage interface
     */
    private static class SharedPrefsStorage implements Storage {

        private static final String PREFERENCE_FILE_NAME = "com.almeren.client.android.EulaManager";
        private static final String USER_PRESSED_ACCEPT_TIME = "user_pressed_accept_time";
        private static final String USER_PRESSED_ACCEPT_EULA_VERSION = "user_pressed_accept_eula_version";
        private final SharedPreferences prefs;
        private static final String OPT_IN_STATUS = "opt_in_status";
        private static final String OPT_IN_VERSION = "opt_in_version";
        private static final String CONFIRMED_VERSION = "confirmed_version";

        SharedPrefsStorage(Context context) {
            prefs = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        }

        /**
         * apply() updates the in-memory preferences at once and writes to disk in the background,
         * so a read that follows sees the new value.
         */
        @Override
        synchronized public void saveAcceptance(EulaAcceptance eulaAcceptance) {
            prefs.edit()
                    .putLong(USER_PRESSED_ACCEPT_TIME, eulaAcceptance.getTime())
                    .putString(USER_PRESSED_ACCEPT_EULA_VERSION, eulaAcceptance.getVersion())
                    .apply();
        }

        /**
         * A missing key or any string that matches no label yields NOT_ACCEPTED, so this never
         * returns null.
         */
        @Override
        synchronized public OptInStatus getStatus() {
            String statusStr = prefs.getString(OPT_IN_STATUS, null);
            if (OptInStatus.ACCEPTED_CONFIRMED.getLabel().equals(statusStr)) {
                return OptInStatus.ACCEPTED_CONFIRMED;
            } else if (OptInStatus.ACCEPTED_NOT_CONFIRMED.getLabel().equals(statusStr)) {
                return OptInStatus.ACCEPTED_NOT_CONFIRMED;
            } else if (OptInStatus.NOT_ACCEPTED.getLabel().equals(statusStr)) {
                return OptInStatus.NOT_ACCEPTED;
            }
            return OptInStatus.NOT_ACCEPTED;
        }

        @Override
        synchronized public void setStatus(OptInStatus status) {
            // status must not be null, because its label is read here.
            prefs.edit().putString(OPT_IN_STATUS, status.getLabel()).apply();
        }

        @Override
        synchronized public String getOptInVersion() {
            return prefs.getString(OPT_IN_VERSION, null);
        }

        @Override
        synchronized public void setOptInVersion(String version) {
            // reset passes null, which SharedPreferences treats as removing the key, so
            // getOptInVersion then returns null.
            prefs.edit().putString(OPT_IN_VERSION, version).apply();
        }

        @Override
        synchronized public void setConfirmedVersion(String eulaVersion) {
            prefs.edit().putString(CONFIRMED_VERSION, eulaVersion).apply();
        }
    }



    abstract static class StrategyBase {

        protected final EulaManager manager;

        StrategyBase(EulaManager manager) {
            this.manager = manager;
        }
    }


    private static class DefaultStrategy extends StrategyBase {

        final ServerApi settings;

        public DefaultStrategy(EulaManager manager, Context context) {
            super(manager);
            // Each DefaultStrategy builds its own ServerApi from the AgentDataManager instance for
            // the same context.
            settings = new ServerApi(AgentDataManager.getInstance(context), false);
        }
    }

}
