/*
 * When the watched view loses focus, this listener gives focus to the scroll view and stops the
 * checkbox from taking focus on touch. Gaining focus does nothing.
 */
package jp.co.renriza.onetimepassworda;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ScrollView;

import jp.co.renriza.onetimepassworda.common.BaseActivity;

/**
 * フォーカスが外れたときにスクロールビューへフォーカスを移すリスナクラス
 */
class ScrollFocusChangeListener implements View.OnFocusChangeListener {
    /**
     * 画面のスクロールビュー
     */
    final ScrollView scrollView;
    /**
     * チェックボックス
     */
    final CheckBox checkBox;

    /**
     * コンストラクタ
     * @param activity 画面アクティビティ
     * @param scrollView スクロールビュー
     * @param checkBox チェックボックス
     */
    ScrollFocusChangeListener(BaseActivity activity, ScrollView scrollView, CheckBox checkBox) {
        // Only the scroll view and the checkbox are kept; the activity argument is not stored.
        this.scrollView = scrollView;
        this.checkBox = checkBox;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (!hasFocus) {
            // requestFocus fails on a view that is not focusable in the current mode, so both
            // focusable flags are set before it.
            this.scrollView.setFocusable(true);
            this.scrollView.setFocusableInTouchMode(true);
            this.scrollView.requestFocus();
            // With touch-mode focusability off, a tap on the checkbox toggles it instead of first
            // moving focus to it.
            this.checkBox.setFocusableInTouchMode(false);
        }
    }
}
