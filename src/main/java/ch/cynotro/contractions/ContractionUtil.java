/*
 * Holds a static helper, getEmailBody, that takes a context and a list of contractions and returns
 * a String.
 */
package ch.cynotro.contractions;

import android.content.Context;

import ch.cynotro.contractions.model.Contraction;

import java.util.List;

public class ContractionUtil {
	
	
	public static String getEmailBody(Context context,List<Contraction> contractions){
		return null;
	}
}
