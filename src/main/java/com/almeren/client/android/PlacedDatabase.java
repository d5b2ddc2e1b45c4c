package com.almeren.client.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.net.Uri;

/**
 * The library's local store: sensor readings, locations, events and place queries waiting to be
 * uploaded. update and query name their table by the Uri's last path segment.
 */
class PlacedDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "placed.db";
    private static final int DATABASE_VERSION = 1;

    static final SensorTable sensorTable = new SensorTable();
    static final LocationTable locationTable = new LocationTable();
    static final EventTable eventTable = new EventTable();
    static final DatabaseTable queryTable = new DatabaseTable("query", "data TEXT") {
    };

    private SQLiteDatabase db;

    PlacedDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (DatabaseTable table : new DatabaseTable[]{sensorTable, locationTable, eventTable, queryTable}) {
            db.execSQL(table.getCreateStatement());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Throws IllegalStateException when the database can't be opened.
     */
    void open() {
        try {
            db = getWritableDatabase();
        } catch (RuntimeException e) {
            throw new IllegalStateException(e);
        }
    }

    boolean isOpen() {
        return db != null && db.isOpen();
    }

    @Override
    public synchronized void close() {
        super.close();
        db = null;
    }

    long insert(String table, ContentValues values) {
        return db.insertOrThrow(table, null, values);
    }

    /**
     * Inserts every row in one transaction: all of them or none.
     */
    int bulkInsert(String table, ContentValues[] values) {
        db.beginTransaction();
        try {
            for (ContentValues row : values) {
                db.insertOrThrow(table, null, row);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return values.length;
    }

    int delete(String table, String whereClause, String[] whereArgs) {
        return db.delete(table, whereClause, whereArgs);
    }

    int update(Uri uri, ContentValues values, String whereClause, String[] whereArgs) {
        return db.update(uri.getLastPathSegment(), values, whereClause, whereArgs);
    }

    Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(uri.getLastPathSegment(), projection, selection, selectionArgs, null, null, sortOrder);
    }

    static final class SensorTable extends DatabaseTable {
        SensorTable() {
            super("sensor", "type TEXT, attribute TEXT, time INTEGER");
        }

        ContentValues toContentValues(SensorData data) {
            ContentValues values = new ContentValues();
            values.put("type", data.getType());
            values.put("attribute", data.getAttributesString());
            values.put("time", data.getTime());
            return values;
        }
    }

    static final class LocationTable extends DatabaseTable {
        LocationTable() {
            super("location", "latitude REAL, longitude REAL, accuracy REAL, time INTEGER, provider TEXT, provider_type TEXT");
        }

        ContentValues toContentValues(Location location, String providerType) {
            ContentValues values = new ContentValues();
            values.put("latitude", location.getLatitude());
            values.put("longitude", location.getLongitude());
            values.put("accuracy", location.getAccuracy());
            values.put("time", location.getTime());
            values.put("provider", location.getProvider());
            values.put("provider_type", providerType);
            return values;
        }
    }

    static final class EventTable extends DatabaseTable {
        EventTable() {
            super("event", "type TEXT, time INTEGER, attribute TEXT");
        }

        ContentValues toContentValues(EventData event) {
            ContentValues values = new ContentValues();
            values.put("type", event.getType());
            values.put("time", event.getTime());
            values.put("attribute", Identifier.toJsonString(event.getAttributes()));
            return values;
        }
    }
}
