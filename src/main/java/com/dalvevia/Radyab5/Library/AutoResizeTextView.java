package com.dalvevia.Radyab5.Library;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that lowers its text size step by step, from the size it was given down to
 * MIN_TEXT_SIZE_SP, until its text fits the width, height and line limit that its parent allows.
 * The fit is made on every measure, so a new text or a new size is fitted again.
 */
public class AutoResizeTextView extends TextView {

    private static final float MIN_TEXT_SIZE_SP = 8;
    private static final float STEP_PX = 1;

    private final float maxTextSize;

    public AutoResizeTextView(Context context) {
        this(context, null);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        maxTextSize = getTextSize();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // A view of fixed size is not measured again by itself when only its text changes
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = available(widthMeasureSpec, getCompoundPaddingLeft() + getCompoundPaddingRight());
        int height = available(heightMeasureSpec, getCompoundPaddingTop() + getCompoundPaddingBottom());
        // No fit while the width is open or before the constructor has run to its end
        if (width != Integer.MAX_VALUE && width > 0 && height > 0 && maxTextSize > 0) {
            float minSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
                    getResources().getDisplayMetrics());
            TextPaint paint = new TextPaint(getPaint());
            float size = maxTextSize;
            while (size > minSize && !fits(paint, size, width, height)) {
                size -= STEP_PX;
            }
            setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(size, minSize));
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private static int available(int measureSpec, int padding) {
        if (MeasureSpec.getMode(measureSpec) == MeasureSpec.UNSPECIFIED) {
            return Integer.MAX_VALUE;
        }
        return MeasureSpec.getSize(measureSpec) - padding;
    }

    private boolean fits(TextPaint paint, float size, int width, int height) {
        paint.setTextSize(size);
        StaticLayout layout = new StaticLayout(getText(), paint, width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
        int maxLines = getMaxLines();
        return layout.getHeight() <= height && (maxLines <= 0 || layout.getLineCount() <= maxLines);
    }
}
