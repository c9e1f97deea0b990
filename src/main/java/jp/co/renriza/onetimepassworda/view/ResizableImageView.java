/*
 * Image view that fills the width it is offered and derives its height from the drawable's aspect
 * ratio.
 */
package jp.co.renriza.onetimepassworda.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * リソースイメージ利用のベースのImageViewの場合、<br>
 * デバイスよる解像度の違いから画像の表示が変わり<br>
 * 適切なサイズで表示されない。<br>
 * java上から利用サイズを取得することが出来る為、その取得した長さに合わせてサイズ変更する。
 */
public class ResizableImageView extends ImageView {

    public ResizableImageView(Context context) {
        super(context);
    }

    public ResizableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ResizableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        Drawable d = getDrawable();
        if (d == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // The spec size is taken whatever its mode.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int drawableWidth = d.getIntrinsicWidth();
        // Drawables without an intrinsic size, such as color drawables that report -1, fall back
        // to normal measuring.
        if (drawableWidth <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // Multiplying before dividing keeps precision; for example, a 200 x 100 image in 1080 px
        // gets 100 * 1080 / 200 = 540.
        setMeasuredDimension(width, d.getIntrinsicHeight() * width / drawableWidth);
    }

}
