/*
 * Loads one image for a path and, when given an ImageView, shows it there. It tries CacheManager's
 * shared bitmap map first, then a local cache file named fileName, and then downloads through
 * SpaceService, saving the bytes to that file before decoding. The view is updated on the
 * handler's thread, and only if its tag still equals fileName, so a recycled view never gets
 * another item's bitmap. After any Exception or OutOfMemoryError the path is still removed from
 * the shared task set.
 */
package com.obmemex.android.uhub;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import com.obmemex.android.uhub.service.CacheManager;
import com.obmemex.android.uhub.service.SpaceService;
import com.obmemex.android.uhub.util.FileUtils;
import com.obmemex.android.uhub.util.LogCat;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

public class ImageThreadPoolExecutor implements Runnable
{
    private String path;
    private Set<String> taskset;
    private Handler handler;
    private ImageView imageView;
    private String validation;
    private byte[] imageData = null ;
    private Bitmap bitMap;
    private String fileName;

    /**
     * Without a view the task only fills the bitmap map and the file cache.
     */
    public ImageThreadPoolExecutor(String p, Handler h, Set<String> k,String validation,String fileName)
    {
        path = p;
        taskset = k;
        this.validation = validation;
        handler = h;
        this.fileName = fileName;
    }


    public ImageThreadPoolExecutor(String p, Handler h, Set<String> k,String validation, ImageView imageView, String fileName) {
        this(p, h, k, validation, fileName);
        this.imageView = imageView;
    }

    @Override
    public void run()
    {
        try {
            // The shared map is keyed by path and is used as-is when it already has an entry.
            if(CacheManager.getCacheMap().containsKey(path)){
                bitMap = (Bitmap) CacheManager.getCacheMap().get(path);
            }

            if(bitMap == null){
                if(!FileUtils.getInstance().isCacheFileExist(path)){
                    // The validation string chooses the request: "gallery" fetches a default
                    // thumbnail, "Jukebox" a size "90" one, "JukeboxAllTracks" a size "35" one,
                    // and any other value fetches the full binary.
                    if(validation.equals("gallery"))imageData = SpaceService.getInstance().downloadThumbnail(path);
                    else if(validation.equals("Jukebox")) imageData = SpaceService.getInstance().downloadThumbnail(path, "90");         //cover art size JukeBox
                    else if(validation.equals("JukeboxAllTracks")) imageData = SpaceService.getInstance().downloadThumbnail(path, "35");    //cover art size JukeBoxAllTracks
                    else imageData = SpaceService.getInstance().downloadBinary(path);
                    FileUtils.getInstance().saveLPicToCache(fileName, imageData);
                    // A download that fails or cannot be decoded ends in an exception that the
                    // catch below absorbs, leaving the view untouched.
                    bitMap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                }else{
                    bitMap = BitmapFactory.decodeStream(new FileInputStream(FileUtils.getInstance().getLPicCacheFile(fileName)));
                }
                CacheManager.getCacheMap().put(path, bitMap);
            }

            if(imageView != null){
                boolean isCantinued = false;
                // The view's tag acts as a claim ticket; if the view has been rebound to another
                // file, the result is only cached and logged.
                if(fileName.equals(imageView.getTag())){
                    isCantinued = true;
                    LogCat.d("fileName = "+fileName);
                }else{
                    LogCat.d("fileName not equals = "+fileName);
                }
                if(isCantinued){
                    // Views may only be touched on the handler's thread; clearing the animation
                    // stops any placeholder animation before the bitmap is set.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setAnimation(null);
                            imageView.setImageBitmap(bitMap);
                        }
                    });
                }

            }else{
                LogCat.d("imageview = null = "+fileName);
            }

            Log.d("ImageThreadPoolExecutor", "ImageThreadPoolExecutor load end:" + path);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        catch(OutOfMemoryError e)
        {
            System.out.println("OutOfMemory");
        }
        // Runs after both catch clauses, so the path leaves the set whether or not loading worked.
        taskset.remove(path);
    }

    /**
     * Also drops the path if the task is collected without run having reached its end.
     */
    protected void finalize() throws Throwable {
        super.finalize();

        taskset.remove(path);
    }


    /**
     * Reads the whole cached file into an array sized to the file length; if the file cannot be
     * opened, null is returned.
     */
    public byte[] getFileByte(String fileName){
        byte [] fileBytes = null;
        File f = FileUtils.getInstance().getLPicCacheFile(fileName);
        try {
            InputStream is = new FileInputStream(f);
            fileBytes = new byte[(int) f.length()];
            is.read(fileBytes);
            is.close();
        } catch (IOException e) {
            Log.w("ExampleHub", "get Cache File Byte faild", e);
        }
        return fileBytes;
    }
}
