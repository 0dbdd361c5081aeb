/*
 * Receives connectivity broadcasts and stores the no-connectivity flag on
 * StateInfoCollectorModule. It posts a ConnectivityChangedEvent only when that flag differs from
 * the stored value.
 */
package net.norvetro.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

final class ConnectivityReceiver extends BroadcastReceiver {

  private StateInfoCollectorModule module;

  ConnectivityReceiver(StateInfoCollectorModule _module) {
    module = _module;
  }

  @Override
  public final void onReceive(Context _context, Intent _intent) {
    // A broadcast without this extra counts as connected.
    boolean noConnectivity = _intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
    boolean changed = noConnectivity != module.disconnected;
    module.disconnected = noConnectivity;
    if (changed)
      module.getEngine().postEvent(new ConnectivityChangedEvent(noConnectivity));
  }
}
