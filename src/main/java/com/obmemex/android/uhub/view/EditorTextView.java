/*
 * A text view with an edit icon at its end. A tap opens an AlertDialog holding the configured
 * message and an EditText prefilled with the current text. OK copies the edited text back into the
 * view. Both buttons pass the event to an optional listener. Any dismissal restores the icon and
 * clickability.
 */
package com.obmemex.android.uhub.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obmemex.android.uhub.R;

public class EditorTextView extends TextView implements View.OnClickListener {

	private AlertDialog dialog;
	private String dialogTitle;
	/**
	 * Holds a snapshot of the view's text taken when the dialog opens.
	 */
	private String text;
	private Context ctx;
	private EditorTextViewOnClickListener dialogListener;
	private String dialogMessage;

	public EditorTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setOnClickListener(this);
		ctx = context;
		setEnableEditor(true);
		setGravity(Gravity.CENTER_VERTICAL);
		setPadding(5, 3, 5, 3);
	}

	public void setEnableEditor(boolean clickable) {
		if (clickable) {
			// The icon is sized to 20 dp on each side and placed as the right-hand compound
			// drawable.
			Drawable drawable = getResources().getDrawable(R.drawable.edit1);
			drawable.setBounds(0, 0, dp(20), dp(20));
			this.setCompoundDrawables(null, null, drawable, null);
		} else {
			this.setCompoundDrawables(null, null, null, null);
		}
		setClickable(clickable);
	}

	/**
	 * Rounds to the nearest pixel. At density 1.5, 20 dp gives 20 * 1.5 + 0.5 = 30.5, which
	 * becomes 30 px.
	 */
	public int dp(float value) {
		float density = ctx.getResources().getDisplayMetrics().density;
		return (int) (value * density + 0.5f);
	}

	@Override
	public void onClick(View v) {
		openDialog(v);
	}

	public void setDialogTitle(String title) {
		this.dialogTitle = title;
	}

	public void setDialogMessage(String msg) {
		this.dialogMessage = msg;
	}

	public void setDialogListener(EditorTextViewOnClickListener li) {
		this.dialogListener = li;
	}

	private void openDialog(final View v) {
		// Disabling the view removes the icon and blocks a second dialog until onDismiss enables
		// it again.
		this.setEnableEditor(false);
		text = getText().toString();
		final EditText editText = new EditText(ctx);
		editText.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

		editText.setText(text);
		TextView textview = new TextView(ctx);
		textview.setText(dialogMessage);
		LinearLayout msgLL = new LinearLayout(ctx);
		msgLL.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		msgLL.setOrientation(LinearLayout.VERTICAL);
		msgLL.addView(textview);
		msgLL.addView(editText);
			
		dialog = new AlertDialog.Builder(ctx).create();
		dialog.setTitle(dialogTitle);
		dialog.setView(msgLL);
		dialog.setButton(ctx
				.getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (!text.equals(editText.getText())) {
							// The view's text is updated before the listener runs, so the listener
							// can read the new value from v.
							setText(editText.getText());
						}
						if (dialogListener != null) {
							dialogListener.onClick(v, dialog, which);
						}
						// Cancelling dismisses the dialog, which fires the dismiss listener that
						// re-enables editing.
						dialog.cancel();
					}
				});

		dialog.setButton2(ctx
				.getString(android.R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						if (dialogListener != null) {
							dialogListener.onClick(v, dialog, which);
						}
						dialog.cancel();
					}
				});

		// Runs for every way the dialog closes, so the editor is never left disabled.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				setEnableEditor(true);
			}
		});

		dialog.show();

	}

	/**
	 * Receives the tapped view, the dialog and the id of the button pressed.
	 */
	public interface EditorTextViewOnClickListener {
		public void onClick(View v, DialogInterface dialog, int which);
	}
}
