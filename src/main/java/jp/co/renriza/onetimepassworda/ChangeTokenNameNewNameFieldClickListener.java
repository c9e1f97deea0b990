/*
 * Hides the tab bar when the new-name field of the change-name screen is clicked, passing
 * View.GONE to the fragment's tabActivity; this listener has no step that shows the bar again, and
 * it ignores which view was clicked.
 */
package jp.co.renriza.onetimepassworda;

import android.view.View;

/**
 * Click on the new name field of the change-name screen; it asks for the tab bar to be hidden
 * (View.GONE) while the field is being edited.
 */
class ChangeTokenNameNewNameFieldClickListener implements View.OnClickListener {

    /**
     * ChangeTokenNameFragment.
     */
    final ChangeTokenNameFragment fragment;

    /**
     * Constructor.
     * @param fragment ChangeTokenNameFragment
     */
    ChangeTokenNameNewNameFieldClickListener(final ChangeTokenNameFragment fragment) {

        // The fragment is kept rather than its tabActivity, so the activity is looked up when each
        // click happens.
        this.fragment = fragment;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void onClick(View view) {

        // Hide the tab bar while the new name is being typed.
        fragment.tabActivity.setTabView(View.GONE);
    }
}
