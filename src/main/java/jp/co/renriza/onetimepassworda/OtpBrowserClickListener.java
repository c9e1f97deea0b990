/*
 * Opens a browser at urlPrefix when its view is clicked on the OTP screen. In mode "1", the code
 * currently shown in S10_tv_otp_code is appended. For example, the prefix "...?otp=" with the
 * shown code 123456 yields "...?otp=123456". Any other mode, including null, uses the prefix
 * alone.
 */
package jp.co.renriza.onetimepassworda;

import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.renriza.onetimepassworda.common.OtpException;

/**
 * [画面]OTPコード参照
 * 押下時にブラウザを開く
 */
class OtpBrowserClickListener implements View.OnClickListener {
    final OtpFragment fragment;
    final String mode;
    final String urlPrefix;

    OtpBrowserClickListener(OtpFragment otpFragment, String inputMode, String inputUrlPrefix) {
        fragment = otpFragment;
        mode = inputMode;
        urlPrefix = inputUrlPrefix;
    }

    @Override
    public void onClick(View view) {
        if (fragment.tabActivity.backKeyHandled) {
            return;
        }
        // This double-tap guard is shared with the other listeners on the tab activity. Tabs stay
        // disabled after this listener runs.
        fragment.tabActivity.backKeyHandled = true;
        fragment.tabActivity.setTabEnabled(false);
        //モードが"1"の場合は表示中のOTPコードをURLに付加する
        String otp = "";
        if ("1".equals(mode)) {
            otp = ((TextView) fragment.tabActivity.findViewById(R.id.S10_tv_otp_code))
                    .getText().toString();
        }
        try {
            //ブラウザを開く
            fragment.openBrowser(urlPrefix + otp);
        } catch (OtpException e) {
            ArrayList<String> errorList = new ArrayList<>();
            // A failure to open the browser maps to A999 with detail parts 03 and 13.
            errorList.add(fragment.getErrorDetailCode("A999", "03", "13"));
            fragment.showErrorActivity(R.string.SEH_ET6_A999, errorList, false, false, true, true);
        }
    }
}
