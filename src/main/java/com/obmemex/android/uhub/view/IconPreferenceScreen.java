/*
 * A preference row with an icon and a click-to-edit dialog. The constructor reads two drawables
 * from styled attributes. Each bind applies the icon and the icon click listener to the row's
 * image view, then runs loadImageListener, so callers can supply a bitmap later through
 * setIconView. A click opens a CustomDialog prefilled with the summary. OK passes the entered text
 * to the listener. The listener can then show an error with setDialogErrorMessage or close the
 * dialog with cancelDialog.
 */
package com.obmemex.android.uhub.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmemex.android.uhub.R;
import com.obmemex.android.uhub.dialog.CustomDialog;

public class IconPreferenceScreen extends Preference implements
		Preference.OnPreferenceClickListener {

	/**
	 * Must be an Activity, because openDialog casts it to one.
	 */
	private Context ctx;

	private Drawable mIcon;

	private View.OnClickListener iconOnClickListener;

	private ImageView iconView;

	private LoadImageListener loadImageListener;

	private Drawable eIcon;

	/**
	 * Set by openDialog and null before the first click.
	 */
	private CustomDialog mDialog;

	private EditorPreferenceOnClickListener dialogListener;
	private String dialogTitle;
	private String dialogMessage;
	private TextView dialogErrorView;
	private AlertDialog dialog;

	private String text;


	public IconPreferenceScreen(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Perform inflation from XML and apply a class-specific base style.
	 * 
	 * @param context
	 *            The Context this is associated with, through which it can
	 *            access the current theme, resources, etc.
	 * @param attrs
	 *            The attributes of the XML tag that is inflating the view.
	 * @param defStyle
	 *            The default style to apply to this view. If 0, no style will
	 *            be applied (beyond what is included in the theme). This may
	 *            either be an attribute resource, whose value will be retrieved
	 *            from the current theme, or an explicit style resource.
	 */
	public IconPreferenceScreen(Context ctx, AttributeSet attrs, int defStyle) {
		super(ctx, attrs, defStyle);

		// The layout needs a view with id icon for the icon to be shown.
		setLayoutResource(R.layout.preference_icon);

		TypedArray a = ctx.obtainStyledAttributes(attrs,
				R.styleable.IconPreferenceScreen, defStyle, 0);
		// Entries 0 and 1 of the styleable become mIcon and eIcon; either is null if unset.
		mIcon = a.getDrawable(0);
		eIcon = a.getDrawable(1);
		this.ctx = ctx;
		setOnPreferenceClickListener(this);
	}

	

	@Override
	public void onBindView(View view) {
		super.onBindView(view);
		// Captured again on every bind, so getIconView returns the most recently bound view, or
		// null before the first bind.
		iconView = (ImageView) view.findViewById(R.id.icon);

		if (iconView != null) {
			if (mIcon != null) {
				iconView.setImageDrawable(mIcon);
			}
			if (iconOnClickListener != null) {
				iconView.setOnClickListener(iconOnClickListener);
			}
		}

		// Runs on every bind, after the icon has been applied.
		if (loadImageListener != null) {
			loadImageListener.loadAction();
		}
	}

	@Override
	public void setIcon(Drawable icon) {
		// notifyChanged, and so a rebind, happens only when the new drawable differs by equals.
		// Passing null when the icon is already null changes nothing.
		if ((icon == null && mIcon != null)
				|| (icon != null && !icon.equals(mIcon))) {
			mIcon = icon;
			notifyChanged();
		}
	}

	@Override
	public Drawable getIcon() {
		return mIcon;
	}

	public void setIconOnClickListener(View.OnClickListener onClickListener) {
		// Null is ignored, so a listener once set cannot be cleared here.
		if (onClickListener != null) {
			iconOnClickListener = onClickListener;
		}
	}

	public void setLoadImageListener(LoadImageListener loadImageListener) {
		if (loadImageListener != null) {
			this.loadImageListener = loadImageListener;
		}

	}

	public interface LoadImageListener {
		void loadAction();
	}

	public ImageView getIconView() {
		return iconView;
	}

	public void setIconView(Bitmap bitmap) {
		// Always notifies, so the next bind shows the bitmap.
		mIcon = new BitmapDrawable(ctx.getResources(), bitmap);
		notifyChanged();
	}

	public Drawable geteIcon() {
		return eIcon;
	}

	public void seteIcon(Drawable eIcon) {

		// Uses the same change test as setIcon.
		if ((eIcon == null && this.eIcon != null)
				|| (eIcon != null && !eIcon.equals(this.eIcon))) {
			this.eIcon = eIcon;
			notifyChanged();
		}
	}

	@Override
	public boolean onPreferenceClick(Preference pre) {
		openDialog(pre);
		// Returning false reports the click as not handled.
		return false;
	}

	public void setDialogTitle(String title) {
		this.dialogTitle = title;
	}

	public void setDialogMessage(String msg) {
		this.dialogMessage = msg;
	}

	public void setDialogListener(EditorPreferenceOnClickListener li) {
		this.dialogListener = li;
	}

	private void openDialog(final Preference p) {
		// With a null or empty summary, the dialog's edit field is not prefilled.
		text = getSummary() == null ? null : getSummary().toString();

		mDialog = new CustomDialog((Activity) ctx);
		mDialog.setTitle(dialogTitle);
		mDialog.setDialogMessage(dialogMessage, 0);
		if (text != null && !"".equals(text)) {
			mDialog.setEditText(text, 0);
		}

		mDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (dialogListener != null) {
					// This handler does not close the dialog; the listener decides, for example by
					// calling cancelDialog after validating the text.
					dialogListener.onClick(p, mDialog.getEditText());
				}

			}
		});

		mDialog.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel closes the dialog only when a dialog listener has been set.
						if (dialogListener != null) {
							dialog.cancel();
						}

					}
				});

		mDialog.show();
	}

	public void setDialogErrorMessage(String msg) {
		// Needs openDialog to have run first, because mDialog is created there.
		mDialog.setWaring(msg, 0);
	}

	public void cancelDialog() {
		// Does nothing if no dialog was opened or it is not showing.
		if (mDialog != null) {
			if (mDialog.isShowing()) {
				mDialog.cancel();
			}
		}
	}

	public interface EditorPreferenceOnClickListener {
		/**
		 * Receives this preference and the text from the dialog's edit field.
		 */
		public void onClick(Preference pre, String text);
	}
}
