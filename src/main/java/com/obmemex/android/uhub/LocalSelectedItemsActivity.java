/*
 * Third-tab screen listing the items selected in the parent LocalImageTabActivity, with thumbnails
 * and per-row deselect. It does not keep its own selection. refreshDatas points items at the
 * root's list and marks every row selected, so the adapter shows the root's selection directly.
 * Row taps and the delete button act through the root, which then broadcasts the change back here
 * through refreshData or refreshDatas. When a typeName of AUDIO or FILE is supplied, a row tap
 * instead removes the row locally and broadcasts the remaining paths.
 */
package com.obmemex.android.uhub;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obmemex.android.uhub.dialog.CustomDialog;
import com.obmemex.android.uhub.gallery.ImageCache;
import com.obmemex.android.uhub.gallery.ImageFetcher;
import com.obmemex.android.uhub.model.MediaItem;
import com.obmemex.android.uhub.util.LogCat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LocalSelectedItemsActivity extends FragmentActivity implements IBaseLocal {
    private static final String IMAGE_CACHE_DIR = "thumbs";
    private static final String TAG = "ImageGridFragment";

    private ListView listView;
    private ArrayList<MediaItem> items;
    /**
     * One flag per row, kept at the same index and length as items.
     */
    private List<Boolean> selecteds;
    private ImageFetcher mImageFetcher;

    private long availableSize = -1;
    protected TextView tvSelected;
    protected CheckBox checkBoxSelected;

    private SelectedItemsAdapter adapter;
    protected Button btnDel;
    /**
     * From the typeName extra. LocalImageTabActivity starts this tab without that extra, so it is
     * null there and row taps go through the root.
     */
    private String type = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android requires the window feature to be requested before content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(getMainLayoutID());

        availableSize = getIntent().getLongExtra("upload_avail", -1);
        listView = (ListView) findViewById(android.R.id.list);
        items = new ArrayList<MediaItem>();
        selecteds = new ArrayList<Boolean>();
        int mImageThumbSize = getResources().getDimensionPixelSize(
                R.dimen.image_thumbnail_size);
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(
                this, IMAGE_CACHE_DIR);

        // Limits the thumbnail memory cache to 10% of the app's memory.
        cacheParams.setMemCacheSizePercent(0.1f);
        mImageFetcher = new ImageFetcher(this, mImageThumbSize);
        mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
        adapter = new SelectedItemsAdapter();
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Thumbnail loading is paused during a fling and resumed on any other scroll
                // state, so rows that fly past are not decoded.
                if (scrollState == SCROLL_STATE_FLING) {
                    mImageFetcher.setPauseWork(true);
                } else {
                    mImageFetcher.setPauseWork(false);
                }

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {

            }
        });
        type = getIntent().getStringExtra("typeName");

        // The selection summary bar is shown only when the host is LocalImageTabActivity. The
        // select-all box is always hidden here, and delete is always shown.
        if (!(getRootActivity() instanceof LocalImageTabActivity)) {
            findViewById(R.id.ll_selected).setVisibility(View.GONE);
        }
        findViewById(R.id.cb_selected_all).setVisibility(View.GONE);
        btnDel = (Button) findViewById(R.id.btn_del);
        btnDel.setVisibility(View.VISIBLE);
        tvSelected = (TextView) findViewById(R.id.selected_items);
        btnDel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With an empty selection the delete button does nothing.
                if (getRootActivity().getSelectedItems().size() > 0) {
                    showWarningdialog();
                }

            }
        });


        notifyDataSetChange();
    }

    private void notifyDataSetChange() {
        // The count always comes from the root's list, even before this screen's own items are
        // filled.
        String text = String.format(getString(R.string.selected_items), getRootActivity().getSelectedItems().size());
        tvSelected.setText(text);
    }

    void showWarningdialog() {
        // The parent activity is used as the dialog's context.
        CustomDialog dialog = new CustomDialog(getParent());
        dialog.setTitle(R.string.warning);
        dialog.setDialogMessage(R.string.selected_cancel_confirm, 0);
        dialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,
                                int which) {
                // Deselects everything the root holds. The root iterates a copy, so passing its
                // own list is allowed.
                getRootActivity().refreshDatas(getRootActivity().getSelectedItems(), false);

                dialog.dismiss();
            }
        });
        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    protected int getMainLayoutID() {
        return R.layout.load_selected_item;
    }

    @Override
    public void refreshData(final MediaItem item, final boolean isSelected) {
        // The arguments are ignored; the whole list is rebuilt from the root.
        refreshDatas();
    }

    @Override
    public void setData(ArrayList data, String type) {
        final ArrayList<MediaItem> newitems = data;
        if (null != newitems) {
            LogCat.d("newitems size = " + newitems.size());
            // An empty list clears every flag but keeps the rows.
            if (newitems.size() == 0) {
                for (int i = 0; i < selecteds.size(); i++) {
                    selecteds.set(i, false);
                }

                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // Existing rows are flagged by whether they appear in newitems, then unseen items are
            // appended flagged true. For example, items [a, b] with newitems [b, c] give flags
            // [false, true], then c is appended to make [a, b, c] with flags [false, true, true].
            int size = items.size();
            for (int i = 0; i < size; i++) {
                MediaItem item = items.get(i);
                if (!contain(newitems, item)) {
                    selecteds.set(i, false);
                } else {
                    selecteds.set(i, true);
                }
            }

            for (int i = 0; i < newitems.size(); i++) {
                MediaItem item = newitems.get(i);
                if (!contain(items, item)) {
                    items.add(item);
                    selecteds.add(true);

                }

            }
            LogCat.d("items size = " + items.size());
            if (null != adapter) {
                adapter.notifyDataSetChanged();
            }
            notifyDataSetChange();
        }
    }

    @Override
    public void refreshDatas(final ArrayList<MediaItem> newitems, final boolean isSelected) {
        refreshDatas();
    }

    private void refreshDatas() {
        // items now shares the root's list object, so later changes the root makes to that list
        // are what the adapter shows.
        items = getRootActivity().getSelectedItems();

        selecteds = new ArrayList<Boolean>();
        for (int i = 0; i < items.size(); i++) {
            selecteds.add(true);
        }
        LogCat.d("items size = " + items.size());
        if (null != adapter) {
            adapter.notifyDataSetChanged();
        }

        notifyDataSetChange();
    }

    private boolean contain(List<MediaItem> items, MediaItem newitem) {
        for (MediaItem item : items) {
            // Matches by logicalpath. A null path never matches anything.
            if (item.logicalpath != null && item.logicalpath.equals(newitem.logicalpath)) {
                return true;
            }
        }
        return false;
    }

    private void addData(MediaItem item) {
        items.add(item);
        selecteds.add(true);
    }

    class SelectedItemsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Row data is read straight from items by position, so getItem and getItemId are not
            // used for it.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ItemHolder holder;

            // Rows are recycled: a new view is inflated only when none is offered, and the holder
            // cached in its tag saves the findViewById calls.
            if (null == convertView) {
                holder = new ItemHolder();
                convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.selected_item, null);
                holder.imageView = (ImageView) convertView.findViewById(R.id.item_image);
                holder.tvName = (TextView) convertView.findViewById(R.id.item_name);
                holder.tvPath = (TextView) convertView.findViewById(R.id.item_path);
                holder.ivSelected = (LinearLayout) convertView.findViewById(R.id.ll_image);
                convertView.setTag(holder);
            } else {
                holder = (ItemHolder) convertView.getTag();
            }

            final MediaItem item = items.get(position);
            holder.tvPath.setText(item.logicalpath);
            File tmp = new File(item.logicalpath);
            holder.tvName.setText(tmp.getName());
            holder.imageView.setTag(item.mediatype);
            // A type icon is set first, so a recycled row never shows the previous item's
            // thumbnail while the new one loads.
            if ("VIDEO".equals(item.mediatype)) {
                holder.imageView.setImageResource(R.drawable.all_file_film);
            } else if ("IMAGE".equals(item.mediatype)) {
                holder.imageView.setImageResource(R.drawable.all_file_picture);
            } else if ("AUDIO".equals(item.mediatype)) {
                holder.imageView.setImageResource(R.drawable.all_file_song);
            } else {
                holder.imageView.setImageResource(R.drawable.all_file_files);
            }

            // Only videos and images get a fetched thumbnail; other types keep their icon.
            if ("VIDEO".equals(item.mediatype) || "IMAGE".equals(item.mediatype)) {
                holder.imageView.setTag(item.mediatype);
                mImageFetcher.loadImage(item.thumbnailencodedurl, holder.imageView);
            }

            holder.ivSelected.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // For AUDIO or FILE the row is dropped here, and the paths of the rows still
                    // flagged are broadcast. Otherwise the root deselects the item and rebuilds
                    // this list through refreshData.
                    if ("AUDIO".equals(type) || "FILE".equals(type)) {
                        // position was captured when the row was bound. notifyDataSetChanged
                        // rebinds the rows so each listener gets its current index.
                        items.remove(position);
                        selecteds.remove(position);
                        notifyDataSetChanged();
                        ArrayList<String> selectList = new ArrayList<String>();
                        for (int i = 0; i < items.size(); i++) {
                            if (selecteds.get(i)) {
                                selectList.add(items.get(i).logicalpath);
                            }
                        }

                        Intent intent = new Intent("com.obmemex.android.uhub.action.RECEIVER");
                        intent.putStringArrayListExtra("com.obmemex.android.selectedfiles", selectList);

                        sendBroadcast(intent);
                    } else {
                        getRootActivity().refreshData(item, false);
                    }

                }
            });
            return convertView;
        }

    }

    // The tab activity sits two levels up: this activity's group, then the tab host.
    IBaseLocal getRootActivity() {
        return (IBaseLocal) getParent().getParent();
    }

    class ItemHolder {
        TextView tvName;
        TextView tvPath;
        LinearLayout ivSelected;
        ImageView imageView;
    }

    @Override
    public void setAvailableSize(long availableSize) {
        this.availableSize = availableSize;
    }

    @Override
    public ArrayList<MediaItem> getSelectedItems() {
        return items;
    }

    @Override
    public boolean checkIfSelectedAll() {
        // True whenever any row is listed, whatever the individual flags are.
        return selecteds != null && selecteds.size() != 0;
    }

}
