/*
 * Deletes the token shown by DeleteTokenConfActivity when its confirm button is tapped. If the
 * token has a serial number it is first deleted from the SecurID library, then from the app's own
 * store; after that the registered count is decremented and the next screen is chosen. Any failure
 * before the count changes shows the A999 error screen and returns, leaving the count and the
 * screen as they were. The last part of the detail code marks which step failed.
 */
package jp.co.renriza.onetimepassworda;

import android.content.Intent;
import android.view.View;

import app.errors.OtpUtils;
import support.text.format.util.MessageUtils;

import com.rsa.securidlib.android.AndroidSecurIDLib;
import com.rsa.securidlib.exceptions.DatabaseException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.exceptions.TokenNotFoundException;

import java.util.ArrayList;

import jp.co.renriza.onetimepassworda.common.OtpException;
import jp.co.renriza.onetimepassworda.common.TabActivity;
import jp.co.renriza.onetimepassworda.utils.AppSessionUtils;

class DeleteClickListener implements View.OnClickListener {
    final DeleteTokenConfActivity activity;

    DeleteClickListener(DeleteTokenConfActivity activity) {
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        AndroidSecurIDLib secureIDLibrary;
        // backKeyHandled guards against repeated taps. It is set before any work and is not
        // cleared here, so a second tap during or after deletion does nothing.
        if (this.activity.backKeyHandled) {
            return;
        }
        this.activity.backKeyHandled = true;
        // With an empty serial number there is nothing to pass to deleteToken, so the library
        // steps are skipped and only the local record is removed.
        if (!OtpUtils.isEmpty(this.activity.tokenInfo.getSerialNumber())) {
            try {
                secureIDLibrary = new AndroidSecurIDLib(this.activity);
            } catch (InvalidParameterException e) {
                // Building the library can fail in two ways, and detail codes 04 and 05 tell them
                // apart.
                ArrayList createList = MessageUtils.createList();
                createList.add(this.activity.getErrorDetailCode("A999", "11", "04"));
                this.activity.showErrorActivity(R.string.SEH_ET6_A999, createList, false, false, true, true);
                return;
            } catch (SecurIDLibException e2) {
                ArrayList createList2 = MessageUtils.createList();
                createList2.add(this.activity.getErrorDetailCode("A999", "11", "05"));
                this.activity.showErrorActivity(R.string.SEH_ET6_A999, createList2, false, false, true, true);
                return;
            }
            try {
                secureIDLibrary.deleteToken(this.activity.tokenInfo.getSerialNumber());
            } catch (DatabaseException e3) {
                ArrayList createList3 = MessageUtils.createList();
                createList3.add(this.activity.getErrorDetailCode("A999", "11", "06"));
                this.activity.showErrorActivity(R.string.SEH_ET6_A999, createList3, false, false, true, true);
                return;
            } catch (TokenNotFoundException e4) {
                // Already gone from the library; continue removing the local record
            } catch (InvalidParameterException e5) {
                ArrayList createList4 = MessageUtils.createList();
                createList4.add(this.activity.getErrorDetailCode("A999", "11", "07"));
                this.activity.showErrorActivity(R.string.SEH_ET6_A999, createList4, false, false, true, true);
                return;
            } catch (SecurIDLibException e6) {
                ArrayList createList5 = MessageUtils.createList();
                createList5.add(this.activity.getErrorDetailCode("A999", "11", "08"));
                this.activity.showErrorActivity(R.string.SEH_ET6_A999, createList5, false, false, true, true);
                return;
            }
        }
        // The local record is removed only after the library delete succeeded or reported the
        // token missing, so a library failure leaves both copies in place.
        try {
            AppSessionUtils.deleteToken(this.activity.tokenInfo.getId());
        } catch (OtpException e7) {
            ArrayList createList6 = MessageUtils.createList();
            createList6.add(this.activity.getErrorDetailCode("A999", "11", "09"));
            this.activity.showErrorActivity(R.string.SEH_ET6_A999, createList6, false, false, true, true);
            return;
        }
        // Example: with 1 registered token the count becomes 0. The first branch below then resets
        // start-up info to 0, clears session data and opens AllTokenDeletedActivity.
        int registeredTokenCount = this.activity.getAppObj().getRegisteredTokenCount();
        this.activity.getAppObj().setRegisteredTokenCount(registeredTokenCount - 1);
        // Only in the delete-token flow is the pending delete info on the app object cleared once
        // the deletion has been carried out.
        if (this.activity.confType == DeleteTokenConfType.DeleteTokenConfTypeFromDeleteToken) {
            this.activity.getAppObj().clearDeleteTokenInfo();
        }
        if (this.activity.getAppObj().getRegisteredTokenCount() < 1) {
            this.activity.getAppObj().setStartUpInfo(0);
            AppSessionUtils.clearAllSessionData();
            Intent intent = new Intent(this.activity, DeleteTokenConfActivity.AllTokenDeletedActivity.class);
            this.activity.nextActivityLandscape(intent);
        } else if (this.activity.tokenInfo.getId().intValue() == this.activity.getAppObj().getSelectedTokenInfo().getId().intValue()) {
            AppSessionUtils.clearAllSessionData();
            Intent intent2 = new Intent(this.activity, SelectTokenActivity.class);
            if (this.activity.confType == DeleteTokenConfType.DeleteTokenConfTypeFromDeleteToken) {
                this.activity.nextActivityPotrait(intent2);
            } else {
                this.activity.nextActivityLandscape(intent2);
            }
        } else {
            // Otherwise the app returns to the existing TabActivity, where CLEAR_TOP drops the
            // activities above it, with extras telling it that a token was deleted.
            Intent intent3 = new Intent(this.activity, TabActivity.class);
            intent3.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent3.putExtra("returnDeleteTokenFlg", true);
            intent3.putExtra("deletedTokenFlg", true);
            this.activity.nextActivityPotrait(intent3);
        }
    }
}
