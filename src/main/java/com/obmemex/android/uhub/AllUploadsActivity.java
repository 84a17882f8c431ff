/*
 * Lists upload tasks, keeps them current from progress broadcasts, and lets the user retry or
 * remove a task or pick a new file to upload. onCreate registers the receiver, hands a file to
 * UploadNewService when the activity was launched from FileUploadActivity, then fills the static
 * AllUploadsList from the upload database and binds it to the ListView through MyAdapter. The
 * receiver and the context-menu actions change that shared list and rebuild the adapter. onStop
 * clears the list and deletes finished rows, so onRestart must reload it. Picking a file opens a
 * custom chooser, turns the returned URI into a path, rejects files over SIZE and passes the path
 * to FileUploadActivity.
 */
package com.obmemex.android.uhub;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.obmemex.android.uhub.service.UploadDBHandle;
import com.obmemex.android.uhub.service.UploadNewService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class AllUploadsActivity extends BaseNavBarActivity {

	/**
	 * Item ids for the context menu; onContextItemSelected switches on them, MENU_ONE retrying a
	 * task and MENU_TWO removing it.
	 */
	private static final int MENU_ONE = 0;
	private static final int MENU_TWO = 1;
	/**
	 * Used as the visible titles of the two context-menu items.
	 */
	private static final String RETRY = "retry";
	private static final String REMOVE_TASK = "remove";
	/* put upload list to hash map */
	public static ArrayList<HashMap<String, String>> AllUploadsList = new ArrayList<HashMap<String, String>>();
	private ProgressBroadcastReceiver br = new ProgressBroadcastReceiver();
	/**
	 * These keys name the map entries and are also passed to SimpleAdapter as its column names.
	 */
	private String id_key = "id";
	private String filename_key = "all_upload_file_name";
	private String filesize_key = "all_upload_filesize";
	private String orgpath_key = "all_upload_file_orgpath";
	private String percent_key = "all_upload_percentage";
	private ListView listview;
	private Button upload;
	private String path, logicpath, destination;
	/**
	 * Request code sent with startActivityForResult and checked again in onActivityResult.
	 */
	private int m_resultcode = 1;
	/**
	 * Chooser targets; filled on the first handleChooser call and reused on later calls.
	 */
	private List<ResolveInfo> list = new ArrayList<ResolveInfo>();
	/**
	 * 20 MiB, that is 20,971,520 bytes; onActivityResult rejects any larger file.
	 */
	private static final long SIZE = 20 * 1024 * 1024;

	@Override
	protected CharSequence getTitleText() {
		return getResources().getText(R.string.all_uploads);
	}

	@Override
	protected boolean isTitleBtnVisable() {
		return false;
	}

	@Override
	protected CharSequence getTitleButtonText() {
		return null;
	}

	@Override
	protected void onTitleButtonClick() {
	}

	@Override
	protected int getMainLayoutID() {
		return R.layout.upload_list;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registered before startUpload queues a task, so progress broadcasts sent for that task
		// from here on reach br.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.obmemex.android.uhub.AllUploadsActivity.action");
		registerReceiver(br, filter);

		this.listview = (ListView) this.findViewById(R.id.upload_list);
		// Needed so a long press on a row calls onCreateContextMenu.
		listview.setOnCreateContextMenuListener(this);
		this.upload = (Button) this.findViewById(R.id.upload);
		upload.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				handleChooser();
			}
		});
		startUpload();
	}

	/**
	 * Appends one map per DB row and never clears the list first, so it depends on the list
	 * already being empty (onStop empties it) to avoid duplicate rows.
	 */
	private void initUploadList() {
		/* get upload data from DB */
		Cursor cursor = new UploadDBHandle(this).getInstance().fetchAllData();
		while (cursor.moveToNext()) {
			String upload_id = String.valueOf(cursor.getLong(cursor
					.getColumnIndex("id")));
			String upload_filename = cursor.getString(cursor
					.getColumnIndex("filename"));
			String upload_orgpath = cursor.getString(cursor
					.getColumnIndex("orgpath"));
			// Size in KB by integer division of the file on disk, not of a DB value: 1,536,000
			// bytes gives "1500", and a missing file gives "0".
			String upload_filesize = String.valueOf(new File(upload_orgpath)
					.length() / 1024);
			String upload_percent;
			int uploadpart = cursor.getInt(cursor
					.getColumnIndex("partno"));
			int totalpart = cursor.getInt(cursor
					.getColumnIndex("totalpart"));
			// A task counts as done only when partno equals totalpart, e.g. 5 of 5 gives "100%"
			// and 3 of 5 gives "Loading".
			if (uploadpart == totalpart) {
				upload_percent = "100%";
			} else {
				upload_percent = "Loading";
			}
			/* put upload data to hash map */
			HashMap<String, String> map = new HashMap<String, String>();
			map.put(id_key, upload_id);
			map.put(filename_key, upload_filename);
			map.put(filesize_key, upload_filesize);
			map.put(orgpath_key, upload_orgpath);
			map.put(percent_key, upload_percent);
			AllUploadsList.add(map);
		}
		if (cursor != null) {
			cursor.close();
		}
		// Shows the list and hides the empty view even when no rows were read; startUpload swaps
		// them back in that case.
		addDataToMyAdapter();
	}

	/**
	 * Linear search by id, which must be non-null because id.equals is called on it. A match
	 * replaces only the percent, ignoring the other arguments; no match appends a new row.
	 */
	private void addOrUpdateList(String id, String filename, String filesize,
			String orgpath, String percent) {
		int index = 0;
		boolean exist = false;

		if (AllUploadsList.size() > 0) {
			for (int i = 0, j = AllUploadsList.size(); i < j; i++) {
				if (id.equals(AllUploadsList.get(i).get(id_key))) {
					index = i;
					exist = true;
					Log.d("Example_App", "AllUploadsActivity index = " + index
							+ " exist = " + exist + " id = " + id);
					break;
				}
			}
		}
		if (exist) {
			AllUploadsList.get(index).remove(percent_key);
			AllUploadsList.get(index).put(percent_key, percent);
		} else {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put(id_key, id);
			map.put(filename_key, filename);
			map.put(filesize_key, filesize);
			map.put(orgpath_key, orgpath);
			map.put(percent_key, percent);
			AllUploadsList.add(map);
		}
	}

	/**
	 * A non-blank error_message wins over exception_message, and either one only shows a toast;
	 * only when both are blank are the upload extras applied to the list.
	 */
	private class ProgressBroadcastReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
			String error_msg = intent.getStringExtra("error_message");
			String exception_msg = intent.getStringExtra("exception_message");
			if (StringUtils.isNotBlank(error_msg)) {
				displayErrorMsg(error_msg);
			} else if (StringUtils.isNotBlank(exception_msg)) {
				displayErrorMsg(exception_msg);
			} else {
				String upload_id = intent.getStringExtra("upload_id");
				String upload_filename = intent
						.getStringExtra("upload_filename");
				String upload_filesize = intent
						.getStringExtra("upload_filesize");
				String upload_orgpath = intent.getStringExtra("upload_orgpath");
				String upload_percent = intent.getStringExtra("upload_percent");
				addOrUpdateList(upload_id, upload_filename, upload_filesize,
						upload_orgpath, upload_percent);
				// The adapter is rebuilt so the changed row is displayed.
				addDataToMyAdapter();
			}
		}
	}

	/* data add to my adapter */
	private void addDataToMyAdapter() {
		// The adapter wraps the static list itself, so rebuilding it shows every earlier change to
		// the list.
		MyAdapter myAdapter = new MyAdapter(this, AllUploadsList,
				R.layout.upload_list_item, new String[] { filename_key,
						percent_key, filesize_key, orgpath_key },
				new int[] { R.id.all_upload_file_name,
						R.id.all_upload_percentage, R.id.all_upload_filesize,
						R.id.all_upload_file_orgpath });
		listview.setAdapter(myAdapter);
		myAdapter.notifyDataSetChanged();
		listview.setVisibility(View.VISIBLE);
		findViewById(R.id.upload_empty).setVisibility(View.GONE);
	}

	/**
	 * Overrides getView to pick an icon from the file extension and to add the " KB" suffix to the
	 * size.
	 */
	private class MyAdapter extends SimpleAdapter {
		private String name;
		private String filename;
		private ArrayList<HashMap<String, String>> list;

		public MyAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
			// The cast holds because AllUploadsList is the only list passed in.
			this.list = (ArrayList<HashMap<String, String>>) data;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a new row only when no recycled view is supplied.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.upload_list_item, null);
			}
			filename = list.get(position).get(filename_key);
			ImageView iamgeview = (ImageView) convertView
					.findViewById(R.id.all_upload_file_image);
			// Takes the text after the last dot: "clip.mp4" gives "mp4" and the film icon.
			// "README" has no dot, so lastIndexOf gives -1 and the whole name is used, giving the
			// generic icon. The match is case-sensitive, so "A.JPG" also gets the generic icon.
			name = filename.substring(filename.lastIndexOf(".") + 1);
			if ("mp4".equals(name) || "avi".equals(name) || "rm".equals(name)
					|| "wma".equals(name)) {
				iamgeview.setImageResource(R.drawable.all_file_film);
			} else if (name.equals("jpg") || name.equals("png")) {
				iamgeview.setImageResource(R.drawable.all_file_picture);
			} else {
				iamgeview.setImageResource(R.drawable.all_file_files);
			}

			TextView textview1 = (TextView) convertView
					.findViewById(R.id.all_upload_file_name);
			TextView textview2 = (TextView) convertView
					.findViewById(R.id.all_upload_percentage);
			TextView textview3 = (TextView) convertView
					.findViewById(R.id.all_upload_filesize);
			TextView textview4 = (TextView) convertView
					.findViewById(R.id.all_upload_file_orgpath);
			textview1.setText(filename);
			textview2.setText(list.get(position).get(percent_key));
			textview3.setText(list.get(position).get(filesize_key) + " KB");
			textview4.setText(list.get(position).get(orgpath_key));
			return convertView;
		}
	}

	/**
	 * Only when the "where" extra names FileUploadActivity does this queue the file at "logicpath"
	 * for the "filepath" destination and toast the result; the list is loaded in every case.
	 */
	public void startUpload() {
		String uploading_where = this.getIntent().getStringExtra("where");
		if (StringUtils.isNotBlank(uploading_where)
				&& uploading_where.equals(FileUploadActivity.class.getName())) {
			destination = this.getIntent().getStringExtra("filepath");
			logicpath = this.getIntent().getStringExtra("logicpath");
			File file = new File(logicpath);
			boolean rtn = new UploadNewService(this, AllUploadsActivity.class
					.getName()).addTaskToThreadPool(file, destination);
			if (rtn) {
				Toast.makeText(this, R.string.allUploadsActivity_toast1,
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this, R.string.allUploadsActivity_toast2,
						Toast.LENGTH_LONG).show();
			}
		}
		initUploadList();

		// With no rows, the empty message replaces the list.
		if (AllUploadsActivity.AllUploadsList.isEmpty()
				&& AllUploadsActivity.AllUploadsList.size() == 0) {
			TextView textview = (TextView) this
					.findViewById(R.id.upload_empty);
			listview.setVisibility(View.GONE);
			textview.setVisibility(View.VISIBLE);
		}
	}

	private void displayErrorMsg(String errormessage) {
		Toast.makeText(this, "Exception ! " + errormessage, Toast.LENGTH_LONG)
				.show();
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_dashboard:
			Intent tabintent = new Intent(this, DashBoardTabsActivity.class);
			tabintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(tabintent);
			break;
		case R.id.menu_upload:
			Toast.makeText(this, R.string.allUploadsActivity_toast4,
					Toast.LENGTH_LONG).show();
			break;
		case R.id.menu_setting:
			Intent intent = new Intent(this, SettingTabActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Stores the task's DB id as the group id and the row position as the order, so
	 * onContextItemSelected can read both back from the MenuItem. An id outside int range would
	 * make parseInt throw.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int groupID = Integer.parseInt(AllUploadsList.get(info.position).get(
				id_key));
		int order = info.position;
		menu.setHeaderTitle("Please Choose");
		menu.add(groupID, MENU_ONE, order, RETRY);
		menu.add(groupID, MENU_TWO, order, REMOVE_TASK);

	}

	/**
	 * Retry restarts the unfinished task by its DB id; remove first asks for confirmation.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		final int groupId = item.getGroupId();
		final int order = item.getOrder();
		switch (item.getItemId()) {
		case MENU_ONE:
			UploadDBHandle dbmanager = new UploadDBHandle(this);
			dbmanager.startOneUnfinishedTaskByUser(groupId);
			break;
		case MENU_TWO:
			AlertDialog.Builder dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.allUploadsActivity_dialog_title)
					.setMessage(
							getResources().getText(
									R.string.allUploadsActivity_dialog_message))
					.setPositiveButton(
							R.string.allUploadsActivity_dialog_yes,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									// Removes by the position saved when the menu opened, then
									// deletes the DB row by id.
									AllUploadsList.remove(order);
									UploadDBHandle dbmanager = new UploadDBHandle(
											AllUploadsActivity.this)
											.getInstance();
									dbmanager.deleteDataFromID(groupId);
									// When the last row is gone the empty message is shown;
									// otherwise the adapter is rebuilt.
									if (AllUploadsList.isEmpty()
											&& AllUploadsList.size() == 0) {
										TextView textview = (TextView) findViewById(R.id.upload_empty);
										listview.setVisibility(View.GONE);
										textview.setVisibility(View.VISIBLE);
									} else {
										addDataToMyAdapter();
									}

								}
							}).setNegativeButton(
							R.string.allUploadsActivity_dialog_no, null);
			dialog.create().show();
			break;
		default:
			break;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onStop() {
		// After this only unfinished tasks stay in the DB, and onRestart reloads the emptied list
		// from them.
		AllUploadsList.clear();
		UploadDBHandle dbmanager = new UploadDBHandle(this).getInstance();
		dbmanager.deleteFinishedData();
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// onStop emptied the list, so it is read again from the DB.
		initUploadList();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(br);
	}

	/**
	 * Builds its own chooser of activities that handle ACTION_GET_CONTENT for any MIME type,
	 * leaving out packages whose names contain any of four substrings. Each row shows the app's
	 * icon and label, except this app's own row, which gets the sdcard label.
	 */
	private void handleChooser() {
		final PackageManager pm = getPackageManager();
		if (list.isEmpty() && list.size() == 0) {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("*/*");
			List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
			for (int i = 0, j = resolveInfos.size(); i < j; i++) {
				ResolveInfo ri = resolveInfos.get(i);
				Log.d("Example_App", "info: " + ri.activityInfo.packageName
						+ " / " + ri.activityInfo.targetActivity);
				String packageName = ri.activityInfo.packageName;
				if (packageName.contains("soundrecorder")
						|| packageName.contains("contacts")
						|| packageName.contains("fallback")
						|| packageName.contains("voicerecorder")) {
					// Do nothing
				} else {
					list.add(ri);
				}

			}
		}

		BaseAdapter adapter = new BaseAdapter() {

			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.chooser,
							parent, false);
				}
				Log
						.d(
								"Example_App",
								"packageName = "
										+ list.get(position).activityInfo.packageName);
				try {
					((ImageView) convertView.findViewById(R.id.chooser_icon))
							.setImageDrawable(pm
									.getApplicationIcon(list.get(position).activityInfo.packageName));
					((TextView) convertView.findViewById(R.id.chooser_text))
							.setText(pm.getApplicationLabel(list
									.get(position).activityInfo.applicationInfo));
					if (list.get(position).activityInfo.packageName
							.contains("com.obmemex.android.uhub")) {
						((TextView) convertView.findViewById(R.id.chooser_text))
								.setText(R.string.sdcard_lable);
					}
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}

				return convertView;
			}

			public long getItemId(int position) {
				return position;
			}

			public Object getItem(int position) {
				return list.get(position);
			}

			public int getCount() {
				return list.size();
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.please_choose);
		// Launches exactly the chosen activity, and its result comes back to onActivityResult
		// under m_resultcode.
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String packageName = list.get(which).activityInfo.packageName;
				Log.d("Example_App", "which = " + which + " packageName = "
						+ packageName);
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_GET_CONTENT);
				intent.setClassName(packageName, list.get(which).activityInfo.name);
				startActivityForResult(intent, m_resultcode);
			}
		});
		builder.create().show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (null == data) {
			Toast.makeText(this, R.string.allfilesactivity_toast1,
					Toast.LENGTH_LONG).show();
		} else if (resultCode == RESULT_OK && requestCode == m_resultcode) {
			Uri uri = data.getData();
			String URI = data.getDataString();
			Log.d("Example_App", "data.getType() = " + data.getType());
			Log.d("Example_App", "URI = " + data.getDataString());
			if (URI.toLowerCase().startsWith("content://")) {
				path = startWithContent(uri);
			} else if (URI.toLowerCase().startsWith("file://")) {
				path = startWithFile(URI);
			} else {
				Toast.makeText(this, R.string.allfilesactivity_toast2,
						Toast.LENGTH_LONG).show();
				return;
			}

			if (StringUtils.isNotBlank(path)) {
				// A 26,214,400-byte file is over SIZE and is rejected; a file of exactly
				// 20,971,520 bytes passes.
				if (new File(path).length() > SIZE) {
					Log.d("Example_App", String
							.valueOf(new File(path).length()));
					Toast.makeText(this, R.string.allfilesactivity_toast4,
							Toast.LENGTH_LONG).show();
				} else {
					Intent handIntent = new Intent();
					handIntent.setClass(this, FileUploadActivity.class);
					handIntent.putExtra("filepath", path);
					startActivity(handIntent);
				}
			} else {
				Toast.makeText(this, R.string.allfilesactivity_toast5,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	private String startWithFile(String URI) {
		final String file_logicpath = Uri.decode(URI.substring(7)); // URI.startWith("file://")
		return file_logicpath;
	}

	/**
	 * Reads the _data column of the first row. It returns null when the query returns no cursor,
	 * when the column is absent or when there are no rows.
	 */
	private String startWithContent(android.net.Uri uri) {
		String localpath = null;
		String proj[] = { "_data", "mime_type" };
		Cursor cursor = managedQuery(uri, proj, // Which columns to return
				null, // WHERE clause; which rows to return (all rows)
				null, // WHERE clause selection arguments (none)
				null); // No sort order
		if (cursor == null) {
			return null;
		}
		int column_index = cursor.getColumnIndex("_data");
		if (column_index < 0 || !cursor.moveToFirst()) {
			return null;
		}
		localpath = cursor.getString(column_index);
		return localpath;

	}
	/**
	 * Both menu hooks from the base class are left empty here.
	 */
	@Override
	protected void handleMenuRefresh() {
	}
	@Override
	protected void handleMenuView() {
	}
} // end class
