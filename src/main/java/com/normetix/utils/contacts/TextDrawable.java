/*
 * Draws a filled circle in the given colour, sized to the smaller side of its bounds, with the
 * upper-cased text centred in white. The builder only forwards the text and colour to the private
 * constructor.
 */
package com.normetix.utils.contacts;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/** A letter avatar: a coloured circle with a short text in white. */
public class TextDrawable extends Drawable {

    private final String text;
    private final Paint circle = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint letter = new Paint(Paint.ANTI_ALIAS_FLAG);

    private TextDrawable(String text, int color) {
        // Null text draws as an empty string, so draw never gets null.
        this.text = text == null ? "" : text.toUpperCase();
        circle.setColor(color);
        letter.setColor(Color.WHITE);
        letter.setTextAlign(Paint.Align.CENTER);
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Builds the avatars. */
    public static class Builder {
        public TextDrawable buildRound(String text, int color) {
            return new TextDrawable(text, color);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, circle);
        // The text size is set to the radius, so the letter scales with the avatar.
        letter.setTextSize(radius);
        // Adding −(descent+ascent)/2 to the centre lowers the baseline so the glyphs sit
        // vertically centred; with ascent −20 and descent 5, the baseline is 7.5 px below the
        // centre.
        canvas.drawText(text, bounds.exactCenterX(), bounds.exactCenterY() - (letter.descent() + letter.ascent()) / 2, letter);
    }

    @Override
    public void setAlpha(int alpha) {
        circle.setAlpha(alpha);
        letter.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // The filter tints only the circle; the white text is left as it is.
        circle.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
