package net.quarania.android.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Tab container that draws a selection indicator below the selected tab and a bottom border.
 * You can call {@link #setSelectedIndicatorColors(int...)} or
 * {@link #setCustomTabColorizer(SlidingTabLayout.TabColorizer)} to customize the indicator.
 */
class TabIndicatorView extends LinearLayout {
    private final int bottomBorderThickness;
    private final Paint bottomBorderPaint;
    private final int selectedIndicatorThickness;
    private final Paint selectedIndicatorPaint;
    private final SimpleTabColorizer defaultColorizer;
    private SlidingTabLayout.TabColorizer colorizer;
    private int selectedPosition;
    private float positionOffset;

    TabIndicatorView(Context context) {
        this(context, null);
    }

    TabIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // ViewGroups skip onDraw by default. Without this call the indicator and the border are
        // never painted.
        setWillNotDraw(false);

        final float density = getResources().getDisplayMetrics().density;

        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorForeground,
                outValue, true);
        final int themeForegroundColor = outValue.data;
        // 0x26 is 38 of 255, about 15% opacity. It fits in a byte unchanged.
        final int DEFAULT_BOTTOM_BORDER_COLOR_ALPHA = 0x26;
        final int SELECTED_INDICATOR_THICKNESS_DIPS = 3;
        final int DEFAULT_SELECTED_INDICATOR_COLOR = 0xFF33b5e5;
        final int DEFAULT_BOTTOM_BORDER_THICKNESS_DIPS = 0;

        final int defaultBorderColor = withAlpha(themeForegroundColor,
                (byte)DEFAULT_BOTTOM_BORDER_COLOR_ALPHA);

        defaultColorizer = new SimpleTabColorizer();
        defaultColorizer.setColors(DEFAULT_SELECTED_INDICATOR_COLOR);
        // With 0 dips this is 0 px, so the border rectangle has no height and draws nothing.
        bottomBorderThickness = (int) (DEFAULT_BOTTOM_BORDER_THICKNESS_DIPS * density);
        bottomBorderPaint = new Paint();
        bottomBorderPaint.setColor(defaultBorderColor);

        // The cast truncates. For example, 3dp at density 1.5 gives 4px.
        selectedIndicatorThickness = (int) (SELECTED_INDICATOR_THICKNESS_DIPS * density);
        // The color is set on every draw from the active colorizer.
        selectedIndicatorPaint = new Paint();
    }

    /**
     * Set the alpha value of the {@code color} to be the given {@code alpha} value.
     */
    private static int withAlpha(int color, byte alpha) {
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Blend {@code color1} and {@code color2} using the given ratio.
     *
     * @param ratio of which to blend. 1.0 will return {@code color1}, 0.5 will give an even blend,
     *              0.0 will return {@code color2}.
     */
    private static int blendColors(int color1, int color2, float ratio) {
        // Each channel is truncated after mixing. For example, red 200 and 100 at ratio 0.25 give
        // 200*0.25 + 100*0.75 = 125.
        final float inverseRatio = 1f - ratio;
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
        return Color.rgb((int) r, (int) g, (int) b);
    }

    /**
     * Set the custom {@link SlidingTabLayout.TabColorizer} to be used.
     * <p/>
     * If you only require simple customisation then you can use
     * {@link #setSelectedIndicatorColors(int...)} to achieve
     * similar effects.
     */
    void setCustomTabColorizer(SlidingTabLayout.TabColorizer tabColorizer) {
        colorizer = tabColorizer;
        invalidate();
    }

    /**
     * Sets the colors to be used for indicating the selected tab. These colors are treated as a
     * circular array. Providing one color as an array will lead to the same color being used
     * for all tabs. Any custom colorizer is discarded.
     *
     * @param colors the colors to use
     * @see #setCustomTabColorizer(SlidingTabLayout.TabColorizer)
     */
    void setSelectedIndicatorColors(int... colors) {
        // Make sure that the default colorizer is being used
        colorizer = null;

        defaultColorizer.setColors(colors);
        invalidate();
    }

    /**
     * Set the position of the current selected tab and the offset towards
     * the next tab as a fraction of the distance.
     */
    void setScrollPosition(int position, float positionOffset) {
        // positionOffset is expected in [0, 1), where 0 means the indicator sits fully on
        // position.
        selectedPosition = position;
        this.positionOffset = positionOffset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int height = getHeight();
        final int childCount = getChildCount();
        // A custom colorizer takes precedence. setSelectedIndicatorColors clears it so the default
        // one is used again.
        final SlidingTabLayout.TabColorizer tabColorizer = colorizer != null ? colorizer : defaultColorizer;
        int selectedTitleStart;
        int selectedTitleEnd;
        int color;

        if (childCount > 0) {
            // selectedPosition must index an existing child, because getChildAt returns null
            // otherwise.
            View selectedTitle = getChildAt(selectedPosition);
            selectedTitleStart = selectedTitle.getLeft();
            selectedTitleEnd = selectedTitle.getRight();
            color = tabColorizer.getIndicatorColor(selectedPosition);

            // Interpolation happens only while moving toward a next tab that exists. The last tab
            // is drawn without it.
            if (positionOffset > 0f && selectedPosition < (getChildCount() - 1)) {
                int nextColor = tabColorizer.getIndicatorColor(selectedPosition + 1);
                // positionOffset is the weight of the next color, so an offset of 0.25 gives 25%
                // next color and 75% current color.
                if (color != nextColor)
                    color = blendColors(nextColor, color, positionOffset);

                // Draw the selection partway between the tabs
                View nextTitle = getChildAt(selectedPosition + 1);
                // For example, a current left of 0, a next left of 200 and an offset of 0.25 give
                // a start of 50.
                selectedTitleStart = (int)(positionOffset * nextTitle.getLeft() +
                        (1.0f - positionOffset) * selectedTitleStart);
                selectedTitleEnd = (int)(positionOffset * nextTitle.getRight() +
                        (1.0f - positionOffset) * selectedTitleEnd);
            }

            // Draw the selection as a rectangle
            selectedIndicatorPaint.setColor(color);
            canvas.drawRect(selectedTitleStart, height - selectedIndicatorThickness,
                    selectedTitleEnd, height, selectedIndicatorPaint);
        }

        // Draw the default bottom border
        canvas.drawRect(0, height - bottomBorderThickness, getWidth(), height, bottomBorderPaint);
    }

    /**
     * Colorizer that cycles through a fixed array of colors.
     */
    private static class SimpleTabColorizer implements SlidingTabLayout.TabColorizer {
        private int[] colors;

        @Override
        public final int getIndicatorColor(int position) {
            // Colors repeat cyclically. With 3 colors, position 4 uses colors[1]. An empty array
            // makes the modulo divide by zero and throw ArithmeticException.
            return colors[position % colors.length];
        }

        void setColors(int... colors) {
            // Stores the array itself rather than a copy, so later changes to a caller's array
            // show on the next draw.
            this.colors = colors;
        }
    }
}
