/*
 * Screen shown before a token expires, with an update button and a next button that skips the
 * update. Update hands off to UpdateBeforeExpiredGetOtpClickListener, and a RasTokenUpdateTask
 * kept in resumeHandler is reattached in onResume and has its dialog closed in onPause.
 * acceptCtfUpdate parses the renewal reply, swaps the token in the token library and stores the
 * renewed details as the app's update token. settingTaskError maps resultCode and resultDetailCode
 * to an error dialog or screen and then calls clearResponseData;
 * CompleteUpdateBeforeExpiredActivity is the completion screen.
 */
package jp.co.renriza.onetimepassworda;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;

import com.rsa.securidlib.android.AndroidSecurIDLib;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.exceptions.TokenNotFoundException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import app.errors.OtpUtils;
import jp.co.renriza.onetimepassworda.bean.TokenInfo;
import jp.co.renriza.onetimepassworda.common.MessageActivity;
import jp.co.renriza.onetimepassworda.common.OtpException;
import jp.co.renriza.onetimepassworda.common.TabActivity;
import jp.co.renriza.onetimepassworda.utils.AppSessionUtils;
import jp.co.renriza.onetimepassworda.utils.FileUtils;
import jp.co.renriza.onetimepassworda.view.ButtonForImage;

/**
 * 有効期限前更新画面（S51）
 * 有効期限が近いトークンを更新する（type 11）。「更新」で現在のOTPを送り新しいトークンを受け取る。
 * 「次へ」で更新せずにワンタイムパスワード画面へ進む。
 */
public class UpdateBeforeExpiredActivity extends MessageActivity {

    /** 選択中のトークン情報 */
    TokenInfo selectedToken;

    /** 実行中の更新タスク */
    RasTokenUpdateTask resumeHandler;

    /** 結果コード（空の場合は正常） */
    String resultCode;

    /** 結果詳細コード */
    String resultDetailCode;

    /** 更新応答データ */
    private byte[] responseBytes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // MessageActivity builds the layout inside super.onCreate, so the token is read first.
        selectedToken = getAppObj().getSelectedTokenInfo();
        super.onCreate(savedInstanceState);

        // 「次へ」ボタン（更新しないで進む）
        Button nextBtn = (ButtonForImage) findViewById(R.id.SMS_btn_exit);
        nextBtn.setText(getString(R.string.NEXT_BUTTON));
        nextBtn.setVisibility(View.VISIBLE);
        // The exit button of the message layout is reused as the next button.
        nextBtn.setOnClickListener(new UpdateBeforeExpiredNextClickListener(this));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The progress dialog is closed while paused; the task itself keeps running.
        if (resumeHandler != null) {
            resumeHandler.dismissDialog();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 実行中のタスクがあれば再接続する
        RasTokenUpdateTask task = (RasTokenUpdateTask) manager.findRunningTask(RasTokenUpdateTask.class);
        if (task != null) {
            // Keeping the running task in resumeHandler lets onPause close its dialog;
            // attachActivity points the task at this activity instance.
            resumeHandler = task;
            resumeHandler.attachActivity(this);
        }
    }

    @Override
    protected String getTitleName() {
        return getString(R.string.S51_NAME);
    }

    @Override
    protected String getTitleLeftBtnName() {
        return null;
    }

    @Override
    protected String getTitleRightBtnName() {
        return getString(R.string.HELP_BUTTON);
    }

    @Override
    protected String getMessage() {
        return getString(R.string.FORMS51_MSG1);
    }

    @Override
    protected String getServiceName() {
        return getAppObj().getSelectedTokenInfo().getNameAddCustomName();
    }

    @Override
    protected String getMainBtnName() {
        return getString(R.string.UPDATE_BUTTON);
    }

    @Override
    protected void onClickForTitileLeftBtn(View view) {
        // 処理なし
    }

    /**
     * 「ヘルプ」ボタン：マニュアルを開く
     */
    @Override
    protected void onClickForTitileRightBtn(View view) {
        new ManualOpenClickListener(this).onClick(view);
    }

    /**
     * 「更新」ボタン：現在のOTPを取得して更新要求を送る
     */
    @Override
    protected void onClickForMainBtn(View view) {
        new UpdateBeforeExpiredGetOtpClickListener(this).onClick(view);
    }

    /**
     * 更新応答を解析し、新しいトークンをライブラリにインポートして更新用トークン情報に待避する。
     * 結果はresultCode/resultDetailCodeに設定する（正常時は空のまま）。
     * 応答は先頭2バイトが結果（"OK"またはエラーコード）、OKの場合は続いて有効期限（yyyyMMdd）とBase64のRSATS。
     *
     * @param stream 応答ストリーム
     * @param responseCode HTTPステータスコード
     */
    final void acceptCtfUpdate(InputStream stream, Integer responseCode) {
        // The checks return at the first failure. None of them sets resultCode on success, so it
        // must be empty before the call for a good reply to count as success.
        if (stream == null) {
            resultCode = "A300";
            resultDetailCode = "01";
            return;
        }
        if (responseCode != 200) {
            resultCode = "A300";
            resultDetailCode = "02";
            return;
        }
        try {
            // responseBytes is a field, so the raw reply, including the token data, is kept until
            // clearResponseData zeroes it.
            responseBytes = AppSessionUtils.readStream(stream).getBytes("Shift-JIS");
        } catch (UnsupportedEncodingException e) {
            resultCode = "A999";
            resultDetailCode = "30";
            return;
        } catch (IOException e) {
            resultCode = "A999";
            resultDetailCode = "31";
            return;
        }
        // A reply of under two bytes has no status to read and gives A301/00.
        if (responseBytes.length < 2) {
            resultCode = "A301";
            resultDetailCode = "00";
            return;
        }
        String status = OtpUtils.readShiftJisField(responseBytes, 0, 2);
        // An OK reply carries at least the 8-byte expiry and one byte of RSATS; an error reply is
        // the bare two-character code.
        if ("OK".equals(status) && responseBytes.length < 11) {
            resultCode = "A301";
            resultDetailCode = "00";
            return;
        }
        if (!"OK".equals(status)) {
            // A bare two-byte error status becomes S3 plus the status, so K1 gives S3K1; an error
            // status followed by more bytes gives A303.
            resultCode = responseBytes.length > 2 ? "A303" : "S3" + status;
            resultDetailCode = "00";
            return;
        }

        // 有効期限
        Date expirationDate;
        try {
            // Offset 2, length 8 holds the expiry date; a date that does not parse gives A999/33's
            // neighbour A999/32.
            expirationDate = OtpUtils.parseDate(OtpUtils.readShiftJisField(responseBytes, 2, 8));
        } catch (ParseException e) {
            resultCode = "A999";
            resultDetailCode = "32";
            return;
        }
        // RSATSのBase64デコード
        String rsatsStr = OtpUtils.readShiftJisField(responseBytes, 10, responseBytes.length - 10);
        byte[] rsatsBytes;
        try {
            // The RSATS text runs from offset 10 to the end, so a 20-byte reply carries 10 bytes
            // of it. Any decoding error gives A999/33.
            rsatsBytes = Base64.decode(rsatsStr, Base64.DEFAULT);
        } catch (Exception e) {
            resultCode = "A999";
            resultDetailCode = "33";
            return;
        }
        // The library imports from a file path, so the decoded token is written to a
        // timestamp-named file in the app's data directory; a failed save gives A999/34.
        String filePath = getApplicationInfo().dataDir + File.separator + OtpUtils.tokyoTimestampMillis() + ".rsats";
        if (!FileUtils.saveFile(filePath, rsatsBytes)) {
            resultCode = "A999";
            resultDetailCode = "34";
            return;
        }

        TokenInfo current;
        try {
            // The stored details of the selected token supply every field the new token info
            // copies over.
            current = AppSessionUtils.loadTokenDetail(getAppObj().getSelectedTokenInfo().getId());
        } catch (OtpException e) {
            resultCode = "A999";
            resultDetailCode = "35";
            return;
        }

        // 旧トークンを削除して新しいトークンをインポートする
        String serialNumber;
        try {
            AndroidSecurIDLib securIdLib = new AndroidSecurIDLib(this);
            try {
                // The old token is deleted before the import. The serial number returned by
                // importTokenFromFile, not the old one, goes into the update token info.
                securIdLib.deleteToken(current.getSerialNumber());
            } catch (TokenNotFoundException e) {
                // A token already missing from the library does not stop the update.
            }
            serialNumber = securIdLib.importTokenFromFile(filePath, new byte[0]);
        } catch (SecurIDLibException e) {
            resultCode = "A999";
            resultDetailCode = "36";
            return;
        } finally {
            try {
                // The temporary RSATS file is deleted whether the import succeeded or failed.
                FileUtils.deleteFile(filePath);
            } catch (OtpException e) {
                // RSATSの削除失敗は処理を継続する。
            }
        }

        // 更新後のトークン情報を生成する（チェック開始日は呼び出し元で設定する）
        TokenInfo updTokenInfo = new TokenInfo();
        // Every field is copied from the current token except four: the expiry, serial number and
        // RSATS come from the reply, and the CTF is set to null.
        updTokenInfo.setId(current.getId());
        updTokenInfo.setServiceId(current.getServiceId());
        updTokenInfo.setName(current.getName());
        updTokenInfo.setPinMode(current.getPinMode());
        updTokenInfo.setCtf(null);
        updTokenInfo.setExpirationDate(expirationDate);
        updTokenInfo.setCtfFlg(current.getCtfFlg());
        updTokenInfo.setResynchAuthFlg(current.getResynchAuthFlg());
        updTokenInfo.setSerialNumber(serialNumber);
        updTokenInfo.setBrokenDataFlg(current.getBrokenDataFlg());
        updTokenInfo.setBeginDate(current.getBeginDate());
        updTokenInfo.setProvideAuthMode(current.getProvideAuthMode());
        updTokenInfo.setUseAuthMode(current.getUseAuthMode());
        updTokenInfo.setMessageDisplayDate(current.getMessageDisplayDate());
        updTokenInfo.setRsats(rsatsStr.toCharArray());
        updTokenInfo.setDeviceId(current.getDeviceId());
        updTokenInfo.setCustomName(current.getCustomName());
        updTokenInfo.setUiInfo(current.getUiInfo());
        updTokenInfo.setPicList(current.getPicList());
        updTokenInfo.setInquiryInfo(current.getInquiryInfo());
        updTokenInfo.setBiometricsInfo(current.getBiometricsInfo());
        getAppObj().setUpdateTokenInfo(updTokenInfo);
    }

    /**
     * 更新処理のエラーを表示する
     */
    final void settingTaskError() {
        ArrayList<Object> args = new ArrayList<Object>();
        // An empty resultCode here means the task failed without recording a cause; it is reported
        // as A999/37.
        if (OtpUtils.isEmpty(resultCode)) {
            resultCode = "A999";
            resultDetailCode = "37";
        }
        // Every detail code uses 17 as its middle part; the A301, A303 and S3 branches also pass
        // the S51_NAME resource id first.
        if ("A300".equals(resultCode)) {
            args.add(getErrorDetailCode(resultCode, "17", resultDetailCode));
            showErrorDialog(R.string.SEH_ET3_A100, args);
        } else if ("A301".equals(resultCode) || "A303".equals(resultCode) || "S3EX".equals(resultCode)) {
            args.add(R.string.S51_NAME);
            args.add(getErrorDetailCode(resultCode, "17", resultDetailCode));
            showErrorDialog(R.string.SEH_ET2_A001, args);
        } else if ("S3K1".equals(resultCode)) {
            String appVersion = getAppObj().getAppVesion();
            if (!OtpUtils.isEmpty(appVersion)) {
                args.add(appVersion);
                args.add(getErrorDetailCode(resultCode, "17", resultDetailCode));
                showErrorActivity(R.string.SEH_ET1_K1, args, false, true, true, true);
            } else {
                // Without an app version the K1 message cannot be built; it is reported as A999.
                resultCode = "A999";
                resultDetailCode = "38";
                // The recursive call sees A999, which matches only the last branch, so it shows
                // the A999 screen with detail 38. It also clears the response data before the
                // outer call clears it again.
                settingTaskError();
            }
        } else if (resultCode.startsWith("S3")) {
            args.add(R.string.S51_NAME);
            args.add(getErrorDetailCode(resultCode, "17", resultDetailCode));
            showErrorDialog(R.string.SEH_ET1_A001, args);
        } else {
            // Codes outside the S3 and A30x groups land here and keep their detail, so a failed
            // import shows as A999/36.
            args.add(getErrorDetailCode("A999", "17", resultDetailCode));
            showErrorActivity(R.string.SEH_ET6_A999, args, false, false, true, true);
        }
        // Clearing runs after every branch, so resultCode is empty again for the next attempt.
        clearResponseData();
    }

    /**
     * 更新応答で設定されたデータを破棄する
     */
    final void clearResponseData() {
        resultCode = "";
        resultDetailCode = "";
        if (responseBytes != null) {
            // Each byte is overwritten with zero before the reference is dropped, so the reply,
            // which holds the token in Base64, does not stay in the old array.
            for (int i = 0; i < responseBytes.length; i++) {
                responseBytes[i] = 0x00;
            }
            responseBytes = null;
        }
    }

    /**
     * 有効期限前更新完了画面
     */
    public static class CompleteUpdateBeforeExpiredActivity extends MessageActivity {

        @Override
        protected String getTitleName() {
            return getString(R.string.S51_NAME);
        }

        @Override
        protected String getTitleLeftBtnName() {
            return null;
        }

        @Override
        protected String getTitleRightBtnName() {
            return getString(R.string.HELP_BUTTON);
        }

        @Override
        protected String getMessage() {
            return getString(R.string.FORMS51_MSG2);
        }

        @Override
        protected String getServiceName() {
            return getAppObj().getSelectedTokenInfo().getNameAddCustomName();
        }

        @Override
        protected String getMainBtnName() {
            return getString(R.string.NEXT_BUTTON);
        }

        @Override
        protected void onClickForTitileLeftBtn(View view) {
            // 処理なし
        }

        /**
         * 「ヘルプ」ボタン：マニュアルを開く
         */
        @Override
        protected void onClickForTitileRightBtn(View view) {
            new ManualOpenClickListener(this).onClick(view);
        }

        /**
         * 「次へ」ボタン：ワンタイムパスワード画面へ進む
         */
        @Override
        protected void onClickForMainBtn(View view) {
            // backKeyHandled blocks a repeat tap while the tab activity is being started.
            if (backKeyHandled) {
                return;
            }
            backKeyHandled = true;
            Intent intent = new Intent(this, TabActivity.class);
            // If a tab activity is already in the task, FLAG_ACTIVITY_CLEAR_TOP brings it to the
            // top and closes the activities above it, this one included.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("returnDeleteTokenFlg", false);
            intent.putExtra("deletedTokenFlg", false);
            nextActivityPotrait(intent);
        }
    }
}
