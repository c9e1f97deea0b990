/*
 * Runs once after layout to set a button's left padding so its text sits roughly centered, then
 * unregisters itself; the fragment argument is not stored.
 */
package jp.co.renriza.onetimepassworda;

import android.graphics.Rect;
import android.view.ViewTreeObserver;

import jp.co.renriza.onetimepassworda.view.ButtonForImage;

/**
 *
 * < TS確認画面 > ボタン文字列の位置に合わせて左パディングを設定するレイアウトリスナクラス
 */
class ButtonPaddingLayoutListener2 implements ViewTreeObserver.OnGlobalLayoutListener {
	/*
	 * 対象のボタン
	 */
	final ButtonForImage image;

	ButtonPaddingLayoutListener2(TsWaitFragment fragment, ButtonForImage image) {
		this.image = image;
	}

	/**
	 * レイアウト完了時にpadding値を変更
	 */
	@Override
    public void onGlobalLayout() {
        Rect bounds = new Rect();
        image.getLineBounds(0, bounds);

        // Estimates text width as the first line's left edge plus text size times character count.
        // For example, left 10, size 20 and 4 characters give 90; a measured width of 200 then
        // gives a left padding of (200-90)/2 = 55, and text wider than the button gives a negative
        // value.
        int width = bounds.left + (int) (image.getTextSize() * image.getText().length());
        int left = image.getMeasuredWidth() - width;

        image.setPadding(left / 2, image.getPaddingTop(),
        		image.getPaddingRight(), image.getPaddingBottom());

        // 一度実行したらリスナは削除
        image.getViewTreeObserver().removeGlobalOnLayoutListener(this);
    }
}
