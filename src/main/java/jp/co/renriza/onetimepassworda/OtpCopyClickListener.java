package jp.co.renriza.onetimepassworda;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

class OtpCopyClickListener implements View.OnClickListener {

    /**
     * OtpFragment.
     */
    final OtpFragment fragment;

    /**
     * Constructor.
     * @param fragment OtpFragment
     */
    OtpCopyClickListener(final OtpFragment fragment) {

        this.fragment = fragment;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void onClick(final View view) {

        // The code is read from the view at tap time, so the copied value is whatever the view is
        // displaying at that moment.
        final TextView otp = (TextView) fragment.tabActivity.findViewById(
                R.id.S10_tv_otp_code);

        final ClipboardManager clip = (ClipboardManager) fragment.tabActivity
                .getApplication().getSystemService("clipboard");
        // The clip carries an empty label and the code as plain text.
        final ClipData clipData = ClipData.newPlainText("",
                otp.getText().toString());
        clip.setPrimaryClip(clipData);
        if (fragment.popupEnabled) {

            Toast.makeText(fragment.tabActivity,
                    fragment.getString(R.string.FORMS10_COPY_MSG),
                    Toast.LENGTH_SHORT).show();
            fragment.startupCopiedMultiplePopupInvalidationHandler();
        }
    }
}
