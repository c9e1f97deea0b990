/*
 * Receives the PIN change broadcast and finishes the flow on the fragment. An error code that
 * OtpUtils.isEmpty reports as empty means success; any other code is handed to the fragment's
 * settingTaskError. On success it may store the new PIN for biometric use, then clears the
 * fragment's data. It then shows the completion fragment, or, when the tab activity is not in the
 * foreground, records the completion fragment class in the app object's intent and sets the resume
 * flags instead.
 */
package jp.co.renriza.onetimepassworda;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

import support.text.format.util.MessageUtils;
import app.errors.DialogUtils;
import app.errors.OtpUtils;
import jp.co.renriza.onetimepassworda.bean.BiometricsInfo;
import jp.co.renriza.onetimepassworda.bean.BiometricsUseInfo;
import jp.co.renriza.onetimepassworda.bean.TokenInfo;
import jp.co.renriza.onetimepassworda.utils.AppSessionUtils;

class ChangePinResultReceiver extends BroadcastReceiver {
    final ChangePinFragment fragment;

    ChangePinResultReceiver(ChangePinFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The codes are copied back onto the fragment so that settingTaskError and the later steps
        // read the values from the broadcast.
        this.fragment.errorCode = intent.getStringExtra("ChangeFragmentIntentErrorCode");
        this.fragment.errorSubCode = intent.getStringExtra("ChangeFragmentIntentErrorSerial");
        if(!OtpUtils.isEmpty(this.fragment.errorCode)) {
            this.fragment.settingTaskError();
        }
        else {
            this.fragment.pinChangeTask = null;
            TokenInfo selectedToken = this.fragment.tabActivity.getAppObj().getSelectedTokenInfo();
            // The biometric record is rebuilt only when the selected token already has biometric
            // code "01" and that option is still reported as available for the current activity.
            if(selectedToken != null && (OtpUtils.hasBiometricsCode(selectedToken.getBiometricsInfo(), "01"))) {
                ArrayList<String> requestedCodes = new ArrayList<>();
                requestedCodes.add("01");
                if(DialogUtils.getAvailableOptions(this.fragment.getActivity(), requestedCodes, true).contains("01")) {
                    try {
                        long tokenInfoId = selectedToken.getId();
                        ArrayList<String> biometricsCodes = new ArrayList<>();
                        biometricsCodes.add("01");
                        BiometricsInfo biometricsInfo = new BiometricsInfo();
                        biometricsInfo.setBiometricsCodeList(biometricsCodes);
                        biometricsInfo.setTokenInfoId(tokenInfoId);
                        BiometricsUseInfo useInfo = new BiometricsUseInfo();
                        // The record carries the new PIN, decoded as UTF-8, together with the
                        // token id and the single code "01".
                        useInfo.setPin(new String(this.fragment.newPinBytes, "UTF-8"));
                        biometricsInfo.setBiometricsUseInfo(useInfo);
                        AppSessionUtils.saveBiometricsInfo(biometricsInfo);
                    }
                    catch(Exception ex) {
                        // If saving fails, the error screen shows A999 with sub-codes 05 and 08,
                        // and the return skips clearData and navigation, so the fragment keeps its
                        // data.
                        ArrayList<String> errorDetails = MessageUtils.newList();
                        errorDetails.add(this.fragment.getErrorDetailCode("A999", "05", "08"));
                        this.fragment.showErrorActivity(R.string.SEH_ET6_A999, errorDetails, false, false, true, true);
                        return;
                    }
                }
            }

            this.fragment.clearData();
            // The fragment transaction is committed only while the activity is in the foreground;
            // otherwise the target class is stored under resumeFragmnetSetting and both resume
            // flags are set.
            if(this.fragment.tabActivity.isForeground()) {
                ChangePinFragment.CompleteChangePinFragment completeFragment = new ChangePinFragment.CompleteChangePinFragment();
                FragmentTransaction transaction = this.fragment.getFragmentManager().beginTransaction();
                transaction.replace(R.id.root_fragment, completeFragment, "tabIdSetting");
                transaction.commit();
            }
            else {
                this.fragment.tabActivity.getAppObj().getIntent().putExtra("resumeFragmnetSetting", ChangePinFragment.CompleteChangePinFragment.class);
                this.fragment.resumeFlg = true;
                this.fragment.resumeSettingFlg = true;
            }
        }
    }
}
