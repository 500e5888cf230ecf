/*
 * These tests check the plain model code with no Android runtime. They cover splitStars over every
 * separator, appraisedCount over blank and null statuses, and fitInto clamping first the size and
 * then the origin.
 */
package com.solvovel.moon.overlay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class OverlayModelTest {

    @Test
    public void splitStarsSplitsOnEverySeparatorAndDropsEmptyItems() {
        // The leading space yields an empty first item, which the isEmpty filter drops along with
        // the empty item between the two 、.
        assertArrayEquals(new String[] {"紫微", "天府", "左辅", "右弼", "文昌", "文曲", "擎羊", "陀罗", "火星"},
                OverlayPattern.splitStars(" 紫微、天府, 左辅，右弼;文昌；文曲/擎羊\t陀罗　火星、、 "));
        assertEquals(0, OverlayPattern.splitStars("、 ,").length);
        assertEquals(0, OverlayPattern.splitStars(null).length);
    }

    @Test
    public void appraisedCountCountsPatternsWithAStatus() {
        // The constructor turns the null status into "", so only 成格 and 破格 count.
        OverlayState state = new OverlayState(Arrays.asList(
                pattern("成格"), pattern(""), pattern(null), pattern("破格")));
        assertEquals(2, state.appraisedCount());
    }

    @Test
    public void fitIntoShrinksToTheScreenThenKeepsTheWindowOnIt() {
        OverlayState larger = geometry(-5, -7, 2000, 3000);
        // The size shrinks to 1080×2340, which leaves 0 room on each axis, so x −5 and y −7 both
        // clamp to 0.
        larger.fitInto(1080, 2340);
        assertGeometry(larger, 0, 0, 1080, 2340);

        OverlayState past = geometry(900, 2200, 400, 300);
        // The room left is 1080 − 400 = 680 and 2340 − 300 = 2040, so x 900 and y 2200 are pulled
        // back to those values.
        past.fitInto(1080, 2340);
        assertGeometry(past, 680, 2040, 400, 300);
    }

    private static OverlayPattern pattern(String status) {
        return new OverlayPattern("紫府同宫", "上", null, null, null, status, null, null, null, null);
    }

    private static OverlayState geometry(int x, int y, int width, int height) {
        OverlayState state = new OverlayState(null);
        state.x = x;
        state.y = y;
        state.width = width;
        state.height = height;
        return state;
    }

    private static void assertGeometry(OverlayState state, int x, int y, int width, int height) {
        assertEquals(Arrays.asList(x, y, width, height),
                Arrays.asList(state.x, state.y, state.width, state.height));
    }
}
