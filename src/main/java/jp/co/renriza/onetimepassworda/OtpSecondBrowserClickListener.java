package jp.co.renriza.onetimepassworda;

import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.renriza.onetimepassworda.common.OtpException;

class OtpSecondBrowserClickListener implements View.OnClickListener {

    /**
     * OtpFragment.
     */
    final OtpFragment fragment;

    /**
     * ブラウザ起動フラグ.
     */
    final String flag;

    /**
     * 遷移先URL.
     */
    final String url;

    /**
     * Constructor.
     * @param fragment OtpFragment
     * @param flag String
     * @param url String
     */
    OtpSecondBrowserClickListener(final OtpFragment fragment,
            final String flag, final String url) {

        this.fragment = fragment;
        this.flag = flag;
        this.url = url;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void onClick(final View view) {

        if (fragment.tabActivity.backKeyHandled) {

            return;
        }
        fragment.tabActivity.backKeyHandled = true;
        fragment.tabActivity.setTabEnabled(false);

        String otpValue = "";
        // Only a flag of exactly "1" appends the code; any other value, including null, opens the
        // URL as is. For example, a URL U and a displayed code 654321 open U followed directly by
        // 654321.
        if ("1".equals(this.flag)) {

            final TextView otpCode = (TextView) fragment.tabActivity
                    .findViewById(R.id.S10_tv_otp_code);
            otpValue = otpCode.getText().toString();
        }
        try {

            fragment.openBrowser(this.url + otpValue);
        } catch (OtpException e) {

            final ArrayList messageList = new ArrayList();
            // The detail code is built from A999, 03 and 12, and the final 12 marks this second
            // button. The first button uses 11.
            messageList.add(
                    fragment.getErrorDetailCode(
                    "A999", "03", "12"));
            fragment.showErrorActivity(
                R.string.SEH_ET6_A999, messageList,
                false, false,
                true,
                true);
            return;
        }
    }
}
