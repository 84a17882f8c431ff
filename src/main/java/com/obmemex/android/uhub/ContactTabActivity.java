/*
 * Lets the user pick contacts to share a folder item with, across three tabs, and then opens a
 * confirmation dialog. The tabs and this activity share the static lists datas and users, and
 * users holds the chosen invitees. A broadcast with ACTION_NAME updates the selected-count label
 * and the Next bar, and while the add-new tab is showing it also passes the new friend to the
 * contact list tab. An action mode holds the count label and a search field, and each change to
 * the search text is sent to the handlers of tabs 0 and 1. Setup must run in a fixed order: build
 * the label and button, start the action mode, add the tabs, then register the receiver.
 */
package com.obmemex.android.uhub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.obmemex.android.uhub.model.Item;
import com.obmemex.android.uhub.service.CacheManager;
import com.obmemex.android.uhub.util.LogCat;
import com.obmemex.android.uhub.view.SearchView;

import java.util.ArrayList;

public class ContactTabActivity extends NavigationActivity {
    /**
     * Static, so the tab activities see the same list; it is replaced by the BUDDY_DATAS extra
     * when present and reset to a new empty list in onDestroy, so the next launch starts empty.
     */
    public static ArrayList<Object> datas = new ArrayList<Object>();
    /**
     * The chosen invitees; its size fills the count label and decides whether the Next bar shows,
     * and the list itself goes to the dialog as inviteArrays.
     */
    public static ArrayList<Object> users = new ArrayList<Object>();
    private Item initItem;
    /**
     * Format string with one numeric placeholder, filled with users.size().
     */
    private String folderUserCount;
    TextView selectCount;
    /**
     * Created anew in onCreateActionMode and also used as the search item's expand listener.
     */
    SearchView v;
    private View view;
    public final static int REQUEST_SEND_INVITED_EMAIL = 602155;
    public final static String ACTION_NAME = "select_count_refresh";
    private ActionMode mMode;
    public static final String NEW_FRIEND = "new_friend";
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each receipt reformats the label from the current users size, e.g. 3 selected gives
            // the format filled with 3.
            if (intent.getAction().equals(ACTION_NAME)) {
                selectCount.setText(String.format(folderUserCount, users.size()));
                // Only while the add-new tab is current is the new friend passed to the contact
                // list tab at index 1, after which the pager switches to that tab.
                if (getCurrentActivityInstance() instanceof AddNewContactActivity) {
                    ContactListActivity activity = (ContactListActivity) getCurrentActivityInstanceByTab(1);
                    Message msg = new Message();
                    msg.what = 600019;
                    msg.obj = intent.getSerializableExtra(NEW_FRIEND);
                    activity.handler.sendMessage(msg);
                    mViewPager.setCurrentItem(1);
                }
                refreshBtnLayout();
            }
        }
    };

    @Override
    protected void onCreateMenu(Menu menu) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cleared again in onActivityResult when the dialog returns.
        CacheManager.getCacheMap().put("GroupShareActionFinish", 0);
    }

    @Override
    void addActivities() {

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // The launching intent must carry extras; getExtras returning null would throw here.
        initItem = (Item) bundle.get("foderitem");
        if (bundle.get("BUDDY_DATAS") != null) {
            datas = (ArrayList<Object>) bundle.get("BUDDY_DATAS");
        }
        // Must run before startActionMode, because onCreateActionMode puts selectCount into the
        // mode, and before the tab callback, which uses view.
        buildTextViewAndBtn();
        // Closing this action mode finishes the activity, see onDestroyActionMode.
        mMode = startActionMode(new AnActionModeOfEpicProportions());
        customizeActionModeCloseButton();
        Intent groupShareIntent = new Intent(this,
                FolderShareSelectContactActivity.class);
        Bundle groupShareBundle = new Bundle();
        groupShareBundle.putSerializable("foderitem",
                (Item) ContactTabActivity.this.getIntent().getExtras()
                        .get("foderitem"));
        groupShareIntent.putExtras(groupShareBundle);
        // The order of the addActivity calls fixes the tab indexes 0, 1 and 2 that
        // getCurrentActivityInstanceByTab relies on elsewhere.
        addActivity(this, FolderShareSelectContactActivity.class, groupShareIntent,
                getString(R.string.group_share_tab_favorite), null);
        addActivity(this, ContactListActivity.class,
                getString(R.string.group_share_tab_contact), null);
        addActivity(this, AddNewContactActivity.class,
                getString(R.string.group_share_tab_addnew), null);

        setTabSelectedCallback(new TabSelectedCallback() {

            @Override
            public void onTabSelected(int tag) {
                // The add-new tab always hides the Next bar; the other tabs show it only when
                // users is non-empty.
                if (getCurrentActivityInstanceByTab(tag) instanceof AddNewContactActivity) {
                    view.setVisibility(View.GONE);
                } else {
                    refreshBtnLayout();
                }
            }

        });
        // Registered last, and unregistered in onDestroy.
        registerBoradcastReceiver();
    }

    public void buildTextViewAndBtn() {
        folderUserCount = getString(R.string.folderUserCount);
        selectCount = new TextView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        selectCount.setText(String.format(folderUserCount, 0));
        selectCount.setLayoutParams(params);
        // The bar holding the Next button; refreshBtnLayout toggles it.
        view = this.findViewById(R.id.netvigationNext);
        Button btn = (Button) findViewById(R.id.netvigatorNextBtn);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.netvigatorNextBtn:
                        launchPermissionChooseDialog();
                        break;

                    default:
                        break;
                }
            }
        });
    }

    public void refreshBtnLayout() {
        // For example, an empty users list gives GONE and one selected contact gives VISIBLE.
        if (users.size() > 0) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    public void registerBoradcastReceiver() {
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction(ACTION_NAME);
        // From Android 13 the export flag can be passed; RECEIVER_NOT_EXPORTED means only
        // broadcasts from this app reach the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mBroadcastReceiver, myIntentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mBroadcastReceiver, myIntentFilter);
        }
    }

    public void launchPermissionChooseDialog() {
        // With nothing chosen, a toast is shown and the dialog is not started.
        if (users.size() > 0) {
            Intent tempIntent = new Intent(this, FolderShareBeforeSendDialog.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("foderitem", initItem);
            bundle.putSerializable("inviteArrays", users);
            tempIntent.putExtras(bundle);
            // The result comes back through onActivityResult.
            startActivityForResult(tempIntent, REQUEST_SEND_INVITED_EMAIL);
        } else {
            Toast.makeText(this, "Please choose the contact you want to share first.", Toast.LENGTH_SHORT)
                    .show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any request code clears the GroupShareActionFinish key set in onCreate.
        Object obj = CacheManager.getCacheMap().get("GroupShareActionFinish");
        if (obj != null) {
            Integer integer = (Integer) obj;
            CacheManager.getCacheMap().remove("GroupShareActionFinish");
        }

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean isDispathKeyEvent;
        // Any back key event finishes this activity directly and is not passed on.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            finish();
            isDispathKeyEvent = true;
        } else {
            isDispathKeyEvent = super.dispatchKeyEvent(event);
        }
        return isDispathKeyEvent;
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mBroadcastReceiver);
        // New list objects are assigned here rather than clearing the old ones.
        datas = new ArrayList<Object>();
        users = new ArrayList<Object>();
        super.onDestroy();
    }

    @Override
    protected void onSearchSubmit(String text) {
    }

    @Override
    public void turnBack(int i) {
    }

    private void customizeActionModeCloseButton() {
        // Looks up the platform's own action-mode close button first.
        int id = Resources.getSystem().getIdentifier("action_mode_close_button", "id", "android");
        View v = findViewById(id);
        if (v == null) {
            // fall back to the ActionBarSherlock close button
            id = R.id.abs__action_mode_close_button;
            v = findViewById(id);
        }
        if (v != null) {
            // The cast assumes a LinearLayout whose child 0 is an ImageView and child 1 a
            // TextView, which get the back icon and the cancel label.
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

    private final class AnActionModeOfEpicProportions implements
            ActionMode.Callback {
        MenuItem searchItem;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Stored in the outer field v, so onActionItemClicked and the submit callback use this
            // instance.
            v = new SearchView(ContactTabActivity.this);
            v.getEditText().addTextChangedListener(textChangerListener);
            mode.setCustomView(selectCount);
            searchItem = menu.add(0, R.drawable.ico_search, 0, R.string.nav_search).setIcon(R.drawable.ico_search)
                    .setActionView(v).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            searchItem.setOnActionExpandListener(ContactTabActivity.this.v);
            v.setOnSubmitClick(new SearchView.SubmitCallBack() {

                @Override
                public void onSubmitClick() {
                    // On submit the count label returns, the search item shows again, the keyboard
                    // is hidden and the view collapsed before onSearchSubmit gets the text;
                    // onSearchSubmit is empty in this class.
                    mMode.setCustomView(selectCount);
                    searchItem.setVisible(true);
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(v.getEditText().getWindowToken(), 0);
                    }
                    searchItem.collapseActionView();
                    LogCat.d("PCCW_uHub", "NavigationActivity getSearchText=" + v.getSearchText());
                    onSearchSubmit(v.getSearchText());
                }
            });

            return true;
        }

        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the action mode nothing changed in the menu.
            return false;
        }

        public void onDestroyActionMode(ActionMode mode) {
            // Closing the mode, for example with the close button, ends the whole activity.
            ContactTabActivity.this.finish();

        }

        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Tapping the item hides it and puts the search field in place of the count label.
            searchItem.setVisible(false);
            mMode.setCustomView(v);
            return true;
        }
    }

    TextWatcher textChangerListener = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Every text change is sent to tabs 0 and 1 with the same what code, so both tab
            // activities must already exist and have a handler.
            final FolderShareSelectContactActivity tab0 = (FolderShareSelectContactActivity) getCurrentActivityInstanceByTab(0);
            Message msg0 = new Message();
            msg0.what = 600020;
            msg0.obj = s.toString();
            tab0.handler.sendMessage(msg0);
            ContactListActivity activity = (ContactListActivity) getCurrentActivityInstanceByTab(1);
            Message msg = new Message();
            msg.what = 600020;
            msg.obj = s.toString();
            activity.handler.sendMessage(msg);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

}
