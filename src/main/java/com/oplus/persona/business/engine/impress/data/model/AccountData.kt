/*
 * Carries a user's id, token and account device id across Android Parcel boundaries. The three
 * strings are written and read in one fixed order, and a null read becomes an empty string.
 * Equality and hashing use all three fields, while toString masks the token and device id.
 */
package com.oplus.persona.business.engine.impress.data.model

import android.os.Parcel
import android.os.Parcelable

class AccountData(
    val userId: String,
    val userToken: String,
    val accountDeviceId: String
) : Parcelable {

    companion object CREATOR : Parcelable.Creator<AccountData> {
        override fun createFromParcel(parcel: Parcel): AccountData {
            return AccountData(parcel)
        }

        override fun newArray(size: Int): Array<AccountData?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Must read in the same order that writeToParcel writes (userId, userToken, accountDeviceId).
     * Changing only one side shifts every field into the wrong property.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: ""
    )

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AccountData) return false
        if (userId != other.userId) return false
        if (userToken != other.userToken) return false
        if (accountDeviceId != other.accountDeviceId) return false
        return true
    }

    override fun hashCode(): Int {
        var result = userId.hashCode()
        result = 31 * result + userToken.hashCode()
        result = 31 * result + accountDeviceId.hashCode()
        return result
    }

    override fun toString(): String {
        return "uId='$userId', uToken='***', uDid='***'"
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(userId)
        parcel.writeString(userToken)
        parcel.writeString(accountDeviceId)
    }
}
