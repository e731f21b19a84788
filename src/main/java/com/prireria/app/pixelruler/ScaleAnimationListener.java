package com.prireria.app.pixelruler;

import android.view.View;

import c.a.a.d_2;
import c.a.a.e_2;

public class ScaleAnimationListener extends d_2 {

    final private View target;
    final private float scale;

    public ScaleAnimationListener(View view, float targetScaleFactor) {
        target = view;
        scale = targetScaleFactor;
    }

    @Override
    public void c(e_2 spring) {
        // Scale drops linearly as the spring value rises. Scale 0.2 with value 1 gives 0.8; value
        // 0 gives 1.
        float val = (float) (1 - scale * spring.c());
        target.setScaleX(val);
        target.setScaleY(val);
    }
}
