/*
 * Hosts two tabs of LoadingFilesActivity: the upload list, opened with state_load 1, and the
 * download list, opened with state_load 2. The state_load extra of the starting or reused intent
 * picks the open tab: 1 selects page 0, and any other value except -1 selects page 1. The menu
 * adds abort-all and retry-all items, and both map the current page back to direction 1 or 2.
 * Retry resets the records through DataBaseUtils, then asks BackGroundLoadService to start the
 * next transfer. Abort marks the records, then broadcasts LOAD_ACTION so running transfers stop.
 */
package com.obmemex.android.uhub;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.obmemex.android.uhub.service.BackGroundLoadService;
import com.obmemex.android.uhub.util.DataBaseUtils;
import com.obmemex.android.uhub.util.LogCat;

/**
 * Tab activity for sub activity task container.
 * This activity include two page,one is uploading files application,
 * another is download file application.
 */
public class LoadFilesTabActivity extends NavigationActivity {
    /**
     * Member variable, used to record current page.
     */
    int status_load;
    /** 
     * {@inheritDoc}
     */
    @Override
    void addActivities() {
        // onCreate reads this value only after super.onCreate returns; -1 means the extra is
        // absent, so no page is forced.
        status_load = getIntent().getIntExtra("state_load", -1);
        //Adds the upload page.
        Intent intentUpload = new Intent(this, LoadingFilesActivity.class);
        // Direction 1 is upload; retryAll and abortAll map page 0 back to this same value.
        intentUpload.putExtra("state_load", 1);
        addActivityGroup(this, LoadingFilesActivity.class, 
            intentUpload,getString(R.string.uloading), null);
        //Adds the download page.
        Intent intentDownload = new Intent(this, LoadingFilesActivity.class);
        // Direction 2 is download, shown on page 1 because it is added second.
        intentDownload.putExtra("state_load", 2);
        addActivityGroup(this, LoadingFilesActivity.class, 
            intentDownload,getString(R.string.down_label), null);
        setActionbarTitle(R.string.up_download);
    }
    /** 
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Set the tab page when application start.
        if (-1 != status_load) {
            // Example: state_load 1 opens page 0, while 2 or any other value except -1 opens page
            // 1.
            if (status_load == 1) {
                setCurrentPage(0);
            } else {
                setCurrentPage(1);
            }
        }
    }
    
    /** 
     * {@inheritDoc}
     */
    @Override
    protected void onCreateMenu(Menu menu) {
        menu.findItem(R.id.menu_upload).setVisible(false);
        menu.findItem(R.id.menu_search).setVisible(false);
        // Item 20001 must already exist with a submenu, or findItem returns null and getSubMenu
        // throws.
        SubMenu renew = menu.findItem(20001).getSubMenu();
        // The string resource id also serves as the item id, and onOptionsItemSelected switches on
        // it.
        renew.add(Menu.NONE, R.string.load_abort_all, Menu.NONE, R.string.load_abort_all)
        .setIcon(R.drawable.ico_abort);
        renew.add(Menu.NONE, R.string.load_retry_all, Menu.NONE, R.string.load_retry_all)
        .setIcon(R.drawable.ico_retry);
        // The entry that would open this screen is hidden; the null check allows a submenu that
        // lacks it.
        MenuItem m = renew.findItem(R.string.up_download);
        if (m != null) {
            m.setVisible(false);
        }
    }
    
    /** 
     * {@inheritDoc}
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // This uses the same page mapping as onCreate, for when a new intent reaches the running
        // activity.
        int status_temp = intent.getIntExtra("state_load", -1);
        if (-1 != status_temp) {
            if (status_temp == 1) {
                setCurrentPage(0);
            } else {
                setCurrentPage(1);
            }
        }
        super.onNewIntent(intent);
    }
    /** 
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.string.load_abort_all:
            abortAll();
            break;
        case R.string.load_retry_all:
            retryAll();
            break;
        default:
        }
        // super runs for the handled items too, so its own handling of them is kept.
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Retry all list.
     */
    private void retryAll() {
    	LogCat.d("retryAll");
        // Page 0 maps to upload (1), and every other page maps to download (2).
        int loadState = 2;
        if (getCurrentPage() == 0) {
            loadState = 1;
        }
        DataBaseUtils.getInstance(this).retryAll(loadState);
        // The database reset happens first, so the service is started with id -1L for this
        // direction after the records are already reset.
        new BackGroundLoadService(getApplicationContext()).onStartNext(
                    -1L, loadState);
    }
    /**
     * abort all list.
     */
    private void abortAll() {
    	LogCat.d("retryAll");
        int loadState = 2;
        if (getCurrentPage() == 0) {
            loadState = 1;
        }
        // Records are marked first, then the broadcast interrupts threads that are still running.
        DataBaseUtils.getInstance(this).abortAll(loadState);
        pauseLoadThread(loadState);
    }
    /**
     * Interrupt loading thread.
     * @param loadState loadState
     */
    private void pauseLoadThread(int loadState) {
        Intent intent = new Intent();
        // Receivers of this action read the 3343 code, the direction and id -1L from these three
        // extras.
        intent.putExtra("loadState", 3343);
        intent.putExtra("state_load", loadState);
        intent.putExtra("id", -1L);
        intent.setAction("com.obmemex.android.uhub.LOAD_ACTION");
        sendBroadcast(intent);
    }

}
