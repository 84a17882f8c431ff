/*
 * Uploads one file to the server through SpaceService and reports each outcome by broadcasting an
 * intent with a fixed action. The chunked method sends 24 KB parts from a given part number to the
 * last one. It saves each accepted part number in UploadDBHandle so the upload can be restarted
 * from there, and it stops at the first rejected or failed part. The whole-file methods send
 * everything in one call; the instance one broadcasts the result and the static one only prints
 * errors.
 */
package com.obmemex.android.uhub.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.obmemex.android.common.http.UploadProgressCallback;
import com.obmemex.android.common.http.UploadProgressCallbackImpl;
import com.obmemex.android.uhub.model.Response;
import com.obmemex.android.uhub.util.UploadUtils;

import java.io.File;

public class UploadFile {
	
	public void uploadFileMethod(File file, String path, int currentpartno, long id, Context mcontext) {
		// begin upload file to server
		String orgpath = file.getPath();
		String fileName = file.getName();
		long fileSize = file.length();
		// totalpart comes from UploadUtils and bounds the loop below; parts are numbered from 1.
		int totalpart = UploadUtils.UploadUtilsEnum.UPLOAD.getInstance().calculateTotalpart(fileSize);
		
		int myCurrentPartNO = currentpartno;
		
		while(myCurrentPartNO <= totalpart){
			// A new callback for each part, so the m_sentByteLength read below belongs to this
			// part's request.
			UploadProgressCallbackImpl my = new UploadProgressCallbackImpl() {
				public Object onProgressUpdate(long sentByteLength) {
					m_sentByteLength = sentByteLength;
					return null;
				}
			};
			// parts are 24 KB each, the offset is 1-based
			long mfileOffset = 1024*24L*(myCurrentPartNO - 1) + 1;
							
			Response response = null;
			try {
				long ability = 0;
				// Bytes sent in this part: 24576 for every part but the last, which takes the
				// remainder. For example, a 60000-byte file in 3 parts sends 24576, 24576 and
				// 10848.
				if(myCurrentPartNO!= totalpart){
					ability = 24*1024;
				} else {
					ability = fileSize - 24*1024L*(myCurrentPartNO - 1);
				}
				
				response = SpaceService.getInstance().uploadFile(fileName, path, fileSize, orgpath,myCurrentPartNO, totalpart, mfileOffset, ability,my);
				if (response.actionresult.isSuccess()) {
					UploadDBHandle myuploadDB =  new UploadDBHandle(mcontext).getInstance();
					// Progress is saved before the broadcast, so a later restart knows this part
					// was accepted.
					myuploadDB.updateData(id, myCurrentPartNO);
					Intent i = new Intent("com.obmemex.android.uhub.AllUploadsActivity.action");
 					i.putExtra("upload_id", String.valueOf(id));
					i.putExtra("upload_filename", fileName);
					i.putExtra("upload_filesize", String.valueOf(fileSize));
					i.putExtra("upload_orgpath", orgpath);
					// Bytes of earlier parts plus this part's sent count, times 100, divided by
					// the file size and truncated. Part 2 of a 60000-byte file with 24576 sent
					// gives 4915200 / 60000 = 81.
					int Mygetpercentage = (int) (((my.m_sentByteLength + ((myCurrentPartNO -1)*24*1024L))*100)/fileSize);
					i.putExtra("upload_percent", String.valueOf(String.valueOf(Mygetpercentage)+ "%"));
					// All extras are strings; upload_id lets a receiver match the broadcast to the
					// database row.
					mcontext.sendBroadcast(i);
					myCurrentPartNO++;
				}else{
					// On rejection partno keeps the last accepted part, and the loop ends without
					// trying the remaining parts.
					Log.d("PCCW_uHub", "response.actionresult.message = " +response.actionresult.message );
					Intent i = new Intent("com.obmemex.android.uhub.AllUploadsActivity.action");
					i.putExtra("error_message", fileName + " : " + response.actionresult.message);
					mcontext.sendBroadcast(i);
					break;
				}
				
			} catch (Exception e) {
				// Any exception ends the loop like a rejection, but the text goes under
				// exception_message instead of error_message.
				e.printStackTrace();					
				Intent i = new Intent("com.obmemex.android.uhub.AllUploadsActivity.action");
				i.putExtra("exception_message", fileName + " : " + e.getMessage());
				mcontext.sendBroadcast(i);
				break;
			}
		}
	}
	
	
	/**
	 * Sends the whole file in one call and broadcasts with the same extras as the chunked path,
	 * but writes nothing to the database for id.
	 */
	public void uploadWholeFileMethod(File file, String path, long id, Context mcontext) {
		// begin upload file to server
		UploadProgressCallbackImpl callback = new UploadProgressCallbackImpl() {
			public Object onProgressUpdate(long sentByteLength) {
				m_sentByteLength = sentByteLength;
				return null;
			}
		};
		String orgpath = file.getPath();
		String filename = file.getName();
		long fileSize = file.length();
		
		Response response = null;
		try {
			response = SpaceService.getInstance().uploadFile(filename, path, fileSize, orgpath,mcontext);
			if (response.actionresult.isSuccess()) {
				Intent i = new Intent("com.obmemex.android.uhub.AllUploadsActivity.action");
				i.putExtra("upload_id", String.valueOf(id));
				i.putExtra("upload_filename", filename);
				i.putExtra("upload_filesize", String.valueOf(fileSize));
				i.putExtra("upload_orgpath", orgpath);
				int Mygetpercentage = (int) ((callback.m_sentByteLength*100)/fileSize); 
				i.putExtra("upload_percent", String.valueOf(String.valueOf(Mygetpercentage)+ "%"));
				mcontext.sendBroadcast(i);
			}else{
				Log.d("PCCW_uHub", "response.actionresult.message = " +response.actionresult.message );
				Intent i = new Intent("com.obmemex.android.uhub.AllUploadsActivity.action");
				i.putExtra("error_message", filename + " : " + response.actionresult.message);
				mcontext.sendBroadcast(i);
			}
			
		} catch (Exception e) {
			e.printStackTrace();					
			Intent i = new Intent("com.obmemex.android.uhub.AllUploadsActivity.action");
			i.putExtra("exception_message", filename + " : " + e.getMessage());
			mcontext.sendBroadcast(i);
		}	
	}
	
	/**
	 * Sends the whole file with no broadcast; only BusinessException is caught and printed, so the
	 * caller gets no result and other runtime exceptions reach it.
	 */
	public static void uploadWholeFileMethod(File file, String path, Context mcontext) {
		// begin upload file to server
		final String orgpath = file.getPath();
		final String filename = file.getName();
		final long fileSize = file.length();
		
		UploadProgressCallback callback = new UploadProgressCallback() {
			public Object onProgressUpdate(long sentByteLength) {
				String result = String.valueOf((int) (sentByteLength * 100 / fileSize)) + "%";
				return result;
			}
		};
		
		try {
			SpaceService.getInstance().uploadFile(filename, path, fileSize, orgpath,mcontext);
		} catch (BusinessException e) {
			e.printStackTrace();					
		}	
	}
	
}
