/*
 * Opens the PIN auto-input settings screen if authentication type "01" is available. Availability
 * is checked by passing a one-item list to DialogUtils.getAvailableOptions and testing whether
 * "01" comes back. If it does, the root fragment is replaced by SettingPinAutoInputFragment tagged
 * tabIdSetting. Otherwise a no-authentication dialog is shown.
 */
package jp.co.renriza.onetimepassworda;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

import app.errors.DialogUtils;

/**
 * 設定画面のPIN自動入力設定ボタン押下時の処理を行うリスナークラス
 */
class SettingPinAuthClickListener implements View.OnClickListener {
    /**
     * フラグメント
     */
    final SettingFragment fragment;

    /**
     * コンストラクタ
     * @param fragment フラグメント
     */
    SettingPinAuthClickListener(SettingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        if (this.fragment.tabActivity.backKeyHandled) {
            return;
        }
        // The flag is set and tabs are disabled in both branches below. Neither is restored in
        // this listener.
        this.fragment.tabActivity.backKeyHandled = true;

        this.fragment.tabActivity.setTabEnabled(false);

        // 現在の設定画面の表示内容を削除する
        this.fragment.clearExtras();

        // 認証種別"01"が利用可能か判定する
        ArrayList<String> authList = new ArrayList<>();
        authList.add("01");
        boolean isAvailable = DialogUtils.getAvailableOptions(
            this.fragment.getContext(), authList, true).contains("01");

        // The result is true only when "01" is in the list returned for the requested types.
        if (isAvailable) {
            // PIN自動入力画面を生成・表示する
            Fragment newFragment = new SettingPinAutoInputFragment();
            newFragment.setArguments(new Bundle());
            FragmentTransaction fTransaction
                = this.fragment.getFragmentManager().beginTransaction();
            fTransaction.replace(R.id.root_fragment, newFragment, "tabIdSetting");
            fTransaction.commit();
        } else {
            // ＜認証なしの場合＞
            // 認証手段がない旨のダイアログを表示する
            this.fragment.showNoAuthenticationDialog();
        }
    }
}
