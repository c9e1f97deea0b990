/*
 * Handles the soft-token change result broadcast and copies the status and detail codes into the
 * fragment, then clears the pending task. On success it renames the soft-token tab and moves to
 * the waiting screen, passing tsChangedFlg along in a bundle. On failure it calls
 * settingTaskError.
 */
package jp.co.renriza.onetimepassworda;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import app.errors.OtpUtils;

/**
 * ソフトトークンの値切替情報の受信イベント
 */
class TsStartChangeReceiver extends BroadcastReceiver{

    final TsStartFragment fragment;

    TsStartChangeReceiver(TsStartFragment fragment) {
        this.fragment = fragment;
    }

    // ソフトトークンの値切替情報の受信イベント
    @Override
    public void onReceive(Context context, Intent intent) {
        // ソフトトークンの変更結果の取得
        fragment.statusCode = intent.getStringExtra(
                "ChangeFragmentIntentErrorCode");
        fragment.detailCode = intent.getStringExtra(
                "ChangeFragmentIntentErrorSerial");

        // The task is cleared before branching, so the reference is dropped on both success and
        // failure.
        fragment.pendingTask = null;
        // ソフトトークンの変更に失敗した場合のエラー処理
        if (OtpUtils.isEmpty(fragment.statusCode)) {

            fragment.tabActivity.changetTsTabName();

            Bundle arguments = new Bundle();
            boolean tsChangedFlg = intent.getBooleanExtra(
                    "tsChangedFlg", false);
            // The flag defaults to false when the extra is missing from the broadcast.
            arguments.putBoolean("tsChangedFlg", tsChangedFlg);

            // In the background no transaction is committed. TsWaitFragment and the same argument
            // bundle are stored in the app intent under resumeFragmnetTs and bundleNameTsWait, and
            // both resume flags are set.
            if (fragment.tabActivity.isForeground()) {
                // ソフトトークン（待機）
                TsWaitFragment tsWaitFragment = new TsWaitFragment();
                tsWaitFragment.setArguments(arguments);
                FragmentTransaction transaction_ts
                        = fragment.getFragmentManager().beginTransaction();
                transaction_ts.replace(R.id.root_fragment, tsWaitFragment, "tabIdTs");
                transaction_ts.commit();
            } else {
                // タブ遷移先フラグメント指定
                Intent appIntent = fragment.tabActivity.getAppObj().getIntent();
                // ソフトトークン間で画面を遷移させる(値切替⇛待機)
                appIntent.putExtra(
                        "resumeFragmnetTs", TsWaitFragment.class);
                appIntent.putExtra("bundleNameTsWait", arguments);
                fragment.resumeFlg = true;
                fragment.resumeTsFlg = true;
            }
        } else {
            fragment.settingTaskError();
        }
    }
}
