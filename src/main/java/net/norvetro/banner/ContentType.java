/*
 * Kinds of banner media; allTypes returns a new array each call.
 */
package net.norvetro.banner;

public enum ContentType {
	IMG, HTML;
	
	public static ContentType[] allTypes() {
		return ContentType.values().clone();
	}
}
