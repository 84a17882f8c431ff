/*
 * Video quality picker on ListIconPreference's custom dialog, storing the chosen row position as a
 * string under setting_video_quality. init reads that position into index and sets the dialog
 * title. Each time the dialog opens, setListAdapter builds a fresh adapter whose rows show a
 * title, a detail line and a radio button checked for index. A row click moves the check, closes
 * the dialog, saves the position and sets the summary to that row's title.
 */
package com.obmemex.android.uhub.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obmemex.android.uhub.R;

public class VideoQualityPreference extends ListIconPreference{

	private RadioButton[] rbs;
	private int index;
	private static final String KEY = "setting_video_quality";
	/**
	 * Field initializers run after the super constructor, which has already assigned ctx.
	 */
	private Resources resource = ctx.getResources();

    public VideoQualityPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public VideoQualityPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    void init(){
    	index = Integer.parseInt(preferences.getString(KEY, "0"));
        setDialogTitle(resource.getString(R.string.video_quality));
    }

	@Override
	protected void setListAdapter() {
		final String[] title = resource.getStringArray(R.array.video_quality_options);
        LayoutInflater layoutInflater = LayoutInflater.from(ctx);
        final String[] detail = {resource.getString(R.string.auto_detail),
        		resource.getString(R.string.high_detail),
        		resource.getString(R.string.low_detail)
        };
        // Sized to the title array, but detail holds only three strings, so the title array must
        // not exceed three rows.
        rbs = new RadioButton[title.length];
        listViewAdapter = new BaseAdapter(){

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
			public View getView(int position, View convertView, ViewGroup parent) {
				if(convertView == null){
					convertView = layoutInflater.inflate(R.layout.video_quality_item, parent, false);
				}
				TextView videoQualityTitle = (TextView) convertView.findViewById(R.id.video_quality_title);
				videoQualityTitle.setText(title[position]);
				TextView videoQualityDetail = (TextView) convertView.findViewById(R.id.video_quality_detail);
				videoQualityDetail.setText(detail[position]);
				RadioButton rb = (RadioButton)convertView.findViewById(R.id.video_quality_rb);
				rb.setFocusable(false);
			    rb.setClickable(false);
				if(VideoQualityPreference.this.index == position){
					rb.setChecked(true);
				}else{
					rb.setChecked(false);
				}
				VideoQualityPreference.this.rbs[position] = rb;
				// The tag lets the click logic recover the row position from the clicked view.
				convertView.setTag(position);
				convertView.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						int position = (Integer) v.getTag();
						// Unchecks the previous choice before index moves to the new row.
						VideoQualityPreference.this.rbs[index].setChecked(false);
						VideoQualityPreference.this.index = position;
						VideoQualityPreference.this.rbs[index].setChecked(true);
						listViewAdapter.notifyDataSetChanged();

						cancelDialog();
						// The position is saved as text, the same form init parses back into
						// index.
						preferences.edit().putString(KEY, String.valueOf(position)).commit();
						setSummary(title[position]);
						
					}
					
				});
				return convertView;
			}
        	
        };
	}

}
