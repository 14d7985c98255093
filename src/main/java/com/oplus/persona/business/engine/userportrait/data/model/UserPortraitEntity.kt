/*
 * Carries one computed portrait as a key and value string pair through an Android Parcel, so it
 * can cross process boundaries.
 */
package com.oplus.persona.business.engine.userportrait.data.model

import android.os.Parcel
import android.os.Parcelable

/**
 * 用户画像的数据Entity  ， 用于存放计算好的用户画像
 */
data class UserPortraitEntity(val key:String,val value:String)
    : Parcelable {

    /**
     * Reads must follow the order writeToParcel uses; toString turns a null read into the text
     * "null".
     */
    constructor(parcel: Parcel) : this(
        parcel.readString().toString(),
        parcel.readString().toString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(key)
        parcel.writeString(value)

    }

    /**
     * Zero declares no file descriptors in the parcel.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android finds the Creator through this companion named CREATOR.
     */
    companion object CREATOR : Parcelable.Creator<UserPortraitEntity> {
        override fun createFromParcel(parcel: Parcel): UserPortraitEntity {
            return UserPortraitEntity(parcel)
        }

        override fun newArray(size: Int): Array<UserPortraitEntity?> {
            return arrayOfNulls(size)
        }
    }
}
