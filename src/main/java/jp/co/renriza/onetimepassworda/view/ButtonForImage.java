/*
 * Button whose background image and label are recolored by press and enabled state. The background
 * is wrapped in a StateTintDrawable, which multiplies the image by a base color, or by that color
 * darkened through gray when the button is pressed or disabled. The label gets a ColorStateList
 * built from the same three colors. Every compound drawable is forced to a 30 dp square.
 */
package jp.co.renriza.onetimepassworda.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

/** 画像背景用ボタンコンポーネントクラス。<br>
 * ボタンに指定したbackgroundの画像に対して灰色のマスクで擬似的に押下スタイルを作成する。<br>
 * また、ボタン文字列の色についても押下時に灰色の色付けを行う。
 */
public class ButtonForImage extends Button {

    /**
     * コンストラクタ。
     * 
     * @param context コンテキスト
     */
    public ButtonForImage(Context context) {
        super(context);
    }

    public ButtonForImage(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    public ButtonForImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 引数に指定されたドローアブルに対して状態に応じた色付けを行うドローアブルをセットする。
     * 
     * @param d ドローアブル
     */
    public void setBackgroundDrawable(Drawable d, int wordColor) {
        // Only the background is tinted here; unlike setBackgroundResource, this leaves the text
        // color as it was.
        StateTintDrawable newDrawable = new StateTintDrawable(d, wordColor);
        super.setBackground(newDrawable);
    }

    public void setBackgroundResource(int resid, int wordColor) {
        Drawable bg = getContext().getResources().getDrawable(resid);

        StateTintDrawable newBg = new StateTintDrawable(bg, wordColor);

        super.setBackground(newBg);

        // This goes through the overridden setTextColor, so the label follows the same state
        // colors as the background.
        setTextColor(wordColor);
    }

    @Override
    public void setTextColor(int wordColor) {
        // This drawable has no layers and is built only to reuse its color math. The first
        // matching state set wins: enabled and not pressed gives the base color, pressed gives the
        // pressed color, and disabled gives the disabled color.
        StateTintDrawable newBg = new StateTintDrawable(null, wordColor);
        ColorStateList colorStateList = new ColorStateList(
                new int[][] { new int[] { - android.R.attr.state_pressed, android.R.attr.state_enabled },
                        new int[] { android.R.attr.state_pressed },
                        new int[] { - android.R.attr.state_enabled } },
                new int[] { newBg.baseColor, newBg.getPressedColor(), newBg.getDisabledColor() });
        super.setTextColor(colorStateList);
    }

    @Override
    public void setCompoundDrawables(Drawable left, Drawable top,
            Drawable right, Drawable bottom) {
        double scale = this.getResources().getDisplayMetrics().density;
        // The size is truncated to whole pixels; for example, density 2.75 gives 82 px.
        int width = (int) (scale * 30.0);

        if (left != null) {
            left.setBounds(0, 0, width, width);
        }

        if (top != null) {
            top.setBounds(0, 0, width, width);
        }

        if (right != null) {
            right.setBounds(0, 0, width, width);
        }

        if (bottom != null) {
            bottom.setBounds(0, 0, width, width);
        }

        super.setCompoundDrawables(left, top, right, bottom);
    }

    
}
