/*
 * Runs on PauseEvent and unregisters the connectivity receiver. Android's unregisterReceiver
 * throws IllegalArgumentException for a receiver that isn't registered, so each pause must follow
 * a resume.
 */
package net.norvetro.ads;

import net.norvetro.Event;
import net.norvetro.EventListener;

final class StateStopListener extends EventListener {

  private StateInfoCollectorModule module;

  StateStopListener(StateInfoCollectorModule _module) {
    module = _module;
  }

  @Override
  public final void onEvent(Event _event) {
    module.getEngine().getAppContext().unregisterReceiver(module.connectivityReceiver);
  }
}
