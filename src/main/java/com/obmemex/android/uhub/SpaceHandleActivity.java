/*
 * Home screen that shows a grid of entry points and greets the current user. onCreate runs the
 * base setup, wires the grid so each position opens a different screen, and then sets the greeting
 * from SpaceService. The title button, labelled "Settings", opens SettingActivity.
 */
package com.obmemex.android.uhub;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.obmemex.android.uhub.service.SpaceService;

import org.apache.commons.lang.StringUtils;

public class SpaceHandleActivity extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hanMethods();
		TextView tv=(TextView) findViewById(R.id.title_handle);
		String displayName="guest";
		if(SpaceService.getInstance().user!=null){
			displayName=SpaceService.getInstance().user.getDisplayName();
		}
		// isBlank treats null, empty and whitespace-only names alike, so a user whose display name
		// is blank is greeted by username. With no user the text is "Hello,guest".
		tv.setText("Hello,"+(StringUtils.isBlank(displayName)?SpaceService.getInstance().username:displayName));
	}

	/**
	 * Grid positions are tied to the ImageAdapter's item order, so reordering its items changes
	 * which screen each tile opens.
	 */
	private void hanMethods() {
		GridView grid = (GridView) findViewById(R.id.picture_group);
		grid.setAdapter(new ImageAdapter(this));
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Position 0 opens the theater, 1 opens view selection as "jukebox", 2 opens the
				// gallery, and any other position opens AllFilesActivity.
				if (position == 0) {
					Intent handIntent = new Intent();
					handIntent.setClass(SpaceHandleActivity.this,TheaterActivity.class);
					startActivity(handIntent);
				} else if (position == 1) {
					Intent handIntent = new Intent();
					handIntent.setClass(SpaceHandleActivity.this,ViewSelectionActivity.class);
					handIntent.putExtra("selection_type", "jukebox");
					startActivity(handIntent);
				} 
				else if (position == 2) {
					Intent handIntent = new Intent();
					handIntent.setClass(SpaceHandleActivity.this,GalleryActivity.class);
					startActivity(handIntent);
				}else {
				Intent handIntent = new Intent();
				handIntent.setClass(SpaceHandleActivity.this,AllFilesActivity.class);
				startActivity(handIntent);
				}
			}
		});
	}
	
	private void setListensers() {
		
	}

	/**
	 * The layout returned here must contain title_handle and picture_group, because onCreate looks
	 * both up.
	 */
	@Override
	protected int getMainLayoutID() {
		return R.layout.space_handle;
	}

	@Override
	protected boolean isTitleBtnVisable() {
		return true;
	}

	@Override
	protected CharSequence getTitleText() {
		return "SPACE";
	}

	@Override
	protected CharSequence getTitleButtonText() {
		return "Settings";
	}

	@Override
	protected void onTitleButtonClick() {
		Intent i=new Intent(this,SettingActivity.class);
		startActivity(i);
	}

}
