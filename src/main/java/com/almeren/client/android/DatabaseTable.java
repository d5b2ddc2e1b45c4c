package com.almeren.client.android;

/**
 * One table of PlacedDatabase. Every table has _id and sync columns; sync holds the time the row
 * was uploaded, or NULL while it waits.
 */
abstract class DatabaseTable {
    private final String tableName;
    private final String columns;

    DatabaseTable(String tableName, String columns) {
        this.tableName = tableName;
        this.columns = columns;
    }

    public String getTableName() {
        return tableName;
    }

    public String getCreateStatement() {
        return "CREATE TABLE " + tableName
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, sync INTEGER, " + columns + ")";
    }
}
