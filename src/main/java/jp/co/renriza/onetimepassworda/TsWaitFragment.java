/*
 * Runs the screen that waits for a reply from a TsWaitTask and turns that reply into stored
 * transaction data or an error screen or dialog. onCreateView reads one-shot arguments and may
 * start the task. onResume re-checks biometrics and then reattaches a task that is still running.
 * acceptTsUpdate parses a response stream into resultCode and resultDetail, and
 * checkAndSetTransactionData decodes the payload and stores it. settingUpdateTaskError maps those
 * codes to messages, and clearResponseData resets the shared state of responseData and the two
 * codes.
 */
package jp.co.renriza.onetimepassworda;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.rsa.securidlib.android.AndroidSecurIDLib;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.InvalidPinException;
import com.rsa.securidlib.exceptions.InvalidPinLengthException;
import com.rsa.securidlib.exceptions.InvalidTokenOperationException;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.exceptions.TokenNotFoundException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import support.text.format.util.MessageUtils;
import app.errors.DialogUtils;
import app.errors.OtpUtils;
import jp.co.renriza.onetimepassworda.bean.BiometricsInfo;
import jp.co.renriza.onetimepassworda.bean.TokenInfo;
import jp.co.renriza.onetimepassworda.common.BackKeyClickListener;
import jp.co.renriza.onetimepassworda.common.BaseFragment;
import jp.co.renriza.onetimepassworda.common.ErrorMessageList;
import jp.co.renriza.onetimepassworda.common.OtpException;
import jp.co.renriza.onetimepassworda.result.BaseTask;
import jp.co.renriza.onetimepassworda.utils.AppSessionUtils;
import jp.co.renriza.onetimepassworda.view.ButtonForImage;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * TS待機画面の制御
 *
 */
public class TsWaitFragment extends BaseFragment
{
    /**
     * biometrics() sets this when its check fails; onResume resets it first and stops before
     * reattaching the task if it ends up true.
     */
    private boolean        biometricsFailed;

    /**
     * Holds the Shift-JIS bytes of the last response: bytes 0–1 are the result code, 2–11 the
     * transaction ID, and 12 onward the encoded payload. clearResponseData zeroes and drops it.
     */
    private byte[]         responseData;
    TokenInfo              tokenInfo;

    /**
     * It is registered in onAttach and unregistered in onDetach, and receives local broadcasts
     * whose action is this class's name.
     */
    private final BroadcastReceiver updateReceiver = new TsWaitFragmentReceiver(this);

    /**
     * This is the task started in onCreateView or reattached in onResume; it is set to null
     * whenever the task error screen or dialog helpers run.
     */
    TsWaitTask pollingTask;
    /**
     * acceptTsUpdate and checkAndSetTransactionData fill this and settingUpdateTaskError reads it;
     * an empty code marks success, and an error code is paired with a detail code in resultDetail.
     */
    String resultCode;
    String resultDetail;


    /* ************************************************************************
     *
     * コンストラクタ・イベントリスナー設定
     *
     * ********************************************************************** */

    /**
     * コンストラクタ
     */
    public TsWaitFragment()
    {
    }

    /**
     * TS更新通知用のブロードキャストレシーバーを登録する
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        IntentFilter intf = new IntentFilter(TsWaitFragment.class.getName());
        LocalBroadcastManager.getInstance(tabActivity).registerReceiver(updateReceiver, intf);
    }

    /**
     * 画面作成時の処理
     * ・TS待機画面の画面作成
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.activity_ts_standby, container, false);

        boolean tsChange		= false;			// TS変更した場合に true
        int        errorNo      = 0;
        ArrayList errorArgList = new ArrayList<String>();
        Bundle bundle = this.getArguments();

        // Arguments are one-shot: each value is read and then removed from the bundle, so a later
        // recreation of the view neither repeats the error dialog nor shows the changed message
        // again.
        if (bundle != null) {
            tsChange  = bundle.getBoolean("tsChangedFlg", false);
            errorNo   = bundle.getInt("tsUpdateErrorMsg", 0);
            // A missing wrapper gives an empty argument list rather than null.
            ErrorMessageList wrapper = (ErrorMessageList)bundle.getSerializable("tsUpdateErrorMsgArgList");
            if (wrapper == null) {
                errorArgList = new ArrayList<String>();
            } else {
                errorArgList = wrapper.items;
            }
            bundle.remove("tsChangedFlg");
            bundle.remove("tsUpdateErrorMsg");
            bundle.remove("tsUpdateErrorMsgArgList");
        }

        tokenInfo = this.tabActivity.getAppObj().getSelectedTokenInfo();

        // 標準onNewIntent用intent退避部分クリア
        Intent intent = this.tabActivity.getAppObj().getIntent();
        // This clears the resume extras that the background branch of settingUpdateTaskError puts
        // on the intent, now that the screen is being shown.
        if (intent != null) {
            intent.removeExtra("resumeFragmnetTs");
            intent.removeExtra(String.valueOf(R.id.S61_ts_comp_message));
        }

        // 画面初期化処理
        setTitleName(rootView, tokenInfo.getNameAddCustomName());
        // PIN mode "0" leaves the left title button without a listener; any other mode wires it to
        // BackKeyClickListener.
        if (!"0".equals(tokenInfo.getPinMode())) {
            // PIN使用・不使用変更（使用）ボタンタップ処理
            getTitleLeftBtnForPinReinput(rootView).setOnClickListener(new BackKeyClickListener(this));
        }

        // マニュアルボタンタップ処理
        getTitileRightBtnForManual(rootView).setOnClickListener(new TsManualClickListener(this));

        TextView message = (TextView)rootView
                .findViewById(R.id.S63_tv_ts_wait_message);
        // FORMS63_MSG3 is used when tsChangedFlg was true, otherwise FORMS63_MSG2.
        message.setText(getString(tsChange ? R.string.FORMS63_MSG3 : R.string.FORMS63_MSG2));
        tabActivity.setLayoutMarginWidthLevel1(message, true, false);

        // 更新ボタンタップ処理
        ButtonForImage      updateBtn = (ButtonForImage)rootView
                .findViewById(R.id.S63_btn_update);
        Drawable        updateImg = getResources().getDrawable(R.drawable.update);
        // SRC_IN keeps the icon's shape and paints it in the current font color.
        updateImg.setColorFilter(getFontColor(), PorterDuff.Mode.SRC_IN);
        updateBtn.setCompoundDrawables(updateImg, null, null, null);

        // リスナーを登録
        ViewTreeObserver viewTreeObserver1 = updateBtn.getViewTreeObserver();
        viewTreeObserver1.addOnGlobalLayoutListener(new ButtonPaddingLayoutListener2(this, updateBtn));

        updateBtn.setOnClickListener(new TsWaitClickListener(this));
        tabActivity.setLayoutMarginWidthLevel2(updateBtn, false, true);

        // フォント色設定
        LinearLayout baseLayout = (LinearLayout) rootView.findViewById(R.id.S63_linear_layout);
        this.settingFontColor(baseLayout);

        // 画面サイズ拡大対応
        this.updateLayout(rootView);

        this.tabActivity.changeTabTsInfoNotExist();

        // エラーダイアログ表示処理
        if (errorNo != 0) {
            // This uses the code and arguments taken from the bundle above; 0 means no error.
            this.showErrorDialog(errorNo, errorArgList);
        }

        AppSessionUtils.clearTransactionData();

        // TS待機処理の開始が要求されている場合はタスクを開始する
        if (tabActivity.tsWaitRequested) {
            // The request flag is consumed here, so one request starts one task. Back handling and
            // tabs stay locked while the task runs, the same backKeyHandled guard that the click
            // listeners check.
            tabActivity.backKeyHandled = true;
            tabActivity.tsWaitRequested = false;
            tabActivity.setTabEnabled(false);

            pollingTask = new TsWaitTask(this);
            pollingTask.execute();
        }

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LocalBroadcastManager.getInstance(tabActivity).unregisterReceiver(updateReceiver);
    }


    /* ************************************************************************
     *
     * ライフサイクルメソッド
     *
     * ********************************************************************** */

    /**
     * onPause時処理
     * ・ダイアログを非表示にする
     */
    @Override
    public void onPause()
    {
        super.onPause();
        // Only the task's dialog is hidden; the task is not cancelled here, so onResume can pick
        // it up again.
        if (pollingTask != null) {
            pollingTask.dismissDialog();
        }
    }

    /**
     * onResume時処理
     * ・生体認証情報を確認し、実行中のタスクがあれば画面に再接続する
     */
    @Override
    public void onResume()
    {
        super.onResume();
        biometricsFailed = false;

        // Biometrics are checked before reattaching; on failure an error screen has already been
        // shown and the task is left unattached.
        biometrics();
        if (biometricsFailed) {
            return;
        }

        // A TsWaitTask that appManager still reports as running is adopted and attached to the
        // current activity, with tabs kept disabled.
        BaseTask extask = this.appManager.findRunningTask(TsWaitTask.class);
        if (extask != null) {
            tabActivity.setTabEnabled(false);
            pollingTask = (TsWaitTask)extask;
            pollingTask.attachActivity(tabActivity);
        }
    }

    /* ************************************************************************
     *
     * 内部メソッド
     *
     * ********************************************************************** */

    /**
     * 生体認証処理
     */
    private void biometrics() {

        ArrayList<String> targetTypeList = new ArrayList<String>();
        targetTypeList.add("01");
        // A non-empty list from getAvailableOptions ends the check early without touching the
        // token's biometrics info; only an empty list leads to the reload below.
        ArrayList<String> msgids = DialogUtils.getAvailableOptions(this.getContext(), targetTypeList, true);

        if (!msgids.isEmpty()) {
            return;
        }

        try {
            // Type "01" info is disabled in the session before the stored info for the selected
            // token is loaded.
            AppSessionUtils.disableBiometricsInfo("01");
            BiometricsInfo info = AppSessionUtils.loadBiometricsInfo(tokenInfo.getId());

            // This fails only when neither storage nor the in-memory token has biometrics info. If
            // only storage returns null, the token's info is still replaced with that null.
            if (info == null && tokenInfo.getBiometricsInfo() == null) {
                throw new OtpException();
            }
            tokenInfo.setBiometricsInfo(info);
            tabActivity.getAppObj().setSelectedTokenInfo(tokenInfo);

        } catch (Exception e) {
        	// Any exception from the reload, not only the one thrown above, lands here. It clears
        	// all session data, hides the task's dialog and shows the A999 error screen with
        	// detail 35.
        	biometricsFailed = true;
        	
        	AppSessionUtils.clearAllSessionData();

        	if (pollingTask!= null){
        		pollingTask.dismissDialog();
        	}
        	ArrayList args = new ArrayList();
        	args.add(getErrorDetailCode("A999", "22", "35"));

        	showErrorActivity(R.string.SEH_ET6_A999, args, false, false, true, true);
        }
    }

    /**
     * 取引情報アプリ転送チェック処理（TS待機時用）
     */
    final void checkAndSetTransactionData() {
        // The transaction ID is the 10 bytes from offset 2 and must be numeric. The remainder,
        // from offset 12 to the end, is the Base64 text decoded below. acceptTsUpdate reports
        // success only for responses longer than 12 bytes, so in that case the remainder is
        // non-empty.
        String transactionId = OtpUtils.readShiftJisField(responseData, 2, 10);
        if (!OtpUtils.isNumeric(transactionId)){
            this.resultCode  = "A999";
            this.resultDetail = "09";
            return;
        }
        String prmA = OtpUtils.readShiftJisField(responseData, 12, responseData.length - 12);

        byte[] tdpTransactionData = null;
        try {
            tdpTransactionData = Base64.decode(prmA, Base64.DEFAULT);
        } catch (Exception e) {
            OtpUtils.logError("TS待機画面での取引情報アプリ転送で取得したTDPデータのBase64デコード中に例外発生",e,getResources());
            this.resultCode  = "A999";
            this.resultDetail = "34";
            return;
        }

        // TDPデータを読み込みTS情報インスタンスを取得
        AndroidSecurIDLib tokenLib = null;
        // Each failure from here on sets A999 with its own detail code and returns before anything
        // is stored, so the app object keeps its previous transaction ID and TDP data.
        try {
            tokenLib = new AndroidSecurIDLib(this.tabActivity);
        } catch (InvalidParameterException e) {
            this.resultCode  = "A999";
            this.resultDetail = "10";
            return;
        } catch (SecurIDLibException e) {
            this.resultCode  = "A999";
            this.resultDetail = "11";
            return;
        }
        HashMap<String, Object> tsInfo = null;
        try {
            // The SecurID library extracts the transaction data from the TDP bytes, and each of
            // its exception types maps to a distinct detail code from 12 to 15.
            tsInfo = tokenLib.getDataFromTdp(tdpTransactionData);
        } catch (InvalidTokenOperationException e){
            this.resultCode  = "A999";
            this.resultDetail = "12";
            return;
        } catch (TokenNotFoundException e) {
            this.resultCode  = "A999";
            this.resultDetail = "13";
            return;
        } catch (InvalidParameterException e) {
            this.resultCode  = "A999";
            this.resultDetail = "14";
            return;
        } catch (SecurIDLibException e) {
            this.resultCode  = "A999";
            this.resultDetail = "15";
            return;
        }

        // TS情報の取引情報取得
        byte[] txData = (byte[]) tsInfo.get("tdpTransactionData");
        String[] txDataStr;
        try {
            // The -1 limit keeps trailing empty fields, so "a\tb\tc\t\t" splits into five fields
            // and passes the count check.
            txDataStr = (new String(txData, "UTF-8")).split("\t", -1);
        } catch (UnsupportedEncodingException e) {
            this.resultCode  = "A999";
            this.resultDetail = "16";
            return;
        }

        if (txDataStr == null || txDataStr.length != 5) {
            this.resultCode  = "A999";
            this.resultDetail = "17";
            return;
        }
        // Fields 0 and 1 must be non-empty, and fields 3 and 4 must be both empty or both filled.
        // For example, [a, b, c, x, ""] fails with detail 18.
        if (OtpUtils.isEmpty(txDataStr[0])
                || OtpUtils.isEmpty(txDataStr[1])
                || (OtpUtils.isEmpty(txDataStr[3])
                        && !OtpUtils.isEmpty(txDataStr[4]))
                || (!OtpUtils.isEmpty(txDataStr[3])
                        && OtpUtils.isEmpty(txDataStr[4]))) {
            this.resultCode  = "A999";
            this.resultDetail = "18";
            return;
        }

        // 取引情報アプリ転送で取得したトランザクションIDを保持
        tabActivity.getAppObj().setTransactionId(transactionId);

        // 取引情報アプリ転送で取得したTDPデータを保持
        tabActivity.getAppObj().setTdpData(txData);
    }

    /**
     * 取引情報アプリ転送の正常受信後処理
     */
    final void acceptTsUpdate(InputStream responseIs, Integer tsWaitStatus ) {
        // ＜異常系＞
        if (responseIs == null) {
            // A null stream gives A600/01 and a status other than 200 gives A600/02, before
            // anything is read.
            this.resultCode  = "A600";
            this.resultDetail = "01";
            return;
        }
        if (tsWaitStatus != 200) {
            this.resultCode  = "A600";
            this.resultDetail = "02";
            return;
        }

        // ＜正常系＞
        try {
            // The response is read as text and re-encoded to Shift-JIS, so every offset used here
            // and in checkAndSetTransactionData counts Shift-JIS bytes.
            responseData = AppSessionUtils.readStream(responseIs).getBytes("Shift-JIS");
        } catch (UnsupportedEncodingException e) {
            this.resultCode  = "A999";
            this.resultDetail = "19";
            return;
        } catch (IOException e) {
            this.resultCode  = "A999";
            this.resultDetail = "20";
            return;
        }

        // A response shorter than two bytes has no room for the result code.
        if (responseData.length < 2) {
            this.resultCode  = "A601";
            this.resultDetail = "00";
            return;
        }

        // The first two bytes are the result code. An "OK" reply of exactly 2 bytes gives A602,
        // one of 3 to 12 bytes gives A601, and one longer than 12 passes. Any other code must be
        // exactly 2 bytes or it gives A603; for example "H2" alone reaches the mapping below and
        // "H2x" does not.
        String resultCd = OtpUtils.readShiftJisField(responseData, 0, 2);

    	// ＜異常系＞
        if ("OK".equals(resultCd)
            && responseData.length == 2) {
            this.resultCode  = "A602";
            this.resultDetail = "00";
            return;
        }
        if ("OK".equals(resultCd)
            && responseData.length <= 12) {
            this.resultCode  = "A601";
            this.resultDetail = "00";
            return;
        }
        if (!"OK".equals(resultCd)
            && (responseData.length > 2)) {
            this.resultCode  = "A603";
            this.resultDetail = "00";
            return;
        }

        // Success leaves both codes empty; settingUpdateTaskError turns an empty code into
        // A999/30.
        if ("OK".equals(resultCd)) {
            this.resultCode  = "";
            this.resultDetail = "";
            return;
        }
        else if ("A1".equals(resultCd)) {
            // Each known two-letter code gets the "S6" prefix and detail "00", and
            // settingUpdateTaskError has a dedicated branch for each one.
            this.resultCode  = "S6A1";
            this.resultDetail = "00";
            return;
        }
        else if ("A2".equals(resultCd)) {
            this.resultCode  = "S6A2";
            this.resultDetail = "00";
            return;
        }
        else if ("A3".equals(resultCd)) {
            this.resultCode  = "S6A3";
            this.resultDetail = "00";
            return;
        }
        else if ("A6".equals(resultCd)) {
            this.resultCode  = "S6A6";
            this.resultDetail = "00";
            return;
        }
        else if ("B3".equals(resultCd)) {
            this.resultCode  = "S6B3";
            this.resultDetail = "00";
            return;
        }
        else if ("B5".equals(resultCd)) {
            this.resultCode  = "S6B5";
            this.resultDetail = "00";
            return;
        }
        else if ("B6".equals(resultCd)) {
            this.resultCode  = "S6B6";
            this.resultDetail = "00";
            return;
        }
        else if ("D2".equals(resultCd)) {
            this.resultCode  = "S6D2";
            this.resultDetail = "00";
            return;
        }
        else if ("E2".equals(resultCd)) {
            this.resultCode  = "S6E2";
            this.resultDetail = "00";
            return;
        }
        else if ("E3".equals(resultCd)) {
            this.resultCode  = "S6E3";
            this.resultDetail = "00";
            return;
        }
        else if ("G1".equals(resultCd)) {
            this.resultCode  = "S6G1";
            this.resultDetail = "00";
            return;
        }
        else if ("H1".equals(resultCd)) {
            // H1 sets no detail, so resultDetail keeps its previous value; settingUpdateTaskError
            // builds the H1 detail from the PIN mode instead.
            this.resultCode  = "S6H1";
            return;
        }
        else if ("H2".equals(resultCd)) {
        	// H2 first waits out the current OTP's remaining lifetime and only then reports S6H2.
        	// Any failure on the way reports A999 with a detail from 21 to 29 instead.
        	AndroidSecurIDLib appLib = null;
        	
        	try {
        		appLib = new AndroidSecurIDLib(this.tabActivity);
        	} catch (InvalidParameterException e) {
	        	this.resultCode  = "A999";
	        	this.resultDetail = "21";
	        	return;
        	} catch (SecurIDLibException e) {
	        	this.resultCode  = "A999";
	        	this.resultDetail = "22";
	        	return;
        	}
        	
        	// getTimeRemaining is multiplied by 1000 for Thread.sleep's milliseconds, so a value
        	// of 12 blocks the calling thread for 12000 ms. An empty byte array is passed as the
        	// PIN.
        	try {
	        	// 現在のOTPの残り有効時間だけ待機する
	        	Thread.sleep(appLib.getOtp(tokenInfo.getSerialNumber(), new byte[]{}).getTimeRemaining() * 1000);
        	} catch (InvalidPinLengthException e) {
	        	this.resultCode  = "A999";
	        	this.resultDetail = "23";
	        	return;
        	} catch (InvalidPinException e) {
	        	this.resultCode  = "A999";
	        	this.resultDetail = "24";
	        	return;
        	} catch (ExpiredTokenException e) {
	        	this.resultCode  = "A999";
	        	this.resultDetail = "25";
	        	return;
        	} catch (TokenNotFoundException e) {
	        	this.resultCode  = "A999";
	        	this.resultDetail = "26";
	        	return;
        	} catch (InvalidParameterException e) {
	        	this.resultCode  = "A999";
	        	this.resultDetail = "27";
	        	return;
        	} catch (SecurIDLibException e) {
	        	this.resultCode  = "A999";
	        	this.resultDetail = "28";
	        	return;
        	} catch (InterruptedException e) {
	        	this.resultCode  = "A999";
	        	this.resultDetail = "29";
	        	return;
        	}
            this.resultCode  = "S6H2";
            this.resultDetail = "00";
            return;
        }
        else if ("H9".equals(resultCd)) {
            this.resultCode  = "S6H9";
            this.resultDetail = "00";
            return;
        }
        else if ("J5".equals(resultCd)) {
            this.resultCode  = "S6J5";
            this.resultDetail = "00";
            return;
        }
        else if ("K1".equals(resultCd)) {
            this.resultCode  = "S6K1";
            this.resultDetail = "00";
            return;
        }
        else if ("EX".equals(resultCd)) {
            this.resultCode  = "S6EX";
            this.resultDetail = "00";
            return;
        }
        else {
            // S6 + CL01の応答コードをそのまま編集
            this.resultCode  = MessageUtils.concat("S6", resultCd);
            // Unknown codes are still given the S6 prefix, for example "Z9" becomes "S6Z9", which
            // settingUpdateTaskError routes to its generic S6 error screen.
            this.resultDetail = "00";
            return;
        }
    }

    /**
     * 取引情報アプリ転送 POST時の通信エラー時処理(画面側)
     */
    final void settingUpdateTaskError()
    {

        ArrayList args = new ArrayList();
    	
    	// Session data is cleared for an empty code, S6K1 and A999 before a branch is chosen; the
    	// empty case then recurses as A999 and clears again.
    	if(OtpUtils.isEmpty(resultCode) || "S6K1".equals(resultCode) || "A999".equals(resultCode)){
        	AppSessionUtils.clearAllSessionData();
    	}

        // A999
        if (OtpUtils.isEmpty(resultCode)) {
            // An empty code is rewritten to A999/30 and handled by one recursive call, which ends
            // because A999 has its own branch.
            this.resultCode  = "A999";
            this.resultDetail = "30";
            this.settingUpdateTaskError();
        }
        
        // ＜異常系＞
        else if("A600".equals(resultCode)) {
            // Each error branch adds the arguments for its message, some starting with the update
            // name, and ends with the detail code built from resultCode, "22" and resultDetail.
            // The show helpers then clear the response and drop the task.
            args.add(getErrorDetailCode(resultCode, "22", resultDetail));
            showTaskErrorDialog(R.string.SEH_ET3_A100, args);
        }
        else if("A601".equals(resultCode)) {
            args.add(R.string.S60_UPDATE_NAME);
            args.add(getErrorDetailCode(resultCode, "22", resultDetail));
            showTaskErrorDialog(R.string.SEH_ET2_A001, args);
        }
        else if("A602".equals(resultCode)) {
            args.add(R.string.S60_UPDATE_NAME);
            args.add(getErrorDetailCode(resultCode, "22", resultDetail));
            showTaskErrorDialog(R.string.SEH_ET2_A001, args);
        }
        else if("A603".equals(resultCode)) {
            args.add(R.string.S60_UPDATE_NAME);
            args.add(getErrorDetailCode(resultCode, "22", resultDetail));
            showTaskErrorDialog(R.string.SEH_ET2_A001, args);
        }
        else if("S6A1".equals(resultCode)) {
            args.add(R.string.S60_UPDATE_NAME);
            args.add(getErrorDetailCode(resultCode, "22", resultDetail));
            showTaskErrorDialog(R.string.SEH_ET1_A001, args);
        }
        else if("S6A2".equals(resultCode)) {
            args.add(getErrorDetailCode(resultCode, "22", resultDetail));
            showTaskErrorDialog(R.string.SEH_ET1_A002, args);
        }
        else if("S6A3".equals(resultCode)) {
            args.add(getErrorDetailCode(resultCode, "22", resultDetail));
            showTaskErrorDialog(R.string.SEH_ET1_A002, args);
        }
        else if("S6A6".equals(resultCode)) {
            args.add(getErrorDetailCode(resultCode, "22", resultDetail));
            showTaskErrorDialog(R.string.SEH_ET1_A6, args);
        }
        else if("S6B3".equals(resultCode)) {
            args.add(getErrorDetailCode(resultCode, "22", resultDetail));
            showTaskErrorDialog(R.string.SEH_ET1_B3, args);
        }
        else if("S6B5".equals(resultCode)) {
            args.add(getErrorDetailCode(resultCode, "22", resultDetail));
            showTaskErrorDialog(R.string.SEH_ET1_B5_2, args);
        }
        else if("S6B6".equals(resultCode)) {
            args.add(R.string.S60_UPDATE_NAME);
            args.add(getErrorDetailCode(resultCode, "22", resultDetail));
            showTaskErrorDialog(R.string.SEH_ET1_A001, args);
        }
        else if("S6D2".equals(resultCode)) {
            args.add(R.string.S60_UPDATE_NAME);
            args.add(getErrorDetailCode(resultCode, "22", resultDetail));
            showTaskErrorDialog(R.string.SEH_ET1_A001, args);
        }
        else if("S6E2".equals(resultCode)) {
            args.add(getErrorDetailCode(resultCode, "22", resultDetail));
            showTaskErrorDialog(R.string.SEH_ET1_E2, args);
        }
        else if("S6E3".equals(resultCode)) {
            args.add(getErrorDetailCode(resultCode, "22", resultDetail));
            showTaskErrorDialog(R.string.SEH_ET1_E3, args);
        }
        else if("S6G1".equals(resultCode)) {
            args.add(R.string.S60_UPDATE_NAME);
            args.add(getErrorDetailCode(resultCode, "22", resultDetail));
            showTaskErrorDialog(R.string.SEH_ET1_A001, args);
        }
        else if("S6H1".equals(resultCode)) {
            args.add(R.string.S60_UPDATE_NAME);
            int msgId;
            // Both the H1 detail and the message depend on the PIN mode: "00" with SEH_ET1_H1 for
            // mode "0", "01" with SEH_ET1_H1_2 otherwise.
            if ("0".equals(tokenInfo.getPinMode())) {
                args.add(getErrorDetailCode(resultCode, "22", "00"));
                msgId = R.string.SEH_ET1_H1;
            } else {
                args.add(getErrorDetailCode(resultCode, "22", "01"));
                msgId = R.string.SEH_ET1_H1_2;
            }
            showTaskErrorDialog(msgId, args);
        }
        else if("S6H2".equals(resultCode)) {
            args.add(getErrorDetailCode(resultCode, "22", resultDetail));
            showTaskErrorDialog(R.string.SEH_ET1_H2, args);
        }
        else if("S6H9".equals(resultCode)) {
            args.add(R.string.S60_UPDATE_NAME);
            args.add(getErrorDetailCode(resultCode, "22", resultDetail));
            showTaskErrorDialog(R.string.SEH_ET2_A001, args);
        }
        // J5用画面の再表示
        else if("S6J5".equals(resultCode)) {
            // フラグメント表示
            if (tabActivity.isForeground()) {
            	// J5 redisplays this screen. In the foreground the screen is replaced at once by a
            	// new TsWaitFragment with empty arguments, so no error or changed message appears.
            	// In the background the intent extra and resume flags are set instead, so the
            	// screen can be resumed later.
            	TsWaitFragment fragment = new TsWaitFragment();
            	Bundle args2 = new Bundle();

            	fragment.setArguments(args2);

                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.root_fragment, fragment, "tabIdTs");
                fragmentTransaction.commit();
            } else {
                // バックグラウンド処理
                // onNewIntentで再開させるためにIntentにフラグ設定
                Intent intent = this.tabActivity.getAppObj().getIntent();
                intent.putExtra("resumeFragmnetTs", TsWaitFragment.class);
                resumeFlg = true;
                resumeTsFlg = true;
            }
        }
        // 強制バージョンアップ
        else if("S6K1".equals(resultCode)) {
            String appVersion = this.tabActivity.getAppObj().getAppVesion();

            // The forced update message needs the app version; when it is empty, this falls back
            // to A999/31 through one recursive call and returns.
            if (OtpUtils.isEmpty(appVersion)) {
                this.resultCode  = "A999";
                this.resultDetail = "31";
                this.settingUpdateTaskError();
                return;
            }
            args.add(appVersion);
            args.add(getErrorDetailCode(resultCode, "22", resultDetail));
            // The forced update uses a full error screen rather than a dialog, and unlike the A999
            // screen it enables the back button.
            showTaskErrorActivity(R.string.SEH_ET1_K1, args, false, true, true, true);
        }
        else if("S6EX".equals(resultCode)) {
            args.add(R.string.S60_UPDATE_NAME);
            args.add(getErrorDetailCode(resultCode, "22", resultDetail));
            showTaskErrorDialog(R.string.SEH_ET2_A001, args);
        }
        else if("A999".equals(resultCode)) {
            args.add(getErrorDetailCode(resultCode, "22", resultDetail));
            showTaskErrorActivity(R.string.SEH_ET6_A999, args, false, false, true, true);
        }
        else if(resultCode.startsWith("S6")) {
            args.add(R.string.S60_UPDATE_NAME);
            args.add(getErrorDetailCode(resultCode, "22", resultDetail));
            showTaskErrorActivity(R.string.SEH_ET2_A001, args, false, false, true, true);
        }
        else {
            // Codes matching no branch are reported as A999 with detail 32.
            args.add(getErrorDetailCode("A999", "22", "32"));
            showTaskErrorActivity(R.string.SEH_ET6_A999, args, false, false, true, true);
        }
    }

    /**
     * 取引情報アプリ転送のレスポンスデータクリア処理
     */
    final void clearResponseData() {
        this.resultCode  = "";
        this.resultDetail = "";
        if (responseData != null) {
            // The two codes are reset first, then the bytes are zeroed before the reference is
            // dropped, so the buffer no longer holds the response.
            for(int i = 0; i < responseData.length; i++) {
               responseData[i] = 0;
            }
            responseData = null;
        }
    }

    /**
     * TS待機エラー画面表示
     *
     * @param titleResId タイトルのID
     * @param args 引数
     * @param closeFlag 取消ボタンの有無
     * @param backFlag ＜戻るボタンの有無
     * @param homeFlag ホームボタンの有無
     * @param manualFlag マニュアルボタンの有無
     */
    private void showTaskErrorActivity(int titleResId, ArrayList args, boolean closeFlag, boolean backFlag, boolean homeFlag, boolean manualFlag) {
        // Response state is cleared and the task reference dropped before the error screen is
        // shown; showTaskErrorDialog below does the same before its dialog.
        clearResponseData();
        pollingTask = null;
        showErrorActivity(titleResId, args, closeFlag, backFlag, homeFlag, manualFlag);
    }

    /**
     * TS待機エラーダイアログ表示
     *
     * @param titleResId タイトルID
     * @param args 引数
     */
    private void showTaskErrorDialog(int titleResId, ArrayList args) {
        clearResponseData();
        pollingTask = null;
        showErrorDialog(titleResId, args);
    }
}
