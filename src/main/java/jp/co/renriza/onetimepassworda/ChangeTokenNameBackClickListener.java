package jp.co.renriza.onetimepassworda;

import android.view.View;

/**
 * Back button handler on the change-name screen; it only switches the tab view to index 8.
 */
class ChangeTokenNameBackClickListener implements View.OnClickListener {

    /**
     * ChangeTokenNameFragment.
     */
    final ChangeTokenNameFragment fragment;

    /**
     * Constructor.
     * @param fragment ChangeTokenNameFragment
     */
    ChangeTokenNameBackClickListener(final ChangeTokenNameFragment fragment) {

        this.fragment = fragment;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void onClick(View view) {

        // Same tab index as the other back handlers, so they must change together.
        fragment.tabActivity.setTabView(8);
    }
}
