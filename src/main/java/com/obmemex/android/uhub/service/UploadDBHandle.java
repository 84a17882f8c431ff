/*
 * Keeps a SQLite table of upload tasks and restarts unfinished ones through UploadNewService. Each
 * row holds a file name, a target path, a source path, a total part count and the last uploaded
 * part number. The helper and the open database are static, so every instance uses the same
 * connection once open() has run on any of them, usually through getInstance(). close() clears the
 * database and the cached instance, so the next getInstance() opens it again. New tasks enter
 * through isDuplicateTask, UploadFile advances partno with updateData after each part, and
 * startUnfinishedTask first deletes rows whose partno has reached totalpart.
 */
package com.obmemex.android.uhub.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;

public class UploadDBHandle {
	public static final String DB_NAME = "space.db";	
	public static final String DB_TABLE = "pccw_space";	
	private static final int DB_VERSION = 1;
	
	public static final String ORGPATH = "orgpath";
	public static final String FILENAME = "filename";
	public static final String PATH = "path";
	public static final String TOTALPART = "totalpart";
	public static final String PARTNO = "partno";
	/**
	 * INTEGER PRIMARY KEY makes SQLite assign this as the row id when an insert leaves it out, as
	 * insertData does.
	 */
	public static final String ID = "id";
	
	private static final String DB_CREATE = "CREATE TABLE " + DB_TABLE + " ("
			+ ID + " INTEGER PRIMARY KEY,"
			+ FILENAME + " VARCHAR(100),"
			+ PATH + " VARCHAR(100),"
			+ ORGPATH + " VARCHAR(100),"
			+ TOTALPART + " INTERGER," 
			+ PARTNO + " INTERGER)";
	
	/**
	 * Static, so shared by all instances; null until open() runs and again after close().
	 */
	private static DatabaseHelper mDatabaseHelper = null;
	private static SQLiteDatabase mSQLiteDatabase = null;
	/**
	 * Per-instance context, used by open() to build the helper and handed on to getInstance() and
	 * to the services this class starts.
	 */
	private Context mContext;
	
	/**
	 * Cached instance from getInstance(); it keeps the context of whichever instance created it
	 * until close() clears it.
	 */
	private static UploadDBHandle alluploaddbhandle = null;
	
	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context mContext) {
			super(mContext, DB_NAME, null, DB_VERSION);
		}
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DB_CREATE);
		}
		/**
		 * Dropping the table discards every pending task row when DB_VERSION rises.
		 */
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE);
			onCreate(db);
		}
	}
	
	public UploadDBHandle(Context mContext) {
		if (this.mContext == null) {
			this.mContext = mContext;
		}
	}
	/**
	 * open the database for operating
	 * 
	 * @throws SQLException
	 */
	public void open() throws SQLException {
		// Helper and database are built only when absent, so a later instance reuses them and its
		// own context is not used here.
		if (mDatabaseHelper == null) {
			mDatabaseHelper = new DatabaseHelper(mContext);
		}

		if (mSQLiteDatabase == null) {
			mSQLiteDatabase = mDatabaseHelper.getWritableDatabase();
		}
	}
	/**
	 * close the database handle
	 */
	public static void close() {
		// Closing the helper closes its database; both statics are then cleared so getInstance()
		// opens a fresh one.
		if (mDatabaseHelper != null) {
			mDatabaseHelper.close();
		}
		mSQLiteDatabase = null;
		alluploaddbhandle = null;
	}
	
	/**
	 * insert one record
	 * 
	 * @param filename
	 * @param path
	 * @param orgpath
	 * @param totalpart
	 * @param partno
	 * @return the row ID of the inserted row, or -1 if an error occurred
	 */
	public long insertData(String filename,String path,String orgpath,int totalpart,int partno) {		
		ContentValues value = new ContentValues();
		value.put(FILENAME, filename);
		value.put(PATH, path);
		value.put(ORGPATH, orgpath);
		value.put(TOTALPART, totalpart);
		value.put(PARTNO, partno);
		// Needs a prior open(); returns the new row id, or -1 if SQLite reports an error.
		return mSQLiteDatabase.insert(DB_TABLE, null, value);
	}
	
	public boolean deleteDataFromID(long id) {
		// True only when at least one row had this id.
		return mSQLiteDatabase.delete(DB_TABLE, ID + "='"+id+"'", null) > 0;
	}
	
	/**
	 * delete some condition record, if totalpart equal partno
	 * 
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteFinishedData() {
		// Compares two columns of the same row, not a constant: a row with totalpart 1 and partno
		// 1 is deleted, one with partno 0 stays.
		return mSQLiteDatabase.delete(DB_TABLE, TOTALPART + "=" + PARTNO, null) > 0;
	}

	/**
	 * return a cursor to all records in the database
	 * 
	 * @return Cursor
	 */
	public Cursor fetchAllData() {
		// No selection, so every row is returned; the cursor starts before the first row.
		return mSQLiteDatabase.query(DB_TABLE, new String[] { ID, FILENAME,PATH, ORGPATH, TOTALPART, PARTNO }, 
				null, null, null, null, null);
	}
	/**
	 * search records by filename, orgpath and path
	 * 
	 * @param filename
	 * @param orgpath
	 * @param path
	 * @return Cursor
	 */
	public Cursor fetchData(String filename, String orgpath, String path) throws SQLException {
		// quotes are doubled so the values stay inside the SQL string literals
		String safeFilename = String.valueOf(filename).replace("'", "''");
		String safeOrgpath = String.valueOf(orgpath).replace("'", "''");
		String safePath = String.valueOf(path).replace("'", "''");
		// Distinct query that ANDs all three columns; a name like O'Neil.txt is sent as
		// 'O''Neil.txt'. String.valueOf turns a null argument into the text null, so it matches
		// only rows holding that text.
		Cursor mCursor = mSQLiteDatabase.query(true, DB_TABLE, new String[] {ID, FILENAME,PATH, ORGPATH, TOTALPART, PARTNO },
				FILENAME + " = '" + safeFilename + "' and " + ORGPATH + " = '" + safeOrgpath + "' and " + PATH + " = '" + safePath + "'", 
				null, null, null, null, null);
		// Leaves the cursor on the first row when there is one; an empty result shows as
		// getCount() of 0.
		if (mCursor != null)
			mCursor.moveToFirst();
		return mCursor;
	}
	
	/**
	 * search records by id
	 * 
	 * @param id
	 * @return Cursor
	 */
	public Cursor fetchData(long id) throws SQLException {
		Cursor mCursor =
				mSQLiteDatabase.query(true, DB_TABLE, new String[] {ID, FILENAME,PATH,	ORGPATH, TOTALPART, PARTNO },
						ID + "=" + id, null, null, null, null, null);
		if (mCursor != null)
			mCursor.moveToFirst();
		return mCursor;
	}
	
	public boolean updateData(long id,int partno) {
		ContentValues updatevalue = new ContentValues();
		updatevalue.put(PARTNO, partno);
		// Stores the last part the server accepted for this task; false when no row has the id.
		return mSQLiteDatabase.update(DB_TABLE, updatevalue, ID + "='" + id +"'", null) > 0;
	}
	

	/**
	 * Returns -1 when a row with the same file name, full source path and target path already
	 * exists; otherwise inserts a new row and returns its id. It reaches the database through
	 * getInstance(), so it works even when this instance never called open().
	 */
	public long isDuplicateTask(File file, String path){

		UploadDBHandle myuploadDB = new UploadDBHandle(mContext).getInstance();
		Cursor cursor = myuploadDB.fetchData(file.getName(), file.getPath(), path);
		long id = -1;
		if(cursor.getCount() == 0){
			id = saveUploadDataFirst(path,file.getPath(), file.getName(), 1);    
		}
		if(cursor !=null){
			cursor.close();
		}
		return id;
	}
	
	/**
	 * save the file information to database
	 */
	private long saveUploadDataFirst(String path,String orginpath, String filename,int totalpart){
		// partno starts at 0, meaning no part sent yet; the restart methods map 0 to part 1.
		UploadDBHandle myuploadDB = new UploadDBHandle(mContext).getInstance();
		long id = myuploadDB.insertData(filename, path, orginpath, totalpart, 0);
		return id;
	}
	
	/**
	 * go to existing database search unfinished tasks 
	 */
	public void startUnfinishedTask(){
		// Uses the shared database directly, so open() must already have run on some instance;
		// finished rows go first so they are not restarted.
		deleteFinishedData();
		Cursor mcursor = fetchAllData();
		int mpart = 0;
		int currentpartno = 0;
		int size = mcursor.getCount();
		Log.d("PCCW_uHub", " null == cursor? " + (mcursor == null)+ " cursor.size() :" + size);    
		if(size>0){
			// The cursor starts before the first row, so moveToNext visits every row.
			while (mcursor.moveToNext()) {
				long id = mcursor.getLong(mcursor.getColumnIndex(ID));
				mpart = mcursor.getInt(mcursor.getColumnIndex(PARTNO));
				// partno is the last accepted part, so a resume begins at that part again; 0 maps
				// to part 1. For example, partno 3 restarts at part 3.
				if(mpart == 0){
					currentpartno = 1;
				}else{
					currentpartno = mpart;
				}
				// Each row gets its own task carrying the row id, so later updateData calls write
				// to the same row.
				new UploadNewService(mContext).addTaskToThreadPool(
						 new File(mcursor.getString(mcursor.getColumnIndex(ORGPATH))),
						 mcursor.getString(mcursor.getColumnIndex(PATH)), 
						 currentpartno, 
						 id);
			}			
		}
		
		if(mcursor!=null){
			mcursor.close();
		}		
	}
	
	
	public void startOneUnfinishedTaskByUser(long id){
		Cursor mcursor = fetchData(id);
		int mpart = 0;
		int currentpartno = 0;
		
		// fetchData already moved to the first row
		mcursor.moveToPosition(-1);
		// Without resetting to -1, moveToNext would step past the only row this id can match.
		while (mcursor.moveToNext()) {
			mpart = mcursor.getInt(mcursor.getColumnIndex(PARTNO));
			if(mpart==0){
				currentpartno = 1;
			}else{
				currentpartno = mpart;
			}
			
			new UploadNewService(mContext).addTaskToThreadPool(
					 new File(mcursor.getString(mcursor.getColumnIndex(ORGPATH))),
					 mcursor.getString(mcursor.getColumnIndex(PATH)), 
					 currentpartno, 
					 id);
		}
		
		if(mcursor!=null){
			mcursor.close();
		}	
	}


	/**
	 * Instance method returning a static singleton: the first call creates and opens it with this
	 * instance's context, and later calls return the same object until close().
	 */
	public  UploadDBHandle getInstance() {
		if (alluploaddbhandle == null) {
			alluploaddbhandle = new UploadDBHandle(mContext);
			alluploaddbhandle.open();
		}
		return alluploaddbhandle;
	}

}
