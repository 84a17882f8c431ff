/*
 * Turns a year and month into the cells of a Sunday-first 7-column month grid for an AbsListView
 * such as a GridView. The constructors normalize the month through java.util.Calendar once and
 * keep only derived numbers. getCount, getItem and getView all map a position to a day with the
 * same formula: position minus firstCell plus one. Photo lookups go through the map given to
 * setDates, which does not notify the adapter, so the map must be in place before the grid asks
 * for views, or the views must be rebuilt afterwards.
 */
package com.obmemex.android.uhub.view.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obmemex.android.uhub.R;
import com.obmemex.android.uhub.model.PhotoItem;

import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

/**
 * Day cells of one month for a 7-column grid, weeks starting on Sunday, padded with the last days
 * of the month before and the first days of the month after. A day that has photos is shown in
 * orange and its cell carries the day's PhotoItem as tag.
 */
public class CalendarView extends BaseAdapter {

	private final Context context;
	private final Resources res;
	private final int showYear;
	/** 1 to 12 */
	private final int showMonth;
	/**
	 * Only days 1 to daysInMonth are compared with it, so 0 marks no cell.
	 */
	private final int selectedDay;
	/** Column of the 1st of the month, 0 for Sunday. */
	private final int firstCell;
	private final int daysInMonth;
	private final int daysInPrevMonth;
	/**
	 * Stays null until setDates, and then every day cell looks unmarked.
	 */
	private Map<String, PhotoItem> dates;

	/**
	 * Shows month_c (1 to 12) of year_c moved by jumpMonth months and jumpYear years; day_c is
	 * marked when nothing is moved.
	 */
	public CalendarView(Context context, Resources res, int jumpMonth, int jumpYear, int year_c,
			int month_c, int day_c) {
		// For example, month_c 12 with jumpMonth 1 passes month 13, which the other constructor
		// rolls into January of year_c + 1. Any jump passes day 0, so no cell is marked.
		this(context, res, year_c + jumpYear, month_c + jumpMonth,
				jumpMonth == 0 && jumpYear == 0 ? day_c : 0);
	}

	/**
	 * Shows month (1 to 12, or beyond, which rolls into the next years) of year with day marked.
	 */
	public CalendarView(Context context, Resources res, int year, int month, int day) {
		this.context = context;
		this.res = res;
		Calendar c = Calendar.getInstance();
		// clear drops the current time's fields, so only the set date counts. The lenient default
		// Calendar turns month index 12 (a passed 13) into January of the next year, and -1 (a
		// passed 0) into December of the year before.
		c.clear();
		c.set(year, month - 1, 1);
		showYear = c.get(Calendar.YEAR);
		showMonth = c.get(Calendar.MONTH) + 1;
		// DAY_OF_WEEK runs from SUNDAY (1) to SATURDAY (7), so the column is 0 to 6.
		firstCell = c.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
		daysInMonth = c.getActualMaximum(Calendar.DAY_OF_MONTH);
		// This runs after the reads above because it moves the calendar; the month before only
		// sizes the leading padding cells.
		c.add(Calendar.MONTH, -1);
		daysInPrevMonth = c.getActualMaximum(Calendar.DAY_OF_MONTH);
		selectedDay = day;
	}

	/**
	 * dates maps "yyyyMMdd" to the PhotoItem of that day; null marks no day.
	 */
	public void setDates(Map<String, PhotoItem> dates) {
		this.dates = dates;
	}

	public String getShowYear() {
		return String.valueOf(showYear);
	}

	public String getShowMonth() {
		return String.valueOf(showMonth);
	}

	public int getCount() {
		// Rounds up to whole weeks: firstCell 5 and 31 days give (5 + 31 + 6) / 7 * 7 = 42 cells.
		return (firstCell + daysInMonth + 6) / 7 * 7;
	}

	/**
	 * The PhotoItem of the cell's day, or null.
	 */
	public Object getItem(int position) {
		int day = position - firstCell + 1;
		// Padding cells and a missing map both give null.
		if (dates == null || day < 1 || day > daysInMonth) {
			return null;
		}
		// The day is zero-padded under Locale.US, so the key is built from ASCII digits and
		// matches yyyyMMdd keys.
		return dates.get(String.format(Locale.US, "%04d%02d%02d", showYear, showMonth, day));
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		TextView cell = (TextView) convertView;
		if (cell == null) {
			cell = new TextView(context);
			cell.setGravity(Gravity.CENTER);
			// The height is a seventh of the screen width, so cells come out about square when the
			// grid spans the screen.
			cell.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, res.getDisplayMetrics().widthPixels / 7));
		}
		int day = position - firstCell + 1;
		PhotoItem item = (PhotoItem) getItem(position);
		cell.setTag(item);
		// Typeface and background are set on every call because convertView may be a recycled cell
		// from another position.
		cell.setTypeface(null, item != null ? Typeface.BOLD : Typeface.NORMAL);
		cell.setBackgroundColor(0);
		if (day < 1) {
			// Counts back from the previous month's end. With 30 days there and firstCell 2,
			// positions 0 and 1 give days -1 and 0, shown as 29 and 30.
			cell.setText(String.valueOf(daysInPrevMonth + day));
			cell.setTextColor(res.getColor(R.color.grey_aaa));
		} else if (day > daysInMonth) {
			// Day daysInMonth + 1 shows as the 1st of the next month.
			cell.setText(String.valueOf(day - daysInMonth));
			cell.setTextColor(res.getColor(R.color.grey_aaa));
		} else {
			cell.setText(String.valueOf(day));
			cell.setTextColor(res.getColor(item != null ? R.color.orange : R.color.grey_333));
			if (day == selectedDay) {
				cell.setBackgroundColor(res.getColor(R.color.grey));
			}
		}
		return cell;
	}
}
