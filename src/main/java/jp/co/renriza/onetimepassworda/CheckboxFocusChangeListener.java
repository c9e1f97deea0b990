package jp.co.renriza.onetimepassworda;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ScrollView;

/**
 * 初期設定画面 フォーカスが外れたときにスクロールビューへフォーカスを移すリスナクラス
 */
class CheckboxFocusChangeListener implements View.OnFocusChangeListener {

    final ScrollView scrollView;
    final CheckBox checkBox;

    CheckboxFocusChangeListener(InitActivity activity, ScrollView scrollView, CheckBox checkBox) {
        this.scrollView = scrollView;
        this.checkBox = checkBox;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Only losing focus is handled: focus moves to the scroll view, and the checkbox stops
        // taking focus on touch until the click listener enables it again.
        if (!hasFocus) {
            scrollView.setFocusable(true);
            scrollView.setFocusableInTouchMode(true);
            scrollView.requestFocus();
            checkBox.setFocusableInTouchMode(false);
        }
    }
}
