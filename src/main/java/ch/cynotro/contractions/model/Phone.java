/*
 * Holds a phone number together with a contact role given by one of the three int constants, and
 * builds a two-line menu label from them.
 */
package ch.cynotro.contractions.model;

import android.content.Context;

import ch.cynotro.contractions.R;

public class Phone {

	public static final int	PARTNER		= 0;
	public static final int	PHYSICIAN	= 1;
	public static final int	HOSPITAL	= 2;

	private String			number;
	private int				person;

	public Phone(int person, String number) {
		this.person = person;
		this.number = number;
	}

	public String getNumber() {
		return number;
	}

	public int getPerson() {
		return person;
	}

	/**
	 * The first line is the localized role name chosen by person, and the second line is the
	 * number.
	 */
	public String toMenuItemString(Context context) {
		String title = null;

		switch (person) {
			case PARTNER:
				title = context.getString(R.string.partner);
				break;
			case PHYSICIAN:
				title = context.getString(R.string.physician);
				break;
			case HOSPITAL:
				title = context.getString(R.string.hospital);
				break;

		}

		return title + "\n" + number;
	}

}
