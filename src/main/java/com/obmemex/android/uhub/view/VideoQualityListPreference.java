/*
 * Video quality picker built on ListPreference's own dialog, replacing its item list with custom
 * rows. onPrepareDialogBuilder installs an adapter whose rows show a title, a detail line and a
 * radio button. index, loaded from the stored string position, marks the checked row. A row click
 * moves the check, closes the dialog, stores the new position as a string and sets the summary to
 * that row's title.
 */
package com.obmemex.android.uhub.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obmemex.android.uhub.R;

public class VideoQualityListPreference extends ListPreference{

	private SharedPreferences preferences;
	private Context context;
	private BaseAdapter adapter;
	/**
	 * Fixed at three slots, matching the three detail strings, so the title array must not hold
	 * more than three entries.
	 */
	private RadioButton[] rbs = new RadioButton[3];
	private int index;
	private static final String KEY = "setting_video_quality";
	
    public VideoQualityListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.preference_quality);
        this.context = context;
        preferences = context.getSharedPreferences("com.obmemex.android.uhub_preferences", Context.MODE_PRIVATE);
        // The stored value is the row position as text; when it is absent, it defaults to row 0.
        index = Integer.parseInt(preferences.getString(KEY, "0"));
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
    }
    
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        CharSequence[] mEntries = getEntries();
        CharSequence[] mEntryValues = getEntryValues();
        // Same check as ListPreference itself, even though the rows come from
        // video_quality_options and not from these arrays.
        if (mEntries == null || mEntryValues == null) {
            throw new IllegalStateException(
                    "ListPreference requires an entries array and an entryValues array.");
        }
        Resources resource = context.getResources();
        final String[] title = resource.getStringArray(R.array.video_quality_options);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        final String[] detail = {resource.getString(R.string.auto_detail),
        		resource.getString(R.string.high_detail),
        		resource.getString(R.string.low_detail)
        };
        
        adapter = new BaseAdapter(){
		
			@Override
			public long getItemId(int position) {
				return position;
			}
		
			@Override
			public Object getItem(int position) {
				return title[position];
			}
		
			@Override
			public int getCount() {
				return title.length;
			}
		
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				if(convertView == null){
					convertView = layoutInflater.inflate(R.layout.video_quality_item, parent, false);
				}
				TextView videoQualityTitle = (TextView) convertView.findViewById(R.id.video_quality_title);
				videoQualityTitle.setText(title[position]);
				TextView videoQualityDetail = (TextView) convertView.findViewById(R.id.video_quality_detail);
				videoQualityDetail.setText(detail[position]);
				final RadioButton rb = (RadioButton)convertView.findViewById(R.id.video_quality_rb);
				rb.setFocusable(false);
			    rb.setClickable(false);
				if(index == position){
					rb.setChecked(true);
				}else{
					rb.setChecked(false);
				}
				rbs[position] = rb;
				convertView.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						rbs[index].setChecked(false);
						index = position;
						rb.setChecked(true);
						// Redraws the visible rows so their buttons match the new index.
						adapter.notifyDataSetChanged();
						Dialog dialog = VideoQualityListPreference.this.getDialog();
						if(dialog != null){
							dialog.dismiss();
							// The choice is only saved when the dialog exists, so a click with no
							// dialog moves the check but stores nothing.
							preferences.edit().putString(KEY, String.valueOf(position)).commit();
							setSummary(title[position]);
						}
					}
					
				});
				
				return convertView;
			}
        	
        };
        // No click listener is passed because each row handles its own clicks.
        builder.setAdapter(adapter, null);
        // Clears the positive button so a choice is made only by tapping a row.
        builder.setPositiveButton(null, null);
    }
}
