/*
 * Collects and caches device, application, display and locale facts for the server requests, and
 * tracks whether the network is connected. Registering subscribes the module to ResumeEvent and
 * PauseEvent; onStart then fills the identity fields, runs collectState and posts
 * StateChangedEvent(true). On each resume the start listener registers the connectivity receiver
 * and refreshes display and locale values, and on pause the stop listener unregisters it. The
 * getters return only cached fields, as of the last onStart or resume.
 */
package net.norvetro.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.util.Date;

import net.norvetro.EventListener;
import net.norvetro.Module;
import net.norvetro.PersistentStore;

public class StateInfoCollectorModule extends Module {

  private static String TAG = "ADSDK-StateInfoCollectorModule";

  /**
   * Reused buffer that collectState fills in place on every call.
   */
  private final DisplayMetrics displayMetrics = new DisplayMetrics();

  /**
   * These Build values are read once, when the module is constructed.
   */
  private final String osVersion = Build.VERSION.RELEASE;
  private final String deviceModel = Build.MODEL;
  private final String deviceManufacturer = Build.MANUFACTURER;
  private Configuration configuration;
  private String applicationId;
  private String applicationVersion;
  private DeviceType deviceType;
  private String deviceId;
  private String advertisingId;
  private int screenDpi;
  private float screenWidth;
  private float screenHeight;
  private int timezoneOffset;
  private String localeCountry;
  private String localeLanguage;

  // Treated as offline until a connectivity broadcast says otherwise.
  boolean disconnected = true;

  private final EventListener startListener = new StateStartListener(this);
  private final EventListener stopListener = new StateStopListener(this);
  /**
   * Package-private so the start and stop listeners register and unregister the same receiver
   * instance.
   */
  final BroadcastReceiver connectivityReceiver = new ConnectivityReceiver(this);
  final IntentFilter connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

  public static String getSystemName() {
    return "Android";
  }

  public static String getSdkVersion() {
    return "2.1-17-a";
  }

  public final boolean isDisconnected() {
    return disconnected;
  }

  @Override
  protected final void onRegister() {
    getEngine().addListener(ResumeEvent.class, startListener);
    getEngine().addListener(PauseEvent.class, stopListener);
  }

  @Override
  protected final void onStart() {
    applicationId = getEngine().getApplicationId();
    try {
      applicationVersion =
          getEngine()
              .getAppContext()
              .getPackageManager()
              .getPackageInfo(getEngine().getAppContext().getPackageName(), 0)
              .versionName;
    } catch (PackageManager.NameNotFoundException e) {
      Log.e(TAG, "Couldn't get application version", e);
      // Requests then report this version when the package can't be found.
      applicationVersion = "0.0.0";
    }

    // ANDROID_ID can be null; deviceId below then uses an empty string in its place.
    advertisingId =
        Settings.Secure.getString(
            getEngine().getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    // Composed from the ANDROID_ID, a colon and eleven single digits, each the length of one Build
    // string modulo 10. For example, a BOARD of 12 characters contributes "2". The composed string
    // is passed to PersistentStore.md5Hex.
    deviceId =
        PersistentStore.md5Hex(
            new StringBuilder()
                .append(advertisingId == null ? "" : advertisingId)
                .append(':')
                .append(Build.BOARD.length() % 10)
                .append(Build.BRAND.length() % 10)
                .append(Build.DEVICE.length() % 10)
                .append(Build.DISPLAY.length() % 10)
                .append(Build.HOST.length() % 10)
                .append(Build.ID.length() % 10)
                .append(Build.MODEL.length() % 10)
                .append(Build.PRODUCT.length() % 10)
                .append(Build.TAGS.length() % 10)
                .append(Build.TYPE.length() % 10)
                .append(Build.USER.length() % 10)
                .toString());

    collectState();

    getEngine().postEvent(new StateChangedEvent(true));
  }

  @Override
  protected final void onDestroy() {
    getEngine().removeListener(startListener);
    getEngine().removeListener(stopListener);
  }

  public final String getOsVersion() {
    return osVersion;
  }

  public final String getApplicationId() {
    return applicationId;
  }

  public final String getApplicationVersion() {
    return applicationVersion;
  }

  public final DeviceType getDeviceType() {
    return deviceType;
  }

  public final String getDeviceId() {
    return deviceId;
  }

  public final String getDeviceModel() {
    return deviceModel;
  }

  public final String getDeviceManufacturer() {
    return deviceManufacturer;
  }

  public final String getAdvertisingId() {
    return advertisingId;
  }

  public final int getScreenDpi() {
    return screenDpi;
  }

  public final float getScreenWidth() {
    return screenWidth;
  }

  public final float getScreenHeight() {
    return screenHeight;
  }

  public final int getTimezoneOffset() {
    return timezoneOffset;
  }

  public final String getLocaleCountry() {
    return localeCountry;
  }

  public final String getLocaleLanguage() {
    return localeLanguage;
  }

  /**
   * Refreshes the display metrics, device type, locale and timezone; called from onStart and on
   * every resume.
   */
  final void collectState() {
    ((WindowManager) getEngine().getAppContext().getSystemService(Context.WINDOW_SERVICE))
        .getDefaultDisplay()
        .getMetrics(displayMetrics);
    configuration = getEngine().getAppContext().getResources().getConfiguration();

    screenDpi = displayMetrics.densityDpi;
    // Dividing pixels by physical dots per inch gives inches; for example, 1080 px at 420 dpi is
    // about 2.57.
    screenWidth = displayMetrics.widthPixels / displayMetrics.xdpi;
    screenHeight = displayMetrics.heightPixels / displayMetrics.ydpi;
    // Checks are ordered. A television UI mode wins regardless of size; a screen under 5 inches on
    // both axes is a phone; a larger one with a hardware keyboard exposed is a PC; anything else
    // is a tablet.
    if ((configuration.uiMode & Configuration.UI_MODE_TYPE_MASK)
        == Configuration.UI_MODE_TYPE_TELEVISION) {
      deviceType = DeviceType.TV;
    } else if (screenWidth < 5 && screenHeight < 5) {
      deviceType = DeviceType.PHONE;
    } else if (configuration.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
      deviceType = DeviceType.PC;
    } else {
      deviceType = DeviceType.TABLET;
    }
    localeCountry = configuration.locale.getCountry();
    localeLanguage = configuration.locale.getLanguage();
    // Date.getTimezoneOffset gives minutes west of UTC, so multiplying by -60 yields seconds east:
    // at UTC+3 it returns -180 and the stored value is 10800.
    timezoneOffset = -60 * (new Date().getTimezoneOffset());
  }

  /**
   * A square screen counts as portrait because the comparison is inclusive.
   */
  public final boolean isPortrait() {
    return screenWidth <= screenHeight;
  }
}
