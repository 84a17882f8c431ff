/*
 * Shows the folder-share requests sent to the user and lets them accept or reject each one, or all
 * at once. Every server exchange goes through ShareRequestTask. It fetches the list when data is
 * null or empty; otherwise it sends the action passed as its first parameter. Its doSuccess then
 * rebuilds the adapter, the title and the button states. Row buttons and the two bulk buttons open
 * a confirmation dialog through alertDialog, which records the pending action in the static
 * currentAction that the task and getListViewValue read later. Accepted items are kept in
 * itemselects, matched by shareid, and after an action result those rows show an Open button
 * instead of Accept and Reject.
 */
package com.obmemex.android.uhub;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obmemex.android.uhub.model.CloudSharerItem;
import com.obmemex.android.uhub.model.CloudSharerListResponse;
import com.obmemex.android.uhub.model.FolderSharingResponse;
import com.obmemex.android.uhub.model.Response;
import com.obmemex.android.uhub.service.BusinessException;
import com.obmemex.android.uhub.service.FolderSharingService;
import com.obmemex.android.uhub.service.SpaceService;
import com.obmemex.android.uhub.util.BitmapManager;
import com.obmemex.android.uhub.util.BlockingServerTask;
import com.obmemex.android.uhub.util.ConverterUtil;
import com.obmemex.android.uhub.util.ToastUtil;

import java.io.File;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareRequestActivity extends BaseListActivity implements OnClickListener{

	private BitmapManager imageManager;
	private Dialog dialog;
	private TextView titleTv;
	private Button rejectAllBtn,acceptAllBtn;
	private ListView infoLv;
	/**
	 * Row maps keyed by the adapter's message* names, plus "messageItem", which holds the
	 * CloudSharerItem itself; null or empty makes the next ShareRequestTask fetch the list instead
	 * of sending an action.
	 */
	private List<Map<String, Object>> data;
	/**
	 * Item of the row whose Accept or Reject was last tapped; the confirm listeners pass it as the
	 * task's third parameter.
	 */
	private CloudSharerItem onClickItem;
	/**
	 * Pixel size derived from 120 by ConverterUtil, used as both width and height of each row's
	 * head image.
	 */
	private int size65;
	private final int ID_NO_ACTION = -1;
	private final int ID_REJECT_ALL = 0;
	private final int ID_ACCEPT_ALL = 1;
	private final int ID_ACCEPT = 4;
	private final int ID_REJECT = 5;
	private final int ID_HAVE_ACCEPT_ALL = -2;
	/**
	 * Static, so all instances share it; holds one of the ID_ constants until getListViewValue or
	 * a dialog cancel resets it to ID_NO_ACTION.
	 */
	private static int currentAction;
	private boolean isItemExist = true;
	/**
	 * Items the user has accepted or is about to accept; a row's Accept tap adds to it before the
	 * dialog, and a cancel or failed reply removes the item again.
	 */
	private  ArrayList<CloudSharerItem> itemselects = new ArrayList<CloudSharerItem>();
	private static Integer onClickPosition;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so the flag already holds true while the base class runs
		// its own creation.
		isShareRequestActivity = true;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.accpet_share_message);
		setCurrentAction(ID_NO_ACTION);
		cleanClickPosition();
		imageManager = BitmapManager.INSTANCE;
		
		size65 = ConverterUtil.getDensitySize(ShareRequestActivity.this, 120);
		// Called with null it yields an empty list, so the first ShareRequestTask takes the fetch
		// branch; it also resets currentAction.
		data = getListViewValue(null);
		titleTv = (TextView)findViewById(R.id.title);
		infoLv = (ListView) findViewById(R.id.share_message_list);
		rejectAllBtn = (Button)findViewById(R.id.share_message_reject_all);
		acceptAllBtn = (Button)findViewById(R.id.share_message_accept_all);
		setAdapterValue(data,false,false,ID_NO_ACTION);

		rejectAllBtn.setOnClickListener(this);
		acceptAllBtn.setOnClickListener(this);
		rejectAllBtn.setTag(ID_REJECT_ALL);
		acceptAllBtn.setTag(ID_ACCEPT_ALL);
		// Both bulk buttons stay disabled until doSuccess finds rows that are not yet accepted.
		rejectAllBtn.setEnabled(false);
		acceptAllBtn.setEnabled(false);
		// currentAction is ID_NO_ACTION here, but because data is empty the task fetches the
		// request list regardless.
		new ShareRequestTask(getParent()).execute(currentAction);

	}
	@Override
	public void onClick(View v) {
		Object tag = v.getTag();
		// The tag set in onCreate, ID_REJECT_ALL or ID_ACCEPT_ALL, picks the dialog text and the
		// action.
		alertDialog(tag);
	}
	
	/**
	 * Builds a new adapter on every call instead of updating the old one; isClickAccept lets
	 * selected rows show the Open button, and clickPosition is stored by the adapter as given.
	 */
	private void setAdapterValue(List<Map<String, Object>> dataValue,boolean nodifyFlag,boolean isClickAccept,int clickPosition){
		BaseAdapter simpleadapter = new ShareRequestSimpleAdapter(
			ShareRequestActivity.this,
			dataValue,
			R.layout.share_message_listview,
			new String[] {  
				"messageHead",
				"messageUsername",
				"messageDescription",
				"messageEmail",
				"messageAccept",
				"messageReject",
			},
			new int[] {
				R.id.share_message_head,
				R.id.share_message_name,
				R.id.share_message_description,
				R.id.share_message_email,
				R.id.accept_imagebtn,
				R.id.reject_imagebtn,
			},
			isClickAccept,
			clickPosition
		);
		
		infoLv.setAdapter(simpleadapter);
		infoLv.setCacheColorHint(0);
		
		if(nodifyFlag){
			simpleadapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * The tag must be an Integer; an unmatched value leaves the message empty and currentAction
	 * unchanged, but the dialog is still shown.
	 */
	protected void alertDialog(Object tag){
		int value = (Integer)tag;
		String message = "";
		// Default confirm action for the bulk cases; it reads currentAction when clicked, so the
		// task receives the value that the switch below sets.
		OnClickListener comfirmOnClick = new OnClickListener() {
			public void onClick(View paramView) {
				// send request for ALL
				new ShareRequestTask(getParent())
						.execute(currentAction);
				
				dialog.dismiss();
			}
		};
		switch (value) {
			case ID_REJECT_ALL:
				message = getString(R.string.share_request_reject_all_dialog_content);
				setCurrentAction(ID_REJECT_ALL);
				break;
			case ID_ACCEPT_ALL:
				message = getString(R.string.share_request_accept_all_dialog_content);
				setCurrentAction(ID_ACCEPT_ALL);
				break;
			case ID_ACCEPT: // accept Item dialog
				message = getString(R.string.share_request_accept_dialog_content);
				setCurrentAction(ID_ACCEPT);
				// The task reads the action from params[0] and the item from params[2];
				// doSeverRequest does not read the middle value.
				comfirmOnClick = new OnClickListener() {
					public void onClick(View paramView) {
						// send request for ACCEPT ONE ITEM
						new ShareRequestTask(getParent())
								.execute(currentAction, ID_ACCEPT, onClickItem);
						dialog.dismiss();
					}
				};
				break;
								
			case ID_REJECT: // reject Item dialog
				message = getString(R.string.share_request_reject_dialog_content);
				setCurrentAction(ID_REJECT);
				comfirmOnClick = new OnClickListener() {
					public void onClick(View paramView) {
						// send request reject ONE ITEM
						new ShareRequestTask(getParent())
								.execute(currentAction, ID_REJECT, onClickItem);
						dialog.dismiss();
					}
				};									
				break;

			default:
				break;
		}
		alertDialog(message, comfirmOnClick);
	}

	/**
	 * Builds and shows a confirmation dialog on the parent activity's context; the Yes button runs
	 * the given listener, while No and a dialog cancel both undo a pending row accept and reset
	 * currentAction.
	 */
	private void alertDialog(String message, OnClickListener buttonOnClick) {
		dialog = new Dialog(getParent(), R.style.CustomDialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.accept_share_dialog);
		// Cancelling by back key or outside touch must undo the same state as the No button, or
		// the item added on the Accept tap would stay selected.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface paramDialog) {
				if (currentAction == ID_ACCEPT)
					unSelectedItem(onClickItem);
				setCurrentAction(ID_NO_ACTION);
			}
		});

		getWindowManager().getDefaultDisplay().getHeight();
		getWindowManager().getDefaultDisplay().getWidth();

		// Undoes the selection made when a row's Accept was tapped and clears the pending action.
		OnClickListener cancelOnClick = new OnClickListener() {
			public void onClick(View paramView) {
				// dismiss dialog
				if (currentAction == ID_ACCEPT)
					unSelectedItem(onClickItem);
				setCurrentAction(ID_NO_ACTION);
				dialog.dismiss();
			}
		};

		TextView title = ((TextView) dialog
				.findViewById(R.id.dialogTitle));
		TextView content = ((TextView) dialog
				.findViewById(R.id.txtMessage));
		Button comfirmButton = ((Button) dialog
				.findViewById(R.id.accept));
		Button cancelButton = ((Button) dialog
				.findViewById(R.id.decline));

		title.setText(getString(R.string.share_request_confirmation));
		content.setText(message);
		comfirmButton.setOnClickListener(buttonOnClick);
		cancelButton.setOnClickListener(cancelOnClick);

		comfirmButton.setText(getString(R.string.share_request_dialog_yes));
		cancelButton.setText(getString(R.string.share_request_dialog_no));
		content.setVisibility(View.VISIBLE);

		comfirmButton.setVisibility(View.VISIBLE);
		cancelButton.setVisibility(View.VISIBLE);
		dialog.show();

	}

	/**
	 * Turns server items into row maps and also assigns them to data; it shows a toast for the
	 * action that just completed and resets currentAction.
	 */
	private List<Map<String, Object>> getListViewValue(List<CloudSharerItem> list) {
		data = new ArrayList<Map<String, Object>>();
		
		String messageHead,messageEmail;
		String messageUsername, messageDescription;
		int messageAccept,messageReject;
		
		messageAccept = R.drawable.ic_share_request_mak;
		messageReject = R.drawable.ic_share_request_intersect;
		
		if(list != null){
			for (CloudSharerItem item : list) {
				// The description is the last path segment, e.g. "/SPACE/CLOUD/Photos" becomes
				// "Photos".
				String[] itemresouce = item.shareresource.split(File.separator);
				Map<String, Object> map = new HashMap<String, Object>();
				messageHead = item.photourl;
				messageUsername = item.nickname;
				messageEmail = item.email;
				messageDescription = itemresouce[itemresouce.length-1];
				map.put("messageHead", messageHead);
				map.put("messageUsername", messageUsername);
				map.put("messageEmail", messageEmail);
				map.put("messageDescription", messageDescription);
				map.put("messageAccept", messageAccept);				
				map.put("messageReject", messageReject);
				
				// Keeps the item itself so selection checks and removals can compare shareid
				// later.
				map.put("messageItem",item);
				data.add(map);
			}
		}
		
		// A non-idle action means this list came back after an accept or reject, so the result is
		// reported before the action is cleared.
		if(currentAction != ID_NO_ACTION){
			String toastContent = "";
			switch (currentAction) {
			case ID_REJECT_ALL:
			case ID_REJECT:
				toastContent = getString(R.string.share_request_share_reject_success);
				break;
			case ID_ACCEPT_ALL:
			case ID_ACCEPT:
				toastContent = getString(R.string.share_request_share_accept_success);
				break;

			default:
				break;
			}
			// Duration 0 is Toast.LENGTH_SHORT.
			Toast.makeText(this, toastContent, 0).show();
		}
		setCurrentAction(ID_NO_ACTION);
		return data;
	}

	/**
	 * Public entry that the hosting tab activity uses to forward its own new intents.
	 */
	public void notifyNewIntent(Intent intent) {
		onNewIntent(intent);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Clearing data forces the task below into its fetch branch, so the list is reloaded from
		// the server.
		data = null;
		setCurrentAction(ID_NO_ACTION);
		itemselects = new ArrayList<CloudSharerItem>();
		new ShareRequestTask(getParent()).execute(currentAction);
	}
	/**
	 * Marks every row as accepted, replacing the previous selection.
	 */
	private void acceptAll(){
		itemselects = new ArrayList<CloudSharerItem>();
		for (int i = 0; i < data.size(); i++) {	
			itemselects.add((CloudSharerItem)	(data.get(i).get("messageItem")));
		}
	}
	/**
	 * Removes rows not in itemselects, advancing i only past kept rows, and stops once data is no
	 * larger than the selection. Example: rows A, B, C with only B selected removes A, keeps B,
	 * removes C, and ends with one row.
	 */
	private void rejectAll(){
		for (int i = 0; i < data.size();) {	
			if(data.size() <= itemselects.size()){
				break;
			}else{
				CloudSharerItem dataItem = (CloudSharerItem)(data.get(i).get("messageItem"));
				if(isItemSelected(dataItem)){
					i++;
					continue;
				}else{
					data.remove(i);
					continue;
				}
			}
		}
	}
	/**
	 * Matches by shareid ignoring case, scanning the whole selection.
	 */
	private boolean isItemSelected(CloudSharerItem item) {
		boolean flag = false;
		for (int i = 0; i < itemselects.size(); i++) {
			if(item.shareid.equalsIgnoreCase(itemselects.get(i).shareid)){
				flag = true;
				break;
			}
		}		
		return flag;
	}
	/**
	 * Removes only the first row whose shareid matches; with no match, data is left unchanged.
	 */
	private void dataRemoveItem(CloudSharerItem item){
		for (int i = 0; i < data.size(); i++) {
			
			CloudSharerItem dataItem = (CloudSharerItem)(data.get(i).get("messageItem"));
			if(item.shareid.equalsIgnoreCase(dataItem.shareid)){
				data.remove(i);
				break;
			}
		}
	}
	/**
	 * Removes the first selected entry with the same shareid, if there is one.
	 */
	private void unSelectedItem(CloudSharerItem item){
		int id = -1;
		for (int i = 0; i < itemselects.size(); i++) {
			if(item.shareid.equalsIgnoreCase(itemselects.get(i).shareid)){
				id = i;
				break;
			}
		}
		if(id != -1)
		itemselects.remove(id);
	}
	/**
	 * One server round trip per instance: with no rows it fetches the request list, otherwise it
	 * sends the action in params[0], and doSuccess then refreshes the screen. Its flags are set in
	 * doSeverRequest and read in doSuccess, and every caller creates a new instance for each
	 * request.
	 */
	class ShareRequestTask extends BlockingServerTask {

		CloudSharerItem currentItem;
		/**
		 * False for a list fetch, true after any accept or reject request; it selects how
		 * doSuccess casts its result and is passed to the adapter.
		 */
		boolean doAccept = false;
		int clickPosition = -1;
		/**
		 * True for bulk requests, whose reply is not returned, so doSuccess skips the per-item
		 * result checks.
		 */
		boolean isDoAll = false;
		public ShareRequestTask(Context ctx) {
			super(ctx);
		}

		@Override
		protected void doSuccess(Object result) {
			if(!doAccept){
				CloudSharerListResponse cloudSharerListResponse = (CloudSharerListResponse) result;
				if (cloudSharerListResponse != null){
					List<CloudSharerItem> list = cloudSharerListResponse.items;
					data = getListViewValue(list);	
				}				
			}else{
				Response res = (Response) result;
				if(!isDoAll){
					// Any code other than -1 keeps the selection; only 50402 also drops the row
					// and warns the user.
					if(res != null && res.actionresult.resultcode != -1){
						// share was rejected by its owner
						if(res.actionresult.resultcode == 50402){
							dataRemoveItem(currentItem);
							cleanClickPosition();
							ToastUtil.textToast(
									ShareRequestActivity.this,
									R.string.share_request_owner_reject, Toast.LENGTH_LONG);
						}
					}else{
						// A null reply or -1 undoes the selection made on the Accept tap.
						unSelectedItem(currentItem);
						ToastUtil.textToast(
								ShareRequestActivity.this,
								R.string.async_service_task_service_title,
								Toast.LENGTH_LONG);
					}					
				}				
			}
			setAdapterValue(data, true,doAccept,clickPosition);
			String text = getString(R.string.share_request_no_share);
			// && binds tighter than ||, so the buttons are disabled when every remaining row is
			// accepted after an action, when no rows remain, or after accept-all.
			if (doAccept && data.size() == itemselects.size() || data.size() == 0 || clickPosition == ID_HAVE_ACCEPT_ALL) {
				acceptAllBtn.setEnabled(false);
				rejectAllBtn.setEnabled(false);
			}else {
				// Counts rows not yet accepted, e.g. 5 rows with 2 selected shows "3" followed by
				// the friend-share text.
				text = (data.size() - itemselects.size()) + " " + getString(R.string.share_request_friend_share);
				acceptAllBtn.setEnabled(true);
				rejectAllBtn.setEnabled(true);
			}
			titleTv.setText(text);
		}

		@Override
		protected Object doSeverRequest(Object... params)
				throws BusinessException, SocketException {
			FolderSharingService service = FolderSharingService
					.getInstance();
			Response res = null;
			// With no rows there is nothing to act on, so the selection is reset and the request
			// list is fetched.
			if ((data == null || data.size() == 0)){
				doAccept = false;
				itemselects =  new ArrayList<CloudSharerItem>();
				res =  service.retrieveShareRequest();				
			}else{
				// Work on copies so the lists the adapter reads are not changed off the UI thread.
				data = new ArrayList<Map<String, Object>>(data);
				itemselects = new ArrayList<CloudSharerItem>(itemselects);
				if(params.length != 0){
					int id = (Integer)(params[0]);
					switch (id) {
					case ID_REJECT_ALL:
						// The bulk reply is discarded, so res stays null on this path.
						FolderSharingService.acceptBulkFolderShare("r");
						doAccept = true;
						// Drops the unaccepted rows from the copy, leaving accepted rows visible.
						rejectAll();
						isDoAll = true;
						break;
					case ID_ACCEPT_ALL:
						FolderSharingService.acceptBulkFolderShare("a");
						doAccept = true;
						// Marker that doSuccess reads to disable the bulk buttons.
						clickPosition = ID_HAVE_ACCEPT_ALL;
						acceptAll();
						isDoAll = true;
						break;
					case ID_ACCEPT:
						res = doAccpet(params,true);
						doAccept = true;
						break;
					case ID_REJECT:
						res = doAccpet(params,false);
						doAccept = true;
						break;
					default:
						break;
					}			
				}
			}
			return res;
		}		
		/**
		 * Sends one accept ("a") or reject ("r") for the item in params[2], using the signed-in
		 * user's id. A reject whose resultcode is not -1 removes the item from both lists here,
		 * before doSuccess redraws.
		 */
		private FolderSharingResponse doAccpet(Object[] params,boolean isAccept)
				throws BusinessException, SocketException {
			String userid = SpaceService.getInstance()
					.user.id;
			currentItem = (CloudSharerItem)params[2];
			String shareid = ((CloudSharerItem)params[2]).shareid;
			FolderSharingResponse res;
			if(isAccept){
				res = FolderSharingService.acceptFolderShare(
						shareid, userid, "a");
			}else{
				res = FolderSharingService.acceptFolderShare(shareid,
						userid, "r");
				if(res.actionresult.resultcode != -1){
					unSelectedItem(currentItem);
					dataRemoveItem(currentItem);	
					cleanClickPosition();
				}
				
			}
			return res;
		}
		
	}
		

	/**
	 * Does nothing; the back key is handled in dispatchKeyEvent instead.
	 */
	@Override
	public void onBackPressed() {
		return;
	}
	/**
	 * Consumes the first back-key press and finishes this activity; repeats, key-up events and
	 * other keys go to the default dispatch.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean processResult = true;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			finish();
		} else {
			processResult = super.dispatchKeyEvent(event);
		}
		return processResult;
	}
	
	/**
	 * Binds row maps to share_message_listview rows; the resource and from/to arguments are not
	 * stored, because getView reads the map keys directly.
	 */
	class ShareRequestSimpleAdapter extends BaseAdapter {
		private ViewHolder holder;
		private LayoutInflater inflater;		
		List<Map<String, Object>> data;
		/**
		 * True when built from an action result; with it, selected rows show Open instead of
		 * Accept and Reject.
		 */
		private boolean haveClickAccept = false;

		private int clickPosition = 0;
		
		public ShareRequestSimpleAdapter(Context context,
			List<Map<String, Object>> data, int resource, String[] from,
			int[] to) {
			this.data = data;
		}

		public ShareRequestSimpleAdapter(Context context,
				List<Map<String, Object>> data, int resource, String[] from,
				int[] to,boolean haveClickAccept) {
				this.data = data;
				this.haveClickAccept = haveClickAccept;
			}
		
		public ShareRequestSimpleAdapter(Context context,
				List<Map<String, Object>> data, int resource, String[] from,
				int[] to,boolean haveClickAccept,int clickPosition) {
				this.data = data;
				this.haveClickAccept = haveClickAccept;
				this.clickPosition = clickPosition;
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
			if (convertView == null) {
				inflater = LayoutInflater.from(ShareRequestActivity.this);
				convertView = inflater.inflate(R.layout.share_message_listview,
						null);
			}

			holder = (ViewHolder) convertView.getTag();
			if (holder == null) {
				holder = new ViewHolder();
			} 
			
				holder.head = (ImageView) convertView.findViewById(R.id.share_message_head);
				holder.name = (TextView) convertView.findViewById(R.id.share_message_name);
				holder.descrpition = (TextView) convertView
						.findViewById(R.id.share_message_description);
				holder.email = (TextView) convertView
						.findViewById(R.id.share_message_email);
				holder.acceptView = (LinearLayout)convertView
						.findViewById(R.id.accept_Linear);
				holder.rejectView = (LinearLayout)convertView
						.findViewById(R.id.reject_Linear);
				holder.acceptImage = (ImageView)convertView
						.findViewById(R.id.accept_imagebtn);
				holder.rejectImage = (ImageView)convertView
						.findViewById(R.id.reject_imagebtn);
				holder.openButton = (Button)convertView
						.findViewById(R.id.open_imagebtn);
				holder.openView = (LinearLayout)convertView
						.findViewById(R.id.open_Linear);
			

			Map<String, Object> map = data.get(position);

			Object thisName = map.get("messageUsername");
			Object thisEmail = map.get("messageEmail");
			Object thisDescription = map.get("messageDescription");
			Object headImg = map.get("messageHead");
			// Missing names or emails show " - ".
			String username = (thisName == null) ? " - " : thisName.toString();
			String email = (thisEmail == null) ? " - " : thisEmail.toString();
			String description = getString(R.string.share_text) + ": \"" + (thisDescription == null ? " - " : thisDescription.toString() + " \"") ;
			int acceptImg = (Integer)map.get("messageAccept");
			int rejectImg = (Integer)map.get("messageReject");
			String photourl = "";			
			// "&square" is treated like no photo and leaves the URL empty; the default profile
			// bitmap is passed along to the image manager.
			if (headImg != null && !headImg.equals("&square")) {
				photourl = headImg.toString();
			}
			
			imageManager.loadBitmapInShareRequestActivity(photourl,
					holder.head, size65, size65, BitmapFactory.decodeResource(
							ShareRequestActivity.this.getResources(),
							R.drawable.profile_pic_default));
			holder.name.setText(username);
			holder.descrpition.setText(description);
			holder.email.setText(email);
			holder.name.setEllipsize(TextUtils.TruncateAt.END);
			holder.acceptImage.setBackgroundResource(acceptImg);
			holder.rejectImage.setBackgroundResource(rejectImg);
			holder.item = (CloudSharerItem)map.get("messageItem");
			holder.acceptView.setTag(holder.item);
			holder.rejectView.setTag(holder.item);
			
			// Tapping Accept selects the item at once so the dialog's cancel paths can undo it;
			// tapping Reject selects nothing.
			holder.acceptView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					onClickItem = (CloudSharerItem) v.getTag();
					itemselects.add(onClickItem);
					alertDialog(ID_ACCEPT);
				}
			});
			
			holder.rejectView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					onClickItem = (CloudSharerItem) v.getTag();
					alertDialog(ID_REJECT);
				}
			});
			
			// Open replaces Accept and Reject only for selected rows in an adapter that was built
			// from an action result.
			if(isItemSelected((CloudSharerItem)map.get("messageItem")) && haveClickAccept){
				holder.acceptView.setVisibility(View.GONE);
				holder.rejectView.setVisibility(View.GONE);
				holder.openView.setVisibility(View.VISIBLE);
				
				holder.openButton.setTag(holder.item);
			}else{
				holder.acceptView.setVisibility(View.VISIBLE);
				holder.rejectView.setVisibility(View.VISIBLE);
				holder.openView.setVisibility(View.GONE);
			}
			
			// Builds the folder path by dropping the "/SPACE/CLOUD" prefix from shareresource and
			// placing the rest under "/SPACE/CLOUD/uHub Share/" plus the owner's email; e.g. email
			// e and "/SPACE/CLOUD/Photos" give "/SPACE/CLOUD/uHub Share/e/Photos". The screen is
			// pushed onto the activity group rather than started.
			holder.openButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					 
					 String fullPath = "/SPACE/CLOUD/uHub Share";
					 CloudSharerItem item = (CloudSharerItem)v.getTag();
					 String path = item.shareresource;
					 path = fullPath 
							 + "/" + ((CloudSharerItem)v.getTag()).email
							 + path.substring("/SPACE/CLOUD".length(), path.length());
					 Intent i = new Intent(
							 ShareRequestActivity.this,
							 SpaceFilesActivity.class);
					 i.putExtra("path", path);
					 i.putExtra("viewType", "folder");
					 ((SubActivityGroup)activityGroup).addActivity(SpaceFilesActivity.class, i);
				}
			});
			
			convertView.setTag(holder);
			return convertView;
		}
	}
	/**
	 * Row taps do nothing; each row's Accept, Reject and Open views carry their own listeners.
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
	}
	/**
	 * Rows are built by ShareRequestSimpleAdapter, so this hook returns null.
	 */
	@Override
	protected View bindListItemView(int position, View convertView,
			ViewGroup parent) {
		return null;
	}
	@Override
	protected Object[] getRequestParms() {
		return null;
	}
	@Override
	protected void handleMenuView() {
		
	}
	@Override
	protected void onTitleButtonClick() {
		
	}
	@Override
	protected boolean isTitleBtnVisable() {
		return false;
	}
	@Override
	protected CharSequence getTitleText() {
		return getResources().getString(R.string.share_request_no_share);
	}
	@Override
	protected int getMainLayoutID() {
		return R.layout.accpet_share_message;
	}
	@Override
	protected CharSequence getTitleButtonText() {
		return getString(R.string.share_request_notifications);
	}
	@Override
	protected void clickContextMenuItem(View attachedView, String menuTitle) {
		
	}
	@Override
	protected Context getCurrentListContext() {
		return ShareRequestActivity.this;
	}
	
	/**
	 * Static, and writes the shared currentAction field.
	 */
	private static void setCurrentAction(int action) {
		currentAction = action;
	}
	private void cleanClickPosition(){
		
		onClickPosition = null;
	}
	/**
	 * Caches a row's views and its item; it is stored as the row view's tag.
	 */
	static class ViewHolder {
		ImageView head;
		TextView name;
		TextView descrpition;
		TextView email;
		LinearLayout acceptView;
		LinearLayout rejectView;
		ImageView acceptImage;
		ImageView rejectImage;
		Button openButton;
		LinearLayout openView;
		CloudSharerItem item;
	}
	
}
