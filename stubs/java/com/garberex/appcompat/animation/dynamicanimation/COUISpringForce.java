// Stand-in for the UI library's spring force (com.garberex.appcompat.animation.dynamicanimation.COUISpringForce):
// a spring given by its response (the period, in seconds, of the undamped spring) and its bounce
// (0 none, up to 1), turned into androidx.dynamicanimation's stiffness and damping ratio.
package com.garberex.appcompat.animation.dynamicanimation;

import androidx.dynamicanimation.animation.SpringForce;

public class COUISpringForce {
    private final SpringForce mForce = new SpringForce();
    private float mResponse = 0.5f;
    private float mBounce = 0f;

    public COUISpringForce() {
        update();
    }

    public COUISpringForce setResponse(float response) {
        mResponse = response;
        update();
        return this;
    }

    public COUISpringForce setBounce(float bounce) {
        mBounce = bounce;
        update();
        return this;
    }

    SpringForce getSpringForce() {
        return mForce;
    }

    // stiffness = (2 pi / response)^2; a bounce b >= 0 gives damping ratio 1 - b, a negative one 1 / (1 + b).
    private void update() {
        double omega = 2 * Math.PI / mResponse;
        mForce.setStiffness((float) (omega * omega));
        mForce.setDampingRatio(mBounce >= 0 ? 1f - mBounce : 1f / (1f + mBounce));
    }
}
