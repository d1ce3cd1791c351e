// Stand-in for SpinKit's DoubleBounce (com.github.ybq:Android-SpinKit, not served): two
// see-through circles that grow and shrink half a cycle apart, in the colour given to setColor.
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;
import android.graphics.Rect;

public class DoubleBounce extends SpinDrawable {

    public DoubleBounce() {
        super(2000);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float radius = Math.min(b.width(), b.height()) / 2f;
        paintWith(0.6f);
        for (int i = 0; i < 2; i++) {
            float phase = cycle() + i * 0.5f;
            float scale = (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * phase));
            canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), radius * scale, paint);
        }
    }
}
