// Stand-in for SpinKit (com.github.ybq:Android-SpinKit, not served): the looping, tintable base
// of the Wave and DoubleBounce progress drawables.
package com.github.ybq.android.spinkit.style;

import android.animation.ValueAnimator;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;

abstract class SpinDrawable extends Drawable implements Animatable {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
    private int color = 0xFFFFFFFF;
    private int alpha = 255;
    private float cycle;

    SpinDrawable(long cycleMillis) {
        animator.setDuration(cycleMillis);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                cycle = (float) animation.getAnimatedValue();
                invalidateSelf();
            }
        });
    }

    public void setColor(int color) {
        this.color = color;
        invalidateSelf();
    }

    /**
     * Where the loop is, from 0 to 1.
     */
    float cycle() {
        return cycle;
    }

    /**
     * Sets the paint to the colour at the given share (0..1) of its opacity.
     */
    void paintWith(float opacity) {
        paint.setColor(color);
        paint.setAlpha((int) (((color >>> 24) * alpha / 255) * opacity));
    }

    @Override
    public void start() {
        if (!animator.isStarted()) {
            animator.start();
        }
    }

    @Override
    public void stop() {
        animator.cancel();
    }

    @Override
    public boolean isRunning() {
        return animator.isRunning();
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
