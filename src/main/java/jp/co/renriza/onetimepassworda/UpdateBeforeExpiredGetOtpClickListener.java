/*
 * Handles the button that gets a one-time password before a token expires and then starts the
 * update with it. It reloads the selected token from storage, creates an AndroidSecurIDLib, and
 * asks the library for the token's current OTP, with or without the stored PIN. The OTP goes to a
 * new RasTokenUpdateTask, which is kept in the activity's resumeHandler. Each caught failure shows
 * an A999 error with sub-code 17 and a distinct detail code from 04 to 12. It then returns without
 * starting the task and leaves backKeyHandled set.
 */
package jp.co.renriza.onetimepassworda;

import android.view.View;

import com.rsa.securidlib.android.AndroidSecurIDLib;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.InvalidPinException;
import com.rsa.securidlib.exceptions.InvalidPinLengthException;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.exceptions.TokenNotFoundException;

import java.util.ArrayList;

import support.text.format.util.MessageUtils;
import jp.co.renriza.onetimepassworda.common.OtpException;
import jp.co.renriza.onetimepassworda.utils.AppSessionUtils;

class UpdateBeforeExpiredGetOtpClickListener implements View.OnClickListener {
    final UpdateBeforeExpiredActivity activity;

    UpdateBeforeExpiredGetOtpClickListener(UpdateBeforeExpiredActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        String otp;
        if(this.activity.backKeyHandled) {
            return;
        }

        this.activity.backKeyHandled = true;
        try {
            // Reloading by id refreshes selectedToken with the stored details, and writing it back
            // keeps the app object's copy in step, so the mode checks below read the reloaded
            // values.
            this.activity.selectedToken = AppSessionUtils.loadTokenDetail(this.activity.getAppObj().getSelectedTokenInfo().getId());
            this.activity.getAppObj().setSelectedTokenInfo(this.activity.selectedToken);
        }
        catch(OtpException ex) {
            ArrayList<String> errorDetails = MessageUtils.newList();
            errorDetails.add(this.activity.getErrorDetailCode("A999", "17", "04"));
            this.activity.showErrorActivity(R.string.SEH_ET6_A999, errorDetails, false, false, true, true);
            return;
        }

        AndroidSecurIDLib securIdLib;
        try {
            securIdLib = new AndroidSecurIDLib(this.activity.getApplicationContext());
        }
        catch(InvalidParameterException ex) {
            ArrayList<String> errorDetails = MessageUtils.newList();
            errorDetails.add(this.activity.getErrorDetailCode("A999", "17", "05"));
            this.activity.showErrorActivity(R.string.SEH_ET6_A999, errorDetails, false, false, true, true);
            return;
        }
        catch(SecurIDLibException ex) {
            ArrayList<String> errorDetails = MessageUtils.newList();
            errorDetails.add(this.activity.getErrorDetailCode("A999", "17", "06"));
            this.activity.showErrorActivity(R.string.SEH_ET6_A999, errorDetails, false, false, true, true);
            return;
        }

        try {
            // The stored PIN is used only when neither the auth-use mode nor the PIN mode is "0".
            // For example, use mode "1" with PIN mode "0" takes the else branch and sends an empty
            // PIN.
            if(!"0".equals(this.activity.selectedToken.getUseAuthMode()) && !"0".equals(this.activity.selectedToken.getPinMode())) {
                // A clone of the app object's PIN is passed, so the array handed to the library is
                // not the one the app object holds.
                otp = securIdLib.getOtp(this.activity.getAppObj().getSelectedTokenInfo().getSerialNumber(), this.activity.getAppObj().getPin().clone()).getOtp();
            }
            else {
                byte[] emptyPin = new byte[0];
                otp = securIdLib.getOtp(this.activity.getAppObj().getSelectedTokenInfo().getSerialNumber(), emptyPin).getOtp();
            }
        }
        catch(InvalidPinLengthException ex) {
            ArrayList<String> errorDetails = MessageUtils.newList();
            errorDetails.add(this.activity.getErrorDetailCode("A999", "17", "07"));
            this.activity.showErrorActivity(R.string.SEH_ET6_A999, errorDetails, false, false, true, true);
            return;
        }
        catch(InvalidPinException ex) {
            ArrayList<String> errorDetails = MessageUtils.newList();
            errorDetails.add(this.activity.getErrorDetailCode("A999", "17", "08"));
            this.activity.showErrorActivity(R.string.SEH_ET6_A999, errorDetails, false, false, true, true);
            return;
        }
        catch(ExpiredTokenException ex) {
            ArrayList<String> errorDetails = MessageUtils.newList();
            errorDetails.add(this.activity.getErrorDetailCode("A999", "17", "09"));
            this.activity.showErrorActivity(R.string.SEH_ET6_A999, errorDetails, false, false, true, true);
            return;
        }
        catch(TokenNotFoundException ex) {
            ArrayList<String> errorDetails = MessageUtils.newList();
            errorDetails.add(this.activity.getErrorDetailCode("A999", "17", "10"));
            this.activity.showErrorActivity(R.string.SEH_ET6_A999, errorDetails, false, false, true, true);
            return;
        }
        catch(InvalidParameterException ex) {
            ArrayList<String> errorDetails = MessageUtils.newList();
            errorDetails.add(this.activity.getErrorDetailCode("A999", "17", "11"));
            this.activity.showErrorActivity(R.string.SEH_ET6_A999, errorDetails, false, false, true, true);
            return;
        }
        catch(SecurIDLibException ex) {
            ArrayList<String> errorDetails = MessageUtils.newList();
            errorDetails.add(this.activity.getErrorDetailCode("A999", "17", "12"));
            this.activity.showErrorActivity(R.string.SEH_ET6_A999, errorDetails, false, false, true, true);
            return;
        }

        // This point is reached only when the reload, the library setup and the OTP request all
        // succeeded.
        this.activity.resumeHandler = new RasTokenUpdateTask(this.activity, otp);
        this.activity.resumeHandler.execute();
    }
}
