/*
 * Settings screen that shows the signed-in account's storage usage, the stored username and
 * password, the nickname and a cellular-data choice, read from SpaceService's cached user and the
 * app's private SharedPreferences. onCreate sets sp before initSettingActivity because the setup
 * and its listeners read it. Tapping the nickname opens a validating dialog, and an accepted value
 * flows through updateNickname to a server task that saves it and closes the screen. Two
 * checkboxes act as a yes/no pair that writes the cellular flag, and logout clears the saved
 * password before returning to the dashboard.
 */
package com.obmemex.android.uhub;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obmemex.android.uhub.model.User;
import com.obmemex.android.uhub.service.BusinessException;
import com.obmemex.android.uhub.service.SpaceService;
import com.obmemex.android.uhub.util.BlockingServerTask;
import com.obmemex.android.uhub.util.FileUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.math.BigDecimal;

import org.apache.commons.lang.StringUtils;

public class SettingActivity extends BaseActivity {
    protected static final int RESULT_CODE_DEL_PC = 0;
    private Button done;

    private SharedPreferences sp;
    private User user;
    /**
     * True when the typed nickname differs from the cached user.nickname; set in updateNickname
     * and read by the server task to decide whether to send a request and update the cache.
     */
    private boolean userInfoIsModifyed;
    /**
     * Holds the display name at first, then the text view's value once updateNickname runs.
     */
    private String nickname;
    private Button logout;
    private ProgressBar usagebar;
    private TextView setting_username;
    private TextView setting_password;
    private TextView setting_usage;
    private TextView setting_nickname;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sp = getSharedPreferences("com.obmemex.android.uhub", MODE_PRIVATE);

        initSettingActivity();
    }

    private void initSettingActivity() {
    	// The signed-in user's quota and usage in bytes, from the user summary fetched at login.
    	double spacesize = SpaceService.getInstance().userclass.storagequota;
    	// An empty usage string counts as zero bytes; otherwise it is parsed as a whole number of
    	// bytes.
    	double used = "".equals(SpaceService.getInstance().user.storageusage) ? 0 : Long.parseLong(SpaceService.getInstance().user.storageusage);
    	
    	int usedPercent = getUsed(spacesize,used);
    	// For example, 384 MB used of a 1 GB quota reads "384MB (37%)".
    	String usageText =  FileUtils.showExactFileSize((long) used) +" ("+ String.valueOf(usedPercent)+"%)";
    	logout=(Button)findViewById(R.id.logout);
        usagebar=(ProgressBar)findViewById(R.id.usage_bar);
        
        setting_usage =(TextView)findViewById(R.id.usage_textview);
        
        setting_nickname=(TextView)findViewById(R.id.setting_nikcname);
        setting_username=(TextView)findViewById(R.id.setting_username);
        setting_password=(TextView)findViewById(R.id.setting_password);
        
        // Both values come from preferences rather than the server user, and the password reads
        // blank after a logout click.
        String username=sp.getString("username","");
        String password=sp.getString("password", "");
        setting_username.setText(username);
        setting_password.setText(password);
        
        
        usagebar.setProgress(usedPercent);
    	setting_usage.setText(usageText);
    	
    	logout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only the password is cleared, and the username stays stored; commit() writes
				// synchronously before the dashboard starts.
				sp.edit().putString("password", "").commit();
				Intent intent = new Intent(SettingActivity.this,DashBoardTabsActivity.class);
	            intent.setAction("com.obmemex.android.uhub.action.logout"); 
	            // CLEAR_TOP with SINGLE_TOP finishes activities above an existing dashboard and
	            // hands this intent to that instance instead of creating a new one.
	            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	            startActivity(intent);

			}
		});
    	
    	user = SpaceService.getInstance().user;
        nickname = user.getDisplayName();

		// A blank display name leaves the field empty so the hint shows.
		if (StringUtils.isBlank(nickname)) {
			setting_nickname.setHint("input nickname");
		}
		setting_nickname.setText(nickname);
		setting_nickname.setOnClickListener(this);

		initCheckBox();
        
        done = (Button) findViewById(R.id.setting_done);
        done.setOnClickListener(this);
        // The done button is wired but hidden here.
        done.setVisibility(View.GONE);
    }

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == done.getId()) {
			onDoneButtonClick();
		} else if (id == R.id.setting_nikcname) {
			nicknameUpdateDialog();
		}
		
		// The base handler still runs for every click, including the two handled above.
		super.onClick(v);
	}

	private void nicknameUpdateDialog() {
		// The folder-creation layout is reused: its edit field takes the nickname and its error
		// view shows a rejection.
		final View view = LayoutInflater.from(this).inflate(R.layout.create_folder, null);
		final EditText edittext = (EditText) view.findViewById(R.id.create_folder_edit);

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage(null);
		dialog.setView(view);
		dialog.setPositiveButton(R.string.allUploadsActivity_dialog_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				boolean showing = true;
				String newFolderName = String.valueOf(edittext.getText());
				// Accepts non-blank text made only of letters, digits, underscore, ! and @; for
				// example "bob_1" passes while "bob smith" fails on the space.
				if (StringUtils.isNotBlank(newFolderName) && newFolderName.matches("[0-9A-Za-z_!@]*")) {
					setting_nickname.setText(newFolderName);
					updateNickname();
				}
				else {
					// false keeps the dialog up so the error text stays visible; see
					// dismissDialog.
					showing = false;
					TextView wrong = (TextView)view.findViewById(R.id.create_folder_wrong);
					wrong.setText(R.string.settingactivity_update_nickname_wrong_text);
					wrong.setVisibility(View.VISIBLE);
				}
				dismissDialog(dialog, showing);
			}
		});
		dialog.setNegativeButton(R.string.allUploadsActivity_dialog_no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dismissDialog(dialog, true);
			}
		});
		
		// Replace the internal button handler so a click does not always close the dialog
		try {
			
			Field field;
			field = dialog.getClass().getDeclaredField("mAlert");
			field.setAccessible(true);
			Object obj = field.get(dialog);
			field = obj.getClass().getDeclaredField("mHandler");
			field.setAccessible(true);
			field.set(obj, new ButtonHandler((DialogInterface)dialog));
		} catch (Exception e) {
			
		}

		dialog.show();
	}
	
	/**
	 * Writes Dialog's private mShowing flag before dismiss(): with false, dismiss() treats the
	 * dialog as already hidden and leaves it on screen; with true it closes normally. If the field
	 * lookup fails, dismiss() is skipped and the stack trace is printed.
	 */
	private void dismissDialog(DialogInterface dialog, boolean showing) {
		try {
			Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
			field.setAccessible(true);
			field.set(dialog, showing);
			dialog.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    	/**
    	 * Compares with user.nickname, not the display name that filled the field, so an unchanged
    	 * value skips the server call but still finishes the screen on success; a blank value only
    	 * shows checkBlank's toast.
    	 */
    	private void updateNickname() {
            nickname = String.valueOf(setting_nickname.getText());

            if (nickname.equals(user.nickname)) {
                userInfoIsModifyed = false;
            }
            else {
                userInfoIsModifyed = true;
            }

            if (checkBlank()) {
                new BlockingServerTask(this) {
                    @Override
                    protected void doSuccess(Object result) {
                        // The cached user changes here, in the success callback, not before the
                        // request.
                        if (userInfoIsModifyed) {
                            user.nickname = nickname;
                        }

                        SettingActivity.this.finish();
                    }

                    @Override
                    protected Object doSeverRequest(Object... params) throws BusinessException {
                        /**
                         * when update user info, we must get all the field,
                         */
                        if (userInfoIsModifyed) {
                            // The update takes first and last name with the nickname, so the
                            // cached values are passed through unchanged.
                            SpaceService.getInstance().updateUserInfo(user.firstname, user.lastname, nickname, "020-12345678");
                        }
                        return null;
                    }
                }.execute();
            }
	}

	private void initCheckBox() {
		// Both boxes start from the saved Enable_Cellular_Data value, or the Constants default
		// when none is saved, and act as one yes/no switch.
		final CheckBox checkbox_yes = (CheckBox) findViewById(R.id.setting_checkbox_yes);
		final CheckBox checkbox_no = (CheckBox) findViewById(R.id.setting_checkbox_no);
		Boolean checkbox_value = SettingActivity.this.getSharedPreferences("com.obmemex.android.uhub", MODE_PRIVATE)
				.getBoolean("Enable_Cellular_Data", Constants.ENABLE_CELLULAE_DATA_DEFAULT_VALUE);
		if (!checkbox_value) {
			checkbox_yes.setChecked(false);
			checkbox_no.setChecked(true);
		} else {
			checkbox_yes.setChecked(true);
			checkbox_no.setChecked(false);
		}
		
		checkbox_yes.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Reacting only to checks keeps the pair from bouncing: unchecking the other box
				// fires its listener with false, which is ignored. Unchecking a box by hand writes
				// nothing.
				if (isChecked) {
					checkbox_no.setChecked(false);
				
						sp.edit().putBoolean("Enable_Cellular_Data", true).commit();
					}
				} 
		});
		
		checkbox_no.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					checkbox_yes.setChecked(false);
			
						sp.edit().putBoolean("Enable_Cellular_Data", false).commit();
					}
				} 
		
		});
	}
	/**
	 * Percent of quota used, rounded half-up to two places and then truncated by intValue; for
	 * example 384 of 1024 gives 37.5, then 37.50, then 37. A zero quota gives a non-finite double,
	 * which the BigDecimal constructor rejects with NumberFormatException.
	 */
	private int getUsed(double spacesize, double used){
		BigDecimal bigDecimal = new BigDecimal(used/spacesize*100).setScale(2, BigDecimal.ROUND_HALF_UP);
		
		int usedPercent = bigDecimal.intValue();
		return usedPercent;
	}

    @Override
    protected int getMainLayoutID() {
        return R.layout.setting;
    }

    @Override
    protected CharSequence getTitleButtonText() {
        // Echoes the title button's current text, so its label stays whatever it already shows.
        return titleBtn.getText().toString();
    }

    @Override
    protected CharSequence getTitleText() {
        return getResources().getText(R.string.settingactivity_title);
    }

    @Override
    protected boolean isTitleBtnVisable() {
        return false;
    }

	@Override
	protected void onTitleButtonClick() {
		// The title button and the hidden done button share one path, which finishes the activity
		// without saving anything.
		onDoneButtonClick();		
	}

	/**
	 * Done button Click listener
	 */
	private void onDoneButtonClick() {

        finish();
	}

    /**
     * Returns false and shows a long toast when the nickname is null, empty or whitespace only.
     */
    private boolean checkBlank() {
        boolean isValid = true;

        if (StringUtils.isBlank(nickname)) {
            Toast.makeText(this, "Nickname can not be null.", Toast.LENGTH_LONG).show();
            isValid = false;
        }
        
        return isValid;
    }
    
    /**
     * Passes positive, negative and neutral button messages to the OnClickListener carried in
     * msg.obj, along with the dialog, and posts no dismiss afterwards, so closing is left to the
     * listener. The dialog is held weakly, so get() returns null once it has been collected.
     */
    class ButtonHandler extends Handler {

        // Button clicks have Message.what as the BUTTON{1,2,3} constant
        private WeakReference<DialogInterface> mDialog;

        public ButtonHandler(DialogInterface dialog) {
            mDialog = new WeakReference<DialogInterface>(dialog);
        }

        @Override
        public void handleMessage(Message msg) {
             switch (msg.what) {

                 case DialogInterface.BUTTON_POSITIVE:
                 case DialogInterface.BUTTON_NEGATIVE:
                 case DialogInterface.BUTTON_NEUTRAL:
                     ((DialogInterface.OnClickListener) msg.obj).onClick(mDialog.get(), msg.what);
                     break;
             }
        }
    }

}
