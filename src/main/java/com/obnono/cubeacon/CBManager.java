package com.obnono.cubeacon;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * IMPORTANT! This class must always be called with valid instances of {@link Context},
 * preferably Application Context or Service Context.
 */
class CBManager {

  /**
   * Holds the context from the first initialize call for the life of the process.
   */
  private static volatile CBManager instance;

  private final Context context;
  private final InternalServiceConnection serviceConnection;
  private final Messenger incomingMessenger;
  private final Set<String> rangedRegionIds;
  private final Set<String> monitoredRegionIds;

  private RangingListener rangingListener;
  private MonitoringListener monitoringListener;
  private ErrorListener errorListener;
  private ServiceReadyCallback serviceReadyCallback;
  private CBScanPeriodData foregroundScanPeriod;
  private CBScanPeriodData backgroundScanPeriod;

  private boolean isServiceBound;
  private Messenger serviceMessenger;

  private CBManager(Context context) {
    this.context = context;
    this.serviceConnection = new InternalServiceConnection();
    // IncomingHandler uses the no-argument Handler constructor, which binds to the calling
    // thread's Looper. So initialize must run on a thread with a Looper, and all listener
    // callbacks are delivered on that thread.
    this.incomingMessenger = new Messenger(new IncomingHandler());
    this.rangedRegionIds = new HashSet<>();
    this.monitoredRegionIds = new HashSet<>();
  }

  static void initialize(@NonNull Context context) {
    Preconditions.checkNotNull(context, "context == null");

    // Double-checked locking on the volatile field. The first context passed wins and later ones
    // are ignored.
    if (instance == null) {
      synchronized (CBManager.class) {
        if (instance == null) {
          instance = new CBManager(context);
        }
      }
    }
  }

  @NonNull
  static CBManager getInstance() {
    // Throws unless initialize has run.
    Preconditions.checkState(instance, "Invoke CBManager#initialize(Context) first!");
    return instance;
  }

  /**
   * @return {@code true} if connected to the Cubeacon service,
   * {@code false} otherwise.
   */
  boolean isConnectedToService() {
    // Tracks the messenger, not the binding. It is set in onServiceConnected and cleared on
    // disconnect or on service loss, while isServiceBound can still be true.
    return serviceMessenger != null;
  }

  /**
   * Set ranging listener for called when in ranged region,
   * zero, one, or more beacons are reported.
   */
  void setRangingListener(@NonNull RangingListener rangingListener) {
    this.rangingListener = Preconditions.checkNotNull(rangingListener, "RangingListener cannot be null!");
  }

  /**
   * Set monitoring listener for called when in monitored region,
   * zero, one, or more beacons are reported.
   */
  void setMonitoringListener(@NonNull MonitoringListener monitoringListener) {
    this.monitoringListener = Preconditions.checkNotNull(monitoringListener, "MonitoringListener cannot be null!");
  }

  /**
   * Set error listener called when the service reports an error code.
   */
  void setErrorListener(@NonNull ErrorListener errorListener) {
    this.errorListener = Preconditions.checkNotNull(errorListener, "ErrorListener cannot be null!");
    // If not yet connected, registration happens in onServiceConnected instead.
    if (isConnectedToService()) {
      registerErrorListenerInService();
    }
  }

  /**
   * Sets the duration of scan for Beacons in the foreground. If not yet connected to the
   * service, the value is kept and sent once the service is connected.
   *
   * @param foregroundScanPeriod the duration in milliseconds of Beacon ranging once started
   * @param foregroundBetweenScanPeriod the duration in milliseconds between each Beacon ranging
   *                                    cycle
   */
  void setForegroundScanPeriod(long foregroundScanPeriod, long foregroundBetweenScanPeriod) {
    // While disconnected only the latest value is kept; it is sent once on connection and then
    // cleared. A value sent while connected is not stored, so it is not resent after a reconnect.
    if (isConnectedToService()) {
      setScanPeriod(new CBScanPeriodData(foregroundScanPeriod, foregroundBetweenScanPeriod), CBService.MSG_SET_FOREGROUND_SCAN_PERIOD);
    } else {
      this.foregroundScanPeriod = new CBScanPeriodData(foregroundScanPeriod, foregroundBetweenScanPeriod);
    }
  }

  /**
   * Sets the duration of scan for Beacons in the background. If not yet connected to the
   * service, the value is kept and sent once the service is connected.
   *
   * @param backgroundScanPeriod the duration in milliseconds of Beacon ranging once started
   * @param backgroundBetweenScanPeriod the duration in milliseconds between each Beacon ranging
   *                                    cycle
   */
  void setBackgroundScanPeriod(long backgroundScanPeriod, long backgroundBetweenScanPeriod) {
    if (isConnectedToService()) {
      setScanPeriod(new CBScanPeriodData(backgroundScanPeriod, backgroundBetweenScanPeriod), CBService.MSG_SET_BACKGROUND_SCAN_PERIOD);
    } else {
      this.backgroundScanPeriod = new CBScanPeriodData(backgroundScanPeriod, backgroundBetweenScanPeriod);
    }
  }

  /**
   * Callers must ensure serviceMessenger is non-null. A failed send is only logged and not
   * retried.
   */
  private void setScanPeriod(@NonNull CBScanPeriodData scanPeriodData, int messageId) {
    Message msg = Message.obtain(null, messageId);
    msg.getData().putParcelable(CBService.SCAN_PERIOD_KEY, scanPeriodData);
    try {
      serviceMessenger.send(msg);
    } catch (RemoteException e) {
      Logger.e("Error while setting scan periods : " + messageId);
    }
  }

  private void registerErrorListenerInService() {

    Message msg = Message.obtain(null, CBService.MSG_REGISTER_ERROR_LISTENER);
    // The service sends error reports (MSG_ERROR_RESPONSE) back to this messenger.
    msg.obj = incomingMessenger;
    try {
      serviceMessenger.send(msg);
    } catch (RemoteException e) {
      Logger.e("Error while registering error listener");
    }
  }

  /**
   * Tells if Cubeacon Service Manager has been bound to the current context.
   * When bound, service manager should be unbound from the context once it is no
   * longer needed, to avoid any resources leak.
   *
   * @return {@code true} if connected / bound to the context, {@code false} otherwise.
   */
  boolean isServiceBound() {
    return isServiceBound;
  }

  /**
   * Creates service intent and perform binding between application context
   * and internal service to enable communication between the 2.
   *
   * @param callback notified when service is ready, must not be null.
   */
  void connect(@NonNull ServiceReadyCallback callback) {

    // Runs before the null check on the callback.
    SystemRequirementChecker.checkAllPermissions(context);
    this.serviceReadyCallback = Preconditions.checkNotNull(callback, "ServiceReadyCallback == null");
    //If already connected, just deliver the callback
    if (isConnectedToService()) {
      this.serviceReadyCallback = null;
      callback.onServiceReady();
      return;
    }

    Intent serviceIntent = new Intent(context, CBService.class);
    // Only says whether the bind request was accepted; the messenger arrives later in
    // onServiceConnected.
    isServiceBound = context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    if (!isServiceBound) {
      Logger.w("Could not bind service: Make sure that com.obnono.cubeacon."
          + CBService.class.getSimpleName() + " is declared in AndroidManifest.xml");
    }
  }

  void disconnect() {

    if (!isConnectedToService()) {
      Logger.i("Not disconnecting because was not connected to the service!");
      // Bound but not (or no longer) connected: the binding is still released.
      if (isServiceBound) {
        context.unbindService(serviceConnection);
        isServiceBound = false;
      }
    } else {

      // Stop rangings (all required concurrent access)
      CopyOnWriteArraySet<String> tempRangedRegionIds = new CopyOnWriteArraySet<>(rangedRegionIds);
      for (String regionId : tempRangedRegionIds) {
        try {
          // A failed stop is logged and the loop continues with the remaining regions. The id has
          // already been removed from the set.
          internalStopRanging(regionId);
        } catch (RemoteException e) {
          Logger.e("Error while disconnect or stop ranging");
        }
      }

      // Stop monitoring (all required concurrent access)
      CopyOnWriteArraySet<String> tempMonitoredRegionIds = new CopyOnWriteArraySet<>(monitoredRegionIds);
      for (String regionId : tempMonitoredRegionIds) {
        try {
          internalStopMonitoring(regionId);
        } catch (RemoteException e) {
          Logger.e("Error while disconnect or stop monitoring");
        }
      }

      // Unbind this client
      context.unbindService(serviceConnection);

      // Remove references
      serviceMessenger = null;
      isServiceBound = false;
    }
  }

  void startRanging(@NonNull CBRegion regionRanging) throws RemoteException {

    if (!isConnectedToService()) {
      Logger.i("Not starting ranging, not connected to Cubeacon service manager!");
    } else {

      Preconditions.checkNotNull(regionRanging, "Region for ranging cannot be null!");
      // Regions are deduplicated by identifier only. A second region with the same identifier but
      // other fields is ignored until the first is stopped.
      if (rangedRegionIds.contains(regionRanging.getIdentifier())) {
        Logger.i("Region already ranged : " + regionRanging);
      } else {
        Logger.i("Region ranging added : " + regionRanging);
        rangedRegionIds.add(regionRanging.getIdentifier());

        Message msg = Message.obtain(null, CBService.MSG_START_RANGING);
        msg.getData().putParcelable(CBService.REGION_KEY, regionRanging);
        // Tells the service where to send ranging results (MSG_RANGING_RESPONSE).
        msg.replyTo = incomingMessenger;
        serviceMessenger.send(msg);
      }
    }
  }

  void startMonitoring(@NonNull CBRegion regionMonitoring) throws RemoteException {

    if (!isConnectedToService()) {
      Logger.i("Not starting monitoring, not connected to Cubeacon service manager!");
    } else {

      Preconditions.checkNotNull(regionMonitoring, "Region for monitoring cannot be null!");
      if (monitoredRegionIds.contains(regionMonitoring.getIdentifier())) {
        Logger.i("Region already monitored : " + regionMonitoring);
      } else {
        Logger.i("Region monitoring added : " + regionMonitoring);
        monitoredRegionIds.add(regionMonitoring.getIdentifier());

        Message msg = Message.obtain(null, CBService.MSG_START_MONITORING);
        msg.getData().putParcelable(CBService.REGION_KEY, regionMonitoring);
        // Monitoring results come back to this messenger as MSG_MONITORING_RESPONSE.
        msg.replyTo = incomingMessenger;
        serviceMessenger.send(msg);
      }
    }
  }

  void stopRanging(@NonNull CBRegion regionRanging) throws RemoteException {

    if (!isConnectedToService()) {
      Logger.i("Not stopping ranging, not connected to Cubeacon service manager!");
    } else {
      Preconditions.checkNotNull(regionRanging, "Region for stopping ranging cannot be null!");
      internalStopRanging(regionRanging.getIdentifier());
    }
  }

  private void internalStopRanging(@NonNull String regionId) throws RemoteException {

    // Stop ranging (all required concurrent access)
    rangedRegionIds.remove(regionId);

    Message msg = Message.obtain(null, CBService.MSG_STOP_RANGING);
    msg.getData().putString(CBService.REGION_ID_KEY, regionId);
    serviceMessenger.send(msg);
  }

  void stopMonitoring(@NonNull CBRegion regionMonitoring) throws RemoteException {

    if (!isConnectedToService()) {
      Logger.i("Not stopping monitoring, not connected to Cubeacon service manager!");
    } else {

      Preconditions.checkNotNull(regionMonitoring, "Region for stopping monitoring cannot be null!");
      internalStopMonitoring(regionMonitoring.getIdentifier());
    }
  }

  private void internalStopMonitoring(@NonNull String regionId) throws RemoteException {

    // Stop monitoring (all required concurrent access)
    monitoredRegionIds.remove(regionId);

    Message msg = Message.obtain(null, CBService.MSG_STOP_MONITORING);
    msg.getData().putString(CBService.REGION_ID_KEY, regionId);
    serviceMessenger.send(msg);
  }

  interface RangingListener {
    void onBeaconsDiscovered(CBRegion region, List<Beacon> beacons);
  }

  interface MonitoringListener {
    void onEnteredRegion(CBRegion region, List<Beacon> beacons);
    void onExitedRegion(CBRegion region, long lastIntervalSeenTime);
  }

  interface ServiceReadyCallback {
    void onServiceReady();
  }

  interface ErrorListener {
    void onError(Integer errorMsg);
  }

  /**
   * Used to model the Cubeacon service communication state.
   */
  private class InternalServiceConnection implements ServiceConnection {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {

      // Set first: the error registration and pending scan periods below are sent through it.
      CBManager.getInstance().serviceMessenger = new Messenger(service);
      Logger.i("Cubeacon service manager connected...");

      if (CBManager.getInstance().errorListener != null) {
        CBManager.getInstance().registerErrorListenerInService();
      }

      if(CBManager.getInstance().foregroundScanPeriod != null) {
        CBManager.getInstance().setScanPeriod(
            CBManager.getInstance().foregroundScanPeriod,
            CBService.MSG_SET_FOREGROUND_SCAN_PERIOD
        );
        CBManager.getInstance().foregroundScanPeriod = null;
      }

      if(CBManager.getInstance().backgroundScanPeriod != null) {
        CBManager.getInstance().setScanPeriod(
            CBManager.getInstance().backgroundScanPeriod,
            CBService.MSG_SET_BACKGROUND_SCAN_PERIOD
        );
        CBManager.getInstance().backgroundScanPeriod = null;
      }

      // Notifies only if callback isn't null to avoid unnecessary notifications.
      if (CBManager.getInstance().serviceReadyCallback != null) {
        CBManager.getInstance().serviceReadyCallback.onServiceReady();
        // Cleared so the callback fires once per connect call.
        CBManager.getInstance().serviceReadyCallback = null;
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {

      // The binding stays and reconnects on its own. The region id sets are cleared, as the new
      // service instance holds no regions, so the next start calls send them again.
      CBManager.getInstance().serviceMessenger = null;
      CBManager.getInstance().rangedRegionIds.clear();
      CBManager.getInstance().monitoredRegionIds.clear();
      Logger.e("Service disconnected, crashed? " + name);
    }
  }

  /**
   * Static class to prevent context leaks.
   */
  private static class IncomingHandler extends Handler {

    IncomingHandler() {
      super();
    }

    @Override
    public void handleMessage(Message msg) {

      switch (msg.what) {
        // Ranging result
        case CBService.MSG_RANGING_RESPONSE:
          if (CBManager.getInstance().rangingListener != null) {
            // The class loader must be set before reading, or the Bundle cannot unparcel this
            // library's own Parcelable classes.
            msg.getData().setClassLoader(CBRangingResult.class.getClassLoader());
            CBRangingResult rangingResult = msg.getData().getParcelable(
                CBService.RANGING_RESULT_KEY);
            // A result missing from the bundle is dropped without notice.
            if (rangingResult != null) {
              Logger.d("Beacon ranged [" + rangingResult.region + "] : " + rangingResult.beacons.size());
              CBManager.getInstance().rangingListener.onBeaconsDiscovered(rangingResult.region,
                  rangingResult.beacons);
            }
          }
          break;
        // Monitoring result
        case CBService.MSG_MONITORING_RESPONSE:
          if (CBManager.getInstance().monitoringListener != null) {
            msg.getData().setClassLoader(CBMonitoringResult.class.getClassLoader());
            CBMonitoringResult cbMonitoringResult = msg.getData().getParcelable(
                CBService.MONITORING_RESULT_KEY);
            if(cbMonitoringResult != null) {
              // Any state other than INSIDE, including null, is reported as an exit.
              if (cbMonitoringResult.state == CBRegion.State.INSIDE) {
                Logger.d("Beacon entered [" + cbMonitoringResult.region + "]: "
                    + cbMonitoringResult.beacons.size());
                CBManager.getInstance().monitoringListener.onEnteredRegion(cbMonitoringResult.region, cbMonitoringResult.beacons);

              } else {
                Logger.d("Beacon exited : [" + cbMonitoringResult.region + "]" + cbMonitoringResult.beacons.size());
                CBManager.getInstance().monitoringListener.onExitedRegion(cbMonitoringResult.region, cbMonitoringResult.lastIntervalSeenTime);
              }
            }
          }
          break;
        // Error reported by the service
        case CBService.MSG_ERROR_RESPONSE:
          if (CBManager.getInstance().errorListener != null) {

            // The code travels in msg.obj, not in the data Bundle, and may be null.
            Integer errorCode = (Integer) msg.obj;
            CBManager.getInstance().errorListener.onError(errorCode);
          }
          break;
        default:
          Logger.d("Unknown message code : " + msg.what);
          break;
      }
    }
  }

  @Retention(RetentionPolicy.SOURCE)
  @interface ScanPeriodMode {

  }
}
