/*
 * Shows text toasts and image-plus-text toasts through one shared static Toast, so a new message
 * replaces the one on screen instead of queuing another. The resource-id overloads resolve the
 * string and delegate to the CharSequence versions.
 */
package com.obmemex.android.uhub.util;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

/**
 * Description: Toast tips
 */
public class ToastUtil {

	/**
	 * Created on first use with that call's context and duration; later calls change only its
	 * text.
	 */
	public static Toast toast = null;
	/**
	 * These equal Toast.LENGTH_SHORT and Toast.LENGTH_LONG, so either set of constants can be
	 * passed.
	 */
	public static final int LENGTH_SHORT = 0;
	public static final int LENGTH_LONG = 1;

	public static void textToast(final Context context, final CharSequence text,
            final int length) {
    	// Duration is fixed when the toast is created: if the first call used LENGTH_SHORT, a
    	// later textToastShowLong still shows briefly.
    	if(toast != null){
			toast.setText(text);
		}else{
			toast = Toast.makeText(context, text, length);
		}
		toast.show();
    }
    
    public static void textToast(final Context context, final int messageId,
            final int length) {
        textToast(context, context.getString(messageId), length);
    }

    public static void textToastShowLong(final Context context, final int messageId) {
        textToast(context, context.getString(messageId), LENGTH_LONG);
    }
    
    public static void textToastShowLong(final Context context, final CharSequence text) {
        textToast(context, text, Toast.LENGTH_LONG);
    }
    public static void textToastShowShort(final Context context, final CharSequence text) {
        textToast(context, text, LENGTH_SHORT);
    }
    
    public static void textToastShowShort(final Context context, final int messageId) {
        textToast(context, context.getString(messageId), LENGTH_SHORT);
    }
    
    /***
     * Toast with an image and text.
     * @param text
     * @param length
     */
    public static void imageToast( Context context,int ImageResourceId, final CharSequence text, final int length) {
    	if(toast != null){
			toast.setText(text);
		}else{
			toast= Toast.makeText(context, text, length);
		}
		// The gravity stays on the shared toast, so later text toasts also appear centred.
		toast.setGravity(Gravity.CENTER,0,0);
		// added a ImageView
		View toastView=toast.getView();
		// A toast wrapped by an earlier call holds the image at index 0 and the text view at index
		// 1. The text view is detached first because a view can have only one parent when it is
		// re-added below.
		if(toastView instanceof LinearLayout && ((LinearLayout) toastView).getChildAt(0) instanceof ImageView){
			LinearLayout previous=(LinearLayout) toastView;
			toastView=previous.getChildAt(1);
			previous.removeView(toastView);
		}
		ImageView img=new ImageView(context);
		img.setImageResource(ImageResourceId);
		LinearLayout linear=new LinearLayout(context);
		linear.addView(img);
		linear.addView(toastView);
		toast.setView(linear);
		toast.show();
    }
    public static void imageToast( Context context,int ImageResourceId,final int messageId, final int length) {
        imageToast( context,ImageResourceId,context.getString(messageId), length);
    }

	
}
