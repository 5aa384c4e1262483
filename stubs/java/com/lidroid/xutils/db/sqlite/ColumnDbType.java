// Stand-in for xUtils 2 (com.lidroid.xutils), written from this app's calls.
package com.lidroid.xutils.db.sqlite;

/** SQLite column types used in CREATE TABLE. */
public enum ColumnDbType {
	INTEGER, REAL, TEXT, BLOB
}
