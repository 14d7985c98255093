/*
 * Keeps one lazily created connection to the binder service registered as "horae" and calls it
 * through raw Parcel transactions. The constructor picks the interface descriptor from the Oplus
 * SDK version and connects once. A death recipient clears mRemote when the service dies, and
 * ensureConnected() reconnects on the next call. getSkinThermal() returns -1 when the service
 * cannot be reached, when the descriptor is empty, or when the transaction throws.
 */
package com.oplus.oss.common.utils;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.oplus.wrapper.os.ServiceManager;

public class HoraeProxyUtil {
  private static final String TAG = "HoraeProxyUtil";
  public static volatile HoraeProxyUtil instance;
  public IBinder mRemote;
  public final String descriptor;

  public final IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {

    @Override
    public void binderDied() {
      DmpLog.debug(TAG, "HoraeProxyUtils binderDied");
      mRemote = null;
    }
  };

  public HoraeProxyUtil() {
    descriptor = getDescriptor();
    connectService();
  }

  public static HoraeProxyUtil getInstance() {
    if (instance == null) {
      synchronized (HoraeProxyUtil.class) {
        if (instance == null) {
          instance = new HoraeProxyUtil();
        }
      }
    }
    return instance;
  }

  public final IBinder connectService() {
    try {
      // A null result leaves mRemote null and is returned as it is.
      mRemote = ServiceManager.checkService("horae");
      DmpLog.debug(TAG, "connectHoraeService: mRemote="+ mRemote);
    } catch (Exception e) {
      DmpLog.errorWithThrowable(TAG, "connectHoraeService: ", e);
    }
    if (mRemote != null) {
      try {
        // linkToDeath throws RemoteException when the binder has already died, so the dead
        // reference is dropped.
        mRemote.linkToDeath(deathRecipient, 0);
      } catch (RemoteException e) {
        mRemote = null;
      }
    }
    return mRemote;
  }

  public synchronized float getSkinThermal() {
    if (!ensureConnected()) return -1;
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken(descriptor);
      // The reply is read as a single float; the finally block recycles both parcels on every
      // path, including the early return of -1.
      mRemote.transact(17, data, reply, 0);
      float skinThermal = reply.readFloat();
      DmpLog.debug(TAG, "skinThermal:" + skinThermal);
      return skinThermal;
    } catch (Exception e) {
      DmpLog.debugWithThrowable(TAG, "get SkinThermal has Exception : ", e);
      return -1;
    } finally {
      reply.recycle();
      data.recycle();
    }
  }
  public final String getDescriptor() {
    // Below SDK version 22 the descriptor is empty, and ensureConnected() then refuses every call,
    // even when a binder was found.
    return VersionManager.getOplusSdkVersion() >= 22 ?
        "com.oplus.horae.IHoraeService" : "";
  }

  public final boolean ensureConnected() {
    // A reconnect is tried only while mRemote is null; a live binder with an empty descriptor
    // still fails.
    if ((mRemote == null && connectService() == null) ||
        descriptor.isEmpty()) {
      DmpLog.error(TAG,"Cannot connect to HoraeService");
      return false;
    }
    return true;
  }
}
