/*
 * These tests drive PatternOverlayService through ShowOverlay's helpers and read what the window
 * shows, as its visible texts and its LayoutParams. They fake taps and drags with touch events
 * sent to parts found by child index. Geometry the service saves survives a destroy within one
 * test, so a later start reads it back.
 */
package com.solvovel.moon.overlay;

import static com.solvovel.moon.overlay.ShowOverlay.samplePatterns;
import static com.solvovel.moon.overlay.ShowOverlay.start;
import static com.solvovel.moon.overlay.ShowOverlay.startAgain;
import static com.solvovel.moon.overlay.ShowOverlay.texts;
import static com.solvovel.moon.overlay.ShowOverlay.window;
import static com.solvovel.moon.overlay.ShowOverlay.windows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * The overlay as the service shows it, on Robolectric's default 320×470 px screen at density 1:
 * the window opens at 230×197 (72% × 42%), x = 320 − 230 − 10 = 80, y = 244 (52%).
 */
@RunWith(RobolectricTestRunner.class)
public class PatternOverlayServiceTest {

    /**
     * Two of the three sample patterns have a status, which gives "2/3 已鉴定".
     */
    private static final List<String> HEADER = Arrays.asList("✦", "命盘格局", "2/3 已鉴定", "—", "✕");

    @Test
    public void showsTheHeaderAndARowPerPattern() {
        start(new OverlayState(samplePatterns()));
        List<String> expected = new ArrayList<>(HEADER);
        expected.addAll(Arrays.asList(
                "紫府同宫格", "成格", "等级·上格", "命宫", "紫微 · 天府", "• 紫微天府同守命宫，格局完整。",
                "机月同梁格", "破格", "等级·中格", "命宫", "天机 · 太阴 · 天同 · 天梁",
                "• 破格：机月同梁遇煞", "• 破格星曜：擎羊；陀罗", "• 解格：禄存",
                "马头带箭格", "迁移宫", "特殊格局", "擎羊 · 天马"));
        assertEquals(expected, texts(window()));
        assertEquals(Arrays.asList(80, 244, 230, 197), geometry());
    }

    @Test
    public void showsAPlaceholderForAnEmptyList() {
        start(new OverlayState(null));
        // With no patterns, the header shows a count of 0 and one placeholder row follows.
        assertEquals(Arrays.asList("✦", "命盘格局", "0 条", "—", "✕", "暂无格局"), texts(window()));
    }

    @Test
    public void aSecondStartReplacesTheRowsAndKeepsTheWindow() {
        ServiceController<PatternOverlayService> service = start(new OverlayState(samplePatterns()));
        // Moving the header by (−30, 10) takes the origin from (80, 244) to (50, 254).
        drag(header(), -30, 10);
        startAgain(service, new OverlayState(samplePatterns().subList(2, 3)));
        assertEquals(Arrays.asList("✦", "命盘格局", "1 条", "—", "✕", "马头带箭格", "迁移宫", "特殊格局", "擎羊 · 天马"),
                texts(window()));
        // The service reloads the saved position on every start, so the second start keeps the
        // dragged origin.
        assertEquals(Arrays.asList(50, 254, 230, 197), geometry());

        click("—");
        startAgain(service, new OverlayState(samplePatterns().subList(0, 2)));
        // The start arrives while collapsed, so the capsule shows the new count of 2 and 2
        // appraised.
        assertEquals(Arrays.asList("✦", "格局 2", "2✓"), texts(window()));
        // A zero-length drag is a tap, and on the capsule it expands the window back to the saved
        // 230×197.
        drag(capsule(), 0, 0);
        assertEquals(Arrays.asList(50, 254, 230, 197), geometry());
        // Later starts hand their state to the existing view and add no second window.
        assertEquals(1, windows().size());
    }

    @Test
    public void collapsesToTheCapsuleAndExpandsToTheSizeItHad() {
        start(new OverlayState(samplePatterns()));
        click("—");
        assertEquals(Arrays.asList("✦", "格局 3", "2✓"), texts(window()));
        // Collapsing keeps the origin and shrinks the window to the 128×40 capsule.
        assertEquals(Arrays.asList(80, 244, 128, 40), geometry());

        drag(capsule(), 0, 0);
        assertEquals(HEADER, texts(window()).subList(0, 5));
        assertEquals(Arrays.asList(80, 244, 230, 197), geometry());
    }

    @Test
    public void aDragOnTheHeaderMovesTheWindowWithinTheScreen() {
        start(new OverlayState(samplePatterns()));
        drag(header(), -30, 1000);
        // x moves to 80 − 30 = 50, while y stops at 470 − 197 = 273, the lowest origin that keeps
        // the window on screen.
        assertEquals(Arrays.asList(50, 470 - 197, 230, 197), geometry());
    }

    @Test
    public void aDragOnTheGripResizesWithinTheRatiosAndKeepsTheWindowOnScreen() {
        start(new OverlayState(samplePatterns()));
        // The limits work out to 300.8 and 84.6 px, which the window shows as 300 and 84.
        drag(grip(), 1000, -1000);
        // 94% of 320 and 18% of 470; x moves left so the wider window still fits.
        assertEquals(Arrays.asList(320 - 300, 244, 300, 84), geometry());
    }

    @Test
    public void closeStopsTheServiceAndRemovesTheWindow() {
        ServiceController<PatternOverlayService> service = start(new OverlayState(samplePatterns()));
        click("✕");
        // The close button reaches onCloseRequested, which calls stopSelf.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // destroy runs onDestroy, which removes the view from the window manager.
        service.destroy();
        assertEquals(0, windows().size());
    }

    @Test
    public void theNextStartOpensWhereTheWindowWasLeft() {
        ServiceController<PatternOverlayService> service = start(new OverlayState(samplePatterns()));
        drag(header(), -30, 10);
        // The grip drag makes the window 20 px wider and 20 px shorter, 250×177, after the header
        // drag has set the origin to (50, 254).
        drag(grip(), 20, -20);
        click("✕");
        service.destroy();

        // A fresh service starts here, and it can show the earlier geometry only from what
        // onStateChanged saved.
        start(new OverlayState(samplePatterns()));
        assertEquals(Arrays.asList(50, 254, 250, 177), geometry());
    }

    private static List<Integer> geometry() {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window().getLayoutParams();
        return Arrays.asList(params.x, params.y, params.width, params.height);
    }

    private static View header() {
        // The header is the first child of the window's first child.
        return ((ViewGroup) window().getChildAt(0)).getChildAt(0);
    }

    private static View grip() {
        return window().getChildAt(1);
    }

    private static View capsule() {
        return window().getChildAt(2);
    }

    private static void click(String label) {
        ViewGroup header = (ViewGroup) header();
        for (int i = 0; i < header.getChildCount(); i++) {
            TextView button = (TextView) header.getChildAt(i);
            // getText returns a CharSequence, so the label is compared with contentEquals.
            if (label.contentEquals(button.getText())) button.performClick();
        }
    }

    /** Down, move by (dx, dy), up: a tap when both are 0. */
    private static void drag(View view, float dx, float dy) {
        // The touch starts at local (5, 5), so the move and the up land exactly (dx, dy) away.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 5 + dx, 5 + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 5 + dx, 5 + dy, 0));
    }
}
