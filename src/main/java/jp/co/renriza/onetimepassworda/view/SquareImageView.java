/*
 * View that strokes two rounded rectangles of the same 252 x 57 dp size, one shifted 5 dp right
 * and 5 dp up from the other. The color comes from colorValue, or from the text_color resource.
 */
package jp.co.renriza.onetimepassworda.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import app.errors.OtpUtils;
import jp.co.renriza.onetimepassworda.R;

/** 角丸の枠を少しずらして二重に描画するコンポーネント。
 */
public class SquareImageView extends View {

    RectF bounds = new RectF();

    Paint paint = new Paint();

    /**
     * Hex color string parsed on each draw; null or empty selects text_color.
     */
    String colorValue = null;
    /**
     * コンストラクタ。
     * 
     * @param context コンテキスト
     */
    public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (OtpUtils.isEmpty(colorValue)) {
            // Color.parseColor throws IllegalArgumentException when the string is not a color it
            // accepts.
            paint.setColor(Color.parseColor(getContext().getString(R.color.text_color)));
        } else {
            paint.setColor(Color.parseColor(colorValue));
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dpToPx(1));
        paint.setAntiAlias(true);
        bounds.set(dpToPx(1), dpToPx(6), dpToPx(253), dpToPx(63));
        // The corner radius of 10 is in raw pixels, unlike the dp-converted bounds.
        canvas.drawRoundRect(bounds, 10, 10, paint);
        bounds.set(dpToPx(6), dpToPx(1), dpToPx(258), dpToPx(58));
        canvas.drawRoundRect(bounds, 10, 10, paint);
    }

    private int dpToPx(float dp) {
        // Rounds to the nearest pixel; for example, 6 dp at density 2.75 is 16.5 plus 0.5, giving
        // 17.
        return (int) (dp * getResources().getDisplayMetrics().density + .5f);
    }

}
