/*
 * Opens the sync settings screen. After the backKeyHandled guard and disabling tabs, it replaces
 * the root fragment with a new SyncroConfFragment tagged tabIdSetting.
 */
package jp.co.renriza.onetimepassworda;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

/**
 * 設定画面の「同期設定」ボタン押下時の処理を行うリスナークラス
 */
class SettingSyncroClickListener implements View.OnClickListener {
    /**
     * フラグメント
     */
    final SettingFragment fragment;

    /**
     * コンストラクタ
     * @param fragment フラグメント
     */
    SettingSyncroClickListener(SettingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        if (this.fragment.tabActivity.backKeyHandled) {
            return;
        }
        // The flag is set before the transaction, so a repeated tap cannot commit a second
        // replacement.
        this.fragment.tabActivity.backKeyHandled = true;

        this.fragment.tabActivity.setTabEnabled(false);
        // フラグメント遷移
        Fragment newFragment = new SyncroConfFragment();
        newFragment.setArguments(new Bundle());
        FragmentTransaction fTransaction
            = this.fragment.getFragmentManager().beginTransaction();
        // tabIdSetting is the tag every settings-tab listener here uses for its screen.
        fTransaction.replace(
            R.id.root_fragment, newFragment, "tabIdSetting");
        fTransaction.commit();
    }
}
