/*
 * Asks the server for the maximum upload file size by posting act=uploaditemfilesizemax with the
 * session and reading the reply through the shared XmlUtilResponseXmlHandlerCreator handler. The
 * query runs only when the instance was created with that same type string. In every other case,
 * and on any failure, it returns 0, and a failure also shows an alert dialog.
 */
package com.obmemex.android.uhub.service;

import android.app.AlertDialog;
import android.content.Context;

import com.obmemex.android.common.xml.RootElement;
import com.obmemex.android.uhub.R;
import com.obmemex.android.uhub.model.UploadItemFileSize;

import java.util.ArrayList;

public class XmlUtilResponseService {
	
	private Context ctx;
	private String instanceType;
	private AlertDialog alertDialog;
	
	public XmlUtilResponseService(String instanceType,
			Context ctx) {
		this.ctx = ctx;
		
		
		// Any other type leaves instanceType null, which makes getUploadItemFileSizeMax return 0
		// without a request.
		if("uploaditemfilesizemax".equals(instanceType)){
			this.instanceType = instanceType;
		}
	}
	
	public long getUploadItemFileSizeMax() {
		long result = 0;
		if ("uploaditemfilesizemax".equals(instanceType)) {
			// create a request
			ArrayList<Object> params = new ArrayList<Object>(20);
			params.add("act");
			params.add("uploaditemfilesizemax");

			// setup return values
			ResponseContext<UploadItemFileSize> respCtx = new ResponseContext<UploadItemFileSize>(
					new UploadItemFileSize());

			RootElement.Handler h = (RootElement.Handler) XmlUtilResponseXmlHandlerCreator.instance.root
					.getContentHandler();
			// The handler belongs to the shared creator, so its context is pointed at this call's
			// respCtx right before sending.
			h.ctx = respCtx;
			try {
				SpaceService.getInstance().sendRequestWithSid(h, "post", SpaceService.BASE_URL, params);
				result = respCtx.resp.uploaditemfilesizemax;
			} catch (Exception e) {
				e.printStackTrace();
				// The dialog gets a title but an empty message.
				showAlertDialog(ctx.getResources().getString(R.string.async_service_task_service_title), "");
			}
		}
		return result;
	}
	
	protected void showAlertDialog(String titleString, String msgString) {
		try {
			// Created once per instance and reused, cancelled before being shown again; any
			// exception while showing it is ignored.
			if (alertDialog == null) {
				alertDialog = new AlertDialog.Builder(ctx).setCancelable(true)
						.create();
			} else
				alertDialog.cancel();
			alertDialog.setTitle(titleString);
			alertDialog.setMessage(msgString);
			alertDialog.show();
		} catch (Exception e) {

		}

	}
	
	/**
	 * Returns a new instance on each call; nothing is cached.
	 */
	public static XmlUtilResponseService getInstance(String instanceType, Context ctx) {
		return new XmlUtilResponseService(instanceType, ctx);
	}
}
