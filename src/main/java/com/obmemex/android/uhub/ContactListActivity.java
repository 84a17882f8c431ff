/*
 * Shows the device's contacts that have an email address, one row per address, and lets the user
 * tick rows to add them to or remove them from the invite list shared with ContactTabActivity.
 * Rows come from raw contacts ordered by sort key, joined in a second query with their email data
 * rows. Every change to the invite list is followed by a "select_count_refresh" broadcast. A
 * handler takes messages to add a friend, search by keyword or restore the full list. A quick
 * search bar jumps to the first row of a letter through a map rebuilt after each list change, and
 * friends added while the screen is open are shown above the contacts under a title row.
 */
package com.obmemex.android.uhub;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obmemex.android.uhub.model.CloudFriendItem;
import com.obmemex.android.uhub.model.FolderShareUser;
import com.obmemex.android.uhub.util.BitmapManager;
import com.obmemex.android.uhub.util.ConverterUtil;
import com.obmemex.android.uhub.util.ToastUtil;
import com.obmemex.android.uhub.view.QuickSearchBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ContactListActivity extends FolderBaseActivity {

	private ContentResolver cr;

	/**
	 * Message codes read by handler: add the friend passed in obj, search with the keyword passed
	 * in obj, or show the full list again.
	 */
	public static final int ADD_NEW_FRIEND = 600019;
	public static final int SEARCH_FRIEND = 600020;
	public static final int ORIGINAL_VIEW = 600021;

	/**
	 * Action that mBroadcastReceiver reacts to; the intent carries the new friend as a
	 * serializable extra named new_friend.
	 */
	public static final String ACTION_NAME = "add_new_view_to_listview";
	private ShareSelectContactAdapter listAdapter;
	private ListView listView;
	private ShareSelectContactAdapter newAddAdapter;
	private ListView newAddListView;
	private ArrayList<Object> newAddDatas = new ArrayList<Object>();
	/**
	 * Same list object as ContactTabActivity.users, so adds and removes made here change that list
	 * too.
	 */
	private ArrayList<Object> inviteArrays = ContactTabActivity.users;
	/**
	 * Full contact list; currentDatas is what the list view shows, either this list, a search
	 * result, or a rebuilt list with just-added friends on top.
	 */
	public ArrayList<Object> datas = new ArrayList<Object>();
	private ArrayList<Object> currentDatas = new ArrayList<Object>();
	private Map<String, CloudFriendItem> cursorMap = new HashMap<String, CloudFriendItem>();
	/**
	 * Upper-cased first letter of the sort key mapped to the row index where that letter starts in
	 * currentDatas; replaced by refreshContactMap.
	 */
	private Map<String, Integer> contactMap = new HashMap<String, Integer>();
	BitmapManager imageManager;
	/**
	 * Pixel size for 50 density-independent units on this screen.
	 */
	int size50;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.foldermanageshare);
		// 初始化图像缓存管理者
		imageManager = BitmapManager.INSTANCE;
		size50 = ConverterUtil.getDensitySize(this, 50);

		init();
	}

	/**
	 * The content resolver must be set before initContactData, which queries through it; initUI
	 * then binds the loaded list.
	 */
	public void init() {
		cr = this.getContentResolver();
		datas = initContactData();
		currentDatas = datas;
		initUI();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		cr = this.getContentResolver();
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * 初始化界面
	 */

	public void initUI() {
		// Built before the adapter exists, from the currentDatas that init has just set.
		refreshContactMap();
		newAddListView = (ListView) findViewById(R.id.newAddListView);
		QuickSearchBar bar = (QuickSearchBar) this.findViewById(R.id.quickSearchBar);
		bar.setVisibility(View.VISIBLE);
		bar.setOnTouchingLetterChangedListener(new QuickSearchBar.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {

				// Letters with no rows are absent from the map, so touching them does nothing.
				Integer position = contactMap.get(s);
				if(contactMap.get(s) != null){
					listView.setSelection(position);
					ToastUtil.textToast(ContactListActivity.this, s, 50);
				}

			}
		});
		listAdapter = new ShareSelectContactAdapter(this, datas);
		listView = (ListView) findViewById(android.R.id.list);
		listView.setOnCreateContextMenuListener(this);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adpater, View convertView, int position, long id) {
				// Title rows, including the empty separator row, carry a holder with isTitle set
				// and are ignored.
				if (convertView != null && !((ShareSelectContactAdapter.HolderView) convertView.getTag()).isTitle) {
					ShareSelectContactAdapter.HolderView holder = (ShareSelectContactAdapter.HolderView) convertView.getTag();
					CloudFriendItem user = (CloudFriendItem) listAdapter.getItem(position);
					// A contact whose email already belongs to an existing share user cannot be
					// picked; isBuddyExist shows a toast and the box is left unchecked.
					if (isBuddyExist(user.email)) {
						holder.invited.setChecked(false);
					} else {
						/*
						 * 发送广播
						 */
						Intent mIntent = new Intent("select_count_refresh");
						// Toggles the box and keeps inviteArrays in step, matching by id so the
						// same row is never added twice.
						CloudFriendItem containUser = hasUserContain(user);
						if (holder.invited.isChecked()) {
							holder.invited.setChecked(false);
							if (containUser != null) {
								inviteArrays.remove(containUser);
							}

						} else {
							holder.invited.setChecked(true);
							if (containUser == null) {
								inviteArrays.add(user);
							}
						}
						sendBroadcast(mIntent);
					}
				}
			}
		});

		listView.setAdapter(listAdapter);

	}

	/**
	 * Scans ContactTabActivity.datas for a FolderShareUser whose sharee email equals the given
	 * one, showing a toast and stopping at the first match; email must not be null.
	 */
	public boolean isBuddyExist(String email) {
		ArrayList<Object> items = ContactTabActivity.datas;
		boolean z = false;
		for (int i = 0; i < items.size(); i++) {
			Object item = items.get(i);
			if (item instanceof FolderShareUser) {
				if (email.equals(((FolderShareUser) item).getShareeemail())) {
					ToastUtil.textToast(this, getString(R.string.add_contact_buddyhasexist_txt), 50);
					z = true;
					break;
				}
			}
		}
		return z;
	}

	/**
	 * The result comes from a fresh sort-key query for the keyword; rows that got no email are
	 * then dropped.
	 */
	public ArrayList<Object> searchingContact(ArrayList<Object> datas, String key_word) {
		ArrayList<Object> newDatas;
		Cursor rawContactCursor = searchRawContact(key_word);
		newDatas = fetchEmails(rawContactCursor);

		// The index only advances when nothing was removed, because a removal shifts the next row
		// into position i.
		for (int i = 0; i < newDatas.size();) {
			CloudFriendItem item = (CloudFriendItem) newDatas.get(i);
			if (item.email == null || "".equals(item.email)) {
				newDatas.remove(item);
			} else {
				i++;
			}
		}
		return newDatas;
	}

	/**
	 * Loads every non-deleted raw contact that has a sort key and keeps only rows that received an
	 * email, so contacts without any email are not shown.
	 */
	public ArrayList<Object> initContactData() {
		ArrayList<Object> datas;

		datas = new ArrayList<Object>();
		Cursor rawContactCursor = getAllContactFromRaw();
		datas = fetchEmails(rawContactCursor);

		for (int i = 0; i < datas.size();) {
			CloudFriendItem item = (CloudFriendItem) datas.get(i);
			if (item.email == null || "".equals(item.email)) {
				datas.remove(item);
			} else {
				i++;
			}
		}
		return datas;
	}

	/**
	 * @param rawContactCursor
	 * @return
	 */
	public ArrayList<Object> fetchEmails(Cursor rawContactCursor) {
		// Makes one row per raw contact, then fills emails from a single Data query over all their
		// ids: the first email goes into the contact's own row and each further one becomes an
		// extra row placed by copyItem. Rows with no email keep a null email. Both cursors are
		// closed here.
		ArrayList<Object> datas = new ArrayList<Object>();
		Map<String, CloudFriendItem> cursorMap = new HashMap<String, CloudFriendItem>();
		StringBuffer rawIdsBuffer = new StringBuffer();
		while (rawContactCursor.moveToNext()) {
			String rawId = rawContactCursor.getString(rawContactCursor.getColumnIndex(RawContacts._ID));
			CloudFriendItem item = new CloudFriendItem(rawId, null, null, rawContactCursor.getString(rawContactCursor
					.getColumnIndex(RawContacts.DISPLAY_NAME_PRIMARY)), null, null, "R",
					rawContactCursor.getString(rawContactCursor.getColumnIndex(RawContacts.SORT_KEY_PRIMARY)));
			datas.add(item);
			cursorMap.put(rawId, item);
			// Ids are joined with commas for the IN clause and the trailing comma is cut below:
			// rows 3 and 7 build "3,7," and then "3,7".
			rawIdsBuffer.append(rawId).append(",");
		}
		rawContactCursor.close();

		// With no raw contacts the email query is skipped and the empty list is returned.
		if (rawIdsBuffer.length() > 0) {
			String rawIds = rawIdsBuffer.substring(0, rawIdsBuffer.length() - 1).toString();
			Cursor emailCursor = getEmailFromData(rawIds);
			while (emailCursor.moveToNext()) {
				String rawId = emailCursor.getString(emailCursor.getColumnIndex(Data.RAW_CONTACT_ID));
				String email = emailCursor.getString(emailCursor.getColumnIndex(Data.DATA1));
				if (cursorMap.get(rawId).email == null || "".equals(cursorMap.get(rawId).email)) {
					cursorMap.get(rawId).email = email;
				} else {
					CloudFriendItem item = copyItem(datas, cursorMap.get(rawId), email);
					if (item != null) {
						// The extra row takes the email data row's id, so hasUserContain treats it
						// apart from the contact's own row, and uid keeps the raw contact id that
						// copyItem uses to find the contact's rows.
						item.id = emailCursor.getString(emailCursor.getColumnIndex(Phone._ID));
						item.uid = rawId;
						item.email = email;
					}
				}
			}
			emailCursor.close();
			return datas;
		} else {
			return datas;
		}
	}

	/**
	 * Each keyword character is wrapped in % so the pattern matches sort keys holding those
	 * characters in that order with anything between: "ab" gives "%a%%b%". An empty keyword gives
	 * "%", which matches every row the other conditions allow.
	 */
	public Cursor searchRawContact(String keyWord) {
		String selection;
		StringBuffer buffer = new StringBuffer();
		if (keyWord.length() == 0) {
			buffer.append("%");
		} else {
			for (int i = 0; i < keyWord.length(); i++) {
				buffer.append("%").append(keyWord.charAt(i)).append("%");
			}
		}
		// Same filters as getAllContactFromRaw plus the LIKE on the sort key, with the pattern
		// passed as a bound argument.
		selection = RawContacts._ID + " is not null and " + RawContacts.DELETED + " != 1 and "
				+ RawContacts.SORT_KEY_PRIMARY + " is not null and " + RawContacts.SORT_KEY_PRIMARY + " like ?";

		final Cursor cursor = cr.query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID,
				RawContacts.DISPLAY_NAME_PRIMARY, RawContacts.SORT_KEY_PRIMARY }, selection,
				new String[] { buffer.toString() }, RawContacts.SORT_KEY_PRIMARY);

		return cursor;

	}

	public Cursor getAllContactFromRaw() {
		String selection;
		selection = RawContacts._ID + " is not null and " + RawContacts.DELETED + " != 1 and "
				+ RawContacts.SORT_KEY_PRIMARY + " is not null ";

		final Cursor cursor = cr.query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID,
				RawContacts.DISPLAY_NAME_PRIMARY, RawContacts.SORT_KEY_PRIMARY }, selection, null,
				RawContacts.SORT_KEY_PRIMARY);
		return cursor;
	}

	/**
	 * raw_contact_id is a comma-separated id list pasted into the IN clause; only the MIME type is
	 * bound. Rows with a null address are left out.
	 */
	public Cursor getEmailFromData(String raw_contact_id) {
		String selection;
		selection = Data.MIMETYPE + "=? and " + Data.RAW_CONTACT_ID + " in (" + raw_contact_id + ")" + " and "
				+ Data.DATA1 + " is not null ";
		final Cursor cursor = cr.query(Data.CONTENT_URI, new String[] { Data._ID, Data.RAW_CONTACT_ID, Data.DATA1 },
				selection, new String[] { Email.CONTENT_ITEM_TYPE }, " sort_key ");
		return cursor;
	}

	/**
	 * 为同一联系人的其他邮箱插入一条新记录，邮箱已存在时返回 null。
	 */
	public CloudFriendItem copyItem(ArrayList<Object> datas, CloudFriendItem item, String email) {
		// Starting at item, walks the following rows whose uid equals item.id, that is the
		// contact's own row (its uid is first set to its id) and extra rows made earlier, and
		// returns null if one already has this email. Otherwise the new row goes right after the
		// last of them, copying nickname and sort key. Example: contact 7 has a, then b arrives; a
		// differs, the next row belongs to another contact, so b is inserted there. The caller
		// fills id, uid and email.
		CloudFriendItem newItem = null;
		int index = datas.indexOf(item);
		CloudFriendItem itItem = item;
		itItem.uid = itItem.id;
		while (itItem.uid != null && itItem.uid.equals(item.id)) {
			if (itItem.email.equals(email)) {// 相同，跳过。
				return newItem;
			}
			index++;
			if (index >= datas.size()) {
				break;
			}
			itItem = (CloudFriendItem) datas.get(index);
		}

		newItem = new CloudFriendItem(item.id, item.id, null, item.nickname, null, null, "R",
				item.sort_key);
		datas.add(index, newItem);
		return newItem;
	}

	/**
	 * Finds the invite list entry with the same id as user, or returns null when there is none or
	 * the list is null.
	 */
	public CloudFriendItem hasUserContain(CloudFriendItem user) {
		CloudFriendItem item = null;
		if (inviteArrays != null) {
			for (int i = 0; i < inviteArrays.size(); i++) {
				item = (CloudFriendItem) inviteArrays.get(i);
				if (item.id.equals(user.id)) {
					return item;
				} else {
					item = null;
				}
			}
		}

		return item;
	}

	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			final int what = msg.what;
			switch (what) {
			case ADD_NEW_FRIEND:
				final CloudFriendItem friend = (CloudFriendItem) msg.obj;
				// The friend is put in the just-added section even when it already exists as a
				// share user; only the invite list add and the broadcast are skipped then.
				if (!isBuddyExist(friend.email)) {
					inviteArrays.add(friend);
					Intent mIntent = new Intent("select_count_refresh");
					sendBroadcast(mIntent);
				}
				addNewContacts(friend);
				break;
			case SEARCH_FRIEND:
				String key_word = (String) msg.obj;
				currentDatas = searchingContact(datas, key_word);
				// An empty keyword matches all contacts, so the result also replaces the full
				// list.
				if (key_word.length() == 0) {
					datas = currentDatas;
				}
				listAdapter.setItems(currentDatas);
				refreshContactMap();

				// Search results drop the just-added section, and the next add starts a new one,
				// title included.
				if (listIsShow) {
					newAddDatas = new ArrayList<Object>();
					listIsShow = false;
				}
				break;
			case ORIGINAL_VIEW:
				currentDatas = datas;
				listAdapter.setItems(currentDatas);
				refreshContactMap();
				break;
			}
		}
	};
	/**
	 * Adds a friend sent by broadcast to the invite list without the share user check the handler
	 * makes, then shows it in the just-added section.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ACTION_NAME)) {
				CloudFriendItem friend = (CloudFriendItem) intent.getSerializableExtra("new_friend");
				inviteArrays.add(friend);
				addNewContacts(friend);
				Intent mIntent = new Intent("select_count_refresh");
				sendBroadcast(mIntent);

			}
		}
	};

	/**
	 * Draws CloudFriendItem entries as contact rows with name, email and invite box, and String
	 * entries as title rows. The list is held by reference, so setItems must be called to show a
	 * different list.
	 */
	class ShareSelectContactAdapter extends BaseAdapter {
		private Context ctx;
		private LayoutInflater inflater;
		private ArrayList<Object> items;

		public ShareSelectContactAdapter(Context ctx, ArrayList<Object> items) {
			this.ctx = ctx;
			this.items = items;
			inflater = (LayoutInflater) this.ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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

		public void setItems(ArrayList<Object> items) {
			this.items = items;
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row view is inflated on every call instead of reusing convertView, so the box
			// starts unchecked and is ticked only for users already in the invite list.
			HolderView holder = new HolderView();
			Object item = items.get(position);
			if (item instanceof CloudFriendItem) {
				convertView = inflater.inflate(R.layout.foldersharecontactlist, null);
				holder.isTitle = false;
				holder.friendName = (TextView) convertView.findViewById(R.id.friendName);
				holder.invited = (CheckBox) convertView.findViewById(R.id.invited);
				// The box is neither focusable nor clickable so taps reach the list's item click
				// listener, which does the toggling.
				holder.invited.setFocusable(false);
				holder.invited.setClickable(false);
				holder.friendImage = (ImageView) convertView.findViewById(R.id.friendImage);
				holder.friendAddress = (TextView) convertView.findViewById(R.id.friendAddress);
			} else if (item instanceof String) {
				convertView = inflater.inflate(R.layout.foldersharelisttitle, null);
				holder.isTitle = true;
				holder.folderPathText = (TextView) convertView.findViewById(R.id.folderpathtext);
			}
			convertView.setTag(holder);

			if (!holder.isTitle) {
				final CloudFriendItem user = (CloudFriendItem) item;
				
				// The name falls back to the email, and the address line to " - ".
				if (user.nickname != null ) {
					holder.friendName.setText(user.nickname);	
				} else {
					holder.friendName.setText(user.email);
				}
				if (user.email != null) {
					holder.friendAddress.setText(user.email);
				} else {
					holder.friendAddress.setText(" - ");
				}

				CloudFriendItem containUser = hasUserContain(user);
				if (containUser != null) {
					holder.invited.setChecked(true);
				}
			} else {
				holder.folderPathText.setText((String) item);
			}

			return convertView;
		}

		/**
		 * Stored as the row view's tag; click listeners read isTitle and invited from it.
		 */
		final class HolderView {
			public boolean isEditable;
			public TextView friendName;
			public TextView folderPathText;
			public TextView friendAddress;
			public CheckBox invited;
			public ImageView friendImage;
			public boolean isTitle;
		}
	}

	/**
	 * True while newAddDatas holds the just-added title; addNewContacts adds that title only once
	 * and the search case resets the flag.
	 */
	private boolean listIsShow = false;

	/**
	 * Rebuilds the shown list as title, just-added friends, an empty String row drawn as a blank
	 * title, then the full list. Example: two new friends and 40 contacts give 44 rows with
	 * contacts from index 4; refreshContactMap restarts at the blank row so letter indexes point
	 * into the contact part.
	 */
	private void addNewContacts(CloudFriendItem friend) {

		if (!listIsShow) {
			newAddDatas.add(getString(R.string.group_share_friend_just_add_title));
			listIsShow = true;
		}
		newAddDatas.add(friend);
		currentDatas = new ArrayList<Object>();
		currentDatas.addAll(newAddDatas);
		currentDatas.add("");
		currentDatas.addAll(datas);
		listAdapter.setItems(currentDatas);
		refreshContactMap();
	}

	/**
	 * Gives newAddListView its own adapter over newAddDatas and shows the divider; its rows toggle
	 * like the main list but without the share user check.
	 */
	private void addNewContactsTitle() {
		findViewById(R.id.dividedLine).setVisibility(View.VISIBLE);
		newAddDatas.add(getString(R.string.group_share_friend_just_add_title));
		newAddAdapter = new ShareSelectContactAdapter(this, newAddDatas);
		newAddListView.setAdapter(newAddAdapter);
		newAddListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View convertView, int position, long id) {
				if (convertView != null && !((ShareSelectContactAdapter.HolderView) convertView.getTag()).isTitle) {
					ShareSelectContactAdapter.HolderView holder = (ShareSelectContactAdapter.HolderView) convertView.getTag();
					CloudFriendItem user = (CloudFriendItem) newAddAdapter.getItem(position);
					Intent mIntent = new Intent("select_count_refresh");
					CloudFriendItem containUser = hasUserContain(user);
					if (holder.invited.isChecked()) {
						holder.invited.setChecked(false);
						if (containUser != null) {
							inviteArrays.remove(containUser);
						}

					} else {
						holder.invited.setChecked(true);
						if (containUser == null) {
							inviteArrays.add(user);
						}
					}
					sendBroadcast(mIntent);
				}
			}
		});
		listIsShow = true;

	}

	public void refreshContactMap() {
		Map<String, Integer> map = new HashMap<String, Integer>();
		// Indexes the shown list. Each title row clears the map, so only rows after the last
		// title count. Since those rows are in sort-key order, the first index seen for each
		// upper-cased initial is where that letter's section starts.
		for (int i = 0; i < currentDatas.size(); i++) {
			Object obj = currentDatas.get(i);
			if (!(obj instanceof CloudFriendItem)) {
				map.clear();
				continue;
			}
			CloudFriendItem item = (CloudFriendItem) obj;
			if (item.sort_key == null || item.sort_key.length() == 0) {
				continue;
			}
			// Only the first character of the sort key is used, upper-cased, so "a" and "A" share
			// a section.
			String cha = new StringBuilder(String.valueOf(item.sort_key.charAt(0))).toString().toUpperCase();
			if (map.get(cha) == null) {
				map.put(cha.toUpperCase(), i);
			}
		}
		this.contactMap = map;
		
	}
}
