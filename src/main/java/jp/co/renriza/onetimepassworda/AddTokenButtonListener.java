/*
 * Settings listener for the add-token button, whose only own behavior is that newFragment returns
 * a fresh AddTokenFragment.
 */
package jp.co.renriza.onetimepassworda;

import androidx.fragment.app.Fragment;

/**
 * 設定画面の「トークン追加」ボタン押下時の処理を行うリスナークラス
 */
class AddTokenButtonListener extends SettingButtonListener {

    AddTokenButtonListener(SettingFragment fragment) {
        super(fragment);
    }

    @Override
    Fragment newFragment() {
        return new AddTokenFragment();
    }
}
