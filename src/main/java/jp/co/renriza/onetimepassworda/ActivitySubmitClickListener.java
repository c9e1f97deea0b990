package jp.co.renriza.onetimepassworda;

import android.view.View;

/**
 * 「登録」ボタン押下時にカスタム名変更を実行するリスナークラス (ChangeTokenNameActivity)
 */
class ActivitySubmitClickListener implements View.OnClickListener {

    /**
     * ChangeTokenNameActivity.
     */
    final ChangeTokenNameActivity activity;

    /**
     * Constructor.
     * @param activity ChangeTokenNameActivity
     */
    ActivitySubmitClickListener(final ChangeTokenNameActivity activity) {
        this.activity = activity;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void onClick(final View view) {

        // The backKeyHandled guard stops double submits until something resets it.
        if (activity.backKeyHandled) {

            return;
        }
        // The flag is set before processRun. ActivityEditorActionListener sets the same flag, so
        // the button and DONE together submit only once.
        activity.backKeyHandled = true;
        // processRun hides the keyboard and moves the focus itself.
        activity.processRun();
    }
}
