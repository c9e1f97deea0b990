package jp.co.renriza.onetimepassworda;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

class ChangeTokenNameEditorActionListener
        implements TextView.OnEditorActionListener {

    /**
     * ChangeTokenNameFragment.
     */
    final ChangeTokenNameFragment fragment;

    /**
     * LinearLayout.
     */
    final LinearLayout layout;

    /**
     * Constructor.
     * @param fragment ChangeTokenNameFragment
     * @param layout LinearLayout
     */
    ChangeTokenNameEditorActionListener(final ChangeTokenNameFragment fragment,
            final LinearLayout layout) {

        this.fragment = fragment;
        this.layout = layout;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public boolean onEditorAction(
            final TextView editText, final int action, final KeyEvent event) {

        final boolean ret;
        if (action == EditorInfo.IME_ACTION_DONE) {

            // A Done press that arrives while the flag is set is still consumed (returns true),
            // but it starts no second run.
            if (fragment.tabActivity.backKeyHandled) {

                return true;
            }
            fragment.tabActivity.backKeyHandled = true;
            fragment.tabActivity.setTabEnabled(false);

            fragment.tabActivity.closeSoftKeyboad();
            this.layout.requestFocus();
            // The handler returns whatever processRun reports.
            ret = fragment.processRun(fragment.rootView);
        } else {

            ret = false;
        }
        return ret;
    }
}
