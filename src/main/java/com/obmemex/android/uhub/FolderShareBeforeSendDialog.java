/*
 * Lists the friends picked for a folder group share, sorted by name, and lets the user switch each
 * one between read-only and read-write before sending. The folder and the friend list come from
 * the launching intent. init builds the sorted rows and wires up the list and the OK and Back
 * buttons. A tap changes the friend's permission on the object itself. Because the adapter holds
 * those same objects, OK passes the edited friends to the send-message screen and then closes this
 * one.
 */
package com.obmemex.android.uhub;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obmemex.android.uhub.model.CloudFriendItem;
import com.obmemex.android.uhub.model.Item;
import com.obmemex.android.uhub.util.BitmapManager;
import com.obmemex.android.uhub.util.ConverterUtil;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FolderShareBeforeSendDialog extends FolderBaseActivity {
	// 邀请的list
	public static final String INVITEARRAYS="inviteArrays";
	private LinearLayout bottomButton;
	private ListView listView;
	/**
	 * Row data. buildDatas fills it only with CloudFriendItem entries, but the adapter can also
	 * show String entries as folder-path title rows.
	 */
	private ArrayList<Object> datas = new ArrayList<Object>();
	private Button okBtn;
	private String readOnly;// 只读
	private String readWrite;// 读写
	private Button backBtn;
	private Item initItem;
	private ArrayList<CloudFriendItem> inviteArrays=new ArrayList<CloudFriendItem>();
	private ShareBeforeSendAdapter listAdapter;
	int size50;
	BitmapManager imageManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.foldermanageshare);
		setTitle(R.string.group_share_selected_friends);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// Both extras must be present: the folder under foderitem is passed on by sendInviteMsg,
		// and the friend list is read by buildDatas.
		initItem = (Item)bundle.get("foderitem");
		inviteArrays = (ArrayList<CloudFriendItem>) bundle.get(INVITEARRAYS);
		imageManager = BitmapManager.INSTANCE;
		size50 = ConverterUtil.getDensitySize(this, 50);
		init();
	}
	
	public void init()
	{
		readOnly = getString(R.string.readOnly);
		readWrite = getString(R.string.readWrite);
		bottomButton = (LinearLayout)findViewById(R.id.bottomButton);
		okBtn = (Button)findViewById(R.id.selectOK);
		backBtn = (Button)findViewById(R.id.selectBack);

		bottomButton.setVisibility(View.VISIBLE);
		okBtn.setOnClickListener(listener);
		backBtn.setOnClickListener(listener);
		
		//初始化
		datas = buildDatas(inviteArrays);
		// datas and the adapter share one list, so permission changes made on tap are what
		// getItems later hands to the send screen.
		listAdapter = new ShareBeforeSendAdapter(this, datas);
		listView = (ListView)findViewById(android.R.id.list);
		listView.setAdapter(listAdapter);
		listView.setOnCreateContextMenuListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> adpater, View convertView,
					int position, long id) {
				if(convertView != null)
				{
					// Title rows are ignored; the holder that getView sets as the tag tells the
					// two kinds of row apart.
					boolean istitle = ((ShareBeforeSendAdapter.HolderView)convertView.getTag()).isTitle;
					if(!istitle)
					{
						ShareBeforeSendAdapter.HolderView holder = (ShareBeforeSendAdapter.HolderView)convertView.getTag();
						CloudFriendItem user = (CloudFriendItem)listAdapter.getItem(position);
						// Switches R to RW or RW to R, updating the row's icon and text directly.
						// Any other value stays unchanged, and permission must not be null here.
						if(user.permission.equals("R"))
						{
							holder.readRight.setImageResource(R.drawable.readwrite);
							holder.rightText.setText(readWrite);
							user.permission = "RW";
						}
						else if(user.permission.equals("RW"))
						{
							holder.readRight.setImageResource(R.drawable.readonly);
							holder.rightText.setText(readOnly);
							user.permission = "R";
						}
					}
				}
			}
		});
	}
	
	View.OnClickListener listener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) {
			switch(v.getId())
			{
			case R.id.selectOK:
				sendInviteMsg();
				break;
			case R.id.selectBack:
				finish();
				break;
			}
		}
	};
	
	/**
	 * 发送邀请信息
	 */
	public void sendInviteMsg()
	{
		Intent intent = new Intent(this,FolderShareSendMessageDialog.class);
		Bundle extras = new Bundle();
		// The edited friends go as emailList, msnList is sent as null, and isReSend is false.
		extras.putBoolean("isReSend", false);
		extras.putSerializable("foderitem",initItem);
		extras.putSerializable("emailList",listAdapter.getItems());
		extras.putSerializable("msnList",null);
		intent.putExtras(extras);
		startActivity(intent);
		// finish removes this screen once the send screen has been started.
		finish();
	}
	
	/**
	 * Each friend is keyed by nickname, or by email if there is no nickname. A friend with neither
	 * is dropped. Friends that share a key are each listed once.
	 */
	public ArrayList<Object> buildDatas(ArrayList<CloudFriendItem> inviteArrays2) {
		// Example: friends A (no nickname, email set), B (nickname only) and C (neither) give
		// items A and B; C is dropped.
		List<CloudFriendItem> items = new ArrayList<CloudFriendItem>();
		for (int i = 0; i < inviteArrays2.size(); i++) {
			CloudFriendItem item = inviteArrays2.get(i);
			if(item.nickname!=null || item.email!=null){
				items.add(item);
			}
		}
		// Collation uses the Chinese locale, and each friend sorts by nickname, falling back to
		// email. The filter above makes sure at least one of them is not null.
		final Comparator cmp = Collator.getInstance(java.util.Locale.CHINESE);
		Collections.sort(items, new Comparator<CloudFriendItem>() {
			public int compare(CloudFriendItem a, CloudFriendItem b) {
				return cmp.compare(a.nickname != null ? a.nickname : a.email, b.nickname != null ? b.nickname : b.email);
			}
		});
		// The sorted friends are appended to the datas field, which starts empty, and that same
		// list object is returned.
		datas.addAll(items);
		return datas;
	}

	class ShareBeforeSendAdapter extends BaseAdapter
	{
		private Context ctx;
		private ArrayList<Object> items;
		private LayoutInflater inflater;

		public ShareBeforeSendAdapter(Context ctx, ArrayList<Object> items)
		{
			super();
			this.ctx = ctx;
			this.items = items;
			inflater = (LayoutInflater)this.ctx
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount()
		{
			return items.size();
		}

		public Object getItem(int position)
		{
			return items.get(position);
		}

		public long getItemId(int position)
		{
			return position;
		}
		
		public ArrayList<Object> getItems()
		{
			return this.items;
		}
		
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Every call makes a new holder and inflates a fresh row; the passed convertView is
			// not reused.
			HolderView holder = new HolderView();
			Object istitle = items.get(position);
			// Friend entries get the permission row layout, String entries the title layout.
			if(istitle instanceof CloudFriendItem)
			{
				convertView = inflater.inflate(
						R.layout.foldershareselectrightlist, null);
				holder.isTitle = false;
				holder.friendName = (TextView)convertView.findViewById(R.id.friendName);
				holder.readRight = (ImageView)convertView.findViewById(R.id.readRight);
				holder.rightText = (TextView)convertView.findViewById(R.id.rightText);
				holder.friendImage = (ImageView)convertView.findViewById(R.id.friendImage);
				
			}else if(istitle instanceof String)
			{
				convertView = inflater.inflate(
						R.layout.foldersharelisttitle, null);
				holder.isTitle = true;
				holder.folderPathText = (TextView)convertView.findViewById(R.id.folderpathtext);
			}
			convertView.setTag(holder);
			
			if(!holder.isTitle)
			{
				CloudFriendItem user = (CloudFriendItem) istitle;
				// Shows the nickname, else the email; with neither set, the name view keeps its
				// inflated text.
				if(user.nickname != null)
				{
					holder.friendName.setText(user.nickname);
				}
				else if(user.email != null)
				{
					holder.friendName.setText(user.email);
				}
				// Each row shows the permission its friend holds now.
				boolean rw = "RW".equals(user.permission);
				holder.readRight.setImageResource(rw ? R.drawable.readwrite : R.drawable.readonly);
				holder.rightText.setText(rw ? readWrite : readOnly);
				// An avatar is loaded only for a non-empty URL, at size50 by size50, with the
				// default profile picture also passed to loadBitmap.
				if(user.photopathencodedurl!=null&&!"".equals(user.photopathencodedurl)){
					imageManager.loadBitmap(user.photopathencodedurl, holder.friendImage, size50, size50, BitmapFactory.decodeResource(getResources(), R.drawable.profile_pic_default_dark));
				}
				
			}else
			{
				String pathStr = (String)istitle;
				holder.folderPathText.setText(pathStr);
			}
			return convertView;
		}
		/**
		 * Set as each row's tag so the click listener can read isTitle and update the permission
		 * views without looking them up again.
		 */
		final class HolderView
		{
			public int right;
			public boolean isTitle;
			public boolean isEditable;
			public TextView folderPathText;
			public TextView friendName;
			public ImageView readRight;
			public TextView rightText;
			public ImageView friendImage;
		}
	}
}
