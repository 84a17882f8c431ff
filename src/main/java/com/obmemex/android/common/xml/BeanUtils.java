package com.obmemex.android.common.xml;

/**
 * The Class BeanUtils for decoding bean fields.
 */
public class BeanUtils {
	
	/**
	 * The Class Boolean.
	 */
	public static class Boolean {
		
		/**
		 * Value of.
		 * @param value the value to be converted to boolean; "YES" and "NO" are accepted as well
		 * @return the boolean value
		 */
		public static java.lang.Boolean valueOf(String value) {
			// Case-insensitive "yes"/"no" are checked first; anything else, null included, goes to
			// Boolean.valueOf, which is TRUE only for "true".
			return ("YES".equalsIgnoreCase(value)) ? java.lang.Boolean.TRUE :
					("NO".equalsIgnoreCase(value)) ? java.lang.Boolean.FALSE : 
					java.lang.Boolean.valueOf(value);
		}
	}
}
