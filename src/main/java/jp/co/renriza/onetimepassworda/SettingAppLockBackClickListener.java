package jp.co.renriza.onetimepassworda;

import android.view.View;

/**
 * Back button handler on the app-lock settings screen; it switches the tab view to index 8.
 */
class SettingAppLockBackClickListener implements View.OnClickListener {

    /**
     * SettingAppLockFragment.
     */
    final SettingAppLockFragment fragment;

    /**
     * Constructor.
     * @param fragment SettingAppLockFragment
     */
    SettingAppLockBackClickListener(final SettingAppLockFragment fragment) {

        this.fragment = fragment;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void onClick(View view) {

        // Uses the same tab index as the other back handlers.
        fragment.tabActivity.setTabView(8);
    }
}
