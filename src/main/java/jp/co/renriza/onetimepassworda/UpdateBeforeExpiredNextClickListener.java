/*
 * Handles the next button on the pre-expiry screen. It derives the token's CTF update check start
 * date, stores the date when it has changed, and returns to TabActivity. The day interval comes
 * from the CTF_NO_CHECK_INTERVAL resource. A negative interval is reported as A999 with sub-code
 * 17 and detail 01, a date parse failure with detail 02, and a failed save with detail 03.
 */
package jp.co.renriza.onetimepassworda;

import android.content.Intent;
import android.view.View;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import app.errors.OtpUtils;
import jp.co.renriza.onetimepassworda.common.OtpException;
import jp.co.renriza.onetimepassworda.common.TabActivity;
import jp.co.renriza.onetimepassworda.utils.AppSessionUtils;

class UpdateBeforeExpiredNextClickListener implements View.OnClickListener {
    final UpdateBeforeExpiredActivity activity;

    UpdateBeforeExpiredNextClickListener(UpdateBeforeExpiredActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if(!this.activity.backKeyHandled) {
            this.activity.backKeyHandled = true;
            long interval = this.activity.getResources().getInteger(R.integer.CTF_NO_CHECK_INTERVAL);
            if(interval < 0) {
                ArrayList<String> errorDetails = new ArrayList<>();
                errorDetails.add(this.activity.getErrorDetailCode("A999", "17", "01"));
                this.activity.showErrorActivity(R.string.SEH_ET6_A999, errorDetails, false, false, true, true);
            }
            else {
                Date checkStartDate;
                Date latestStartDate;
                try {
                    // The interval is in days, and multiplying as a long gives milliseconds. For
                    // example, 30 days is 2,592,000,000 ms, which would overflow an int.
                    long intervalMillis = interval * 86400000L;
                    checkStartDate = new Date(this.activity.selectedToken.getExpirationDate().getTime() - intervalMillis);
                    // 32400000 ms is nine hours
                    latestStartDate = new Date(OtpUtils.normalizeDate(new Date()).getTime() + intervalMillis + 32400000L);
                }
                catch(ParseException ex) {
                    ArrayList<String> errorDetails = new ArrayList<>();
                    errorDetails.add(this.activity.getErrorDetailCode("A999", "17", "02"));
                    this.activity.showErrorActivity(R.string.SEH_ET6_A999, errorDetails, false, false, true, true);
                    return;
                }

                // The start date is capped. It is the expiry minus the interval, unless that falls
                // on or after today plus the interval plus nine hours. For example, with a 30-day
                // interval and an expiry 90 days ahead, expiry minus 30 days lies 60 days ahead,
                // which is past today plus 30 days, so the cap is used.
                if(!checkStartDate.before(latestStartDate)) {
                    checkStartDate = latestStartDate;
                }

                // Storage and the app object are updated only when the date differs from the
                // stored one, so an unchanged date causes no write.
                if(!checkStartDate.equals(this.activity.selectedToken.getCtfUpdateCheckStartDate())) {
                    try {
                        AppSessionUtils.updateCtfUpdateCheckStartDate(this.activity.selectedToken.getId(), checkStartDate);
                        this.activity.selectedToken.setCtfUpdateCheckStartDate(checkStartDate);
                        this.activity.getAppObj().setSelectedTokenInfo(this.activity.selectedToken);
                    }
                    catch(OtpException ex) {
                        ArrayList<String> errorDetails = new ArrayList<>();
                        errorDetails.add(this.activity.getErrorDetailCode("A999", "17", "03"));
                        this.activity.showErrorActivity(R.string.SEH_ET6_A999, errorDetails, false, false, true, true);
                        return;
                    }
                }

                Intent intent = new Intent(this.activity, TabActivity.class);
                intent.setFlags(this.activity.getIntent().getFlags());
                // 67108864 is Intent.FLAG_ACTIVITY_CLEAR_TOP.
                intent.setFlags(67108864);
                intent.putExtra("returnDeleteTokenFlg", false);
                intent.putExtra("deletedTokenFlg", false);
                this.activity.nextActivityPotrait(intent);
            }
        }
    }
}
