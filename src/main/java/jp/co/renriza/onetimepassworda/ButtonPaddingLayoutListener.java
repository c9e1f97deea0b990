/*
 * Centres a ButtonForImage's label horizontally by setting its left padding once the first layout
 * pass has given the button a measured width. The listener removes itself after one run, so the
 * padding is computed a single time.
 */
package jp.co.renriza.onetimepassworda;

import android.graphics.Rect;
import android.view.ViewTreeObserver;

import jp.co.renriza.onetimepassworda.view.ButtonForImage;

/**
 * ボタン文字列の表示位置調整用のリスナクラス
 */
@SuppressWarnings("SpellCheckingInspection")
class ButtonPaddingLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    /** ボタン・イメージ */
    final ButtonForImage bFI;

    /**
     * コンストラクタ
     *
     */
    ButtonPaddingLayoutListener(final TsFragment tFrag, final ButtonForImage bitmapButton) {
        this.bFI = bitmapButton;
    }

    /**
     * 左パディング調整処理
     */
    @Override
    public void onGlobalLayout() {
        // getLineBounds fills this rectangle with the first text line's bounds; only its left edge
        // is used.
        final Rect textBounds = new Rect();
        // 文字列描画領域の左端座標取得
        bFI.getLineBounds(0, textBounds);
        // 文字列描画領域の幅計算
        final float textWidth = bFI.getTextSize() * bFI.getText().length();
        // padding計算
        final int padding = (bFI.getMeasuredWidth() - (textBounds.left + (int) textWidth)) / 2;
        // Example: width 300, left edge 10, text size 40 with 3 characters gives (300 − (10 +
        // 120)) / 2 = 85. Text wider than the button yields a negative value.
        bFI.setPadding(padding, bFI.getPaddingTop(), bFI.getPaddingRight(), bFI.getPaddingBottom());
        // リスナ開放
        bFI.getViewTreeObserver().removeGlobalOnLayoutListener(this);
    }
}
