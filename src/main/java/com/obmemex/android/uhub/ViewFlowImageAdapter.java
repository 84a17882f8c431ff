/*
 * Supplies the pages of a four-image tip carousel shown by OverflowActivity, choosing each page's
 * image set from the activity's eye and English flags and the device model. Each page reuses or
 * inflates one layout. Only the last page shows a close button, which dismisses the overlay and
 * then either sends a key event to the activity in help mode or starts the next screen.
 */
package com.obmemex.android.uhub;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;

public class ViewFlowImageAdapter extends  BaseAdapter {
    /**
     * 自定义图片数组
     */
    private static final int[] ids = new int[] { R.drawable.uhub_v8_tips_v4_a_chi,
            R.drawable.uhub_v8_tips_v4_b_chi, R.drawable.uhub_v8_tips_v4_c_chi, R.drawable.uhub_v8_tips_v4_d_chi };
    private static final int[] eids = new int[] { R.drawable.uhub_v8_tips_v4_a,
            R.drawable.uhub_v8_tips_v4_b, R.drawable.uhub_v8_tips_v4_c, R.drawable.uhub_v8_tips_v4_d };
    
    private static final int[] eyeids = new int[] { R.drawable.uhub_eye_tips_a_chi,
        R.drawable.uhub_eye_tips_b_chi, R.drawable.uhub_eye_tips_c_chi, R.drawable.uhub_eye_tips_d_chi };
    private static final int[] eyeEids = new int[] { R.drawable.uhub_eye_tips_eng_a,
	    R.drawable.uhub_eye_tips_eng_b, R.drawable.uhub_eye_tips_eng_c, R.drawable.uhub_eye_tips_eng_d };
    
    private static final int[] z10Tips = new int[] { R.drawable.uhub_v8_tips_v4_z10_a_chi,
        R.drawable.uhub_v8_tips_v4_z10_b_chi, R.drawable.uhub_v8_tips_v4_z10_c_chi, R.drawable.uhub_v8_tips_v4_z10_d_chi };
    private static final int[] z10TipsE = new int[] { R.drawable.uhub_v8_tips_v4_z10_a,
	    R.drawable.uhub_v8_tips_v4_z10_b, R.drawable.uhub_v8_tips_v4_z10_c, R.drawable.uhub_v8_tips_v4_z10_d };
    
    /**
     * Target of the close button; once assigned it is kept for later calls, with SpaceInitActivity
     * as the fallback.
     */
    private Class intentClass;

    private LayoutInflater mInflater;
  
    private OverflowActivity activity;

    public ViewFlowImageAdapter(OverflowActivity context) {
        mInflater = (LayoutInflater) context 
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        activity = context;
    }  
  
    /**
     * The page count comes from ids alone, so every image array must have at least as many
     * entries; each has four.
     */
    public int getCount() {
        return ids.length;
    }  

    /**
     * Items and ids are just the positions; getView picks the image itself.
     */
    public Object getItem(int position) {
        return position;
    }   

    public long getItemId(int position) {  
        return position;
    }  

    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null)  {
            convertView = mInflater.inflate(R.layout.overflow_layout, null);
        }
        int[] imageArray;
        // Eye mode is checked before the device model; inside each branch the English flag picks
        // the English set, and a model equal to "z10" ignoring case gets its own set.
        if(activity.isEye()) {
        	if(activity.isEnglish()) {
        		imageArray = eyeEids;
        	} else {
        		imageArray = eyeids;
        	}
        } else {
        	 if(Build.MODEL.equalsIgnoreCase("z10")) {
        		 if(activity.isEnglish()) {
     	        	imageArray = z10TipsE;
     	        } else {
     	        	imageArray = z10Tips;
     	        }
        	 } else {
        		 if(activity.isEnglish()) {
        	        	imageArray = eids;
        	        } else {
        	        	imageArray = ids;
        	        }
        	 }
       }
       ((ImageView) convertView.findViewById(R.id.lay1_image)).setImageResource(imageArray[position]);
       Button close = (Button) convertView.findViewById(R.id.overflow_login_btn);
       // Only the last page shows the close button
       if(position == getCount() - 1) {
           if(activity.isHelp()) {
               // In help mode the target comes from activity.getLastContext() cast to Class; if
               // that is null, SpaceInitActivity is used.
               intentClass = ((Class) activity.getLastContext());
           }
           intentClass = intentClass == null ? SpaceInitActivity.class : intentClass;
           close.setVisibility(View.VISIBLE);
           close.setOnClickListener(new View.OnClickListener() {
               
               @Override
               public void onClick(View v) {
                   activity.dismissOverflow();
                   // Help mode dispatches a key event to the activity instead of starting a
                   // screen.
                   if(activity.isHelp()) {
                       KeyEvent keyEvent = new KeyEvent(5, 0);
                       activity.dispatchKeyEvent(keyEvent);
                   } else {
                       Intent intent = new Intent(activity, intentClass);
                       activity.startActivity(intent);
                   }
               }
           });
        } else {
            close.setVisibility(View.GONE);
        }
        return convertView;
    }  
  
}
