package jp.co.renriza.onetimepassworda;

import android.view.View;

/**
 * Home button handler on the app-lock settings screen; it goes to tab index 8, the same as back.
 */
class SettingAppLockHomeClickListener implements View.OnClickListener {

    /**
     * SettingAppLockFragment.
     */
    final SettingAppLockFragment fragment;

    /**
     * Constructor.
     * @param fragment SettingAppLockFragment
     */
    SettingAppLockHomeClickListener(final SettingAppLockFragment fragment) {

        this.fragment = fragment;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void onClick(View view) {

        // Same target as the back handlers.
        fragment.tabActivity.setTabView(8);
    }
}
