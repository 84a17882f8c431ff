/*
 * Shows the user's cloud friends, fetched from FolderSharingService, in a list, with a text view
 * standing in when there is no data or the server reports failure. loadData runs on creation and
 * refresh repeats the same fetch; each stores the response in a field and then builds a new
 * FriendListAdapter from it. The activity also offers a popup search bar that opens
 * SpaceFilesActivity with the keyword, navigation to the dashboard, and a confirmed logout. Logout
 * clears the shared CacheManager map, blanks the stored password and stops the static music
 * player.
 */
package com.obmemex.android.uhub;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.obmemex.android.uhub.model.CloudFriendItem;
import com.obmemex.android.uhub.model.CloudFriendListResponse;
import com.obmemex.android.uhub.service.BusinessException;
import com.obmemex.android.uhub.service.CacheManager;
import com.obmemex.android.uhub.service.FolderSharingService;
import com.obmemex.android.uhub.util.AnalyticsUtils;
import com.obmemex.android.uhub.util.BlockingServerTask;

import java.net.SocketException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.StringUtils;

public class FriendListActivity extends FolderBaseActivity implements View.OnClickListener {
    private ListView friendListView;
    private EditText searchInputEdit;

    /**
     * Kept as a field so onClick can dismiss the popup once a valid search starts.
     */
    private PopupWindow pop;

    private TextView emptyView;

    /**
     * Written inside the task's request step and read back in doSuccess instead of the result
     * argument; both refer to the same response.
     */
    private CloudFriendListResponse cloudFriendListResponse;
    private FriendListAdapter friendListAdapter;

    /**
     * Preferences file that logout edits to blank the "password" entry.
     */
    private SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cloudfriend_view);
        sp = getSharedPreferences("com.obmemex.android.uhub", Context.MODE_PRIVATE);

        initView();
    }

    private void initView() {

        emptyView = (TextView) findViewById(R.id.empty_tv);
        // Stays hidden until a fetch ends without a usable list.
        emptyView.setVisibility(View.GONE);
        loadData();
    }
    
    public void goBackHome(){
        Intent i = new Intent(FriendListActivity.this, DashBoardTabsActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing DashBoardTabsActivity and drops the
        // activities above it, instead of stacking a new copy.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
    }
    
    public void searching(){
        // Records a "Search" analytics event before showing the bar.
        new AnalyticsUtils(FriendListActivity.this, "Search").autoTrack();
        displaySearchBar();
    }
    
    /**
     * Fetches the friend list again and rebuilds the adapter and list view.
     */
    public void refresh(){
        // Uses the same flow as loadData, replacing the adapter and rebinding the list view on
        // success.
        new BlockingServerTask(FriendListActivity.this) {

            @Override
            protected Object doSeverRequest(Object... params) throws BusinessException, SocketException {
                cloudFriendListResponse = FolderSharingService.getInstance().retrieveFriendList();
                return cloudFriendListResponse;
            }

            @Override
            protected void doSuccess(Object result) {
                if (result != null) {

                    // Success is judged by the message text equal to "SUCCESS". Any other message,
                    // including null, is shown in emptyView in place of the list.
                    if ("SUCCESS".equals(cloudFriendListResponse.actionresult.message)) {

                        emptyView.setVisibility(View.GONE);
                        friendListAdapter = new FriendListAdapter(FriendListActivity.this, cloudFriendListResponse.items);
                        friendListView = (ListView) findViewById(R.id.cloudfriend__lv);
                        friendListView.setAdapter(friendListAdapter);
                    } else {

                        emptyView.setVisibility(View.VISIBLE);
                        emptyView.setText(cloudFriendListResponse.actionresult.message);
                    }
                } else {
                    // A null result means the service returned nothing, so the generic no-data
                    // string is shown.
                    emptyView.setVisibility(View.VISIBLE);
                    emptyView.setText(R.string.homepcactivity_no_data);
                }
            }
        }.execute();
        
    }
    
    public void logout(){
        // Nothing changes until the user confirms; the negative button has no listener and only
        // closes the dialog.
        AlertDialog.Builder dialog = new AlertDialog.Builder(FriendListActivity.this);
        dialog.setTitle(R.string.settingactivity_logout);
        dialog.setMessage(R.string.settingactivity_logout_confirm);
        dialog.setPositiveButton(R.string.allUploadsActivity_dialog_yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                logoutHandlerIntent();
            }
        });

        dialog.setNegativeButton(R.string.allUploadsActivity_dialog_no, null);
        dialog.create().show();
    }

    /**
     * Load Friend List data and do some initialization
     */
    private void loadData() {
        // The request part fetches the list; doSuccess then picks between showing the list and
        // showing emptyView.
        new BlockingServerTask(FriendListActivity.this) {

            @Override
            protected Object doSeverRequest(Object... params) throws BusinessException, SocketException {
                cloudFriendListResponse = FolderSharingService.getInstance().retrieveFriendList();
                return cloudFriendListResponse;
            }

            @Override
            protected void doSuccess(Object result) {
                if (result != null) {

                    if ("SUCCESS".equals(cloudFriendListResponse.actionresult.message)) {

                        emptyView.setVisibility(View.GONE);

                        List<CloudFriendItem> cloudFriendItems = cloudFriendListResponse.items;

                        friendListAdapter = new FriendListAdapter(FriendListActivity.this, cloudFriendItems);

                        friendListView = (ListView) findViewById(R.id.cloudfriend__lv);
                        friendListView.setAdapter(friendListAdapter);

                    } else {

                        emptyView.setVisibility(View.VISIBLE);
                        emptyView.setText(cloudFriendListResponse.actionresult.message);
                    }
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                    emptyView.setText(R.string.homepcactivity_no_data);
                }
            }
        }.execute();
    }
    
    
    
    public void displaySearchBar(){
        // A new popup and edit field are inflated on each call, and searchInputEdit always points
        // to the latest one.
        View view = getLayoutInflater().inflate(R.layout.searchbar, null);
        
        searchInputEdit = (EditText) view.findViewById(R.id.searchbar_edit);
        
        pop = new PopupWindow(view, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        // A background drawable is set so the focusable popup closes on outside touches and the
        // back key.
        pop.setBackgroundDrawable(new BitmapDrawable());
        pop.setFocusable(true);
        pop.setOutsideTouchable(true);
        
        ImageView searchBtn = (ImageView) view.findViewById(R.id.search_icon);
        searchBtn.setOnClickListener(this);
        
        // Anchored to the window's decor view at its top-left corner, 25 pixels down.
        pop.showAtLocation(getWindow().getDecorView(), Gravity.LEFT | Gravity.TOP, 0, 25);
        
        // show the soft input after a short delay
        Timer timer = new Timer();
        // The Timer runs the task once on its own thread after 100 ms, after the popup has been
        // shown. toggleSoftInput then opens the keyboard if it is hidden.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) searchInputEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                                
            }
        }, 100);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.search_icon) {
            // String.valueOf turns the editable text into a plain string for the blank check.
            String search = String.valueOf(searchInputEdit.getText());

            // "  cats " passes and is sent as "cats", while an empty or all-space entry shows the
            // search toast and leaves the popup open.
            if (StringUtils.isNotBlank(search)) {
                if (pop != null)
                    pop.dismiss();

                Intent i = new Intent(FriendListActivity.this, SpaceFilesActivity.class);

                i.putExtra("search_keyword", search.trim());
                startActivity(i);
            } else {
                displayErrorMsg();
            }
        }

    }

    private void displayErrorMsg() {

        Toast.makeText(this, R.string.search_toast, Toast.LENGTH_LONG).show();
    }
    
    /**
     * Logout handler
     */
    private void logoutHandlerIntent() {
        
        new AnalyticsUtils(FriendListActivity.this, "Logout").autoTrack();

        // The cache map is cleared on a separate thread, so this runs alongside the navigation
        // below.
        new Thread(new Runnable() {

            @Override
            public void run() {

                CacheManager.getCacheMap().clear();
            }
        }).start();

        // The password is overwritten with an empty string rather than removed, and commit writes
        // it synchronously.
        sp.edit().putString("password", "").commit();

        Intent i = new Intent(FriendListActivity.this, DashboardActivity.class);
        i.setAction("com.obmemex.android.uhub.action.logout");
        // With CLEAR_TOP and SINGLE_TOP, an existing DashboardActivity receives this logout-action
        // intent, and the activities above it are closed.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
        finish();

        // The player is a static field shared across activities, and it is set to null after
        // release so later null checks treat it as gone.
        if (MusicPlayerActivity.mMediaPlayer != null && MusicPlayerActivity.mMediaPlayer.isPlaying()) {
            MusicPlayerActivity.mMediaPlayer.stop();
            MusicPlayerActivity.mMediaPlayer.release();
            MusicPlayerActivity.mMediaPlayer = null;
        }
    }
}
