/*
 * Shows local media in a grid, either one cell per item (LIST_IMAGE) or one cell per album bucket
 * with a cover thumbnail, name and item count (ALBUM_IMAGE). The caller must call setType and then
 * setPaths or setBuckets before the view is built, because onCreateView and the adapter read type
 * and isSelected. The isSelected array runs parallel to items or buckets and its length is the
 * adapter's count. A toggle is applied first, checked by checkCanUpload, undone if refused, and
 * otherwise reported to the root tab activity, which pushes changes back through refreshData and
 * refreshDatas. Thumbnails come from an ImageFetcher whose cache is set up in onCreate, paused
 * during flings, flushed in onPause and closed in onDestroy.
 */
package com.obmemex.android.uhub;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.obmemex.android.uhub.gallery.ImageCache;
import com.obmemex.android.uhub.gallery.ImageFetcher;
import com.obmemex.android.uhub.model.Item;
import com.obmemex.android.uhub.model.MediaItem;
import com.obmemex.android.uhub.util.FileUtils;
import com.obmemex.android.uhub.util.LogCat;
import com.obmemex.android.uhub.view.XImageView;

import java.util.ArrayList;
import java.util.List;

public class ImageGridFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Casts the hosting activity, so the fragment must be hosted by a LocalImageList or this
     * throws ClassCastException.
     */
    public LocalImageList getLocalImageList() {
        return (LocalImageList) getActivity();
    }

    /**
     * Walks two levels up the activity parent chain to the tab activity, which owns the shared
     * selectedItems list and receives selection changes.
     */
    public LocalImageTabActivity getRootActivity(){
        return (LocalImageTabActivity)getActivity().getParent().getParent();
    }

    public static final String ALBUM_IMAGE="album_image";
    public static final String LIST_IMAGE="list_image";
    /**
     * Number of preview images per album cell; AlbumHolder.imageViews is sized by it and every
     * image loop in getAlbumView is bounded by it.
     */
    private static final int imageNum = 1;
    private String type;
    private LayoutInflater layoutInflater;
    private static final String TAG = "ImageGridFragment";
    private static final String IMAGE_CACHE_DIR = "thumbs";
    private List<MediaItem> items ;

    /**
     * Each inner list is one album, and in album mode its index matches the same index in
     * isSelected.
     */
    private ArrayList<ArrayList<MediaItem>> buckets;
    /**
     * Replaced wholesale by setPaths and setBuckets; getCount returns its length, so it must be
     * set before the grid is bound.
     */
    private boolean[] isSelected ;

    private int mImageThumbSize;
    private int mImageThumbSpacing;
    private ImageAdapter mAdapter;
    private ImageFetcher mImageFetcher;

    /**
     * Empty constructor as per the Fragment documentation
     */
    public ImageGridFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Target thumbnail size and gap, used on first layout to work out how many columns fit.
        mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
        mImageThumbSpacing = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);
        mAdapter = new ImageAdapter(getActivity());
        // The ImageFetcher takes care of loading images into our ImageView children asynchronously
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), IMAGE_CACHE_DIR);
        // Gives the in-memory part of the thumbnail cache a 0.25 share through the cache params.
        cacheParams.setMemCacheSizePercent(0.25f);

        // The fetcher starts at the configured thumbnail size; setItemHeight later resizes it to
        // the real column width.
        mImageFetcher = new ImageFetcher(getActivity(), mImageThumbSize);
        mImageFetcher.setIsThumbs(true);
        mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);


        // Kept for getAlbumView, which inflates recycled cells outside onCreateView.
        layoutInflater =  LayoutInflater.from(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.image_grid_fragment, container, false);
        mGridView = (GridView) v.findViewById(R.id.gridView);
        // type must already be set through setType; if it is null, equals throws here.
        if (type.equals(ALBUM_IMAGE)){
            mGridView.setHorizontalSpacing(5);
            mGridView.setVerticalSpacing(5);

            mGridView.setBackgroundResource(R.drawable.bg);
            mGridView.setSelector(R.drawable.select_backgroup);
        }

        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(this);
        // Scroll callbacks only toggle pausing of background image work; onScroll is left empty.
        mGridView.setOnScrollListener(new GridView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Pause fetcher to ensure smoother scrolling when flinging
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    mImageFetcher.setPauseWork(true);
                } else {
                    mImageFetcher.setPauseWork(false);
                }
            }
            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
        });

     // This listener is used to get the final width of the GridView and then calculate the
        // number of columns and the width of each column. The width of each column is variable
        // as the GridView has stretchMode=columnWidth. The column width is used to set the height
        // of each view so we get nice square thumbnails.
        mGridView.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Runs only while no column count is set, so the sizing happens once; if the
                    // width is still too small for one column it retries on a later layout pass.
                    if (mAdapter.getNumColumns() == 0) {
                        // Example: width 1080, thumb 200, spacing 10 gives 1080 / 210 = 5 columns
                        // by integer division, and a column width of 1080 / 5 - 10 = 206.
                        final int numColumns = (int) Math.floor(
                                mGridView.getWidth() / (mImageThumbSize + mImageThumbSpacing));
                        if (numColumns > 0) {
                            final int columnWidth =
                                    (mGridView.getWidth() / numColumns) - mImageThumbSpacing;
                            mAdapter.setNumColumns(numColumns);
                            mGridView.setNumColumns(numColumns);
                            // setItemHeight also resizes the fetcher and redraws, so existing
                            // cells become squares of the new width.
                            mAdapter.setItemHeight(columnWidth);
                        }
                    }
                }
            });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        LogCat.d( "onResume onResume ");
        // Lets fetcher tasks run again after onPause, and redraws so selection changes made while
        // the fragment was paused show up.
        mImageFetcher.setExitTasksEarly(false);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Tells pending loads to finish early and flushes the cache so work stops while the
        // fragment is not visible.
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the fetcher's cache, so the fetcher must not be used after destroy.
        mImageFetcher.closeCache();
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        if (type.equals(LIST_IMAGE)){
        }else if (type.equals(ALBUM_IMAGE)){
        }
    }


    /**
     * Binds a list cell's selection toggle. The flag is flipped first so checkCanUpload sees the
     * proposed selection. A true result counts as a refusal and flips it back; otherwise the
     * checkbox image is redrawn and the root activity is told.
     */
    private void onImageItemClick(View v,int position){
        final int p = position;
        LogCat.d( "onItem===Click v = ,position = " + position + " " + items.get(position).logicalpath );
        ViewHolder viewHolder = (ViewHolder) v.getTag();
        //for checkbox
        viewHolder.relativeLayout.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                isSelected[position] = !isSelected[position];
                LogCat.d("is selected = "+ isSelected[position]);
                if (checkCanUpload()) {
                    isSelected[p] = !isSelected[p];
                } else {
                    setCheckBoxImage(viewHolder.checkBox, isSelected[p]);
                    getRootActivity().refreshData(items.get(p),isSelected[p]);
                }
                // The bg overlay is visible exactly while the cell is selected, whether or not the
                // toggle was refused.
                viewHolder.bg.setVisibility(isSelected[p]?View.VISIBLE:View.GONE);
                LogCat.d("af is selected = "+ isSelected[position]);
            }
        });


        // Shows the current state at bind time, before any click.
        setCheckBoxImage(viewHolder.checkBox, isSelected[position]);
        viewHolder.bg.setVisibility(isSelected[position]?View.VISIBLE:View.GONE);
    }

    /**
     * Adapter to bind images to a GridView.
     */
    private class ImageAdapter extends BaseAdapter {

        private final Context mContext;
        private int mItemHeight = 0;
        private int mNumColumns = 0;
        private int mActionBarHeight = 0;
        private AbsListView.LayoutParams mImageViewLayoutParams;

        public ImageAdapter(Context context) {
            super();
            mContext = context;
            mImageViewLayoutParams = new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Calculate ActionBar height
            TypedValue tv = new TypedValue();
            // Resolves the theme's action bar size to pixels; if the theme does not define it, the
            // height stays 0.
            if (context.getTheme().resolveAttribute(
                    android.R.attr.actionBarSize, tv, true)) {
                mActionBarHeight = TypedValue.complexToDimensionPixelSize(
                        tv.data, context.getResources().getDisplayMetrics());
            }
        }

        @Override
        public int getCount() {
            // The count follows the selection array, so it equals buckets.size() after setBuckets
            // and the list size or caller's array length after setPaths.
            return isSelected.length;
        }

        @Override
        public Object getItem(int position) {
            // Items are looked up by position straight from items or buckets, so getItem and
            // getItemId carry no data.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        boolean isLoading = false;
        //for alumb
        class AlbumHolder{
            LinearLayout tableLayout;
            TextView albumName,alnumSize;
            CheckBox checkBox;
            /**
             * Sized once by imageNum, so every index below imageNum must be bound when the cell is
             * inflated.
             */
            final ImageView [] imageViews = new ImageView[imageNum];
        }

        @Override
        public View getView(int position, View convertedView, ViewGroup container) {
            View v = null;
            // Chooses the cell layout by the fragment's type string.
            if (type.equals(LIST_IMAGE)){
                v = getImageView(convertedView, position);
            }else if (type.equals(ALBUM_IMAGE)){
                v = getAlbumView(convertedView, position);
            }
            return v;
        }

        /**
         * Sets the item height. Useful for when we know the column width so the height can be set
         * to match.
         *
         * @param height
         */
        public void setItemHeight(int height) {
            // Skips rebuilding the params and redrawing when the height has not changed.
            if (height == mItemHeight) {
                return;
            }
            mItemHeight = height;
            mImageViewLayoutParams =
                    new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mItemHeight);
            // Makes the fetcher decode thumbnails at the actual cell size instead of the
            // configured one.
            mImageFetcher.setImageSize(height);
            notifyDataSetChanged();
        }

        public void setNumColumns(int numColumns) {
            mNumColumns = numColumns;
        }

        public int getNumColumns() {
            return mNumColumns;
        }

        View getAlbumView(View convertedView,int position){
            View v = convertedView;
            AlbumHolder viewHolder ;
            // Inflates and caches a holder in the view's tag only for new cells; recycled cells
            // reuse the holder.
            if (convertedView == null) {
                v = layoutInflater.inflate(R.layout.item_albums,null);
                viewHolder = new AlbumHolder();
                LogCat.d("position = "+position);
                viewHolder.tableLayout = (LinearLayout) v.findViewById(R.id.linearlayout);

                viewHolder.albumName =(TextView) v.findViewById(R.id.album_name);
                viewHolder.alnumSize = (TextView) v.findViewById(R.id.album_nums);
                viewHolder.checkBox = (CheckBox)v.findViewById(R.id.album_selected);

                viewHolder.imageViews[0] = (ImageView)v.findViewById(R.id.album_iamgeview0);

                v.setTag(viewHolder);
            } else {
                viewHolder = (AlbumHolder) v.getTag();
            }

            // The bucket's first item supplies the album name, so every bucket must be non-empty
            // or get(0) throws IndexOutOfBoundsException.
            MediaItem item = buckets.get(position).get(0);
            //bucket_display_name
            viewHolder.albumName.setText(item.bucket_name);
            viewHolder.alnumSize.setText(String.valueOf(buckets.get(position).size()));

            final AlbumHolder holder = viewHolder;

            final int p = position;
            // Flips the album flag, asks checkCanUpload, and on refusal unchecks the box and flips
            // back; otherwise the whole bucket is sent to the root activity.
            viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isSelected[p] = !isSelected[p];
                    if (checkCanUpload()) {
                        holder.checkBox.setChecked(false);
                        isSelected[p] = !isSelected[p];
                    } else {
                        getRootActivity().refreshDatas(buckets.get(p),isSelected[p]);
                    }
                }
            });
            // Recomputed from the root activity's selection on every bind, overwriting the stored
            // flag, so the checkbox follows the shared selection.
            isSelected[p] = albumSelectChecked(buckets.get(p));
            viewHolder.checkBox.setChecked(isSelected[p]);

            // Loads at most imageNum covers. The tag is set to the media type before loadImage so
            // it is in place when the fetcher works on that view.
            final int size = Math.min(buckets.get(p).size(), imageNum);
            for (int i =0;i<size;i++){

                viewHolder.imageViews[i].setTag(buckets.get(p).get(i).mediatype);
                mImageFetcher.loadImage(buckets.get(p).get(i).thumbnailencodedurl, viewHolder.imageViews[i]);

            }
            // Clears preview slots the bucket cannot fill so recycled cells do not keep another
            // album's image.
            for (int i =size;i<imageNum;i++){
                //TODO : to check default image;
                viewHolder.imageViews[i].setImageBitmap(null);
            }

            final float density = getResources().getDisplayMetrics().density;
            // Square previews use the column width stored as item height; this is 0 until the
            // first layout pass has run.
            final int width   = mItemHeight;

            for (int i = 0; i < imageNum; i++) {
                viewHolder.imageViews[i].setLayoutParams(new TableRow.LayoutParams(width, width) );
            }
            final int position_is = position;
            // Tapping the album body, as opposed to its checkbox, opens the bucket through the
            // hosting LocalImageList.
            viewHolder.tableLayout.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    LogCat.d("position = "+ position_is);
                    getLocalImageList().addActivity(buckets.get(position_is));

                }
            });
            return v;
        }

        /**
         * True only when every item of the album appears in the root activity's selection; the
         * first missing item stops the scan.
         */
        boolean albumSelectChecked(ArrayList<MediaItem> item){
            boolean isChecked = true;
            ArrayList<MediaItem> tmpMediaItem = getRootActivity().selectedItems;
            for (MediaItem tmpItem : item){
                if (!isContained(tmpMediaItem,tmpItem)){
                    isChecked = false;
                    break;
                }
            }
            return isChecked;
        }

        /**
         * Matches by logicalpath string equality, not object identity, and stops at the first
         * match.
         */
        boolean isContained(ArrayList<MediaItem> items,MediaItem item){
            boolean isAnd = false;
            for (MediaItem tmp : items){
                if (tmp.logicalpath.equals(item.logicalpath)){
                    isAnd = true;
                    break;
                }
            }

            return isAnd;
        }

        View getImageView(View convertedView ,int position){
            View v = convertedView;

            return v;
        }

    }

    /**
     * List mode: all items start unselected in a new array of the same size.
     */
    public void setPaths(List<MediaItem> paths){
        items = paths;
        isSelected = new boolean[items.size()];
    }

    /**
     * Overrides dispatchMessage, so every message sent to this handler only refreshes the adapter,
     * whatever it carries; it does nothing before onCreate has built the adapter.
     */
    Handler mHandler = new Handler(){
        @Override
        public void dispatchMessage(Message msg) {
            if(mAdapter != null){
                mAdapter.notifyDataSetChanged() ;
            }
        }
    };


    /**
     * With a null array this falls back to a fresh all-false selection; otherwise the caller's
     * array is stored as given, not copied, and its length becomes the adapter count.
     */
    public void setPaths(List<MediaItem> paths ,boolean[] isSelected){
        if (isSelected == null){
           setPaths(paths);
        }
        else {
            items = paths;
            this.isSelected = isSelected;
            if(mAdapter != null){
                mAdapter.notifyDataSetChanged() ;
            }
            for (int i =0;i<isSelected.length;i++){
                if (isSelected[i]){
                    LogCat.d("item.logicalpath Selected = " + isSelected[i]+" position = " + i);
                }
            }

        }

    }

    /**
     * Album mode: every bucket starts unselected.
     */
    public void setBuckets(ArrayList<ArrayList<MediaItem>> bucketList){
        buckets = bucketList;
        isSelected = new boolean[buckets.size()];
        LogCat.d("setBuckets s.size() = "+buckets.size());
    }

    public void setType(String type){
        this.type = type;
    }


    /**
     * List mode updates the flag of the first item whose logicalpath matches and redraws only if
     * it changed. Album mode always redraws, because album checkboxes are recomputed from the root
     * selection in getAlbumView. A null item does nothing.
     */
    public void refreshData(MediaItem item ,boolean selected){

        if(null != item){
            boolean toChange = false;
            if (type.equals(LIST_IMAGE)){
                int length =items.size();
                for(int i=0;i<length;i++){
                    if(items.get(i).logicalpath.equals(item.logicalpath)){
                        if(isSelected[i] != selected){
                            isSelected[i] = selected;
                            toChange = true;
                        }
                        break;
                    }
                }
            }
            if (toChange || type.equals(ALBUM_IMAGE)){
                mAdapter.notifyDataSetChanged();
            }

        }
    }
    /**
     * Stays -1 until setAvailableSize is called, and is passed unchanged to FileUtils.checkUpload.
     */
    private long availableSize = -1;
    public void setAvailableSize(long size){
        availableSize = size;
    }

    /**
     * Bulk form of refreshData, applied only in list mode, where it always redraws. In album mode
     * it does nothing, since the next bind recomputes album state anyway.
     */
    public void refreshDatas(ArrayList<MediaItem> itemList,boolean selected){
        if (type.equals(LIST_IMAGE)){
            for (MediaItem item: itemList){
                int length =items.size();
                for(int i=0;i<length;i++){
                    if(items.get(i).logicalpath.equals(item.logicalpath)){
                        if(isSelected[i] != selected){
                            isSelected[i] = selected;
                        }
                        break;
                    }
                }

            }
            mAdapter.notifyDataSetChanged();
        }
    }



    /**
     * Only the fetcher's memory cache is cleared.
     */
    public void clearCache() {
	mImageFetcher.clearMemoryCache();
}

    GridView mGridView;

    /**
     * State is shown by swapping the background drawable, not through a checked state, so this
     * works on a plain ImageView.
     */
    void setCheckBoxImage(ImageView v,boolean isT){
        v.setBackgroundResource(isT?R.drawable.check_box_on:R.drawable.check_box_off);
    }
    /**
     * Cached in a list cell's tag by onImageItemClick's caller: the thumbnail, the checkbox image,
     * the selection overlay and the clickable area.
     */
    class ViewHolder{
        ImageView imageView,checkBox ,bg;
        RelativeLayout relativeLayout;
        LinearLayout tableLayout;
    }


    /**
     * Wraps one local path in a read-only Item, using the path as both logical path and thumbnail
     * URL. It is handed to ImageViewerActivity through static fields before the start, with index
     * always 0 for the single entry. NEW_TASK lets the intent start from a non-activity context.
     */
    private void showPictrue(String path) {

        Item i = new Item();
        i.accesslevel = "r";
        i.logicalpath = path;
        i.thumbnailencodedurl = path;
        ArrayList<Item> it = new ArrayList<Item>();
        it.add(i);
        ImageViewerActivity.index = it.indexOf(i);
        ImageViewerActivity.itemList = it;
        XImageView.isAllLoaded = true;
        Intent photoIntent = new Intent(getActivity(), ImageViewerActivity.class);
        photoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(photoIntent);
    }

    /**
     * Album mode flattens every selected bucket into one list. List mode picks the selected items.
     * Any other type gives an empty list.
     */
    public ArrayList<MediaItem> getSelectedItems(){
        ArrayList<MediaItem> resultItems = new ArrayList<MediaItem>();
        if (ALBUM_IMAGE.equals(type)){
            for(int i =0;i<isSelected.length;i++){
                if (isSelected[i]){
                    resultItems.addAll(buckets.get(i));
                }
            }
        }else if(LIST_IMAGE.equals(type)){
            for(int i =0;i<items.size();i++){
                if (isSelected[i]){
                    resultItems.add(items.get(i));
                }
            }
        }
        return resultItems;
    }

    /**
     * Collects the current selection, including a toggle just applied by the caller. It then lets
     * FileUtils.checkUpload judge it against availableSize. Callers treat true as a refusal and
     * undo the toggle. Any type other than LIST_IMAGE is handled as album mode.
     */
    boolean checkCanUpload(){
        boolean result;
        ArrayList<MediaItem> tmpItems = new ArrayList<MediaItem>();
        int size;
        if (LIST_IMAGE.equals(type)){
            size = items.size();
            for (int i =0;i<size;i++){
                if (isSelected[i]){
                    tmpItems.add(items.get(i));
                }
            }
        }else{
            size = buckets.size();
            for (int i =0;i<size;i++){
                if (isSelected[i]){
                   tmpItems.addAll(buckets.get(i));
                }
            }
        }
        result = FileUtils.checkUpload(getActivity(),tmpItems,availableSize,0);
        return result;
    }
}
