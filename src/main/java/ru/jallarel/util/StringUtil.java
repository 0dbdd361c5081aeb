/*
 * String helpers: an MD5 hex digest, lowercase hex encoding, choice of Russian plural form and
 * several join variants, one of which can drop null, empty or blank items by flag.
 */
package ru.jallarel.util;

import java.security.MessageDigest;
import java.util.Collection;

public class StringUtil {
	/**
	 * Flags are tested as bit masks. SKIP_WHITE_SPACE has both lower bits set, so including it
	 * also enables the null and empty checks.
	 */
	public static final int SKIP_NULL = 1;
	public static final int SKIP_EMPTY = 2;
	public static final int SKIP_WHITE_SPACE = 3;
	
	/**
	 * Returns null for a null or empty string and also when the digest or encoding throws.
	 * Otherwise it returns 32 lowercase hex characters.
	 */
	public static String getHashFromString(String str) {
		String result=null;
		if ((str!=null) && (str.length()!=0)) {
			MessageDigest md=null;
			try {
				md=MessageDigest.getInstance("MD5");
				byte[] bytes=str.getBytes("UTF-8");
				md.update(bytes,0,bytes.length);
				result=bytesToHexString(md.digest());
			}
			catch (Exception e) {}
		}
		return result;
	}

	public static String bytesToHexString(byte[] b) {
		String result=null;
		if ((b!=null) && (b.length!=0)) {
			StringBuilder buffer=new StringBuilder();
			for (byte bt: b) {
				// The loop body runs twice per byte, first for the high nibble and then for the
				// low one. For example, byte 0xAF gives 'a' then 'f'.
				int halfbyte=(bt>>>4)&0x0F;
				int two_halfs=0;
				do {
					if ((0 <= halfbyte) && (halfbyte <= 9)) {
						buffer.append((char)('0'+halfbyte));
					}
					else {
						buffer.append((char)('a'+(halfbyte-10)));
					}
					halfbyte=bt&0x0F;
				} while (two_halfs++<1);
			}
			result=buffer.toString();
		}
		return result;
	}

	public static String selectRussianPlural(int val, String first, String second, String third) {
		// Values ending in 11 to 19 take the third form. Otherwise the last digit decides: 21
		// gives first, 104 second, and 12 and 25 third. Negative values always reach the default
		// branch and get the third form.
		int rem100=val%100;
		if ((rem100>10)&&(rem100<=19)) {
			return third;
		} else {
			switch (val%10) {
			case 1:
				return first;
			case 2:
			case 3: 
			case 4:
				return second;
			default:
				return third;
			}
		}
	}

	public static <T> String joinStrings(String glue, Collection<T> objects) {
		StringBuilder b=new StringBuilder();
		boolean was=false;
		for(T o: objects) {
			if (was) b.append(glue);
			b.append(o);
			was=true;
		}
		return b.toString();
	}	
	
	public static <T> String joinStrings(String glue, T...objects) {
		StringBuilder b=new StringBuilder();
		boolean was=false;
		for(T o: objects) {
			if (was) b.append(glue);
			b.append(o);
			was=true;
		}
		return b.toString();
	}

	public static <T> String joinStrings(int flags, String glue, T...objects) {
		StringBuilder b=new StringBuilder();
		boolean was=false;
		for(T o: objects) {
			if ((flags&SKIP_NULL)==SKIP_NULL) {
				if (o==null) {
					continue;
				}
			}
			String value = o.toString();
			if ((flags&SKIP_EMPTY)==SKIP_EMPTY) {
				if ("".equals(value)) {
					continue;
				}
			}
			if ((flags&SKIP_WHITE_SPACE)==SKIP_WHITE_SPACE) {
				if ("".equals(value.trim())) {
					continue;
				}
			}
			if (was) b.append(glue);
			b.append(o);
			was=true;
		}
		return b.toString();
	}	
	
}
