package jp.co.renriza.onetimepassworda;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.errors.OtpUtils;

class AddTokenReceiver extends BroadcastReceiver {

    /**
     * AddTokenFragment.
     */
    final AddTokenFragment fragment;

    /**
     * Constructor.
     * @param fragment AddTokenFragment
     */
    AddTokenReceiver(final AddTokenFragment fragment) {

        this.fragment = fragment;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {

        // Both extras are stored on the fragment before any branching. A result code that
        // OtpUtils.isEmpty reports as non-empty means the work failed.
        fragment.resultCode = intent
                .getStringExtra("ChangeFragmentIntentErrorCode");
        fragment.resultDetail = intent
                .getStringExtra("ChangeFragmentIntentErrorSerial");

        if (!OtpUtils.isEmpty(fragment.resultCode)) {

            // エラーが発生した場合
            fragment.settingTaskError();
            return;
        }

        final Intent nextActivity =
                new Intent(fragment.tabActivity,
                AddTokenActivity.AddTokenCompActivity.class);
        fragment.tabActivity.getAppObj().setIntent(nextActivity);
        // When the activity is not in the foreground, the screen change is deferred by setting
        // finishOnResumeFlg. The completion intent has already been stored on the app object just
        // above.
        if (fragment.tabActivity.isForeground()) {

            fragment.startActivity(nextActivity);
            fragment.tabActivity.finish();
        } else {

            fragment.finishOnResumeFlg = true;
        }
    }
}
