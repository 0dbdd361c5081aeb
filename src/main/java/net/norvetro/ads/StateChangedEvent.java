/*
 * Event posted with true once the state module starts, and with false when a resume finds that the
 * screen orientation changed.
 */
package net.norvetro.ads;

import net.norvetro.Event;

public class StateChangedEvent extends Event {
  private StateChangedEvent(long _time, boolean _retrieved) {
    super(_time);
  }

  public StateChangedEvent(boolean _retrieved) {
    this(System.currentTimeMillis(), _retrieved);
  }
}
