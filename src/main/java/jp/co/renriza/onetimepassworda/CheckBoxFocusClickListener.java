/*
 * On a click, moves focus away from the agreement screen's ScrollView to the agreement CheckBox.
 * It first makes the scroll view non-focusable in both normal and touch mode, so it cannot take
 * focus back.
 */
package jp.co.renriza.onetimepassworda;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ScrollView;

/**
 * 同意チェック
 * フォーカス設定
 * ①スクロールビューのfocusableモードをfalseに。
 * ②同意チェックボックスのfocusableモードをtrueに。
 */
@SuppressWarnings("SpellCheckingInspection")
class CheckBoxFocusClickListener implements View.OnClickListener {
    /** スクロールビュー */
    final ScrollView svAddToken;
    /** 同意のチェックボックス */
    final CheckBox cbAddToken;

    /**
     * コンストラクタ
     */
    CheckBoxFocusClickListener(final AddTokenActivity at, final ScrollView s, final CheckBox cb) {
        this.svAddToken = s;
        this.cbAddToken = cb;
    }

    /**
     * スクロールビューからチェックボックスへフォーカスを渡す。
     */
    @Override
    public void onClick(final View v) {
        // Both focus modes are turned off so the scroll view is not chosen by the focus search.
        svAddToken.setFocusable(false);
        svAddToken.setFocusableInTouchMode(false);

        // The check box must be focusable in touch mode too, or requestFocus would not move focus
        // to it on a touch device.
        cbAddToken.setFocusable(true);
        cbAddToken.setFocusableInTouchMode(true);
        cbAddToken.requestFocus();
    }
}
