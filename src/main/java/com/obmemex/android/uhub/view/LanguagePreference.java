/*
 * A language picker built on the inherited list-dialog preference. It lists language names with
 * radio buttons. Picking a row closes the dialog and chooses a Locale, then saves the row's value
 * under setting_language and shows it in the summary and the application's languageType. When the
 * dialog is dismissed, the chosen locale goes to the after-change listener. index, rbs and locale
 * are shared between the adapter's rows and the click handler.
 */
package com.obmemex.android.uhub.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obmemex.android.uhub.R;
import com.obmemex.android.uhub.SpaceApplication;

import java.util.Locale;

public class LanguagePreference extends ListIconPreference {

	private static final String KEY = "setting_language";

	/**
	 * The position of the checked row. It is loaded from the stored value, so stored values double
	 * as list positions.
	 */
	private int index;

	private RadioButton[] rbs;

	/**
	 * Stays null until a row with value 0 or 1 is picked; no other value sets it.
	 */
	private Locale locale;
	private Resources resource;

	private AfterLanguageChangeListener afterLanguageChangeListener;

	public LanguagePreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public LanguagePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	void init() {
		resource = ctx.getResources();
		// Defaults to "0", the first row, when nothing is stored yet.
		index = Integer.parseInt(preferences.getString(KEY, "0"));
		setDialogTitle(resource.getString(R.string.language_dialog_title));
		onDismissListener = new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// Reports only after a locale has been chosen in this instance.
				if (afterLanguageChangeListener != null && locale != null) {
					afterLanguageChangeListener
							.afterLanguageChangeAction(locale);
				}

			}
		};

	}

	@Override
	protected void setListAdapter() {
		final String[] entries = resource
				.getStringArray(R.array.language_options);

		final LayoutInflater layoutInflater = LayoutInflater.from(ctx);

		final String[] entrieValues = resource
				.getStringArray(R.array.language_options_value);
		// Has one slot per entry, filled as rows are drawn.
		rbs = new RadioButton[entries.length];

		listViewAdapter = new BaseAdapter() {

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public Object getItem(int position) {
				return entries[position];
			}

			@Override
			public int getCount() {
				return entries.length;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = layoutInflater.inflate(
							R.layout.msg_check_item, parent, false);
				}
				((TextView) convertView.findViewById(R.id.msg_title))
						.setText(entries[position]);
				RadioButton rb = ((RadioButton) convertView
						.findViewById(R.id.checked_rb));
				// The radio button ignores focus and clicks, so the whole row handles selection.
				rb.setFocusable(false);
				rb.setClickable(false);
				if (index == position) {
					rb.setChecked(true);
				} else {
					rb.setChecked(false);
				}
				// When a row view is recycled, this slot holds the button most recently bound to
				// the position.
				rbs[position] = rb;
				convertView.setTag(position);
				convertView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						int position = (Integer) v.getTag();
						// Clears every button, then checks the chosen one, so only one stays
						// checked.
						for (RadioButton rb : rbs) {
							rb.setChecked(false);
						}
						index = position;
						rbs[index].setChecked(true);
						cancelDialog();

						// Value 0 maps to English and 1 to Traditional Chinese. Any other value
						// keeps the previous locale.
						if (Integer.parseInt(entrieValues[position]) == 0) {
							locale = Locale.ENGLISH;
						} else if (Integer.parseInt(entrieValues[position]) == 1) {
							locale = Locale.TRADITIONAL_CHINESE;
						}

						preferences.edit().putString(KEY, entrieValues[position]).commit();
						// The value is reused as an index into entries. For example, value "1"
						// sets the summary to entries[1], so values must follow the order of
						// entries.
						setSummary(entries[Integer.parseInt(entrieValues[position])]);
						((SpaceApplication) ctx.getApplicationContext()).languageType = Integer.parseInt(entrieValues[position]);
					}
				});
				return convertView;
			}
		};

	}

	/**
	 * Set AfterLanguageChangeListener
	 * 
	 * @param listener
	 * 
	 */
	public void setAfterLanauageChangedListener(
			AfterLanguageChangeListener listener) {
		// Replaces any earlier listener. Null stops the callback.
		this.afterLanguageChangeListener = listener;
	}

	/**
	 * 
	 * AfterLanguageChangeListener, use for do some action after change language
	 * 
	 */
	public interface AfterLanguageChangeListener {

		/**
		 * Receives the locale picked before the dialog closed.
		 */
		void afterLanguageChangeAction(Locale locale);
	}

}
