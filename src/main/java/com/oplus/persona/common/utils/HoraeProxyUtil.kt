/*
 * Keeps one cached binder to a system service found by name, and reads a skin thermal value from
 * it. The lookup runs when the object first loads. It runs again whenever isServiceConnected finds
 * the binder null, which follows a failed lookup, a failed linkToDeath or a death notice.
 * getSkinThermal checks the connection, sends the interface token through transaction 17, and
 * reads one float from the reply. It returns -1 on any failure.
 */
package com.oplus.persona.common.utils

import android.os.IBinder
import android.os.Parcel
import android.os.RemoteException
import com.oplus.persona.common.context.VersionedStringResolver
import com.oplus.persona.common.log.PsnLog
import com.oplus.persona.common.os.ServiceManagerWrapper

/**
 * Horae服务代理类
 */
object HoraeProxyUtil {
    private const val TAG = "HoraeProxyUtil"

    private var remoteBinder: IBinder? = null
    private val deathRecipient = IBinder.DeathRecipient { onBinderDied() }

    init {
        connectHoraeService()
    }

    /**
     * 建立连接
     */
    @Synchronized
    @JvmStatic
    fun connectHoraeService(): IBinder? {
        try {
            remoteBinder =
                ServiceManagerWrapper.checkService(VersionedStringResolver.ServiceNames.horaeName)
            PsnLog.debug(TAG, "connectHoraeService: mRemote=$remoteBinder")
        } catch (e: Exception) {
            PsnLog.errorWithThrowable(TAG, "connectHoraeService: ", e)
        }

        if (remoteBinder != null) {
            try {
                remoteBinder?.linkToDeath(deathRecipient, 0) // 将deathRecipient注册到远程Binder中
            } catch (e: RemoteException) {
                // A binder that cannot be linked is dropped. The next call then retries, rather
                // than keeping a binder that no death notice would ever clear.
                remoteBinder = null
            }
        }

        return remoteBinder
    }

    // mRemote 意外终止时置空, 下次使用时重新连接
    private fun onBinderDied() {
        PsnLog.debug(TAG, "HoraeProxyUtils binderDied")

        remoteBinder = null
    }

    /**
     * 获取 SkinThermal 温度值, 失败时返回 -1
     */
    @JvmStatic
    fun getSkinThermal(): Float {
        if (!isServiceConnected()) {
            return -1f
        }

        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        try {
            data.writeInterfaceToken(VersionedStringResolver.DescriptorNames.horaeDescriptor)
            if (remoteBinder?.transact(17, data, reply, 0) != true) {
                return -1f
            }

            val skinThermal = reply.readFloat()
            PsnLog.debug(TAG, "skinThermal:$skinThermal")

            return skinThermal
        } catch (e: Exception) {
            PsnLog.warnWithThrowable(TAG, "get SkinThermal has Exception : ", e)
        } finally {
            // Both parcels come from the shared pool. They are recycled on every path, including
            // the early -1 returns.
            reply.recycle()
            data.recycle()
        }
        return -1f
    }

    @JvmStatic
    fun isServiceConnected(): Boolean {
        if (remoteBinder == null) {
            connectHoraeService()
        }

        val result = remoteBinder != null
        if (!result) {
            PsnLog.error(TAG, "Cannot connect to HoraeService")
        }
        return result
    }
}
