/*
 * Holds the app's shared visual tokens (colors, typefaces, text sizes, spacing, radii, fixed
 * heights) and static helpers that turn them into drawables and styled Material widgets. Every
 * button styler starts with applyButtonBase for text, font, corners, ripple, insets and padding,
 * then sets its own background tint, text and icon colors through stateList, so its own setters
 * override the base. styleCompactButton builds on styleFilledButton and then overrides text size
 * and padding, so that call order matters. Sizes are kept as dp or sp values and converted to
 * pixels with dp only where they are used, which needs a Context.
 */
package com.mineto.androidmvp;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

/**
 * Cannot be instantiated, and all members are static and package-private, so only code in this
 * package uses them.
 */
final class UiKit {
    static final int RADIUS_SHEET_DP = 16;

    /**
     * Border width used by surface and styleOutlinedButton; it goes through dp, so at density 3 it
     * becomes 3 px.
     */
    static final int STROKE_DP = 1;

    private UiKit() {
    }

    /**
     * Each call returns a new rounded rectangle, so callers can change it without affecting
     * others. radiusDp is converted to pixels. A strokeColor of 0 means no border at all, so a
     * fully transparent border cannot be asked for.
     */
    static GradientDrawable surface(Context context, int color, int strokeColor, int radiusDp) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(color);
        gradientDrawable.setCornerRadius(dp(context, radiusDp));
        if (strokeColor != 0) {
            gradientDrawable.setStroke(dp(context, STROKE_DP), strokeColor);
        }
        return gradientDrawable;
    }

    static RippleDrawable rowRipple() {
        // The content layer is transparent and the mask is an opaque ColorDrawable, so the ripple
        // fills the whole row bounds; its color is the primary color at alpha 22 of 255, about 9
        // percent.
        return new RippleDrawable(ColorStateList.valueOf(withAlpha(COLOR_PRIMARY, 22)), new ColorDrawable(Color.TRANSPARENT), new ColorDrawable(Color.WHITE));
    }

    /**
     * Flattens the card to the surface color with no stroke, no elevation and no compat padding,
     * leaving only the RADIUS_CARD_DP corners and a faint primary ripple at alpha 20 as styling.
     */
    static void styleCard(MaterialCardView materialCardView) {
        materialCardView.setCardBackgroundColor(COLOR_SURFACE);
        materialCardView.setStrokeColor(0);
        materialCardView.setStrokeWidth(0);
        materialCardView.setRadius(dp(materialCardView.getContext(), RADIUS_CARD_DP));
        materialCardView.setCardElevation(0.0f);
        materialCardView.setUseCompatPadding(false);
        materialCardView.setPreventCornerOverlap(true);
        materialCardView.setRippleColor(ColorStateList.valueOf(withAlpha(COLOR_PRIMARY, 20)));
    }

    /**
     * Background tint is primary when enabled, the pressed primary while pressed and the disabled
     * gray when disabled; one ColorStateList object is shared by text and icon, white except when
     * disabled.
     */
    static void styleFilledButton(MaterialButton materialButton) {
        applyButtonBase(materialButton);
        materialButton.setBackgroundTintList(stateList(COLOR_PRIMARY_PRESSED, COLOR_PRIMARY, COLOR_DISABLED_BG));
        ColorStateList contentColors = stateList(Color.WHITE, Color.WHITE, COLOR_DISABLED_TEXT);
        materialButton.setTextColor(contentColors);
        materialButton.setIconTint(contentColors);
        materialButton.setStrokeWidth(0);
    }

    static void styleDangerButton(MaterialButton materialButton) {
        applyButtonBase(materialButton);
        // Same shape as the filled style but on COLOR_DANGER, with its pressed color given as a
        // literal rather than a named token.
        materialButton.setBackgroundTintList(stateList(0xffb42318, COLOR_DANGER, COLOR_DISABLED_BG));
        ColorStateList contentColors = stateList(Color.WHITE, Color.WHITE, COLOR_DISABLED_TEXT);
        materialButton.setTextColor(contentColors);
        materialButton.setIconTint(contentColors);
        materialButton.setStrokeWidth(0);
    }

    static void styleOutlinedButton(MaterialButton materialButton) {
        applyButtonBase(materialButton);
        // The disabled background reuses the subtle surface that also serves as the pressed color.
        materialButton.setBackgroundTintList(stateList(COLOR_SURFACE_SUBTLE, COLOR_SURFACE, COLOR_SURFACE_SUBTLE));
        ColorStateList contentColors = stateList(COLOR_TEXT, COLOR_TEXT, COLOR_DISABLED_TEXT);
        materialButton.setTextColor(contentColors);
        materialButton.setIconTint(contentColors);
        materialButton.setStrokeWidth(dp(materialButton.getContext(), STROKE_DP));
        // Border color follows state too: primary while pressed, COLOR_BORDER when enabled and
        // COLOR_DIVIDER when disabled.
        materialButton.setStrokeColor(stateList(COLOR_PRIMARY, COLOR_BORDER, COLOR_DIVIDER));
    }

    /**
     * Pressed and enabled use the same caller color, so press feedback comes only from the ripple
     * set in applyButtonBase; side padding shrinks from the base 18 dp to SPACE_SM_DP.
     */
    static void styleTextButton(MaterialButton materialButton, int color) {
        applyButtonBase(materialButton);
        materialButton.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
        materialButton.setTextColor(stateList(color, color, COLOR_DISABLED_TEXT));
        materialButton.setIconTint(stateList(color, color, COLOR_DISABLED_TEXT));
        materialButton.setStrokeWidth(0);
        materialButton.setPadding(dp(materialButton.getContext(), SPACE_SM_DP), 0, dp(materialButton.getContext(), SPACE_SM_DP), 0);
    }

    static void styleIconButton(MaterialButton materialButton) {
        applyButtonBase(materialButton);
        // Transparent until pressed, when both the soft primary background and the primary content
        // tint show.
        materialButton.setBackgroundTintList(stateList(COLOR_PRIMARY_SOFT, Color.TRANSPARENT, Color.TRANSPARENT));
        ColorStateList contentColors = stateList(COLOR_PRIMARY, COLOR_TEXT_SECONDARY, COLOR_DISABLED_TEXT);
        materialButton.setTextColor(contentColors);
        materialButton.setIconTint(contentColors);
        materialButton.setStrokeWidth(0);
        // Zero padding drops the base 18 dp sides, so the icon gets the full button width.
        materialButton.setPadding(0, 0, 0, 0);
    }

    /**
     * styleFilledButton must run first because it resets text size to 14 sp and side padding to 18
     * dp; the lines after it then set 13 sp and SPACE_MD_DP (12 dp) sides.
     */
    static void styleCompactButton(MaterialButton materialButton) {
        styleFilledButton(materialButton);
        materialButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.0f);
        materialButton.setPadding(dp(materialButton.getContext(), SPACE_MD_DP), 0, dp(materialButton.getContext(), SPACE_MD_DP), 0);
    }

    // Colors for the pressed, enabled and disabled states, in that order.
    static ColorStateList stateList(int pressedColor, int enabledColor, int disabledColor) {
        // ColorStateList returns the color of the first state set that matches, so the
        // enabled-and-pressed row must come before the plain enabled row, or a pressed button
        // would get the enabled color.
        return new ColorStateList(new int[][]{new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed}, new int[]{android.R.attr.state_enabled}, new int[]{-android.R.attr.state_enabled}}, new int[]{pressedColor, enabledColor, disabledColor});
    }

    /**
     * Uses the display metrics of the context's resources; 0 gives 0 px, and negative input gives
     * negative pixels.
     */
    static int dp(Context context, int value) {
        // Rounds to whole pixels, for example 8 dp at density 2.75 gives 22 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics()));
    }

    /**
     * Setting top and bottom insets and both minimum heights to 0 means the button's height comes
     * from its layout params (for example BUTTON_HEIGHT_DP) instead of Material's built-in
     * minimums and insets. Clearing the state list animator and elevation removes the press
     * shadow.
     */
    private static void applyButtonBase(MaterialButton materialButton) {
        Context context = materialButton.getContext();
        materialButton.setAllCaps(false);
        materialButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
        materialButton.setTypeface(TYPE_MEDIUM);
        materialButton.setLetterSpacing(0.0f);
        materialButton.setCornerRadius(dp(context, RADIUS_CONTROL_DP));
        materialButton.setRippleColor(ColorStateList.valueOf(withAlpha(COLOR_PRIMARY, 24)));
        materialButton.setInsetTop(0);
        materialButton.setInsetBottom(0);
        materialButton.setMinHeight(0);
        materialButton.setMinimumHeight(0);
        materialButton.setElevation(0.0f);
        materialButton.setStateListAnimator(null);
        materialButton.setPadding(dp(context, 18), 0, dp(context, 18), 0);
        // The text alignment centers the text as well.
        materialButton.setGravity(Gravity.CENTER);
        materialButton.setIncludeFontPadding(false);
        materialButton.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
    }

    // Replaces the alpha byte of an ARGB color.
    static int withAlpha(int color, int alpha) {
        // Only the low 8 bits of alpha are kept, so 300 becomes 44; for example
        // withAlpha(0xff123456, 22) gives 0x16123456.
        return ((alpha & 0xff) << 24) | (color & 0xffffff);
    }

    /**
     * Static fields are set when the class is initialized, before any of the static methods above
     * can run, so declaring them after the methods is fine.
     */
    static final Typeface TYPE_REGULAR = Typeface.create("sans-serif", Typeface.NORMAL);
    static final Typeface TYPE_MEDIUM = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    static final int COLOR_BG = 0xfff5f7fa;
    static final int COLOR_SURFACE = 0xffffffff;
    static final int COLOR_SURFACE_SUBTLE = 0xfff8fafc;
    static final int COLOR_TEXT = 0xff1d2939;
    static final int COLOR_TEXT_SECONDARY = 0xff667085;
    static final int COLOR_TEXT_TERTIARY = 0xff98a2b3;
    static final int COLOR_BORDER = 0xffe4e9ef;
    static final int COLOR_DIVIDER = 0xffedf0f3;
    /**
     * Brand colors come from BuildConfig fields, so they can change per build while the neutral
     * tokens here stay fixed.
     */
    static final int COLOR_PRIMARY = BuildConfig.BRAND_PRIMARY;
    static final int COLOR_PRIMARY_PRESSED = BuildConfig.BRAND_PRIMARY_PRESSED;
    static final int COLOR_PRIMARY_SOFT = BuildConfig.BRAND_PRIMARY_SOFT;
    static final int COLOR_STATUS_IDLE_BG = 0xfff1f4f8;
    static final int COLOR_STATUS_LIVE_BG = 0xffedf4ff;
    static final int COLOR_STATUS_STARTING_BG = 0xfffff7e8;
    static final int COLOR_STATUS_ERROR_BG = 0xfffef3f2;
    static final int COLOR_STATUS_IDLE_BORDER = 0xffd8e0e9;
    static final int COLOR_STATUS_LIVE_BORDER = 0xffbfd2ff;
    static final int COLOR_STATUS_STARTING_BORDER = 0xfff3d7a2;
    static final int COLOR_STATUS_ERROR_BORDER = 0xfff4c7c3;
    static final int COLOR_SUCCESS = 0xff129b63;
    static final int COLOR_SUCCESS_SOFT = 0xffeaf8f1;
    static final int COLOR_WARNING = 0xffd97706;
    static final int COLOR_WARNING_SOFT = 0xfffff5e6;
    static final int COLOR_DANGER = 0xffd92d20;
    static final int COLOR_DISABLED_BG = 0xffe9edf2;
    static final int COLOR_DISABLED_TEXT = 0xff98a2b3;
    static final int TEXT_PAGE_TITLE_SP = 18;
    static final int TEXT_STATUS_SP = 16;
    static final int TEXT_SECTION_TITLE_SP = 14;
    static final int TEXT_BODY_SP = 14;
    static final int TEXT_CAPTION_SP = 12;
    static final int TEXT_METRIC_SP = 18;
    static final int SPACE_XS_DP = 4;
    static final int SPACE_SM_DP = 8;
    static final int SPACE_MD_DP = 12;
    static final int SPACE_LG_DP = 16;
    static final int SPACE_XL_DP = 20;
    static final int SPACE_2XL_DP = 24;
    static final int RADIUS_CARD_DP = 8;
    static final int RADIUS_CONTROL_DP = 8;
    static final int RADIUS_SMALL_DP = 6;
    static final int RADIUS_PILL_DP = 999;
    static final int RADIUS_DIALOG_DP = 16;
    static final int BUTTON_HEIGHT_DP = 48;
    static final int FIELD_SINGLE_HEIGHT_DP = 52;
    static final int FIELD_TEXTAREA_COMPACT_HEIGHT_DP = 120;
    static final int FIELD_TEXTAREA_HEIGHT_DP = 156;
    static final int LIST_ROW_HEIGHT_DP = 64;
    static final int HOME_LIST_ROW_HEIGHT_DP = 58;
    static final int HOME_LIST_ICON_BOX_DP = 36;
    static final int HOME_LIST_ICON_DP = 20;
    static final int HOME_LIST_DIVIDER_INSET_DP = 60;
    static final int HOME_STATUS_MAIN_ICON_BOX_DP = 32;
    static final int HOME_STATUS_SUB_ICON_BOX_DP = 28;
    static final int BOTTOM_ACTION_BAR_HEIGHT_DP = 66;
    static final int STATUS_BOARD_HEIGHT_DP = 96;
}
