package jp.co.renriza.onetimepassworda;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * プライバシーポリシー表示画面の終了確認ダイアログ「はい」押下時の処理
 * 同意せずにアプリを終了する（結果コード999）。
 */
class PrivacyPolicyActivityYesClickListener implements DialogInterface.OnClickListener {

    final PrivacyPolicyActivity activity;

    final Intent intent;

    PrivacyPolicyActivityYesClickListener(PrivacyPolicyActivity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The stored intent can be null; then there is no redisplay flag to clear.
        if (this.intent != null) {
            this.intent.putExtra("dispExitDialog", false);
        }
        // The dialog reference and the redisplay flag are cleared before finishing, so the dialog
        // is not restored.
        this.activity.exitDialog = null;
        //アプリロック認証済みフラグをfalseへ戻す
        this.activity.getAppObj().setAppliLockAuth(false);
        // Result 999 tells the starting screen to end the app.
        this.activity.setResult(999);
        // The lock authentication flag is already false when result 999 is delivered.
        this.activity.finish();
    }
}
