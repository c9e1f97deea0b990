package jp.co.renriza.onetimepassworda;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * プライバシーポリシー表示画面の終了確認ダイアログ「いいえ」押下時の処理
 * アプリを終了せず、ボタン操作を再び受け付ける。
 */
class PrivacyPolicyActivityNoClickListener implements DialogInterface.OnClickListener {

    final PrivacyPolicyActivity activity;

    final Intent intent;

    PrivacyPolicyActivityNoClickListener(PrivacyPolicyActivity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Clearing the guard lets the screen's buttons work again, since the app keeps running.
        this.activity.backKeyHandled = false;
        // The stored intent can be null; then there is no redisplay flag to clear.
        if (this.intent != null) {
            this.intent.putExtra("dispExitDialog", false);
        }
        // The activity stops holding the closed dialog.
        this.activity.exitDialog = null;
    }
}
