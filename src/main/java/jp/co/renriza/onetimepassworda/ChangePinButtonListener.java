/*
 * Settings listener for the PIN change button; its only own behavior is newFragment returning a
 * new ChangePinFragment each call.
 */
package jp.co.renriza.onetimepassworda;

import androidx.fragment.app.Fragment;

/**
 * 設定画面の「PIN変更」ボタン押下時の処理を行うリスナークラス
 */
class ChangePinButtonListener extends SettingButtonListener {

    ChangePinButtonListener(SettingFragment fragment) {
        super(fragment);
    }

    @Override
    Fragment newFragment() {
        return new ChangePinFragment();
    }
}
