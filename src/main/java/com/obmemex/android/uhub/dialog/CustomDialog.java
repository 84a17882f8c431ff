/*
 * Wraps an Android Dialog built from R.layout.dialog with the CustomDialog style, and caches its
 * title, message, warning, editor, list, custom container and two buttons in fields at
 * construction. Callers fill those views through the setters, then call show(), which attaches the
 * button click handlers and sizes the window to full width and wrapped height before displaying
 * it. A button click goes to the listener stored by setPositiveButton or setNegativeButton, or
 * cancels the dialog when none was stored. The handler lets code post a REFRESHWARING message
 * whose String payload becomes visible warning text.
 */
package com.obmemex.android.uhub.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obmemex.android.uhub.R;

public class CustomDialog {
	public static final int LEFT = 90539;
	public static final int RIGHT = 90540;
	public static final int REFRESHWARING = 90541;
	/**
	 * Created with no Looper argument, so it is bound to the thread that constructs this object;
	 * messages with other what values, or with a null or non-String obj, are ignored.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REFRESHWARING:
				if (msg.obj != null && msg.obj instanceof String) {
					setWaring((String)msg.obj,View.VISIBLE);
				}
				break;
			default:
				break;
			}
		}
	};
	
	private Button dicline;
	private Button accept;
	private Dialog dialog;
	private DialogInterface.OnClickListener diclineListener;
	private DialogInterface.OnClickListener acceptListener;
	private TextView dialogTitle;
	private TextView txtMessage;
	private TextView warningNote;
	private EditText msgEditor;
	private Activity ctx;
	private LinearLayout customView;
	private ListView customListView;
	private LinearLayout btnView;
	/**
	 * The dialog is built immediately, so every setter can be called right after construction.
	 */
	public CustomDialog(final Activity ctx) {
		this.ctx = ctx;
		init();
	}
	
	/**
	 * All view fields are filled here from the inflated layout, so the other methods depend on it
	 * having run; calling it again replaces the dialog and drops any earlier content and settings.
	 */
	public void init() {
		dialog = new Dialog(ctx, R.style.CustomDialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog);
		dialog.setCanceledOnTouchOutside(false);
		dialogTitle = (TextView)dialog.findViewById(R.id.dialogTitle);
		txtMessage = (TextView)dialog.findViewById(R.id.txtMessage);
		warningNote = (TextView)dialog.findViewById(R.id.warningNote);
		msgEditor = (EditText)dialog.findViewById(R.id.msgEditor);
		customView = (LinearLayout)dialog.findViewById(R.id.customView);
		customListView = (ListView)dialog.findViewById(R.id.customListView);
		btnView = (LinearLayout)dialog.findViewById(R.id.btnView);
		dicline = (Button)dialog.findViewById(R.id.decline);
		accept = (Button)dialog.findViewById(R.id.accept);
	}
	
	/**
	 * Clears the custom container first, so only the newly inflated layout remains, stretched to
	 * fill it; setView below also clears it but adds the view without an explicit size.
	 */
	public void setContentView(int layoutId) {
		View view = dialog.getLayoutInflater().inflate(layoutId, null);
		customView.removeAllViews();
		customView.addView(view, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	}
	public void setView(View v){
		customView.removeAllViews();
		customView.addView(v);
	}
	public void setTitle(final int strId) {
		setTitle(ctx.getString(strId));
	}
	public void setTitle(final String title) {
				dialogTitle.setText(title);
	}
	public void setDialogMessage(final int strId, final int visibility) {
		setDialogMessage(ctx.getString(strId), visibility);
	}
	
	public void setDialogMessage(final String msg, final int visibility) {
				txtMessage.setVisibility(visibility);
				txtMessage.setText(msg);
	}
	
	public void setWaring(final String text, final int visibility){
			warningNote.setVisibility(visibility);
            warningNote.setText(text);
	}
	
	
	
	public void setEditText(final String text, final int visibility){
            	msgEditor.setVisibility(visibility);
            	msgEditor.setText(text);
	}
	
	public void setListAdapter(final BaseAdapter listAdapter){
        customListView.setVisibility(View.VISIBLE);
        customListView.setAdapter(listAdapter);
	}
	public void setListOnItemClickListener(AdapterView.OnItemClickListener listener){
	    customListView.setOnItemClickListener(listener);
	}
	
	public String getEditText(){
	    return msgEditor.getText().toString();
	}

	/**
	 * A null listener keeps whatever listener was stored earlier, so the button then reuses it, or
	 * cancels the dialog if none was ever set.
	 */
	public void setPositiveButton(final int strId,
			final DialogInterface.OnClickListener listener) {
		accept.setVisibility(View.VISIBLE);
		accept.setText(strId);
		if (listener != null) {
			acceptListener = listener;
		}
	}

	public void setNegativeButton(final int strId,
			final DialogInterface.OnClickListener listener) {
		dicline.setVisibility(View.VISIBLE);
		dicline.setText(strId);
		if (listener != null) {
			diclineListener = listener;
		}
	}

	public Dialog getDialog() {
		return dialog;
	}

	public View findViewById(final int id) {
		return dialog.findViewById(id);
	}

	/**
	 * The stored listener is read at click time, so a listener set after show() still takes
	 * effect; the which argument passed to it is LEFT.
	 */
	private View.OnClickListener diclineOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (diclineListener != null) {
				diclineListener.onClick(dialog, LEFT);
			} else {
				dialog.cancel();
			}
		}
	};

	private View.OnClickListener acceptOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (acceptListener != null) {
				acceptListener.onClick(dialog, LEFT);
			} else {
				dialog.cancel();
			}
		}
	};
	/**
	 * Buttons get their click handlers only here, so they do nothing before the first show(); a
	 * width of -1 equals MATCH_PARENT.
	 */
	public void show() {
		if (dialog != null) {
			dicline.setOnClickListener(diclineOnClickListener);
			accept.setOnClickListener(acceptOnClickListener);
			Window dialogWindow = dialog.getWindow();			 
			WindowManager.LayoutParams lp = dialogWindow.getAttributes();
			lp.height = LayoutParams.WRAP_CONTENT;
			lp.width = -1;
			lp.gravity = Gravity.CENTER;
			dialogWindow.setAttributes(lp);
			dialog.show();				 
		}
	}

	public void cancel() {
		dialog.cancel();
	}

	public boolean isShowing() {
		return dialog.isShowing();
	}
	/**
	 * The scroll area is capped only when size exceeds a quarter of the display height, and is
	 * then set to a fifth of it: on a 1920-pixel display, size 500 exceeds 480, so the scroll gets
	 * 384 pixels, while size 400 leaves it wrapping its content.
	 */
	public void setDialogContentScroll(Activity activity, int size){
		ScrollView scroll = (ScrollView)dialog.findViewById(R.id.dialog_content_scroll);
		int height = activity.getWindowManager().getDefaultDisplay().getHeight();
		LinearLayout.LayoutParams  layout = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		if(size>height/4){
			layout = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, (height)/5);
		}
		scroll.setLayoutParams(layout);
	}

}
