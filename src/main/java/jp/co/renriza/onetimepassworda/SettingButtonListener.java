package jp.co.renriza.onetimepassworda;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

/**
 * 設定画面のボタン押下時に次の画面を表示するリスナーの基底クラス
 */
abstract class SettingButtonListener implements View.OnClickListener {
    /**
     * フラグメント
     */
    final SettingFragment fragment;

    /**
     * コンストラクタ
     * @param fragment フラグメント
     */
    SettingButtonListener(SettingFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * @return 表示する画面
     */
    abstract Fragment newFragment();

    @Override
    public void onClick(View view) {
        // The guard blocks repeated taps, and the tabs are disabled while the next screen
        // replaces root_fragment.
        if (this.fragment.tabActivity.backKeyHandled) {
            return;
        }
        this.fragment.tabActivity.backKeyHandled = true;

        this.fragment.tabActivity.setTabEnabled(false);

        // 次の画面を生成・表示する
        Fragment newFragment = newFragment();
        newFragment.setArguments(new Bundle());
        FragmentTransaction fTransaction
            = this.fragment.getFragmentManager().beginTransaction();
        fTransaction.replace(R.id.root_fragment, newFragment, "tabIdSetting");
        fTransaction.commit();
    }
}
