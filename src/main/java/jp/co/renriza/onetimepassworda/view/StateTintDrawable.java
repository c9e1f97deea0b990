/*
 * Layer drawable that tints its content by multiplying it with a color chosen from the view state.
 * It uses the base color normally, and that color darkened by gray when pressed or disabled. Built
 * without a layer, it serves only to calculate those colors.
 */
package jp.co.renriza.onetimepassworda.view;

import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

public class StateTintDrawable extends LayerDrawable {

    private boolean tintEnabled = true;
    /**
     * ButtonForImage reads this directly to build its text color list.
     */
    int baseColor;
    
    public StateTintDrawable(Drawable drawable, int baseColor) {
        // A null drawable yields an empty layer list.
        super(drawable != null ? new Drawable[] {drawable} : new Drawable[0] );
        this.baseColor = baseColor;
    }

    @Override
    protected boolean onStateChange(int[] pState) {
        if (tintEnabled) {
            boolean pressedState = false;
            boolean enableStaet = false;
            for (int i : pState) {
                if (i == android.R.attr.state_pressed) {
                    pressedState = true;
                }
                if (i == android.R.attr.state_enabled) {
                    enableStaet = true;
                }
            }

            // Mutating first keeps the filter from reaching other drawables that share this one's
            // constant state.
            this.mutate();

            // Pressed outranks disabled. A LightingColorFilter with an add of 0 scales each
            // channel by the chosen color's channel over 255.
            if (pressedState) {
                this.setColorFilter(new LightingColorFilter(getPressedColor(), 0));
            } else if (!enableStaet) {
                this.setColorFilter(new LightingColorFilter(getDisabledColor(), 0));
            } else {
                this.setColorFilter(new LightingColorFilter(getBaseColor(), 0));
            }

            invalidateSelf();
        }

        return super.onStateChange(pState);
    }

    private int multiplyColors(int color1, int color2) {
        final int alpha = Color.alpha(color1);
        // Alpha comes from color1 only. For example, 0xFF4080FF with gray, whose channels are 136,
        // gives 64*136/255 = 34, then 68 and 136, which is 0xFF224488.
        final int red = Color.red(color1) * Color.red(color2) / 255;
        final int green = Color.green(color1) * Color.green(color2) / 255;
        final int blue = Color.blue(color1) * Color.blue(color2) / 255;

        return Color.argb(alpha, red, green, blue);
    }

    public int getDisabledColor() {
        return multiplyColors(baseColor, Color.GRAY);
    }

    public int getBaseColor() {
        return baseColor;
    }

    public int getPressedColor() {
        return multiplyColors(baseColor, Color.GRAY);
    }

    /**
     * Reporting stateful makes the view pass its state changes here.
     */
    public boolean isStateful() {
        return true;
    }

}
