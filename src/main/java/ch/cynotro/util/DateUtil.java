/*
 * Formats dates and durations for display, with day labels and time wording taken from string
 * resources. isSameDay underlies the today and yesterday checks that getDateString tries before
 * falling back to a resource date pattern.
 */
package ch.cynotro.util;

import android.content.Context;
import android.text.format.DateUtils;

import ch.cynotro.contractions.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil
{

	public static boolean isToday(Date date)
	{
		return isSameDay(date, new Date(System.currentTimeMillis()));
	}

	public static boolean isYesterday(Date date)
	{
		// Goes back a fixed DAY_IN_MILLIS, not one calendar day.
		return isSameDay(date, new Date(System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS));
	}

	public static boolean isSameDay(Date date, Date day)
	{
		// A null on either side counts as a different day instead of failing.
		if (date != null && day != null)
		{
			// Comparing the formatted day, month and two-digit year in the default time zone
			// ignores the time of day.
			SimpleDateFormat sdfDate = new SimpleDateFormat("dd-MM-yy");
			String strDate = sdfDate.format(date);
			String strDay = sdfDate.format(day);

			return strDate.equals(strDay);
		}
		else
		{
			return false;
		}
	}

	public static String getDateString(Context context, Date date)
	{
		String dateString;
		if (isToday(date))
		{
			dateString = context.getString(R.string.today);
		}
		else if (isYesterday(date))
		{
			dateString = context.getString(R.string.yesterday);
		}
		else
		{
			// The date must not be null here, because both day checks return false for null and so
			// let it reach format.
			SimpleDateFormat dateFormat = new SimpleDateFormat(context.getString(R.string.date_format));
			dateString = dateFormat.format(date);
		}
		return dateString;
	}

	public static String getHumanTime(Context context, long millis)
	{
		// Truncates to whole minutes, then splits off hours: 5400000 ms is 90 minutes, which gives
		// hours 1 and minutes 30.
		long minutes = millis / DateUtils.MINUTE_IN_MILLIS;
		long hours = minutes / 60;
		minutes = minutes - (hours * 60);

		if (hours > 0)
		{
			if (minutes == 0)
			{
				if (hours <= 1)
				{
					return context.getString(R.string.x_hour, hours);
				}
				else
				{
					return context.getString(R.string.x_hours, hours);
				}
			}
			else
			{
				if (hours <= 1)
				{
					if (minutes <= 1)
					{
						// The resource is formatted with hours, and its # placeholder is then
						// replaced by the minutes.
						return context.getString(R.string.x_hour_y_minute, hours).replace("#", String.valueOf(minutes));
					}
					else
					{
						return context.getString(R.string.x_hour_y_minutes, hours).replace("#", String.valueOf(minutes));
					}
				}
				else
				{
					if (minutes <= 1)
					{
						return context.getString(R.string.x_hours_y_minute, hours).replace("#", String.valueOf(minutes));
					}
					else
					{
						return context.getString(R.string.x_hours_y_minutes, hours).replace("#", String.valueOf(minutes));
					}
				}
			}
		}
		else
		{
			// Below one minute, minutes is 0 and still takes the singular x_minute string.
			if (minutes <= 1)
			{
				return context.getString(R.string.x_minute, minutes);
			}
			else
			{
				return context.getString(R.string.x_minutes, minutes);
			}
		}
	}
}
