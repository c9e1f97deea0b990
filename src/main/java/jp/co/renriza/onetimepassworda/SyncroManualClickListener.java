package jp.co.renriza.onetimepassworda;

import android.view.View;

import java.util.ArrayList;

import jp.co.renriza.onetimepassworda.common.BaseFragment;
import jp.co.renriza.onetimepassworda.common.OtpException;
import support.text.format.util.MessageUtils;

class SyncroManualClickListener implements View.OnClickListener {

    /**
     * The screen.
     */
    final BaseFragment fragment;

    /**
     * Constructor.
     * @param fragment the screen
     */
    SyncroManualClickListener(final BaseFragment fragment) {

        this.fragment = fragment;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void onClick(final View view) {

        // If another guarded action already holds the flag, the tap is ignored.
        if (fragment.tabActivity.backKeyHandled) {

            return;
        }
        fragment.tabActivity.backKeyHandled = true;
        fragment.tabActivity.setTabEnabled(false);

        final String url = fragment.getString(R.string.MANUAL_URL_S50);
        try {

            fragment.openBrowser(url);
        } catch (OtpException e) {

            // The list from MessageUtils.newList carries one detail code, built from A999, 99 and
            // 66, for this manual-link failure.
            final ArrayList messageList = MessageUtils.newList();
            messageList.add(
                    fragment.getErrorDetailCode(
                    "A999", "99", "66"));
            fragment.showErrorActivity(
                R.string.SEH_ET6_A999, messageList,
                false, false,
                true,
                true);
            return;
        }
    }
}
