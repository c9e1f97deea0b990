package jp.co.renriza.onetimepassworda;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import jp.co.renriza.onetimepassworda.common.BaseFragment;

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
        // newFragment() runs before the guard check, so a blocked tap still creates an instance
        // that is then discarded.
        show(this.fragment, newFragment());
    }

    /**
     * 設定タブに次の画面を表示する
     * @param from 表示中の画面
     * @param newFragment 次の画面
     */
    static void show(BaseFragment from, Fragment newFragment) {
        // The guard blocks repeated taps, and the tabs are disabled while the next screen
        // replaces root_fragment.
        if (from.tabActivity.backKeyHandled) {
            return;
        }
        from.tabActivity.backKeyHandled = true;

        from.tabActivity.setTabEnabled(false);

        // 次の画面を生成・表示する
        newFragment.setArguments(new Bundle());
        FragmentTransaction fTransaction
            = from.getFragmentManager().beginTransaction();
        // Every setting screen uses the tag tabIdSetting in root_fragment and replaces the one
        // currently shown.
        fTransaction.replace(R.id.root_fragment, newFragment, "tabIdSetting");
        // commit schedules the transaction, which runs later on the main thread rather than at
        // once.
        fTransaction.commit();
    }
}
