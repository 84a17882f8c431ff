/*
 * Shows a custom list dialog when the preference row is tapped, leaving the list contents to
 * subclasses. A click runs openDialog, which builds the dialog from a fixed layout and then calls
 * the subclass's setListAdapter so it can fill listViewAdapter. Only after that call does it
 * install that adapter, the item listener and the dismiss listener. Subclasses share the
 * SharedPreferences store opened here, and must set onDismissListener or listItemListener before
 * the dialog opens for them to take effect.
 */
package com.obmemex.android.uhub.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.obmemex.android.uhub.R;

public abstract class ListIconPreference extends Preference implements Preference.OnPreferenceClickListener{
	protected SharedPreferences preferences;
	protected Context ctx;
	protected String dialogTitle;
	protected Button cancelView;
	protected TextView dialogTitleView;	
	protected ListView listView;
	protected Dialog dialog;
	protected AdapterView.OnItemClickListener listItemListener;
	protected BaseAdapter listViewAdapter;
	protected DialogInterface.OnDismissListener onDismissListener;
	
	public ListIconPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
	
	public ListIconPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayoutResource(R.layout.preference_quality);
        ctx = context;
        // Every subclass reads and writes this one named private store.
        preferences = ctx.getSharedPreferences("com.obmemex.android.uhub_preferences", Context.MODE_PRIVATE);
        this.setOnPreferenceClickListener(this);
	}
	
	@Override
    public void onBindView(View view) {
        super.onBindView(view);
    }
	
	@Override
	public boolean onPreferenceClick(Preference preference) {
		openDialog(preference);
		// Returning false means the click is not reported as handled; the dialog opens either way.
		return false;
	}
	
	 protected abstract void setListAdapter();
	
	 public void setDialogTitle(String title){
		 this.dialogTitle = title;
	 }
	 
	 private void openDialog(Preference preference) {
		// The context is cast to Activity, so the preference must be inflated with an Activity
		// context; a new Dialog is built on every click and replaces the previous reference.
		dialog = new Dialog((Activity)ctx, R.style.CustomDialog);
	    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    dialog.setContentView(R.layout.dialog_list_style);
	    dialog.setCanceledOnTouchOutside(false);
	    dialogTitleView = (TextView) dialog.findViewById(R.id.dialogTitle);
	    listView = (ListView) dialog.findViewById(R.id.sortbylist);
	    cancelView = (Button) dialog.findViewById(R.id.cancelBtn);
	    

	    dialogTitleView.setText(dialogTitle);
	    
	    cancelView.setOnClickListener(new View.OnClickListener() {
	    	@Override
	        public void onClick(View v) {
	                // Cancelling skips the dismiss callback
	                dialog.setOnDismissListener(null);
	                cancelDialog();
	            }
	        });
	    
	    // Must run before the checks below: subclasses assign listViewAdapter in this call, so on
	    // the first open it is null until then.
	    setListAdapter();
	    if(onDismissListener != null)dialog.setOnDismissListener(onDismissListener);
	    if(listViewAdapter != null){
	    	listView.setAdapter(listViewAdapter);
	    }
	    if(listItemListener != null){
	    	listView.setOnItemClickListener(listItemListener);
	    }

	    dialog.show();
	 }
	 
	 public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener){
		 listItemListener = onItemClickListener;
	 }
	 
	 /**
	  * Assumes openDialog has run at least once; dismissing fires the dismiss listener unless it
	  * was cleared, as the cancel button does.
	  */
	 public void cancelDialog(){
		if(dialog.isShowing()){
		        dialog.dismiss();
		}
	 }
	 
	 /**
	  * Sizes the list to show every row without scrolling: each row is measured unconstrained, the
	  * heights are summed, and the divider height is added count + 1 times. Example: 3 rows of 48
	  * px with 2 px dividers give 144 + 8 = 152 px. Does nothing when no adapter is set yet.
	  */
	 public void setListViewHeightBasedOnChildren(ListView listView) {
	        if(listViewAdapter != null){
			int totalHeight = 0;  
	        for (int i = 0; i < listViewAdapter.getCount(); i++) {  
	            View listItem = listViewAdapter.getView(i, null, listView);  
	            listItem.measure(0, 0);  
	            totalHeight += listItem.getMeasuredHeight();  
	        }  
	  
	        ViewGroup.LayoutParams params = listView.getLayoutParams();  
	        params.height = totalHeight + (listView.getDividerHeight() * (listViewAdapter.getCount() + 1));  
	        listView.setLayoutParams(params);
	        }
	    }

}
