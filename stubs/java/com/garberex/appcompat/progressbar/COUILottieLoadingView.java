// Stand-in for the COUI Lottie loading view (com.garberex.appcompat.progressbar.COUILottieLoadingView):
// a LottieAnimationView.
package com.garberex.appcompat.progressbar;

import android.content.Context;
import android.util.AttributeSet;

import com.airbnb.lottie.LottieAnimationView;

public class COUILottieLoadingView extends LottieAnimationView {
    public COUILottieLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
