/*
 * Converts Parcelables to and from raw Parcel bytes. marshall and unmarshallParcelable recycle the
 * Parcel they obtain, but obtainParcel hands its Parcel to the caller, who must recycle it.
 */
package com.oplus.oss.common.utils;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelUtils {


    public static byte[] marshall(Parcelable parcelable) {
        if (parcelable == null) {
            return null;
        }
        Parcel obtain = Parcel.obtain();
        parcelable.writeToParcel(obtain, 0);

        byte[] marshall = obtain.marshall();
        obtain.recycle();
        return marshall;
    }


    public static Parcel obtainParcel(byte[] data) {
        if (data == null) {
            return null;
        }

        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(data, 0, data.length);
        // unmarshall leaves the position at the end of the data, so it is reset to 0 before
        // anything reads.
        parcel.setDataPosition(0);
        return parcel;
    }


    public static <T extends Parcelable> T unmarshallParcelable(byte[] data, Parcelable.Creator<T> creator) {
        if (data == null || creator == null) {
            return null;
        }

        Parcel parcel = obtainParcel(data);
        T obj = creator.createFromParcel(parcel);
        parcel.recycle();
        return obj;
    }

}
