/*
 * Shows the current one-time passcode for the token selected in the tab activity, with a
 * per-second countdown, up to three token pictures and the token's serial, start date and expiry
 * date. settingOtpView loads the token from session storage, asks the SecurID library for a code
 * and fills the layout. onCreateView calls it and then decides whether to show the caution text
 * and dialog. onResume recomputes the code, may start the service-update and device-check tasks,
 * and schedules the one-second refresh timer. checkResult and checkResultUpdateDeviceId parse
 * fixed-length Shift-JIS server responses, and onDestroy wipes the response bytes and token
 * objects held in fields.
 */
package jp.co.renriza.onetimepassworda;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rsa.securidlib.Otp;
import com.rsa.securidlib.android.AndroidSecurIDLib;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.InvalidPinException;
import com.rsa.securidlib.exceptions.InvalidPinLengthException;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.exceptions.TokenNotFoundException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;

import app.errors.DialogUtils;
import app.errors.OtpUtils;
import support.text.format.util.MessageUtils;
import jp.co.renriza.onetimepassworda.bean.BiometricsInfo;
import jp.co.renriza.onetimepassworda.bean.InquiryInfo;
import jp.co.renriza.onetimepassworda.bean.PictureInfo;
import jp.co.renriza.onetimepassworda.bean.TokenInfo;
import jp.co.renriza.onetimepassworda.bean.UiInfo;
import jp.co.renriza.onetimepassworda.common.BaseFragment;
import jp.co.renriza.onetimepassworda.common.InputValidator;
import jp.co.renriza.onetimepassworda.common.OtpException;
import jp.co.renriza.onetimepassworda.common.BackKeyClickListener;
import jp.co.renriza.onetimepassworda.result.BaseTask;
import jp.co.renriza.onetimepassworda.utils.AppSessionUtils;
import jp.co.renriza.onetimepassworda.view.ButtonForImage;

/**
 * State is kept in fields shared across lifecycle callbacks. viewReady gates onResume and the
 * memory clearing, tokenInfo is reloaded in onResume whenever it is null, and tickTimer is rebuilt
 * after onPause or onDestroyView cancel it.
 */
public class OtpFragment extends BaseFragment {

    //S10 otp画面
    View rootView2;

    /**
     * Set only by biometrics() when its no-biometrics path fails. onResume resets it to false
     * before the call and stops at once if it comes back true.
     */
    private boolean biometricsFailed;
    /**
     * Token shown on this screen, loaded from session storage using the id of the app object's
     * selected token. clearData destroys it and sets it to null.
     */
    TokenInfo tokenInfo;

    // トークンの更新後情報
    private TokenInfo updatedTokenInfo;

    // OTPコードの残り秒数
    int timeRemaining;

    // PIN
    private byte[] pin;

    // ユーザ情報・タブ情報・シリアル番号の画像・画面情報更新用タスク
    OtpServiceUpdateTask refreshTask;

    // デバイスID取得チェック用タスク
    DeviceCheckTask deviceCheckTask;

    // OTP更新指示用タイマー
    private OtpRefreshTask tickTimer;

    // レスポンス
    private byte[] responseBytes;

    // OTPコード取得用
    OtpDisplayHandler otpGenerator;

    /**
     * True only after settingOtpView has filled every view without error. Each call resets it to
     * false first, so an early error return leaves onResume and checkClearMemoryDetail doing
     * nothing.
     */
    private boolean viewReady = false;

    // 提供認証モードが変更されたか
    boolean authModeChanged = false;

    /**
     * Cleared by startupCopiedMultiplePopupInvalidationHandler, which then posts
     * EnableFlagRunnable on the main looper with a two-second delay.
     */
    boolean popupEnabled = true;

    // 非同期処理を行うためのHandler
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Otpコードを画面に設置し、画面の初期化を行う
     *
     * @param rootView2 画面
     * @return 処理結果
     */
    @SuppressWarnings("deprecation")
    final boolean settingOtpView(View rootView2){
        // Returns true when an error screen has been shown and the caller must stop, and false
        // once the view is fully set up. Each failing step reports its own A999/03 detail code,
        // from 01 for the token load up to 10 for the date parse, so the error screen identifies
        // the step.
        viewReady = false;
        // 画面情報の取得
        try {
            // 画面情報の取得
            tokenInfo = AppSessionUtils.loadTokenDetail(tabActivity.getAppObj().getSelectedTokenInfo().getId());

        } catch (OtpException e) {
            final ArrayList<String> error = MessageUtils.newErrorList();
            error.add(getErrorDetailCode("A999", "03", "01"));
            showErrorActivity(R.string.SEH_ET6_A999, error, false, false, true, true);
            return true;
        }
        // Needed further down for the serial, start-date and deadline format strings.
        Resources res = getResources();
        // PIN取得
        pin = new byte[0];
        // The PIN is taken only when the selected token's pin mode is not "0" and a PIN is stored.
        // This test reads the app object's selected token, while the button choice below reads the
        // freshly loaded tokenInfo.
        if (! "0".equals(tabActivity.getAppObj().getSelectedTokenInfo().getPinMode())
                && tabActivity.getAppObj().getPin() != null) {
            // clone gives the fragment its own array, so later changes to the app object's array
            // do not reach this field.
            pin = tabActivity.getAppObj().getPin().clone();
        }

        // A token whose pin mode is not "0" gets the PIN re-entry button as its left title button,
        // otherwise the plain back button. Both use the same BackKeyClickListener.
        if (! "0".equals(tokenInfo.getPinMode())) {
            //PIN必須設定あり
            Button btnPinInput = getTitleLeftBtnForPinReinput(rootView2);
            btnPinInput.setOnClickListener(new BackKeyClickListener(this));
        } else {
            //PIN必須設定なし
            Button btnBack = getTitleLeftBtn(rootView2);
            btnBack.setOnClickListener(new BackKeyClickListener(this));
        }
        // The manual button on the right of the title is wired the same way whatever the pin mode
        // is.
        Button btnManual = getTitileRightBtnForManual(rootView2);
        btnManual.setOnClickListener(new OtpManualClickListener(this));

        // タイトル文字設置
        setTitleName(rootView2, this.tokenInfo.getNameAddCustomName());

        AndroidSecurIDLib mAPI;

        try {
            // The library is built with the tab activity as its context on every call.
            // Construction failures map to detail codes 02 and 03.
            mAPI = new AndroidSecurIDLib(tabActivity);
        } catch (InvalidParameterException e) {
            final ArrayList<String> error = MessageUtils.newErrorList();
            error.add(getErrorDetailCode("A999", "03", "02"));
            showErrorActivity(R.string.SEH_ET6_A999, error, false, false, true, true);
            return true;
        } catch (SecurIDLibException e) {
            final ArrayList<String> error = MessageUtils.newErrorList();
            error.add(getErrorDetailCode("A999", "03", "03"));
            showErrorActivity(R.string.SEH_ET6_A999, error, false, false, true, true);
            return true;
        }

        String otp;
        int remaining;
        try {
            // getOtp is handed the array returned by copyBytes rather than the pin field. Its
            // failures map by exception type to detail codes 04 through 09.
            byte[] pinClone = AppSessionUtils.copyBytes(pin);

            Otp otpInfo = mAPI.getOtp(this.tokenInfo.getSerialNumber(), pinClone);

            otp = otpInfo.getOtp();
            // remaining is the library's seconds left for this code. It is only used below when
            // otpGenerator has not been created yet.
            remaining = otpInfo.getTimeRemaining();

        } catch (InvalidPinLengthException e) {
            final ArrayList<String> error = MessageUtils.newErrorList();
            error.add(getErrorDetailCode("A999", "03", "04"));
            showErrorActivity(R.string.SEH_ET6_A999, error, false, false, true, true);
            return true;
        } catch (InvalidPinException e) {
            final ArrayList<String> error = MessageUtils.newErrorList();
            error.add(getErrorDetailCode("A999", "03", "05"));
            showErrorActivity(R.string.SEH_ET6_A999, error, false, false, true, true);
            return true;
        } catch (ExpiredTokenException e) {
            final ArrayList<String> error = MessageUtils.newErrorList();
            error.add(getErrorDetailCode("A999", "03", "06"));
            showErrorActivity(R.string.SEH_ET6_A999, error, false, false, true, true);
            return true;
        } catch (TokenNotFoundException e) {
            final ArrayList<String> error = MessageUtils.newErrorList();
            error.add(getErrorDetailCode("A999", "03", "07"));
            showErrorActivity(R.string.SEH_ET6_A999, error, false, false, true, true);
            return true;
        } catch (InvalidParameterException e) {
            final ArrayList<String> error = MessageUtils.newErrorList();
            error.add(getErrorDetailCode("A999", "03", "08"));
            showErrorActivity(R.string.SEH_ET6_A999, error, false, false, true, true);
            return true;
        } catch (SecurIDLibException e) {
            final ArrayList<String> error = MessageUtils.newErrorList();
            error.add(getErrorDetailCode("A999", "03", "09"));
            showErrorActivity(R.string.SEH_ET6_A999, error, false, false, true, true);
            return true;
        }

        try {
            // The first view time is recorded once per app object, and later setups keep the first
            // value.
            if (tabActivity.getAppObj().getOtpActivityFirstViewTime() == null) {

                Date now = new Date();
                // The current moment is formatted as Tokyo wall-clock time to the minute and then
                // parsed with a formatter in the device's default zone. For example, 09:30:45 in
                // Tokyo becomes a Date that reads 09:30 in the default zone, with the seconds
                // dropped.
                SimpleDateFormat simpleDateFormatNow = new SimpleDateFormat("yyyyMMddHHmm", Locale.JAPANESE);
                simpleDateFormatNow.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
                String sNow = simpleDateFormatNow.format(now);

                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmm", Locale.JAPANESE);
                Date dNow = simpleDateFormat.parse(sNow);
                tabActivity.getAppObj().setOtpActivityFirstViewTime(dNow);
            }
        } catch (ParseException e) {
            final ArrayList<String> error = MessageUtils.newErrorList();
            error.add(getErrorDetailCode("A999", "03", "10"));
            showErrorActivity(R.string.SEH_ET6_A999, error, false, false, true, true);
            return true;
        }

        // timeRemaining is derived only on the first setup, before onCreateView creates
        // otpGenerator; later calls keep the running value. For example, if the library reports 30
        // seconds, the screen first shows 29.
        if (otpGenerator == null) {
            // 表示上では必ず1秒待ってから次の秒数が表示されるので初回ループ時に1秒引いておく
            timeRemaining = remaining - 1;
        }

        // OTPコード枠
        ImageView otpCodeBgSquare = rootView2.findViewById(R.id.S10_square_image);
        // The code frame and the clock icon are tinted with the token's font color.
        otpCodeBgSquare.setColorFilter(getFontColor());

        // OTPコード
        TextView otPCode = rootView2.findViewById(R.id.S10_tv_otp_code);
        otPCode.setText(otp);

        ImageView ivTime = rootView2.findViewById(R.id.S10_iv_time);
        ivTime.setColorFilter(getFontColor());
        // 残り秒数
        TextView remainSeconds = rootView2.findViewById(R.id.S10_tv_time);
        remainSeconds.setText(String.valueOf(timeRemaining));

        //コピーボタン
        ButtonForImage btnCopy = rootView2.findViewById(R.id.S10_btn_copy);
        StateListDrawable btnCopySd = createButtonDrawableBgClear(getFontColor());
        // setBackground exists from API level 16. Older devices fall back to
        // setBackgroundDrawable, which is what the deprecation suppression on this method covers.
        if (Build.VERSION.SDK_INT >= 16) {
            btnCopy.setBackground(btnCopySd);
        } else {
            btnCopy.setBackgroundDrawable(btnCopySd);
        }
        btnCopy.setOnClickListener(new OtpCopyClickListener(this));

        //画像_表示場面一
        ImageView imageView1 = rootView2.findViewById(R.id.S10_iv_01);
        // The three image slots map to picList positions 0, 1 and 2, and a slot is hidden when the
        // list is null or too short. For example, a list of two shows slots one and two and hides
        // slot three. A tap listener is attached only when that picture's URL is non-empty, and it
        // receives the picture's OTP-add flag with the URL.
        if (tokenInfo.getPicList() != null && tokenInfo.getPicList().size() >= 1) {
            imageView1.setVisibility(View.VISIBLE);
            Bitmap image1 = tokenInfo.getPicList().get(0).getImageData();
            String url1 = tokenInfo.getPicList().get(0).getUrl();
            String otpAddFlg1 = tokenInfo.getPicList().get(0).getOtpAddFlg();
            imageView1.setImageBitmap(image1);
            if (!OtpUtils.isEmpty(url1)) {
                imageView1.setOnClickListener(new OtpFirstBrowserClickListener(this, otpAddFlg1, url1));
            }
        } else {
            imageView1.setVisibility(View.GONE);
        }

        //画像_表示場面二
        ImageView imageView2 = rootView2.findViewById(R.id.S10_iv_02);
        // Slot two reads index 1 and has its own listener class.
        if (tokenInfo.getPicList() != null && tokenInfo.getPicList().size() >= 2) {
            imageView2.setVisibility(View.VISIBLE);
            Bitmap image2 = tokenInfo.getPicList().get(1).getImageData();
            String url2 = tokenInfo.getPicList().get(1).getUrl();
            String otpAddFlg2 = tokenInfo.getPicList().get(1).getOtpAddFlg();
            imageView2.setImageBitmap(image2);
            if (!OtpUtils.isEmpty(url2)) {
                imageView2.setOnClickListener(new OtpSecondBrowserClickListener(this, otpAddFlg2, url2));
            }
        } else {
            imageView2.setVisibility(View.GONE);
        }

        //画像_表示場面三
        ImageView imageView3 = rootView2.findViewById(R.id.S10_iv_03);
        // Slot three reads index 2 and uses OtpBrowserClickListener.
        if (tokenInfo.getPicList() != null && tokenInfo.getPicList().size() >= 3) {
            imageView3.setVisibility(View.VISIBLE);
            Bitmap image3 = tokenInfo.getPicList().get(2).getImageData();
            String url3 = tokenInfo.getPicList().get(2).getUrl();
            String otpAddFlg3 = tokenInfo.getPicList().get(2).getOtpAddFlg();
            imageView3.setImageBitmap(image3);
            if (!OtpUtils.isEmpty(url3)) {
                imageView3.setOnClickListener(new OtpBrowserClickListener(this, otpAddFlg3, url3));
            }
        } else {
            imageView3.setVisibility(View.GONE);
        }

        // シリアル番号
        TextView serial = rootView2.findViewById(R.id.S10_serial);
        // replaceFirst("0*","") strips the leading zeros before the serial goes into
        // S10_SERIAL_FORMAT. For example, "000123456789" is shown as "123456789".
        serial.setText(
                MessageFormat.format(res.
                                getString(R.string.S10_SERIAL_FORMAT),
                        this.tokenInfo.getSerialNumber().replaceFirst("0*","")));
        //利用開始日
        TextView moveDate = rootView2.findViewById(R.id.S10_use_start);
        // The start date is hidden when it is null, while the deadline below is always formatted
        // and shown.
        if (this.tokenInfo.getBeginDate() == null) {
            moveDate.setVisibility(View.GONE);
        } else {
            moveDate.setText(
                    MessageFormat.format(res.
                                    getString(R.string.S10_USE_START_FORMAT),
                            OtpUtils.formatDate(this.tokenInfo.getBeginDate())));
        }
        // 有効期限
        TextView enablePeriod = rootView2.findViewById(R.id.S10_deadline);
        enablePeriod.setText(
                MessageFormat.format(res.
                                getString(R.string.S10_DEAD_LINE_FORMAT),
                        OtpUtils.formatDate(this.tokenInfo.getExpirationDate())));

        LinearLayout linearLayout = rootView2.findViewById(R.id.S10_linear_layout);
        // The token's font color is applied inside the layout before updateLayout runs on the
        // whole root view.
        settingFontColor(linearLayout);
        updateLayout(rootView2);

        // This is the only place viewReady becomes true, after every view above has been set.
        viewReady = true;

        return false;
    }

    /**
     * Acts only when no biometric option of type "01" is available. In that case it disables "01"
     * biometrics in storage and reloads the token's biometrics info. If neither storage nor the
     * current token has any, the OtpException is thrown on purpose to reach the catch, which also
     * handles failures of the storage calls. The catch marks biometricsFailed, clears all session
     * data, dismisses the refresh task's dialog and shows detail code 32. When an option is
     * available, nothing changes.
     */
    private void biometrics() {
        ArrayList<String> list = new ArrayList<>();
        list.add("01");
        if (DialogUtils.getAvailableOptions(getContext(), list, true).isEmpty()) {
            // 利用可能な生体認証がない場合
            try {
                AppSessionUtils.disableBiometricsInfo("01");
                BiometricsInfo biometricsInfo = AppSessionUtils.loadBiometricsInfo(tokenInfo.getId());
                if (biometricsInfo == null && tokenInfo.getBiometricsInfo() == null) {
                    //本アプリでのBiometricsAuth未設定のサービスを開こうとした場合
                    throw new OtpException();
                }
                // When storage returns null but the token had info, this clears the token's
                // biometrics info. The updated token then becomes the app's selected token.
                tokenInfo.setBiometricsInfo(biometricsInfo);
                tabActivity.getAppObj().setSelectedTokenInfo(this.tokenInfo);
            } catch (Exception e) {
                biometricsFailed = true;
                AppSessionUtils.clearAllSessionData();
                BaseTask bt = this.refreshTask;
                if (bt != null) {
                    bt.dismissDialog();
                }
                ArrayList<String> error = new ArrayList<>();
                error.add(getErrorDetailCode("A999", "03", "32"));
                showErrorActivity(R.string.SEH_ET6_A999, error, false, false, true, true);
            }
        }
    }

    /**
     * メモリ上に保持されているアプリ情報をクリアする。
     */
    final void checkClearMemoryDetail() {
        //メモリ上に情報が残っているかどうか チェック
        if (appManager.findRunningTask(OtpServiceUpdateTask.class) != null || !viewReady) {
            // The login session is kept while an OtpServiceUpdateTask is registered as running, or
            // before the view has finished setup. Otherwise clearLoginSession runs.
            return;
        }

        //メモリクリア処理
        AppSessionUtils.clearLoginSession();
    }

    /**
     * サービス・タブ情報取得APIのレスポンス内容をチェックする。
     */
    final Throwable checkResult(InputStream is, Integer respCode) {
        // 処理結果のチェック
        if (is == null) {
            //空の場合
            return new OtpException();
        }

        // Returns the failure as a value instead of throwing it, and null means success. Most
        // failures become a new OtpException, while IO and OtpException errors from the image
        // download are returned as they are. On success, responseBytes holds the raw body,
        // updatedTokenInfo is filled, authModeChanged may be set and the app object's update token
        // info is replaced.
        if (respCode != HttpURLConnection.HTTP_OK) {
            //200以外の場合
            return new OtpException();
        }
        try {
            // The body is read as text and re-encoded as Shift-JIS, so every offset below is a
            // Shift-JIS byte offset.
            responseBytes = AppSessionUtils.readStream(is).getBytes("Shift-JIS");

        } catch (UnsupportedEncodingException e) {
            return new OtpException();
        } catch (IOException e) {
            return new OtpException();
        }
        // The fields lie back to back as offset and length. They are: result 0/2, pin mode 2/1,
        // name 3/28, ctf flag 31/1, resync flag 32/1, three picture blocks starting at 33, 298 and
        // 563, provide-auth mode 828/1, inquiry 829/48, phone 877/20, mail 897/64 and web site
        // 961/256. The last field ends at 961 + 256 = 1217, the only length accepted.
        if (responseBytes.length != 1217) {
            return new OtpException();
        }
        String cdResults = OtpUtils.readShiftJisField(responseBytes, 0, 2);
        // Only "OK" in the first two bytes is accepted. Any other result code falls to the else
        // branch and returns an OtpException.
        if (!OtpUtils.isEmpty(cdResults) && "OK".equals(cdResults)) {
            updatedTokenInfo = new TokenInfo();
            // Fields marked as existing data are copied from the selected token. Only the name,
            // pin mode, ctf flag, resync flag, provide-auth mode, pictures and inquiry come from
            // the response.
            updatedTokenInfo.setId(tabActivity.getAppObj().getSelectedTokenInfo().getId()); /* 既存データ */

            updatedTokenInfo.setServiceId(tabActivity.getAppObj().getSelectedTokenInfo().getServiceId()); /* 既存データ */
            updatedTokenInfo.setName(OtpUtils.readShiftJisField(responseBytes, 3, 28)); /* サービス・タブ情報 */

            updatedTokenInfo.setPinMode(OtpUtils.readShiftJisField(responseBytes, 2, 1)); /* サービス・タブ情報 */
            updatedTokenInfo.setCtf(tabActivity.getAppObj().getSelectedTokenInfo().getCtf()); /* 既存データ */
            updatedTokenInfo.setExpirationDate(tabActivity.getAppObj().getSelectedTokenInfo().getExpirationDate()); /* 既存データ */
            updatedTokenInfo.setCtfFlg(OtpUtils.readShiftJisField(responseBytes, 31, 1)); /* サービス・タブ情報 */

            updatedTokenInfo.setResynchAuthFlg(OtpUtils.readShiftJisField(responseBytes, 32, 1)); /* サービス・タブ情報 */

            updatedTokenInfo.setSerialNumber(tabActivity.getAppObj().getSelectedTokenInfo().getSerialNumber()); /* 既存データ */
            updatedTokenInfo.setCtfUpdateCheckStartDate(tabActivity.getAppObj().getSelectedTokenInfo().getCtfUpdateCheckStartDate()); /* 既存データ */
            updatedTokenInfo.setBrokenDataFlg(tabActivity.getAppObj().getSelectedTokenInfo().getBrokenDataFlg()); /* 既存データ */
            updatedTokenInfo.setBeginDate(tabActivity.getAppObj().getSelectedTokenInfo().getBeginDate()); /* 既存データ */
            updatedTokenInfo.setProvideAuthMode(OtpUtils.readShiftJisField(responseBytes, 828, 1)); /* サービス・タブ情報 */
            updatedTokenInfo.setUseAuthMode(tabActivity.getAppObj().getSelectedTokenInfo().getUseAuthMode()); /* 既存データ */
            updatedTokenInfo.setMessageDisplayDate(tabActivity.getAppObj().getSelectedTokenInfo().getMessageDisplayDate()); /* 既存データ */
            updatedTokenInfo.setRsats(tabActivity.getAppObj().getSelectedTokenInfo().getRsats()); /* 既存データ */
            updatedTokenInfo.setDeviceId(tabActivity.getAppObj().getSelectedTokenInfo().getDeviceId()); /* 既存データ */
            updatedTokenInfo.setCustomName(tabActivity.getAppObj().getSelectedTokenInfo().getCustomName()); /* 既存データ */

            // The UI colors are all copied from the selected token's UiInfo, which must therefore
            // be non-null.
            UiInfo newUiInfo = new UiInfo();
            newUiInfo.setTokenInfoId(tabActivity.getAppObj().getSelectedTokenInfo().getId());
            /* 既存データ */
            newUiInfo.setTitleBgColor(tabActivity.getAppObj().getSelectedTokenInfo().getUiInfo().getTitleBgColor());
            newUiInfo.setTitleFontColor(tabActivity.getAppObj().getSelectedTokenInfo().getUiInfo().getTitleFontColor());
            newUiInfo.setCaptionBgColor(tabActivity.getAppObj().getSelectedTokenInfo().getUiInfo().getCaptionBgColor());
            newUiInfo.setCaptionFontColor(tabActivity.getAppObj().getSelectedTokenInfo().getUiInfo().getCaptionFontColor());
            newUiInfo.setFontColor(tabActivity.getAppObj().getSelectedTokenInfo().getUiInfo().getFontColor());

            updatedTokenInfo.setUiInfo(newUiInfo);
            List<PictureInfo> picList = new ArrayList<>();

            // Each picture block is 16 + 248 + 1 = 265 bytes (filename, URL, OTP-add flag), so the
            // blocks start at 33, 33 + 265 = 298 and 298 + 265 = 563.
            PictureInfo pic1 = new PictureInfo();
            pic1.setTokenInfoId(tabActivity.getAppObj().getSelectedTokenInfo().getId());
            pic1.setFilename(OtpUtils.readShiftJisField(responseBytes, 33, 16));
            pic1.setUrl(OtpUtils.readShiftJisField(responseBytes, 49, 248));
            pic1.setOtpAddFlg(OtpUtils.readShiftJisField(responseBytes, 297, 1));
            PictureInfo pic2 = new PictureInfo();
            pic2.setTokenInfoId(tabActivity.getAppObj().getSelectedTokenInfo().getId());
            pic2.setFilename(OtpUtils.readShiftJisField(responseBytes, 298, 16));
            pic2.setUrl(OtpUtils.readShiftJisField(responseBytes, 314, 248));
            pic2.setOtpAddFlg(OtpUtils.readShiftJisField(responseBytes, 562, 1));
            PictureInfo pic3 = new PictureInfo();
            pic3.setTokenInfoId(tabActivity.getAppObj().getSelectedTokenInfo().getId());
            pic3.setFilename(OtpUtils.readShiftJisField(responseBytes, 563, 16));
            pic3.setUrl(OtpUtils.readShiftJisField(responseBytes, 579, 248));
            pic3.setOtpAddFlg(OtpUtils.readShiftJisField(responseBytes, 827, 1));

            picList.add(pic1);
            picList.add(pic2);
            picList.add(pic3);

            InquiryInfo newInquiryInfo = new InquiryInfo();
            newInquiryInfo.setTokenInfoId(tabActivity.getAppObj().getSelectedTokenInfo().getId());
            newInquiryInfo.setInquiry(OtpUtils.readShiftJisField(responseBytes, 829, 48));
            newInquiryInfo.setPhoneNumber(OtpUtils.readShiftJisField(responseBytes, 877, 20));
            newInquiryInfo.setMailAddress(OtpUtils.readShiftJisField(responseBytes, 897, 64));
            newInquiryInfo.setWebSiteUrl(OtpUtils.readShiftJisField(responseBytes, 961, 256));

            updatedTokenInfo.setInquiryInfo(newInquiryInfo);

            // The selected token's biometrics info object is carried over as the same reference.
            BiometricsInfo biometricsInfo = tabActivity.getAppObj().getSelectedTokenInfo().getBiometricsInfo();
            updatedTokenInfo.setBiometricsInfo(biometricsInfo);

            // All validation runs before any image download, so a malformed response never
            // triggers network access.
            if (!InputValidator.isZeroOneOrTwo(updatedTokenInfo.getPinMode())) {
                return new OtpException();
            }

            if (!InputValidator.isBinaryFlag(updatedTokenInfo.getCtfFlg())) {
                return new OtpException();
            }

            if (!InputValidator.isZeroOrOneValue(updatedTokenInfo.getResynchAuthFlg())) {
                return new OtpException();
            }

            for (PictureInfo info : picList) {
                if (!InputValidator.isPictureInfoValid(info)) {
                    return new OtpException();
                }
            }
            if (!InputValidator.isPictureSetValid(picList)) {
                return new OtpException();
            }

            if (!InputValidator.isZeroOrOneOption(updatedTokenInfo.getProvideAuthMode())) {
                return new OtpException();
            }

            // Only pictures with a non-empty filename are downloaded and kept, in slot order. For
            // example, if only block two names a file, the new list has one entry, and
            // settingOtpView would show it in slot one.
            List<PictureInfo> updatedInfos = new ArrayList<>();

            String pathSource = getResources().getString(R.string.IMG_URL);

            // An empty IMG_URL base rejects the whole update.
            if (OtpUtils.isEmpty(pathSource)) {
                return new OtpException();
            }

            for (PictureInfo info : picList) {
                if (!OtpUtils.isEmpty(info.getFilename())) {
                    InputStream isImage = null;
                    try {
                        // The image URL is the IMG_URL base followed by the service id,
                        // "/Android/" and the filename.
                        URL url = new URL(pathSource + String.valueOf(updatedTokenInfo.getServiceId()) + "/Android/" + info.getFilename());
                        // The stream is opened with the app version and refreshTask. refreshTask
                        // must be set when this runs, because isCancelled is called on it next.
                        isImage = AppSessionUtils.openInputStream(url, tabActivity.getAppObj().getAppVesion(), refreshTask);
                        // 通信がキャンセルされた場合、または画像を取得できなかった場合はエラー
                        if (!refreshTask.isCancelled() && isImage != null) {
                            info.setImageDataFromStream(isImage);
                            updatedInfos.add(info);
                        } else {
                            return new OtpException();
                        }

                    } catch (IOException e) {
                        return e;
                    } catch (OtpException e) {
                        return e;
                    } finally {
                        // The stream is closed in finally, even on the early returns above, and a
                        // failure to close is ignored.
                        if (isImage != null) {
                            try {
                                isImage.close();
                            } catch (IOException ignored) {
                            }
                        }
                    }
                }
            }
            updatedTokenInfo.setPicList(updatedInfos);

            // The flag is set only on a change of provide-auth mode from "0" to "1", and nothing
            // here sets it back to false.
            if ("0".equals(tabActivity.getAppObj().getSelectedTokenInfo().getProvideAuthMode()) && "1".equals(updatedTokenInfo.getProvideAuthMode())) {
                authModeChanged = true;
            }

            // The new token info reaches the app object only after every check and download has
            // succeeded.
            tabActivity.getAppObj().setUpdateTokenInfo(updatedTokenInfo);

        } else {
            return new OtpException();
        }

        return null;
    }

    /**
     * デバイスID更新APIのレスポンス内容をチェックする。
     */
    final OtpException checkResultUpdateDeviceId(InputStream is, Integer respCode) {
        // 処理結果のチェック
        if (is == null) {
            //空の場合
            return new OtpException();
        }

        // A success response is exactly the 2 bytes "OK", and anything else yields an
        // OtpException. Encoding and IO errors are wrapped as the cause.
        if (respCode != HttpURLConnection.HTTP_OK) {
            //200以外の場合
            return new OtpException();
        }
        try {
            responseBytes = AppSessionUtils.readStream(is).getBytes("Shift-JIS");

        } catch (UnsupportedEncodingException e) {
            return new OtpException(e);
        } catch (IOException e) {
            return new OtpException(e);
        }
        if (responseBytes.length != 2) {
            return new OtpException();
        }
        String cdResults = OtpUtils.readShiftJisField(responseBytes, 0, 2);
        if (!OtpUtils.isEmpty(cdResults) && "OK".equals(cdResults)) {
            return null;
        } else {
            return new OtpException();
        }
    }

    /**
     * byteにメモリー上のデータが残らないようにデータをクリア
     */
    private void clearData() {
        // The bytes are zero-filled before the reference is dropped, so the array no longer holds
        // the response. The token objects are destroyed the same way, while the pin field is not
        // touched here.
        if (responseBytes != null) {
            for (int i = 0; i < responseBytes.length; i++) {
                responseBytes[i] = 0;
            }
            responseBytes = null;
        }
        if (tokenInfo != null) {
            tokenInfo.destroy();
            tokenInfo = null;
        }
        if (updatedTokenInfo != null) {
            updatedTokenInfo.destroy();
            updatedTokenInfo = null;
        }
    }

    final void startupCopiedMultiplePopupInvalidationHandler() {
        // Each call posts another EnableFlagRunnable, so calls in quick succession leave several
        // pending on the main looper.
        popupEnabled = false;
        Runnable task = new EnableFlagRunnable(this);
        mainHandler.postDelayed(task, 2000);
    }

    /**
     * Returns null after settingOtpView has shown an error screen. Otherwise it chooses the
     * caution text and dialog, then creates otpGenerator and sets the layout margins.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView2 = inflater.inflate(R.layout.activity_otp, container, false);

        // OTPコード表示画面設定
        if (settingOtpView(rootView2)) {
            return null;
        }

        Date nowDate = null;

        try {
            // On ParseException nowDate stays null. The caution dialog may still be shown then,
            // but its display date is not updated.
            nowDate = OtpUtils.normalizeDate(OtpUtils.nowInTokyo());
        } catch (ParseException ignored) {
        }
        // OTP_WARNING holds comma-separated service id prefixes. The caution text is shown when
        // the token's service id starts with any of them.
        String messageTargetServiceIds = getResources().getString(R.string.OTP_WARNING);

        boolean showCautionView = false;
        boolean showCautionDialog = false;

        if ( !OtpUtils.isEmpty(messageTargetServiceIds)) {

            for ( String pref : messageTargetServiceIds.split(",") ) {
                if ( AppSessionUtils.startsWith( tokenInfo.getServiceId(), pref.toCharArray() ) ) {
                    showCautionView = true;
                    // The dialog is suppressed while now falls within the 90 days from the stored
                    // display date: 90 × 24 × 60 × 60 × 1000 = 7,776,000,000 ms. The long literals
                    // keep this above the int range. For example, a date stored on day 0 hides the
                    // dialog through day 89 and shows it again on day 90, and so does a null date
                    // or a date later than now.
                    if ( nowDate != null
                            && tokenInfo.getMessageDisplayDate()!=null
                            && (OtpUtils.toMillis(nowDate)<OtpUtils.toMillis(tokenInfo.getMessageDisplayDate())+90L*24L*60L*60L*1000L
                            && OtpUtils.toMillis(nowDate)>=OtpUtils.toMillis(tokenInfo.getMessageDisplayDate()))
                            ) {
                        // 無操作
                    } else {
                        showCautionDialog = true;
                    }
                }
            }
        }

        //[web]メッセージ表示
        TextView S10_tv_caution = rootView2.findViewById(R.id.S10_tv_caution);
        if ( showCautionView ) {
            S10_tv_caution.setVisibility( View.VISIBLE );
        } else {
            S10_tv_caution.setVisibility( View.GONE );
        }

        if ( showCautionDialog ) {
            showErrorDialog( R.string.FORMS10_MSG3, null );
            // Recording nowDate in storage and on the token starts a new 90-day quiet period. A
            // storage failure shows detail code 00 and returns no view.
            if ( nowDate != null ) {
                try {
                    AppSessionUtils.updateMessageDisplayDate( tokenInfo.getId(), nowDate );
                } catch ( OtpException e ) {
                    final ArrayList<String> error = new ArrayList<>();
                    error.add(getErrorDetailCode("A999", "03", "00"));
                    showErrorActivity(R.string.SEH_ET6_A999, error, false, false, true, true);
                    return null;
                }
                tokenInfo.setMessageDisplayDate(nowDate);
            }
        }
        // メモリ上に保持されているアプリ情報をクリアする。
        checkClearMemoryDetail();

        // Once otpGenerator exists, later settingOtpView calls no longer reset timeRemaining.
        otpGenerator = new OtpDisplayHandler(this.tabActivity, this.tokenInfo.getSerialNumber(), this.pin);

        View S10_otp_code_layout = rootView2.findViewById(R.id.S10_otp_code_layout);
        tabActivity.setLayoutMarginWidthLevel1(S10_otp_code_layout, true, false);
        tabActivity.setLayoutMarginWidthLevel1( rootView2.findViewById(R.id.S10_time_copy_layout), false, false );
        tabActivity.setLayoutMarginWidthLevel1( S10_tv_caution, false, false );
        tabActivity.setLayoutMarginWidthLevel1( rootView2.findViewById(R.id.S10_serial), false, false );
        tabActivity.setLayoutMarginWidthLevel1( rootView2.findViewById(R.id.S10_use_start), false, false );
        tabActivity.setLayoutMarginWidthLevel1( rootView2.findViewById(R.id.S10_deadline), false, true );

        return rootView2;
    }

    @Override
    public void onDestroy() {
        // The sensitive fields are wiped before the framework teardown in super.onDestroy.
        clearData();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // tickTimer is set to null so that onResume builds a fresh OtpRefreshTask, since
        // java.util.Timer refuses to schedule a TimerTask that has been cancelled.
        if (this.tickTimer != null) {
            this.tickTimer.cancel();
            this.tickTimer = null;
        }
        BaseTask bt = this.refreshTask;
        if (bt != null) {
            bt.dismissDialog();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing stops the per-second task and hides any refresh dialog, but the Timer held by
        // the app object is left in place.
        if (this.tickTimer != null) {
            this.tickTimer.cancel();
            this.tickTimer = null;
        }
        BaseTask bt = this.refreshTask;
        if (bt != null) {
            bt.dismissDialog();
        }
    }

    /**
     * The steps run in order: the biometrics check, the viewReady gate, reloading a null tokenInfo
     * (detail 14), and the launchingNextActivity skip. Then come the optional service update, the
     * optional device check, a fresh code, and scheduling the tick timer. Any error screen returns
     * before the timer is scheduled.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void onResume() {
        super.onResume();

        biometricsFailed = false;
        biometrics();
        if (biometricsFailed) {
            return;
        }

        if (!viewReady) {
            return;
        }


        // TokenInfoがnullの場合は再度取得
        if (tokenInfo == null) {
            try {
                // 画面情報の取得
                tokenInfo = AppSessionUtils.loadTokenDetail(tabActivity.getAppObj().getSelectedTokenInfo().getId());

            } catch (OtpException e) {
                final ArrayList<String> error = MessageUtils.newErrorList();
                error.add(getErrorDetailCode("A999", "03", "14"));
                showErrorActivity(R.string.SEH_ET6_A999, error, false, false, true, true);
                return;
            }
        }

        // When launchingNextActivity is set, the refresh, the device check and the OTP update are all
        // skipped.
        if (tabActivity.launchingNextActivity) {
            return;
        } else {
            // SERVICE_UPDATE lists comma-separated service id prefixes. At the first prefix that
            // matches, the loop either adopts a running OtpServiceUpdateTask or reloads the token,
            // makes it the selected token, disables the tabs and starts a new task, then stops.
            // Each prefix that does not match before that clears the login session if a task is
            // running.
            String messageTargetServiceIds = getResources().getString(R.string.SERVICE_UPDATE);
            if (!OtpUtils.isEmpty(messageTargetServiceIds)) {
                for (String pref : messageTargetServiceIds.split(",")) {
                    if (AppSessionUtils.startsWith(tokenInfo.getServiceId(), pref.toCharArray())) {
                        OtpServiceUpdateTask existingTask = (OtpServiceUpdateTask) appManager.findRunningTask(OtpServiceUpdateTask.class);
                        // Adopting the task that is already running avoids starting a second
                        // update task.
                        if (existingTask != null) {
                            refreshTask = existingTask;
                            break;
                        }
                        try {
                            // 画面情報の取得
                            tokenInfo = AppSessionUtils.loadTokenDetail(tabActivity.getAppObj().getSelectedTokenInfo().getId());

                        } catch (OtpException e) {
                            final ArrayList<String> error = MessageUtils.newErrorList();
                            error.add(getErrorDetailCode("A999", "03", "15"));
                            showErrorActivity(R.string.SEH_ET6_A999, error, false, false, true, true);
                            return;
                        }

                        tabActivity.getAppObj().setSelectedTokenInfo(tokenInfo);

                        tabActivity.setTabEnabled(false);

                        // タブ情報更新用タスク設定
                        refreshTask = new OtpServiceUpdateTask(this);
                        refreshTask.execute();
                        break;
                    } else {
                        OtpServiceUpdateTask starupTask = (OtpServiceUpdateTask) appManager.findRunningTask(OtpServiceUpdateTask.class);
                        if (starupTask != null) {
                            //メモリ上に情報が残っている場合
                            //メモリをクリアする
                            AppSessionUtils.clearLoginSession();
                        }
                    }
                }

            } else {
                //画面からサービス・タブ情報のチェックを行わないサービスの場合
                //    アプリ内のみメモリクリア処理
                OtpServiceUpdateTask starupTask = (OtpServiceUpdateTask) appManager.findRunningTask(OtpServiceUpdateTask.class);
                if (starupTask != null) {
                    //メモリ上に情報が残っている場合
                    //メモリをクリアする
                    AppSessionUtils.clearLoginSession();
                }
            }

            // A device check runs only when the use-auth mode is "1" and the stored device id
            // differs from the current one. The tabs stay disabled while it runs.
            if ("1".equals(tokenInfo.getUseAuthMode())) {
                if (!AppSessionUtils.getDeviceId().equals(tokenInfo.getDeviceId())) {
                    tabActivity.setTabEnabled(false);
                    deviceCheckTask = new DeviceCheckTask(this);
                    deviceCheckTask.execute();
                }
            }
            AndroidSecurIDLib mAPI;

            try {
                // Library failures here use detail codes 16 and 17, and getOtp failures below use
                // 18 through 23.
                mAPI = new AndroidSecurIDLib(tabActivity);
            } catch (InvalidParameterException e) {
                final ArrayList<String> error = MessageUtils.newErrorList();
                error.add(getErrorDetailCode("A999", "03", "16"));
                showErrorActivity(R.string.SEH_ET6_A999, error, false, false, true, true);
                return;
            } catch (SecurIDLibException e) {
                final ArrayList<String> error = MessageUtils.newErrorList();
                error.add(getErrorDetailCode("A999", "03", "17"));
                showErrorActivity(R.string.SEH_ET6_A999, error, false, false, true, true);
                return;
            }

            String otp;

            try {

                byte[] pinClone = AppSessionUtils.copyBytes(pin);

                Otp otpInfo = mAPI.getOtp(this.tokenInfo.getSerialNumber(), pinClone);

                otp = otpInfo.getOtp();
                timeRemaining = otpInfo.getTimeRemaining();

                //残り秒数を1秒内部に持つ。残り秒数が1秒経過後、 OTPコード再生成処理に移る
                timeRemaining = timeRemaining - 1;

            } catch (InvalidPinLengthException e) {
                final ArrayList<String> error = MessageUtils.newErrorList();
                error.add(getErrorDetailCode("A999", "03", "18"));
                showErrorActivity(R.string.SEH_ET6_A999, error, false, false, true, true);
                return;
            } catch (InvalidPinException e) {
                final ArrayList<String> error = MessageUtils.newErrorList();
                error.add(getErrorDetailCode("A999", "03", "19"));
                showErrorActivity(R.string.SEH_ET6_A999, error, false, false, true, true);
                return;
            } catch (ExpiredTokenException e) {
                final ArrayList<String> error = MessageUtils.newErrorList();
                error.add(getErrorDetailCode("A999", "03", "20"));
                showErrorActivity(R.string.SEH_ET6_A999, error, false, false, true, true);
                return;
            } catch (TokenNotFoundException e) {
                final ArrayList<String> error = MessageUtils.newErrorList();
                error.add(getErrorDetailCode("A999", "03", "21"));
                showErrorActivity(R.string.SEH_ET6_A999, error, false, false, true, true);
                return;
            } catch (InvalidParameterException e) {
                final ArrayList<String> error = MessageUtils.newErrorList();
                error.add(getErrorDetailCode("A999", "03", "22"));
                showErrorActivity(R.string.SEH_ET6_A999, error, false, false, true, true);
                return;
            } catch (SecurIDLibException e) {
                final ArrayList<String> error = MessageUtils.newErrorList();
                error.add(getErrorDetailCode("A999", "03", "23"));
                showErrorActivity(R.string.SEH_ET6_A999, error, false, false, true, true);
                return;
            }
            // OTPコード更新処理
            // OTPコード
            TextView edited = rootView2.findViewById(R.id.S10_tv_otp_code);
            edited.setText(otp);

            // 残り秒数
            TextView remainSeconds = rootView2.findViewById(R.id.S10_tv_time);
            remainSeconds.setText(String.valueOf(timeRemaining));

            // OTP更新処理制御用のタイマーの作成
            if(tickTimer == null){
                tickTimer = new OtpRefreshTask(this);
            }
            // otpGenerator is rebuilt with the current serial and PIN on every resume.
            otpGenerator = new OtpDisplayHandler(this.tabActivity, this.tokenInfo.getSerialNumber(), this.pin);
            // Each resume stores a new Timer in the app object and runs tickTimer after 1000 ms,
            // then every 1000 ms.
            tabActivity.getAppObj().setOtpTimer(new Timer());
            tabActivity.getAppObj().getOtpTimer().schedule(tickTimer, 1000, 1000);

            OtpServiceUpdateTask bt = (OtpServiceUpdateTask) appManager.findRunningTask(OtpServiceUpdateTask.class);
            // A running update task is attached to the current activity so its work targets this
            // screen.
            if(bt != null){
                this.refreshTask = bt;
                this.refreshTask.attachActivity(tabActivity);
            }
        }
    }

    @Override
    public void openBrowser(String url) throws OtpException {
        // The shared OTP timer is cancelled and removed before leaving for the browser, and the
        // next onResume schedules a new one.
        if(tabActivity.getAppObj().getOtpTimer() != null){
            tabActivity.getAppObj().getOtpTimer().cancel();
            tabActivity.getAppObj().setOtpTimer(null);
        }
        super.openBrowser(url);
    }
}
