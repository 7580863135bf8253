/*
 * Gathers this device's identity once (a hashed id, model, manufacturer, OS name and OS version)
 * into a singleton, then registers it in the cloud storage bucket "Device". A query by device id
 * runs first, a save follows only when nothing matches, and the id is written to preferences after
 * a successful save. initialize must run before getInstance returns a non-null value.
 */
package com.obnono.cubeacon;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import com.brivelor.cloud.storage.Kii;
import com.brivelor.cloud.storage.KiiBucket;
import com.brivelor.cloud.storage.KiiObject;
import com.brivelor.cloud.storage.callback.KiiObjectCallBack;
import com.brivelor.cloud.storage.callback.KiiQueryCallBack;
import com.brivelor.cloud.storage.query.KiiClause;
import com.brivelor.cloud.storage.query.KiiQuery;
import com.brivelor.cloud.storage.query.KiiQueryResult;

import java.util.List;

/**
 * Represents device data that will be pushed to server.
 */
class CBDevice {

  private final Context context;

  static final String DEVICE_ID = "deviceId";
  static final String DEVICE_MODEL = "deviceModel";
  static final String DEVICE_MANUFACTURER = "deviceManufacturer";
  static final String OS = "os";
  static final String OS_VERSION = "osVersion";

  private static final String CLASS = "Device";
  private static volatile CBDevice instance;

  final String deviceId;
  final String deviceModel;
  final String deviceManufacturer;
  final String os;
  final String osVersion;

  /**
   * The context is assigned before the getters run because getDeviceId reads it; all five fields
   * are fixed here and never recomputed.
   */
  private CBDevice(Context context) {
    this.context = context;

    deviceId = getDeviceId();
    deviceModel = getDeviceModel();
    deviceManufacturer = getDeviceManufacturer();
    os = getOs();
    osVersion = getOsVersion();
  }

  /**
   * Only the first call creates the instance; later calls, even with another Context, keep the
   * first one.
   */
  static void initialize(Context context) {
    synchronized (CBDevice.class) {
      if (instance == null) {
        synchronized (CBDevice.class) {
          instance = new CBDevice(context);
        }
      }
    }
  }

  static CBDevice getInstance() {

    CBApp.getInstance();
    // Null until initialize has been called.
    return instance;
  }

  private String getOs() {
    return "Android";
  }

  private String getOsVersion() {
    return Build.VERSION.RELEASE;
  }

  private String getDeviceManufacturer() {

    String str = Build.MANUFACTURER;
    String[] words = str.split(" ");
    StringBuilder manufacturer = new StringBuilder();
    // Multi-word names are rebuilt word by word with single spaces and then fully upper-cased, so
    // "acme corp" becomes "Acme Corp" and then "ACME CORP"; a one-word name such as "acme" just
    // becomes "ACME".
    if (words.length > 1) {
      String firstWord = words[0];
      char firstLetter = Character.toUpperCase(firstWord.charAt(0));
      String rest = firstWord.subSequence(1, firstWord.length()).toString().toLowerCase();
      manufacturer.append(firstLetter).append(rest);

      for (int i = 1; i < words.length; i++) {
        manufacturer.append(" ");
        String nextWord = words[i];
        firstLetter = Character.toUpperCase(nextWord.charAt(0));
        rest = nextWord.subSequence(1, nextWord.length()).toString().toLowerCase();
        manufacturer.append(firstLetter).append(rest);
      }
      str = manufacturer.toString().toUpperCase();
    } else {
      str = str.toUpperCase();
    }

    return str;
  }

  private String getDeviceModel() {
    return Build.MODEL;
  }

  /**
   * Builds an MD5 hash from build properties, Android id, Wi-Fi and Bluetooth MAC addresses.
   */
  private String getDeviceId() {
    // Because the left operand is already a String, each length % 10 is appended as one digit
    // rather than summed. A 12-character BOARD contributes "2" and a 7-character BRAND contributes
    // "7", giving "3527…" followed by 13 such digits in all. On Lollipop and later, the first
    // supported ABI takes the place of CPU_ABI.
    String developerId = "35" +
        Build.BOARD.length() % 10 +
        Build.BRAND.length() % 10 +
        (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                Build.SUPPORTED_ABIS[0].length() % 10 :
                Build.CPU_ABI.length() % 10
        ) +
        Build.DEVICE.length() % 10 +
        Build.DISPLAY.length() % 10 +
        Build.HOST.length() % 10 +
        Build.ID.length() % 10 +
        Build.MANUFACTURER.length() % 10 +
        Build.MODEL.length() % 10 +
        Build.PRODUCT.length() % 10 +
        Build.TAGS.length() % 10 +
        Build.TYPE.length() % 10 +
        Build.USER.length() % 10 ; //13 digits

    String androidId =
        Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    String wifiMac = wifiManager.getConnectionInfo().getMacAddress();
    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    // With no Bluetooth adapter an empty string is used, so the combined id can still be formed.
    String bluetoothMac = bluetoothAdapter != null ? bluetoothAdapter.getAddress() : "";
    // A null Android id or MAC address is joined as the text "null" by string concatenation, so
    // the hash input is still built.
    String combinedId = developerId + androidId + wifiMac + bluetoothMac;
    return Utility.generateMD5(combinedId);
  }

  /**
   * Receives null on success, or the exception from the failing query or save.
   */
  interface DeviceCallback {

    void done(Exception e);
  }

  /**
   * Make sure that this device exists in the {@link #CLASS} bucket. If not, create it with the following fields : <ul>
   * <li>deviceId</li> <li>deviceModel</li> <li>deviceManufacturer</li> <li>os</li> <li>osVersion</li> </ul>
   */
  void insertNewDeviceIfNotExistsInBackground(final DeviceCallback callback) {

    KiiBucket bucket = Kii.bucket(CLASS);
    // Matches on the deviceId field under the same key that createNewDeviceObject writes, so a
    // device saved earlier is found.
    KiiQuery query = new KiiQuery(KiiClause.equals(DEVICE_ID, deviceId));
    bucket.query(new KiiQueryCallBack<KiiObject>() {
      @Override
      public void onQueryCompleted(int token, KiiQueryResult<KiiObject> result, Exception e) {

        if (e != null) {
          Logger.e("Error checking device id, cause : " + e.getMessage());
          callback.done(e);
        } else {
          List<KiiObject> objects = result.getResult();
          // A null or empty result means there is no record yet; any match, even several, counts
          // as existing and skips the save.
          if (objects == null || objects.isEmpty()) {

            insertNewDeviceInBackground(callback);
          } else {
            callback.done(null);
          }
        }
      }
    }, query);
  }

  private void insertNewDeviceInBackground(final DeviceCallback callback) {

    KiiObject object = createNewDeviceObject();
    object.save(new KiiObjectCallBack() {
      @Override
      public void onSaveCompleted(int token, KiiObject object, Exception e) {

        if (e != null) {

          Logger.e("Error inserting new device id, cause : " + e.getMessage());
          callback.done(e);
        } else {
          // The id is stored in preferences only after the save succeeds, under the same key used
          // for the bucket field.
          PreferenceManager.getInstance().setString(DEVICE_ID, deviceId);
          callback.done(null);
        }
      }
    });
  }

  private KiiObject createNewDeviceObject() {

    KiiBucket bucket = Kii.bucket(CLASS);
    KiiObject object = bucket.object();
    object.set(DEVICE_ID, deviceId);
    object.set(DEVICE_MODEL, deviceModel);
    object.set(DEVICE_MANUFACTURER, deviceManufacturer);
    object.set(OS, os);
    object.set(OS_VERSION, osVersion);
    return object;
  }
}
