/*
 * Receives the result of the TS OK task. It copies the error code and serial from the intent into
 * the fragment, drops the okTask reference and sends any error to settingOkTaskError. On success
 * it clears the screen's input and extras. It then shows TsCompFragment at once if the tab
 * activity is in the foreground. Otherwise it stores TsCompFragment in the app object's intent as
 * the fragment to resume and sets both resume flags.
 */
package jp.co.renriza.onetimepassworda;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.FragmentTransaction;

import app.errors.OtpUtils;

/**
 * TS画面で使用するブロードキャストレシーバー
 */
class TsFragmentReceiver extends BroadcastReceiver {
    /**
     * フラグメント
     */
    final TsFragment fragment;

    /**
     * コンストラクタ
     * @param fragment フラグメント
     */
    TsFragmentReceiver(TsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // A missing extra gives null. OtpUtils.isEmpty then decides whether this counts as an
        // error.
        this.fragment.errorCode = intent.getStringExtra("ChangeFragmentIntentErrorCode");
        this.fragment.errorSubCode
            = intent.getStringExtra("ChangeFragmentIntentErrorSerial");

        // OK処理のタスクをクリアする
        this.fragment.okTask = null;
        // エラーコードが存在する場合はエラーアクティビティに遷移
        if (!OtpUtils.isEmpty(this.fragment.errorCode)) {
            // okTask is already cleared at this point, so the error path also leaves no task
            // reference.
            this.fragment.settingOkTaskError();
            return;
        }

        // TS画面の表示内容を削除する
        this.fragment.clearInput();
        this.fragment.clearExtras();

        // commit() after the activity has saved its state throws IllegalStateException. In the
        // background, the switch is therefore recorded under resumeFragmnetTs and done later
        // instead.
        if (this.fragment.tabActivity.isForeground()) {
            // ＜フォアグランド時＞TS完了画面を生成・表示する
            TsCompFragment tsCompFragment = new TsCompFragment();
            FragmentTransaction fTransaction = this.fragment.getFragmentManager().beginTransaction();
            fTransaction.replace(R.id.root_fragment, tsCompFragment, "tabIdTs");
            fTransaction.commit();
        } else {
            // ＜バックグランド時＞
            // インテントにレジューム対象のフラグメントのクラスを設定する
            this.fragment.tabActivity.getAppObj().getIntent().putExtra(
                "resumeFragmnetTs", TsCompFragment.class);
            // Both flags are set together with the stored fragment class.
            this.fragment.resumeFlg = true;
            this.fragment.resumeTsFlg = true;
        }
    }
}
