// Stand-in for the health bitmap service's result (com.heytap.health.health.bitmap.DataResult): the
// drawn bitmap, its dark-theme variant and the error code, carried across IBitmapProviderService.
package com.heytap.health.health.bitmap;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class DataResult implements Parcelable {
    public Bitmap bitmap;
    public Bitmap darkBitmap;
    public int errorCode;

    public DataResult() {
    }

    protected DataResult(Parcel in) {
        errorCode = in.readInt();
        bitmap = in.readParcelable(Bitmap.class.getClassLoader(), Bitmap.class);
        darkBitmap = in.readParcelable(Bitmap.class.getClassLoader(), Bitmap.class);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(errorCode);
        dest.writeParcelable(bitmap, flags);
        dest.writeParcelable(darkBitmap, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DataResult> CREATOR = new Creator<DataResult>() {
        @Override
        public DataResult createFromParcel(Parcel in) {
            return new DataResult(in);
        }

        @Override
        public DataResult[] newArray(int size) {
            return new DataResult[size];
        }
    };
}
