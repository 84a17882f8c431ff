/*
 * Lets the user switch on or off a public share link for one Item, protect it with a password,
 * copy it, and send it through another app. onCreate reads the Item from the "data" extra, builds
 * the views, and initComponent runs retrieveShare in a BlockingServerTask. Server results go to
 * ReceieveHandle as what-codes through sendMessage. The handler fills in the views, writes share
 * state into CacheManager, or closes the activity. The shareItem field holds the last server reply
 * and is written by background tasks and read by UI code; a successFlag of "SUCCESS" means a link
 * exists. When no share info comes back, a disclaimer check can open DisclaimerDialog with request
 * code 0, and its result in onActivityResult decides whether a link is generated.
 */
package com.obmemex.android.uhub;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.obmemex.android.uhub.dialog.CustomDialog;
import com.obmemex.android.uhub.model.Item;
import com.obmemex.android.uhub.model.Response;
import com.obmemex.android.uhub.model.ShareItem;
import com.obmemex.android.uhub.service.AccountNotActivatedException;
import com.obmemex.android.uhub.service.BusinessException;
import com.obmemex.android.uhub.service.CacheManager;
import com.obmemex.android.uhub.service.FacebookService;
import com.obmemex.android.uhub.service.ResponseContext;
import com.obmemex.android.uhub.service.ShareService;
import com.obmemex.android.uhub.service.SpaceService;
import com.obmemex.android.uhub.service.UsernamePasswordNotCorrectException;
import com.obmemex.android.uhub.service.exception.NotRegisteredException;
import com.obmemex.android.uhub.util.BlockingServerTask;
import com.obmemex.android.uhub.util.DeviceChecker;
import com.obmemex.android.uhub.util.LogCat;
import com.obmemex.android.uhub.util.SendMessageUtils;
import com.obmemex.android.uhub.util.SendRequestUtil;
import com.obmemex.android.uhub.view.EditTextView;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * use external provider to share 
 * 
 */
public class ShareActivity extends SherlockActivity {
	
	/**
	 * Message what-codes handled by ReceieveHandle; REFRESH_PUBLIC_LINK and REMOVE_PUBLIC_LINK are
	 * also compared with requestCode in onActivityResult.
	 */
	public static final int REFRESH_PUBLIC_LINK = 1;
	public static final int REMOVE_PUBLIC_LINK = 2;
	public static final int CHANGE_SHARE_PWD = 3;
	
	public static final int FILE_SHARED = 5566;
	public static final int FILE_UNSHARED = 7788;
	
	/**
	 * Handler code that closes the activity; onActivityResult also treats it as a result code for
	 * the REFRESH_PUBLIC_LINK request.
	 */
	public static final int RESULT_IS_NULL = -1;
	
	private ShareService shareService;
	private FacebookService facebookService;
	
	public ClipboardManager clipboard;
	public InputMethodManager inputMethodManager;
	/**
	 * Set to false before the disable-link dialog opens and to true by either of its buttons, so
	 * the dismiss listener can tell a button close from a back-key or outside dismissal.
	 */
	private boolean isConfirmClosedByButton = false;
	
	public EditTextView editSharePwd;
	public Button emailLink;
	public TextView shareLink;
	public TextView errorNote;
	private CheckBox checkBoxShare;
	private Button copy;
	public LinearLayout shareWithActions;
	private LinearLayout shareContent;
	/**
	 * Created on the main thread in onCreate, so messages posted from worker threads are handled
	 * on the main thread.
	 */
	private ReceieveHandle handler;
	/**
	 * Item whose share is managed; its id is the CacheManager key for the updated item.
	 */
	private Item startItem;
	/**
	 * Position passed in under "itemt_index"; -1 when the extra is missing, and then it is never
	 * written to the cache.
	 */
	private int itemIndex;
	/**
	 * Last reply from ShareService; stays null until a call succeeds and is reset only by
	 * removeLinkAndRefreshView.
	 */
	private ShareItem shareItem;
	private CharSequence toggleOn;
	private CharSequence toggleOff;
	private CharSequence promptGetPublicLink;
	private CharSequence promptShareFirst;
	private CharSequence promptSetEditPwdEnable;
	private CharSequence promptPwdLengthNotice;
	private CharSequence promptPwdNotAllow;
	private CharSequence promptPwdCannotContainInvalidCharacter;
	/**
	 * Text last read from the password dialog when its positive button was pressed.
	 */
	private CharSequence tempDialogEditText;
	private CharSequence byEmail;
	private CharSequence bySms;
	private CharSequence byFacebook;
	private CharSequence byTwitter;
	private CharSequence cancel;
	private CharSequence sendingMessage;
	//email, sms, facebook, twitter
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// The orientation is locked to landscape when DeviceChecker.isEye reports true for the
		// application's model; this is done before super.onCreate.
		boolean isEye = DeviceChecker.isEye(((SpaceApplication) this.getApplicationContext()).model);
		if (isEye) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		// The cast assumes the caller put an Item under "data"; startItem is dereferenced later
		// without a null check.
		startItem = (Item) intent
				.getSerializableExtra("data");
		
		getSupportActionBar().setTitle(R.string.txt_folder_info_share_url); 
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		shareService = new ShareService(this);
		itemIndex = getIntent().getIntExtra("itemt_index", -1);
		
		setContentView(R.layout.share_act);

		clipboard = (ClipboardManager) this
				.getSystemService(Context.CLIPBOARD_SERVICE);
		inputMethodManager = (InputMethodManager) this
				.getSystemService(INPUT_METHOD_SERVICE);
		
		shareLink = (TextView) findViewById(R.id.shareLink);
		errorNote = (TextView) findViewById(R.id.errorNote);
		editSharePwd = (EditTextView) findViewById(R.id.editSharePwd);
		emailLink = (Button) findViewById(R.id.emailLink);
		
		// Setup image: share_with
		float r1 = emailLink.getTextSize() * 1.5f;
		Bitmap b1 = BitmapFactory.decodeResource(getResources(),
				R.drawable.share_with);
		Bitmap b2 = Bitmap.createScaledBitmap(b1, (int) r1, (int) r1, true);
		b1.recycle();
		emailLink.setCompoundDrawablesWithIntrinsicBounds(null, null,
				new BitmapDrawable(b2), null);
		
		shareWithActions = (LinearLayout) findViewById(R.id.shareWithActions);
		
		// Read loaded resources
		toggleOff = getString(R.string.toggleOff);
		toggleOn = getString(R.string.toggleOn);
		promptGetPublicLink = getString(R.string.promptGetPublicLink);
		promptShareFirst = getString(R.string.promptShareFirst);
		promptSetEditPwdEnable = getString(R.string.promptSetEditPwdEnable);
		promptPwdLengthNotice = getString(R.string.promptPwdLengthNotice);
		promptPwdCannotContainInvalidCharacter = getString(R.string.promptPwdCannotContainInvalidCharacter);
		promptPwdNotAllow = getString(R.string.promptPwdNotAllow);
		byEmail = getString(R.string.byEmail);
		bySms = getString(R.string.bySms);
		byFacebook = getString(R.string.byFacebook);
		byTwitter = getString(R.string.byTwitter);
		cancel = getString(R.string.cancel);
		sendingMessage = getString(R.string.sendingMessage);
		
		
		// Initialization
		shareLink.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		// These views and the handler must be assigned before initComponent, because its results
		// reach them through the handler.
		checkBoxShare = (CheckBox) findViewById(R.id.enable_checkbox);
		shareContent = (LinearLayout) findViewById(R.id.share_content);
		copy = (Button) findViewById(R.id.copy);
		handler = new ReceieveHandle();

		initComponent();

		copy.setOnClickListener(listener);
		editSharePwd.setOnClickListener(listener);
		emailLink.setOnClickListener(listener);

		// The password field cannot be typed into directly; a touch-down opens the edit dialog,
		// and returning false leaves the touch unconsumed.
		editSharePwd.setUnEditable();
		editSharePwd.edit.setHint(R.string.setpassword);
		editSharePwd.edit.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					setLinkPassword();
				}
				return false;
			}
		});
		
		facebookService = new FacebookService(this);
		checkBoxShare.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// onClick runs after the checkbox has toggled, so isChecked is the new state:
				// checking it generates a link, and unchecking it asks for confirmation before
				// removing the link.
				boolean isChecked = checkBoxShare.isChecked();
				if (isChecked) {
					checkBoxShare.setChecked(true);
					generateShareLink(false);
				} else {
					// Reset on every opening so that a stale true from an earlier dialog cannot
					// stop the checkbox from being restored.
					isConfirmClosedByButton = false;
					final CustomDialog dialog = new CustomDialog(
							ShareActivity.this);
					dialog.setTitle(R.string.disablelink);
					dialog.setDialogMessage(
							R.string.share_disable_link_content, 0);
					dialog.setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									removeShareLink();
									isConfirmClosedByButton = true;
									dialog.cancel();
								}
							});
					dialog.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									checkBoxShare.setChecked(true);
									isConfirmClosedByButton = true;
									dialog.cancel();
								}
							});

					// A dismissal that did not come from a button, such as back or a tap outside,
					// puts the checkbox back to checked, so the link stays on.
					dialog.getDialog().setOnDismissListener(
							new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface arg0) {
									if (!isConfirmClosedByButton)
										checkBoxShare.setChecked(true);
								}
							});

					dialog.show();
				}
			}
		});  

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		// Request code 0 is the DisclaimerDialog launch: a positive result means accepted, and 2
		// also sends the acceptance to the server; a negative result unchecks and closes; 0 does
		// nothing.
		if (requestCode == 0) {
			if (resultCode > 0) { //click agree
				if (resultCode == 2) {
					generateShareLink(true);
				} else {
					generateShareLink(false);
				}
				checkBoxShare.setChecked(true);
			} else if (resultCode < 0) {
				checkBoxShare.setChecked(false);
				this.finish();
			}
		} else if (requestCode == REFRESH_PUBLIC_LINK) {
			if (resultCode == 1) {
				removeShareLink();
			} else if (resultCode == RESULT_IS_NULL){
				checkBoxShare.setChecked(true);
			}
		} else if (requestCode == REMOVE_PUBLIC_LINK) {
			// The message is built by replacing the #shareLink# and #filename# placeholders in
			// sendingMessage; shareItem must be non-null here because its tinyurl is read.
			String shareContent = sendingMessage.toString();
			String shareURL = shareContent.replaceAll("#shareLink#", shareItem.tinyurl);
			shareURL = shareURL.replaceAll("#filename#", startItem.name);
			if (data != null) {
				// The chosen method is matched against the localized labels byEmail, bySms and
				// byFacebook; any other value sends nothing.
				String method = data.getStringExtra("method");
				if (byEmail.equals(method)) { //Email
					SendMessageUtils.sendEmailAndAttachment(ShareActivity.this, shareURL, "uhub sharing", null, startItem);
				} else if (bySms.equals(method)) { //Sms
					SendMessageUtils.sendSMS(ShareActivity.this, shareURL);
				} else if (byFacebook.equals(method)) { //Facebook
					wallFeedFacebook();
				}
			}
		}
	}

	/**
	 * set Link Password
	 */
	private void setLinkPassword() {
		showEditDialog();
	}
	
	/**
	 * 
	 * Clear the password box and hide the error note
	 */
	private void closeTogglePwd() {
		editSharePwd.setText("");
		errorNote.setVisibility(View.GONE);
	}
	
	/**
	 * show text of changing password and link
	 */
	private void editSharePwd() {
		// Opens the password dialog only when the field is blank; otherwise it shows the get-link
		// prompt.
		CharSequence curSharePwd = editSharePwd.getText();
		if(StringUtils.isBlank(curSharePwd.toString())) {
			showEditDialog();
		} else {
			Toast.makeText(ShareActivity.this, promptGetPublicLink, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * show dialog of editing Password and Link
	 */
	private void showEditDialog() {
		final CustomDialog customDialog = new CustomDialog(ShareActivity.this);
		customDialog.setTitle(R.string.editPwdTitle);
		customDialog.setDialogMessage(R.string.sharePwdNotice,0);
		// The dialog is prefilled with the password currently shown in the field.
		customDialog.setEditText(editSharePwd.getText(),0);
		customDialog.setPositiveButton(R.string.allUploadsActivity_dialog_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	// Non-blank text is checked first: a valid value goes to updatePwd, and an invalid
            	// one shows a warning in the dialog, which stays open. Blank or null text calls
            	// updatePwd with null.
            	tempDialogEditText = customDialog.getEditText();
            	if(tempDialogEditText != null && !"".equals(String.valueOf(tempDialogEditText).trim())) {
            		String errorInfo = checkPwdFormat(tempDialogEditText);
            		if(errorInfo == null) {
            			updatePwd(tempDialogEditText, customDialog);
            		} else {
            			customDialog.setWaring(errorInfo,0);
            		}
            	} else {
		        	updatePwd(null, customDialog);
		        }
            }
        });
		customDialog.setNegativeButton(R.string.allUploadsActivity_dialog_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	// The field is cleared only when there is no share or the share is not
            	// password-protected, so an existing password stays shown after cancel.
            	if(shareItem == null || !shareItem.passwordprotect) {
            		closeTogglePwd();
            	}
            	dialog.cancel();
            }
        });
		customDialog.show();
	}
	
	private void showCopy2ClipBoardDialog() {
		// Confirmation dialog: its confirm button copies the current shareLink text to the
		// clipboard, skipping a null text, and then closes.
		final Dialog dialog = new Dialog(this, R.style.CustomDialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.copyaskdialog);
		Button button = (Button) dialog.findViewById(R.id.mConFirmButton);
		button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						
						CharSequence link = shareLink.getText();
						if(link != null) {
						    clipboard.setText(link);
						}
						
						dialog.dismiss();
					}
				});
		dialog.show();
	}
	
	/**
	 * copy generated link into Clipboard
	 * 
	 */
	private void copyLink2Clipboard() {
		// The link counts as missing when the view is null or GONE; in that case only a prompt is
		// shown.
		if(shareLink == null || View.GONE == shareLink.getVisibility()) {
			Toast.makeText(ShareActivity.this, promptGetPublicLink, Toast.LENGTH_SHORT).show();
		} else {
			showCopy2ClipBoardDialog();
		}
	}
	
	/**
	 * send the public link via other apps
	 */
	private void chooseSendMethod() {
		Intent myIntent = new Intent(android.content.Intent.ACTION_SEND);
	    myIntent.setType("text/plain");
	    // String.format fills the format specifiers of the sendingMessage string with the link
	    // text.
	    String str = getString(R.string.sendingMessage);
	    str = String.format(str, shareLink.getText().toString());
	    LogCat.d(str);
	    myIntent.putExtra(android.content.Intent.EXTRA_TEXT, str); 
	    // The flag is set on the template, and the copy of the template made for each launch keeps
	    // it.
	    myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    showSetAsList(myIntent);
	}
	
	private void showSetAsList(Intent myIntent) {
		// Lists every activity that accepts ACTION_SEND with text/plain; this app's
		// ExternalShareActivity is dropped so the link is not shared back into the app.
		List<ResolveInfo> mShareAppLst = getPackageManager().queryIntentActivities(myIntent, 0);
		final List<ResolveInfo> mAppLst = new ArrayList<ResolveInfo>();
	    for (ResolveInfo reinfo : mShareAppLst) {
	    	// Not list com.obmemex.android.uhub.ExternalShareActivity
	    	if(!reinfo.activityInfo.name.equals(
	    			"com.obmemex.android.uhub.ExternalShareActivity")) {
	    		mAppLst.add(reinfo);
	    	}
		}
		
	    final Intent intent = myIntent;
		final Dialog dialog = new Dialog(this, R.style.CustomDialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(
				R.layout.share_via);
		ListView lv = (ListView) dialog.findViewById(R.id.listview);
		final ChooseAppAdapter mAdapter = new ChooseAppAdapter(
				mAppLst,
				getApplicationContext());
		
		lv.setAdapter(mAdapter);
		lv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The template is copied and given an explicit component, so the picked app is
				// started directly without the system chooser. A failed launch is only printed,
				// and the dialog is still released.
				Intent intent1 = new Intent(intent);
				ResolveInfo info = mAppLst.get(position);
				ActivityInfo ai = info.activityInfo;
				intent1.setComponent(new ComponentName(
						ai.applicationInfo.packageName, ai.name));
				
				try {
					startActivity(intent1);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				releaseData();
			}

			// Clears the query result and the adapter's list, which is mAppLst itself, then closes
			// the dialog; the adapter is empty afterwards.
			public void releaseData() {
				mShareAppLst.clear();
				mAdapter.releaseData();
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Creates facebookService again if it is null and reads the session id from SpaceService; it
	 * does nothing else.
	 */
	private void wallFeedFacebook() {
        if (facebookService == null) { 
        	facebookService = new FacebookService(this);
        }
        
        String sid = SpaceService.getInstance().sid;
	}

	/**
	 * If a SUCCESS share already exists, this only refreshes the views. Otherwise a
	 * BlockingServerTask optionally accepts the disclaimer and asks the server for a link. It then
	 * posts REFRESH_PUBLIC_LINK, falls through to retrieveShare on the worker thread for "SHARE
	 * ITEM EXIST", or posts RESULT_IS_NULL, which closes the activity.
	 */
	private void generateShareLink(final boolean sendAcceptRequest) {
		
		if(shareItem != null && "SUCCESS".equals(shareItem.successFlag)) {
			refreshShareLink();
		} else {
			new BlockingServerTask(ShareActivity.this) {
				
				@Override
				protected void doSuccess(Object result) {
				}
				
				@Override
				protected Object doSeverRequest(Object... params)
						throws BusinessException, SocketException {
					if (shareService == null) {
						shareService = new ShareService(ShareActivity.this);
					}
					// Any of the three caught exceptions leaves shareItem as it was before the
					// call, and the flag checks below then run on that old value.
					try {
						if (sendAcceptRequest) {
							SendRequestUtil.sendDisclaimerAccept();
						}
						shareItem = shareService.generateShareLink(startItem);
					} catch (UsernamePasswordNotCorrectException e) {
						e.printStackTrace();
					} catch (AccountNotActivatedException e) {
						e.printStackTrace();
					} catch(NotRegisteredException nre) {
						nre.printStackTrace();
					}
					
					if (shareItem != null) {
						System.out.println("shareItem.successFlag: " + shareItem.successFlag); 
						if("SUCCESS".equals(shareItem.successFlag)) {    
							sendMessage(REFRESH_PUBLIC_LINK);
						}else if ("SHARE ITEM EXIST".equals(shareItem.successFlag)) {
							retrieveShare();
						} else {
							sendMessage(RESULT_IS_NULL);
						}
					} else {
						sendMessage(RESULT_IS_NULL);
					}
					return null;
				}
				
			}.execute();
		}
		
	}

	/**
	 * Does the same as generateShareLink but synchronously on the calling thread;
	 * pureAlertDisclaimer reaches it from retrieveShare, which runs inside a background task.
	 */
	private void generateShare(boolean sendAcceptRequest) {
		if (shareItem != null
				&& "SUCCESS".equals(shareItem.successFlag)) {
			refreshShareLink();
		} else {
			if (shareService == null) {
				shareService = new ShareService(ShareActivity.this);
			}
			try {
				if (sendAcceptRequest) {
					SendRequestUtil.sendDisclaimerAccept();
				}
				shareItem = shareService.generateShareLink(startItem);
			} catch (UsernamePasswordNotCorrectException e) {
				e.printStackTrace();
			} catch (AccountNotActivatedException e) {
				e.printStackTrace();
			} catch (NotRegisteredException e) {
				e.printStackTrace();
			}
			
			if (shareItem != null) {
				if ("SUCCESS".equals(shareItem.successFlag)) {
					sendMessage(REFRESH_PUBLIC_LINK);
				} else if ("SHARE ITEM EXIST"
						.equals(shareItem.successFlag)) {
					retrieveShare();
				} else {
					sendMessage(RESULT_IS_NULL);
				}
			} else {
				sendMessage(RESULT_IS_NULL);
			}
		}
	}

	/**
	 * Checks the disclaimer in the background: code 50012 opens DisclaimerDialog with request code
	 * 0, code 0 generates the link, and any other code or a null result does nothing.
	 */
	private void alertDisclaimerDialog() {
		new BlockingServerTask(ShareActivity.this) {

			@Override
			protected void doSuccess(Object result) {
			    if (result != null) {
			    	@SuppressWarnings("unchecked")
					ResponseContext<Response> ctx = (ResponseContext<Response>)result;
			    	int resultCode = ctx.resp.actionresult.resultcode;
			    	
			    	// 50012: the disclaimer has to be shown first
			    	if (resultCode == 50012) {
			    		startActivityForResult(new Intent(ShareActivity.this, DisclaimerDialog.class), 0);
			    	} else if (resultCode == 0){
			    		generateShareLink(false); 
			    	}
			    }
			}

			@Override
			protected Object doSeverRequest(Object... params)
					throws BusinessException, SocketException {
				return SendRequestUtil.sendDisclaimerCheck(); 
			}
		}.execute();
	}
	
	/**
	 * Synchronous form of alertDisclaimerDialog for use on a worker thread. A null context, after
	 * any of the caught exceptions, closes the activity; 50012 opens the disclaimer; 0 calls
	 * generateShare.
	 */
	private void pureAlertDisclaimer() {
		ResponseContext<Response> ctx = null;
		try {
			ctx = SendRequestUtil.sendDisclaimerCheck();
		} catch (UsernamePasswordNotCorrectException e) {  			
			e.printStackTrace();
		} catch (AccountNotActivatedException e) {
			e.printStackTrace();
		} catch (NotRegisteredException e) {
			e.printStackTrace();
		}
		if (ctx != null) {
			int resultCode = ctx.resp.actionresult.resultcode;
			
			if (resultCode == 50012) {
				startActivityForResult(new Intent(ShareActivity.this, DisclaimerDialog.class), 0);
			} else if (resultCode == 0){
				generateShare(false); 
			}
		} else {
			this.finish();
		}
	}

	/**
	 * Fetches share info in the background and acts in doSuccess. A SUCCESS item refreshes the
	 * link, any other flag closes the activity, and a null item both starts the disclaimer check
	 * and posts RESULT_IS_NULL.
	 */
	private void retrieveShareLink() {
		
		if(shareItem != null && "SUCCESS".equals(shareItem.successFlag)) {
			refreshShareLink();
		} else {
			new BlockingServerTask(ShareActivity.this) {
				
				@Override
				protected void doSuccess(Object result) {
					if (shareItem != null) {
					    if ("SUCCESS".equals(shareItem.successFlag)) {
					    	sendMessage(REFRESH_PUBLIC_LINK);
					    } else {
					    	sendMessage(RESULT_IS_NULL);
					    }
					} else {
						alertDisclaimerDialog();
						sendMessage(RESULT_IS_NULL);
					}
				}
				
				@Override
				protected Object doSeverRequest(Object... params)
						throws BusinessException, SocketException {
					if (shareService == null) {
						shareService = new ShareService(ShareActivity.this);
					}
					try {
						shareItem = shareService.retrieveInfo(startItem);
					} catch (UsernamePasswordNotCorrectException e) {
						e.printStackTrace();
					} catch (AccountNotActivatedException e) {
						e.printStackTrace();
					} catch (NotRegisteredException e) {
						e.printStackTrace();
					}
					return null;
				}
				
			}.execute();
		}
		
	}
	
	/**
	 * Synchronous fetch of the current share. For example, with shareItem null at start and
	 * retrieveInfo returning "SUCCESS", REFRESH_PUBLIC_LINK is posted and the handler shows the
	 * link. Any other flag closes the activity; a null result goes on to the disclaimer check.
	 */
	private void retrieveShare() {
		if(shareItem != null && "SUCCESS".equals(shareItem.successFlag)) {
			refreshShareLink();
		} else {
			if (shareService == null) {
				shareService = new ShareService(ShareActivity.this);
			}
			try {
				shareItem = shareService.retrieveInfo(startItem);
			} catch (UsernamePasswordNotCorrectException e) {
				e.printStackTrace();
			} catch (AccountNotActivatedException e) {
				e.printStackTrace();
			} catch (NotRegisteredException e) {
				e.printStackTrace();
			}
			if (shareItem != null) {
			    if ("SUCCESS".equals(shareItem.successFlag)) {
			    	sendMessage(REFRESH_PUBLIC_LINK);
			    } else {
			    	sendMessage(RESULT_IS_NULL);
			    }
			} else {
				pureAlertDisclaimer();
			}
		}
	}

	/**
	 * Removes the link in the background. A true result posts REMOVE_PUBLIC_LINK, which updates
	 * the cache and then finishes; false or null posts RESULT_IS_NULL. Either way the activity
	 * closes.
	 */
	private void removeShareLink() {

		new BlockingServerTask(ShareActivity.this) {

			@Override
			protected void doSuccess(Object result) {
				if (result != null) {
					Boolean rSuccess = (Boolean) result;
					// Unboxes the Boolean; result is non-null here because the null case is
					// handled above.
					if (rSuccess == true) {
						sendMessage(REMOVE_PUBLIC_LINK);
					} else {
						sendMessage(RESULT_IS_NULL);
					}
				} else {
					sendMessage(RESULT_IS_NULL);
				}
			}

			@Override
			protected Object doSeverRequest(Object... params)
					throws BusinessException, SocketException {

				boolean result = false;
				if (shareService == null) {
					shareService = new ShareService(ShareActivity.this);
				}
				try {
					result = shareService.RemoveShareLink(startItem);
				} catch (UsernamePasswordNotCorrectException e) {
					e.printStackTrace();
				} catch (AccountNotActivatedException e) {
					e.printStackTrace();
				} catch (NotRegisteredException e) {
					e.printStackTrace();
				}

				return result;
			}

		}.execute();

	}
	
	
	/**
	 * The task uses the dialog's context and replaces shareItem with the server reply. On SUCCESS
	 * the returned password, or "", goes into the field and the dialog closes. Any other flag
	 * sends what 90541 with the length notice to the dialog's handler, so the dialog stays open. A
	 * null reply does nothing.
	 */
	private void updatePwd(final CharSequence pwd,final CustomDialog dialog) {
		new BlockingServerTask(dialog.getDialog().getContext()) {
			@Override
			protected void doSuccess(Object result) {
				if (shareItem != null) { 
				    if ("SUCCESS".equals(shareItem.successFlag)) { 
				    	if (shareItem.publicpassword != null) {
				    	    editSharePwd.setText(shareItem.publicpassword);
				    	} else {
				    		editSharePwd.setText("");
				    	}
				    	dialog.cancel();
				    } else if("SHARE PASSWORD TOO SHORT".equals(shareItem.successFlag)) {
				    	Message msg = new Message();
						msg.what = 90541;
				    	msg.obj = promptPwdLengthNotice;
						dialog.handler.sendMessage(msg);
				    } else {
				    	System.out.println("successFlag: " + shareItem.successFlag);
				    	Message msg = new Message();
						msg.what = 90541;
				    	msg.obj = promptPwdLengthNotice;
						dialog.handler.sendMessage(msg);
				    }
				}
			}
			
			@Override
			protected Object doSeverRequest(Object... params)
					throws BusinessException, SocketException {
				if (shareService == null) {
					shareService = new ShareService(ShareActivity.this);
				}
				try {
					// A null pwd is passed through as null to setPwdShareResource; it comes from a
					// blank entry in the dialog.
					if (pwd != null) {
						shareItem = shareService.setPwdShareResource(startItem, pwd.toString());
					} else {
						shareItem = shareService.setPwdShareResource(startItem, null);
					}
				} catch (UsernamePasswordNotCorrectException e) {
					e.printStackTrace();
				} catch (AccountNotActivatedException e) {
					e.printStackTrace();
				} catch (NotRegisteredException e) {
					e.printStackTrace();
				}
				return null;
			}
	        
	    }.execute();
	}

	/**
	 * check user input password
	 */
	private String checkPwdFormat(CharSequence pwdString) {
		String checkResult = null;
		if (pwdString.length() < 4 || pwdString.length() > 8 ||
				pwdString.toString().contains("&")) {
			checkResult = promptPwdLengthNotice.toString();
		} else if (isContainInvalidCharacter(pwdString)) {
			checkResult = promptPwdCannotContainInvalidCharacter.toString();
		}
		
		return checkResult;
	}
	
	/**
	 * Each character is matched alone against one ASCII letter or digit, and the first mismatch
	 * returns true; an empty sequence returns false.
	 */
	private boolean isContainInvalidCharacter(CharSequence str) {
		boolean hasInvalidCharacter = false;
		for (int i = 0; i < str.length(); i++){
			if(!Pattern.matches("[a-zA-Z0-9]", 
					String.valueOf(str.charAt(i)))) {
				return true;
		    }
	    }
		return hasInvalidCharacter;
	}
	
	/**
	 * Posts a message carrying only the what-code; it can be called from worker threads because
	 * the handler belongs to the main thread.
	 */
	public void sendMessage(int what) {
		Message msg = new Message();
		msg.what = what;
		handler.sendMessage(msg);
	}
	
	/**
	 * refresh Link 
	 * 
	 * call this method to refresh shareLink 
	 */
	public void refreshShareLink() {
		// tinyurl is read before the null check below, so shareItem must be non-null when this is
		// called.
		shareLink.setText(shareItem.tinyurl);
		if (shareItem != null && shareItem.publicpassword != null) {
		    editSharePwd.setText(shareItem.publicpassword);
		    editSharePwd.setEnabled(true);
		}
		shareWithActions.setVisibility((View.VISIBLE));
		
		// "TransparentActivity" is added with 0 only if it is missing; then the item, marked as
		// shared, replaces its cache entry, and the index is stored when it is known.
		if(!CacheManager.getCacheMap().containsKey("TransparentActivity")) {
			CacheManager.getCacheMap().put("TransparentActivity", 0);
		}
		startItem.sharestate = true;
		CacheManager.getCacheMap().put(startItem.id, startItem); 
		if(-1 != itemIndex) {
			CacheManager.getCacheMap().put("itemt_index", itemIndex);
		}
	}

	/**
	 * remove link 
	 * 
	 * call this method to refresh shareLink
	 */
	public void removeLinkAndRefreshView() {
	    // Clears the link and the password, drops shareItem and hides the send actions.
	    shareLink.setText("");
	    closeTogglePwd();
	    shareItem = null;
	    shareWithActions.setVisibility(View.GONE);
	}

	
	/**
	 * refresh linkPwd
	 */
	public void refreshLinkedPwd() {
		// Acts only when both shareItem and its publicpassword are non-null: SUCCESS shows the
		// password, "SHARE PASSWORD TOO SHORT" shows the length notice, and any other flag shows
		// the not-allowed notice.
		errorNote.setVisibility(View.GONE); 
		if (shareItem != null && shareItem.publicpassword != null) {
			if ("SUCCESS".equals(shareItem.successFlag)) {
				editSharePwd.setText(shareItem.publicpassword);
			} else if ("SHARE PASSWORD TOO SHORT"
					.equals(shareItem.successFlag)) {
				errorNote.setText(promptPwdLengthNotice);
				errorNote.setVisibility(View.VISIBLE);
			} else {
				errorNote.setText(promptPwdNotAllow);
				errorNote.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Runs retrieveShare inside doSeverRequest, so the whole chain of retrieve, disclaimer check
	 * and generate runs off the main thread and reports back only through the handler.
	 */
	private void initComponent() {
		
		new BlockingServerTask(this) {

			@Override
			protected void doSuccess(Object result) {
			}

			@Override
			protected Object doSeverRequest(Object... params)
					throws BusinessException, SocketException {

				retrieveShare();
			
				return null;
			}
			
		}.execute();
		
	}

	/**
	 * Applies server outcomes to the UI on the main thread: it shows the link, records removal in
	 * the cache and finishes, refreshes the password, or finishes.
	 */
	class ReceieveHandle extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case REFRESH_PUBLIC_LINK:
				checkBoxShare.setChecked(true);
				shareContent.setVisibility(View.VISIBLE); 
				// A shown link hides the disclaimer view and shows the share content.
				findViewById(R.id.disclaimer).setVisibility(View.GONE);
				refreshShareLink();
				break;
			case REMOVE_PUBLIC_LINK: // remove link
                // The cached entry for the item is replaced by startItem marked unshared, and the
                // index is stored when known, before the activity closes.
                if(!CacheManager.getCacheMap().containsKey("TransparentActivity")) {
					CacheManager.getCacheMap().put("TransparentActivity", 0);
				}
				if(CacheManager.getCacheMap().containsKey(startItem.id)) {
					CacheManager.getCacheMap().remove(startItem.id);
				}
				startItem.sharestate = false;
				CacheManager.getCacheMap().put(startItem.id, startItem);
				if(-1 != itemIndex) {
					CacheManager.getCacheMap().put("itemt_index", itemIndex);
				}
				ShareActivity.this.finish();
				break;
			case CHANGE_SHARE_PWD:
				refreshLinkedPwd();
				break;	
			case RESULT_IS_NULL:
				ShareActivity.this.finish();
				break;
			}
			showDisclaimer = true;
		}

	}
	
	/**
	 * Shows the icon and label of each ResolveInfo; the list it holds is the caller's mAppLst, not
	 * a copy.
	 */
	class ChooseAppAdapter extends BaseAdapter {
            
		private List<ResolveInfo> mDialogList = null;
		private PackageManager mPackageManager = null;
		private LayoutInflater mInflater = null;
				
		public ChooseAppAdapter(
                List<ResolveInfo> dialogItemList, Context context) {
			mDialogList = dialogItemList;
			mPackageManager =  context.getPackageManager();
			mInflater = (LayoutInflater)context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// A null list counts as empty.
			return (mDialogList != null) ? mDialogList.size() : 0;
		}

        @Override
		public Object getItem(int position) {
			// Returns the position, not the ResolveInfo; the click listener reads entries from
			// mAppLst instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Positions past the end return null; otherwise convertView is reused when given and a
			// row is inflated only when it is null.
			if(position >= mDialogList.size()) {
				return null;
			}
			View view = null;
			if (null == convertView) {
				view = mInflater.inflate(
						R.layout.share_menu_item, parent, false);
			} else{
				view = convertView;
			}
			
			// Set app icon
			ImageView categoryIcon = (ImageView) view.findViewById(R
					.id.menu_icon);
			categoryIcon.setImageDrawable(mDialogList.get(position).loadIcon(mPackageManager));
			
			// Set app name
			TextView categoryName = (TextView) view.findViewById(R.id.menu_title);
			categoryName.setText(mDialogList.get(position).loadLabel(mPackageManager));
			
			return view;
		}
		
		/**
		 * Empties the shared list and drops the manager and inflater, so getView must not run
		 * afterwards.
		 */
		public void releaseData() {
			mDialogList.clear();
			mPackageManager = null;
			mInflater = null;
		}
	}
	
    /**
     * Shared by copy, emailLink and editSharePwd; the password view's id reaches the default
     * branch, so password editing goes only through the touch listener.
     */
    private OnClickListener listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.copy:
				copyLink2Clipboard();
				break;
			case R.id.emailLink:
				chooseSendMethod();
				break;
			default:
				break;
			}
		}
    };
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Home closes the activity, and the event is still passed to super.
    	if (item.getItemId() == android.R.id.home) {
    		this.finish(); 
    	}
    	return super.onOptionsItemSelected(item);
    }
    
    public boolean dispatchKeyEvent(KeyEvent event) {
    	// Menu key events are swallowed for both press and release, so no options menu opens from
    	// the key.
    	if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
			return true;
		}
    	return super.dispatchKeyEvent(event);
    }
    
	
	/**
	 * show starts with the value of name, "notShow"; showDisclaimer becomes true after any message
	 * is handled.
	 */
	public static final String name = "notShow";
	private boolean showDisclaimer = false;
	String show = name;
}
