/*
 * Handles a button of the no-biometrics dialog by clearing the activity's backKeyHandled busy flag
 * and removing the showNoBiometricsDialog extra from the app object's shared intent.
 */
package jp.co.renriza.onetimepassworda;

import android.content.DialogInterface;

class NoBiometricsDialogClickListener implements DialogInterface.OnClickListener {
    final InputPinActivity activity;

    NoBiometricsDialogClickListener(InputPinActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.activity.backKeyHandled = false;
        this.activity.getAppObj().getIntent().removeExtra("showNoBiometricsDialog");
    }
}
