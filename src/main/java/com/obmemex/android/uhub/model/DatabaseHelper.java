/*
 * Creates the fileinfo table the first time the database opens, and rebuilds it when the version
 * changes. The database name and version come from the caller.
 */
package com.obmemex.android.uhub.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the transfer database read and written by DataBaseUtils, with its fileinfo table.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String TABLE = "fileinfo";
	private static final String CREATE = "CREATE TABLE " + TABLE + " ("
			+ "id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "name TEXT,"
			+ "currentsize INTEGER,"
			+ "totalsize INTEGER,"
			+ "srcpath TEXT,"
			+ "destpath TEXT,"
			+ "state INTEGER,"
			+ "ispause INTEGER,"
			+ "item BLOB)";

	public DatabaseHelper(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops the table, so all stored rows are lost.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}
}
