/*
 * Shows a list of pattern records inside a floating overlay window that the user can drag, resize
 * from a corner grip and shrink to a small capsule. The constructor first repairs the geometry in
 * the supplied state, then builds the whole view tree in code, then copies size and position into
 * the shared WindowManager.LayoutParams. Every touch gesture writes position and size into both
 * the state object and those params and pushes them with updateViewLayout while attached. The
 * listener gets the same mutated state object after a drag or resize ends, after a collapse toggle
 * and after updateState swaps in new data.
 */
package com.solvovel.moon.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

/**
 * 命盘格局浮窗视图。
 * <p>
 * 展开时显示可拖动的标题栏和可竖向滚动的格局列表，右下角有抓手可缩放；
 * 收起时只剩一颗小胶囊标题。行/徽章等布局由代码动态构建。
 */
public class FloatingPatternView extends FrameLayout {

    /**
     * Callbacks to the owner. onStateChanged always receives this view's own state object, changed
     * in place rather than copied, and onCloseRequested fires only from the close button in the
     * header.
     */
    public interface Listener {
        void onStateChanged(OverlayState state);
        void onCloseRequested();
    }

    /**
     * These fractions of the screen bound only grip resizing; default sizes in normalizeGeometry
     * use their own fractions.
     */
    private static final float MIN_WIDTH_RATIO = 0.42f;
    private static final float MAX_WIDTH_RATIO = 0.94f;
    private static final float MIN_HEIGHT_RATIO = 0.18f;
    private static final float MAX_HEIGHT_RATIO = 0.86f;
    /**
     * The collapsed capsule uses a fixed height and a width derived from screen width alone, so
     * state.width and state.height keep the expanded size while collapsed.
     */
    private static final int COLLAPSED_HEIGHT_DP = 40;
    private static final float COLLAPSED_WIDTH_RATIO = 0.40f;
    private static final int GRIP_SIZE_DP = 28;

    /**
     * Colors are ARGB ints; withAlpha swaps only the top byte to make the translucent tints used
     * for rows, badges and boxes.
     */
    private static final int COLOR_CARD = 0xF216162A;
    private static final int COLOR_BORDER = 0x24FFFFFF;
    private static final int COLOR_ACCENT = 0xFF6366F1;
    private static final int COLOR_GOLD = 0xFFFFD54F;
    private static final int COLOR_RED = 0xFFFF8A80;
    private static final int COLOR_PURPLE = 0xFFC4B5FD;
    private static final int COLOR_GREEN = 0xFF81C784;
    private static final int COLOR_GREY = 0xFFB0B0BC;
    private static final int COLOR_TEXT = 0xFFEDEDF5;
    private static final int COLOR_TEXT_DIM = 0xFF9A9AB0;

    private final WindowManager windowManager;
    /**
     * The same params object the window was added with; it is mutated directly and is read back as
     * the current on-screen geometry.
     */
    private final WindowManager.LayoutParams windowParams;
    private final Listener listener;
    /**
     * Screen size is read once in the constructor, and all clamping, default sizes and resize
     * limits use these values.
     */
    private final int screenW;
    private final int screenH;

    private LinearLayout card;
    private LinearLayout collapsedCapsule;
    private LinearLayout header;
    private View divider;
    private ScrollView scrollView;
    private LinearLayout listView;
    private View grip;
    private TextView metaView;
    private TextView titleView;

    private OverlayState state;
    /**
     * Gesture snapshot shared by the three DragTouchListener instances (header, grip, capsule),
     * written on ACTION_DOWN and read on later events of the same gesture.
     */
    private boolean resizing;
    private float downRawX;
    private float downRawY;
    private int startX;
    private int startY;
    private int startW;
    private int startH;

    public FloatingPatternView(
            Context context,
            WindowManager windowManager,
            WindowManager.LayoutParams windowParams,
            OverlayState initialState,
            Listener listener
    ) {
        super(context);
        this.windowManager = windowManager;
        this.windowParams = windowParams;
        this.state = initialState;
        this.listener = listener;

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenW = metrics.widthPixels;
        screenH = metrics.heightPixels;

        // Geometry must be repaired before buildUi, because buildUi ends in applyCollapsedState
        // and refreshContent, and before applyGeometry copies it into the params; the view is not
        // attached yet, so applyGeometry only fills the params here.
        normalizeGeometry();
        buildUi();
        applyGeometry();
    }

    /**
     * A non-positive width or height gets a default, and a negative x or y moves the window to the
     * right edge about halfway down. Example on a 1080x2340 screen: width becomes 777, height 982,
     * and x becomes 1080 - 777 - dp(10).
     */
    private void normalizeGeometry() {
        if (state.width <= 0) state.width = (int) (screenW * 0.72f);
        if (state.height <= 0) state.height = (int) (screenH * 0.42f);
        if (state.x < 0 || state.y < 0) {
            state.x = Math.max(0, screenW - state.width - dp(10));
            state.y = Math.max(0, (int) (screenH * 0.52f));
        }
        // State is handed the screen size last, after the defaults above have been filled in.
        state.fitInto(screenW, screenH);
    }

    private int currentWidth() {
        // While collapsed the window width ignores state.width; at 1080 px wide the capsule is 432
        // px.
        return state.collapsed ? (int) (screenW * COLLAPSED_WIDTH_RATIO) : state.width;
    }

    private int currentHeight() {
        return state.collapsed ? dp(COLLAPSED_HEIGHT_DP) : state.height;
    }

    /**
     * Params are always updated, but the window manager is called only when attached; exceptions
     * from updateViewLayout are dropped, so a failed update leaves the window where it was while
     * the params already hold the new values.
     */
    private void applyGeometry() {
        windowParams.width = currentWidth();
        windowParams.height = currentHeight();
        windowParams.x = state.x;
        windowParams.y = state.y;
        if (isAttachedToWindow()) {
            try {
                windowManager.updateViewLayout(this, windowParams);
            } catch (Exception ignored) {
            }
        }
    }

    private void buildUi() {
        setClipToPadding(false);
        // Clipping is turned off so children such as the grip may draw without being cut at the
        // padding edges.
        setClipChildren(false);

        card = new LinearLayout(getContext());
        card.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(COLOR_CARD);
        cardBg.setCornerRadius(dp(14));
        cardBg.setStroke(dp(1), COLOR_BORDER);
        card.setBackground(cardBg);
        card.setClipToPadding(false);
        // The card fills the frame; grip and capsule are added later as siblings in the same
        // FrameLayout, so they lie on top of the card.
        addView(card, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        buildHeader();
        buildList();
        buildGrip();
        buildCollapsedCapsule();

        // Both calls need every child built above: refreshContent writes into metaView, listView
        // and the capsule, and applyCollapsedState toggles all of them.
        refreshContent();
        applyCollapsedState();
    }

    /**
     * The header row is icon, title, a weighted meta label, then the collapse and close buttons
     * pushed to the far end.
     */
    private void buildHeader() {
        header = new LinearLayout(getContext());
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(10), dp(8), dp(6), dp(6));

        TextView iconView = new TextView(getContext());
        iconView.setText("✦");
        iconView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        iconView.setTextColor(COLOR_ACCENT);
        header.addView(iconView, wrapWrap());

        titleView = new TextView(getContext());
        titleView.setText("命盘格局");
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        titleView.setTextColor(COLOR_TEXT);
        titleView.setTypeface(titleView.getTypeface(), android.graphics.Typeface.BOLD);
        LinearLayout.LayoutParams titleLp = wrapWrap();
        titleLp.leftMargin = dp(6);
        header.addView(titleView, titleLp);

        metaView = new TextView(getContext());
        metaView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        metaView.setTextColor(COLOR_TEXT_DIM);
        metaView.setSingleLine(true);
        metaView.setEllipsize(TextUtils.TruncateAt.END);
        // Zero width with weight 1 lets the meta text take whatever room is left and cut off with
        // an ellipsis instead of pushing the buttons out.
        LinearLayout.LayoutParams metaLp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        metaLp.leftMargin = dp(6);
        header.addView(metaView, metaLp);

        header.addView(makeHeaderButton("—", v -> toggleCollapsed()), wrapWrap());
        header.addView(makeHeaderButton("✕", v -> {
            if (listener != null) listener.onCloseRequested();
        }), wrapWrap());

        // Dragging the header moves the window; the listener claims ACTION_DOWN, so the header
        // receives the rest of the gesture.
        header.setOnTouchListener(new DragTouchListener(/* forResize */ false));
        card.addView(header, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Header buttons are plain TextViews with padding to enlarge the touch area and a click
     * listener supplied by the caller.
     */
    private TextView makeHeaderButton(String label, OnClickListener click) {
        TextView button = new TextView(getContext());
        button.setText(label);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        button.setTextColor(COLOR_TEXT_DIM);
        button.setGravity(Gravity.CENTER);
        int pad = dp(6);
        button.setPadding(pad, pad / 2, pad, pad / 2);
        button.setOnClickListener(click);
        return button;
    }

    private void buildList() {
        divider = new View(getContext());
        divider.setBackgroundColor(0x14FFFFFF);
        // Hairline height: at density 2.75, dp(1) is 3 and half is 1; max keeps it at least one
        // pixel on low densities where half rounds to 0.
        card.addView(divider, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Math.max(1, dp(1) / 2)));

        scrollView = new ScrollView(getContext());
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setClipToPadding(false);
        listView = new LinearLayout(getContext());
        listView.setOrientation(LinearLayout.VERTICAL);
        listView.setPadding(dp(8), dp(8), dp(8), dp(16));
        scrollView.addView(listView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Zero height with weight 1 lets the scroll area fill all card space under the header and
        // divider.
        card.addView(scrollView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }

    private void buildGrip() {
        grip = new GripView(getContext());
        LayoutParams gripLp = new LayoutParams(dp(GRIP_SIZE_DP), dp(GRIP_SIZE_DP));
        gripLp.gravity = Gravity.BOTTOM | Gravity.END;
        grip.setLayoutParams(gripLp);
        // The grip sits in the bottom-right corner of the frame and its listener runs in resize
        // mode.
        grip.setOnTouchListener(new DragTouchListener(/* forResize */ true));
        addView(grip);
    }

    /**
     * The capsule has both a click listener and a drag listener; the drag listener consumes every
     * event, so a click reaches toggleCollapsed only through performClick in its ACTION_UP branch.
     */
    private void buildCollapsedCapsule() {
        collapsedCapsule = new LinearLayout(getContext());
        collapsedCapsule.setOrientation(LinearLayout.HORIZONTAL);
        collapsedCapsule.setGravity(Gravity.CENTER_VERTICAL);
        collapsedCapsule.setPadding(dp(10), 0, dp(10), 0);
        collapsedCapsule.setVisibility(GONE);
        collapsedCapsule.setOnClickListener(v -> toggleCollapsed());
        collapsedCapsule.setOnTouchListener(new DragTouchListener(/* forResize */ false));
        addView(collapsedCapsule, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Null is ignored. The new state takes the old collapsed flag and the current window position;
     * size is read from the params only when expanded, because collapsed params hold the capsule
     * size, not the expanded one.
     */
    public void updateState(OverlayState newState) {
        if (newState == null) return;
        boolean collapsed = state != null && state.collapsed;
        state = newState;
        state.collapsed = collapsed;
        state.x = windowParams.x;
        state.y = windowParams.y;
        state.width = collapsed ? state.width : windowParams.width;
        state.height = collapsed ? state.height : windowParams.height;
        state.fitInto(screenW, screenH);
        refreshContent();
        applyCollapsedState();
        applyGeometry();
        notifyChanged();
    }

    private void refreshContent() {
        // Guards against a call before buildHeader has created the views.
        if (titleView == null) return;
        int count = state.patterns.size();
        int appraised = state.appraisedCount();
        // Example: 5 patterns with 2 appraised shows "2/5 已鉴定"; with none appraised it shows "5
        // 条". Locale.US keeps the digits ASCII.
        metaView.setText(appraised > 0
                ? String.format(Locale.US, "%d/%d 已鉴定", appraised, count)
                : String.format(Locale.US, "%d 条", count));

        rebuildCollapsedCapsule(count, appraised);

        // All rows are torn down and rebuilt on each refresh; an empty list shows a single centred
        // placeholder instead.
        listView.removeAllViews();
        if (state.patterns.isEmpty()) {
            TextView empty = new TextView(getContext());
            empty.setText("暂无格局");
            empty.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            empty.setTextColor(COLOR_TEXT_DIM);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(0, dp(24), 0, dp(24));
            listView.addView(empty, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            return;
        }
        for (int i = 0; i < state.patterns.size(); i++) {
            View row = buildPatternRow(state.patterns.get(i));
            LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            // Only rows after the first get a top margin, so spacing sits between rows and not
            // above the first.
            if (i > 0) rowLp.topMargin = dp(7);
            listView.addView(row, rowLp);
        }
    }

    /**
     * The capsule is rebuilt with the same counts; the gold appraised marker is added only when
     * the count is above zero.
     */
    private void rebuildCollapsedCapsule(int count, int appraised) {
        collapsedCapsule.removeAllViews();
        TextView icon = new TextView(getContext());
        icon.setText("✦");
        icon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        icon.setTextColor(COLOR_ACCENT);
        collapsedCapsule.addView(icon, wrapWrap());

        TextView capsuleTitle = new TextView(getContext());
        capsuleTitle.setText(String.format(Locale.US, "格局 %d", count));
        capsuleTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        capsuleTitle.setTextColor(COLOR_TEXT);
        capsuleTitle.setTypeface(capsuleTitle.getTypeface(), android.graphics.Typeface.BOLD);
        LinearLayout.LayoutParams titleLp = wrapWrap();
        titleLp.leftMargin = dp(6);
        collapsedCapsule.addView(capsuleTitle, titleLp);

        if (appraised > 0) {
            TextView meta = new TextView(getContext());
            meta.setText(String.format(Locale.US, "%d✓", appraised));
            meta.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            meta.setTextColor(COLOR_GOLD);
            meta.setPadding(dp(5), dp(1), dp(5), dp(1));
            LinearLayout.LayoutParams metaLp = wrapWrap();
            metaLp.leftMargin = dp(6);
            collapsedCapsule.addView(meta, metaLp);
        }
    }

    /**
     * A row stacks up to four sections in fixed order: name with status badge, badge row, star
     * line, appraisal box. Each is skipped when its fields are empty; the fields are tested with
     * isEmpty directly, so they are expected to be non-null.
     */
    private View buildPatternRow(OverlayPattern pattern) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(LinearLayout.VERTICAL);

        int levelColor = levelColor(pattern.level);
        GradientDrawable rowBg = new GradientDrawable();
        // The level color tints the row: fill alpha 0x1F, stroke alpha 0x4A, so the border is
        // stronger than the fill.
        rowBg.setColor(withAlpha(levelColor, 0x1F));
        rowBg.setCornerRadius(dp(10));
        rowBg.setStroke(dp(1), withAlpha(levelColor, 0x4A));
        row.setBackground(rowBg);
        row.setPadding(dp(9), dp(9), dp(9), dp(9));

        LinearLayout top = new LinearLayout(getContext());
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.TOP);

        TextView nameView = new TextView(getContext());
        nameView.setText(pattern.name);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        nameView.setTextColor(levelColor);
        nameView.setTypeface(nameView.getTypeface(), android.graphics.Typeface.BOLD);
        nameView.setMaxLines(2);
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        // Weight 1 lets the name take the width left beside the status badge, wrapping to two
        // lines at most.
        top.addView(nameView, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        if (!pattern.appraisalStatus.isEmpty()) {
            top.addView(makeBadge(pattern.appraisalStatus, statusColor(pattern.appraisalStatus), /* strong */ true), badgeLp());
        }

        row.addView(top, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        boolean hasSpecial = "特殊格".equals(pattern.patternType);
        // The badge row exists only when at least one of level, palace type or the special marker
        // applies.
        if (!pattern.level.isEmpty() || !pattern.palaceType.isEmpty() || hasSpecial) {
            LinearLayout badgeRow = new LinearLayout(getContext());
            badgeRow.setOrientation(LinearLayout.HORIZONTAL);
            if (!pattern.level.isEmpty()) {
                badgeRow.addView(makeBadge("等级·" + pattern.level, levelColor, /* strong */ false), wrapWrap());
            }
            if (!pattern.palaceType.isEmpty()) {
                LinearLayout.LayoutParams palaceLp = wrapWrap();
                // A left margin is added only when a badge already precedes this one, so the first
                // badge of the row is flush left.
                if (!pattern.level.isEmpty()) palaceLp.leftMargin = dp(4);
                badgeRow.addView(makeBadge(pattern.palaceType, COLOR_ACCENT, /* strong */ false), palaceLp);
            }
            if (hasSpecial) {
                LinearLayout.LayoutParams specialLp = wrapWrap();
                if (!pattern.level.isEmpty() || !pattern.palaceType.isEmpty()) specialLp.leftMargin = dp(4);
                badgeRow.addView(makeBadge("特殊格局", COLOR_ACCENT, /* strong */ false), specialLp);
            }
            LinearLayout.LayoutParams badgeRowLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            badgeRowLp.topMargin = dp(5);
            row.addView(badgeRow, badgeRowLp);
        }

        // Stars come from OverlayPattern.splitStars and are joined with " · "; an empty result
        // skips the line.
        String[] stars = OverlayPattern.splitStars(pattern.matchedStars);
        if (stars.length > 0) {
            TextView starsView = new TextView(getContext());
            starsView.setText(join(stars, " · "));
            starsView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            starsView.setTextColor(0xDBEDEDF5);
            starsView.setMaxLines(2);
            starsView.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams starLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            starLp.topMargin = dp(5);
            row.addView(starsView, starLp);
        }

        // The box appears when any of its four fields has text and holds one line for each
        // non-empty field.
        boolean hasAppraisal = !pattern.brokenPattern.isEmpty()
                || !pattern.brokenStars.isEmpty()
                || !pattern.restorerStar.isEmpty()
                || !pattern.appraisalNote.isEmpty();
        if (hasAppraisal) {
            LinearLayout appraisalBox = new LinearLayout(getContext());
            appraisalBox.setOrientation(LinearLayout.VERTICAL);
            // The box takes the status color when a status is present, otherwise the accent color.
            int color = pattern.appraisalStatus.isEmpty() ? COLOR_ACCENT : statusColor(pattern.appraisalStatus);
            GradientDrawable appraisalBg = new GradientDrawable();
            appraisalBg.setColor(withAlpha(color, 0x1A));
            appraisalBg.setCornerRadius(dp(7));
            appraisalBg.setStroke(dp(1), withAlpha(color, 0x47));
            appraisalBox.setBackground(appraisalBg);
            appraisalBox.setPadding(dp(7), dp(7), dp(7), dp(7));

            if (!pattern.brokenPattern.isEmpty()) {
                appraisalBox.addView(makeDetailLine("破格：" + pattern.brokenPattern, COLOR_RED));
            }
            if (!pattern.brokenStars.isEmpty()) {
                appraisalBox.addView(makeDetailLine("破格星曜：" + pattern.brokenStars, COLOR_RED));
            }
            if (!pattern.restorerStar.isEmpty()) {
                appraisalBox.addView(makeDetailLine("解格：" + pattern.restorerStar, COLOR_GREEN));
            }
            if (!pattern.appraisalNote.isEmpty()) {
                appraisalBox.addView(makeDetailLine(pattern.appraisalNote, 0xDBEDEDF5));
            }
            LinearLayout.LayoutParams appraisalLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            appraisalLp.topMargin = dp(6);
            row.addView(appraisalBox, appraisalLp);
        }

        return row;
    }

    /**
     * Detail lines carry a bullet prefix and cut off after three lines.
     */
    private TextView makeDetailLine(String text, int color) {
        TextView line = new TextView(getContext());
        line.setText("• " + text);
        line.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.5f);
        line.setTextColor(color);
        line.setMaxLines(3);
        line.setEllipsize(TextUtils.TruncateAt.END);
        line.setLineSpacing(0f, 1.25f);
        return line;
    }

    /**
     * A badge fills its background with its own text color at alpha 0x29; strong badges are also
     * bold.
     */
    private TextView makeBadge(String text, int color, boolean strong) {
        TextView badge = new TextView(getContext());
        badge.setText(text);
        badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        badge.setTextColor(color);
        if (strong) {
            badge.setTypeface(badge.getTypeface(), android.graphics.Typeface.BOLD);
        }
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(withAlpha(color, 0x29));
        bg.setCornerRadius(dp(6));
        badge.setBackground(bg);
        badge.setPadding(dp(6), dp(2), dp(6), dp(2));
        return badge;
    }

    private LinearLayout.LayoutParams badgeLp() {
        LinearLayout.LayoutParams badgeLp = wrapWrap();
        badgeLp.leftMargin = dp(5);
        return badgeLp;
    }

    /**
     * Order matters: visibility switches first, then fitInto, then applyGeometry, which reads
     * currentWidth and currentHeight that now follow the new collapsed flag, then the listener is
     * told.
     */
    private void toggleCollapsed() {
        state.collapsed = !state.collapsed;
        applyCollapsedState();
        state.fitInto(screenW, screenH);
        applyGeometry();
        notifyChanged();
    }

    /**
     * Collapsed hides every expanded part including the grip, so resizing cannot start while
     * collapsed; the card background is replaced with a rounder one (20 versus 14 dp).
     */
    private void applyCollapsedState() {
        boolean collapsed = state.collapsed;
        header.setVisibility(collapsed ? GONE : VISIBLE);
        divider.setVisibility(collapsed ? GONE : VISIBLE);
        scrollView.setVisibility(collapsed ? GONE : VISIBLE);
        grip.setVisibility(collapsed ? GONE : VISIBLE);
        collapsedCapsule.setVisibility(collapsed ? VISIBLE : GONE);

        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(COLOR_CARD);
        cardBg.setCornerRadius(dp(collapsed ? 20 : 14));
        cardBg.setStroke(dp(1), COLOR_BORDER);
        card.setBackground(cardBg);
    }

    private void notifyChanged() {
        // The listener is optional; without one, changes stay local.
        if (listener != null) listener.onStateChanged(state);
    }

    /**
     * Keeps the window fully on screen using the current params width. Example: screen 1080, width
     * 600 gives range 0..480, so 700 becomes 480 and -20 becomes 0; a window wider than the screen
     * pins to 0.
     */
    private int clampX(int x) {
        return Math.max(0, Math.min(x, Math.max(0, screenW - windowParams.width)));
    }

    private int clampY(int y) {
        return Math.max(0, Math.min(y, Math.max(0, screenH - windowParams.height)));
    }

    /**
     * Rounds to the nearest pixel: at density 2.75, dp(10) is 27.5 + 0.5 = 28.
     */
    private int dp(float value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    // —— 拖动/缩放触摸监听 ——
    private class DragTouchListener implements OnTouchListener {
        /**
         * True for the grip, which resizes; false for header and capsule, which move the window.
         */
        private final boolean forResize;

        DragTouchListener(boolean forResize) {
            this.forResize = forResize;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getActionMasked()) {
                // The start snapshot is taken from state for position and from the params for
                // size, so a collapsed drag measures the capsule size.
                case MotionEvent.ACTION_DOWN:
                    resizing = forResize;
                    downRawX = event.getRawX();
                    downRawY = event.getRawY();
                    startX = state.x;
                    startY = state.y;
                    startW = windowParams.width;
                    startH = windowParams.height;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // Offsets use raw screen coordinates, so they stay correct while the window
                    // moves under the finger; each move is computed from the down point, not the
                    // previous move, so errors do not add up.
                    int dx = (int) (event.getRawX() - downRawX);
                    int dy = (int) (event.getRawY() - downRawY);
                    if (resizing) {
                        // Example on a 1080 px screen: startW 700 with dx +400 gives 1100, clamped
                        // to the maximum 1015; dx -300 gives 400, raised to the minimum 453.
                        int newW = clamp(startW + dx, (int) (screenW * MIN_WIDTH_RATIO), (int) (screenW * MAX_WIDTH_RATIO));
                        int newH = clamp(startH + dy, (int) (screenH * MIN_HEIGHT_RATIO), (int) (screenH * MAX_HEIGHT_RATIO));
                        state.width = newW;
                        state.height = newH;
                        windowParams.width = newW;
                        windowParams.height = newH;
                        // After the size changes the position is clamped again against the new
                        // params size, so a larger window shifts left or up if it would leave the
                        // screen.
                        state.x = clampX(state.x);
                        state.y = clampY(state.y);
                        windowParams.x = state.x;
                        windowParams.y = state.y;
                    } else {
                        state.x = clampX(startX + dx);
                        state.y = clampY(startY + dy);
                        windowParams.x = state.x;
                        windowParams.y = state.y;
                    }
                    if (isAttachedToWindow()) {
                        try {
                            windowManager.updateViewLayout(FloatingPatternView.this, windowParams);
                        } catch (Exception ignored) {
                        }
                    }
                    return true;
                // A cancel never counts as a tap, and neither does a resize gesture; the listener
                // is notified on every end of gesture, including taps.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // 未发生明显位移的抬起视为点击，交给视图自身的点击监听
                    int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                    boolean tapped = event.getActionMasked() == MotionEvent.ACTION_UP && !resizing
                            && Math.abs(event.getRawX() - downRawX) < slop
                            && Math.abs(event.getRawY() - downRawY) < slop;
                    resizing = false;
                    notifyChanged();
                    // The click runs after the state has been reported, so a capsule tap that
                    // toggles collapse reports again with the new flag.
                    if (tapped) view.performClick();
                    return true;
                default:
                    // Other actions, such as extra pointers, are not consumed.
                    return false;
            }
        }
    }

    /** 两条斜线构成的缩放抓手。 */
    private class GripView extends View {
        /**
         * Stroke width is set in dp so the lines keep the same look across densities.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        GripView(Context ctx) {
            super(ctx);
            paint.setColor(0x8C9A9AB0);
            paint.setStrokeWidth(dp(1.4f));
            paint.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float w = getWidth();
            float h = getHeight();
            // Two parallel diagonals from the bottom edge to the right edge, both inset dp(4): the
            // first starts dp(6) from the corner, the second dp(5) further out.
            for (int k = 0; k < 2; k++) {
                float off = dp(6) + dp(5) * k;
                canvas.drawLine(w - off, h - dp(4), w - dp(4), h - off, paint);
            }
        }
    }

    /**
     * Null and surrounding spaces are tolerated; only the first character decides between gold,
     * purple and grey.
     */
    private static int levelColor(String level) {
        String text = level == null ? "" : level.trim();
        if (text.startsWith("上")) return COLOR_GOLD;
        if (text.startsWith("中")) return COLOR_PURPLE;
        return COLOR_GREY;
    }

    /**
     * Exact matches after trimming pick gold, red or blue-grey; any other text, including empty,
     * gets the dim text color.
     */
    private static int statusColor(String status) {
        String text = status == null ? "" : status.trim();
        if ("成格".equals(text) || "未破".equals(text)) return COLOR_GOLD;
        if ("破格".equals(text)) return COLOR_RED;
        if ("存疑".equals(text)) return 0xFF90A4AE;
        return COLOR_TEXT_DIM;
    }

    private static LinearLayout.LayoutParams wrapWrap() {
        return new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * The separator goes only between items, so one item gives no separator and an empty array
     * gives an empty string.
     */
    private static String join(String[] items, String sep) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (i > 0) sb.append(sep);
            sb.append(items[i]);
        }
        return sb.toString();
    }

    private static int clamp(int value, int min, int max) {
        // The lower bound is checked first.
        if (value < min) return min;
        if (value > max) return max;
        return value;
    }

    private static int withAlpha(int color, int alpha) {
        // Example: withAlpha(0xFFFFD54F, 0x1F) masks off the alpha to 0x00FFD54F and ORs in
        // 0x1F000000, giving 0x1FFFD54F.
        return (color & 0x00FFFFFF) | ((alpha & 0xFF) << 24);
    }
}
