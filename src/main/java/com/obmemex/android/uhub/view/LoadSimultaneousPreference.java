/*
 * Lets the user pick how many loads run at once from a list dialog built on ListIconPreference.
 * The stored choice is a 1-based number under setting_load_count. init turns it into the 0-based
 * index used to check a radio button, and into count, which the dismiss listener hands to an
 * optional AfterLanguageChangeListener. A row click updates the radio buttons, closes the dialog,
 * saves the new value, updates the summary and sends a broadcast carrying it.
 */
package com.obmemex.android.uhub.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obmemex.android.uhub.R;
import com.obmemex.android.uhub.util.LogCat;

public class LoadSimultaneousPreference extends ListIconPreference{

	/**
	 * One entry per row, filled as getView runs, so a row's button is only reachable after that
	 * row has been drawn.
	 */
	private RadioButton[] rbs;
	private int index;
	int count = 1;
	private static final String KEY = "setting_load_count";
	private AfterLanguageChangeListener afterLanguageChangeListener;
	/**
	 * Field initializers run after the super constructor returns, so ctx is already set here.
	 */
	private Resources resource = ctx.getResources();
	private Context mContext;

	public interface AfterLanguageChangeListener{
		public void afterLanguageChangeAction(int i);
	}
	
    public LoadSimultaneousPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }
    
    public LoadSimultaneousPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init();
    }
    
    void init(){
    	// A default stored value of 3 gives index 2 and count 3.
    	index = preferences.getInt(KEY, 3) - 1;
    	count = index + 1;
    	LogCat.d("index = " + index);
        setDialogTitle(resource.getString(R.string.simultaneous_load));
        onDismissListener = new DialogInterface.OnDismissListener(){

			@Override
			public void onDismiss(DialogInterface dialog) {
				// Runs on every dismiss except via the cancel button. count holds the stored value
				// until a row is clicked.
				if(afterLanguageChangeListener != null)afterLanguageChangeListener.afterLanguageChangeAction(count);
			}
        	
        };
    }

	@Override
	protected void setListAdapter() {
		// title and entrieValues come from the same array, so each row's label is also the value
		// parsed into count.
		final String[] title = resource.getStringArray(R.array.load_options_value);
        LayoutInflater layoutInflater = LayoutInflater.from(ctx);
        final String[] entrieValues = resource.getStringArray(R.array.load_options_value);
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
					convertView = layoutInflater.inflate(R.layout.msg_check_item, parent, false);
				}
				TextView text = (TextView)convertView.findViewById(R.id.msg_title);
				text.setText(title[position]);
				RadioButton rb = (RadioButton)convertView.findViewById(R.id.checked_rb);
				rb.setFocusable(false);
			    rb.setClickable(false);
				if(LoadSimultaneousPreference.this.index == position){
					rb.setChecked(true);
				}else{
					rb.setChecked(false);
				}
				// Kept so the click handler can uncheck the previous choice without redrawing the
				// list.
				LoadSimultaneousPreference.this.rbs[position] = rb;
				convertView.setTag(position);
				convertView.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						int position = (Integer) v.getTag();
	                	// index still points at the old choice here, so its button is cleared
	                	// before index moves.
	                	rbs[index].setChecked(false);
	                	index = position;
	                	rbs[index].setChecked(true);
	                	cancelDialog();
	                	count = Integer.parseInt(entrieValues[position]);
	                	// Stores the 1-based position, not the parsed entry; init later subtracts
	                	// 1 to recover the row.
	                	preferences.edit().putInt(KEY, position + 1).commit();
	                	setSummary(String.valueOf(position + 1));
	                	notifyThreadCountChange(position + 1);
					}
					
				});
				return convertView;
			}
        	
        };
	}
	
	/**
	 * Broadcasts the new number with the same key name as the extra, under a fixed action string
	 * that receivers must match.
	 */
	private void notifyThreadCountChange(int i){
		Intent intent = new Intent();
		intent.putExtra(KEY, i);
		intent.setAction("com.obmemex.android.uhub.LOAD_ACTION");
		mContext.sendBroadcast(intent);
	}
	
	public void setAfterLanauageChangedListener(AfterLanguageChangeListener l){
		afterLanguageChangeListener = l;
	}
}
