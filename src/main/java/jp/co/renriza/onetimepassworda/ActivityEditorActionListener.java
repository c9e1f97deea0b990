package jp.co.renriza.onetimepassworda;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/**
 * On the DONE action of the custom name screen (activity), the name change is submitted, like the
 * submit button.
 */
class ActivityEditorActionListener implements TextView.OnEditorActionListener {

    /**
     * ChangeTokenNameActivity.
     */
    final ChangeTokenNameActivity activity;

    /**
     * Constructor.
     * @param activity ChangeTokenNameActivity
     */
    ActivityEditorActionListener(final ChangeTokenNameActivity activity) {
        this.activity = activity;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public boolean onEditorAction(
            final TextView editText, final int action, final KeyEvent event) {

        final boolean ret;
        if (action == EditorInfo.IME_ACTION_DONE) {

            // backKeyHandled guards against double submits.
            if (activity.backKeyHandled) {

                // A repeated DONE is still reported as handled, so the keyboard does not fall back
                // to its default action.
                return true;
            }
            activity.backKeyHandled = true;
            // processRun hides the keyboard and moves the focus itself.
            ret = activity.processRun();
        } else {

            // Other actions return false and are left to the default handling.
            ret = false;
        }
        return ret;
    }
}
