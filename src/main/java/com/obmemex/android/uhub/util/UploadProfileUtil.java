/*
 * Lets the user replace or remove their profile picture. showProfileChoose offers upload or
 * delete. Upload goes through handlerChooser, which lists camera and image-picker apps and starts
 * the chosen one from the parent activity, while the crop helpers build square crop intents.
 * uploadProfile writes a bitmap to a cache PNG and chains into uploadAction; deleteProfile sends a
 * delete request; either one, on success, calls refreshUIProfile, which reloads
 * SettingTabActivity. Network and file work runs in BlockingServerTask subclasses, and dialogs and
 * launches go through ctx.getParent(), so ctx must be hosted inside a parent activity.
 */
package com.obmemex.android.uhub.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmemex.android.uhub.R;
import com.obmemex.android.uhub.SettingTabActivity;
import com.obmemex.android.uhub.dialog.CustomDialog;
import com.obmemex.android.uhub.model.ActionResult;
import com.obmemex.android.uhub.model.Response;
import com.obmemex.android.uhub.model.UserSummaryResponse;
import com.obmemex.android.uhub.service.BusinessException;
import com.obmemex.android.uhub.service.ResponseContext;
import com.obmemex.android.uhub.service.SpaceService;
import com.obmemex.android.uhub.service.UploadService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

/**
 * when edit my profile click image, will pop choose dialog, choose it will Invoke CUTTING PIC
 * or INVOKE AT photo album.
 *
 */
public class UploadProfileUtil {
	/** request code for the crop activity. */
	public static final int CAPTURE_CODE = 20001;
	/** when choose one photo, return value is data. */
	public static final int IMAGE_CODE = 20002;
	/**
	 * Request code used when the chooser launches a camera app through ACTION_IMAGE_CAPTURE.
	 */
	public static final int PHOTO_PICKED_WITH_DATA = 20003;
	/**
	 * Rows of the chooser dialog; handlerChooser fills this once and reuses it on later calls, so
	 * apps installed afterwards appear only in a new instance.
	 */
	private List<ResolveInfo> list = new ArrayList<ResolveInfo>();
	private List<String> listAvailableAppName = new ArrayList<String>();
	/**
	 * Host activity; dialogs are built on its parent and activities are started from its parent,
	 * so results arrive at the parent's onActivityResult.
	 */
	private Activity ctx;
	/** cutting picture size. */
	static int size65;
	Bitmap bm;
	
	/**
	 * size65 is static, so this write is shared by every instance and by the static
	 * getCropImageIntent(Bitmap); the most recently constructed instance's size wins.
	 */
	public UploadProfileUtil(Activity ctx, int size65) {
		this.ctx = ctx;
		UploadProfileUtil.size65 = size65;
	}
	
	/**
	 * return Intent for CUTTING activity.
	 * @param uri
	 * @return
	 */
	public Intent getCropImageIntent(Uri uri) {
		// Square crop: aspect 1:1 and output size65 by size65 pixels, with the cropped bitmap
		// returned in the result extras because return-data is true.
		Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", true); // without this ,won't have a frame
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", size65);// define the CROP picture width .
        intent.putExtra("outputY", size65); // define the CROP picture height
        intent.putExtra("return-data", true); // if true,when return , need
							  // getParcelableExtra, and is a thumbnail
		return intent;
	}
	
	/**
	 * Started from the parent so the crop result comes back with CAPTURE_CODE to the parent
	 * activity.
	 */
	public void doCropPhotoByUri(Uri uri) {
		Intent intent = getCropImageIntent(uri);
		ctx.getParent().startActivityForResult(intent, CAPTURE_CODE);
	}
	
	public void doCropPhotoByBm(Bitmap bm) {
		Intent intent = getCropImageIntent(bm);
	    ctx.getParent().startActivityForResult(intent, CAPTURE_CODE);
	}
	
	/**
	 * Unlike the Uri variant, the source bitmap is passed as the "data" extra and only a MIME type
	 * is set, with no data Uri.
	 */
	public static Intent getCropImageIntent(Bitmap bm) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setType("image/*");
		intent.putExtra("data", bm);
		intent.putExtra("crop", true);
		// define asptect ratio and output
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// define the CROP picture width
		intent.putExtra("outputX", size65);
		intent.putExtra("outputY", size65);
		intent.putExtra("return-data", true); //if true,when return , need
									  //getParcelableExtra
		return  intent;
	}

	/**
	 * Encodes the bitmap as PNG into memory; PNG is lossless, so the quality value 100 has no
	 * effect on the output.
	 */
	private byte[] bitmap2Bytes(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}
	
	/**
	 * show the dialog that the user can upload or delete profile(s).
	 * @param deleteNeedShow whether the delete option is shown
	 */
	public void showProfileChoose(boolean deleteNeedShow) {
		// The dialog is attached to the parent activity, matching where the later activity
		// launches happen.
		final CustomDialog dialog = new CustomDialog(ctx.getParent());
		dialog.setTitle(R.string.txt_profile_change_choose);
		dialog.setContentView(R.layout.chooseuploadordelete);
		TextView upload = (TextView) dialog.findViewById(R.id.profile_upload);
		View txtDivider = dialog.findViewById(R.id.txtDivider);
		TextView delete = (TextView) dialog.findViewById(R.id.profile_delete);
		upload.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The dialog is cancelled before the app chooser opens so the two dialogs are
                // never shown together.
                dialog.cancel();
                handlerChooser(ctx);
            }
        });
		
		delete.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                dialog.cancel();
                deleteProfile();
            }
        });
		// The divider is made INVISIBLE, keeping its space, while the delete row is GONE and takes
		// no space.
		if (!deleteNeedShow) {
			txtDivider.setVisibility(View.INVISIBLE);
			delete.setVisibility(View.GONE);
		}
		
		dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.cancel();
            }
        });
		dialog.show();
	}
	
	public void handlerChooser(final Activity activity) {
		final PackageManager pm = activity.getPackageManager();
		// Both queries below run only on the first call; their filtered results are appended in
		// order, camera apps first, then image-content apps.
		if (list.isEmpty() && list.size() == 0) {
			Intent takephoto = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			List<ResolveInfo> resolveInfos = pm.queryIntentActivities(takephoto, PackageManager.MATCH_DEFAULT_ONLY);
			for (int i = 0, size = resolveInfos.size(); i < size; i++) {
				ResolveInfo rf = resolveInfos.get(i);
				// Packages whose names contain any of the four substrings are skipped; the same
				// test is repeated for the second query.
				String packname = rf.activityInfo.packageName;
				// Should be exception for voice recorder
				if (!packname.contains("soundrecorder") && !packname.contains("contacts")
						&& !packname.contains("fallback") && !packname.contains("voicerecorder")) {
					list.add(rf);
					listAvailableAppName.add(rf.activityInfo.packageName);
				}
			}
		
			// An app that answers both this intent and the capture intent passes both loops and
			// appears twice in the list, since duplicates are not removed.
			Intent getcontent = new Intent(Intent.ACTION_GET_CONTENT); 
			getcontent.setType("image/*");
			resolveInfos = pm.queryIntentActivities(getcontent, PackageManager.MATCH_DEFAULT_ONLY);
			for (int i = 0, size = resolveInfos.size(); i < size; i++) {
				ResolveInfo rf = resolveInfos.get(i);
				String packname = rf.activityInfo.packageName;
				// Should be exception for voice recorder
				if (!packname.contains("soundrecorder") && !packname.contains("contacts")
						&& !packname.contains("fallback") && !packname.contains("voicerecorder")) {
					list.add(rf);
					listAvailableAppName.add(rf.activityInfo.packageName);
				}
			}
		}
		// Each row shows the activity's icon and application label; a row whose package name
		// contains this app's own package gets the sdcard_lable text instead.
		BaseAdapter chooseAdapter = new BaseAdapter() {

			@Override
			public View getView(final int position, View convertView, ViewGroup arg2) {
				if (convertView == null) {
					convertView = activity.getLayoutInflater().inflate(R.layout.chooser, arg2, false);
				}
				
				try {
					((ImageView) convertView.findViewById(R.id.chooser_icon))
						.setImageDrawable(list.get(position).loadIcon(pm));
					((TextView) convertView.findViewById(R.id.chooser_text))
						.setText(pm.getApplicationLabel(list.get(position).activityInfo.applicationInfo));
					if (list.get(position).activityInfo.packageName.contains(activity.getPackageName())) {
						((TextView) convertView.findViewById(R.id.chooser_text)).setText(R.string.sdcard_lable);
					}
				} catch (Exception e) {
					// A failure loading an icon or label is only printed, leaving the row partly
					// filled rather than failing the list.
					e.printStackTrace();
				}
				
				return convertView;
			}
			
			@Override
			public long getItemId(int position) {
				return position;
			}
			
			@Override
			public Object getItem(int position) {
				return list.get(position);
			}
			
			@Override
			public int getCount() {
				int cont = list.size();
				return cont;
			}
		};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.please_choose);
		builder.setAdapter(chooseAdapter, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialogInterface, int position) {
				ResolveInfo resolveInfo = list.get(position);
				String packageName = resolveInfo.activityInfo.packageName;
				Intent intent = new Intent();
				if (resolveInfo.activityInfo.packageName.contains("camera")) {
					intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
					dialogInterface.cancel();
					activity.getParent().startActivityForResult(intent, UploadProfileUtil.PHOTO_PICKED_WITH_DATA);
				} else {
					intent.setAction(Intent.ACTION_GET_CONTENT);
					intent.setType("*/*");
					intent.setClassName(packageName, resolveInfo.activityInfo.name);
					dialogInterface.cancel();
					activity.getParent().startActivityForResult(intent, UploadProfileUtil.IMAGE_CODE);
				}
			}
		});
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	public void uploadProfile(final Bitmap bitmap) {
		// The first task only writes the file; its doSuccess chains the upload, and a null file
		// ends the flow with no dialog.
		new BlockingServerTask(ctx) {
			
			@Override
			protected void doSuccess(Object object) {
				if (object != null) {
	                File file = (File) object;
					uploadAction(file);
				}
			}
			
			@Override
			protected Object doSeverRequest(Object... params) throws BusinessException, SocketException {
				// The fixed name means each upload reuses the same cache file.
				File file = bitmap2File(bitmap, "profile_name.png");
				
				return file;
			}
		}.execute();
	}
	
	public void deleteProfile() {
		// Only resultcode 0 triggers a refresh; any other code ends silently with no message to
		// the user.
		new BlockingServerTask(ctx) {
			
			@Override
			protected void doSuccess(Object object) {
				if (object != null) {
					ResponseContext<Response> respCtx = (ResponseContext<Response>) object;
				    if (respCtx.resp.actionresult.resultcode == 0) {
				    	refreshUIProfile();
				    }
				}
			}
			
			@Override
			protected Object doSeverRequest(Object... params) throws BusinessException, SocketException {
			    return SendRequestUtil.sendForDeleteProfile();
			}
		}.execute();
	}
	
	public void uploadAction(final File file) {
		new BlockingServerTask(ctx) {
			
			@Override
			protected void doSuccess(Object object) {
				if (object != null) {
	                ActionResult ar = (ActionResult) object;
	                // A resultcode other than 0 shows the failure dialog. A null result, which
	                // happens when the upload throws IOException, also shows the failure dialog.
	                if (ar.resultcode != 0) {
	                    showFailedDialog();
	                } else {
	                	refreshUIProfile();
					}
				} else {
					showFailedDialog();
				}
			}
			
			@Override
			protected void doFailed(Object object) {
				// Both a failed task and an unsuccessful result lead to the same failure dialog.
				showFailedDialog();
			}
			
			@Override
			protected Object doSeverRequest(Object... params) throws BusinessException, SocketException {
				// Stays null if the upload throws IOException, which doSuccess treats as failure.
				ActionResult ar = null;
				
				try {
		            UploadService uploadService = new UploadService(file, "", ctx);
		            uploadService.uploadProfile();

		            // The outcome is read from the service's actionResult field after
		            // uploadProfile returns.
		            ar = uploadService.actionResult;
		        } catch (IOException e) {
		            e.printStackTrace();
		        }
				
				return ar;
			}
		}.execute();
	}
	public void refreshUIProfile(){
	    
	    // Fetches the user summary again; only resultcode 0 restarts the settings screen,
	    // otherwise the current screen stays as it is.
	    new BlockingServerTask(ctx){
	        @Override
            protected void doSuccess(Object object) {
	            if(object!=null){
	             //refresh
	              UserSummaryResponse response = (UserSummaryResponse) object;
	              if (response.actionresult.resultcode == 0) {
	                // The new SettingTabActivity is started before ctx is finished, so the finish
	                // does not leave a gap with no screen.
	                Intent intent = new Intent(ctx,SettingTabActivity.class);
	                ctx.startActivity(intent);
	                UploadProfileUtil.this.ctx.finish();
                }
	            }
	        }
	        
            @Override
            protected Object doSeverRequest(Object... arg0) throws BusinessException, SocketException {
                return SpaceService.getInstance().fetchUserSummary();
            }
	    }.execute();
	}
	
	/**
	 * Writes the bitmap as PNG at quality 90 into a cache file; exceptions are printed, the stream
	 * is closed in finally, and whatever fileObj holds at that point is returned.
	 */
	private File bitmap2File(final Bitmap bitmap, final String fileName) {
		File fileObj = null;
		OutputStream os = null;
		
		try {
			fileObj = FileUtils.getInstance().getCacheFile(fileName);
			os = new FileOutputStream(fileObj);
			bitmap.compress(Bitmap.CompressFormat.PNG, 90, os);
			os.flush();
		} catch (FileNotFoundException fnfe) {
			fnfe.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (os != null) os.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
		return fileObj;
	}
	
	private void showFailedDialog() {
		// Built on the parent activity like the other dialogs; the confirm button only dismisses
		// it.
		CustomDialog dialog = new CustomDialog(ctx.getParent());
		dialog.setTitle(R.string.txt_upload_failed);
		dialog.setDialogMessage(R.string.txt_u_p_failed_msg, 0);
		dialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
		dialog.show();
	}
}
