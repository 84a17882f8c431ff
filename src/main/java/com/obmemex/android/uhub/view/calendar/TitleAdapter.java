/*
 * Supplies the seven weekday headers for the calendar grid, named in the locale of the context's
 * resources and in the same Sunday-first order as CalendarView's columns.
 */
package com.obmemex.android.uhub.view.calendar;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.DateFormatSymbols;

/**
 * Short week-day names, Sunday first, for the header row above CalendarView's grid.
 */
public class TitleAdapter extends BaseAdapter {

	private final Context context;
	private final String[] weekDays;

	public TitleAdapter(Context context) {
		this.context = context;
		// Index 0 is empty; Calendar.SUNDAY (1) to Calendar.SATURDAY (7) follow.
		weekDays = new DateFormatSymbols(context.getResources().getConfiguration().locale)
				.getShortWeekdays();
	}

	public int getCount() {
		return 7;
	}

	public Object getItem(int position) {
		// Positions 0 to 6 read indexes 1 to 7, that is Sunday to Saturday.
		return weekDays[position + 1];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		TextView cell = (TextView) convertView;
		if (cell == null) {
			cell = new TextView(context);
			// A recycled cell keeps its gravity, and its text is replaced below.
			cell.setGravity(Gravity.CENTER);
		}
		cell.setText(weekDays[position + 1]);
		return cell;
	}
}
