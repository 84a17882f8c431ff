/*
 * Shows a list of up to five choice rows whose labels and destinations depend on the
 * "selection_type" intent extra. onCreate wires the rows for that type as click targets, and
 * onClick maps the clicked row to a viewType string. That string is passed as the "viewType" extra
 * to the matching browsing activity. Theatre and gallery choices are also written to private
 * SharedPreferences before the next activity starts. The title bar has no button, so only the rows
 * react to clicks.
 */
package com.obmemex.android.uhub;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class ViewSelectionActivity extends BaseNavBarActivity {
    /**
     * Which rows are assigned depends on the selection type, so rows the current type does not use
     * stay null; onClick matches the clicked view against these fields by reference.
     */
    private View view_one, view_two, view_three, view_four, view_five;
    /**
     * Read once in onCreate and consulted again in every onClick; "theatre", "jukebox" and
     * "gallery" get wired rows, while "allfiles" leaves every row unwired.
     */
    private String view_selection_type;    
    private TextView textview_one, textview_two, textview_three, textview_four,textview_five;
    /**
     * Private preferences file in which the theatre and gallery choices are stored, each under its
     * own key.
     */
    private SharedPreferences sp;
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sp  = getSharedPreferences("com.obmemex.android.uhub",MODE_PRIVATE);
                
        // Views are looked up only after super.onCreate has run, since the lookups below depend on
        // the layout being in place.
        view_selection_type = getIntent().getStringExtra("selection_type");        
        // Theatre keeps the layout's own row labels and wires only the first three rows.
        if (view_selection_type.equals("theatre"))
        {
        	view_one = this.findViewById(R.id.viewselection_ll_01);
        	view_one.setOnClickListener(this);
        	view_two = this.findViewById(R.id.viewselection_ll_02);
        	view_two.setOnClickListener(this);
        	view_three = this.findViewById(R.id.viewselection_ll_03);
        	view_three.setOnClickListener(this);
        }else if (view_selection_type.equals("jukebox")){
        	// Jukebox is the only type that relabels all five rows and makes rows four and five
        	// visible; the other types leave those two as the layout defines them.
        	textview_one = (TextView)findViewById(R.id.viewselection_tv_01);
        	textview_two = (TextView)findViewById(R.id.viewselection_tv_02);
        	textview_three = (TextView)findViewById(R.id.viewselection_tv_03);
        	textview_four = (TextView)findViewById(R.id.viewselection_tv_04);
        	textview_five = (TextView)findViewById(R.id.viewselection_tv_05);
        	
        	textview_one.setText(R.string.viewselection_jukebox01);
        	textview_two.setText(R.string.viewselection_jukebox03);
        	textview_three.setText(R.string.viewselection_jukebox02);
        	textview_four.setText(R.string.viewselection_jukebox04);
        	textview_five.setText(R.string.viewselection_jukebox05);
        	
        	view_one = this.findViewById(R.id.viewselection_ll_01);
        	view_one.setOnClickListener(this);
        	view_two = this.findViewById(R.id.viewselection_ll_02);
        	view_two.setOnClickListener(this);
        	view_three = this.findViewById(R.id.viewselection_ll_03);
        	view_three.setOnClickListener(this);
        	view_four = this.findViewById(R.id.viewselection_ll_04);
        	view_four.setOnClickListener(this);
        	view_five = this.findViewById(R.id.viewselection_ll_05);
        	view_five.setOnClickListener(this);
        	view_four.setVisibility(View.VISIBLE);
        	view_five.setVisibility(View.VISIBLE);
        }else if (view_selection_type.equals("gallery")){
        	// gallery
        	textview_one = (TextView)findViewById(R.id.viewselection_tv_01);
        	textview_two = (TextView)findViewById(R.id.viewselection_tv_02);
        	textview_three = (TextView)findViewById(R.id.viewselection_tv_03);
        	
        	// Gallery relabels the first three rows and wires the same three rows as theatre.
        	textview_one.setText(R.string.viewselection_photos01);
        	textview_two.setText(R.string.viewselection_photos02);
        	textview_three.setText(R.string.viewselection_photos03);
        		
        	view_one = this.findViewById(R.id.viewselection_ll_01);
        	view_one.setOnClickListener(this);
        	view_two = this.findViewById(R.id.viewselection_ll_02);
        	view_two.setOnClickListener(this);
        	view_three = this.findViewById(R.id.viewselection_ll_03);
        	view_three.setOnClickListener(this);
    	
        }else if (view_selection_type.equals("allfiles")){
        }
            	
    }


	@Override
	protected void onTitleButtonClick() {
		// no buttons
	}
	@Override
	protected CharSequence getTitleText() {
		return this.getResources().getText(R.string.viewselection_title);
	}
	@Override
	protected CharSequence getTitleButtonText() {
		return null;
	}
	@Override
	protected int getMainLayoutID() {
		return R.layout.viewselection;
	}
	/**
	 * The title button is hidden, which is why onTitleButtonClick does nothing and
	 * getTitleButtonText returns null.
	 */
	@Override
	protected boolean isTitleBtnVisable() {
		return false;
	}
	@Override
	public void onClick(View v) {
		super.onClick(v);
		// A view that matches no wired row returns early in theatre and jukebox, so no activity is
		// started for it.
		if (view_selection_type.equals("theatre"))
		{
			 Intent intent=new Intent(this, TheaterActivity.class);
	         String viewType = null;
		        if (view_one == v) 
		        {       	
		        	viewType = "name"; 
		        }else if (view_two ==v) 
		        {	
		        	viewType = "date"; 
		        }else if (view_three ==v) 
		        {	
		        	viewType = "folder"; 
		        }  
		        else return;
		        
		        intent.putExtra("viewType", viewType);
		        // commit writes synchronously, so the stored choice is already in place when
		        // startActivity runs.
		        sp.edit().putString("com.obmemex.android.videolist.selection",viewType).commit();
		        startActivity(intent);
	     }else if (view_selection_type.equals("jukebox")){
	    	 Intent intent=new Intent(this, JukeboxActivity.class);
	    	 String viewType = null;
	    	 // The jukebox choice travels only in the intent; nothing is saved to preferences for
	    	 // it.
	    	 if (view_one == v) {      	
	        	viewType = "alltracks"; 
	        } else if (view_two == v) {	
	        	viewType = "album"; 
	        }else if (view_three ==v) {
	        	viewType = "artist"; 
	        }else if (view_four ==v) {
	        	viewType = "genre"; 
	        }else if (view_five ==v) {
	        	viewType = "folder"; 
	        }  else return;
	        intent.putExtra("viewType", viewType);
	        startActivity(intent);
	    }else if (view_selection_type.equals("gallery")){
	    	Intent intent = null;
	    	String viewType = null;
	    	// Each gallery row opens a different activity (all photos, by date, by files), and
	    	// each first saves its viewType under the photo-list key.
	    	if (view_one == v){
	    		viewType = "photo";
	    		sp.edit().putString("com.obmemex.android.photolist.selection",viewType).commit();
	    		intent = new Intent (this, GalleryAllPhotos.class);
	    		intent.putExtra("viewType", viewType);
	    		startActivity(intent);
	    	}else if (view_two == v) {	
	    		viewType = "date"; 
	    		sp.edit().putString("com.obmemex.android.photolist.selection",viewType).commit();
	    		intent = new Intent (this, GalleryActivity.class);
	    		intent.putExtra("viewType", viewType);
    	    	startActivity(intent);
	    	}else if (view_three ==v) {
	    		viewType = "folder"; 
	    		sp.edit().putString("com.obmemex.android.photolist.selection",viewType).commit();
	    		intent = new Intent(this, GalleryFilesActivity.class);
	    		intent.putExtra("viewType", viewType);
    	    	startActivity(intent);
	    	}  
	    	
	    }
	}
	@Override
	protected void handleMenuRefresh() {
		
	}
	@Override
	protected void handleMenuView() {
		
	}
}
