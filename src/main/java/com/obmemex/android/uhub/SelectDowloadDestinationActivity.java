/*
 * Lets the user pick a writable folder on external storage, one activity instance per directory
 * level, and then starts a download of the Item passed in the "data" extra. With no path extra the
 * list shows the mount roots from StorageUtil. Each row's arrow opens a nested instance for that
 * folder through startActivityForResult, and a RESULT_OK from a child makes the parent finish with
 * RESULT_OK too, so the whole chain closes at once. Folders are listed in the background into the
 * shared files array, and selectIndex points into that array. Ending the action mode closes the
 * activity and reports RESULT_OK unless Back was pressed.
 */
package com.obmemex.android.uhub;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.obmemex.android.uhub.dialog.CustomDialog;
import com.obmemex.android.uhub.model.Item;
import com.obmemex.android.uhub.service.BackGroundLoadService;
import com.obmemex.android.uhub.util.DataBaseUtils;
import com.obmemex.android.uhub.util.FileUtils;
import com.obmemex.android.uhub.util.LogCat;
import com.obmemex.android.uhub.util.StorageUtil;
import com.obmemex.android.uhub.util.ToastUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.commons.lang.StringUtils;

public class SelectDowloadDestinationActivity extends ActionbarActivity implements AdapterView.OnItemClickListener, android.view.View.OnClickListener {
	/**
	 * Intent extra key for the directory this instance shows; it is absent at the top level, where
	 * path stays null.
	 */
	private static final String SDCARD_VALUE = "sdcard value";
	private static final int REQUEST_CODE_START_NEW = 2000;
	private BaseAdapter adapter;
	private ListView listView;
	private File files[];
	private String path;
	private Item mItem;
	private TextView nextBtn;
	private View nextBtnLayout;
	/**
	 * -1 means no row is selected; otherwise it indexes files, not the ListView, because the
	 * header row is left out.
	 */
	private int selectIndex = -1;
	/**
	 * Lets onDestroyActionMode tell Back apart from the action mode's close button, so that Back
	 * closes only this level.
	 */
	private boolean isBackKey = false;
	/**
	 * Mount roots serve as the top-level list and as prefixes for isRootPath and replaceRoot.
	 */
	ArrayList<String> rootList = new ArrayList<String>();
	private TextView folderBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The action mode acts as the title bar and holds the create-folder item.
		startActionMode(new AnActionModeOfEpicProportions()).setTitle(R.string.txt_select_download_title);
		setContentView(getResourceLayout());
		rootList = StorageUtil.getExternalMounts();
		path = getIntent().getStringExtra(SDCARD_VALUE);
		mItem = (Item) getIntent().getSerializableExtra("data");

		listView = (ListView) findViewById(android.R.id.list);
		nextBtn = (TextView) findViewById(R.id.upload);
		nextBtnLayout = findViewById(R.id.upload_ll);
		nextBtnLayout.setBackgroundResource(R.color.black);
		nextBtn.setOnClickListener(this);
		nextBtn.setText(R.string.down_label);
		listView.setOnItemClickListener(this);

		LogCat.d("sam Path=" + path);

		// The header row goes back one level by finishing. Its label is the parent folder's name,
		// so path "/a/b/c" shows "b"; when path is a mount root it shows the storage label
		// instead.
		if (shouldAddHeadView(path)) {
			View upView = LayoutInflater.from(this).inflate(R.layout.folder_item, null);
			upView.setBackgroundResource(R.drawable.item_backgound);
			((ImageView) upView.findViewById(R.id.image_folder)).setImageResource(R.drawable.file_icon_up);
			TextView upText = ((TextView) upView.findViewById(R.id.folder_name));
			String upViewText = path.substring(0, path.lastIndexOf("/"));

			if (isRootPath(path))
				upViewText = getString(R.string.sdcard_lable);
			else
				upViewText = upViewText.substring(upViewText.lastIndexOf("/") + 1);
			upText.setText(upViewText);
			upView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			listView.addHeaderView(upView);
		}
		// The listing runs asynchronously, so the list fills in after onCreate returns.
		readFilesFromSDCard();
		// clear the add listView head divideLine
		clearHeadDivider();
		// Called after startActionMode so that the close button view already exists.
		customizeActionModeCloseButton();

		folderBar=(TextView) findViewById(R.id.folder_bar);
		
		// The top level has no folder bar.
		if(path!=null){
			folderBar.setVisibility(View.VISIBLE);
		    folderBar.setText(replaceRoot(path));
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Re-lists on return, so folders created at a deeper level show up here.
		readFilesFromSDCard();
	}

	protected boolean shouldAddHeadView(String path) {
		return path != null;
	}

	/**
	 * Walks rootList in order and stops at the first root that path starts with, returning true
	 * only if that root equals path. path must be non-null unless rootList is empty.
	 */
	protected boolean isRootPath(String path) {
		boolean flag = false;
		for (String root : rootList) {
			if (root.equals(path)) {
				flag = true;
				break;
			} else if (path.startsWith(root))
				break;
		}
		return flag;
	}

	/**
	 * Each root is cut back to its parent directory, and that prefix is replaced by the storage
	 * label. Example: root "/x/card" gives "/x", so "/x/card/Music" shows as label +
	 * "/card/Music". replaceFirst reads the prefix as a regular expression. With no match, or a
	 * null path, only the label is returned.
	 */
	protected String replaceRoot(String path) {
		if(path!=null){
			for (String root : rootList) {
				root=root.substring(0,root.lastIndexOf("/"));
				if (path.startsWith(root)) {
					return path.replaceFirst(root, getString(R.string.sdcard_lable));
				}
			}
			return getString(R.string.sdcard_lable);
		}else
			return getString(R.string.sdcard_lable);

	}

	/**
	 * A selected row means the new folder goes inside that row's folder; otherwise it goes inside
	 * the current directory. The local path hides the field.
	 */
	private void createFolder(String directoryName) {
		String newDirectoryPath = null;
		String path =this.path;
		if (-1 != selectIndex) {
			path = files[selectIndex].getAbsolutePath();
			newDirectoryPath = path + "/" + directoryName;
		} else {
			newDirectoryPath = this.path + "/" + directoryName;
		}
		LogCat.d("newPath=" + newDirectoryPath);
		FileUtils.getInstance().createNewDirectory(newDirectoryPath);
		readFilesFromSDCard();
	}

	private void createFolderDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.create_folder);
		final EditText edittext = (EditText) dialog.findViewById(R.id.create_folder_edit);
		((TextView) dialog.findViewById(R.id.create_folder_title)).setText(R.string.homepcactivity_create_folder);
		TextView title = (TextView) dialog.findViewById(R.id.create_folder_title);
		Button yes = (Button) dialog.findViewById(R.id.accept);
		Button no = (Button) dialog.findViewById(R.id.decline);

		yes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean created = false;
				final String text = String.valueOf(edittext.getText());
				// isNotBlank rejects empty and whitespace-only names; the dialog then stays open
				// and shows the error text.
				if (StringUtils.isNotBlank(text)) {
					createFolder(text);
					created = true;
				} else {
					TextView wrong = (TextView) dialog.findViewById(R.id.create_folder_wrong);
					wrong.setText(R.string.homepcactivity_dialog_wrong);
					wrong.setVisibility(View.VISIBLE);
				}
				if (created)
					dialog.dismiss();
			}
		});
		no.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	protected int getResourceLayout() {
		return R.layout.selectdownloaddestination;
	}

	/**
	 * position is the adapter position, which excludes the header, so it indexes files directly.
	 */
	private View bindListItemView(final int position, View convertView, ViewGroup parent) {
		final File file = files[position];
		final String fileName = file.getName();
		FolderViewHolder folderViewHolder;
		if (convertView == null) {
			folderViewHolder = new FolderViewHolder();
			convertView = getLayoutInflater().inflate(R.layout.file_upload_item, parent, false);
			folderViewHolder.nextPathImage = (ImageView) convertView.findViewById(R.id.radio_button);
			folderViewHolder.nameView = (TextView) convertView.findViewById(R.id.file_upload_filename);
			convertView.setTag(folderViewHolder);
		} else {
			folderViewHolder = (FolderViewHolder) convertView.getTag();
		}

		// The listener is set again on every bind because recycled rows would otherwise keep the
		// previous row's file.
		folderViewHolder.nextPathImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(SelectDowloadDestinationActivity.this, SelectDowloadDestinationActivity.class);
				intent.putExtra(SDCARD_VALUE, file.getAbsolutePath());
				intent.putExtra("data", mItem);
				LogCat.d("onClick" + path + "/" + fileName);
				startActivityForResult(intent, REQUEST_CODE_START_NEW);
			}
		});

		// Only the selected row is grey; resetting the colour clears leftovers on recycled rows.
		if (position == selectIndex)
			convertView.setBackgroundColor(getResources().getColor(R.color.grey));
		else
			convertView.setBackgroundColor(getResources().getColor(R.color.transparent_background));

		LogCat.d(fileName + " item postion=" + position);

		folderViewHolder.nameView.setText(fileName);
		return convertView;

	}

	private void readFilesFromSDCard() {
		// When storage is not mounted, the download button is hidden and files are not reloaded.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			nextBtnLayout.setVisibility(View.VISIBLE);
			// Listing runs off the main thread; onPostExecute then stores the result in the files
			// field on the UI thread.
			new AsyncTask<Object, Object, File[]>() {

				@Override
				protected File[] doInBackground(Object... params) {
					File[] files = null;
					String selectPath = (String) params[0];
					FileFilter fileFilter = new FileFilter() {
						@Override
						public boolean accept(File pathname) {
							boolean flag = false;
							// Only visible, writable directories whose names don't start with "."
							// are kept.
							if ((!pathname.isHidden()) && pathname.isDirectory() && !pathname.getName().startsWith(".") && pathname.canWrite()) {
								flag = true;
							}
							return flag;
						}
					};
					// The top level lists the mount roots as they are, without filtering or
					// sorting.
					if (null == selectPath) {
						ArrayList<File> tmpsList = new ArrayList<File>();
						for (String root : rootList) {
							tmpsList.add(new File(root));
						}
						files = tmpsList.toArray(new File[tmpsList.size()]);
					} else {
						File file = new File(selectPath);
						LogCat.d("path != null;sdcard item path = " + file.getPath());
						// listFiles returns null for an unreadable directory; sortFileArray passes
						// that null on, and the adapter then shows no rows.
						files = file.listFiles(fileFilter);
						files = sortFileArray(files);
					}

					return files;
				}

				protected void onPostExecute(File[] result) {
					super.onPostExecute(result);
					if (result != null)
						LogCat.d(">>>>>>" + result.length);
					files = result;
					// The adapter is created once and reads the files field on every call, so
					// later listings only need notifyDataSetChanged.
					if (adapter == null) {
						listView.setAdapter(adapter = new BaseAdapter() {

							@Override
							public int getCount() {
								return files != null ? files.length : 0;
							}

							@Override
							public long getItemId(int position) {
								return position;
							}

							@Override
							public View getView(int position, View convertView, ViewGroup parent) {
								LogCat.d(">>>>>>bindListItemView");
								return bindListItemView(position, convertView, parent);
							}

							@Override
							public Object getItem(int position) {
								return files != null ? files[position] : null;
							}
						});
					} else {
						adapter.notifyDataSetChanged();
					}
				}
			}.execute(path);
		} else {
			nextBtnLayout.setVisibility(View.GONE);
			ToastUtil.textToastShowLong(this, R.string.sdcard_exist);
		}
	}

	/**
	 * An empty result becomes null, so null is the only value that means "no rows".
	 */
	private File[] sortFileArray(File[] files) {
		if (files == null || files.length == 0) {
			files = null;
		} else {
			Comparator<File> fileComparator = new DirAlphaComparator();
			Arrays.sort(files, fileComparator);
		}
		return files;

	}

	/**
	 * Directories sort before plain files, then names compare ignoring case, so "music" comes
	 * before "Photos".
	 */
	class DirAlphaComparator implements Comparator<File> {

		@Override
		public int compare(File filea, File fileb) {

			if (filea.isDirectory() && !fileb.isDirectory()) {

				return -1;

			} else if (!filea.isDirectory() && fileb.isDirectory()) {

				return 1;

			} else {

				return filea.getName().compareToIgnoreCase(fileb.getName());

			}

		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (REQUEST_CODE_START_NEW == requestCode) {
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			}
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// isBackKey stays true so that, if the action mode is torn down, it does not report
		// RESULT_OK, which would close the parent levels as well.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			isBackKey = true;
			finish();
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The action mode may consume Back and end itself before onKeyUp runs, so mark it here.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			isBackKey = true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		LogCat.i("select item postion=" + position);
		// When a directory is shown, ListView position 0 is the header, so tapping the second
		// folder gives position 2 and selectIndex 1. Tapping the selected row again clears the
		// selection.
		if (path != null)
			position -= 1;

		if (position == selectIndex)
			selectIndex = -1;
		else
			selectIndex = position;

		LogCat.i("select select Index=" + selectIndex);
		adapter.notifyDataSetChanged();

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.upload:
			performDownload();
			break;
		}
	}

	private void performDownload() {
		String savePath = null;
		// The target is the selected folder or, with nothing selected, the current directory. At
		// the top level with nothing selected it stays null and the warning is shown.
		if (-1 == selectIndex) {
			if (path != null)
				savePath = path;
		} else
			savePath = files[selectIndex].getAbsolutePath();

		if (savePath == null || !(new File(savePath).canWrite())) {
			final CustomDialog dialog = new CustomDialog(SelectDowloadDestinationActivity.this);
			dialog.setTitle(R.string.warning);
			dialog.setDialogMessage(R.string.download_no_right_2_save_file, 0);
			dialog.setPositiveButton(R.string.btn_reminder_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});
			dialog.show();
			return;
		}

		// If a file with the item's name already exists, the user confirms first. The message
		// names either the current folder or the selected folder's last path segment.
		if (FileUtils.getInstance().isFileExist(savePath, mItem.name)) {
			String folder;
			if (-1 == selectIndex)
				folder = getString(R.string.download_current_folder_txt);
			else {
				folder = savePath.substring(savePath.lastIndexOf("/") + 1, savePath.length());
				folder = getString(R.string.download_folder_txt, folder);
			}
			final CustomDialog dialog = new CustomDialog(SelectDowloadDestinationActivity.this);
			dialog.setTitle(R.string.warning);
			dialog.setDialogMessage(getString(R.string.downloaded_file_exists, mItem.name, folder), 0);
			// savePath is reassigned above, so the listener needs this final copy.
			final String savePathCopy = savePath;
			dialog.setPositiveButton(R.string.btn_reminder_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// check returns -1 when no matching record exists; any old record is deleted
					// before the new download starts.
					long id = DataBaseUtils.getInstance(SelectDowloadDestinationActivity.this).check(mItem, savePathCopy);
					if (id != -1) {
						DataBaseUtils.getInstance(SelectDowloadDestinationActivity.this).delById(id);
					}
					downloadFile(savePathCopy);
					dialog.cancel();
				}
			});
			dialog.setNegativeButton(R.string.btn_reminder_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});
			dialog.show();
		} else {
			downloadFile(savePath);
		}
	}

	/**
	 * Starts the load through BackGroundLoadService, opens LoadFilesTabActivity with state_load 2
	 * in a new task, and returns RESULT_OK so that every parent level closes too.
	 */
	private void downloadFile(String savePath) {
		BackGroundLoadService backGroundLoadService = new BackGroundLoadService(this);
		backGroundLoadService.onStart(mItem, savePath, false);
		Intent intent = new Intent(this, LoadFilesTabActivity.class);
		intent.putExtra("state_load", 2);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected Activity getCurrentActivityInstance() {
		return this;
	}

	@Override
	protected void onCreateMenu(Menu menu) {

	}

	private static final class FolderViewHolder {
		public TextView nameView;
		public ImageView nextPathImage;
	}

	/**
	 * onPrepareActionMode returns false because the menu never changes after it is created.
	 */
	private final class AnActionModeOfEpicProportions implements ActionMode.Callback {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			menu.add(Menu.NONE, R.string.homepcactivity_create_folder, Menu.NONE, R.string.homepcactivity_create_folder)
					.setIcon(R.drawable.ico_add_folder).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			if (item.getItemId() == R.string.homepcactivity_create_folder) {
				// New folders can't be made at the top level, which lists only mount roots.
				if (SelectDowloadDestinationActivity.this.path != null)
					createFolderDialog();
				else
					ToastUtil.textToastShowLong(SelectDowloadDestinationActivity.this, R.string.download_no_right_2_save_file);
			}
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			if (!isBackKey)
				setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * Looks up the close button by the platform id first, then by the ActionBarSherlock id. Its
	 * first child is cast to ImageView and gets the back icon, and its second child is cast to
	 * TextView and gets the cancel text.
	 */
	private void customizeActionModeCloseButton() {
		int buttonId = Resources.getSystem().getIdentifier("action_mode_close_button", "id", "android");
		View v = findViewById(buttonId);
		if (v == null) {
			buttonId = R.id.abs__action_mode_close_button;
			v = findViewById(buttonId);
		}
		if (v != null) {
			LinearLayout ll = (LinearLayout) v;
			View child = ll.getChildAt(0);
			if (child != null) {
				((ImageView) child).setImageResource(R.drawable.back);
			}
			child = ll.getChildAt(1);
			if (child != null) {
				((TextView) child).setText(R.string.cancel);
			}
		}
	}
}
