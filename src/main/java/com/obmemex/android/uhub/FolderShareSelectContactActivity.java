/*
 * Shows the user's cloud friends as an alphabetised list in which rows can be ticked to build a
 * list of people to invite to a shared folder. init fetches the friends in a BlockingServerTask,
 * buildDatas sorts them into datas, and initUI binds the list, the letter bar and the row clicks.
 * Ticked friends go into inviteArrays, which is the same list object as ContactTabActivity.users,
 * and each toggle sends a "select_count_refresh" broadcast. A long press opens a dialog whose only
 * action deletes the pressed friend on the server and then reloads everything through init. The
 * handler swaps the shown rows between the full list and keyword matches, rebuilding the letter
 * index each time.
 */
package com.obmemex.android.uhub;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obmemex.android.uhub.model.CloudFriendItem;
import com.obmemex.android.uhub.model.CloudFriendListResponse;
import com.obmemex.android.uhub.model.FolderShareUser;
import com.obmemex.android.uhub.model.Item;
import com.obmemex.android.uhub.model.Response;
import com.obmemex.android.uhub.service.AccountNotActivatedException;
import com.obmemex.android.uhub.service.BusinessException;
import com.obmemex.android.uhub.service.FolderSharingService;
import com.obmemex.android.uhub.service.ResponseContext;
import com.obmemex.android.uhub.service.UsernamePasswordNotCorrectException;
import com.obmemex.android.uhub.service.exception.NotRegisteredException;
import com.obmemex.android.uhub.util.BitmapManager;
import com.obmemex.android.uhub.util.BlockingServerTask;
import com.obmemex.android.uhub.util.ConverterUtil;
import com.obmemex.android.uhub.util.SendRequestUtil;
import com.obmemex.android.uhub.util.ToastUtil;
import com.obmemex.android.uhub.view.QuickSearchBar;

import java.net.SocketException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class FolderShareSelectContactActivity extends FolderBaseActivity {

	/**
	 * This is the same list object as ContactTabActivity.users, so every add or remove here
	 * changes that static list directly. hasUserContain casts each element to CloudFriendItem, so
	 * the list must hold nothing else.
	 */
	private ArrayList<Object> inviteArrays = ContactTabActivity.users;

	/**
	 * The full sorted friend list that buildDatas fills; searches always filter from this list,
	 * never from currentDatas.
	 */
	private ArrayList<Object> datas;

	/**
	 * The rows the list shows right now, either datas itself or a filtered copy; contactMap
	 * indexes into this list.
	 */
	private ArrayList<Object> currentDatas;

	BitmapManager imageManager;

	private ShareSelectContactAdapter listAdapter;

	private ListView listView;

	Map<String, Integer> contactMap = new HashMap<String, Integer>();

	/**
	 * 50 run through ConverterUtil.getDensitySize for this context; it is passed as the width and
	 * height when a friend's photo is loaded.
	 */
	int size50;

	private Item initItem;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.foldermanageshare);
		setTitleColor(getResources().getColor(R.color.orange));
		Intent intent = getIntent();
		// The extras must carry "foderitem"; if the intent has no extras, this line throws before
		// anything is shown.
		initItem = (Item) intent.getExtras().get("foderitem");
		imageManager = BitmapManager.INSTANCE;
		size50 = ConverterUtil.getDensitySize(this, 50);
		init();
	}

	/**
	 * Besides onCreate, deleteFriend also calls this after a successful delete, so a fresh fetch
	 * rebuilds datas and runs initUI again, which creates a new adapter and new listeners.
	 */
	public void init() {
		new BlockingServerTask(this) {
			@Override
			protected void doSuccess(Object result) {
				// A null result means the fetch failed with one of the account exceptions below. A
				// response without items means there is nothing to show. In both cases the screen
				// stays as it was.
				if (result != null) {
					if (((CloudFriendListResponse) result).items != null)// 有数据
					{
						buildDatas(((CloudFriendListResponse) result).items);
						initUI();
					}
				}

			}

			@Override
			protected Object doSeverRequest(Object... params)
					throws BusinessException, SocketException {
				CloudFriendListResponse response = null;
				try {
					// The three account exceptions are only printed and leave response null. Other
					// BusinessException and SocketException errors propagate to
					// BlockingServerTask.
					response = FolderSharingService.retrieveFriendList();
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

	public void initUI() {
		// Resets any active search, because the new adapter below is built from the full list.
		currentDatas = datas;
		refreshContactMap();
		QuickSearchBar quickSearchBar = (QuickSearchBar) findViewById(R.id.quickSearchBar);
		quickSearchBar.setVisibility(View.VISIBLE);
		quickSearchBar
				.setOnTouchingLetterChangedListener(new QuickSearchBar.OnTouchingLetterChangedListener() {

					@Override
					public void onTouchingLetterChanged(String s) {
						// Keys are upper-cased first characters, so only letters that begin some
						// shown name jump the list; the toast echoes the letter.
						Integer posiNm = contactMap.get(s);
						if (contactMap.get(s) != null) {
							listView.setSelection(posiNm);
							ToastUtil.textToast(
									FolderShareSelectContactActivity.this, s,
									50);
						}
					}
				});

		listAdapter = new ShareSelectContactAdapter(this, datas);
		listView = (ListView) findViewById(android.R.id.list);
		listView.setAdapter(listAdapter);
		listView.setDivider(getResources().getDrawable(R.color.grey_333));
		listView.setOnCreateContextMenuListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adpater, View convertView,
					int position, long id) {

				// Title rows are skipped. The tag read here is the HolderView that getView sets on
				// every row.
				if (convertView != null
						&& !((ShareSelectContactAdapter.HolderView) convertView
								.getTag()).isTitle) {
					ShareSelectContactAdapter.HolderView holderView = (ShareSelectContactAdapter.HolderView) convertView
							.getTag();

					CloudFriendItem cloudFriendItem = (CloudFriendItem) listAdapter
							.getItem(position);
					// A friend who is already a sharee can never be ticked, and isBuddyExist has
					// already shown the toast.
					if (isBuddyExist(cloudFriendItem.email)) {
						holderView.invited.setChecked(false);

					} else {

						Intent mIntent = new Intent("select_count_refresh");
						// The lookup is by id, and it returns the stored instance, so remove()
						// below deletes the exact object held in inviteArrays.
						CloudFriendItem hasUser = hasUserContain(cloudFriendItem);
						// The checkbox itself is neither clickable nor focusable, so this row
						// click is the only thing that changes its state.
						if (holderView.invited.isChecked()) {
							holderView.invited.setChecked(false);
							if (hasUser != null) {
								inviteArrays.remove(hasUser);
							}
						} else {
							holderView.invited.setChecked(true);
							if (hasUser == null) {
								inviteArrays.add(cloudFriendItem);
							}
						}

						// Sent after every toggle, including a tick whose friend was already in
						// the list.
						sendBroadcast(mIntent);
					}
				}

			}
		});
	}

	/**
	 * Scans the static ContactTabActivity.datas for a FolderShareUser whose sharee email equals
	 * id. On a match it also shows a toast, so the check has a visible side effect.
	 */
	public boolean isBuddyExist(String id) {
		ArrayList<Object> datas = ContactTabActivity.datas;
		for (int i = 0; i < datas.size(); i++) {
			Object obj = datas.get(i);
			if (obj instanceof FolderShareUser) {
				FolderShareUser su = (FolderShareUser) obj;
				if (id.equals(su.getShareeemail())) {
					ToastUtil.textToast(this,
							getString(R.string.add_contact_buddyhasexist_txt),
							50);

					return true;

				}

			}
		}

		return false;
	}

	/**
	 * Linear search of inviteArrays that compares ids with equals. It returns null when the list
	 * is null or has no match.
	 */
	public CloudFriendItem hasUserContain(CloudFriendItem item) {
		CloudFriendItem hasUser = null;
		if (inviteArrays != null) {
			for (int j = 0; j < inviteArrays.size(); j++) {
				CloudFriendItem groupItem = (CloudFriendItem) inviteArrays
						.get(j);

				if (groupItem.id.equals(item.id)) {
					hasUser = groupItem;
					break;
				}
			}
		}
		return hasUser;
	}

	/**
	 * Builds one sorted row per friend, keyed by nickname or, failing that, email; friends with
	 * neither are dropped. Two friends with the same key both keep a slot in the sort, and the map
	 * keeps every friend under that key, so each fills one of those rows.
	 */
	public ArrayList<Object> buildDatas(List<CloudFriendItem> datas) {
		this.datas = new ArrayList<Object>();
		Map<String, List<CloudFriendItem>> fullNames = new HashMap<String, List<CloudFriendItem>>();

		List<String> fullNameIndexArr = new ArrayList<String>();

		for (int i = 0; i < datas.size(); i++) {
			CloudFriendItem item = datas.get(i);
			if (item.nickname != null) {
				if (!fullNames.containsKey(item.nickname)) {
					fullNames.put(item.nickname, new ArrayList<CloudFriendItem>());
				}
				fullNames.get(item.nickname).add(item);
				fullNameIndexArr.add(item.nickname);
			} else {
				if (item.email != null) {
					if (!fullNames.containsKey(item.email)) {
						fullNames.put(item.email, new ArrayList<CloudFriendItem>());
					}
					fullNames.get(item.email).add(item);
					fullNameIndexArr.add(item.email);
				}
			}
		}

		// Collator orders the names by Chinese-locale rules instead of by raw char values.
		// Example: friends "Amy", "Bob", "Amy" give index keys [Amy, Bob, Amy], which sort to
		// [Amy, Amy, Bob]. The two "Amy" slots then take the first and second Amy friends through
		// remove(0).
		Comparator<Object> comparator = Collator
				.getInstance(Locale.CHINESE);
		;

		Object[] fullNameArr = fullNameIndexArr.toArray();

		Arrays.sort(fullNameArr, comparator);

		for (int i = 0; i < fullNameArr.length; i++) {
			CloudFriendItem item = fullNames.get((String) fullNameArr[i]).remove(0);
			if (item.nickname != null) {
				this.datas.add(item);
			} else {
				if (item.email != null) {
					this.datas.add(item);
				}
			}
		}

		// init ignores the returned list and relies on the field set above.
		return this.datas;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int index = info.position;
		// The position is looked up in the rows the list shows (all friends, or a search's
		// matches), and the menu opens only for friend rows.
		Object obj = listAdapter.getItem(index);
		if (obj instanceof CloudFriendItem)
			this.currentItem = (CloudFriendItem) obj;
		else
			return;
		alertContextMenu();
	}

	/**
	 * The dialog uses getParent() as its context, so this activity must be running inside a parent
	 * activity. The title shows the nickname of the pressed friend.
	 */
	protected void alertContextMenu() {
		final Dialog dialog = new Dialog(this.getParent(),
				R.style.CustomDialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.share_via);
		TextView tv = (TextView) dialog.findViewById(R.id.confirm_title);
		tv.setText(this.currentItem.nickname);
		tv.setTextColor(Color.rgb(255, 136, 4));
		ListView lv = (ListView) dialog.findViewById(R.id.listview);

		ContextMenuAdapter adapter = new ContextMenuAdapter(this,
				getMenuItemList(), R.layout.share_message_listview, new String[] {
						"icon", "title" }, new int[] { R.id.menu_icon,
						R.id.menu_title });
		lv.setAdapter(adapter);
		// Any tap in the dialog dismisses it and deletes the friend. That is correct only while
		// getMenuItemList builds its single delete entry.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				dialog.dismiss();
				deleteFriend();
			}
		});

		dialog.show();
	}

	/**
	 * Builds one map with the keys "title" and "icon", which are the two keys
	 * ContextMenuAdapter.getView reads.
	 */
	private List<Map<String, Object>> getMenuItemList() {
		String realName_menu_text_delete = getString(R.string.group_share_contact_friend_delete);
		Integer realName_menu_icon_delete = R.drawable.contextmenu_delete;

		List<Map<String, Object>> temp = new ArrayList<Map<String, Object>>();

		Map<String, Object> tempMap = new HashMap<String, Object>();
		tempMap.put("title", realName_menu_text_delete);
		tempMap.put("icon", realName_menu_icon_delete);
		temp.add(tempMap);

		return temp;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		int id = item.getItemId();
		// Only item id 90539 is handled; the call still falls through to the superclass
		// afterwards.
		switch (id) {
		case 90539:
			deleteFriend();
			break;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Deletes currentItem on the server. When currentItem is null, null is returned and doSuccess
	 * does nothing. A result code of 0 triggers init, so the deleted friend drops out after the
	 * refetch.
	 */
	private void deleteFriend() {
		new BlockingServerTask(this) {
			@Override
			protected void doSuccess(Object result) {
				if (result != null) {
					Response resp = ((ResponseContext) result).resp;
					if (resp.actionresult.resultcode == 0) {
						init();
					}
				}
			}

			@Override
			protected Object doSeverRequest(Object... params)
					throws BusinessException, SocketException {
				return ((FolderShareSelectContactActivity.this.currentItem != null) ? SendRequestUtil
						.sendForDeleteFriend(FolderShareSelectContactActivity.this.currentItem.id)
						: null);
			}
		}.execute();

	}

	class ShareSelectContactAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		private Context ctx;
		private ArrayList<Object> items;

		public ShareSelectContactAdapter(Context context,
				ArrayList<Object> items) {
			super();
			this.ctx = context;
			this.items = items;
			inflater = (LayoutInflater) ctx
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public void setItems(ArrayList<Object> objs) {
			this.items = objs;
			notifyDataSetChanged();
		}

		/**
		 * A new row is inflated on every call and convertView is ignored. Each friend row
		 * therefore starts unchecked, and only membership in inviteArrays ticks it, so state from
		 * another row is never reused.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HolderView mHolderView = new HolderView();
			Object obj = items.get(position);
			if (obj instanceof CloudFriendItem) {
				convertView = inflater.inflate(
						R.layout.foldersharecontactlist, null);
				mHolderView.isTitle = false;
				mHolderView.friendName = (TextView) convertView
						.findViewById(R.id.friendName);
				mHolderView.invited = (CheckBox) convertView
						.findViewById(R.id.invited);
				mHolderView.invited.setFocusable(false);
				mHolderView.invited.setClickable(false);
				
				mHolderView.friendImage = (ImageView) convertView
						.findViewById(R.id.friendImage);
				mHolderView.friendAddress = (TextView) convertView
						.findViewById(R.id.friendAddress);

			} else if (obj instanceof String) {

				convertView = inflater.inflate(
						R.layout.foldersharelisttitle, null);
				mHolderView.isTitle = true;
				mHolderView.folderPathText = (TextView) convertView
						.findViewById(R.id.folderpathtext);
			}

			convertView.setTag(mHolderView);

			if (!mHolderView.isTitle) {
				CloudFriendItem item = (CloudFriendItem) obj;
				if (item.nickname != null) {
					mHolderView.friendName.setText(item.nickname);
				} else {
					mHolderView.friendName.setText(item.email);
				}

				if (item.email != null) {
					mHolderView.friendAddress.setText(item.email);
				} else {
					mHolderView.friendAddress.setText(" - ");
				}
				
				CloudFriendItem hasUser = hasUserContain(item);
				if(hasUser!=null){
					mHolderView.invited.setChecked(true);
				}
				
				// This overwrites the permission of the shared model object each time the row is
				// bound.
				item.permission = "R";
				// A missing or empty photo URL skips loading. In both cases the inflated layout's
				// own image stays in place.
				if (item.photopathencodedurl != null
						&& !"".equals(item.photopathencodedurl)) {
					imageManager.loadBitmap(item.photopathencodedurl,
							mHolderView.friendImage, size50, size50,
							BitmapFactory.decodeResource(getResources(),
									R.drawable.profile_pic_default_dark));
				}

			} else {
				String path = (String) obj;

				mHolderView.folderPathText.setText(path);

			}

			return convertView;

		}

		final class HolderView {
			public TextView friendName;
			public CheckBox invited; 
			public boolean isEditable;
			public TextView friendAddress; 
			public ImageView friendImage;
			public boolean isTitle;

			public TextView folderPathText;

		}
	}

	private CloudFriendItem currentItem;

	/**
	 * A single instance is shared by all rows of ContextMenuAdapter and is refilled on every
	 * getView call.
	 */
	static class ViewHolder {
		ImageView icon;
		TextView title;
	}

	class ContextMenuAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private ViewHolder holder;
		List<Map<String, Object>> data;
		private Context context;

		/**
		 * Only the data list and the context are kept; the resource, from and to arguments are not
		 * used, and rows always use share_menu_item.
		 */
		public ContextMenuAdapter(Context context,
				List<Map<String, Object>> address, int resource, String[] from,
				int[] to) {
			data = address;
			this.context = context;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (null == convertView) {
				inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(R.layout.share_menu_item, null);
			}
			if (holder == null)
				holder = new ViewHolder();
			// These sizes are raw pixels that are not scaled for density: a 48 by 48 icon with
			// left, top, right and bottom margins of 20, 15, 10 and 15.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					48, 48);
			params.setMargins(20, 15, 10, 15);
			holder.icon = (ImageView) convertView.findViewById(R.id.menu_icon);
			holder.title = (TextView) convertView.findViewById(R.id.menu_title);
			Integer icon = (Integer) data.get(position).get("icon");
			String title = (String) data.get(position).get("title");
			holder.icon.setBackgroundResource(icon);
			holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);

			holder.icon.setLayoutParams(params);
			holder.title.setText(title);
			// The row tag is the title string, not a holder.
			convertView.setTag(title);
			return convertView;
		}
	}

	/**
	 * Each keyword character becomes ".*c.*", so the characters must appear in order but not next
	 * to each other, and matching is case-sensitive. Example: "ab" matches "Kabir" but not
	 * "Albert". Friends without a nickname never match, even when the keyword is empty.
	 */
	public ArrayList<Object> fetchUsersLikeXX(ArrayList<Object> datas,
			String keyWord) {
		StringBuffer patternBuf = new StringBuffer();
		ArrayList<Object> toDatas = new ArrayList<Object>();
		if (keyWord.length() == 0) {
			patternBuf.append(".*");
		} else {
			for (int c = 0; c < keyWord.length(); c++) {
				// each typed character is matched literally
				patternBuf.append(".*").append(Pattern.quote(String.valueOf(keyWord.charAt(c)))).append(".*");
			}
		}
		String pattern = patternBuf.toString();

		for (int i = 0; i < datas.size(); i++) {
			if (datas.get(i) instanceof CloudFriendItem) {
				CloudFriendItem user = (CloudFriendItem) datas.get(i);
				if (user.nickname != null && Pattern.matches(pattern, user.nickname)) {
					toDatas.add(user);
				}
			}
		}
		return toDatas;
	}

	/**
	 * Maps each upper-cased first character to the index of its first row. Since datas is sorted,
	 * this is where that letter's group starts, e.g. rows "Amy", "Ann", "Bob" give A->0 and B->2.
	 * The indices point into the shown list, currentDatas.
	 */
	public void refreshContactMap() {
		Map<String, Integer> tempMap = new HashMap<String, Integer>();
		for (int i = 0; i < currentDatas.size(); i++) {
			Object obj = currentDatas.get(i);
			if (obj instanceof CloudFriendItem) {
				CloudFriendItem user = (CloudFriendItem) obj;
				String fullName = user.nickname != null ? user.nickname : user.email;
				// buildDatas keeps only friends with a nickname or an email, so fullName is never
				// null here. An empty name has no first character and is skipped.
				if (fullName.length() == 0) {
					continue;
				}
				char chr = fullName.charAt(0);
				String tempKey = new StringBuilder().append(chr).toString()
						.toUpperCase();

				if (tempMap.get(tempKey) == null) {
					tempMap.put(tempKey, i);
				}
			}
		}
		contactMap = tempMap;
	}

	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 600020 filters by the keyword in msg.obj, and 600021 below restores the full list.
			// The letter index is rebuilt for the shown list in both cases.
			case 600020:
				String key_word = (String) msg.obj;
				currentDatas = fetchUsersLikeXX(datas, key_word);
				// setItems refreshes the rows before the index is rebuilt, so letter jumps use
				// positions in the new list.
				listAdapter.setItems(currentDatas);
				refreshContactMap();
				break;
			case 600021:
				currentDatas = datas;
				listAdapter.setItems(currentDatas);
				refreshContactMap();
				break;
			}
		}
	};

}
