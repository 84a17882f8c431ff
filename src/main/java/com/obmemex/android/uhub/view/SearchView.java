/*
 * Compound search box meant to sit in an ActionBarSherlock collapsible menu item. It inflates the
 * searchviews layout into itself and reports a submit through the single SubmitCallBack when the
 * keyboard's search or Enter action fires or the searchbg area is tapped. Expanding the item
 * clears the text and queues mShowImeRunnable to focus the field and force the soft keyboard open.
 * Collapsing cancels that queued runnable and hides the keyboard.
 */
package com.obmemex.android.uhub.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.obmemex.android.uhub.R;
import com.obmemex.android.uhub.util.LogCat;

public class SearchView extends RelativeLayout implements
		MenuItem.OnActionExpandListener {
	Button btnSubmit;
	EditText edit;
	RelativeLayout rl;
	SubmitCallBack submit;
	RelativeLayout tvLayout;
	private static final String TAG = "SearchView";
	/**
	 * Moving focus to tvLayout first and then back to edit makes edit gain focus afresh even if it
	 * already held it, before the keyboard is forced open.
	 */
	private Runnable mShowImeRunnable = new Runnable() {
		public void run() {
			tvLayout.clearFocus();
			tvLayout.requestFocus();
			edit.clearFocus();
			edit.requestFocus();

			InputMethodManager imm = (InputMethodManager) getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				edit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
				imm.showSoftInput(edit, InputMethodManager.SHOW_FORCED);
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
						InputMethodManager.HIDE_IMPLICIT_ONLY);
			}
		}

	};

	public interface SubmitCallBack {
		public void onSubmitClick();
	}

	public SearchView(Context context) {
		super(context);
		initView(context);
		// Assigned after initView, which uses its own parameter, so nothing reads this field
		// during inflation.
		this.context = context;
	}

	final Context context;

	public SearchView(Context context, AttributeSet attr) {
		super(context, attr);
		this.context = context;
		initView(context);
	}

	void initView(Context context) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.searchviews, this);
		edit = (EditText) this.findViewById(R.id.searchEdit);
		btnSubmit = (Button) this.findViewById(R.id.btnSubmitEdit);
		rl = (RelativeLayout) this.findViewById(R.id.searchbg);
		tvLayout =(RelativeLayout)this.findViewById(R.id.tv_layout); 
		
		edit.setTextColor(Color.WHITE);
		edit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
					LogCat.d("PCCW_uHub", "SearchView actionId="+actionId);
					switch(actionId){
					// IME_ACTION_UNSPECIFIED has the same value as IME_NULL, the id sent for the
					// Enter key, so both Enter and the search key submit.
					case EditorInfo.IME_ACTION_UNSPECIFIED:
					case EditorInfo.IME_ACTION_SEARCH:
						if(submit != null)submit.onSubmitClick();
						break;
					default:
						
						break;
					}
				// Returning false lets the editor run its default action handling too.
				return false;
			}

		});
		rl.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(submit != null)submit.onSubmitClick();
			}

		});
	}

	void onTextFocusChanged() {
	}

	public void setImeVisibility(final boolean visible) {
		if (visible) {
			// Posted to the view's message queue, so it runs on a later UI pass rather than inside
			// the menu callback.
			post(mShowImeRunnable);
		} else {
			// Removing the pending runnable stops a show queued by a quick expand from reopening
			// the keyboard after this hide.
			removeCallbacks(mShowImeRunnable);
			InputMethodManager imm = (InputMethodManager) getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);

			if (imm != null) {
				imm.hideSoftInputFromWindow(getWindowToken(), 0);
			}
		}
	}

	public void setOnSubmitClick(SubmitCallBack s) {
		this.submit = s;
	}

	public EditText getEditText() {
		return edit;
	}

	public String getSearchText() {
		return edit.getText().toString();
	}

	@Override
	public boolean onMenuItemActionExpand(MenuItem item) {
		LogCat.d("PCCW_uHub", "SearchView onMenuItemActionExpand");
		clearFocus();
		edit.setText("");
		setImeVisibility(true);
		// Returning true lets the menu item expand; false would veto it.
		return true;
	}

	@Override
	public boolean onMenuItemActionCollapse(MenuItem item) {
		
		clearFocus();
		setImeVisibility(false);
		LogCat.d("PCCW_uHub", "SearchView onMenuItemActionCollapse");
		return true;
	}
	
	@Override   
    public void onWindowFocusChanged(boolean hasWindowFocus) {   
        super.onWindowFocusChanged(hasWindowFocus);   
	}
}
