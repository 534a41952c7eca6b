/*
 * Turns raw numbers into short display strings: sizes scaled by powers of 1024, frequencies by
 * powers of 1000, millisecond intervals and durations, percentages, and local date-times. Each
 * scaled formatter tests units from largest to smallest, divides by the first threshold the value
 * reaches, and passes the quotient to printDecimal. printDecimal writes the whole part and a
 * rounded, zero-padded fraction into the caller's StringBuilder. printDatetime writes a fixed
 * year-month-day, 12-hour-clock layout from a calendar built for the given zone and locale. The
 * class keeps no state between calls.
 */
package com.hp.amgr.ui.sim2.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class
Format
{
	private static final int K2 =  1024;
	private static final int M2 =  1024*1024;
	/**
	 * The largest binary and decimal multipliers both still fit in an int; the comparisons against
	 * long values widen them.
	 */
	private static final int G2 =  1024*1024*1024;

	private static final int K10 = 1000;
	private static final int M10 = 1000*1000;
	private static final int G10 = 1000*1000*1000;
	
	/**
	 * Time units are in milliseconds and typed long, so WEEK (604,800,000) and products such as
	 * weeks * WEEK are computed without int overflow.
	 */
	private static final long SEC = 1000L;
	private static final long MIN = SEC*60;
	private static final long HOUR = MIN*60;
	private static final long DAY = HOUR*24;
	private static final long WEEK = DAY*7;
	
	protected static StringBuilder
	printDatetime(StringBuilder buf, long milli, Locale loc, TimeZone tz)
	{
		Calendar calendar = new GregorianCalendar(tz, loc);
		calendar.setTimeInMillis(milli);
		int era = calendar.get(Calendar.ERA);
		int year = calendar.get(Calendar.YEAR);
		// Calendar.MONTH counts from zero, so January becomes 1 here.
		int month = calendar.get(Calendar.MONTH) - Calendar.JANUARY + 1;
		int day_of_month = calendar.get(Calendar.DATE);
		int am_pm = calendar.get(Calendar.AM_PM);
		// Calendar.HOUR runs 0 to 11; mapping 0 to 12 makes five past midnight print as "12:05
		// AM".
		int hour = calendar.get(Calendar.HOUR);
		if (hour == 0)
			hour = 12;
		int minute = calendar.get(Calendar.MINUTE);
		// The year is not padded, and BC years get a suffix right after the digits.
		buf.append(year);
		if (era == GregorianCalendar.BC)
			buf.append("BC");
		buf.append('-');
		if (month < 10)
			buf.append('0');
		buf.append(month);
		buf.append('-');
		if (day_of_month < 10)
			buf.append('0');
		buf.append(day_of_month);
		buf.append(' ');
		if (hour < 10)
			buf.append('0');
		buf.append(hour);
		buf.append(':');
		if (minute < 10)
			buf.append('0');
		buf.append(minute);
		if (am_pm == Calendar.AM)
			buf.append(" AM");
		else
			buf.append(" PM");
		return buf;
	}
	
	protected static StringBuilder
	printDecimal(StringBuilder buf, double d, int num_fraction)
	{
		if (Double.isNaN(d))
			return buf.append("NaN");
		if (d == 0)
			return buf.append('0');
		// A negative value gets its sign here and is then treated as positive, so negative
		// infinity prints as "-Infinity".
		if (d < 0)
		{
			buf.append('-');
			d = -d;
		}
		if (d == Double.POSITIVE_INFINITY)
			return buf.append("Infinity");
		double whole_part = Math.floor(d);
		double fraction_part = d - whole_part;
		// With num_fraction of 0, max_fraction stays 1, so the fraction rounds to 0 or 1 and only
		// ever adds a carry to the whole part.
		long max_fraction = 1;
		for (int indx = 0; indx < num_fraction; indx++)
			max_fraction *= 10;
		long fraction_digits = Math.round(fraction_part * max_fraction);
		// Rounding can carry into the whole part: 2.996 with two digits gives round(99.6) = 100,
		// so the output is "3", not "2.100".
		if (fraction_digits == max_fraction)
		{
			whole_part++;
			fraction_part = 0;
		}
		else if (fraction_digits == 0)
			fraction_part = 0;
		long whole_digits = (long)whole_part;
		buf.append(whole_digits);
		// A fraction that rounds to zero is omitted, but trailing zeros of a nonzero fraction are
		// kept. With two digits, 1.05 is padded to "1.05" and 1.5 prints "1.50".
		if (fraction_part != 0)
		{
			buf.append('.');
			String fraction_str = Long.toString(fraction_digits);
			for (int indx = fraction_str.length(); indx < num_fraction; indx++)
				buf.append('0');
			buf.append(fraction_str);
		}
		return buf;
	}
	
	public static String
	toSize(long value)
	{
		if (value == 0)
			return "0";
		double d = (double)value;
		// Negative sizes are scaled too: -1536 gives -1.5, which prints "-1.50K".
		if (value >= G2 || value <= -G2)
			return
					printDecimal(new StringBuilder(12), d / (double)G2, 2).
					append('G').toString();
		if (value >= M2 || value <= -M2)
			return
					printDecimal(new StringBuilder(12), d / (double)M2, 2).
					append('M').toString();
		if (value >= K2 || value <= -K2)
			return
					printDecimal(new StringBuilder(12), d / (double)K2, 2).
					append('K').toString();
		else
			return Long.toString(value);
	}

	public static String
	toByte(long value)
	{
		if (value == 0)
			return "0b";
		double d = (double)value;
		// Only positive values are scaled, so any negative size falls through to plain bytes, such
		// as "-2048b".
		if (value >= G2)
			return
					printDecimal(new StringBuilder(12), d / (double)G2, 2).
					append("Gb").toString();
		if (value >= M2)
			return
					printDecimal(new StringBuilder(12), d / (double)M2, 2).
					append("Mb").toString();
		if (value >= K2)
			return
					printDecimal(new StringBuilder(12), d / (double)K2, 2).
					append("Kb").toString();
		else
			return Long.toString(value).concat("b");
	}

	public static String
	toPct(double value)
	{
		if (Double.isNaN(value))
			return "NaN";
		// A ratio is scaled to percent and given one decimal: 0.1234 becomes 12.34, which rounds
		// to "12.3%".
		double pct_value = value*100;
		StringBuilder buf = new StringBuilder(12);
		printDecimal(buf, pct_value, 1);
		buf.append('%');
		return buf.toString();
	}

	public static String
	toTime(long value)
	{
		StringBuilder buf = new StringBuilder(20);
		printDatetime(buf, value, Locale.getDefault(), TimeZone.getDefault());
		return buf.toString();
	}

	public static String
	toInterval(long value)
	{
		if (value == 0)
			return "0s";
		double d = (double)value;
		// For example, 90,000 ms is below an hour but reaches a minute, so it prints "1.5m".
		if (value >= DAY || value <= -DAY)
				return
						printDecimal(new StringBuilder(12), d / (double)DAY, 1).
						append('d').toString();
		if (value >= HOUR || value <= -HOUR)
				return
						printDecimal(new StringBuilder(12), d / (double)HOUR, 1).
						append('h').toString();
		if (value >= MIN || value <= -MIN)
				return
						printDecimal(new StringBuilder(12), d / (double)MIN, 1).
						append('m').toString();
		if (value >= SEC || value <= -SEC)
				return
						printDecimal(new StringBuilder(12), d / (double)SEC, 1).
						append('s').toString();
		else
			return Long.toString(value).concat("ms");
	}

	public static String
	toHz(long value)
	{
		if (value == 0)
			return "0Hz";
		double d = (double)value;
		if (value >= G10)
			return
					printDecimal(new StringBuilder(12), d / (double)G10, 2).
					append("GHz").toString();
		if (value >= M10)
			return
					printDecimal(new StringBuilder(12), d / (double)M10, 2).
					append("MHz").toString();
		if (value >= K10)
			return
					printDecimal(new StringBuilder(12), d / (double)K10, 2).
					append("KHz").toString();
		else
			return Long.toString(value).concat("Hz");
	}

	public static String
	toHz(double d)
	{
		if (d == 0)
			return "0Hz";
		// Below 1000, the value still gets two decimals, so 2.5 prints "2.50Hz".
		if (d >= G10)
			return
					printDecimal(new StringBuilder(12), d / G10, 2).
					append("GHz").toString();
		if (d >= M10)
			return
					printDecimal(new StringBuilder(12), d / M10, 2).
					append("MHz").toString();
		if (d >= K10)
			return
					printDecimal(new StringBuilder(12), d / K10, 2).
					append("KHz").toString();
		else
			return printDecimal(new StringBuilder(12), d, 2).append("Hz").toString();
	}

	public static String
	toDuration(long value)
	{
		// Anything under one second, including every negative value, reports "0s".
		if (value < SEC)
			return "0s";
		int width = 0;
		// At most two nonzero units are printed, largest first, and anything smaller is dropped.
		// For example, 90,061,000 ms is 1d 1h 1m 1s and prints "1d1h". A unit whose count is zero
		// is skipped without using a slot.
		final int MAXWIDTH = 2;
		StringBuilder s = new StringBuilder();
		if (value >= WEEK && width < MAXWIDTH)
		{
			long weeks = value/WEEK;
			s.append(weeks).append('w');
			value -= weeks * WEEK;
			width++;
		}
		if (value >= DAY && width < MAXWIDTH)
		{
			long days = value/DAY;
			s.append(days).append('d');
			value -= days * DAY;
			width++;
		}
		if (value >= HOUR && width < MAXWIDTH)
		{
			long hours = value/HOUR;
			s.append(hours).append('h');
			value -= hours * HOUR;
			width++;
		}
		if (value >= MIN && width < MAXWIDTH)
		{
			long mins = value/MIN;
			s.append(mins).append('m');
			value -= mins * MIN;
			width++;
		}
		if (value >= SEC && width < MAXWIDTH)
		{
			long secs = value/SEC;
			s.append(secs).append('s');
			value -= secs * SEC;
			width++;
		}
		
		return s.toString();
	}
	
	public static String toDate(Date date)
	{
		// Same layout as toTime. The default locale and time zone are read on every call, and a
		// null date throws.
		long milli = date.getTime();
		StringBuilder buf = new StringBuilder(20);
		printDatetime(buf, milli, Locale.getDefault(), TimeZone.getDefault());
		return buf.toString();
	}
	
}
