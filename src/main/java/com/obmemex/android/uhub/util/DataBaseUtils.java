/*
 * Keeps file transfer records (name, source and destination paths, current and total size, a load
 * type, a pause/progress status and a Java-serialized item) in one SQLite table, and tells
 * listeners when rows change. A lazily created singleton wraps one DatabaseHelper and asks it for
 * the database on each call. Single inserts, progress writes, total-size writes and status writes
 * push events to one settable callback plus a list of added callbacks: dataChange for row-level
 * changes, with -1 for bulk changes, and fileChange for progress. The query methods walk cursors
 * and rebuild FileInfo objects, deserializing the item blob, and lookups return -1 when nothing
 * matches.
 */
package com.obmemex.android.uhub.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obmemex.android.uhub.model.DatabaseHelper;
import com.obmemex.android.uhub.model.FileInfo;
import com.obmemex.android.uhub.model.Item;
import com.obmemex.android.uhub.model.UploadItem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang.StringUtils;

public class DataBaseUtils {

	DatabaseHelper databaseHelper;
	SQLiteDatabase mWritableDatabase;
	/**
	 * Codes 0 to 4 equal the ordinals of LoadStatus below; the query and retry/abort code compares
	 * them with the ispause column, while the state column holds the load type passed to insert.
	 */
	public static final int LOAD_WAITING = 0;// 等待
	public static final int LOAD_PAUSE = 1;// 暂停
	public static final int LOAD_ING = 2;// 下载中
	public static final int LOAD_FINISH = 3;// 下载完成
	public static final int LOAD_FAILED = 4;// 失败


	/**
	 * Created on the first getInstance call and reused after that, so the Context from that first
	 * call is the one the helper keeps.
	 */
	private static DataBaseUtils dataBaseUtils;

	private DataBaseUtils(Context context) {
		// Opens the database named "file" at schema version 7 with no cursor factory; changing the
		// version number makes the helper run its upgrade path.
		databaseHelper = new DatabaseHelper(context, db, null, 7);
	}

	private static final String db = "file";
	/**
	 * Public so callers can name the table, and the raw SQL in retryAll, abortAll, delAll and
	 * delById depends on it being "fileinfo".
	 */
	public static final String table = "fileinfo";

	private static final String NAME="name";
	private static final String CURRENTSIZE="currentsize";
	private static final String TOTLESIZE = "totalsize";
	private static final String SRCPATH = "srcpath";
	private static final String DESTPATH = "destpath";
	private static final String STATE = "state";
	private static final String ISPAUSE = "ispause";
	private static final String ITEM = "item";

	public enum LoadStatus {
		LOAD_WAITING, LOAD_PAUSE, LOAD_ING, LOAD_FINISH, LOAD_FAILED;
	}

	/**
	 * Later calls return the first instance whatever Context they pass.
	 */
	public static DataBaseUtils getInstance(Context context) {
		if (dataBaseUtils == null) {
			dataBaseUtils = new DataBaseUtils(context);
		}

		return dataBaseUtils;
	}

	public SQLiteDatabase getWritableDatabase() {
		if (databaseHelper == null) {
			return null;
		}

		return databaseHelper.getWritableDatabase();
	}

	/**
	 * Returns the helper's writable database, so reads and writes go through the same handle.
	 */
	public SQLiteDatabase getReadableDatabase() {
		if (databaseHelper == null) {
			return null;
		}

		return databaseHelper.getWritableDatabase();
	}

	public void close() {
	}

	/**
	 * A fair lock, which gives waiting threads the lock in arrival order; only insert and inserts
	 * take it, and the other writers run without it.
	 */
	ReentrantLock lock = new ReentrantLock(true);

	/**
	 * @param state
	 *            加载类型
	 */
	public long insert(String srcpath, String destpath, int state, int ispause,
			String name,long filesize, Object item) {
		long id = -1l;
		SQLiteDatabase mWritableDatabase = null;
		try {
			lock.lock();
			mWritableDatabase = getWritableDatabase();
			mWritableDatabase.beginTransaction();
			ContentValues values = new ContentValues();
			values.put(NAME, name);
			values.put(CURRENTSIZE, 0);
			values.put(TOTLESIZE, filesize);
			values.put(SRCPATH, srcpath);
			values.put(DESTPATH, destpath);
			values.put(STATE, state);
			values.put(ISPAUSE, ispause);
			values.put(ITEM, objectToByte(item));

			mWritableDatabase.setTransactionSuccessful();
			id = getWritableDatabase().insert(table, null, values);
			dataChange(id);
		} finally {
			if(mWritableDatabase != null) {
                mWritableDatabase.endTransaction();
            }
			// Unlocked in finally so that an exception while writing does not leave other
			// inserters blocked.
			lock.unlock();
			
		}
		return id;
	}
	
	/**
	 * Batch form of insert: every list is read at the indexes of srcpaths, so each must be at
	 * least as long as srcpaths. All rows go in under one lock and one transaction, and ids come
	 * back in input order, with -1 for any row that failed. No callbacks fire.
	 */
	public ArrayList<Long> inserts(ArrayList<String> srcpaths, ArrayList<String> destpaths, int state,
			ArrayList<Integer> ispauses,
			ArrayList<String> names,ArrayList<Long> filesizes, ArrayList<UploadItem> items) {

		ArrayList<Long> ids = new ArrayList<Long>();
		SQLiteDatabase mWritableDatabase = null;
		try {
			lock.lock();
			mWritableDatabase = getWritableDatabase();
			mWritableDatabase.beginTransaction();
			int size = srcpaths.size();
			for (int i = 0; i < size; i++) {
				ContentValues values = new ContentValues();
				values.put(NAME, names.get(i));
				values.put(CURRENTSIZE, 0);
				values.put(TOTLESIZE, filesizes.get(i));
				values.put(SRCPATH, srcpaths.get(i));
				values.put(DESTPATH, destpaths.get(i));
				values.put(STATE, state);
				values.put(ISPAUSE, ispauses.get(i));
				values.put(ITEM, objectToByte(items.get(i)));
				ids.add(getWritableDatabase().insert(table, null, values));
			}
			// Marked successful only after the loop, so an exception partway through rolls back
			// every row of the batch.
			mWritableDatabase.setTransactionSuccessful();
		} finally {
			if(mWritableDatabase != null) {
                mWritableDatabase.endTransaction();
            }
			lock.unlock();
		}
		return ids;
	}

	/**
	 * Serializes obj with Java object serialization. It returns null when that throws, for example
	 * when obj is not Serializable, and that null is then stored in the item column.
	 */
	public static byte[] objectToByte(Object obj) {
		byte[] bytes = null;
		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			ObjectOutputStream oo = new ObjectOutputStream(bo);
			oo.writeObject(obj);
			bytes = bo.toByteArray();
			bo.close();
			oo.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bytes;
	}

	/**
	 * Reverses objectToByte and returns null when reading fails; a null or empty array also ends
	 * in the catch and gives null.
	 */
	public static Object byteToObject(byte[] bytes) {
		Object obj = null;
		try {
			ByteArrayInputStream bi = new ByteArrayInputStream(bytes);
			ObjectInputStream oi = new ObjectInputStream(bi);
			obj = oi.readObject();
			bi.close();
			oi.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * Finds a row by deserialized item id and destination path by scanning every row. It returns
	 * that row's id, or -1 if item.id is blank or nothing matches, and rows whose blob does not
	 * deserialize are skipped.
	 */
	public long check(Item item, String destpath) {

		String id = item.id;
		SQLiteDatabase sqLiteDatabase = getReadableDatabase();
		Cursor cursor = sqLiteDatabase.query(table, new String[] { "id", ITEM,
                DESTPATH}, null, null, null, null, null);
		long result = -1;
		if (!StringUtils.isBlank(id)) {

			while (cursor.moveToNext()) {
				Item item1 = (Item) DataBaseUtils.byteToObject(cursor
						.getBlob(cursor.getColumnIndex(ITEM)));
				String temppath = cursor.getString(cursor
						.getColumnIndex(DESTPATH));
				if (item1 == null)
                    continue;
				if (id.equals(item1.id) && destpath.equals(temppath)) {
					LogCat.d("item.id " + item1.id);
					result = (long) cursor.getInt(cursor.getColumnIndex("id"));
					break;
				}
			}

			cursor.close();
			LogCat.d("result = " + result);
		}
		return result;
	}

	/**
	 * Returns the id of the first row whose source path and total size both match, or -1 if none
	 * matches or the query throws.
	 */
	public long check(long totalsize, String srcpath) {

		SQLiteDatabase sqLiteDatabase = getReadableDatabase();
		Cursor cursor;
		long result = -1;
		try {
			cursor = sqLiteDatabase.query(table, new String[] { "id", SRCPATH,
                    TOTLESIZE }, null, null, null, null, null);
		} catch (Exception e) {
			return result;
		}
		while (cursor.moveToNext()) {
			String temppath = cursor.getString(cursor
					.getColumnIndex(SRCPATH));

			long temptotalsize = cursor.getLong(cursor
					.getColumnIndex(TOTLESIZE));
			LogCat.i("============== ");
			if (temptotalsize == totalsize && temppath.equals(srcpath)) {

				result = (long) cursor.getInt(cursor.getColumnIndex("id"));
				break;
			}

		}

		cursor.close();
		LogCat.i("result = " + result);
		return result;
	}
	
	/**
	 * Like the two-argument check, but the destination must also match and the row must be
	 * unfinished. For example, a row with total 100 and current 100 is skipped, while current 40
	 * matches.
	 */
	public long check(long totalsize, String srcpath, String dest) {

		SQLiteDatabase sqLiteDatabase = getReadableDatabase();
		Cursor cursor;
		long result = -1;
		try {
			cursor = sqLiteDatabase.query(table, new String[] { "id", SRCPATH, DESTPATH,
                    TOTLESIZE, CURRENTSIZE }, null, null, null, null, null);
		} catch (Exception e) {
			return result;
		}
		while (cursor.moveToNext()) {
			String temppath = cursor.getString(cursor
					.getColumnIndex(SRCPATH));
			String tmpDestPath = cursor.getString(cursor
					.getColumnIndex(DESTPATH));
			
			long temptotalsize = cursor.getLong(cursor
					.getColumnIndex(TOTLESIZE));
			
			long tempcurrentsize = cursor.getLong(cursor
					.getColumnIndex(CURRENTSIZE));
			
			LogCat.i("============== ");
			// Calls equals on dest and on the stored source path, so a null dest, or a row with a
			// null srcpath, throws here.
			if (temptotalsize == totalsize && temppath.equals(srcpath) && dest.equals(tmpDestPath) && tempcurrentsize < temptotalsize) {

				result = (long) cursor.getInt(cursor.getColumnIndex("id"));
				break;
			}

		}

		cursor.close();
		LogCat.i("result = " + result);
		return result;
	}

	/**
	 * Writes the transferred byte count for one row and then calls fileChange with the raw
	 * currentsize as its second argument, even though the listener parameter is named percent.
	 */
	public void update(long id, long currentsize) {

		SQLiteDatabase mWritableDatabase = getWritableDatabase();
		mWritableDatabase.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put("id", id);
			LogCat.d("currentsize = " + currentsize);
			values.put(CURRENTSIZE, currentsize);
			mWritableDatabase.update(table, values,
					"id" + "=?", new String[] { String.valueOf(id) });
			mWritableDatabase.setTransactionSuccessful();


			// Called after setTransactionSuccessful but before endTransaction, so listeners run
			// while the transaction is still open.
			fileChange(id, currentsize);
		} finally {
			mWritableDatabase.endTransaction();
		}
	}

	/**
	 * The value is cast to Long, so it must be a Long or null; an Integer or String throws
	 * ClassCastException before any write. The param must name a real column. No callback fires.
	 */
	public void updateParamById(int id, String param, Object value) {

		SQLiteDatabase mWritableDatabase = getWritableDatabase();
		mWritableDatabase.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put("id", id);
			values.put(param, (Long) value);
			mWritableDatabase.update(table, values, "id"
					+ "=?", new String[] { Integer.toString(id) });
			mWritableDatabase.setTransactionSuccessful();
		} finally {
			mWritableDatabase.endTransaction();

		}
	}
	
	/**
	 * Replaces the total size of one row and then fires dataChange with that id.
	 */
	public void updateTotalSize(int id, long totalsize) {

		SQLiteDatabase mWritableDatabase = getWritableDatabase();
		mWritableDatabase.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put("id", id);
			values.put(TOTLESIZE, totalsize);
			mWritableDatabase.update(table, values, "id"
					+ "=?", new String[] { Integer.toString(id) });
			mWritableDatabase.setTransactionSuccessful();
			dataChange(id);
		} finally {
			mWritableDatabase.endTransaction();

		}
	}
	
	/**
	 * 更新状态
	 */
	public void updateFileState(long id, int state) {
		// Always notifies, through updateFileStateUnNotify with notify set to true.
		updateFileStateUnNotify(id, state, true);
	}
	
	/**
	 * 更新状态
	 * 
	 * @param notify 是否通知下载中的文件dataChange
	 */
	public void updateFileStateUnNotify(long id, int state, boolean notify) {

		SQLiteDatabase mWritableDatabase = getWritableDatabase();
		mWritableDatabase.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put("id", id);
			values.put(ISPAUSE, state);
			mWritableDatabase.update(table, values,
					"id" + "=?", new String[] { String.valueOf(id) });
			mWritableDatabase.setTransactionSuccessful();
			if(notify){
				// The log flag is true only for status 3, the ordinal of LOAD_FINISH.
				LogCat.d("test upload number updateFileState id = " + id + " ISLoading = " + (state == LoadStatus.LOAD_FINISH.ordinal()));
				dataChange(id);
			}
		} finally {
			mWritableDatabase.endTransaction();

		}
	}

	/**
	 * For rows of the given load type, sets paused (1) or failed (4) rows back to waiting (0). SQL
	 * errors are swallowed, and dataChange(-1) fires either way, where -1 stands for all rows.
	 */
	public void retryAll(int state) {
		try {
			SQLiteDatabase sqLiteDatabase = getWritableDatabase();
			String sql = " update fileinfo set ispause=0 where state=" + state
					+ " and ( ispause=1 or ispause=4 )";
			sqLiteDatabase.execSQL(sql);
		} catch (Exception e) {
		}
		dataChange(-1l);
	}

	/**
	 * For rows of the given load type, sets waiting (0) or loading (2) rows to paused (1).
	 * Exceptions are swallowed.
	 */
	public void abortAll(int state) {
		try {
			SQLiteDatabase sqLiteDatabase = getWritableDatabase();
			String sql = " update fileinfo set ispause = 1 where state = "
					+ state + " and ( ispause=0 or ispause=2 )";
			// Listeners are notified before execSQL runs, so a listener that queries right away
			// still sees the old status values.
			dataChange(-1l);
			sqLiteDatabase.execSQL(sql);
		} catch (Exception e) {
		}
	}

	/**
	 * Returns a FileInfo for one id. If no row has that id, the fields keep the defaults of
	 * FileInfo's no-argument constructor.
	 */
	public FileInfo query(long id) {

		FileInfo fi = new FileInfo();
		SQLiteDatabase sqLiteDatabase = getReadableDatabase();

		Cursor cursor = sqLiteDatabase.query(table, new String[] { "id",
				SRCPATH, DESTPATH ,ITEM, TOTLESIZE, CURRENTSIZE, ISPAUSE, STATE },
				"id" + "=?", new String[] { String.valueOf(id) }, null, null, null);
		if (cursor.moveToFirst()) {
			fi.id = cursor.getLong(cursor.getColumnIndex("id"));
			byte[] datas = cursor.getBlob(cursor.getColumnIndex(ITEM));
			fi.srcpath = cursor.getString(cursor.getColumnIndex(SRCPATH));
			fi.destpath = cursor.getString(cursor.getColumnIndex(DESTPATH));
			fi.item = DataBaseUtils.byteToObject(datas);
			fi.currentSize = cursor.getLong(cursor.getColumnIndex(CURRENTSIZE));
			fi.totalSize = cursor.getLong(cursor.getColumnIndex(TOTLESIZE));
			fi.isPause = cursor.getInt(cursor.getColumnIndex(ISPAUSE));
			fi.loadStatus = cursor.getInt(cursor.getColumnIndex(STATE));
		}

		cursor.close();
		
		// The display name depends on the load type in the state column. For LOAD_ING (2) with an
		// Item blob, it is the item's name; for LOAD_PAUSE (1), it is the last path segment of
		// srcpath. In every other case name is left as it is.
		if(fi.loadStatus == LOAD_ING && fi.item instanceof Item){
			fi.name = ((Item)fi.item).name;
		}else if(fi.loadStatus == LOAD_PAUSE){//根据文件路径取出文件名
			File tempFile = new File(fi.srcpath);
			fi.name = tempFile.getName();
		}
		
		return fi;
	}

	/**
	 * Returns 0 when no row has this id, which looks the same as a row with no progress.
	 */
	public long queryCurrentSize(long id) {

		SQLiteDatabase sqLiteDatabase = getReadableDatabase();
		Cursor cursor = sqLiteDatabase.query(table, new String[] { "id",
				CURRENTSIZE}, " id =?",
				new String[] { String.valueOf(id) }, null, null, null);
		long currentsize = 0;
		if (cursor.moveToFirst()) {
			currentsize = cursor.getLong(cursor.getColumnIndex(CURRENTSIZE));
		}
		cursor.close();
		return currentsize;
	}

	/**
	 * Removes every row and fires no callback.
	 */
	public void delAll() {
		SQLiteDatabase sqLiteDatabase = getWritableDatabase();
		sqLiteDatabase.execSQL("delete from " + table);
	}

	/**
	 * Removes one row by id and fires no callback.
	 */
	public void delById(long id) {
		SQLiteDatabase sqLiteDatabase = getWritableDatabase();
		sqLiteDatabase.execSQL("delete from " + table + " where id" + " = "
				+ id);
	}

	/**
	 * Picks the next row to transfer: the first row in cursor order that is unfinished
	 * (currentsize < totalsize), has status 0 and whose id is not lastid. For example, with rows 5
	 * and 6 both waiting and lastid 5, it returns 6. When nothing qualifies, id is -1.
	 */
	public FileInfo queryNext(long lastid) {
		long id = -1;
		SQLiteDatabase sqLiteDatabase = getReadableDatabase();
		Cursor cursor = sqLiteDatabase.query(table, new String[] { "id",
				SRCPATH, DESTPATH, ITEM, ISPAUSE, CURRENTSIZE, TOTLESIZE,
				STATE }, null, null, null, null, null);
		FileInfo fi = new FileInfo();
		while (cursor.moveToNext()) {
			int ispause = cursor.getInt(cursor.getColumnIndex(ISPAUSE));
			long currentsize = cursor.getLong(cursor
					.getColumnIndex(CURRENTSIZE));
			long totalsize = cursor.getLong(cursor.getColumnIndex(TOTLESIZE));
			long tempid = cursor.getLong(cursor.getColumnIndex("id"));

			if (currentsize < totalsize && ispause == 0) {

				if (tempid != lastid) {
					id = tempid;
					fi.loadStatus = cursor.getInt(cursor.getColumnIndex(STATE));
					fi.srcpath = cursor.getString(cursor
							.getColumnIndex(SRCPATH));
					fi.destpath = cursor.getString(cursor
							.getColumnIndex(DESTPATH));
					fi.item = DataBaseUtils.byteToObject(cursor
							.getBlob(cursor.getColumnIndex(ITEM)));
					fi.currentSize = currentsize;
					fi.totalSize = totalsize;
					fi.isPause = ispause;
					break;
				}

			}

		}
		fi.id = id;

		cursor.close();

		return fi;
	}

	/**
	 * Returns the first row with status 0 and the given load type, with no check on size or
	 * lastid. The returned id is -1 when no row qualifies.
	 */
	public FileInfo queryNext(long lastid, int state) {
		SQLiteDatabase sqLiteDatabase = getReadableDatabase();

		Cursor cursor = sqLiteDatabase.query(table, new String[] { "id",
				SRCPATH, DESTPATH, ITEM, ISPAUSE, CURRENTSIZE, TOTLESIZE,
				STATE }, ISPAUSE + "=? and " + STATE + "=?", new String[] {
				String.valueOf(0), String.valueOf(state) }, null, null, null);
		FileInfo fi = new FileInfo();
		fi.id = -1;
		if (cursor.moveToFirst()) {

			int ispause = cursor.getInt(cursor.getColumnIndex(ISPAUSE));
			long currentsize = cursor.getLong(cursor
					.getColumnIndex(CURRENTSIZE));

			long totalsize = cursor.getLong(cursor.getColumnIndex(TOTLESIZE));

			long tempid = cursor.getLong(cursor.getColumnIndex("id"));
			int tmpstate = cursor.getInt(cursor.getColumnIndex(STATE));

			fi.id = tempid;
			fi.loadStatus = tmpstate;
			fi.srcpath = cursor.getString(cursor.getColumnIndex(SRCPATH));
			fi.destpath = cursor.getString(cursor.getColumnIndex(DESTPATH));
			fi.item = DataBaseUtils.byteToObject(cursor.getBlob(cursor
					.getColumnIndex(ITEM)));
			fi.currentSize = currentsize;
			fi.totalSize = totalsize;
			fi.isPause = ispause;

		}

		cursor.close();

		return fi;
	}

	/**
	 * Lists the rows of one load type whose status is not LOAD_FINISH (3). Each FileInfo carries
	 * only id, name, destpath, status and load type, and the other fields are 0 or null.
	 */
	public ArrayList<FileInfo> queryAllForCheck(int state) {

		ArrayList<FileInfo> fis = new ArrayList<FileInfo>();
		SQLiteDatabase sqLiteDatabase = getReadableDatabase();
		Cursor cursor = sqLiteDatabase.query(table, new String[] { "id", NAME,
				DESTPATH, ISPAUSE }, STATE + "=?",
				new String[] { String.valueOf(state) }, null, null, null);
		while (cursor.moveToNext()) {
			int ispause = cursor.getInt(cursor.getColumnIndex(ISPAUSE));
			long tempid = cursor.getLong(cursor.getColumnIndex("id"));
			String destpath = cursor
					.getString(cursor.getColumnIndex(DESTPATH));
			String name = cursor.getString(cursor.getColumnIndex(NAME));

			if (ispause != LOAD_FINISH) {
				FileInfo fi = new FileInfo(0, null, destpath, null, ispause,
						state, 0, tempid, name);
				fis.add(fi);
			}
		}

		cursor.close();
		return fis;
	}

	/**
	 * Returns every row as a full FileInfo, deserializing each item blob, so the cost grows with
	 * the table size.
	 */
	public ArrayList<FileInfo> queryAll() {

		ArrayList<FileInfo> fis = new ArrayList<FileInfo>();
		SQLiteDatabase sqLiteDatabase = getReadableDatabase();
		Cursor cursor = sqLiteDatabase.query(table, new String[] { "id",NAME,
				SRCPATH, DESTPATH, ITEM, ISPAUSE, CURRENTSIZE, TOTLESIZE,
				STATE }, null, null, null, null, null);
		while (cursor.moveToNext()) {
			int ispause = cursor.getInt(cursor.getColumnIndex(ISPAUSE));
			long currentsize = cursor.getLong(cursor
					.getColumnIndex(CURRENTSIZE));
			long totalsize = cursor.getLong(cursor.getColumnIndex(TOTLESIZE));
			long tempid = cursor.getLong(cursor.getColumnIndex("id"));

			Object item = DataBaseUtils.byteToObject(cursor.getBlob(cursor
					.getColumnIndex(ITEM)));
			int state = cursor.getInt(cursor.getColumnIndex(STATE));
			String srcpath = cursor.getString(cursor.getColumnIndex(SRCPATH));
			String destpath = cursor.getString(cursor
					.getColumnIndex(DESTPATH));
			String name = cursor
					.getString(cursor.getColumnIndex(NAME));

			FileInfo fi = new FileInfo(currentsize, srcpath, destpath, item,
					ispause, state, totalsize, tempid,name);
			fis.add(fi);

		}

		cursor.close();
		return fis;
	}

	/**
	 * A single listener kept apart from the callbacks list; setCallBack replaces it, and
	 * removeCallBack does not clear it.
	 */
	public CallBack mCallBack;

	public void setCallBack(CallBack callBack) {
		this.mCallBack = callBack;
	}

	public interface CallBack {

		public void dataChange(long id);

		public void fileChange(long id, long percent);

	}

	/**
	 * Notifies mCallBack first, then each added callback in the order they were added, skipping
	 * null entries.
	 */
	private void dataChange(long id) {
		if (mCallBack != null) {
			mCallBack.dataChange(id);
		}
		for (CallBack callBack : callbacks) {
			if (callBack != null) {
				callBack.dataChange(id);
			}
		}
	}

	private List<CallBack> callbacks = new ArrayList<DataBaseUtils.CallBack>();

	/**
	 * The same listener can be added twice, and it is then notified twice.
	 */
	public void addCallBack(CallBack callBack) {
		callbacks.add(callBack);
	}

	/**
	 * Clears every added callback at once; there is no way to remove just one.
	 */
	public void removeCallBack() {
		callbacks.clear();
	}

	/**
	 * Same order as dataChange: mCallBack first, then the list.
	 */
	private void fileChange(long id, long percent) {
		if (mCallBack != null) {
			mCallBack.fileChange(id, percent);
		}
		for (CallBack callBack : callbacks) {
			if (callBack != null) {
				callBack.fileChange(id, percent);
			}
		}
	}

	/**
	 * Forwards to the fileChange listeners with id and percent; param is not used.
	 */
	private void dataChange(int id, String param, long percent) {
		if (mCallBack != null) {
			mCallBack.fileChange(id, percent);
		}
		for (CallBack callBack : callbacks) {
			if (callBack != null) {
				callBack.fileChange(id, percent);
			}
		}
	}

}
