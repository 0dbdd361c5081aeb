/*
 * Event posted by ConnectivityReceiver when the connected state flips, timestamped with the
 * current wall-clock time.
 */
package net.norvetro.ads;

import net.norvetro.Event;

public final class ConnectivityChangedEvent extends Event {
  private ConnectivityChangedEvent(long _time, boolean _retrieved) {
    super(_time);
  }

  public ConnectivityChangedEvent(boolean _retrieved) {
    this(System.currentTimeMillis(), _retrieved);
  }
}
