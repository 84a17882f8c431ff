/*
 * Runs the upload-picking flow for a host activity. handlerChooser fetches the user's summary on a
 * background task and, when free space (quota minus usage) is not negative, shows a dialog of five
 * upload sources. Three rows open local picker activities and pass them the target path and the
 * free space; the photo and video rows launch capture with a timestamped output file recorded in
 * tempFileList. The host forwards its activity results to handlerActivityResult, which turns a
 * capture, a single picked URI or a multi-select list into a file list and opens
 * FileUploadInfoActivity. Picker rows read the destPath field when tapped, while the result
 * handler takes its target path as a parameter.
 */
package com.obmemex.android.uhub.service;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obmemex.android.uhub.FileUploadInfoActivity;
import com.obmemex.android.uhub.LocalAudioTabActivity;
import com.obmemex.android.uhub.LocalImageTabActivity;
import com.obmemex.android.uhub.R;
import com.obmemex.android.uhub.SelectUploadFilesActivity;
import com.obmemex.android.uhub.model.UserSummaryResponse;
import com.obmemex.android.uhub.util.BlockingServerTask;
import com.obmemex.android.uhub.util.LogCat;
import com.obmemex.android.uhub.util.ToastUtil;

import java.io.File;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 文件選擇返回2的service
 */
public class ChooserService {
    /**
     * Holds the most recently resolved path; both the capture branch and the single-selection
     * branch of handlerActivityResult overwrite it.
     */
    private String filePath;//記住文件路徑
    private Activity activity;
    /**
     * handlerActivityResult only parses a selection result whose request code equals this value,
     * so the picker must be started for result with 1.
     */
    private int m_resultcode=1;//記住uploadfile按鈕觸發動作
    private List<ResolveInfo> list=new ArrayList<ResolveInfo>();//applist
    private List<String> listAvailableAppName = new ArrayList<String>();//安裝的所有應用的名字
    private String selectedMimeType = "*/*";//uhub client 選定到的 類型
    private static final long SIZE = 20971520;
    /**
     * Output paths added by buildFileName in launch order; the result handler reads only the last
     * entry, and nothing in this class removes entries.
     */
    private List<String> tempFileList = new ArrayList<String>();
    private static int test = 0;
    /**
     * Photo and video capture share this request code, so the handler cannot tell them apart and
     * relies on the last recorded path instead.
     */
    private int cameraVideoResultcode=102;//调用拍照和视频的返回码
    
    /**
     * Set through setDestPath and read when a picker row is tapped; handlerActivityResult uses its
     * own parameter of the same name, which shadows this field.
     */
    private String destPath = null;
    /**
     * 呼叫的activity
     * @param _activity
     */
    public ChooserService(Activity _activity){
        this.activity=_activity;
    }

    /**
     * 回返結果handle
     * @param requestCode 触发动作 int
     * @param resultCode 返回状态 int
     * @param data 返回data 对象
     * @param chooserService 用于调用方法
     * @param destPath 上传目标路径
     */
    public void handlerActivityResult(int requestCode,int resultCode,Intent data,ChooserService chooserService, String destPath){
        // This check ignores resultCode and data: if the last recorded capture file exists on disk
        // it is uploaded, and if no file was written nothing is launched.
        if (requestCode == cameraVideoResultcode && tempFileList.size() > 0) {// 相机与视频拍照返回值
        	File file = new File(tempFileList.get(tempFileList.size() - 1));
			if (file.exists()) {// 文件生成
				filePath = file.getPath();
				
		        ArrayList<String> fileArray = new ArrayList<String>();
		        fileArray.add(filePath);
		        Intent handIntent=new Intent();
		        handIntent.setClass(activity,FileUploadInfoActivity.class);
		        // This is the same extra key that a multi-select result arrives under, so
		        // FileUploadInfoActivity receives one list format from every path.
		        handIntent.putStringArrayListExtra("com.obmemex.android.selectedfiles", fileArray);
		        // The path extra is added only when a target was given; without it the extra is
		        // absent rather than null.
		        if (destPath != null) {
		        	handIntent.putExtra("path", destPath);
				}
		        activity.startActivity(handIntent);
			}
		}
        // Only the selection request (code 1) with RESULT_OK and non-null data goes further; a
        // capture result with code 102 stops here.
        if(data!=null&&resultCode==Activity.RESULT_OK){
            //選取單個文件返回值
            if(requestCode==m_resultcode ){//判断requestCode==1 和resultCode==RESULT_OK類型 ，enter
            	// The selected-files extra marks a multi-select result; without it the single URI
            	// in getData is used.
            	if (!data.hasExtra("com.obmemex.android.selectedfiles")) {// 非多選
            		Uri uri = data.getData();
                    String uri_string = data.getDataString();
                    
                    Log.d("PCCW_uHub", "data.getType() = " + data.getType());
                    Log.d("PCCW_uHub", "URI = "+data.toString());
                    
                    if(uri_string.toLowerCase().startsWith("content://")){//判断是不是"content://"開頭臨時路徑
                        // Resolution goes through the chooserService argument, not this instance;
                        // the media-store lookup may return null.
                        this.filePath=chooserService.startWithContent(uri);//传递uri返回文件路徑
                    }else if(uri_string.toLowerCase().startsWith("file://")){//判断是不是"file://"開頭臨時路徑
                        // The string is decoded first so escapes such as %20 become spaces before
                        // the seven-character scheme is cut off.
                        this.filePath=chooserService.startWithFile(Uri.decode(uri_string));//传递uri返回文件路徑
                        
                    }else if(uri_string.toLowerCase().startsWith("file:/")){//判断是不是"file:/"開頭臨時路徑
                        // String.replace removes every occurrence of "file:/" in the string, not
                        // only the leading one.
                        this.filePath=uri_string.replace("file:/", "");//传递uri返回文件路徑
                    }
                    else{
                    	// For any other scheme a toast is shown and the method returns without
                    	// launching anything.
                    	Toast.makeText(activity, R.string.allfilesactivity_toast2, Toast.LENGTH_LONG).show();
                    	return;
                    }
                    
                    LogCat.d("filePath = " + filePath);
                    //文件路徑不為空則上傳
                    if(StringUtils.isNotBlank(this.filePath)){
                    	ArrayList<String> fileArray = new ArrayList<String>();
				        fileArray.add(filePath);
                    	Intent handIntent=new Intent();
                        handIntent.setClass(activity,FileUploadInfoActivity.class);
                        handIntent.putStringArrayListExtra("com.obmemex.android.selectedfiles", fileArray);
                        if (destPath != null) {
                        	handIntent.putExtra("path", destPath);
						}
                        this.activity.startActivity(handIntent);
                    }else{
                        // Reached when the path is null or blank, for example when
                        // startWithContent finds no DATA row.
                        Toast.makeText(activity, R.string.allfilesactivity_toast5, Toast.LENGTH_LONG).show();
                    }
            	} else {// 多選
            		ArrayList<String> fileArray = data.getStringArrayListExtra("com.obmemex.android.selectedfiles");
            		// An empty selection list shows the same toast as an unresolved single file.
            		if (fileArray.size() > 0) {// 文件不為空
						Intent handIntent=new Intent();
                        handIntent.setClass(activity,FileUploadInfoActivity.class);
                        handIntent.putStringArrayListExtra("com.obmemex.android.selectedfiles", fileArray);
                        if (destPath != null) {
                        	handIntent.putExtra("path", destPath);
						}
                        this.activity.startActivity(handIntent);
					} else {
						Toast.makeText(activity, R.string.allfilesactivity_toast5, Toast.LENGTH_LONG).show();
					}
				}
            }
        
        }
        
    }

    public void setDestPath(String path) {
    	this.destPath = path;
    }
    
    /**
     * The server call runs in doSeverRequest and its long result is handed to doSuccess.
     */
    private void availableCheck() {
		new BlockingServerTask(activity){

			@Override
			protected void doSuccess(Object result) {
				// Example: quota 100 and usage 40 give 60, so the dialog opens; usage 120 gives
				// -20, so the upload_error toast is shown instead.
				if((Long)result >= 0){
					chooseUploadMethod((Long)result);
				}else{
					ToastUtil.textToastShowLong(activity, R.string.upload_error);
				}
			}

			@Override
			protected Object doSeverRequest(Object... params) throws BusinessException,
					SocketException {
				UserSummaryResponse response = SpaceService.getInstance().fetchUserSummary();
				// Usage arrives as text and is parsed with Long.parseLong, which throws
				// NumberFormatException on non-numeric text.
				long availableSize =  (long) response.userclass.storagequota -Long.parseLong( response.user.storageusage);
				LogCat.d("availableSize = " + availableSize);
				return availableSize;
			}

			@Override
			protected void doFailed(Object result) {
				
			}
			
		}.execute();
	}
    /**
     * 上传方式选择
     * @param availableSize 
     */
    private void chooseUploadMethod(final long availableSize) {
    	// The dialog is built only when the activity is not embedded as a child; otherwise this
    	// method does nothing.
    	if (!activity.isChild()) {
    		final Dialog dialog = new Dialog(activity, R.style.CustomDialog);
        	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        	dialog.setContentView(R.layout.dialog_list_style);
        	dialog.getWindow().setGravity(Gravity.CENTER);
        	final TextView dialogTitleView = (TextView)dialog.findViewById(R.id.dialogTitle);
        	final ListView listView = (ListView)dialog.findViewById(R.id.sortbylist);
        	final Button cancelView = (Button)dialog.findViewById(R.id.cancelBtn);
        	dialogTitleView.setText(R.string.uloading);
        	// With the cancel button hidden, tapping a row dismisses the dialog.
        	cancelView.setVisibility(View.GONE);
        	
        	// iconids and stringids are parallel five-entry arrays, while classs has only three
        	// entries, so rows 3 and 4 must stay the capture rows; getCount follows
        	// stringids.length.
        	final int[] iconids = new int[]{
        			R.drawable.upload_media, 
        			R.drawable.upload_music, 
        			R.drawable.upload_multiple_files, 
        			R.drawable.icon_upload_take_photo_v2,
        			R.drawable.icon_upload_take_video
        	};
        	final int[] stringids = new int[]{
        			R.string.upload_media, 
        			R.string.upload_music, 
        			R.string.upload_multiple_files, 
        			R.string.upload_camera_files,
        			R.string.upload_video_files
        	};
        	final Class[] classs = new Class[]{
        			LocalImageTabActivity.class, 
        			LocalAudioTabActivity.class, 
        			SelectUploadFilesActivity.class
        	};
        	BaseAdapter adapter = new BaseAdapter() {
    			
    			@Override
    			public View getView(final int position, View convertView, ViewGroup parent) {
    				// A fresh row is inflated on every call instead of reusing convertView, so
    				// each row view carries the listener for its own position.
    				convertView = LayoutInflater.from(activity).inflate(R.layout.item_file_select, null);
    				ImageView imageView = (ImageView)convertView.findViewById(R.id.context_menu_icon);
    				TextView textView = (TextView)convertView.findViewById(R.id.menu_title);
    				imageView.setImageResource(iconids[position]);
    				textView.setText(stringids[position]);
    				// With five icons, position 3 is photo capture, 4 is video capture, and 0 to 2
    				// index classs.
    				if (position == iconids.length - 2) {
						convertView.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
									Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); //"android.media.action.IMAGE_CAPTURE"
									// buildFileName records the path before the camera starts, so
									// the result handler later finds it as the last tempFileList
									// entry.
									intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(new File(buildFileName("camera")))); 
									activity.startActivityForResult(intent,cameraVideoResultcode);// 将用户创建的文件传出
									dialog.dismiss();
							}
						});
					} else if (position == iconids.length - 1) {
						convertView.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
									Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE); //"android.media.action.VIDEO_CAPTURE"
									intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(buildFileName("video"))));
									activity.startActivityForResult(intent, cameraVideoResultcode);// 将用户创建的文件传出
									dialog.dismiss();
							}
						});
					} else {
						convertView.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// The picker receives the target path as upload_orgpath and the
								// free bytes from availableCheck as upload_avail.
								Intent i = new Intent(activity, classs[position]);
								LogCat.d("choose destPath = " + destPath + " " + classs[position]);
								i.putExtra("upload_orgpath", destPath);
								i.putExtra("upload_avail", availableSize);
								activity.startActivity(i);
								dialog.dismiss();
						   }
						});
					}
    				return convertView;
    			}

    			// Builds a path such as uHub/uHub_cache/IMG_yyyyMMdd_HHmmss.jpg under external
    			// storage, creating the folder first. The timestamp goes down to the second, so
    			// two captures in the same second get the same name. Any type other than camera or
    			// video returns null.
    			public String buildFileName(String type) {
    				Date now = new Date();
					SimpleDateFormat formater = new SimpleDateFormat("yyyyMMdd_HHmmss");
					String SDCARD = Environment.getExternalStorageDirectory() + "/";

					String basePath = SDCARD +"uHub/uHub_cache/";
					File dir = new File(basePath);
					dir.mkdirs();

					String fileName = null;
					if ("camera".equals(type)) {
						fileName = basePath + "IMG_" + formater.format(now) + ".jpg";
						tempFileList.add(fileName);// 保存添加的文件路径，用于数据返回后提取
					} else if("video".equals(type)){
						fileName = basePath + "VID_"+ formater.format(now) + ".mp4";
						tempFileList.add(fileName);// 保存添加的文件路径，用于数据返回后提取
					}
					return fileName;
				}
				
				@Override
    			public long getItemId(int position) {
    				// The adapter supplies no ids or items; taps are handled by the listeners set
    				// in getView.
    				return 0;
    			}
    			
    			@Override
    			public Object getItem(int position) {
    				return null;
    			}
    			
    			@Override
    			public int getCount() {
    				return stringids.length;
    			}
    		};
    		listView.setAdapter(adapter);
        	dialog.show();
		}
	}

	/**
     * 方法：开始逻辑
     */
    public void handlerChooser(){
    	// Entry point: the dialog appears only after the background quota check succeeds.
    	availableCheck();
    }

    public void typeChooser(){
    }



    /**
     * 返回结果文件路径解析 ->B
     * @param uri_string data.getString()获取到的值,
     * @return 文件逻辑路径
     */
   public String startWithFile(String uri_string){
       String logicpath=uri_string.substring(7);
       return logicpath;
   }

    /**
     * 返回结果文件路径解析 ->C
     * @param uri data.getData()
     * @return 文件逻辑路径
     */
   public String startWithContent(Uri uri){
       // MIME_TYPE is requested, but only the DATA column (index 0) is used for the path.
       String[] proj = {MediaStore.Images.Media.DATA,MediaStore.Images.Media.MIME_TYPE};
       // managedQuery ties the cursor to the activity's lifecycle. Only the DATA column is read;
       // with no such column or no row, null is returned.
       Cursor cursor = activity.managedQuery(uri, proj, null, null, null);
       if (cursor == null) {
           return null;
       }
       int data_index =cursor.getColumnIndex(proj[0]);
       if (data_index < 0 || !cursor.moveToFirst()) {
           return null;
       }
       String localpath=cursor.getString(data_index);
       return localpath;
   }
  
   
}
