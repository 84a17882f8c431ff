/*
 * Shows details for one video item on top of the shared file-info screen, adding a duration field
 * and video rules for the menu, playback and thumbnail. onCreate takes the item, lets the base
 * class build the screen, fills the duration and disables download and share entries based on the
 * item's access-level letters. Opening the file hands a one-item playlist to VideoPlayerActivity
 * through its static fields unless the cellular-data setting and network state block it.
 * remoteGetImage chooses a placeholder drawable or a downloaded thumbnail from the path and the
 * item's status letter.
 */
package com.obmemex.android.uhub;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.SubMenu;
import com.obmemex.android.common.network.NetworkStatusHelper;
import com.obmemex.android.uhub.model.Item;
import com.obmemex.android.uhub.model.MovieItem;
import com.obmemex.android.uhub.service.SpaceService;
import com.obmemex.android.uhub.util.ConvertType;
import com.obmemex.android.uhub.util.ConverterUtil;
import com.obmemex.android.uhub.util.DownloadUtils;
import com.obmemex.android.uhub.util.LogCat;

import java.util.ArrayList;

public class VideoInfoActivity extends AbstractFileInfoClass {
    private MovieItem mVedioItem;
    private Menu mMenu;

    private TextView mDurationView;

    @Override
    protected int getResourceId() {
        return R.layout.video_info;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, which starts the thumbnail load that reads it.
        mVedioItem = (MovieItem) getItem();
        super.onCreate(savedInstanceState);
        initVedioView();
        setVedioView();
    }

    @Override
    protected void onCreateMenu(Menu menu) {
        super.onCreateMenu(menu);
        // Kept for enabledShareMenu; while it is still null, enabledShareMenu(mMenu, …) does
        // nothing.
        mMenu = menu;
    }

    private void setVedioView() {
        setDurationView(mVedioItem.duration);

        // Download stays enabled only when accesslevel contains "D"; e.g. "RW" disables it and
        // "RWD" keeps it.
        if (mVedioItem.accesslevel.indexOf("D") < 0) {
            enabledDownloadMenu(mSubMenu, false);
        }

        // Share is disabled when "W" is missing and also for exactly "RWD"; e.g. "RW" keeps it,
        // while "R" and "RWD" disable it.
        if (mVedioItem.accesslevel.indexOf("W") < 0 || "RWD".equals(mVedioItem.accesslevel)) {
            enabledShareMenu(mMenu, false);
        }
    }

    private void initVedioView() {
        mDurationView = (TextView) findViewById(R.id.file_video_info_duration);
    }

    private void setDurationView(String text) {
        // A null duration clears the field instead of being converted.
        if (text != null) {
        	mDurationView.setText(ConverterUtil.humanTime(text, ConvertType.MOVIE));
        } else {
            mDurationView.setText("");
        }
    }
    
    /**
     * Adopts the given submenu only if none is stored, then toggles the entry whose id is
     * R.string.down_label; a null argument does nothing.
     */
    private void enabledDownloadMenu(SubMenu subMenu, boolean flag) {
        if (subMenu != null) {
            if (mSubMenu == null) {
                mSubMenu = subMenu;
            }
            mSubMenu.findItem(R.string.down_label).setEnabled(flag);
        }
    }

    private void enabledShareMenu(Menu menu, boolean flag) {
        if (menu != null) {
            if (mMenu == null) {
                mMenu = menu;
            }
            mMenu.findItem(R.string.shareTitle).setEnabled(flag);
        }
    }

    @Override
    protected void openFile(Item item, boolean isFileExist) {
        // Status "F" makes openFile do nothing; status "Y" makes the local-copy check look for a
        // theater copy instead of a plain downloaded file.
        if (!mVedioItem.status.equals("F")) {
            boolean whichway = false;
            if (mVedioItem.status.equals("Y")) {
                whichway = true;
            }

            SharedPreferences sp = getSharedPreferences("com.obmemex.android.uhub", MODE_PRIVATE);
            boolean enableCellData = sp.getBoolean("Enable_Cellular_Data", Constants.ENABLE_CELLULAE_DATA_DEFAULT_VALUE);
            // Playback is blocked only when cellular data is off in preferences, Wi-Fi is not
            // connected and no matching local copy exists; Wi-Fi or a local copy lets it go ahead.
            if (!enableCellData && !NetworkStatusHelper.getInstance().isWifiConnected(this)
                    && (whichway ? !DownloadUtils.isLocalTheaterExists(mVedioItem.logicalpath) : !DownloadUtils
                            .isLocalFileExists(mVedioItem.logicalpath))) {
                showCellularWarning();
                return;
            }

            Intent intent = new Intent(this, VideoPlayerActivity.class);
            ArrayList<Item> playList = new ArrayList<Item>();
            playList.add(mVedioItem);

            // The player reads its playlist and start state from static fields, so they are set
            // before startActivity: one item, index 0, position 0.
            VideoPlayerActivity.itemList = playList;
            VideoPlayerActivity.index = 0;
            VideoPlayerActivity.lastPos = 0;

            startActivity(intent);
        }
    }

    @Override
    protected Class<?> getBackParentClazz() {
        return TheaterActivity.class;
    }

    @Override
    protected Bitmap remoteGetImage(String path) {
        String path1 = path;
        String path2 = null;
        Bitmap bitmap = null;
        
        LogCat.d("remoteGetImage ");

        if (path1 != null) {
            // Skips past "path" and one more character; e.g. "x?path=/a/b" gives "/a/b". If "path"
            // is absent, indexOf is -1 and the substring starts at index 4.
            path2 = path1.substring(path1.indexOf("path") + 5);
        }

        LogCat.d("remoteGetImage 1 ");
        
        // languageType 0 picks the first drawable of each pair; any other value picks the _cn
        // variant.
        boolean flag = ((SpaceApplication)getApplicationContext()).languageType == 0;
        
        LogCat.d("remoteGetImage 2 ");
        
        // Error image for a null path, an empty remainder or status "F"; transcoding image for "T"
        // or "N"; any other status fetches the real thumbnail.
        if(path1 == null || path2 == null || "".equals(path2) || mVedioItem.status.equals("F")) {
            bitmap = BitmapFactory.decodeResource(getResources(), flag ? R.drawable.movie_thumbnail_error : R.drawable.movie_thumbnail_error_cn);
            LogCat.d("remoteGetImage 3 ");
        } else if(mVedioItem.status.equals("T") || mVedioItem.status.equals("N")) {
            bitmap = BitmapFactory.decodeResource(getResources(), flag ? R.drawable.movie_thumbnail_transcoding : R.drawable.movie_thumbnail_transcoding_cn);
        	LogCat.d("remoteGetImage 4 ");
        } else {
            LogCat.d("path2 " + path1);
            // The untrimmed path is sent, together with the value of
            // ConverterUtil.getDensitySize(this, 150) as a string.
            byte[] buff = SpaceService.getInstance().downloadThumbnail(path1, String.valueOf(ConverterUtil.getDensitySize(this, 150)));
            bitmap = BitmapFactory.decodeByteArray(buff, 0, buff.length);
        }
        
        LogCat.d("end path2 " + path1);

        return bitmap;
    }

}
