/*
 * Hides the tab bar when the lock code field of the app-lock settings screen is clicked, passing
 * View.GONE to the fragment's tabActivity; this listener has no step that shows the bar again, and
 * it ignores the clicked view.
 */
package jp.co.renriza.onetimepassworda;

import android.view.View;

/**
 * Click on the lock code field of the app-lock settings screen; it asks for the tab bar to be
 * hidden (View.GONE) while the field is being edited.
 */
class SettingAppLockCodeFieldClickListener implements View.OnClickListener {

    /**
     * SettingAppLockFragment.
     */
    final SettingAppLockFragment fragment;

    /**
     * Constructor.
     * @param fragment SettingAppLockFragment
     */
    SettingAppLockCodeFieldClickListener(final SettingAppLockFragment fragment) {

        // The fragment is kept rather than its tabActivity, so the activity is looked up when each
        // click happens.
        this.fragment = fragment;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void onClick(View view) {

        // Hide the tab bar while the lock code is being typed.
        fragment.tabActivity.setTabView(View.GONE);
    }
}
