package com.rsa.securidlib.crypto;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * A point in time in UTC, kept both as milliseconds since the epoch and as
 * calendar fields. The fields follow timeMillis after recalculate(); month is
 * zero-based like Calendar.MONTH.
 */
public final class DateTime {

	public static final TimeZone UTC = TimeZone.getTimeZone("UTC");

	public long timeMillis;
	public int year;
	public int month;
	public int dayOfMonth;
	public int hour;
	public int minute;
	public int second;
	public int millisecond;

	public DateTime() {
		timeMillis = System.currentTimeMillis();
		recalculate();
	}

	public final DateTime copy() {
		DateTime copy = new DateTime();
		// The constructor reads the clock, so the time has to be set and the fields recalculated
		// afterwards.
		copy.setTimeMillis(timeMillis);
		copy.recalculate();
		return copy;
	}

	public final void setTimeMillis(long millis) {
		timeMillis = millis;
	}

	/**
	 * Sets the calendar fields from timeMillis.
	 */
	public final void recalculate() {
		Calendar cal = Calendar.getInstance(UTC);
		cal.setTimeInMillis(timeMillis);
		year = cal.get(Calendar.YEAR);
		month = cal.get(Calendar.MONTH);
		dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
		hour = cal.get(Calendar.HOUR_OF_DAY);
		minute = cal.get(Calendar.MINUTE);
		second = cal.get(Calendar.SECOND);
		millisecond = cal.get(Calendar.MILLISECOND);
	}

	/**
	 * Rounds the time down to a whole multiple of the given number of seconds
	 * since the epoch.
	 */
	public final void truncate(int seconds) {
		// seconds must be positive, since 0 gives a division by zero.
		long step = seconds * 1000L;
		// For example, truncate(60) on 90 500 ms gives 60 000.
		timeMillis = (timeMillis / step) * step;
		recalculate();
	}

	public final long getEpochSecond() {
		return timeMillis / 1000L;
	}

	/**
	 * Returns a calendar field (Calendar.YEAR, MONTH, DAY_OF_MONTH,
	 * HOUR_OF_DAY, MINUTE, SECOND or MILLISECOND).
	 */
	public final int getField(int field) {
		switch (field) {
			case Calendar.YEAR:
				return year;
			case Calendar.MONTH:
				return month;
			case Calendar.DAY_OF_MONTH:
				return dayOfMonth;
			case Calendar.HOUR_OF_DAY:
				return hour;
			case Calendar.MINUTE:
				return minute;
			case Calendar.SECOND:
				return second;
			case Calendar.MILLISECOND:
				return millisecond;
			default:
				throw new IllegalArgumentException("unsupported field");
		}
	}

	/**
	 * Packs the time as BCD digits, two per byte: yyyy MM dd HH mm ss and the
	 * hundredths of the second, cut to the given number of bytes (at most 8).
	 */
	public final byte[] toBcd(int length) {
		// Month becomes one-based. Each value must be below 100 to fit two BCD digits, so month 0
		// becomes 0x01 and 59 seconds becomes 0x59.
		int[] values = { year / 100, year % 100, month + 1, dayOfMonth, hour, minute, second, millisecond / 10 };
		byte[] bcd = new byte[length];
		for (int i = 0; i < length; i++) {
			bcd[i] = (byte) (((values[i] / 10) << 4) | (values[i] % 10));
		}
		return bcd;
	}
}
