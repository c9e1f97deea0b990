package jp.co.renriza.onetimepassworda;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

/**
 * 設定画面の「PIN変更」ボタン押下時の処理を行うリスナークラス
 */
class ChangePinButtonListener implements View.OnClickListener {
    /**
     * フラグメント
     */
    final SettingFragment fragment;

    /**
     * コンストラクタ
     * @param fragment フラグメント
     */
    ChangePinButtonListener(SettingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        // The guard blocks repeated taps, and the tabs are disabled while the next screen
        // replaces root_fragment.
        if (this.fragment.tabActivity.backKeyHandled) {
            return;
        }
        this.fragment.tabActivity.backKeyHandled = true;

        this.fragment.tabActivity.setTabEnabled(false);

        // PIN変更画面を生成・表示する
        Fragment newFragment = new ChangePinFragment();
        newFragment.setArguments(new Bundle());
        FragmentTransaction fTransaction
            = this.fragment.getFragmentManager().beginTransaction();
        fTransaction.replace(R.id.root_fragment, newFragment, "tabIdSetting");
        fTransaction.commit();
    }
}
