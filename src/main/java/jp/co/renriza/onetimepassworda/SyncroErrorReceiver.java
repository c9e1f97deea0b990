/*
 * Receives the sync result broadcast and routes the UI. A non-empty error code sends the user to
 * the error screen; otherwise the completion fragment is shown. The codes from the intent are
 * copied into the fragment before the check, overwriting any earlier values.
 */
package jp.co.renriza.onetimepassworda;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.FragmentTransaction;

import app.errors.OtpUtils;

class SyncroErrorReceiver extends BroadcastReceiver {
    final SyncroConfFragment fragment;

    SyncroErrorReceiver(SyncroConfFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        fragment.errorCode = intent.getStringExtra("ChangeFragmentIntentErrorCode");
        fragment.errorSubCode = intent.getStringExtra(
                "ChangeFragmentIntentErrorSerial");
        //エラー時の処理
        if (!OtpUtils.isEmpty(fragment.errorCode)) {
            // presenter is cleared here only on the error path.
            fragment.presenter = null;
            fragment.transErrorActivityFromErrorCode();
            return;
        }
        //syncro実行完了画面遷移
        if (fragment.tabActivity.isForeground()) {
            SyncroConfFragment.CompleteSyncroFragment newFragment
                    = new SyncroConfFragment.CompleteSyncroFragment();
            FragmentTransaction fragmentTransaction = fragment.getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.root_fragment, newFragment, "tabIdSetting");
            fragmentTransaction.commit();
        } else {
            // When the activity is in the background, the completion fragment class is stored on
            // the app object's intent under resumeFragmnetSetting, and both resume flags are
            // raised instead of changing fragments.
            fragment.tabActivity.getAppObj().getIntent().putExtra(
                    "resumeFragmnetSetting", SyncroConfFragment.CompleteSyncroFragment.class);
            fragment.resumeFlg = true;
            fragment.resumeSettingFlg = true;
        }
    }
}
