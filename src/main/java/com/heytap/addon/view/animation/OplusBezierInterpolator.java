/*
 * Bezier-curve animation interpolator that builds the platform's own interpolator from the same
 * four control values and symmetry flag. It uses OplusBezierInterpolator on R and later or
 * OppoBezierInterpolator before R, and returns that interpolator's output for each input fraction.
 */
package com.heytap.addon.view.animation;

import android.view.animation.Interpolator;
import android.view.animation.OppoBezierInterpolator;

import com.heytap.addon.utils.VersionUtils;

public class OplusBezierInterpolator implements Interpolator {
    private OppoBezierInterpolator mOppoBezierInterpolator;
    private android.view.animation.OplusBezierInterpolator mOplusBezierInterpolator;

    public OplusBezierInterpolator(double c1, double c2, double c3, double c4, boolean symmetricalEase) {
        // Exactly one delegate is created; getInterpolation relies on the same version check to
        // pick it.
        if (VersionUtils.greaterOrEqualsToR()) {
            mOplusBezierInterpolator = new android.view.animation.OplusBezierInterpolator(c1, c2, c3, c4, symmetricalEase);
        } else {
            mOppoBezierInterpolator = new OppoBezierInterpolator(c1, c2, c3, c4, symmetricalEase);
        }
    }

    /**
     * Called by the animation framework with the elapsed fraction; the curve math lives entirely
     * in the delegate.
     */
    @Override
    public float getInterpolation(float t) {
        if (VersionUtils.greaterOrEqualsToR()) {
            return mOplusBezierInterpolator.getInterpolation(t);
        } else {
            return mOppoBezierInterpolator.getInterpolation(t);
        }
    }
}
