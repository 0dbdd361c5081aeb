/*
 * Keys for the loading and error texts that BannerResources registers.
 */
package net.norvetro.ads;

public enum BannerMessage {

	LOADING_BANNER,
	ERROR_LOADING_BANNER

}
