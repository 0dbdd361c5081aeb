/*
 * Date helpers that work in a fixed time zone taken from the timezone_offset integer resource,
 * plus a helper that sets view visibility. ensureCalendar creates a single static Calendar lazily.
 * formatDate and getDate share that Calendar and each overwrites its time, so ensureCalendar must
 * run first and every caller uses the same object.
 */
package ru.jallarel.util;

import android.content.Context;
import android.view.View;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.SimpleTimeZone;

import ru.jallarel.R;

public class Util {
	private static Calendar sCalendar=null;
	
	/**
	 * The resource integer is used as the raw zone offset in milliseconds, and it is read only on
	 * the first call.
	 */
	private static void ensureCalendar(Context context) {
		if (sCalendar==null) {
			sCalendar=Calendar.getInstance(new SimpleTimeZone(context.getResources().getInteger(R.integer.timezone_offset), ""));
		}
	}

	public static SimpleDateFormat createDateFormat(Context context, String format) {
		// These arrays replace the format's names. DateFormatSymbols indexes weekdays by Calendar
		// constants starting at SUNDAY = 1, so element 0 of the weekday arrays is not used.
		String[] weekdaysFull=context.getResources().getStringArray(R.array.weekdays);
		String[] monthsGenitive=context.getResources().getStringArray(R.array.months_genitive);
		String[] weekdaysShort=context.getResources().getStringArray(R.array.weekdays_short);
		String[] monthsShort=context.getResources().getStringArray(R.array.months_genitive_short);

		SimpleDateFormat res=new SimpleDateFormat(format);
		DateFormatSymbols symbols=new DateFormatSymbols(Locale.ENGLISH);
		symbols.setWeekdays(weekdaysFull);
		symbols.setMonths(monthsGenitive);
		symbols.setShortWeekdays(weekdaysShort);
		symbols.setShortMonths(monthsShort);
		res.setDateFormatSymbols(symbols);
		return res;
	}
	
	public static String formatDate(Context context, SimpleDateFormat fmt, long date) {
		ensureCalendar(context);
		sCalendar.setTimeInMillis(date);
		fmt.setTimeZone(sCalendar.getTimeZone());
		return fmt.format(sCalendar.getTime());
	}
	
	/**
	 * Truncates to midnight of the same day in the configured zone. For example, with a +3 h
	 * offset, 21:30 UTC is 00:30 on the next local day, so the result is 21:00 UTC.
	 */
	public static long getDate(Context context, long datetime) {
		ensureCalendar(context);
		sCalendar.setTimeInMillis(datetime);
		sCalendar.set(Calendar.MILLISECOND, 0);
		sCalendar.set(Calendar.SECOND, 0);
		sCalendar.set(Calendar.MINUTE, 0);
		sCalendar.set(Calendar.HOUR_OF_DAY, 0);
	
		return sCalendar.getTimeInMillis();
	}
	
	/**
	 * Sets view state between visible and gone, depending on whether passed text is empty or not
	 * @param view view to modify
	 * @param texts texts that must be checked to make a decision about view visibility
	 */
	public static void setViewVisibilityOnText(View view, String... texts) {
		// Null and blank entries are dropped before joining, so the view is GONE only when every
		// text is null or whitespace.
		String text = StringUtil.joinStrings(StringUtil.SKIP_NULL | StringUtil.SKIP_WHITE_SPACE, "", texts);
		if((text==null) || text.trim().equals("")){
			view.setVisibility(View.GONE);
		} else {
			view.setVisibility(View.VISIBLE);
		}
	}

}
