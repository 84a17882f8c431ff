/*
 * Collects a new contact's last name, first name and email from three text fields, validates them,
 * and inserts the contact into the device contacts provider. Checks run one after another and stop
 * at the first failure. A passing entry is then compared against the contact list loaded in the
 * hosting tab container, and a match opens a dialog where the user can still add it or cancel. The
 * insert is one batch of three operations, and its first result gives the raw contact id kept in
 * contactId. On success the fields are cleared and a broadcast carries a CloudFriendItem for the
 * new contact.
 */
package com.obmemex.android.uhub;

import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.obmemex.android.uhub.dialog.CustomDialog;
import com.obmemex.android.uhub.model.CloudFriendItem;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class AddNewContactActivity extends FolderBaseActivity implements View.OnClickListener {

	private ContentResolver contentResolver;
	private EditText lastName, firstName, email;
	private Button addContactBtn;
	/**
	 * Holds the raw contact id of the latest successful insert. addToDB sets it, and addContact
	 * reads it right after to build the broadcast item; it is empty until the first insert.
	 */
	private String contactId = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addnewcontact);

		lastName = (EditText) findViewById(R.id.lastName);
		firstName = (EditText) findViewById(R.id.firstName);
		email = (EditText) findViewById(R.id.email);
		addContactBtn = (Button) findViewById(R.id.addContactBtn);
		addContactBtn.setOnClickListener(this);
		// The resolver is cached here for addToDB and isEmailExist(String), so neither may run
		// before onCreate.
		contentResolver = getContentResolver();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.addContactBtn:
			validateAndAddContact();
			break;
		}
	}

	/**
	 * The email field's window token is used, but it hides the soft keyboard for the whole window
	 * because all three fields share it.
	 */
	private void closeKeyboard() {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(email.getWindowToken(), 0);
	}
	
	/**
	 * The trimmed values come back in a fixed order: index 0 is the last name, 1 the first name
	 * and 2 the email. Every other method indexes msgs by this order.
	 */
	public String[] getFriendMsgs() {
		String[] msgs = { lastName.getText().toString().trim(), firstName.getText().toString().trim(),
						  email.getText().toString().trim() };
		return msgs;
	}

	public void validateAndAddContact() {
		final String[] msgs = getFriendMsgs();
		if (msgs[2].equals("")) {
			Toast.makeText(AddNewContactActivity.this, getString(R.string.add_contact_emailnotallownull_txt),
						   Toast.LENGTH_LONG).show();
		}
		else if (msgs[1].equals("")) {
			Toast.makeText(AddNewContactActivity.this, getString(R.string.add_contact_firstnamenotallownull_txt), 
						   Toast.LENGTH_LONG).show();
		} 
		else if (msgs[0].equals("")) {
			Toast.makeText(AddNewContactActivity.this, getString(R.string.add_contact_lastnamenotallownull_txt),
						   Toast.LENGTH_LONG).show();
		} 
		else if (!validEmail(msgs[2])) {
			Toast.makeText(AddNewContactActivity.this, getString(R.string.add_contact_mustbeanemail_txt),
						   Toast.LENGTH_LONG).show();
		}  
		else if (new StringBuilder(msgs[1]).append(msgs[0]).length() > 40) {
			Toast.makeText(AddNewContactActivity.this, getString(R.string.settingactivity_update_nickname_too_long_text),
						   Toast.LENGTH_LONG).show();
		}
		else {
			// The casts need this activity to run inside a ContactTabActivity whose tab 1 holds a
			// ContactListActivity.
			ContactTabActivity parent = (ContactTabActivity)getParent();
			// tab 1 holds the contact list
			ContactListActivity current = (ContactListActivity)parent.getCurrentActivityInstanceByTab(1);
			ArrayList<Object> datas = current.datas;
			// The duplicate check searches the list already loaded in memory, not the contacts
			// provider. A match only warns and does not block the insert.
			CloudFriendItem friend = isEmailExist(datas, msgs[2]);
			if (friend != null) {
				showBuddyExistDialog(friend, msgs);
			} 
			else {
				addContact(msgs);
			}
		}
	}

	/**
	 * Show buddy exist dialog
	 */
	public void showBuddyExistDialog(final CloudFriendItem friend, final String[] msgs) {
		// The dialog uses the parent activity as its context.
		CustomDialog diag = new CustomDialog(getParent());
		diag.setTitle(R.string.add_contact_attention);
		String msg = String.format(this.getString(R.string.add_contact_emailhasexist_txt), friend.nickname);
		diag.setDialogMessage(msg, 0);
		// The positive button lets the user store the duplicate email anyway. Both buttons cancel
		// the dialog first.
		diag.setPositiveButton(R.string.group_share_tab_addnew, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
				addContact(msgs);
			}
		});
		diag.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		diag.show();
	}

	public void addContact(String[] msgs) {
		// addToDB must finish before the item below is built, because it fills contactId.
		if (addToDB(msgs)) {
			Toast.makeText(AddNewContactActivity.this, getString(R.string.add_contact_successful_txt),
						   Toast.LENGTH_LONG).show();
			lastName.setText("");
			firstName.setText("");
			email.setText("");
			// Focus moves to the button before the keyboard closes, so none of the cleared fields
			// keeps focus.
			addContactBtn.requestFocus();
			closeKeyboard();

			// The nickname is the last name, a space, then the first name. For example, last "Lee"
			// and first "Ann" give "Lee Ann".
			CloudFriendItem newFriend = new CloudFriendItem(contactId, null, null, new StringBuilder(msgs[0]).append(" ")
									    .append(msgs[1]).toString(), msgs[2], null, "R", null);
			// Receivers of action "select_count_refresh" get the new item under the extra
			// "new_friend".
			Intent mIntent = new Intent("select_count_refresh");
			mIntent.putExtra("new_friend", newFriend);
			sendBroadcast(mIntent);
		} 
		else {
			Toast.makeText(AddNewContactActivity.this, getString(R.string.add_contact_failed_txt),
						   Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The three inserts run in one applyBatch call. Operations 1 and 2 use back reference 0 to
	 * take the raw contact id produced by operation 0, so the raw contact insert must stay first.
	 * The null account type and name create the contact with no account.
	 */
	public boolean addToDB(String[] msgs) { 
		boolean flag = false;
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                 .withValue(RawContacts.ACCOUNT_TYPE, null)
                 .withValue(RawContacts.ACCOUNT_NAME, null)
                 .build());
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                 .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                 .withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                 .withValue(StructuredName.GIVEN_NAME, msgs[1])
                 .withValue(StructuredName.FAMILY_NAME, msgs[0])
                 .build());
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                 .withValueBackReference(Email.RAW_CONTACT_ID, 0)
                 .withValue(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
                 .withValue(Email.DATA, msgs[2])
                 .build());
        try {
        	ContentProviderResult[] re = contentResolver.applyBatch(ContactsContract.AUTHORITY, ops);
        	// re[0] is the result of operation 0, the raw contact insert, and parseId reads the
        	// trailing id from its URI.
        	ContentProviderResult re0 = re[0];
        	contactId = String.valueOf(ContentUris.parseId(re0.uri));
        	flag = true;
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
        return flag;
    }

	/**
	 * The list is scanned in order and entries of other types are skipped. The first item whose
	 * email equals the given one exactly, with case counting, is returned. A null list gives null.
	 */
	public CloudFriendItem isEmailExist(ArrayList<Object> datas, String email) {
		if (datas != null) {
			for (int i = 0; i < datas.size(); i++) { 
				if (datas.get(i) instanceof CloudFriendItem) {
					CloudFriendItem friend = (CloudFriendItem)datas.get(i);
					if (email.equals(friend.email)) {
						return friend;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * This queries the provider for email Data rows with exactly this address and returns true
	 * when at least one row exists.
	 */
	public boolean isEmailExist(String email) {
		boolean flag = false;
		String selection = Data.MIMETYPE + "=? and " + Email.DATA + "=?";
		Cursor cursor = contentResolver.query(Data.CONTENT_URI, new String[] { Data._ID, Data.RAW_CONTACT_ID,
											  Phone.DATA }, selection, new String[] { Email.CONTENT_ITEM_TYPE, email }, " sort_key ");
		if (cursor.moveToNext()) {
			flag = true;
		}
		return flag;
	}

	@SuppressLint("NewApi")
	private boolean validEmail(String email) {
		Pattern pattern = Patterns.EMAIL_ADDRESS;
		return pattern.matcher(email).matches();
	}

}
