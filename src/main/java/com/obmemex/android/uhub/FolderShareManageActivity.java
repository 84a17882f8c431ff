/*
 * Loads the item's share list from the server on start, and again after members change. The list
 * is turned into title and user rows, and those rows decide whether the folder itself is still
 * shared. The item arrives in the "foderitem" extra and is written to CacheManager at once and
 * after every load, so the cached copy carries the latest groupsharestate. Adding and removing
 * people go through activities started for result; stopping a share asks first, then unshares and
 * closes on success.
 */
package com.obmemex.android.uhub;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.obmemex.android.uhub.dialog.CustomDialog;
import com.obmemex.android.uhub.model.FolderShareResponse;
import com.obmemex.android.uhub.model.FolderShareUser;
import com.obmemex.android.uhub.model.Item;
import com.obmemex.android.uhub.model.Response;
import com.obmemex.android.uhub.service.AccountNotActivatedException;
import com.obmemex.android.uhub.service.BusinessException;
import com.obmemex.android.uhub.service.CacheManager;
import com.obmemex.android.uhub.service.FolderSharingService;
import com.obmemex.android.uhub.service.UsernamePasswordNotCorrectException;
import com.obmemex.android.uhub.service.exception.NotRegisteredException;
import com.obmemex.android.uhub.util.ArrayUtil;
import com.obmemex.android.uhub.util.BitmapManager;
import com.obmemex.android.uhub.util.BlockingServerTask;
import com.obmemex.android.uhub.util.ConverterUtil;
import com.obmemex.android.uhub.util.ToastUtil;

import java.net.SocketException;
import java.util.ArrayList;

/**
 * Who a folder ("foderitem") is group-shared with and in which state, with buttons to add people
 * (ContactTabActivity), remove people (FolderShareDeleteUserActivity) and stop sharing. When the
 * folder's shared state changes, the item is left in CacheManager under its id with
 * "TransparentActivity" = 0, which is where the caller reads it back. Runs singleTop:
 * FolderShareSendMessageDialog brings it back with "sendFinish" after invitations were sent.
 */
public class FolderShareManageActivity extends SherlockActivity {

	/**
	 * One request code serves both the add and the remove screen, since onActivityResult treats
	 * their results alike.
	 */
	private static final int REQUEST_EDIT_MEMBERS = 1;

	private Item initItem;

	/**
	 * Rows as ArrayUtil.dataRevise gives them: a String[]{folder path, count} title for each
	 * folder, followed by its FolderShareUser rows.
	 */
	private ArrayList<Object> datas = new ArrayList<Object>();

	private ShareUserAdapter listAdapter;

	private ListView listView;

	/**
	 * Decoded once and handed to every photo load.
	 */
	private Bitmap defaultPhoto;

	/**
	 * Width and height in pixels for each friend photo, from ConverterUtil.getDensitySize for 65.
	 */
	private int size65;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.folder_share_manage);
		// The activity needs this extra: without any extras, getExtras returns null and onCreate
		// fails.
		initItem = (Item) getIntent().getExtras().get("foderitem");
		setTitle(initItem.name);
		// Cached at once, so the caller finds the item even if no load ever completes.
		CacheManager.getCacheMap().put(initItem.id, initItem);
		size65 = ConverterUtil.getDensitySize(this, 65);
		defaultPhoto = BitmapFactory.decodeResource(getResources(), R.drawable.profile_pic_default_dark);
		listAdapter = new ShareUserAdapter();
		listView = (ListView) findViewById(android.R.id.list);
		listView.setAdapter(listAdapter);
		findViewById(R.id.manage_add_people).setOnClickListener(listener);
		findViewById(R.id.manage_remove_people).setOnClickListener(listener);
		findViewById(R.id.manage_stop_sharing).setOnClickListener(listener);
		initData();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Other intents delivered while this activity is on top leave the list unchanged.
		if (intent.getBooleanExtra(FolderShareSendMessageDialog.SENDFINISH, false)) {
			initData();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The add and remove screens put "GroupShareActionFinish" and take it away again once
		// they changed the members.
		if (!CacheManager.getCacheMap().containsKey(Constants.KEY_GROUP_SHARE_ACTION_FINISH)) {
			initData();
		}
		// Removed every time, so a marker left by one screen cannot suppress the reload after the
		// next one.
		CacheManager.getCacheMap().remove(Constants.KEY_GROUP_SHARE_ACTION_FINISH);
	}

	private View.OnClickListener listener = new View.OnClickListener() {
		public void onClick(View v) {
			Bundle bundle = new Bundle();
			bundle.putSerializable("foderitem", initItem);
			switch (v.getId()) {
			case R.id.manage_add_people:
				// The people listed here cannot be picked again.
				bundle.putSerializable("BUDDY_DATAS", datas);
				startActivityForResult(new Intent(FolderShareManageActivity.this,
						ContactTabActivity.class).putExtras(bundle), REQUEST_EDIT_MEMBERS);
				break;
			case R.id.manage_remove_people:
				startActivityForResult(new Intent(FolderShareManageActivity.this,
						FolderShareDeleteUserActivity.class).putExtras(bundle), REQUEST_EDIT_MEMBERS);
				break;
			case R.id.manage_stop_sharing:
				confirmStopSharing();
				break;
			}
		}
	};

	/**
	 * Each call fetches the whole list anew through a BlockingServerTask and replaces datas
	 * wholesale instead of merging.
	 */
	private void initData() {
		new BlockingServerTask(this) {

			@Override
			protected void doSuccess(Object result) {
				// On login, activation or registration errors the result is null and the list
				// stays as it was.
				if (result != null) {
					datas = ArrayUtil.dataRevise((FolderShareResponse) result);
					listAdapter.notifyDataSetChanged();
					// Set here rather than in onCreate, so the empty view is attached only after a
					// load has succeeded.
					listView.setEmptyView(findViewById(android.R.id.empty));
					// Rows of a folder inside the share root belong to its owner's path, so they
					// never count as this folder's own shares.
					if (!initItem.logicalpath.startsWith(Constants.BASE_SHARE_PATH)) {
						setShareState(hasOwnShares());
					}
				}
			}

			@Override
			protected Object doSeverRequest(Object... params) throws BusinessException,
					SocketException {
				FolderShareResponse response = null;
				// Login, activation and registration errors are printed and swallowed, which
				// leaves response null; other BusinessException and SocketException cases reach
				// BlockingServerTask.
				try {
					response = FolderSharingService.getList(initItem);
				} catch (UsernamePasswordNotCorrectException e) {
					e.printStackTrace();
				} catch (AccountNotActivatedException e) {
					e.printStackTrace();
				} catch (NotRegisteredException e) {
					e.printStackTrace();
				}
				return response;
			}
		}.execute();
	}

	/**
	 * True when any user row belongs to this folder's own path; rows for other folders in the list
	 * do not count.
	 */
	private boolean hasOwnShares() {
		for (Object row : datas) {
			if (row instanceof FolderShareUser
					&& initItem.logicalpath.equals(((FolderShareUser) row).path)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * TransparentActivity is written only when the state really flips, e.g. from true to false
	 * after stopping; the cached item is refreshed every time.
	 */
	private void setShareState(boolean shared) {
		if (initItem.groupsharestate != shared) {
			initItem.groupsharestate = shared;
			CacheManager.getCacheMap().put("TransparentActivity", 0);
		}
		CacheManager.getCacheMap().put(initItem.id, initItem);
	}

	private void confirmStopSharing() {
		final CustomDialog dialog = new CustomDialog(this);
		dialog.setTitle(R.string.confirm);
		// The folder name fills the placeholder in the confirmation text.
		dialog.setDialogMessage(getString(R.string.folder_share_manage_stop_confirm, initItem.name), 0);
		dialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int whichButton) {
				// Closes the dialog before the request starts.
				dialog.cancel();
				stopSharing();
			}
		});
		dialog.setNegativeButton(R.string.cancel, null);
		dialog.show();
	}

	private void stopSharing() {
		new BlockingServerTask(this) {

			@Override
			protected void doSuccess(Object result) {
				Response response = (Response) result;
				// A null response, from a login, activation or registration error, counts as a
				// failure and shows the toast.
				if (response != null && response.actionresult.isSuccess()) {
					setShareState(false);
					// Finishes only after the cache holds the unshared item, so the caller reads
					// the new state.
					finish();
				} else {
					ToastUtil.textToast(FolderShareManageActivity.this,
							R.string.async_service_task_service_title, Toast.LENGTH_LONG);
				}
			}

			@Override
			protected Object doSeverRequest(Object... params) throws BusinessException,
					SocketException {
				Response response = null;
				try {
					response = FolderSharingService.unshareFolder(initItem);
				} catch (UsernamePasswordNotCorrectException e) {
					e.printStackTrace();
				} catch (AccountNotActivatedException e) {
					e.printStackTrace();
				} catch (NotRegisteredException e) {
					e.printStackTrace();
				}
				return response;
			}
		}.execute();
	}

	/**
	 * Shows the rows the way FolderShareDeleteUserActivity does, without the check boxes.
	 */
	private class ShareUserAdapter extends BaseAdapter {

		public int getCount() {
			return datas.size();
		}

		public Object getItem(int position) {
			return datas.get(position);
		}

		/**
		 * The position doubles as the id, since the rows have no stable id of their own.
		 */
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Titles and users share one list, so the row kind is chosen by class: String[] means
			// a title, anything else a FolderShareUser.
			Object item = datas.get(position);
			if (item instanceof String[]) {
				String[] title = (String[]) item;
				convertView = inflater.inflate(R.layout.foldersharelisttitle, null);
				TextView pathText = (TextView) convertView.findViewById(R.id.folderpathtext);
				// Only the folder's own title names it; titles for other paths show just the
				// count.
				if (initItem.logicalpath.equals(title[0])) {
					pathText.setText(String.format(getString(R.string.txt_group_share_count_title),
							title[1], initItem.name));
				} else {
					pathText.setText(String.format(
							getString(R.string.txt_group_share_other_count_title), title[1]));
				}
				return convertView;
			}
			FolderShareUser user = (FolderShareUser) item;
			convertView = inflater.inflate(R.layout.foldersharedeletelist, null);
			// The check box and the per-row title of the shared layout are hidden, because titles
			// come as separate rows here.
			convertView.findViewById(R.id.needToBeDeleted).setVisibility(View.GONE);
			convertView.findViewById(R.id.foldersharelist_title).setVisibility(View.GONE);
			((TextView) convertView.findViewById(R.id.friendName))
					.setText(user.getNickname() != null ? user.getNickname() : "");
			((TextView) convertView.findViewById(R.id.netvigatorAccount))
					.setText(user.getShareeemail() != null ? user.getShareeemail() : "");
			((TextView) convertView.findViewById(R.id.accessTime)).setText(getStateText(user));
			// No load is started for a null or empty photo URL.
			if (user.getPhotopathencodeurl() != null && !"".equals(user.getPhotopathencodeurl())) {
				BitmapManager.INSTANCE.loadBitmap(user.getPhotopathencodeurl(),
						(ImageView) convertView.findViewById(R.id.friendImage), size65, size65,
						defaultPhoto);
			}
			return convertView;
		}
	}

	/**
	 * Waiting (NA) or rejected (R); otherwise the last access time, yyyyMMddHHmmss shown as
	 * "dd-MM-yyyy HH:mm", or accepted when there is none.
	 */
	private String getStateText(FolderShareUser user) {
		if ("NA".equals(user.getState())) {
			return getString(R.string.txt_group_share_state_waiting);
		}
		if ("R".equals(user.getState())) {
			return getString(R.string.txt_group_share_state_reject);
		}
		String time = user.getLastaccessdate();
		if (time == null) {
			return getString(R.string.txt_group_share_state_accept);
		}
		// Only a 14-character value is rearranged: characters 6-8 give the day, 4-6 the month, 0-4
		// the year, and 8-10 and 10-12 the hour and minute. The seconds are dropped, and a value
		// of any other length is shown as received.
		if (time.length() == 14) {
			time = time.substring(6, 8) + "-" + time.substring(4, 6) + "-" + time.substring(0, 4)
					+ " " + time.substring(8, 10) + ":" + time.substring(10, 12);
		}
		return getString(R.string.lastAccessTime) + " " + time;
	}
}
