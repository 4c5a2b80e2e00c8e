/*
 * Holds the app's shared colour, corner-radius and text-size constants as static ints, with ARGB
 * colours packed as 0xAARRGGBB. Small helpers recolour these values. primary, primaryDark and
 * primarySoft pick the parent or child palette from one boolean. heroColors and barColors wrap
 * those picks into two-element arrays, and mix and alpha work on the packed channels directly.
 */
package com.garvalia.tempo.ui;

/**
 * Tempo design tokens plus small ARGB helpers.
 */
public final class Theme {
    /**
     * Private so the class is never instantiated; every member is static.
     */
    private Theme() {}

    // ---------------------------------------------------------------- surfaces
    public static final int BG            = 0xFFF3F4F9;
    /**
     * BG_TOP and BG_BOTTOM equal BG, so a gradient drawn between them comes out as one flat
     * colour.
     */
    public static final int BG_TOP        = 0xFFF3F4F9;
    public static final int BG_BOTTOM     = 0xFFF3F4F9;
    public static final int SURFACE       = 0xFFFFFFFF;
    public static final int SURFACE_LOW   = 0xFFF2F4F9;
    public static final int SURFACE_HIGH  = 0xFFE8EBF3;
    public static final int CARD          = SURFACE;
    public static final int GLASS         = 0xCCF8FAFE;
    public static final int GLASS_LINE    = 0x66FFFFFF;
    public static final int TRACK         = 0xFFE8EBF3;
    /**
     * OUTLINE and DIVIDER reuse TEXT's RGB at alpha 0x12 (18 of 255), giving a faint line in the
     * text colour.
     */
    public static final int OUTLINE       = 0x120B0F1C;
    public static final int DIVIDER       = 0x120B0F1C;

    // ---------------------------------------------------------------- text
    public static final int TEXT          = 0xFF0B0F1C;
    public static final int SECONDARY     = 0xFF6E4FB8;
    /**
     * Same RGB as TEXT with alpha 0x61; SUBTEXT below is the same RGB at alpha 0xF8.
     */
    public static final int MUTED         = 0x610B0F1C;
    public static final int ON_INK        = 0xFFEEF1FF;
    public static final int ON_PRIMARY    = 0xFFFFFFFF;

    public static final int INK_1         = 0xFF1B2246;
    public static final int INK_2         = 0xFF0B1024;
    public static final int INK_3         = 0xFF05060F;
    public static final int SUBTEXT       = 0xF80B0F1C;
    public static final int ON_INK_DIM    = 0xFFA3B0D6;

    // ---------------------------------------------------------------- accent
    public static final int ACCENT        = 0xFF9A6A00;
    public static final int DANGER        = 0xFFC62F22;

    public static final int TERTIARY      = 0xFF96600A;
    /**
     * TERTIARY's RGB at alpha 0x1C; WARN_BG repeats this exact value.
     */
    public static final int TERTIARY_BG   = 0x1C96600A;
    public static final int SUCCESS       = 0xFF11795A;

    public static final int SECONDARY_BG  = 0x1A6E4FB8;
    public static final int WARN          = TERTIARY;
    public static final int WARN_BG       = 0x1C96600A;
    public static final int SUCCESS_BG    = 0x1A11795A;
    public static final int DANGER_BG     = 0x17C62F22;
    public static final int GOLD          = ACCENT;
    public static final int GOLD_BG       = 0x29D69E2E;
    public static final int INFO_BG       = 0x163B57E0;

    public static final int PRIMARY_PARENT      = 0xFF3B57E0;
    public static final int PRIMARY_PARENT_DARK = 0xFF2A41B8;
    public static final int PRIMARY_CHILD       = 0xFF0F9D94;
    public static final int PRIMARY_CHILD_DARK  = 0xFF0A756F;

    public static final int BRAND_SOFT  = 0x1A0F9D94;
    public static final int TINT_SOFT   = 0x163B57E0;
    public static final int DANGER_SOLID = 0xFFC62F22;

    public static int[] heroColors(boolean child) {
        // First element is the normal primary, second the darker one, both from the same role.
        return new int[] { primary(child), primaryDark(child) };
    }

    public static int[] barColors(boolean child) {
        // Both elements are the same colour, so anything drawn from this pair shows a single solid
        // colour.
        return new int[] { primary(child), primary(child) };
    }

    // ---------------------------------------------------------------- radius
        public static final int R_XS   = 10;
    public static final int R_SM   = 14;
    public static final int R_CARD = 22;
    public static final int R_INNER= 14;
    public static final int R_BUTTON = 12;
    public static final int R_CHIP = 9;
    public static final int R_HERO = 28;
    public static final int R_PILL = 999;

    public static final int T_CAPTION = 11;
    public static final int T_BODY = 13;
    public static final int T_TITLE = 15;
    public static final int T_HEADLINE = 19;
    public static final int T_METRIC = 21;
    public static final int T_DISPLAY = 22;

    /** Linear blend of two opaque ARGB colours by {@code fraction} in [0,1]. */
    public static int mix(int a, int b, float fraction) {
        // Each input's alpha byte is dropped; only the red, green and blue bytes are blended. No
        // clamping is done, so fraction must stay within [0,1] to keep every channel within 0–255.
        int ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF;
        int br = (b >> 16) & 0xFF, bg = (b >> 8) & 0xFF, bb = b & 0xFF;
        int r = Math.round(ar + (br - ar) * fraction);
        int g = Math.round(ag + (bg - ag) * fraction);
        int bl = Math.round(ab + (bb - ab) * fraction);
        // The result is always opaque. For example, mix(0xFF000000, 0xFFFFFFFF, 0.5f) gives
        // round(127.5) = 128 per channel, which is 0xFF808080.
        return 0xFF000000 | (r << 16) | (g << 8) | bl;
    }

    /** Returns color with explicit alpha (0-255, higher = more opaque). */
    public static int alpha(int color, int alpha) {
        // Replaces the top byte and keeps RGB, so alpha(0xFF3B57E0, 0x80) gives 0x803B57E0. alpha
        // must fit in 0–255.
        return (alpha << 24) | (color & 0x00FFFFFF);
    }

    /** Primary accent by role — parent or child. */
    public static int primary(boolean child) { return child ? PRIMARY_CHILD : PRIMARY_PARENT; }
    public static int primaryDark(boolean child) { return child ? PRIMARY_CHILD_DARK : PRIMARY_PARENT_DARK; }
    /**
     * The soft variants are the role colours at low alpha (0x1A or 0x16).
     */
    public static int primarySoft(boolean child) { return child ? BRAND_SOFT : TINT_SOFT; }
}
