/*
 * A single close-button icon, with a method that returns a copy of the values.
 */
package net.norvetro.ads;

public enum ButtonIcon {

	CLOSE_BUTTON;

	public static ButtonIcon[] copyValues() { return ButtonIcon.values().clone(); }
}
