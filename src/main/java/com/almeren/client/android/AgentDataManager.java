package com.almeren.client.android;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.location.Location;
import android.net.Uri;
import android.os.DeadObjectException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stores agent data in the local database and keeps the agent's state in shared preferences.
 */
public class AgentDataManager {

    /**
     * Log tag for agent-side messages; TAG_PRP tags provider-side ones such as sync updates.
     */
    private static final String TAG_CTX = "PlacedAgent";

    private static final String TAG_PRP = "PlacedProvider";

    /** Current application version. */
    private String appVersion = "NA";

    /** The application context */
    private Context context;

    /** The singleton instance of this data manager */
    private static AgentDataManager instance;

    /** The database adaptor for placed database  */
    private PlacedDatabase database;

    /**
     * Initializes a new AgentDataManager instance specified by the given context.
     * @param context The application context.
     */
    private AgentDataManager(Context context){
        this.context = context;
        database = new PlacedDatabase(context);
    }

    /**
     * Get the singleton instance of the data manager.
     * @param context The application context.
     * @return The singleton AgentDataManager instance.
     */
    synchronized public static AgentDataManager getInstance(Context context) {
        // Only the first caller's context is kept. Later calls return the existing instance
        // whatever context they pass.
        if(instance == null) {
            AgentLog.verbose(TAG_CTX, "initializing the placed provider");
            instance = new AgentDataManager(context);
        }
        return instance;
    }

    /**
     * Open the database adaptor if it is not open yet. If opening fails, the adaptor is closed.
     */
    synchronized void openDatabase(){
        // Opening is tried on every call while closed, so a failed open is retried by the next
        // insert, delete or query.
        if(!database.isOpen()){
            try {
                // open the database
                database.open();
                AgentLog.debug(TAG_CTX, "opening database adaptor");
            }
            catch(IllegalStateException ise) {
                AgentLog.info(TAG_CTX, "failed to open database adaptor");
                // Leaves the adaptor closed, so callers must check isOpen before writing.
                closeDatabase();
            }
        }
    }

    /**
     * Close the database adaptor.
     */
    synchronized void closeDatabase() {
        if(database.isOpen()) {
            database.close();
        }
    }

    /**
     * Returns whether the database adaptor is currently open.
     */
    boolean isDatabaseOpen() {
        return database.isOpen();
    }

    /**
     * Indicate if the application is in a state that is conducive to uploading data. That is,
     * if the user has agreed to the EULA and if we have an app user successfully registered.
     */
    private boolean isReadyForUpload() {
        // Both conditions must hold. Until then every insert method drops its data rather than
        // queuing it.
        return EulaManager.isConfirmed(context)
                && isRegistered();
    }

    /**
     * Insert the event data into the SQLite database.
     * @param event The event data.
     */
    synchronized void insertEvent(EventData event) {

        if(isReadyForUpload()) {

            ContentValues contentValues = PlacedDatabase.eventTable.toContentValues(event);
            try {
                openDatabase();
                // openDatabase swallows open failures, so this check is what keeps a failed open
                // from reaching insert.
                if(database.isOpen()) {
                    database.insert(PlacedDatabase.eventTable.getTableName(), contentValues);
                }
            }
            catch(SQLiteException sqle){
                // A failed insert loses the event, and only debug builds log it.
                if (BuildConfig.DEBUG_LOGGING) {
                    AgentLog.error(TAG_CTX, "failed to insert event data to sqlite db", sqle);
                }
            }
        }
    }

    /**
     * Insert the sensor data into the SQLite database.
     * @param data The sensor data.
     */
    synchronized void insertSensorReading(SensorData data){

        if(isReadyForUpload()) {

            ContentValues contentValues = PlacedDatabase.sensorTable.toContentValues(data);
            try {
                openDatabase();
                if(database.isOpen()) {
                    database.insert(PlacedDatabase.sensorTable.getTableName(), contentValues);
                }
            }
            catch(SQLiteException sqle){
                AgentLog.error(TAG_CTX, "failed to insert sensor data to sqlite db", sqle);
            }
        }
    }

    /**
     * Insert a set of sensor data into the SQLite database.
     *
     * @param data The sensor data to persist
     */
    synchronized void insertSensorReadings(List<SensorData> data){

        if(isReadyForUpload()) {

            // Rows are built before the database is opened. An empty list gives an empty array,
            // which still goes to bulkInsert.
            ContentValues[] contentValues = new ContentValues[data.size()];

            for (int i = 0; i < data.size(); i++) {
                contentValues[i] = PlacedDatabase.sensorTable.toContentValues(data.get(i));
            }

            try {
                openDatabase();
                if(database.isOpen()) {
                    database.bulkInsert(PlacedDatabase.sensorTable.getTableName(), contentValues);
                }
            }
            catch(SQLiteException sqle){
                AgentLog.error(TAG_CTX, "failed to insert sensor data to sqlite db", sqle);
            }
        }
    }

    /**
     * Insert the location data into the SQLite database.
     * @param location The location data.
     * @param locationProviderType The location provider type.
     */
    synchronized void insertLocation(Location location, String locationProviderType) {

        if(isReadyForUpload()) {

            ContentValues contentValues = PlacedDatabase.locationTable.toContentValues(location,
                    locationProviderType);
            try {
                openDatabase();
                if(database.isOpen()) {
                    database.insert(PlacedDatabase.locationTable.getTableName(), contentValues);
                }
            }
            catch(SQLiteException sqle){
                AgentLog.verbose(TAG_CTX, "failed to insert location data to sqlite db", sqle);
            }

            // Dispatch runs even when the insert failed or the database could not be opened, but
            // never when not ready for upload.
            LocationDispatcher.dispatch(context, location);
        }
    }

    /**
     * Update records in the database indicating these rows have been synced
     * @param rowsToUpdate map of uri to ids the uris we need to update for sync
     */
    public synchronized void markSynced(Map<Uri, List<Long>> rowsToUpdate) {
        // All rows in one call share a single sync timestamp, which deleteOlderThan later compares
        // against.
        long currentTime = System.currentTimeMillis();
        ContentValues cv = new ContentValues();
        cv.put("sync", currentTime);
        for (Map.Entry<Uri, List<Long>> entry : rowsToUpdate.entrySet()) {
            List<Long> ids = entry.getValue();
            // It's important that ids are sorted
            Collections.sort(ids);
            // The sort above reorders the caller's own lists. buildRanges throws
            // IllegalArgumentException on duplicate ids, and that escapes this method.
            List<long[]> ranges = buildRanges(ids);
            openDatabase();
            if (!database.isOpen()) {
                continue;
            }
            for (long[] range : ranges) {
                AgentLog.debug(TAG_PRP, "Updating range ", range[0] + "-" + range[1]);
                // There is one UPDATE per contiguous range rather than per id. A failing range is
                // logged and the remaining ranges still run.
                try {
                    // For example, ids {3, 4, 5, 9} give two updates: _id 3 to 5 and _id 9 to 9.
                    database.update(entry.getKey(), cv,
                            "_id >=? AND _id <=?",
                            new String[] { Long.toString(range[0]), Long.toString(range[1]) });
                } catch (SQLiteException e) {
                    AgentLog.error(TAG_PRP, "Error Updating row", e);
                }
            }
        }
    }

    /**
     * Delete the rows whose sync time lies further back than the given number of milliseconds.
     */
    synchronized public void deleteOlderThan(long timeBeforeNow) {
        // The cutoff is in epoch millis. For example, now 10,000,000 and timeBeforeNow 3,600,000
        // give "6400000". Rows whose sync is NULL never match sync < ?, so they are kept.
        String numMsAgo = String.valueOf(System.currentTimeMillis() - timeBeforeNow);

        openDatabase();
        if (database.isOpen()) {
            // Only these three tables are pruned by age. The query table is emptied only by
            // clearAll.
            database.delete(PlacedDatabase.sensorTable.getTableName(), "sync < ?", new String[]{numMsAgo});
            database.delete(PlacedDatabase.locationTable.getTableName(), "sync < ?", new String[]{numMsAgo});
            database.delete(PlacedDatabase.eventTable.getTableName(), "sync < ?", new String[]{numMsAgo});
        }
    }

    /**
     * Delete all rows of all tables.
     */
    synchronized public void clearAll() {
        openDatabase();
        if (database.isOpen()) {
            DatabaseTable[] tables = {
                    PlacedDatabase.sensorTable,
                    PlacedDatabase.locationTable,
                    PlacedDatabase.eventTable,
                    PlacedDatabase.queryTable
            };

            for (DatabaseTable table : tables) {
                // A null where clause deletes every row of the table.
                database.delete(table.getTableName(), null, null);
            }
        }
    }


    /**
     * Opens the database if needed and delegates. The returned cursor belongs to the caller.
     */
    synchronized public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        openDatabase();
        return database.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    /**
     * Get the root url the endpoint we're hitting
     * @return a String represeting the endpoint url
     */
    public String getServerUrl() {
        return BuildConfig.SERVER_URL;
    }

    /**
     * Build ranges out of a list of positive tending upward longs.
     * Given the list of { 1, 2, 3, 53, 54, 67, 68, 69, 70, 127 },
     * The created ranges will look like [1-3], [53-54], [67-70], [127-127]
     * @param ids a list of longs
     * @return a list of range arrays. Each array of size 2. [lower, upper]
     */
    protected static List<long[]> buildRanges(List<Long> ids) {
        List<long[]> ranges = new ArrayList<long[]>();
        // Null or empty input gives an empty list, so callers need no guard.
        if (ids == null || ids.isEmpty())
            return ranges;
        long start = ids.get(0);
        long end = ids.get(0);
        // A single id yields one range, e.g. {5} gives [5-5]. Equal or descending neighbours
        // throw, so duplicates are rejected too. A null element throws NullPointerException on
        // unboxing.
        for (int i = 1; i < ids.size(); i++) {
            Long next = ids.get(i);
            if (next <= end) {
                throw new IllegalArgumentException ("ids must be in sorted ascending order");
            }
            // A gap closes the current range. For example, after 3 comes 53, so [1-3] is emitted
            // and a new range starts at 53.
            if (next != end + 1) {
                ranges.add(new long[] { start, end });
                start = next;
            }
            end = next;
        }
        // The last open range is never emitted inside the loop.
        ranges.add(new long[] { start, end });
        return ranges;
    }

    /**
     * Load the stored credentials from the preferences.
     * @return The stored identifiers.
     */
    public Credentials getStoredCredentials() {
        return DeviceIds.buildDevice(context, false);
    }

    /**
     * Get the last stored Placed key value.
     * @return THe last stored Placed key value.
     */
    public String getAppKey() {
        return context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
                .getString("APP_KEY", null);
    }

    /**
     * Set the last stored Placed key value.
     * @param placedKey The Placed key value.
     */
    public void setAppKey(String placedKey) {
        context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit()
                .putString("APP_KEY", placedKey).apply();
    }

    /**
     * The value is cached after the first success. While it is "NA", each call asks the package
     * manager again. Example: versionCode 42 and versionName "1.2" give "42_1.2".
     */
    public String getAppVersion() {
        if(appVersion == null || "NA".equals(appVersion)) {
            try {
                ComponentName componentName = new ComponentName(context, AgentDataManager.class);
                PackageInfo packageInfo = context.getPackageManager()
                        .getPackageInfo(componentName.getPackageName(),
                                PackageManager.GET_META_DATA);
                // Locale.US keeps the version code in ASCII digits whatever the device locale.
                appVersion = String.format(Locale.US, "%d_%s", packageInfo.versionCode,
                        packageInfo.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                AgentLog.error(TAG_CTX, "could not get package info for app version. ", e);
                appVersion = "NA";
            } catch (RuntimeException re) {
                // Only a dead package-manager connection is tolerated. Any other runtime failure
                // propagates to the caller.
                if (re.getCause() != null && re.getCause() instanceof DeadObjectException) {
                    AgentLog.error(TAG_CTX, "could not get package info for app version. ", re);
                    appVersion = "NA";
                } else {
                    throw re;
                }
            }
        }
        return appVersion;
    }

    public String getUserAgent() {
        // A missing app key appears as the text "null", e.g.
        // "placed-agent-android/4.0.3/null/42_1.2".
        return "placed-agent-android/4.0.3/" + getAppKey() + "/" + getAppVersion();
    }

    /**
     * The flag is stored as text. Absent, or any value other than "true" (ignoring case), reads as
     * false, never null.
     */
    public Boolean isRegistered(){
    	SharedPreferences prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
    	return prefs.getString("IS_REGISTERED", null) != null ? Boolean.valueOf(prefs.getString("IS_REGISTERED", null)) : Boolean.valueOf(false);
    }

    public void setRegistered(boolean value){
        context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit()
                .putString("IS_REGISTERED", String.valueOf(value)).apply();
    }

    /**
     * Uses the same string encoding and false default as isRegistered.
     */
    public Boolean isFirstRegistration(){
        SharedPreferences prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        return prefs.getString("IS_FIRST_REGISTRATION", null) != null ? Boolean.valueOf(prefs.getString("IS_FIRST_REGISTRATION", null)) : Boolean.valueOf(false);
    }

    public void setFirstRegistration(boolean value){
        context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit()
                .putString("IS_FIRST_REGISTRATION", String.valueOf(value)).apply();
    }

    /**
     * Get the last time that the agent attempted to create an app user with the server's
     * provisioning system.
     * @return The last attempted creation time.
     */
    public long getLastCreateAppUserTimeMs() {
        // -1 means no attempt has been recorded.
        return context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
                .getLong("LAST_CREATE_APPUSER_TIME_MS", -1);
    }

    /**
     * Set the last time that the agent attempted to create an app user with the server's
     * provisioning system.
     * @param lastCreateAppUserTimeMs The last attempted creation time.
     */
    public void setLastCreateAppUserTime(long lastCreateAppUserTimeMs) {
        context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit()
                .putLong("LAST_CREATE_APPUSER_TIME_MS", lastCreateAppUserTimeMs).apply();
    }

    /**
     * Get the number of times in sequence that the agent attempted/failed
     * to create an app user with the server's provisioning system.
     * @return The failure count.
     */
    public int getCreateAppUserFailureCount() {
        // 0 when no failure count has been stored.
        return context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
                .getInt("CREATE_APPUSER_FAILURE_COUNT", 0);
    }

    /**
     * Set the number of times in sequence that the agent attempted/failed
     * to create an app user with the server's provisioning system.
     * @param createAppUserFailureCount The failure count.
     */
    public void setCreateAppUserFailureCount(int createAppUserFailureCount) {
        context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit()
                .putInt("CREATE_APPUSER_FAILURE_COUNT", createAppUserFailureCount).apply();
    }

    /**
     * Get the last subject key that was used to provision an app user.
     */
    public String getLastCachedSubjectKey() {
        return context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
                .getString("LAST_CACHED_SUBJECT_KEY", null);
    }

    /**
     * Set the last subject key that was used to provision an app user.
     */
    public void setLastCachedSubjectKey(String lastCachedSubjectKey) {
        context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit()
                .putString("LAST_CACHED_SUBJECT_KEY", lastCachedSubjectKey).apply();
    }

    /**
     * Set last cached subject password
     */
    public void setLastCachedSubjectPassword(String lastCachedSubjectPassword) {
        context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit()
                .putString("LAST_CACHED_SUBJECT_PASSWORD", lastCachedSubjectPassword).apply();
    }

    /**
     * Get the last subject password that was used to provision an app user.
     * If neither a subject password nor a subject auth is stored, a value derived
     * from the subject key is returned.
     */
    public String getLastCachedSubjectPassword() {
        String subjectPassword = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
                .getString("LAST_CACHED_SUBJECT_PASSWORD", null);
        String subjectAuth = getLastCachedSubjectAuth();
        if (subjectPassword == null && subjectAuth == null) {
            // This derived fallback is recomputed on each call and never written back.
            subjectPassword = Sha256Hex.sha256Hex(getLastCachedSubjectKey());
        }
        return subjectPassword;
    }

    /**
     * Get the last subject auth that was used to provision an app user
     */
    public String getLastCachedSubjectAuth() {
        return context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
                .getString("LAST_CACHED_SUBJECT_AUTH", null);
    }

    public void setLastCachedRefreshToken(String lastCachedRefreshToken){
    	context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit()
                .putString("LAST_CACHED_REFRESH_TOKEN", lastCachedRefreshToken).apply();
    }
    
    public String getLastCachedRefreshToken(){
    	return context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
                .getString("LAST_CACHED_REFRESH_TOKEN", null);
    }
    
	public void setLastCachedToken(String lastCachedToken){
    	context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit().putString("LAST_CACHED_TOKEN", lastCachedToken).apply();
    }
    
	public String getLastCachedToken(){
    	return context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).getString("LAST_CACHED_TOKEN", null);
    }

	/**
	 * 0 doubles as "not cached". A zero value triggers fetchUserId, which needs registration and
	 * calls the server. Callers get null instead of 0.
	 */
	public Long getLastCachedUserId() {
		Long userId = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).getLong("LAST_CACHED_USER_ID", 0);
		if (userId == 0) {
			userId = fetchUserId();
		}
		if (userId == null || userId == 0) {
			userId = null;
		}
		return userId;
	}
    
	public void setLastCachedUserId(Long user_id) {
		// putLong unboxes user_id, so null throws NullPointerException.
		context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit().putLong("LAST_CACHED_USER_ID", user_id).apply();
	}

	public void setSyncCrossCycleFailureCount(int failureCount) {
		context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit().putInt("SYNC_CROSS_CYCLE_FAILURE_COUNT", failureCount).apply();
	}
	
	public int getSyncCrossCycleFailureCount(){
		return context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).getInt("SYNC_CROSS_CYCLE_FAILURE_COUNT", 0);
	}

    /**
     * Set the last sync time.
     * @param lastSyncTimestamp The last sync time.
     */
    public void setLastSync(long lastSyncTimestamp) {
        // Kept in its own "sync" preferences file, apart from AppPrefs. getLastSync returns -1 if
        // never set.
        context.getSharedPreferences("sync", Context.MODE_PRIVATE).edit()
            .putLong("lastSync", lastSyncTimestamp).apply();
    }

    public long getLastSync() {
        return context.getSharedPreferences("sync", Context.MODE_PRIVATE)
                .getLong("lastSync", -1);
    }

    public boolean attachDevice() {
        Credentials keys = DeviceIds.buildDevice(context, false);
        boolean result = false;
        try {
            // Passes the singleton, which is this object because only getInstance constructs one.
            ServerApi serverApi = new ServerApi(instance);
            result = serverApi.attachDevice(keys);
        } catch (IOException e) {
            AgentLog.error(TAG_CTX, "Exception thrown in PlacedProvider::attachDevice.", e);
        }

        if(result){
            // Don't reapply new credentials if the function failed.
            DeviceIds.applyIdentifiers(context, keys);
        }
        return result;

    }

    /**
     * Returns false without contacting the server when key, auth or device token is null;
     * deviceType is not checked. Any exception from the call is rethrown wrapped in
     * IllegalStateException.
     */
    public boolean createAppUser(boolean reuseSession, String subjectKey, String subjectAuth, String deviceToken,
                                 String deviceType)
            throws IllegalStateException {

        if (BuildConfig.VERBOSE_LOGGING) {
            AgentLog.debug(TAG_CTX, "attempting to create app user");
        }

        boolean result = false;
		try {

            if ((subjectKey != null) && (subjectAuth != null) && (deviceToken != null)) {

                ServerApi serverApi = new ServerApi(instance);
                // Without reuse, the stored session is cleared before the request.
                if (!reuseSession) {
                    serverApi.clearSession();
                }
                result = serverApi.createAppUser(subjectKey, subjectAuth, deviceToken, deviceType,
                        this.getStoredCredentials());
            }
            else {
                if (BuildConfig.DEBUG_LOGGING) {
                    AgentLog.error(TAG_CTX, "user credentials not available. failed to create app user.");
                }
            }
        }
        catch(Exception e) {
            if (BuildConfig.DEBUG_LOGGING) {
                AgentLog.error(TAG_CTX, "create app user failed", e);
            }
            throw new IllegalStateException(e);
        }

        return result;
    }

    /**
     * Returns null when not registered or on any failure, including network errors. A fetched id
     * is cached for getLastCachedUserId.
     */
    public Long fetchUserId() {
        Long userId = null;
        if (!this.isRegistered()) {
            AgentLog.warn(TAG_PRP, "Can't fetchUserId: appuser is not registered");
        } else {
            try {
                ServerApi serverApi = new ServerApi(instance);
                UserBuilder model = serverApi.fetchUser();
                long fetchedUserId = model.getId();
                setLastCachedUserId(fetchedUserId);
                userId = fetchedUserId;
            } catch (Exception e) {
                AgentLog.error(TAG_PRP, "fetchUserId failed", e);
            }
        }
        return userId;
    }
}
