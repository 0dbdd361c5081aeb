/*
 * Device categories chosen by collectState, each carrying the lowercase string sent as
 * device_type.
 */
package net.norvetro.ads;

public enum DeviceType {
  PHONE("phone"), TABLET("tablet"), TV("tv"), PC("pc");

  public final String value;

  DeviceType(String _value) {
    value = _value;
  }
}
