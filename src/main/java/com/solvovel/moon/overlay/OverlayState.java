package com.solvovel.moon.overlay;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What the floating window shows and where: the patterns, the window's position and expanded
 * size, and whether it is collapsed. Negative x or y means no position yet, and a width or height
 * of 0 or less no size yet; FloatingPatternView then places and sizes the window itself.
 */
public class OverlayState implements Serializable {

    public List<OverlayPattern> patterns;
    public int x = -1;
    public int y = -1;
    public int width;
    public int height;
    public boolean collapsed;

    public OverlayState(List<OverlayPattern> patterns) {
        this.patterns = patterns == null ? new ArrayList<>() : patterns;
    }

    /** How many patterns have an appraisal status: the header's "3/8 已鉴定". */
    public int appraisedCount() {
        int count = 0;
        for (OverlayPattern pattern : patterns) {
            if (!pattern.appraisalStatus.isEmpty()) count++;
        }
        return count;
    }

    /**
     * Shrinks the size to the screen where it is larger, then keeps the window's origin within
     * 0..(screen − size) on each axis, floored at 0.
     */
    public void fitInto(int screenW, int screenH) {
        width = Math.min(width, screenW);
        height = Math.min(height, screenH);
        x = Math.max(0, Math.min(x, Math.max(0, screenW - width)));
        y = Math.max(0, Math.min(y, Math.max(0, screenH - height)));
    }
}
