/*
 * Starts the soft-token complete update when the button is tapped. Taps are ignored while the
 * repeated-tap flag is set, and the tabs are disabled first.
 */
package jp.co.renriza.onetimepassworda;

import android.view.View;

/**
 * ソフトトークンコンプリート画面　ボタン操作時制御
 */
class TsCompClickListener implements View.OnClickListener {

    final TsCompFragment fragment;

    TsCompClickListener(TsCompFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(final View view) {

        //ボタン連打抑止フラグ
        if (fragment.tabActivity.backKeyHandled) {
            return;
        }

        fragment.tabActivity.backKeyHandled = true;
        fragment.tabActivity.setTabEnabled(false);

        // APIの実行
        fragment.activeTask = new TsCompUpdateTask(fragment);
        fragment.activeTask.execute();
    }
}
