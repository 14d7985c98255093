// Stand-in for the UI library's spring animation (com.garberex.appcompat.animation.dynamicanimation.COUISpringAnimation):
// androidx.dynamicanimation's SpringAnimation driven by a COUISpringForce.
package com.garberex.appcompat.animation.dynamicanimation;

import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.FloatPropertyCompat;
import androidx.dynamicanimation.animation.SpringAnimation;

public class COUISpringAnimation {
    private final SpringAnimation mAnimation;

    public <K> COUISpringAnimation(K object, FloatPropertyCompat<K> property) {
        mAnimation = new SpringAnimation(object, property);
    }

    public COUISpringAnimation setSpring(COUISpringForce force) {
        mAnimation.setSpring(force.getSpringForce());
        return this;
    }

    public COUISpringAnimation addEndListener(DynamicAnimation.OnAnimationEndListener listener) {
        mAnimation.addEndListener(listener);
        return this;
    }

    public COUISpringAnimation setStartValue(float startValue) {
        mAnimation.setStartValue(startValue);
        return this;
    }

    public void animateToFinalPosition(float finalPosition) {
        mAnimation.animateToFinalPosition(finalPosition);
    }

    public boolean isRunning() {
        return mAnimation.isRunning();
    }

    public void cancel() {
        mAnimation.cancel();
    }

    public boolean canSkipToEnd() {
        return mAnimation.canSkipToEnd();
    }

    public void skipToEnd() {
        mAnimation.skipToEnd();
    }
}
