// Stand-in for SpinKit's Wave (com.github.ybq:Android-SpinKit, not served): five bars that
// stretch and shrink one after another, in the colour given to setColor.
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;
import android.graphics.Rect;

public class Wave extends SpinDrawable {
    private static final int BARS = 5;

    public Wave() {
        super(1200);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // Five bars with half-bar gaps between them fill the width.
        float barWidth = b.width() / (BARS + (BARS - 1) / 2f);
        paintWith(1f);
        for (int i = 0; i < BARS; i++) {
            // Each bar runs 0.1 of a cycle behind the one to its left; it peaks at 0.2 of its own.
            float phase = (cycle() - i * 0.1f + 1f) % 1f;
            float scale = 0.4f + 0.6f * Math.max(0f, 1f - Math.abs(phase - 0.2f) / 0.2f);
            float half = b.height() * scale / 2;
            float left = b.left + i * barWidth * 1.5f;
            canvas.drawRect(left, b.exactCenterY() - half, left + barWidth, b.exactCenterY() + half, paint);
        }
    }
}
