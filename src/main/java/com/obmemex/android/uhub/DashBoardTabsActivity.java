/*
 * Shows the dashboard as a single embedded view instead of a tab strip, and manages app exit.
 * Creating it clears all records through DataBaseUtils.delAll and starts SynchronizationService,
 * and destroying it stops that service along with all transfers and music playback. Back opens an
 * exit dialog; confirming it deletes the temp folder, stops transfers and finishes. New intents
 * can close the app, log out, or rebuild the menu after a language change. The static
 * canShowNotification flag is true from the start of onCreate until onDestroy.
 */
package com.obmemex.android.uhub;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.obmemex.android.uhub.model.FileInfo;
import com.obmemex.android.uhub.service.BackGroundLoadService;
import com.obmemex.android.uhub.service.BackgroundDownloadService;
import com.obmemex.android.uhub.service.SynchronizationService;
import com.obmemex.android.uhub.util.DataBaseUtils;
import com.obmemex.android.uhub.util.FileUtils;
import com.obmemex.android.uhub.util.LogCat;
import com.obmemex.android.uhub.util.ProgressUtils;

import java.io.File;
import java.util.ArrayList;

public class DashBoardTabsActivity extends NavigationActivity {
    private LinearLayout goneLinear;
    /**
     * Read through shouldShowNotification.
     */
    public static boolean canShowNotification = false;
    private Dialog loginoutDialog;
    private final static int ID_LOGOUT = 3;
    private Menu mMenu;
    private SharedPreferences sp;
    @Override
    void addActivities() {
        setActionbarTitle(R.string.app_name);
        // Mode 0 opens a private preferences file.
        sp = getSharedPreferences("com.obmemex.android.uhub", 0);
        String path = getIntent().getStringExtra("path");
        String viewType = getIntent().getStringExtra("viewType");
        String action = getIntent().getAction();
        // Path, viewType and action from the launching intent are passed on unchanged to the
        // dashboard.
        Intent dashboardIntent = new Intent(this, DashboardActivity.class);
        dashboardIntent.putExtra("path", path);
        dashboardIntent.putExtra("viewType", viewType);
        dashboardIntent.setAction(action);
        goneLinear = (LinearLayout) findViewById(R.id.gone_linear);
        // The dashboard is shown as a view inside gone_linear, and standard navigation mode keeps
        // the action bar tabs hidden.
        View contentView = activityToView(this, DashboardActivity.class, dashboardIntent, null);
        goneLinear.addView(contentView);
        goneLinear.setVisibility(View.VISIBLE);
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        canShowNotification = true;
        super.onCreate(savedInstanceState);
        // Runs on each create, before the sync service starts.
        DataBaseUtils.getInstance(this).delAll();
        Intent intents = new Intent(this, SynchronizationService.class);
        this.startService(intents);
        disabledHome();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean isDispathKeyEvent;
        // Only the first key-down of back counts, so key repeats and the key-up do not open a
        // second dialog.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN) {
            Log.d("PCCW_uHub", "NavigationActivity dispatchKeyEvent");

            exitApp();
            isDispathKeyEvent = true;

        } else {
            isDispathKeyEvent = super.dispatchKeyEvent(event);
        }

        return isDispathKeyEvent;
    }

    /**
     * Stops all transfers: marks them aborted, asks the loading threads to pause, cancels the
     * progress notification and stops both services. It then deletes leftover ".tmp" files for
     * records whose isPause is not 3. For example, name "a.pdf" in destpath "/x" gives
     * "/x/a.pdf.tmp".
     */
    private void stopupDownload() {
        // Records are marked aborted and the threads told to pause before the services are
        // stopped.
        abortAll();
        ProgressUtils.getInstance().cancelNotification(this);
        Intent downloadServiceIntent = new Intent(this, BackgroundDownloadService.class);
        stopService(downloadServiceIntent);
        Intent uploadIntent = new Intent(this, BackgroundUploadInfoService.class);
        stopService(uploadIntent);
        // Queries with the same state value 2 as the first abortAll pass; records with isPause 3
        // keep their temp file.
        ArrayList<FileInfo> lt = DataBaseUtils.getInstance(this)
                .queryAllForCheck(2);
        for (FileInfo info : lt) {
            if (info.isPause != 3) {
                File f = new File(info.destpath + File.separator + info.name + ".tmp");
                if (f.exists()) 
                    f.delete();
        }
        }
    }

    /**
     * Handles state 2 first, then state 1.
     */
    private void abortAll() {
        abortAll(2);
        abortAll(1);
    }

    private void abortAll(int load_state) {
        // The database records are changed first, then the pause broadcast goes out for that
        // state.
        DataBaseUtils.getInstance(this).abortAll(load_state);
        pauseLoadThread(load_state);
    }

    private void pauseLoadThread(int load_state) {
        Intent i = new Intent();
        // One broadcast per state, with the fixed loadState value 3343 and id -1 rather than a
        // record id.
        i.putExtra("loadState", 3343);
        i.putExtra("state_load", load_state);
        i.putExtra("id", (long) -1);
        i.setAction("com.obmemex.android.uhub.LOAD_ACTION");
        sendBroadcast(i);
    }

    private void exitApp() {
        String tipContect;
        // The warning text is chosen when either an upload or a download is running.
        if (BackGroundLoadService.isupLoading(this) || BackGroundLoadService.isdownLoading(this)) {
            tipContect = getString(R.string.load_stop_all);
        } else {
            tipContect = getString(R.string.txt_exit_app_content);
        }

        // Uses the current embedded activity instance as the dialog's context.
        loginoutDialog = new Dialog(this.getCurrentActivityInstance(), R.style.CustomDialog);
        loginoutDialog.setContentView(R.layout.accept_share_dialog);
        TextView dialogTitle = (TextView) loginoutDialog.findViewById(R.id.dialogTitle);
        TextView dialogMsg = (TextView) loginoutDialog.findViewById(R.id.txtMessage);
        Button dialogYes = (Button) loginoutDialog.findViewById(R.id.accept);
        Button dialogNo = (Button) loginoutDialog.findViewById(R.id.decline);
        dialogTitle.setText(getString(R.string.txt_exit_app));
        dialogMsg.setText(tipContect);
        dialogYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing also runs onDestroy, which calls stopupDownload a second time.
                loginoutDialog.dismiss();
                FileUtils.delTempFolder();
                stopupDownload();
                finish();
            }
        });
        dialogNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                loginoutDialog.dismiss();
            }
        });
        dialogYes.setText(getString(R.string.allUploadsActivity_dialog_yes));
        dialogNo.setText(getString(R.string.settingactivity_dialog_cancel));
        dialogMsg.setVisibility(View.VISIBLE);
        dialogYes.setVisibility(View.VISIBLE);
        dialogNo.setVisibility(View.VISIBLE);
        loginoutDialog.show();
    }

    @Override
    protected void onCreateMenu(Menu menu) {
        mMenu = menu;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The close action only finishes; logout opens the login screen and then finishes.
        if ("com.obmemex.android.uhub.action.close".equals(intent.getAction())) {
            finish();
        } else if ("com.obmemex.android.uhub.action.logout".equals(intent.getAction())) {
            Intent it = new Intent(this, LoginActivity.class);
            startActivity(it);
            this.finish();
        } else if ("com.obmemex.android.uhub.action.language".equals(intent.getAction())) {
            // mMenu must already be set by onCreateMenu, and the rebuilt menu is followed by a
            // settings screen opened in a new task.
            mMenu.clear();
            initMenu(mMenu);
            Intent it = new Intent(this, SettingTabActivity.class);
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(it);
        }
        super.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        // Because the dashboard lives here as a view, its title and onResume are driven by hand
        // from this activity.
        if (this.getCurrentActivityInstance() instanceof DashboardActivity) {
            this.getSupportActionBar().setTitle(R.string.app_name);
            ((DashboardActivity) this.getCurrentActivityInstance()).onResume();
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Cleared before teardown starts.
        canShowNotification = false;
        LogCat.d("dashboard ondestroy");
        Intent intents = new Intent(this, SynchronizationService.class);
        stopService(intents);
        stopupDownload();
        cleanPlayingMusic();
        super.onDestroy();
    }

    public static boolean shouldShowNotification() {
        return canShowNotification;
    }

    private void cleanPlayingMusic() {
        LogCat.d("clean playing notification");
        // Does nothing without a player; otherwise it clears the playing song, cancels the
        // notification, stops and releases the player, sets it to null and stops MusicMockService.
        // Any exception is logged and the remaining steps are skipped.
        if (MusicPlayerActivity.mMediaPlayer != null) {
            try {

                ((SpaceApplication) getApplicationContext()).playingSong = "";
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.cancel(66677899);
                MusicPlayerActivity.mMediaPlayer.stop();
                MusicPlayerActivity.mMediaPlayer.release();
                MusicPlayerActivity.mMediaPlayer = null;
                Intent it = new Intent(this, MusicMockService.class);
                stopService(it);
            } catch (Exception ex) {
                LogCat.d("occur a problem when closing media player");
            }
        }
    }
}
