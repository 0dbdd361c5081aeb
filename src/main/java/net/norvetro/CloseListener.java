/*
 * Callback run when a banner's close button is clicked.
 */
package net.norvetro;

public interface CloseListener {

	void onClose();
}
