/*
 * Two scroll ends, each mapped one-to-one onto the library's StickMode.
 */
package net.norvetro.views;

import net.norvetro.banner.StickMode;

public enum ScrollPosition {BEGIN, END;

	public final StickMode toLibraryPosition() {
		return this == BEGIN ? StickMode.BEGIN : StickMode.END;
	}
}
