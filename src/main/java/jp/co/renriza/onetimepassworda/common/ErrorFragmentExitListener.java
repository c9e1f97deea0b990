/*
 * Click handler for an error fragment's exit control. It ignores clicks while a back action is
 * being handled. Otherwise it marks one as handled, disables the tabs and shows the tab activity's
 * exit confirmation dialog.
 */
package jp.co.renriza.onetimepassworda.common;

import android.view.View;

class ErrorFragmentExitListener implements View.OnClickListener {

    final ErrorFragment fragment;

    ErrorFragmentExitListener(ErrorFragment fragment){
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if(this.fragment.tabActivity.backKeyHandled){
            return;
        }
        this.fragment.tabActivity.backKeyHandled = true;
        this.fragment.tabActivity.setTabEnabled(false);
        this.fragment.tabActivity.showAppExitConfirmDialog();
    }
}
