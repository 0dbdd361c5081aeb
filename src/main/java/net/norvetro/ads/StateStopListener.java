package net.norvetro.ads;

import net.norvetro.Event2;
import net.norvetro.EventListener;

final class StateStopListener extends EventListener {

  private StateInfoCollectorModule module;

  StateStopListener(StateInfoCollectorModule _module) {
    module = _module;
  }

  @Override
  public final void onEvent(Event2 _event) {
    // Throws IllegalArgumentException if the receiver was not registered by a prior resume.
    module.getEngine().getAppContext().unregisterReceiver(module.connectivityReceiver);
  }
}
