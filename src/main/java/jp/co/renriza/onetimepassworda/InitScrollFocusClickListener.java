/*
 * Moves focus from the scroll view to the check box on the initial setup screen. It makes the
 * scroll view unfocusable and the check box focusable in both normal and touch mode, then requests
 * focus.
 */
package jp.co.renriza.onetimepassworda;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ScrollView;

/**
 * 初期設定画面 フォーカスクリック操作時制御
 */
class InitScrollFocusClickListener implements View.OnClickListener {

    final ScrollView scrollView;
    final CheckBox checkBox;

    /**
     * The activity argument is accepted but not kept.
     */
    InitScrollFocusClickListener(InitActivity activity, ScrollView scrollView, CheckBox checkBox) {
        this.scrollView = scrollView;
        this.checkBox = checkBox;
    }

    @Override
    public void onClick(View view) {
        // スクロールビューのフォーカスを外し、チェックボックスにフォーカスを移す
        scrollView.setFocusable(false);
        scrollView.setFocusableInTouchMode(false);
        checkBox.setFocusable(true);
        checkBox.setFocusableInTouchMode(true);
        checkBox.requestFocus();
    }
}
