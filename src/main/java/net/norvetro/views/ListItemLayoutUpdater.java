/*
 * Runnable that copies the layout's firstPending and secondPending flags into its two containers,
 * so that posting it applies both flags together later.
 */
package net.norvetro.views;

final class ListItemLayoutUpdater implements Runnable {
    private ApricotListItemLayout layout;

    ListItemLayoutUpdater(ApricotListItemLayout apricotListItemLayout) {
        this.layout = apricotListItemLayout;
    }

    @Override
    public final void run() {
        this.layout.firstContainer.setPending(this.layout.firstPending);
        this.layout.secondContainer.setPending(this.layout.secondPending);
    }
}
