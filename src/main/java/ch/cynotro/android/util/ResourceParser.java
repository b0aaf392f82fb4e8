package ch.cynotro.android.util;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ResourceParser {
    private static class InternalDimension {
        float value;
        int unit;
        public InternalDimension(float value, int unit) {
            this.value = value;
            this.unit = unit;
        }
    }
    
    
    /**
     * Parse a color resource
     * 
     * @param context
     * @param string
     * @return int color
     * @throws ParseException
     */
    public static int parseColor(Context context, String string)  throws ParseException {
        int color;
        // substring(7) strips the 7-character "@color/" prefix. The name is looked up by
        // reflection in the app package's R$color class. Any failure, whether a missing field or a
        // wrong type, becomes a ParseException at offset 0.
        if (string.startsWith("@color/")) {
            Class cls = null;
            Field f = null;
            Integer v = null;
			try {
				String colorName = string.substring(7);
				cls = Class.forName(context.getPackageName() + ".R$color");
				f = cls.getField(colorName);
				v = (Integer)f.get(null);
				v = context.getResources().getColor(v);
				color = v.intValue(); 
			} catch (Exception e) {
				Log.e("CYNOTRO", "ResourceParser.parseColor: " + "class=" + cls + " field="+f + " color=" +v, e);
				throw new ParseException(e.getMessage(),0);
			}
        } else {
        	// Color.parseColor throws IllegalArgumentException on bad input, not ParseException.
        	color = Color.parseColor(string);
        }
        return color;
    }

    /**
     * Parse a dimension resource
     * 
     * @param context
     * @param string
     * @return float with the dimension
     * @throws ParseException
     */
    public static float parseDimension(Context context, String string)  throws ParseException {
        float dimension;
        if (string.startsWith("@dimen/")) {
            Class cls = null;
            Field f = null;
            Integer v = null;
			try {
				String dimensionName = string.substring(7);
				cls = Class.forName(context.getPackageName() + ".R$dimen");
				f = cls.getField(dimensionName);
				v = (Integer)f.get(null);
				v = context.getResources().getDimensionPixelOffset(v);
				//Return a number of pixels corresponding to the specified dimension resource. 
				//If needed, the dimension value will be truncated to fit into the result type.
				dimension = v.floatValue();
			} catch (Exception e) {
				Log.e("CYNOTRO", "ResourceParser.parseDimension: " + "class=" + cls + " field="+f + " dimension=" +v, e);
				throw new ParseException(e.getMessage(),0);
			}
        } else {
        	// Literal dimensions keep fractional pixels, while "@dimen/" values are truncated to
        	// whole pixels, so the two forms of the same size can differ by under one pixel.
        	dimension = ResourceParser.getDimension(string, context.getResources().getDisplayMetrics());
        }
        return dimension;
    }

    
    /**
     * Maps lowercase unit suffixes to TypedValue units; "dip" and "dp" are aliases. The map is
     * read-only.
     */
    public final static Map<String, Integer> dimensionConstantLookup = initDimensionConstantLookup();
    /**
     * A number, then letters, with surrounding whitespace allowed. No sign is accepted, so
     * negative values never match. For example, " 12.5 DP " gives 12.5 and "DP".
     */
    private static final Pattern DIMENSION_PATTERN = Pattern.compile("^\\s*(\\d+(\\.\\d+)*)\\s*([a-zA-Z]+)\\s*$");
    
    private static Map<String, Integer> initDimensionConstantLookup() {
    	Map<String, Integer> dimensionConstantLookup = new HashMap<String, Integer>();
    	dimensionConstantLookup.put("px", TypedValue.COMPLEX_UNIT_PX);
    	dimensionConstantLookup.put("dip", TypedValue.COMPLEX_UNIT_DIP);
    	dimensionConstantLookup.put("dp", TypedValue.COMPLEX_UNIT_DIP);
    	dimensionConstantLookup.put("sp", TypedValue.COMPLEX_UNIT_SP);
    	dimensionConstantLookup.put("pt", TypedValue.COMPLEX_UNIT_PT);
    	dimensionConstantLookup.put("in", TypedValue.COMPLEX_UNIT_IN);
    	dimensionConstantLookup.put("mm", TypedValue.COMPLEX_UNIT_MM);
    	return Collections.unmodifiableMap(dimensionConstantLookup);
    }
    
    /**
     * Convert a dimension to an int
     * 
     * @param dimension
     * @param metrics
     * @return int 
     */
    public static int getDimensionPixelSize(String dimension, DisplayMetrics metrics) {
    	InternalDimension dim = getInternalDimension(dimension);
    	float v = TypedValue.applyDimension(dim.unit, dim.value, metrics);
        // Adding 0.5 before truncation rounds halves up, e.g. 2.5 gives 3. A nonzero value that
        // rounds to 0 returns 1 instead, e.g. "0.1px" gives 1, so a nonzero size never disappears.
        int res = (int)( v + 0.5f ); // Rounds to an int
        if (res != 0) {
			return res;
		}
		if (dim.value == 0) {
			return 0;
		}
		if (dim.value > 0) {
			return 1;
		}
		return -1;
    }
    
    /**
     * Convert a dimension to a float
     * 
     * @param dimension
     * @param metrics
     * @return float 
     */
    public static float getDimension(String dimension, DisplayMetrics metrics) {
    	InternalDimension dim = getInternalDimension(dimension);
        return TypedValue.applyDimension(dim.unit, dim.value, metrics);
    }

    /**
     * Parses a string for a dimension, returning the numerical value and converted
     * units as an InternalDimension object.
     */
    private static InternalDimension getInternalDimension(String dimension) {
    	
        Matcher m = DIMENSION_PATTERN.matcher(dimension);
        if (m.matches()) {
            float v = Float.valueOf(m.group(1));
            String units = m.group(3);
            // Locale.US makes "IN" lowercase to "in" whatever the default locale is.
            units = units.toLowerCase(Locale.US);
            Integer unitInt = dimensionConstantLookup.get(units);

            if (unitInt != null) {
                return new InternalDimension(v, unitInt.intValue());
            }
        }

        // Unchecked, so it also escapes parseDimension's literal branch without being wrapped in
        // ParseException.
        throw new NumberFormatException("bad dimension: " + "dimension=" + dimension);
    }
}
