package ch.cynotro.util;

import android.view.View;

public class ViewUtil
{

	/**
	 * A view id that no other generated id and no aapt id takes.
	 */
	public static int generateViewId()
	{
		return View.generateViewId();
	}
}
