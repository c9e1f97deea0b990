/*
 * On click, starts a SyncroTask for the sync confirmation fragment and stores it in
 * fragment.presenter. The tab activity's backKeyHandled flag blocks a repeat tap, and tab
 * switching is disabled before the task runs.
 */
package jp.co.renriza.onetimepassworda;

import android.view.View;

class SyncroConfClickListener implements View.OnClickListener {
    final SyncroConfFragment fragment;

    SyncroConfClickListener(SyncroConfFragment syncroConfFragment) {
        fragment = syncroConfFragment;
    }

    @Override
    public void onClick(View view) {
        if (fragment.tabActivity.backKeyHandled) {
            return;
        }
        fragment.tabActivity.backKeyHandled = true;
        fragment.tabActivity.setTabEnabled(false);
        fragment.presenter = new SyncroTask(fragment);
        fragment.presenter.execute();
    }
}
