/*
 * Wraps one of two platform Gaussian blur singletons behind one API and picks between them with
 * VersionUtils.greaterOrEqualsToR(). When that check returns true (the R branch below) it uses the
 * com.oplus type, and otherwise the com.oppo type. getInstance() builds one wrapper around the
 * chosen singleton. Every instance method repeats the same check and forwards its arguments
 * unchanged, returning the delegate's bitmap. setScreenWidth is static and forwards straight to
 * the chosen class, so it needs no instance.
 */
package com.heytap.addon.launcher.graphic;

import android.content.Context;
import android.graphics.Bitmap;

import com.heytap.addon.utils.VersionUtils;

public class GaussianBlur {

    /**
     * Created lazily by getInstance() under the class lock and null until the first call.
     */
    private static GaussianBlur sInstance;

    /**
     * Set only by the R-branch constructor, so it is null in a wrapper built on the other branch.
     */
    private com.oplus.launcher.graphic.GaussianBlur mOplusGaussianBlur;

    /**
     * Set only by the non-R constructor, so it is null in a wrapper built on the R branch.
     */
    private com.oppo.launcher.graphic.GaussianBlur mOppoGaussianBlur;

    private GaussianBlur(com.oppo.launcher.graphic.GaussianBlur blur) {
        mOppoGaussianBlur = blur;
    }

    private GaussianBlur(com.oplus.launcher.graphic.GaussianBlur blur) {
        mOplusGaussianBlur = blur;
    }

    public static void setScreenWidth(Context context) {
        if (VersionUtils.greaterOrEqualsToR()) {
            com.oplus.launcher.graphic.GaussianBlur.setScreenWidth(context);
        } else {
            com.oppo.launcher.graphic.GaussianBlur.setScreenWidth(context);
        }
    }

    /**
     * Picks the delegate with the same check used in getInstance(). It relies on that check giving
     * the same answer as when the wrapper was built, because the other delegate field is null.
     * isBitmapRecycle is passed through as is, and what happens to the input bitmap is left to the
     * delegate.
     */
    public Bitmap generateGaussianBitmap(Bitmap bitmap, boolean isBitmapRecycle) {
        if (VersionUtils.greaterOrEqualsToR()) {
            return mOplusGaussianBlur.generateGaussianBitmap(bitmap, isBitmapRecycle);
        } else {
            return mOppoGaussianBlur.generateGaussianBitmap(bitmap, isBitmapRecycle);
        }
    }

    public Bitmap generateGaussianBitmap(Bitmap bitmap, int radius, float colorPosition,
                                         boolean isAdjustColor, boolean isBitmapRecycle) {
        if (VersionUtils.greaterOrEqualsToR()) {
            return mOplusGaussianBlur.generateGaussianBitmap(bitmap, radius, colorPosition, isAdjustColor, isBitmapRecycle);
        } else {
            return mOppoGaussianBlur.generateGaussianBitmap(bitmap, radius, colorPosition, isAdjustColor, isBitmapRecycle);
        }
    }

    public Bitmap generateGaussianBitmap(Bitmap bitmap, int radius, float downScale, boolean isBitmapRecycle) {
        if (VersionUtils.greaterOrEqualsToR()) {
            return mOplusGaussianBlur.generateGaussianBitmap(bitmap, radius, downScale, isBitmapRecycle);
        } else {
            return mOppoGaussianBlur.generateGaussianBitmap(bitmap, radius, downScale, isBitmapRecycle);
        }
    }

    public Bitmap generateGaussianBitmapTask(Bitmap bitmap, int radius, float downScale,
                                             boolean isAdjustColor, boolean isBitmapRecycle) {
        if (VersionUtils.greaterOrEqualsToR()) {
            return mOplusGaussianBlur.generateGaussianBitmapTask(bitmap, radius, downScale, isAdjustColor, isBitmapRecycle);
        } else {
            return mOppoGaussianBlur.generateGaussianBitmapTask(bitmap, radius, downScale, isAdjustColor, isBitmapRecycle);
        }
    }

    /**
     * Locks on the class object so that concurrent first calls build only one wrapper, and later
     * calls return the cached one. The delegate's own getInstance() runs only on that first build.
     */
    public static GaussianBlur getInstance() {
        synchronized (GaussianBlur.class) {
            if (sInstance == null) {
                if (VersionUtils.greaterOrEqualsToR()) {
                    sInstance = new GaussianBlur(com.oplus.launcher.graphic.GaussianBlur.getInstance());
                } else {
                    sInstance = new GaussianBlur(com.oppo.launcher.graphic.GaussianBlur.getInstance());
                }
            }
            return sInstance;
        }
    }
}
