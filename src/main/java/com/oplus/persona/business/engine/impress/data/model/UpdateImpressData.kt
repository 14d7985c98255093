/*
 * Parcelable update payload pairing a poll id with memory ids, memory texts and an exposure time.
 * writeToParcel and the Parcel constructor must stay in step: nullable string, list, string list,
 * long. The defaults give an empty payload with a null pollId and a time of 0. Equality and
 * hashing compare all four fields, while toString prints only the count of memories, not their
 * text.
 */
package com.oplus.persona.business.engine.impress.data.model

import android.os.Parcel
import android.os.Parcelable

class UpdateImpressData(
    val pollId: String? = null,
    val memoryIds: List<Long> = ArrayList(),
    val memories: List<String> = ArrayList(),
    val exposureTime: Long = 0
) : Parcelable {

    companion object CREATOR : Parcelable.Creator<UpdateImpressData> {
        override fun createFromParcel(parcel: Parcel): UpdateImpressData {
            return UpdateImpressData(parcel)
        }

        override fun newArray(size: Int): Array<UpdateImpressData?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * A null string list read becomes an empty list, but pollId keeps its null. The order matches
     * writeToParcel below.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readArrayList(Long::class.java.classLoader) as List<Long>,
        parcel.createStringArrayList() ?: ArrayList(),
        parcel.readLong()
    )

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is UpdateImpressData) {
            return false
        }

        if (pollId != other.pollId) {
            return false
        }
        if (memoryIds != other.memoryIds) {
            return false
        }
        if (memories != other.memories) {
            return false
        }
        return exposureTime == other.exposureTime
    }

    override fun hashCode(): Int {
        // A null pollId contributes 0, which stays consistent with equals, where two null pollIds
        // compare equal.
        var result = pollId?.hashCode() ?: 0
        result = 31 * result + memoryIds.hashCode()
        result = 31 * result + memories.hashCode()
        result = 31 * result + exposureTime.hashCode()
        return result
    }

    override fun toString(): String {
        return "UpdateImpressData(pollId=$pollId, memoryIds=$memoryIds, memories size is ${memories.size}, exposureTime=$exposureTime)"
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(pollId)
        parcel.writeList(memoryIds)
        parcel.writeStringList(memories)
        parcel.writeLong(exposureTime)
    }
}
