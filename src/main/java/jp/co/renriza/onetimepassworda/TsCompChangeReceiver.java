/*
 * Receives the soft-token complete result broadcast and copies the result code and detail into the
 * fragment. It then drops the active task and either reports an error or moves to the top
 * soft-token screen.
 */
package jp.co.renriza.onetimepassworda;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.FragmentTransaction;

import app.errors.OtpUtils;

class TsCompChangeReceiver extends BroadcastReceiver {

    final TsCompFragment fragment;

    TsCompChangeReceiver(TsCompFragment fragment) {
        this.fragment = fragment;
    }

    // コンプリート結果の受信イベント
    @Override
    public void onReceive(Context context, Intent intent) {
        // コンプリート結果の取得
        fragment.resultCode = intent.getStringExtra(
                "ChangeFragmentIntentErrorCode");
        fragment.resultDetail = intent.getStringExtra(
                "ChangeFragmentIntentErrorSerial");

        // コンプリートに失敗した場合のエラー処理
        fragment.activeTask = null;
        // A non-empty result code means failure; settingUpdateTaskError handles it, and no screen
        // change happens.
        if (!OtpUtils.isEmpty(fragment.resultCode)) {
            fragment.settingUpdateTaskError();
            return;
        }

        // In the background no transaction is committed. Instead the TsFragment class is stored in
        // the app intent under resumeFragmnetTs, and both resume flags are set.
        if (fragment.tabActivity.isForeground()) {
            // main(トップ画面) Fragmentのインスタンスを生成する
            // 開始画面に遷移
            TsFragment tsFragment = new TsFragment();
            FragmentTransaction transaction = fragment.getFragmentManager().beginTransaction();
            transaction.replace(R.id.root_fragment, tsFragment, "tabIdTs");
            transaction.commit();

        } else {

            // タブ遷移先フラグメント指定
            fragment.tabActivity.getAppObj()
                    .getIntent()
                    .putExtra("resumeFragmnetTs", TsFragment.class);

            fragment.resumeFlg = true;
            fragment.resumeTsFlg = true;
        }
    }
}
