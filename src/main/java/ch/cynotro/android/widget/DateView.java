/*
 * Shows a date as text: an optional typeface is read from the layout attributes at construction,
 * and setDate formats the date through DateUtil into a Spannable that getSpannable can tint with
 * one color over its whole length.
 */
package ch.cynotro.android.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import ch.cynotro.util.DateUtil;

import java.util.Date;

public class DateView extends TextView {

	private static final boolean LOG = false;
	private Integer opaqueColor;
	private Typeface font;

	public DateView(Context context) {
		super(context);
		init(null);
	}

	public DateView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public DateView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	/**
	 * attrs is null when the view is built from code, so only layout inflation can set a typeface.
	 */
	private void init(AttributeSet attrs) {
		if (attrs != null) {
			parseAttributes(attrs);
		}
	}

	/**
	 * Attributes are matched by name only, and each "typeface" entry loads its asset and applies
	 * it at once.
	 */
	private void parseAttributes(AttributeSet attrs) {
		for (int i = 0; i < attrs.getAttributeCount(); i++) {
			if ("typeface".equals(attrs.getAttributeName(i))) {
				// The attribute holds the font's asset path as a string.
				if (attrs.getAttributeValue(i) != null) {
					font = Typeface.createFromAsset(getContext().getAssets(), attrs.getAttributeValue(i));
					setTypeface(font);
				}
			}
		}
	}

	/**
	 * A null date clears the text instead of being formatted.
	 */
	public void setDate(Date date) {
		if (date == null) {
			setText(null);
		} else {
			Spannable spannable = getSpannable(date, opaqueColor);
			setText(spannable);
		}
	}

	public Spannable getSpannable(Date date, Integer opaqueColor) {

		String dateString = DateUtil.getDateString(getContext(), date);

		Spannable spannable = Spannable.Factory.getInstance().newSpannable(dateString);
		// One span covers the whole string; with a null color the text keeps the view's own text
		// color.
		if (opaqueColor != null) {
			spannable.setSpan(new ForegroundColorSpan(opaqueColor), 0,
					dateString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return spannable;
	}
}
