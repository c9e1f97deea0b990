/*
 * Click handler that shows the error activity's exit confirmation. It sets backKeyHandled first,
 * so further clicks are ignored while the dialog is pending.
 */
package jp.co.renriza.onetimepassworda.common;

import android.view.View;

class ErrorActivityExitListener implements View.OnClickListener {

    final ErrorActivity activity;

    ErrorActivityExitListener(ErrorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if(activity.backKeyHandled){
            return;
        }
        this.activity.backKeyHandled = true;
        this.activity.showAppExitConfirmDialog();
    }
}
