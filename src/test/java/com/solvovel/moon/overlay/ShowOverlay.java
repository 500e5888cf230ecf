package com.solvovel.moon.overlay;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The README's start: `mvn -B test -Dtest=ShowOverlay` starts PatternOverlayService as an app
 * would, prints each text the overlay shows, in order, and draws its window to target/overlay.png.
 * Not named *Test, so a plain `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowOverlay {

    @Test
    public void show() throws Exception {
        start(new OverlayState(samplePatterns()));
        View window = window();
        for (String text : texts(window)) {
            System.out.println(text);
        }
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/overlay.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("target/overlay.png: " + bitmap.getWidth() + "×" + bitmap.getHeight());
    }

    static List<OverlayPattern> samplePatterns() {
        return Arrays.asList(
                new OverlayPattern("紫府同宫格", "上格", "", "命宫", "紫微、天府", "成格",
                        "", "", "", "紫微天府同守命宫，格局完整。"),
                new OverlayPattern("机月同梁格", "中格", "", "命宫", "天机, 太阴, 天同, 天梁", "破格",
                        "机月同梁遇煞", "擎羊；陀罗", "禄存", ""),
                new OverlayPattern("马头带箭格", "", "特殊格", "迁移宫", "擎羊 / 天马", "",
                        "", "", "", ""));
    }

    /** Starts the service with the state, as an app would, and lets the window attach. */
    static ServiceController<PatternOverlayService> start(OverlayState state) {
        ServiceController<PatternOverlayService> service =
                Robolectric.buildService(PatternOverlayService.class, intent(state)).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /** A later start of the running service with a new state. */
    static void startAgain(ServiceController<PatternOverlayService> service, OverlayState state) {
        service.withIntent(intent(state)).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent intent(OverlayState state) {
        Context context = RuntimeEnvironment.getApplication();
        return new Intent(context, PatternOverlayService.class).putExtra(PatternOverlayService.EXTRA_STATE, state);
    }

    /** The views the service has added to the window manager. */
    static List<View> windows() {
        Object windowManager = RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    static FloatingPatternView window() {
        return (FloatingPatternView) windows().get(0);
    }

    /** Every text that shows below the view, in drawing order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
