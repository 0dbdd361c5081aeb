/*
 * Runs on ResumeEvent: it registers the connectivity receiver, refreshes the module's state, and
 * posts StateChangedEvent(false) only when the refresh flips between portrait and landscape.
 */
package net.norvetro.ads;

import net.norvetro.Event;
import net.norvetro.EventListener;

final class StateStartListener extends EventListener {

  private StateInfoCollectorModule module;

  StateStartListener(StateInfoCollectorModule _module) {
    module = _module;
  }

  @Override
  public final void onEvent(Event _event) {
    module.getEngine().getAppContext().registerReceiver(module.connectivityReceiver, module.connectivityFilter);
    // Read before collectState overwrites the screen size.
    boolean wasPortrait = module.isPortrait();
    module.collectState();
    if (module.isPortrait() != wasPortrait) {
      module.getEngine().postEvent(new StateChangedEvent(false));
    }
  }
}
