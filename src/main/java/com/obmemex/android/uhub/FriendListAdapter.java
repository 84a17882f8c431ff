/*
 * Binds cloud friend items to list rows showing email, nickname and photo. Photos are loaded by
 * AsyncServerTask: the bytes come from a file cache or a thumbnail download, are decoded to a
 * Bitmap, and are then stored in the shared CacheManager map under the item's photopathencodedurl.
 * getView only ever shows the bitmap already in that map, so a photo appears once the row is drawn
 * again after its task has stored it. fetchingList records the URLs whose fetch has started, so
 * repeated getView calls do not start a second download for the same URL.
 */
package com.obmemex.android.uhub;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmemex.android.uhub.model.CloudFriendItem;
import com.obmemex.android.uhub.service.BusinessException;
import com.obmemex.android.uhub.service.CacheManager;
import com.obmemex.android.uhub.service.SpaceService;
import com.obmemex.android.uhub.util.AsyncServerTask;
import com.obmemex.android.uhub.util.FileUtils;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

public class FriendListAdapter extends BaseAdapter {
    private LayoutInflater inflater;

    private List<CloudFriendItem> cloudFriendItems;
    
    /**
     * URLs whose fetch has started. An entry is removed only when a non-null bitmap comes back,
     * and it is shared by all tasks this adapter starts.
     */
    private List<String> fetchingList;
    
    private Context context;
    
    public FriendListAdapter(Context context, List<CloudFriendItem> cloudFriendItems) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.cloudFriendItems = cloudFriendItems;
        this.fetchingList = new ArrayList<String>();
    }
    
    public int getCount() {

        return cloudFriendItems.size();
    }

    public Object getItem(int position) {

        return cloudFriendItems.get(position);
    }

    /**
     * The item id is simply the row position.
     */
    public long getItemId(int postition) {

        return postition;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        final CloudFriendItem cloudFriendItem = cloudFriendItems.get(position);

        ViewHolder viewHolder;

        // While the photo URL is not yet cached, any recycled row is dropped and a fresh one is
        // inflated. Only rows whose photo is cached reuse convertView and its ViewHolder.
        if (!CacheManager.getCacheMap().containsKey(cloudFriendItem.photopathencodedurl)) {
            convertView = null;
        }

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.cloudfriend_list, null);

            viewHolder = new ViewHolder();
            viewHolder.friend_photo_imageView = (ImageView) convertView.findViewById(R.id.friend_photo_imageview);
            viewHolder.friend_nickname_tv = (TextView) convertView.findViewById(R.id.friend_nickname_tv);
            viewHolder.friend_emai_tv = (TextView) convertView.findViewById(R.id.friend_email_tv);

            convertView.setTag(viewHolder);

        } else {

            viewHolder = (ViewHolder) convertView.getTag();
        }
        
        viewHolder.friend_emai_tv.setText(cloudFriendItems.get(position).email);
        viewHolder.friend_nickname_tv.setText(cloudFriendItems.get(position).nickname);
        
        
        // A row with no photo URL gets the default drawable and starts no task.
        if (cloudFriendItem.photopathencodedurl != null && !"".equals(cloudFriendItem.photopathencodedurl)) {
            new AsyncServerTask(context) {
                
                int position;                
                String photopathencodedurl;
    
                @Override
                protected Object doSeverRequest(Object... params) throws BusinessException, SocketException {
                    // The row position and URL come from the execute arguments; the request itself
                    // only uses the URL.
                    this.position = (Integer) params[0];
                    this.photopathencodedurl = (String) params[1];
                    
                    Bitmap bitmap;
                    
                    // A URL already in the list returns null, so this task stores nothing and
                    // leaves the entry for the first task to clear.
                    if(fetchingList.contains(photopathencodedurl)) {
                        // already being fetched by another task
                        bitmap = null;
                    } else {
                        fetchingList.add(photopathencodedurl);
                        // The item id serves as the file name in the local picture cache.
                        byte[] imageData = getImageData(photopathencodedurl, cloudFriendItem.id);
                        bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                    }
                    
                    return bitmap;
                }
    
                @Override
                protected void doSuccess(Object result) {
                    
                    if(result != null) {
                        // The URL is cleared from fetchingList and the bitmap is cached only for a
                        // non-null result.
                        fetchingList.remove(photopathencodedurl);
                        Bitmap bitMap = (Bitmap) result;                    
                        CacheManager.getCacheMap().put(cloudFriendItem.photopathencodedurl, bitMap);
                    }
                }
                
            }.execute(position, cloudFriendItem.photopathencodedurl);
            
            // This reads the cache at the moment getView runs, so the task started just above has
            // not stored its bitmap yet.
            viewHolder.friend_photo_imageView.setImageBitmap((Bitmap) CacheManager.getCacheMap().get(cloudFriendItem.photopathencodedurl));
        } 
        else {
            viewHolder.friend_photo_imageView.setImageResource(R.drawable.artist);
        }
        
        return convertView;
    }
    
    /**
     * Returns the image bytes for a photo. If no cache file exists for filePath, it downloads the
     * thumbnail and saves it under fileName. Otherwise it reads the cached file whole, and falls
     * back to downloading again, without saving, if that read fails.
     */
    public byte[] getImageData(String filePath, String fileName) {
        byte[] imageData = null;

        if (!FileUtils.getInstance().isCacheFileExist(filePath)) {
            imageData = SpaceService.getInstance().downloadThumbnailAlbum(filePath);
            FileUtils.getInstance().saveLPicToCache(fileName, imageData);
        } else {
            try {
                FileInputStream in = new FileInputStream(FileUtils.getInstance().getLPicCacheFile(fileName));
                // The array is sized to the file's channel length, and readFully fills it
                // completely or throws.
                imageData = new byte[(int) in.getChannel().size()];
                new DataInputStream(in).readFully(imageData);
                in.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                imageData = null;
            } catch (IOException e) {
                e.printStackTrace();
                imageData = null;
            }
            // Either caught read error sets imageData to null, which triggers the fresh download.
            if (imageData == null) {
                imageData = SpaceService.getInstance().downloadThumbnailAlbum(filePath);
            }

        }

        return imageData;
    }
}
