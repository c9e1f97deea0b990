/*
 * Reads the same extras that TsWaitErrorRunnable broadcasts. It stores the result code and detail
 * on the fragment, clears pollingTask and sends any non-empty code to settingUpdateTaskError. On
 * success it shows a fresh TsFragment tagged tabIdTs if the tab activity is in the foreground.
 * Otherwise it records TsFragment as the class to resume and sets both resume flags.
 */
package jp.co.renriza.onetimepassworda;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.FragmentTransaction;

import app.errors.OtpUtils;

/**
 * TS完了待ち画面で使用するブロードキャストレシーバー
 */
class TsWaitFragmentReceiver extends BroadcastReceiver {
    /**
     * フラグメント
     */
    final TsWaitFragment fragment;

    /**
     * コンストラクタ
     * @param fragment フラグメント
     */
    TsWaitFragmentReceiver(TsWaitFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // 結果コード/サブコードを保持する
        this.fragment.resultCode = intent.getStringExtra("ChangeFragmentIntentErrorCode");
        this.fragment.resultDetail
            = intent.getStringExtra("ChangeFragmentIntentErrorSerial");

        // pollingTask is cleared before the error check, so both outcomes drop the reference to
        // the finished task.
        this.fragment.pollingTask = null;

        // 結果コードが存在する場合はエラーアクティビティに遷移
        if (!OtpUtils.isEmpty(this.fragment.resultCode)) {
            this.fragment.settingUpdateTaskError();
            return;
        }

        // A transaction committed after the activity has saved its state throws
        // IllegalStateException. In the background, the TsFragment switch is therefore stored
        // under resumeFragmnetTs instead of being committed now.
        if (this.fragment.tabActivity.isForeground()) {
            // ＜フォアグランド時＞TS画面を生成・表示する
            TsFragment newFragment = new TsFragment();
            FragmentTransaction fTransaction = this.fragment.getFragmentManager().beginTransaction();
            fTransaction.replace(R.id.root_fragment, newFragment, "tabIdTs");
            fTransaction.commit();
        } else {
            // ＜バックグランド時＞
            // インテントにレジューム対象のフラグメントのクラスを設定する
            this.fragment.tabActivity.getAppObj().getIntent().putExtra(
                "resumeFragmnetTs", TsFragment.class);
            this.fragment.resumeFlg = true;
            this.fragment.resumeTsFlg = true;
        }
    }
}
