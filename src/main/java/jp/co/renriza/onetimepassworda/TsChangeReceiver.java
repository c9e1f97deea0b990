/*
 * Copies a broadcast's error code, error serial and "IsCancelToUpdate" flag into the TsFragment
 * and clears its cancelTask. A non-empty error code goes to settingUpdateTaskError. Otherwise,
 * input and extras are cleared, and a fresh TsFragment replaces the current one if the tab
 * activity is in the foreground. If it is not in the foreground, the swap is deferred: resume
 * flags and a "resumeFragmnetTs" extra are recorded instead.
 */
package jp.co.renriza.onetimepassworda;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.errors.OtpUtils;

class TsChangeReceiver extends BroadcastReceiver {
    final TsFragment fragment;

    TsChangeReceiver(TsFragment tsFragment) {
        this.fragment = tsFragment;
    }

    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        this.fragment.errorCode = intent.getStringExtra("ChangeFragmentIntentErrorCode");
        this.fragment.errorSubCode = intent.getStringExtra("ChangeFragmentIntentErrorSerial");
        // A missing extra counts as false.
        this.fragment.inTsWaitFragment = intent.getBooleanExtra("IsCancelToUpdate", false);
        this.fragment.cancelTask = null;
        if (!OtpUtils.isEmpty(this.fragment.errorCode)) {
            this.fragment.settingUpdateTaskError();
            return;
        }
        this.fragment.clearInput();
        this.fragment.clearExtras();
        if (this.fragment.tabActivity.isForeground()) {
            TsFragment tsFragment = new TsFragment();
            androidx.fragment.app.FragmentTransaction transaction = this.fragment.getFragmentManager().beginTransaction();
            transaction.replace(R.id.root_fragment, tsFragment, "tabIdTs");
            transaction.commit();
            return;
        }
        this.fragment.tabActivity.getAppObj().getIntent().putExtra("resumeFragmnetTs", TsFragment.class);
        this.fragment.resumeFlg = true;
        this.fragment.resumeTsFlg = true;
    }
}
