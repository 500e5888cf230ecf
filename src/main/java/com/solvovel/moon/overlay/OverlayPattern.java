package com.solvovel.moon.overlay;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 浮窗列表中的一条格局。
 * <p>
 * FloatingPatternView calls isEmpty() on every field, so the constructor turns null into "".
 */
public class OverlayPattern implements Serializable {

    public final String name;
    public final String level;
    public final String patternType;
    public final String palaceType;
    public final String matchedStars;
    public final String appraisalStatus;
    public final String brokenPattern;
    public final String brokenStars;
    public final String restorerStar;
    public final String appraisalNote;

    public OverlayPattern(
            String name,
            String level,
            String patternType,
            String palaceType,
            String matchedStars,
            String appraisalStatus,
            String brokenPattern,
            String brokenStars,
            String restorerStar,
            String appraisalNote
    ) {
        this.name = orEmpty(name);
        this.level = orEmpty(level);
        this.patternType = orEmpty(patternType);
        this.palaceType = orEmpty(palaceType);
        this.matchedStars = orEmpty(matchedStars);
        this.appraisalStatus = orEmpty(appraisalStatus);
        this.brokenPattern = orEmpty(brokenPattern);
        this.brokenStars = orEmpty(brokenStars);
        this.restorerStar = orEmpty(restorerStar);
        this.appraisalNote = orEmpty(appraisalNote);
    }

    /**
     * Splits a star list such as "紫微、天府, 左辅" on commas (ASCII and full-width), 、,
     * semicolons, slashes and white space. Empty items are dropped; null gives an empty array.
     */
    public static String[] splitStars(String stars) {
        if (stars == null) return new String[0];
        List<String> items = new ArrayList<>();
        for (String item : stars.split("[,，、;；/\\s\u3000]+")) {
            if (!item.isEmpty()) items.add(item);
        }
        return items.toArray(new String[0]);
    }

    private static String orEmpty(String text) {
        return text == null ? "" : text;
    }
}
