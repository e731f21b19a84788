/*
 * Scales a view uniformly from a spring's current value as 1 minus factor times value, so a factor
 * of 0.2 gives 0.8 at value 1 and full size at 0.
 */
package com.prireria.app.pixelruler;

import android.view.View;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;

public class ScaleAnimationListener extends SimpleSpringListener {

    final private View target;
    final private float scale;

    public ScaleAnimationListener(View view, float targetScaleFactor) {
        target = view;
        scale = targetScaleFactor;
    }

    @Override
    public void onSpringUpdate(Spring spring) {
        float val = (float) (1 - scale * spring.getCurrentValue());
        target.setScaleX(val);
        target.setScaleY(val);
    }
}
