/*
 * Hosts a three-tab picker for choosing local photos and videos to upload, and owns the one shared
 * list of selected items. Media is loaded by a BlockingServerTask, and its success handler hands
 * the flat list to the first tab and the bucket list to the second through mHandler. Selection
 * changes from any tab come back through refreshData or refreshDatas, update selectedItems by
 * logical path, and are then pushed to every child activity by forEachActivity before the count
 * label and select-all box are refreshed. The next bar sends the chosen paths and destPath on to
 * FileUploadInfoActivity.
 */
package com.obmemex.android.uhub;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.obmemex.android.uhub.dialog.CustomDialog;
import com.obmemex.android.uhub.model.MediaItem;
import com.obmemex.android.uhub.service.BusinessException;
import com.obmemex.android.uhub.util.BlockingServerTask;
import com.obmemex.android.uhub.util.FileUtils;
import com.obmemex.android.uhub.util.LogCat;
import com.obmemex.android.uhub.util.MediaUtils;
import com.obmemex.android.uhub.util.ToastUtil;

import java.net.SocketException;
import java.util.ArrayList;

public class LocalImageTabActivity extends NavigationActivity implements IBaseLocal {
    /**
     * Flat media list, filled only by initData's background task and then given to tab 0.
     */
    public ArrayList<MediaItem> items;
    /**
     * Bucketed view of items, built from the same load and given to tab 1.
     */
    private ArrayList<ArrayList<MediaItem>> buLists;
    /**
     * Master selection, kept free of duplicate logical paths by updateSelectedItems.
     * LocalSelectedItemsActivity reads this same list object through getSelectedItems.
     */
    public ArrayList<MediaItem> selectedItems;
    /**
     * Upload allowance from the starting intent, or -1 when that extra is absent. It is passed to
     * each tab and to FileUtils.checkUpload.
     */
    private long availableSize = -1;
    private LinearLayout llSelected;
    private TextView tvSelectedItem;
    private CheckBox cbSelectedAll;
    private Button netvigatorNextBtn, btnDel;
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // With nothing selected, a toast is shown and the screen stays open.
            if (selectedItems.size() >= 1) {

                Intent handIntent = new Intent();
                handIntent.setClass(LocalImageTabActivity.this,
                        FileUploadInfoActivity.class);
                ArrayList<String> pathList = new ArrayList<String>();
                for (MediaItem item : selectedItems) {
                    pathList.add(item.logicalpath);
                }

                // The path list has one entry per selected item, so it is non-empty whenever this
                // branch runs.
                if (pathList.size() > 0) {
                    handIntent.putStringArrayListExtra(
                            "com.obmemex.android.selectedfiles", pathList);
                    handIntent.putExtra("path", destPath);
                    startActivity(handIntent);
                    // This screen closes once the upload screen is started, so pressing back does
                    // not return to the picker.
                    finish();
                }
            } else {
                ToastUtil.textToastShowLong(LocalImageTabActivity.this, R.string.allfilesactivity_toast1);
            }
        }
    };

    @Override
    void addActivities() {
        // Tabs are added in this order, and positions 0, 1 and 2 are relied on elsewhere:
        // getActivityByPisition(0) and (1), and the tag and page checks against 2.
        Intent allIntent = new Intent(this, LocalImageList.class);
        allIntent.putExtra("upload_avail", availableSize);
        allIntent.putExtra("typeName", "list_image");
        addActivityGroup(this, LocalImageList.class, allIntent, getString(R.string.upload_all), null);

        Intent albumIntent = new Intent(this, LocalImageList.class);
        albumIntent.putExtra("upload_avail", availableSize);
        albumIntent.putExtra("typeName", "album_image");
        addActivityGroup(this, LocalImageList.class, albumIntent, getString(R.string.upload_album), null);

        Intent selectedIntent = new Intent(this, LocalSelectedItemsActivity.class);
        selectedIntent.putExtra("upload_avail", availableSize);
        addActivityGroup(this, LocalSelectedItemsActivity.class, selectedIntent, getString(R.string.upload_selected), null);
    }

    @Override
    protected void onCreateMenu(Menu menu) {
        menu.findItem(R.id.menu_upload).setVisible(false);
        menu.findItem(R.id.menu_search).setVisible(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The extras are read before super.onCreate, so these fields already hold their values
        // when the base class runs.
        items = new ArrayList<MediaItem>();
        buLists = new ArrayList<ArrayList<MediaItem>>();
        selectedItems = new ArrayList<MediaItem>();
        destPath = getIntent().getStringExtra("upload_orgpath");
        availableSize = getIntent().getLongExtra("upload_avail", -1);

        // With no destination extra, uploads go to "/SPACE/CLOUD".
        if (null == destPath) {
            destPath = "/SPACE/CLOUD";
        }

        super.onCreate(savedInstanceState);
        LogCat.d("LocalImageTabActivity local image destPath = " + destPath);
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.netvigationNext);
        linearLayout.setVisibility(View.VISIBLE);
        linearLayout.setOnClickListener(onClickListener);
        linearLayout.setBackgroundResource(R.drawable.item_selector);
        netvigatorNextBtn = (Button) findViewById(R.id.netvigatorNextBtn);
        // The whole netvigationNext bar handles the click, not the button inside it.
        netvigatorNextBtn.setClickable(false);
        llSelected = (LinearLayout) findViewById(R.id.ll_selected);
        tvSelectedItem = (TextView) findViewById(R.id.selected_items);
        cbSelectedAll = (CheckBox) findViewById(R.id.cb_selected_all);
        cbSelectedAll.setChecked(false);
        // The select-all box and the delete button share one listener type, which branches on the
        // current page rather than on the view that was clicked.
        cbSelectedAll.setOnClickListener(new OnCheckBoxListener());
        btnDel = (Button) findViewById(R.id.btn_del);
        btnDel.setOnClickListener(new OnCheckBoxListener());
        // This is called before any data loads, so the label starts at zero selected.
        notifyDataSetChange();
        initData();
        setActionbarTitle(R.string.uloading);
        enabledHome(new HomeCallback() {
            @Override
            public void homeUpClick() {
                turnBack();
            }
        });
        setTabSelectedCallback(new TabSelectedCallback() {
            @Override
            public void onTabSelected(int tag) {
                // Tag 2 is the selected-items tab. It offers delete instead of select-all, and the
                // box state is recomputed for whichever tab is now current.
                if (tag == 2) {
                    btnDel.setVisibility(View.VISIBLE);
                    cbSelectedAll.setVisibility(View.GONE);
                } else {
                    btnDel.setVisibility(View.GONE);
                    cbSelectedAll.setVisibility(View.VISIBLE);
                }
                notifyDataSetChange();
            }
        });
    }

    private void initData() {
        new BlockingServerTask(this) {
            @Override
            protected void doSuccess(Object result) {
                // The loaded lists are delivered through the handler rather than set here
                // directly.
                mHandler.sendEmptyMessage(0);
            }

            @Override
            protected Object doSeverRequest(Object... params)
                    throws BusinessException, SocketException {
                // These fields are replaced here, not in doSuccess, so the tabs only receive them
                // once the handler message runs.
                items = MediaUtils.getPhotoAndVideoList(getApplicationContext());
                for (MediaItem item : items) {
                    LogCat.d("item.logicalpath = " + item.logicalpath);
                }

                buLists = MediaUtils.getBucketList(items);

                return null;
            }
        }.execute();
    }

    Handler mHandler = new Handler() {
        // dispatchMessage is overridden, so every message, whatever its what value, triggers the
        // data hand-off.
        public void dispatchMessage(Message msg) {
            onDataLoadCompelete();
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Each tab's current child activity is told about the change, not only the visible one.
        for (int i = 0; i < getTabCount(); i++) {
            getCurrentActivityInstanceByTab(i).onConfigurationChanged(newConfig);
        }
    }

    void onDataLoadCompelete() {
        // Position 1 is the album tab and gets the bucket lists. Position 0 is the all tab and
        // gets the flat list.
        getActivityByPisition(1).setData(buLists, "album_image");
        getActivityByPisition(0).setData(items, "list_image");
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Looks up the activity group registered at this tab position and returns the activity at the
     * bottom of its stack (activityIds index 0), ignoring any activity pushed above it.
     */
    private IBaseLocal getActivityByPisition(int position) {
        SubActivityGroup activityGroup = (SubActivityGroup) mLocalActivityManager
                .getActivity(classMap.get(position));
        LogCat.d("activityGroup.activityIds size = "
                + activityGroup.activityIds.size());
        return (IBaseLocal) activityGroup.localActivityManager
                .getActivity(activityGroup.activityIds.get(0));
    }

    @Override
    public void refreshData(final MediaItem item, final boolean isSelected) {
        // The master list is updated first, so children that rebuild from getSelectedItems during
        // the broadcast already see the change.
        updateSelectedItems(item, isSelected);

        forEachActivity(new LocalCallBack() {
            @Override
            public void callBack(IBaseLocal activity) {
                activity.refreshData(item, isSelected);
            }

        });
        notifyDataSetChange();
    }

    @Override
    public void refreshDatas(ArrayList<MediaItem> newItems, final boolean isSelected) {
        // newItems may be selectedItems itself, for example when LocalSelectedItemsActivity clears
        // all. Iterating a copy lets updateSelectedItems remove from selectedItems without a
        // ConcurrentModificationException, and the children receive a snapshot taken before those
        // removals.
        final ArrayList<MediaItem> tmpItems = new ArrayList<MediaItem>();
        final ArrayList<MediaItem> resultItems = new ArrayList<MediaItem>();
        tmpItems.addAll(newItems);
        resultItems.addAll(newItems);

        for (MediaItem item : tmpItems) {
            LogCat.d("item == " + item.logicalpath);
            updateSelectedItems(item, isSelected);
        }

        forEachActivity(new LocalCallBack() {
            @Override
            public void callBack(IBaseLocal activity) {
                activity.refreshDatas(resultItems, isSelected);
            }

        });
        notifyDataSetChange();
    }

    /**
     * Matches items by logicalpath. A match is removed when deselecting; a missing item is
     * appended when selecting. For example, with [a, b], deselecting b gives [a], and selecting a
     * again leaves [a] unchanged. Removing inside the loop is safe because the loop breaks
     * straight after.
     */
    private void updateSelectedItems(final MediaItem item,
                                     final boolean isSelected) {
        int size = selectedItems.size();
        boolean hasContained = false;
        for (int i = 0; i < size; i++) {
            MediaItem tmp = selectedItems.get(i);
            if (tmp.logicalpath.equals(item.logicalpath)) {
                hasContained = true;
                if (!isSelected) {
                    selectedItems.remove(i);
                }
                break;
            }
        }

        if (!hasContained && isSelected) {
            selectedItems.add(item);
        }
    }

    void notifyDataSetChange() {
        // The count always comes from the master list, whichever tab is showing.
        String text = String.format(getString(R.string.selected_items), selectedItems.size());
        tvSelectedItem.setText(text);

        // The box mirrors the current tab's own answer. For the selected-items tab that is true
        // whenever it lists anything.
        boolean b = ((IBaseLocal) getCurrentActivityInstance()).checkIfSelectedAll();
        LogCat.d("notifyDataSetChange b = " + b);
        cbSelectedAll.setChecked(b);
    }

    /**
     * Same dialog as showWarningdialog: confirm applies onCheckboxClick, and cancel re-ticks the
     * box the user's click had just cleared.
     */
    void showWarningdialogAndConfirm() {
        CustomDialog dialog = new CustomDialog(this);
        dialog.setTitle(R.string.warning);
        dialog.setDialogMessage(R.string.selected_cancel_confirm, 0);
        dialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,
                                int which) {
                onCheckboxClick();
                dialog.dismiss();
            }
        });
        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                cbSelectedAll.setChecked(true);
            }
        });

        dialog.show();
    }

    void showWarningdialog() {
        CustomDialog dialog = new CustomDialog(this);
        dialog.setTitle(R.string.warning);
        dialog.setDialogMessage(R.string.selected_cancel_confirm, 0);
        dialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,
                                int which) {
                onCheckboxClick();
                dialog.dismiss();
            }
        });
        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                cbSelectedAll.setChecked(true);
            }
        });

        dialog.show();
    }

    /**
     * Applies the select-all box to the items the current tab reports through getSelectedItems.
     */
    private void onCheckboxClick() {
        boolean checkbox = cbSelectedAll.isChecked();
        LogCat.d("checkbox = " + checkbox);

        ArrayList<MediaItem> currentActivityItems = getCurrentActivityAllItems();

        // On the selected-items tab, every listed item is deselected whatever the box state.
        if (getCurrentPage() == 2) {
            refreshDatas(currentActivityItems, false);
            return;
        }

        if (checkbox) {
            // A true result from checkUpload blocks the selection and unticks the box again. A
            // false result selects all of the tab's items.
            boolean result = FileUtils.checkUpload(this, currentActivityItems, availableSize, 0);

            if (!result) {
                refreshDatas(currentActivityItems, checkbox);
            } else {
                cbSelectedAll.setChecked(!checkbox);
            }
        } else {
            refreshDatas(currentActivityItems, checkbox);
        }
    }

    /**
     * Listener for both the select-all box and the delete button.
     */
    class OnCheckBoxListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            boolean checkbox = cbSelectedAll.isChecked();

            if (getCurrentPage() == 2) {
                // On the selected-items tab a non-empty selection needs confirmation first. An
                // empty one simply clears the box.
                if (selectedItems != null && selectedItems.size() > 0) {
                    showWarningdialog();
                } else {
                    cbSelectedAll.setChecked(false);
                }
                return;
            }

            onCheckboxClick();
        }

    }

    /**
     * The host receives no data itself; tabs get theirs through getActivityByPisition.
     */
    @Override
    public void setData(ArrayList data, String type) {

    }

    @Override
    public void setAvailableSize(final long availableSize) {

        // The value is forwarded to every child activity and not stored on the host.
        forEachActivity(new LocalCallBack() {
            @Override
            public void callBack(IBaseLocal activity) {
                activity.setAvailableSize(availableSize);
            }

        });
    }

    @Override
    public ArrayList<MediaItem> getSelectedItems() {
        return selectedItems;
    }

    interface LocalCallBack {
        void callBack(IBaseLocal activity);
    }

    /**
     * Visits every activity in every tab's group stack, not just the top one. A null callback
     * makes this only a walk over the groups.
     */
    void forEachActivity(LocalCallBack callback) {
        for (int i = 0; i < classMap.size(); i++) {
            SubActivityGroup activityGroup = (SubActivityGroup) mLocalActivityManager
                    .getActivity(classMap.get(i));
            LogCat.d("activityGroup.activityIds size = "
                    + activityGroup.activityIds.size());
            for (String id : activityGroup.activityIds) {
                IBaseLocal activity = (IBaseLocal) activityGroup.localActivityManager
                        .getActivity(id);

                if (null != callback) {
                    callback.callBack(activity);
                }
            }
        }
    }

    /**
     * Returns whatever the current tab reports from getSelectedItems, which is the list that
     * select-all and clear act on.
     */
    private ArrayList<MediaItem> getCurrentActivityAllItems() {

        ArrayList<MediaItem> allItems = ((IBaseLocal) getCurrentActivityInstance()).getSelectedItems();

        return allItems;
    }

    @Override
    public void turnBack(int type) {
        // After the base navigation the label and box are recomputed for the tab now showing.
        super.turnBack(type);
        notifyDataSetChange();
    }


    @Override
    public boolean checkIfSelectedAll() {
        // The host reports false; the real answer comes from the current tab in
        // notifyDataSetChange.
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result is forwarded to the current tab instance, cast to LocalImageList.
        LogCat.d("onActivityResult  result4Code = " + requestCode);
        ((LocalImageList) getCurrentActivityInstance())
                .onActivityResult(requestCode, resultCode, data);
    }
}
