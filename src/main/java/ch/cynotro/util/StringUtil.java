package ch.cynotro.util;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class StringUtil
{

	private final static boolean	LOG	= false;

	public static String uppercaseFirst(String str)
	{
		// An empty string throws StringIndexOutOfBoundsException.
		String returnStr = str.substring(0, 1).toUpperCase(Locale.US);
		return returnStr + str.substring(1);
	}

	public static String pad(int c)
	{
		// Gives two digits for 0 to 99, e.g. 7 becomes "07".
		if (c >= 10)
		{
			return String.valueOf(c);
		}
		else
		{
			return "0" + String.valueOf(c);
		}
	}

	public static String format(Number n)
	{
		// Always two decimals, using the default locale's separator and DecimalFormat's half-even
		// rounding, e.g. 3 becomes "3.00".
		DecimalFormat formatter = new DecimalFormat("#0.00");
		return formatter.format(n);
	}

	/**
	 * Formats the date to a string usable in file names
	 * 
	 * @param date
	 * @return yyyy-MM-dd_HH-mm-ss (human readable)
	 */
	public static String getUnderscoredDate(Date date)
	{
		return new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(date);
	}

	/*
	 * Parses the csv-line given as a parameter. Strings are identified by an opening and closing apostrophe.
	 * Strings may have commas and escaped apostrophes as content. Example: 123,'sdfg,dfgh'asdf,kk Example 2: 123,'sdfgdfgh'asdf,kk
	 */
	public static List<String> getCsvFields(String line)
	{
		List<String> fields = new ArrayList<String>();

		int lastComma = 0;
		int stringStart = -1;
		int escapeStart = -1;
		boolean ignoreNextComma = false;

		// Each step jumps to the nearest comma, backslash or apostrophe, and the characters
		// between them are never looked at.
		for (int i = 0; i < line.length();)
		{
			int posComma = line.indexOf(',', i);
			int posEscape = line.indexOf("\\", i);
			int posApos = line.indexOf('\'', i);

			// A line with none of the three special characters is returned as one field.
			if (i == 0 && posEscape == -1 && posComma == -1 && posApos == -1)
			{
				// take the whole line as a field
				fields.add(line);
				break;
			}

			if (posEscape >= 0 && (posComma == -1 || posEscape < posComma) && (posApos == -1 || posEscape < posApos))
			{
				if (escapeStart == -1)
				{
					escapeStart = posEscape;
				}
				else
				{
					// A backslash directly after another clears the escape, so a doubled backslash
					// cannot escape a following apostrophe.
					if (posEscape > escapeStart + 1)
					{
						escapeStart = posEscape;
					}
					else
					{
						escapeStart = -1;
					}
				}
				i = posEscape + 1;
			}
			else if (posComma >= 0 && (posEscape == -1 || posComma < posEscape) && (posApos == -1 || posComma < posApos))
			{
				if (stringStart == -1)
				{
					// only do something if we are not in StringState
					if (ignoreNextComma)
					{
						// comma has already been taken care of
						ignoreNextComma = false;
					}
					else
					{
						fields.add(line.substring(lastComma, posComma));
					}
					lastComma = posComma + 1;
				}
				i = posComma + 1;
			}
			else if (posApos >= 0 && (posComma == -1 || posApos < posComma) && (posEscape == -1 || posApos < posEscape))
			{
				if (stringStart == -1)
				{
					// create the new stringstart
					stringStart = posApos + 1;
				}
				else
				{
					// end the stringstart
					if (escapeStart != -1 && escapeStart == posApos - 1)
					{
						// we have an ecsape directly before the apos. The apos is taken as a part of the string
						escapeStart = -1;
					}
					else
					{
						// Only quoted content is unescaped. Unquoted fields are returned exactly
						// as written.
						fields.add(stripSlahes(line.substring(stringStart, posApos)));
						stringStart = -1;
						escapeStart = -1;

						// The quoted field is already added, so the next comma only moves
						// lastComma. Text between the closing apostrophe and that comma is
						// dropped.
						ignoreNextComma = true;
					}
				}
				// higher the i
				i = posApos + 1;
			}
			else
			{
				// Text after the last special character is not added. For example, "a,b" yields
				// only "a", so the last field needs a trailing comma or closing apostrophe.
				break;
			}
		}

		return fields;
	}

	public static String addSlahes(String s)
	{
		// Backslashes are doubled first, so the backslashes added by the later replacements are
		// not doubled again.
		return s.replaceAll("\\\\", "\\\\\\\\").replaceAll("\\n", "\\\\n").replaceAll("\\r", "\\\\r").replaceAll("\\00", "\\\\0").replaceAll("'", "\\\\'")
				.replaceAll("\"", "\\\\\"");
	}

	public static String stripSlahes(String s)
	{
		return s.replaceAll("\\\\\"", "\"").replaceAll("\\\\'", "'").replaceAll("\\\\0", "\0").replaceAll("\\\\r", "\r").replaceAll("\\\\n", "\n").replaceAll("\\\\\\\\", "\\\\");
	}

}
