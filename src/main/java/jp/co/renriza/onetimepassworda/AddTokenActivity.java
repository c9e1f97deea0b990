/*
 * Runs the screen that registers a new one-time-password token. It validates the service ID, user
 * ID and password entered on screen, checks that another token may be added, and then starts an
 * AddTokenTask. acceptAddToken(InputStream, Integer) parses a fixed-layout Shift-JIS response into
 * a TokenInfo and validates its fields. It then downloads the listed images and imports the token
 * into the SecurID library to obtain its serial number. Any failure is recorded in the shared
 * errorCode and errorDetail fields, which settingTaskError later turns into a dialog or an error
 * screen. Entered values survive a pause as extras on the app object's Intent, and the nested
 * AddTokenCompActivity is the follow-up message screen.
 */
package jp.co.renriza.onetimepassworda;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.rsa.securidlib.android.AndroidSecurIDLib;
import com.rsa.securidlib.ctf.exceptions.CtfExpiredDeathDateException;
import com.rsa.securidlib.ctf.exceptions.CtfPasswordIncorrectException;
import com.rsa.securidlib.ctf.exceptions.CtfTypoChecksumException;
import com.rsa.securidlib.ctf.exceptions.InvalidCtfFormatException;
import com.rsa.securidlib.exceptions.DatabaseException;
import com.rsa.securidlib.exceptions.DatabaseFullException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidDeviceBindingException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.exceptions.TokenImportFailureException;
import com.rsa.securidlib.exceptions.UnsupportedTokenFormatException;
import com.rsa.securidlib.exceptions.WrongFormFactorException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;

import app.errors.OtpUtils;
import support.text.format.util.MessageUtils;
import jp.co.renriza.onetimepassworda.bean.InquiryInfo;
import jp.co.renriza.onetimepassworda.bean.PictureInfo;
import jp.co.renriza.onetimepassworda.bean.TokenInfo;
import jp.co.renriza.onetimepassworda.bean.UiInfo;
import jp.co.renriza.onetimepassworda.common.BaseActivity;
import jp.co.renriza.onetimepassworda.common.InputValidator;
import jp.co.renriza.onetimepassworda.common.OtpException;
import jp.co.renriza.onetimepassworda.utils.AppSessionUtils;
import jp.co.renriza.onetimepassworda.utils.FileUtils;
import jp.co.renriza.onetimepassworda.view.ButtonForImage;
import jp.co.renriza.onetimepassworda.common.MessageActivity;

/**
 * Screen logic is split between input handling on the UI side and response parsing, which works on
 * instance fields shared with the running AddTokenTask (the downloader field).
 */
public class AddTokenActivity extends BaseActivity {
    /**
     * Snapshots of the input fields, taken when submit is pressed; the private check methods read
     * these fields rather than the views.
     */
    private String serviceId;
    private String userId;
    String password;
    private boolean checkboxChecked;

    /**
     * Token being assembled from the response; left partly filled when parsing stops early, and
     * released by clearResponseData.
     */
    TokenInfo tokenInfo;
    /**
     * Raw response as Shift-JIS bytes; every field offset used while parsing is a byte offset into
     * this array, and clearResponseData zero-fills it.
     */
    private byte[] responseData;
    /**
     * Device ID captured just before the task starts; set to an empty string instead of staying
     * empty or null when no device ID is available.
     */
    String sessionId;
    /**
     * Result of the response parser: a code such as "A001" or "S0A1" plus a two-character detail,
     * read later by settingTaskError to choose the message.
     */
    String errorCode;
    String errorDetail;

    LinearLayout linearLayout;
    InputMethodManager inputMethodManager;

    /**
     * Currently attached background task; onPause, onResume, the image downloads and the
     * task-error helpers all read or reset this reference.
     */
    AddTokenTask downloader;
    //パスワード入力欄のマスク用バッファ
    private StringBuilder passwordBuffer = new StringBuilder();

    /**
     * Builds the form, wires the listeners, shows or hides the ID fields depending on the start-up
     * mode, and restores previously entered values from the app object's Intent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button btn;

        setContentView(R.layout.activity_add_token);

        // Kept for onPause, which uses it with linearLayout's window token to hide the soft
        // keyboard.
        this.inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

        this.linearLayout = (LinearLayout) findViewById(R.id.S24_linear_layout);

        //タイトル部分の文字列を設定
        String title = getString(R.string.S24_NAME);
        setTitleName(title);

        OnClickListener listener = null;

        //タイトル部分のマニュアルボタン
        Button manualButton = super.getTitileRightBtnForManual();
        listener = new AddTokenManualClickListener(this);
        manualButton.setOnClickListener(listener);

        // The submit button is a ButtonForImage held through a plain Button reference; its click
        // listener calls back into acceptAddToken().
        btn = (ButtonForImage) findViewById(R.id.S24_btn_send);
        //submitボタン
        Resources r = getResources();
        String label = r.getString(R.string.SUBMIT_BUTTON);
        btn.setText(label);
        listener = new AddTokenAcceptClickListener(this);
        btn.setOnClickListener(listener);

        ScrollView sv = (ScrollView) findViewById(R.id.S24_scrollView);
        // Lets the scroll view take focus before its children, so opening the screen does not put
        // focus straight into an edit field.
        sv.setDescendantFocusability(ScrollView.FOCUS_BEFORE_DESCENDANTS);

        //checkbox
        CheckBox checkBox = (CheckBox) findViewById(R.id.S24_checkbox);
        //フォーカス変更時とクリック時のリスナーを登録
        checkBox.setOnFocusChangeListener(new ScrollFocusChangeListener(this, sv, checkBox));
        // Both listeners get the scroll view and the checkbox, so focusing or tapping the checkbox
        // can affect scrolling.
        checkBox.setOnClickListener(new CheckBoxFocusClickListener(this, sv, checkBox));

        //画面の文言を設定
        TextView operateHeader = (TextView) findViewById(R.id.S24_tv_operation);

        TextView serviceIdHeader = (TextView) findViewById(R.id.S24_tv_service_id);
        TextView userIdHeader = (TextView) findViewById(R.id.S24_tv_user_id);

        EditText srviceId = (EditText) findViewById(R.id.S24_et_service_id);
        EditText userId = (EditText) findViewById(R.id.S24_et_user_id);

        //表示時の処理
        //パスワードの文字列を画面上はマスクする。
        EditText password = this.maskViewEditText(R.id.S24_et_use_password, passwordBuffer);
        // The password view comes from maskViewEditText, which is given passwordBuffer; the
        // editor-action listener is handed the checkbox.
        password.setOnEditorActionListener(new EditorDoneFocusListener(this, checkBox));

        // Mode 0 shows all three inputs; mode 1 hides the service ID and user ID rows and leaves
        // only the password. Any other value goes to the A999 error screen and returns before
        // values are restored or margins are set.
        int startUpInfo = getAppObj().getStartUpInfo();
        switch (startUpInfo) {
        case 0:
            operateHeader.setText(getString(R.string.FORMS24_MSG3));
            break;

        case 1:
            operateHeader.setText(getString(R.string.FORMS24_MSG6));

            //サービスID・ユーザIDの入力欄を非表示にする
            serviceIdHeader.setVisibility(View.GONE);
            userIdHeader.setVisibility(View.GONE);

            srviceId.setVisibility(View.GONE);
            userId.setVisibility(View.GONE);
            break;

        default:
            ArrayList<Object> msg = new ArrayList<Object>();
            msg.add(this.getErrorDetailCode("A999", "10", "00"));
            this.showErrorActivity(R.string.SEH_ET6_A999, msg, false, false, true, true);
            return;
        }

        // Values are restored from extras whose keys are the view ids turned into strings, the
        // same keys onPause writes; a missing checkbox extra defaults to unchecked.
        Intent intent = this.getAppObj().getIntent();

        int id = R.id.S24_et_service_id;
        srviceId.setText(intent.getStringExtra(String.valueOf(id)));
        id = R.id.S24_et_user_id;
        userId.setText(intent.getStringExtra(String.valueOf(id)));
        id = R.id.S24_et_use_password;
        password.setText(intent.getStringExtra(String.valueOf(id)));

        id = R.id.S24_checkbox;
        checkBox.setChecked(intent.getBooleanExtra(String.valueOf(id), false));

        //レイアウトを設定
        this.updateLayout();
        // Level1 margins go on the operation header and the caution detail, and Level2 on the
        // remaining labels, fields, checkbox and button; the last flag is true only for the submit
        // button.
        super.setLayoutMarginWidthLevel1(operateHeader, true, false);
        super.setLayoutMarginWidthLevel2(serviceIdHeader, false, false);
        super.setLayoutMarginWidthLevel2(srviceId, false, false);
        super.setLayoutMarginWidthLevel2(userIdHeader, false, false);
        super.setLayoutMarginWidthLevel2(userId, false, false);

        View hiddTx = findViewById(R.id.S24_tv_use_password);
        super.setLayoutMarginWidthLevel2(hiddTx, false, false);
        super.setLayoutMarginWidthLevel2(password, false, false);

        hiddTx = findViewById(R.id.S24_tv_caution_overview);
        super.setLayoutMarginWidthLevel2(hiddTx, false, false);

        hiddTx = findViewById(R.id.S24_tv_caution_detail);
        super.setLayoutMarginWidthLevel1(hiddTx, false, false);

        hiddTx = findViewById(R.id.S24_checkbox);
        super.setLayoutMarginWidthLevel2(hiddTx, false, false);

        super.setLayoutMarginWidthLevel2(btn, false, true);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Saves the form into the app object's Intent so that onCreate can put it back when the screen
     * is rebuilt.
     */
    @Override
    protected void onPause() {
        super.onPause();

        //通信タスクが存在する場合はダイアログを閉じる
        if (this.downloader != null) {
            // Only the task's dialog is closed here; the task itself keeps running, and onResume
            // reattaches it.
            this.downloader.dismissDialog();
        }

        //キーボードが表示されている場合は非表示にする
        this.inputMethodManager.hideSoftInputFromWindow(this.linearLayout.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);

        // The password is written back as plain text next to the other fields, using the same
        // view-id keys that onCreate reads.
        Intent intent = this.getAppObj().getIntent();
        if (intent != null) {
            EditText serviceId = (EditText) findViewById(R.id.S24_et_service_id);
            EditText userId = (EditText) findViewById(R.id.S24_et_user_id);
            CheckBox checkBox = (CheckBox) findViewById(R.id.S24_checkbox);

            intent.putExtra(String.valueOf(R.id.S24_et_service_id), serviceId.getText().toString());
            intent.putExtra(String.valueOf(R.id.S24_et_user_id), userId.getText().toString());
            intent.putExtra(String.valueOf(R.id.S24_checkbox), checkBox.isChecked());

            EditText password = (EditText) findViewById(R.id.S24_et_use_password);
            intent.putExtra(String.valueOf(R.id.S24_et_use_password), password.getText().toString());
        }
    }

    /**
     * Looks for an AddTokenTask still running under the shared manager and, if one exists, binds
     * it to this instance, for example after the activity has been recreated.
     */
    @Override
    protected void onResume() {
        super.onResume();

        //ServiceRegistryからTaskを取得。取得できなければ設定しない。
        AddTokenTask task = (AddTokenTask) manager.findRunningTask(AddTokenTask.class);
        // With no running task, downloader keeps its current value and is not replaced.
        if (task != null) {
            this.downloader = task;
            this.downloader.attachActivity(this);
        }
    }

    //入力値をチェックし、トークン追加通信を開始する
    final void acceptAddToken() {
        //画面入力値を取得
        EditText serviceId = (EditText) findViewById(R.id.S24_et_service_id);
        // Submit handler: it snapshots the inputs, validates them for the current start-up mode,
        // rejects forbidden service IDs, asks AppSessionUtils whether a token may be added, checks
        // the registered-token count and only then starts AddTokenTask. Every rejection shows a
        // dialog or error screen and returns.
        EditText userId = (EditText) findViewById(R.id.S24_et_user_id);

        CheckBox checkBox = (CheckBox) findViewById(R.id.S24_checkbox);
        this.serviceId = serviceId.getText().toString();
        this.userId = userId.getText().toString();

        EditText password = (EditText) findViewById(R.id.S24_et_use_password);
        this.password = password.getText().toString();

        this.checkboxChecked = checkBox.isChecked();

        // Shared argument list for the error messages; the checkbox and limit dialogs are given it
        // with nothing added.
        ArrayList<Object> msg = new ArrayList<Object>();

        int startUpInfo = getAppObj().getStartUpInfo();
        switch (startUpInfo) {
        // In mode 0 the service ID and user ID are checked first and the password only if both
        // pass, but any input failure reports the same A911 detail code.
        case 0:
            //サービスID
            if (checkInputServiceId() && checkInputUserId()) {//ユーザID
                if (checkInputPassword()) {//パスワード（利用者）
                } else {

                    msg.add(this.getErrorDetailCode("A911", "10", "00"));
                    this.showErrorDialog(R.string.SEH_ET5_A001, msg);
                    return;
                }
            } else {

                msg.add(this.getErrorDetailCode("A911", "10", "00"));
                this.showErrorDialog(R.string.SEH_ET5_A001, msg);
                return;
            }

            // The confirmation checkbox must be ticked; otherwise the FORMS24_MSG2 dialog is shown
            // and nothing is sent.
            if (this.checkboxChecked) {
            } else {
                this.showErrorDialog(R.string.FORMS24_MSG2, msg);
                return;
            }

            // The IDs are copied into the app object only after every check has passed, so later
            // calls to getServiceId() see the newly validated values.
            this.getAppObj().setServiceId(this.serviceId.toCharArray());
            this.getAppObj().setUserId(this.userId.toCharArray());

            break;
        // In mode 1 only the password is checked; the service ID and user ID already held by the
        // app object are used unchanged.
        case 1:
            if (checkInputPassword()) {
            } else {
                msg.add(this.getErrorDetailCode("A911", "10", "00"));
                this.showErrorDialog(R.string.SEH_ET5_A001, msg);
                return;
            }

            if (this.checkboxChecked) {
            } else {
                this.showErrorDialog(R.string.FORMS24_MSG2, msg);
                return;
            }

            break;
        // An unknown start-up mode clears the temporary session data before showing the A999
        // detail 01 screen.
        default:
            AppSessionUtils.clearTemporarySessionData();

            msg.add(this.getErrorDetailCode("A999", "10", "01"));
            this.showErrorActivity(R.string.SEH_ET6_A999, msg, false, false, true, true);
            return;
        }

        // Runs for both modes against the app object's service ID, so mode 1 is checked against
        // whatever ID the app object already holds.
        boolean isForbiddenServiceId = super.isForbiddenServiceId(this.getAppObj().getServiceId());
        if (isForbiddenServiceId) {
            msg.add(this.getErrorDetailCode("A923", "10", "00"));
            this.showErrorDialog(R.string.SEH_ET1_A002, msg);
            return;
        }

        //ステータスを判断
        int addibleStatus;
        // The service ID and the value from getUserId_2() decide the status; an OtpException
        // clears the temporary session data and ends on the A999 detail 02 screen.
        try {
            addibleStatus = AppSessionUtils.isTokenAddable(this.getAppObj().getServiceId(), this
                    .getAppObj().getUserId_2());
        } catch (OtpException e) {
            AppSessionUtils.clearTemporarySessionData();

            msg.add(this.getErrorDetailCode("A999", "10", "02"));
            this.showErrorActivity(R.string.SEH_ET6_A999, msg, false, false, true, true);
            return;
        }

        // Status 0 continues to the count check; 1 and 2 each show a dialog; any other value falls
        // through to the unexpected-state error below.
        switch (addibleStatus) {
        // Status 1 reports detail code A916 with the SEH_ET5_A916 message.
        case 1:
            msg.add(this.getErrorDetailCode("A916", "10", "00"));
            this.showErrorDialog(R.string.SEH_ET5_A916, msg);
            return;

        // Status 2 shows the same FORMS24_MSG1 message as the ten-token limit.
        case 2:
            this.showErrorDialog(R.string.FORMS24_MSG1, msg);
            return;

        // Registered-count cases: 10 shows the limit message and 3 starts the task. A count of 0
        // or above 10 reaches the break and ends on the A999 detail 03 screen.
        case 0:
            //登録済みトークン数が上限の場合
            if (this.getAppObj().getRegisteredTokenCount() == 10) {
                this.showErrorDialog(R.string.FORMS24_MSG1, msg);
                return;
            }
            if (this.getAppObj().getRegisteredTokenCount() > 0 && this.getAppObj().getRegisteredTokenCount() < 10) {
                // The device ID is stored in sessionId before the task starts.
                this.sessionId = AppSessionUtils.getDeviceId();
                if (OtpUtils.isEmpty(this.sessionId)) {
                    this.sessionId = "";
                }
                //バックグラウンドで通信を開始する。
                this.downloader = new AddTokenTask(this);
                this.downloader.execute();
                return;
            }
            break;
        default:
            break;
        }

        //ここ以外の場合は想定外の状態
        AppSessionUtils.clearTemporarySessionData();

        msg.add(this.getErrorDetailCode("A999", "10", "03"));
        this.showErrorActivity(R.string.SEH_ET6_A999, msg, false, false, true, true);
    }

    //取得した情報からTokenオブジェクトを生成する
    final void acceptAddToken(InputStream in, Integer httpStatus) {
        // Turns one response into a TokenInfo. Input rules: a null stream gives A000/01 and a
        // status other than 200 gives A000/02. An encoded length under 1256 bytes other than
        // exactly 2 gives A001. The first field checks that fail set their code and return;
        // success leaves errorCode untouched and tokenInfo holding a serial number.
        Resources r = this.getResources();

        //レスポンスが無い場合
        if (in == null) {
            // The null check comes before httpStatus is read, so a missing stream is reported even
            // when no status is available.
            this.errorCode = "A000";
            this.errorDetail = "01";
            return;
        }

        // The status is unboxed here; only HttpURLConnection.HTTP_OK (200) lets parsing continue.
        int responseCode = httpStatus.intValue();

        //ステータスコードが200以外の場合
        if (responseCode != HttpURLConnection.HTTP_OK) {
            this.errorCode = "A000";
            this.errorDetail = "02";
            return;
        }

        //ファイル取出し
        try {
            // The body is read into a String and then encoded as Shift-JIS; every length check and
            // offset below counts these encoded bytes, not Java characters.
            String s = AppSessionUtils.readStream(in);
            this.responseData = s.getBytes("Shift-JIS");
        } catch (UnsupportedEncodingException e) {
            this.errorCode = "A999";
            this.errorDetail = "21";
            return;
        } catch (IOException e) {
            this.errorCode = "A999";
            this.errorDetail = "22";
            return;
        }

        //データ全体が1256バイト未満かつ2バイトでない場合はフォーマットエラー
        if (this.responseData.length < 1256 && this.responseData.length != 2) {
            // Worked cases: a 2-byte reply passes (status only), a 1255-byte reply fails with A001
            // and a 1256-byte reply passes.
            this.errorCode = "A001";
            this.errorDetail = "00";
            return;
        }

        //ステータスコード1-2が"OK" かチェック
        String statusCode = OtpUtils.readShiftJisField(this.responseData, 0, 2);
        // A full parse needs both "OK" and at least 1256 bytes. "OK" with exactly 2 bytes becomes
        // A002, and any other status maps to an "S0" code whatever the length.
        if ("OK".equals(statusCode) && this.responseData.length >= 1256) {
            //ステータスコードが"OK"の場合の処理
            //Tokenオブジェクトの生成・設定
            this.tokenInfo = new TokenInfo();

            // The use-auth-mode byte at 1255 is read first because the allowed length depends on
            // it. Mode "0" must be exactly 1337 bytes, the 1256-byte header plus an 81-byte CTF:
            // 1336 gives A001 and 1338 gives A003. Mode "1" has no upper bound.
            String useAuthMode = OtpUtils.readShiftJisField(responseData, 1255, 1);
            tokenInfo.setUseAuthMode(useAuthMode);
            if ("0".equals(tokenInfo.getUseAuthMode())) {
                if (this.responseData.length < 1337) {
                    this.errorCode = "A001";
                    this.errorDetail = "00";
                    return;
                }
                if (this.responseData.length > 1337) {
                    this.errorCode = "A003";
                    this.errorDetail = "00";
                    return;
                }
            }
            // The id, serial number, update-check date, begin date and device ID start out empty;
            // the serial number is filled in only after the library import succeeds.
            tokenInfo.setId(null);
            tokenInfo.setServiceId(this.getAppObj().getServiceId());
            // Header layout by byte offset: status 0–1, PIN mode 2, name 3–30, date 31–38, CTF
            // flag 39, resynch flag 40. Pictures follow from 41, colours from 836 and inquiry
            // fields from 866, then provide-auth mode at 1254, use-auth mode at 1255 and the
            // payload from 1256.
            tokenInfo.setName(OtpUtils.readShiftJisField(responseData, 3, 28));
            tokenInfo.setPinMode(OtpUtils.readShiftJisField(responseData, 2, 1));

            //有効期限の日付文字列
            String date = OtpUtils.readShiftJisField(responseData, 31, 8);

            // Both flags are only stored here; their values are checked further down (A009 and
            // A010).
            tokenInfo.setCtfFlg(OtpUtils.readShiftJisField(responseData, 39, 1));
            tokenInfo.setResynchAuthFlg(OtpUtils.readShiftJisField(responseData, 40, 1));

            //シリアル番号は後にSDKを使って設定する。
            tokenInfo.setSerialNumber(null);
            tokenInfo.setCtfUpdateCheckStartDate(null);
            tokenInfo.setBrokenDataFlg(false);

            tokenInfo.setBeginDate(null);

            //Provide Authentication Mode
            tokenInfo.setProvideAuthMode(OtpUtils.readShiftJisField(responseData, 1254, 1));

            tokenInfo.setDeviceId(null);

            //useAuthMode=0の場合CTF設定
            if ("0".equals(tokenInfo.getUseAuthMode())) {
                // For mode "0" the payload is exactly the 81 bytes at 1256, which the length check
                // above guarantees.
                tokenInfo.setCtf(OtpUtils.readShiftJisField(responseData, 1256, 81).toCharArray());
            }

            //useAuthMode=1の場合RSATS設定
            if ("1".equals(tokenInfo.getUseAuthMode())) {
                // For mode "1" the payload is everything from 1256 to the end, so a 1300-byte
                // reply gives a 44-byte RSATS string.
                tokenInfo.setRsats(OtpUtils.readShiftJisField(responseData, 1256, this.responseData.length - 1256)
                        .toCharArray());
            }

            // Five 6-byte colour fields at 836, 842, 848, 854 and 860, ending at 866 where the
            // inquiry block starts; they are checked later as six-digit hex (A012).
            UiInfo uiInfo = new UiInfo();
            uiInfo.setTitleBgColor(OtpUtils.readShiftJisField(responseData, 836, 6));
            uiInfo.setTitleFontColor(OtpUtils.readShiftJisField(responseData, 842, 6));
            uiInfo.setCaptionBgColor(OtpUtils.readShiftJisField(responseData, 848, 6));
            uiInfo.setCaptionFontColor(OtpUtils.readShiftJisField(responseData, 854, 6));
            uiInfo.setFontColor(OtpUtils.readShiftJisField(responseData, 860, 6));
            tokenInfo.setUiInfo(uiInfo);

            // Three picture records of 265 bytes each (16-byte name, 248-byte URL, 1-byte flag),
            // starting at 41, 306 and 571. For the first: the name is 41–56, the URL 57–304, the
            // flag 305, and the next record starts at 306.
            ArrayList<PictureInfo> picList = new ArrayList<PictureInfo>();
            PictureInfo pic1 = new PictureInfo();
            //イメージファイル名1
            pic1.setFilename(OtpUtils.readShiftJisField(responseData, 41, 16));
            //イメージファイルURL1
            pic1.setUrl(OtpUtils.readShiftJisField(responseData, 57, 248));
            //イメージファイルフラグ1
            pic1.setOtpAddFlg(OtpUtils.readShiftJisField(responseData, 305, 1));

            PictureInfo pic2 = new PictureInfo();
            //イメージファイル名2
            pic2.setFilename(OtpUtils.readShiftJisField(responseData, 306, 16));
            //イメージファイルURL2
            pic2.setUrl(OtpUtils.readShiftJisField(responseData, 322, 248));
            //イメージファイルフラグ2
            pic2.setOtpAddFlg(OtpUtils.readShiftJisField(responseData, 570, 1));

            PictureInfo pic3 = new PictureInfo();
            //イメージファイル名3
            pic3.setFilename(OtpUtils.readShiftJisField(responseData, 571, 16));
            //イメージファイルURL3
            pic3.setUrl(OtpUtils.readShiftJisField(responseData, 587, 248));
            //イメージファイルフラグ3
            pic3.setOtpAddFlg(OtpUtils.readShiftJisField(responseData, 835, 1));

            picList.add(pic1);
            picList.add(pic2);
            picList.add(pic3);
            // Inquiry fields: name at 866 (48 bytes), phone at 914 (20), mail at 934 (64) and web
            // URL at 998 (256), ending at 1254.
            InquiryInfo inquiryInfo = new InquiryInfo();
            inquiryInfo.setInquiry(OtpUtils.readShiftJisField(responseData, 866, 48));
            inquiryInfo.setPhoneNumber(OtpUtils.readShiftJisField(responseData, 914, 20));
            inquiryInfo.setMailAddress(OtpUtils.readShiftJisField(responseData, 934, 64));
            inquiryInfo.setWebSiteUrl(OtpUtils.readShiftJisField(responseData, 998, 256));

            tokenInfo.setInquiryInfo(inquiryInfo);

            //---------------------------------------------------------------
            // フォーマットチェック
            //---------------------------------------------------------------

            //PIN生成有無
            if (!InputValidator.isZeroOneOrTwo(tokenInfo.getPinMode())) {
                // The checks run in a fixed order and the first failure decides the code. All of
                // them use detail "00", and the four inquiry checks share A016.
                this.errorCode = "A006";
                this.errorDetail = "00";
                return;
            }

            try {
                // The 8-byte date read earlier is parsed only now, so the expiration date is set
                // only when parseDate succeeds; a ParseException gives A008.
                tokenInfo.setExpirationDate(OtpUtils.parseDate(date));
            } catch (ParseException e) {
                this.errorCode = "A008";
                this.errorDetail = "00";
                return;
            }

            //暦寿命フラグ
            if (!InputValidator.isBinaryFlag(tokenInfo.getCtfFlg())) {
                this.errorCode = "A009";
                this.errorDetail = "00";
                return;
            }

            //再シンクロ許可フラグ
            if (!InputValidator.isZeroOrOneValue(tokenInfo.getResynchAuthFlg())) {
                this.errorCode = "A010";
                this.errorDetail = "00";
                return;
            }

            // Each picture record is validated on its own and then the three as a set; either
            // failure reports A011.
            for (PictureInfo pi : picList) {
                if (!InputValidator.isPictureInfoValid(pi)) {
                    this.errorCode = "A011";
                    this.errorDetail = "00";
                    return;
                }
            }
            if (!InputValidator.isPictureSetValid(picList)) {
                this.errorCode = "A011";
                this.errorDetail = "00";
                return;
            }

            //各色の値チェック（タイトル背景色、タイトル表示色、キャプション背景色、キャプション表示色、表示色）
            if (!(InputValidator.isSixDigitHex(uiInfo.getTitleBgColor())
                    && InputValidator.isSixDigitHex(uiInfo.getTitleFontColor())
                    && InputValidator.isSixDigitHex(uiInfo.getCaptionBgColor())
                    && InputValidator.isSixDigitHex(uiInfo.getCaptionFontColor()) && InputValidator
                        .isSixDigitHex(uiInfo.getFontColor()))) {
                // All five colours must pass isSixDigitHex; one bad value is enough for A012.
                this.errorCode = "A012";
                this.errorDetail = "00";
                return;
            }

            //プロバイドオーセンティケーションモード
            if (!InputValidator.isZeroOrOneOption(tokenInfo.getProvideAuthMode())) {
                this.errorCode = "A013";
                this.errorDetail = "00";
                return;
            }

            // The use-auth-mode value already steered the length checks above; a value that fails
            // isZeroOrOneState ends here with A014.
            if (!InputValidator.isZeroOrOneState(tokenInfo.getUseAuthMode())) {
                this.errorCode = "A014";
                this.errorDetail = "00";
                return;
            }

            //問い合わせ先名称
            if (!InputValidator.isWithin48Chars(tokenInfo.getInquiryInfo().getInquiry())) {
                this.errorCode = "A016";
                this.errorDetail = "00";
                return;
            }
            //電話番号文字列数チェック
            if (!InputValidator.isValidPhoneNumber(tokenInfo.getInquiryInfo().getPhoneNumber())) {
                this.errorCode = "A016";
                this.errorDetail = "00";
                return;
            }
            //メールアドレス文字列数チェック
            if (!InputValidator.isValidEmail(tokenInfo.getInquiryInfo().getMailAddress())) {
                this.errorCode = "A016";
                this.errorDetail = "00";
                return;
            }
            //問い合わせ先URLの文字列数チェック
            if (!InputValidator.isWithin256Chars(tokenInfo.getInquiryInfo().getWebSiteUrl())) {
                this.errorCode = "A016";
                this.errorDetail = "00";
                return;
            }

            //---------------------------------------------------------------
            // ワーク画像取得
            //---------------------------------------------------------------
            ArrayList<PictureInfo> tokenPicList = new ArrayList<PictureInfo>();
            // The image base URL comes from string resources; an empty value stops parsing with
            // A999/23 before any download.
            String imgUrl = r.getString(R.string.IMG_URL);

            if (OtpUtils.isEmpty(imgUrl)) {
                this.errorCode = "A999";
                this.errorDetail = "23";
                return;
            }

            // Builder reused for each picture's download URL.
            StringBuilder sb = null;

            // Records with an empty filename are skipped, so tokenPicList ends up with 0 to 3
            // entries in record order.
            for (PictureInfo pi : picList) {
                if (OtpUtils.isEmpty(pi.getFilename())) {
                    //画像なしの場合は次の画像ファイルの処理へ遷移
                    continue;
                }
                /**
                 * 画像ファイルの取得元パス

                 * url=URL/サービスID/Android/ファイル名

                 */
                String path = imgUrl;
                // The URL is base + service ID + "/Android/" + filename; with service ID 12345678
                // and file logo.png this gives the base followed by 12345678/Android/logo.png.
                String serviceId = String.valueOf(tokenInfo.getServiceId());
                sb = MessageUtils.newBuilder(path);
                sb.append(serviceId).append("/Android/").append(pi.getFilename());
                InputStream inputStream = null;
                try {
                    try {
                        // MalformedURLException is an IOException, so a bad URL and a failed
                        // connection both become A000/03.
                        URL url = new URL(sb.toString());
                        // The download is given the app version and the running task, whose
                        // isCancelled() is checked just below.
                        inputStream = AppSessionUtils.openInputStream(url, this.getAppObj().getAppVesion(),
                                this.downloader);
                    } catch (IOException e) {
                        this.errorCode = "A000";
                        this.errorDetail = "03";
                        return;
                    }

                    //Taskが中断されていた場合、または画像が取得できなかった場合はそのまま終了
                    if (this.downloader.isCancelled() || inputStream == null) {
                        // Cancellation or a missing stream ends parsing without setting an error
                        // code, leaving errorCode as it was.
                        return;
                    }

                    try {
                        // A picture joins tokenPicList only after its image data has been read; a
                        // read failure (OtpException) gives A999/24.
                        pi.setImageDataFromStream(inputStream);
                        tokenPicList.add(pi);

                    } catch (OtpException e) {
                        this.errorCode = "A999";
                        this.errorDetail = "24";
                        return;
                    }
                } finally {
                    // This finally block runs on every path, including the returns above, so each
                    // opened stream is closed; a failure to close is ignored.
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            //クローズエラーは無視する。
                        }
                    }
                }
            }

            // The downloaded list replaces the picture list on the token; records that were
            // skipped are not kept.
            tokenInfo.setPicList(tokenPicList);

            //---------------------------------------------------------------
            // シリアル取得
            //---------------------------------------------------------------
            String serialNumber = null;
            // Serial number: mode "0" imports the CTF string directly; mode "1" Base64-decodes the
            // RSATS payload to a file and imports that file; any other mode gives A999/25.
            if ("0".equals(tokenInfo.getUseAuthMode())) {

                //CTFから”RSA SecurID SDK” で利用可能なトークン型にインポートする。
                //まずSDKインスタンスを生成する。
                AndroidSecurIDLib lib;
                try {
                    // Specific exceptions are caught before SecurIDLibException, so each failure
                    // keeps its own detail: 00 and 01 for creating the library, 02 to 14 for the
                    // CTF import.
                    lib = new AndroidSecurIDLib(this);
                } catch (InvalidParameterException e) {
                    this.errorCode = "A007";
                    this.errorDetail = "00";
                    return;
                } catch (SecurIDLibException e) {
                    this.errorCode = "A007";
                    this.errorDetail = "01";
                    return;
                }

                // String.valueOf on the char array stored earlier gives back the 81-character CTF
                // text.
                String ctf = String.valueOf(tokenInfo.getCtf());
                try {
                    // On success the import returns the serial number, which is stored on the
                    // token only after this whole branch completes.
                    serialNumber = lib.importTokenFromCtf(ctf, new byte[0]);
                } catch (InvalidCtfFormatException e) {
                    this.errorCode = "A007";
                    this.errorDetail = "02";
                    return;
                } catch (CtfTypoChecksumException e) {
                    this.errorCode = "A007";
                    this.errorDetail = "03";
                    return;
                } catch (CtfPasswordIncorrectException e) {
                    this.errorCode = "A007";
                    this.errorDetail = "04";
                    return;
                } catch (CtfExpiredDeathDateException e) {
                    this.errorCode = "A007";
                    this.errorDetail = "05";
                    return;
                } catch (InvalidParameterException e) {
                    this.errorCode = "A007";
                    this.errorDetail = "06";
                    return;
                } catch (UnsupportedTokenFormatException e) {
                    this.errorCode = "A007";
                    this.errorDetail = "07";
                    return;
                } catch (DeviceIDInaccessibleException e) {
                    this.errorCode = "A007";
                    this.errorDetail = "08";
                    return;
                } catch (InvalidDeviceBindingException e) {
                    this.errorCode = "A007";
                    this.errorDetail = "09";
                    return;
                } catch (ExpiredTokenException e) {
                    this.errorCode = "A007";
                    this.errorDetail = "10";
                    return;
                } catch (DatabaseFullException e) {
                    this.errorCode = "A007";
                    this.errorDetail = "11";
                    return;
                } catch (DatabaseException e) {
                    this.errorCode = "A007";
                    this.errorDetail = "12";
                    return;
                } catch (TokenImportFailureException e) {
                    this.errorCode = "A007";
                    this.errorDetail = "13";
                    return;
                } catch (SecurIDLibException e) {
                    this.errorCode = "A007";
                    this.errorDetail = "14";
                    return;
                }

            } else {
                if ("1".equals(tokenInfo.getUseAuthMode())) {
                    //RSATSをBASE64デコード
                    byte[] decode = null;
                    try {
                        // The same payload bytes from 1256 to the end are decoded again from
                        // responseData; any exception, including bad Base64, is logged and becomes
                        // A015/14.
                        decode = Base64.decode(OtpUtils.readShiftJisField(responseData, 1256,
                                this.responseData.length - 1256), Base64.DEFAULT);
                    } catch (Exception e) {
                        OtpUtils.logError("トークン追加(タブなし)でのRSATS取得通信で取得したRSATSのBase64デコード中に例外発生",
                                e, this.getResources());
                        this.errorCode = "A015";
                        this.errorDetail = "14";
                        return;
                    }
                    //RSATSファイルの保存
                    String rsatsFileName = OtpUtils.tokyoTimestampMillis() + ".rsats";

                    // The file goes in the app's data directory as
                    // <dataDir>/<currentMillis>.rsats, so each call uses a new, timestamp-based
                    // name.
                    String savePath = MessageUtils.buildString(
                            new StringBuilder().append(this.getApplicationInfo().dataDir), File.separator,
                            rsatsFileName);
                    // A failed save gives A015/13 before the library is created.
                    boolean saveSuccess = FileUtils.saveFile(savePath, decode);
                    if (!saveSuccess) {
                        this.errorCode = "A015";
                        this.errorDetail = "13";
                        return;
                    }

                    //RSA SecurID SDK にファイル読み込ませる
                    AndroidSecurIDLib sdk;
                    try {
                        // Creating the library here maps to A015 details 00 and 01, separate from
                        // the A007 codes used by the CTF branch.
                        sdk = new AndroidSecurIDLib(this);
                    } catch (InvalidParameterException e1) {
                        this.errorCode = "A015";
                        this.errorDetail = "00";
                        return;
                    } catch (SecurIDLibException e1) {
                        this.errorCode = "A015";
                        this.errorDetail = "01";
                        return;
                    }

                    try {
                        // File-import failures map to A015 details 02 to 12, with
                        // SecurIDLibException caught last as the general case.
                        serialNumber = sdk.importTokenFromFile(savePath, new byte[0]);
                    } catch (InvalidParameterException e) {
                        this.errorCode = "A015";
                        this.errorDetail = "02";
                        return;
                    } catch (DecryptFailException e) {
                        this.errorCode = "A015";
                        this.errorDetail = "03";
                        return;
                    } catch (DeviceIDInaccessibleException e) {
                        this.errorCode = "A015";
                        this.errorDetail = "04";
                        return;
                    } catch (InvalidDeviceBindingException e) {
                        this.errorCode = "A015";
                        this.errorDetail = "05";
                        return;
                    } catch (WrongFormFactorException e) {
                        this.errorCode = "A015";
                        this.errorDetail = "06";
                        return;
                    } catch (UnsupportedTokenFormatException e) {
                        this.errorCode = "A015";
                        this.errorDetail = "07";
                        return;
                    } catch (ExpiredTokenException e) {
                        this.errorCode = "A015";
                        this.errorDetail = "08";
                        return;
                    } catch (DatabaseException e) {
                        this.errorCode = "A015";
                        this.errorDetail = "09";
                        return;
                    } catch (DatabaseFullException e) {
                        this.errorCode = "A015";
                        this.errorDetail = "10";
                        return;
                    } catch (TokenImportFailureException e) {
                        this.errorCode = "A015";
                        this.errorDetail = "11";
                        return;

                    } catch (SecurIDLibException e) {
                        this.errorCode = "A015";
                        this.errorDetail = "12";
                        return;
                    } finally {
                        //受け取ったRSATSファイルの削除
                        try {
                            // The decoded RSATS file is no longer needed once the import has
                            // finished, whatever its result. A failed delete does not stop the flow.
                            FileUtils.deleteFile(savePath);
                        } catch (OtpException e) {
                            //エラーが発生しても処理を継続
                        }
                    }
                } else {
                    // Reached only when the use-auth mode is neither "0" nor "1".
                    this.errorCode = "A999";
                    this.errorDetail = "25";
                    return;
                }
            }

            // Set last, so tokenInfo has a serial number only when every step above has succeeded.
            tokenInfo.setSerialNumber(serialNumber);

        } else if ("OK".equals(statusCode) && this.responseData.length == 2) {
            //ステータスコードが"OK"で、データ部が存在しない場合
            this.errorCode = "A002";
            // "OK" with no data part (exactly 2 bytes) is treated as a response error.
            this.errorDetail = "00";
            return;

            //取得したステータスコード1-2が"A1"の場合
        } else if ("A1".equals(statusCode)) {
            // Each listed server status becomes "S0" followed by the two characters;
            // settingTaskError picks a specific message for each.
            this.errorCode = "S0A1";
            this.errorDetail = "00";
            return;

            //取得したステータスコード1-2が"A2"の場合
        } else if ("A2".equals(statusCode)) {
            this.errorCode = "S0A2";
            this.errorDetail = "00";
            return;

            //取得したステータスコード1-2が"A3"の場合
        } else if ("A3".equals(statusCode)) {
            this.errorCode = "S0A3";
            this.errorDetail = "00";
            return;

            //取得したステータスコード1-2が"A6"の場合
        } else if ("A6".equals(statusCode)) {
            this.errorCode = "S0A6";
            this.errorDetail = "00";
            return;

            //取得したステータスコード1-2が"B1"の場合
        } else if ("B1".equals(statusCode)) {
            this.errorCode = "S0B1";
            this.errorDetail = "00";
            return;

            //取得したステータスコード1-2が"B4"の場合
        } else if ("B4".equals(statusCode)) {
            this.errorCode = "S0B4";
            this.errorDetail = "00";
            return;

            //取得したステータスコード1-2が"B5"の場合
        } else if ("B5".equals(statusCode)) {
            this.errorCode = "S0B5";
            this.errorDetail = "00";
            return;

            //取得したステータスコード1-2が"C1"の場合
        } else if ("C1".equals(statusCode)) {
            this.errorCode = "S0C1";
            this.errorDetail = "00";
            return;

            //取得したステータスコード1-2が"C4"の場合
        } else if ("C4".equals(statusCode)) {
            this.errorCode = "S0C4";
            this.errorDetail = "00";
            return;

            //取得したステータスコード1-2が"D1"の場合
        } else if ("D1".equals(statusCode)) {
            this.errorCode = "S0D1";
            this.errorDetail = "00";
            return;

            //取得したステータスコード1-2が"F1"の場合
        } else if ("F1".equals(statusCode)) {
            this.errorCode = "S0F1";
            this.errorDetail = "00";
            return;

            //取得したステータスコード1-2が"G1"の場合
        } else if ("G1".equals(statusCode)) {
            this.errorCode = "S0G1";
            this.errorDetail = "00";
            return;

            //取得したステータスコード1-2が"K1"の場合
        } else if ("K1".equals(statusCode)) {
            this.errorCode = "S0K1";
            this.errorDetail = "00";
            return;

            //取得したステータスコード1-2が"EX"の場合
        } else if ("EX".equals(statusCode)) {
            this.errorCode = "S0EX";
            this.errorDetail = "00";
            return;

            //上記以外のステータスコードの場合
        } else {
            // An unlisted status is prefixed the same way, for example "ZZ" becomes "S0ZZ", and
            // settingTaskError handles it in its general "S0" branch.
            this.errorCode = MessageUtils.concat("S0", statusCode);
            this.errorDetail = "00";
            return;
        }
    }

    /**
     * Accepts a non-empty password of at most 100 ASCII letters and digits: "abc123" passes, while
     * "", "abc-1" and a 101-character value fail.
     */
    private boolean checkInputPassword() {
        if (OtpUtils.isEmpty(this.password)) {
            return false;
        }
        //100文字以内であること
        if (this.password.length() > 100) {
            return false;
        }

        //半角英数字のみであること
        if (!this.password.matches("^[0-9A-Za-z]*$")) {
            return false;
        }

        return true;
    }

    /**
     * Requires exactly eight characters that OtpUtils.isNumeric accepts: "12345678" passes, and
     * "1234567" or "1234567a" fails.
     */
    private boolean checkInputServiceId() {
        if (OtpUtils.isEmpty(this.serviceId))
            return false;

        //数字8桁であること
        if (!OtpUtils.isNumeric(this.serviceId) || this.serviceId.length() != 8) {
            return false;
        }
        return true;
    }

    private boolean checkInputUserId() {
        if (OtpUtils.isEmpty(this.userId))
            return false;
        // The local array hides the field of the same name; only its length and characters are
        // checked.
        char[] userId = this.userId.toCharArray();
        if (userId.length > 64) {
            return false;
        }
        // Each character is tested against the allowed range first and then against each excluded
        // group; the first match rejects the whole ID.
        for (char c : userId) {
            //ASCII33(!)～126(~)以外は不可
            if (!(c >= 33 && c <= 126))
                return false;
            if (c == 34)//34(")
                return false;
            if (c >= 37 && c <= 44)//37(%),38(&),39('),40((),41()),42(*),43(+),44(,)
                return false;
            if (c == 47)//47(/)
                return false;
            if (c >= 58 && c <= 63)//58(:),59(;),60(<),61(=),62(>),63(?)
                return false;
            if (c >= 91 && c <= 93)//91([),92(\),93(])
                return false;
            if (c >= 123 && c <= 125)//123({),124(|),125(})
                return false;
        }
        return true;
    }

    //                               Destroy
    /////////////////////////////////////////////////////////////////////////////////////////

    /**
     * 通信データ及び次画面へ遷移するトークン情報をクリアする。
     */
    final void clearResponseData() {
        // Resets the result to empty strings; if settingTaskError ran after this, it would report
        // the A999 detail 26 error.
        this.errorCode = "";
        this.errorDetail = "";

        // The bytes are overwritten with zeros before the reference is dropped, so the old array
        // no longer holds the response.
        if (this.responseData != null) {
            for (int i = 0; i < this.responseData.length; i++) {
                this.responseData[i] = 0;
            }
            this.responseData = null;
        }

        // TokenInfo.destroy() runs before the reference is cleared, so the token's own data is
        // released too.
        if (this.tokenInfo != null) {
            this.tokenInfo.destroy();
            this.tokenInfo = null;
        }
    }

    //                                Error
    /////////////////////////////////////////////////////////////////////////////////////////

    final void settingTaskError() {
        // Maps errorCode and errorDetail to a message and chooses between a dialog and an error
        // screen. The two showTask* helpers clear the response and drop the task first. An empty
        // code, K1 with a known app version, A007 and A015 also clear all session data.
        ArrayList<Object> msg = new ArrayList<Object>();

        // An empty code is itself treated as unexpected and reported as A999 detail 26.
        if (OtpUtils.isEmpty(this.errorCode)) {
            AppSessionUtils.clearAllSessionData();

            msg.add(this.getErrorDetailCode("A999", "10", "26"));
            showTaskErrorActivity(R.string.SEH_ET6_A999, msg, false, false, true, true);
            return;

        } else if ("S0A1".equals(this.errorCode)) {
            // For these messages the argument list holds the screen-name resource first and then
            // the detail code.
            msg.add(R.string.S24_NAME);
            msg.add(this.getErrorDetailCode(this.errorCode, "10", this.errorDetail));
            this.showTaskErrorDialog(R.string.SEH_ET1_A001, msg);
            return;

        } else if ("S0A2".equals(this.errorCode)) {
            msg.add(this.getErrorDetailCode(this.errorCode, "10", this.errorDetail));
            this.showTaskErrorDialog(R.string.SEH_ET1_A002, msg);
            return;

        } else if ("S0A3".equals(this.errorCode)) {
            msg.add(this.getErrorDetailCode(this.errorCode, "10", this.errorDetail));
            this.showTaskErrorDialog(R.string.SEH_ET1_A002, msg);
            return;

            //取得したステータスコード1-2が"A6"の場合
        } else if ("S0A6".equals(this.errorCode)) {
            msg.add(this.getErrorDetailCode(this.errorCode, "10", this.errorDetail));
            this.showTaskErrorDialog(R.string.SEH_ET1_A6, msg);
            return;

            //取得したステータスコード1-2が"B1"の場合
        } else if ("S0B1".equals(this.errorCode)) {
            msg.add(R.string.S24_NAME);
            msg.add(this.getErrorDetailCode(this.errorCode, "10", this.errorDetail));
            this.showTaskErrorDialog(R.string.SEH_ET1_A001, msg);
            return;

            //取得したステータスコード1-2が"B4"の場合
        } else if ("S0B4".equals(this.errorCode)) {
            msg.add(this.getErrorDetailCode(this.errorCode, "10", this.errorDetail));
            this.showTaskErrorDialog(R.string.SEH_ET1_B4, msg);
            return;

            //取得したステータスコード1-2が"B5"の場合
        } else if ("S0B5".equals(this.errorCode)) {
            msg.add(this.getErrorDetailCode(this.errorCode, "10", this.errorDetail));
            this.showTaskErrorDialog(R.string.SEH_ET1_B5, msg);
            return;

            //取得したステータスコード1-2が"C1"の場合
        } else if ("S0C1".equals(this.errorCode)) {
            msg.add(this.getErrorDetailCode(this.errorCode, "10", this.errorDetail));
            this.showTaskErrorDialog(R.string.SEH_ET1_C1, msg);
            return;

            //取得したステータスコード1-2が"C4"の場合
        } else if ("S0C4".equals(this.errorCode)) {
            msg.add(this.getErrorDetailCode(this.errorCode, "10", this.errorDetail));
            this.showTaskErrorDialog(R.string.SEH_ET1_C4, msg);
            return;

            //取得したステータスコード1-2が"D1"の場合
        } else if ("S0D1".equals(this.errorCode)) {
            msg.add(R.string.S24_NAME);
            msg.add(this.getErrorDetailCode(this.errorCode, "10", this.errorDetail));
            this.showTaskErrorDialog(R.string.SEH_ET1_A001, msg);
            return;

        } else if ("S0F1".equals(this.errorCode)) {
            msg.add(R.string.S24_NAME);
            msg.add(this.getErrorDetailCode(this.errorCode, "10", this.errorDetail));
            this.showTaskErrorDialog(R.string.SEH_ET1_H1, msg);
            return;

            //取得したステータスコード1-2が"G1"の場合
        } else if ("S0G1".equals(this.errorCode)) {
            msg.add(R.string.S24_NAME);
            msg.add(this.getErrorDetailCode(this.errorCode, "10", this.errorDetail));
            this.showTaskErrorDialog(R.string.SEH_ET1_A001, msg);
            return;

            //取得したステータスコード1-2が"K1"の場合
        } else if ("S0K1".equals(this.errorCode)) {
            // K1 passes the app version as the first argument. If the version is empty, the code
            // is rewritten to A999/27 and this method runs again, and the A999 branch ends that
            // second call.
            String appVersion = this.getAppObj().getAppVesion();
            if (!OtpUtils.isEmpty(appVersion)) {
                AppSessionUtils.clearAllSessionData();

                msg.add(appVersion);
                msg.add(this.getErrorDetailCode(this.errorCode, "10", this.errorDetail));
                this.showTaskErrorActivity(R.string.SEH_ET1_K1, msg, false, true, true, true);
                return;
            } else {
                this.errorCode = "A999";
                this.errorDetail = "27";
                this.settingTaskError();
            }

            //取得したステータスコード1-2が"EX"の場合
        } else if ("S0EX".equals(this.errorCode)) {
            msg.add(R.string.S24_NAME);
            msg.add(this.getErrorDetailCode(this.errorCode, "10", this.errorDetail));
            this.showTaskErrorDialog(R.string.SEH_ET2_A001, msg);
            return;
        } else if ("A000".equals(this.errorCode)) {

            // A000 covers a missing stream, a status other than 200 and image connection failures,
            // all shown with the SEH_ET3_A100 dialog.
            msg.add(this.getErrorDetailCode(this.errorCode, "10", this.errorDetail));
            this.showTaskErrorDialog(R.string.SEH_ET3_A100, msg);
            return;

        } else if ("A001".equals(this.errorCode)) {
            msg.add(R.string.S24_NAME);
            msg.add(this.getErrorDetailCode(this.errorCode, "10", this.errorDetail));
            this.showTaskErrorDialog(R.string.SEH_ET2_A001, msg);
            return;

        } else if ("A002".equals(this.errorCode)) {
            msg.add(R.string.S24_NAME);
            msg.add(this.getErrorDetailCode(this.errorCode, "10", this.errorDetail));
            this.showTaskErrorDialog(R.string.SEH_ET2_A001, msg);
            return;

        } else if ("A003".equals(this.errorCode)) {
            msg.add(R.string.S24_NAME);
            msg.add(this.getErrorDetailCode(this.errorCode, "10", this.errorDetail));
            this.showTaskErrorDialog(R.string.SEH_ET2_A001, msg);
            return;

        } else if ("A006".equals(this.errorCode)) {
            msg.add(R.string.S24_NAME);
            msg.add(this.getErrorDetailCode(this.errorCode, "10", this.errorDetail));
            this.showTaskErrorDialog(R.string.SEH_ET2_A001, msg);
            return;

        } else if ("A007".equals(this.errorCode)) {
            // A library import failure (A007, and A015 below) clears all session data and goes to
            // an error screen instead of a dialog.
            AppSessionUtils.clearAllSessionData();

            msg.add(R.string.S24_NAME);
            msg.add(this.getErrorDetailCode(this.errorCode, "10", this.errorDetail));
            this.showTaskErrorActivity(R.string.SEH_ET2_A001, msg, false, false, true, true);
            return;

        } else if ("A008".equals(this.errorCode)) {
            msg.add(R.string.S24_NAME);
            msg.add(this.getErrorDetailCode(this.errorCode, "10", this.errorDetail));
            this.showTaskErrorDialog(R.string.SEH_ET2_A001, msg);
            return;

        } else if ("A009".equals(this.errorCode)) {
            msg.add(R.string.S24_NAME);
            msg.add(this.getErrorDetailCode(this.errorCode, "10", this.errorDetail));
            this.showTaskErrorDialog(R.string.SEH_ET2_A001, msg);
            return;

        } else if ("A010".equals(this.errorCode)) {
            msg.add(R.string.S24_NAME);
            msg.add(this.getErrorDetailCode(this.errorCode, "10", this.errorDetail));
            this.showTaskErrorDialog(R.string.SEH_ET2_A001, msg);
            return;

        } else if ("A011".equals(this.errorCode)) {
            msg.add(R.string.S24_NAME);
            msg.add(this.getErrorDetailCode(this.errorCode, "10", this.errorDetail));
            this.showTaskErrorDialog(R.string.SEH_ET2_A001, msg);
            return;

        } else if ("A012".equals(this.errorCode)) {
            msg.add(R.string.S24_NAME);
            msg.add(this.getErrorDetailCode(this.errorCode, "10", this.errorDetail));
            this.showTaskErrorDialog(R.string.SEH_ET2_A001, msg);
            return;

        } else if ("A013".equals(this.errorCode)) {
            msg.add(R.string.S24_NAME);
            msg.add(this.getErrorDetailCode(this.errorCode, "10", this.errorDetail));
            this.showTaskErrorDialog(R.string.SEH_ET2_A001, msg);
            return;

        } else if ("A014".equals(this.errorCode)) {
            msg.add(R.string.S24_NAME);
            msg.add(this.getErrorDetailCode(this.errorCode, "10", this.errorDetail));
            this.showTaskErrorDialog(R.string.SEH_ET2_A001, msg);
            return;

        } else if ("A015".equals(this.errorCode)) {
            AppSessionUtils.clearAllSessionData();

            msg.add(R.string.S24_NAME);
            msg.add(this.getErrorDetailCode(this.errorCode, "10", this.errorDetail));
            this.showTaskErrorActivity(R.string.SEH_ET2_A001, msg, false, false, true, true);
            return;

        } else if ("A016".equals(this.errorCode)) {
            msg.add(R.string.S24_NAME);
            msg.add(this.getErrorDetailCode(this.errorCode, "10", this.errorDetail));
            this.showTaskErrorDialog(R.string.SEH_ET2_A001, msg);
            return;

        } else if ("A999".equals(this.errorCode)) {
            msg.add(this.getErrorDetailCode(this.errorCode, "10", this.errorDetail));
            showTaskErrorActivity(R.string.SEH_ET6_A999, msg, false, false, true, true);
            return;

        } else if (this.errorCode.startsWith("S0")) {
            // Server codes with no specific message above all go to the generic SEH_ET2_A001 error
            // screen.
            msg.add(R.string.S24_NAME);
            msg.add(this.getErrorDetailCode(this.errorCode, "10", this.errorDetail));
            this.showTaskErrorActivity(R.string.SEH_ET2_A001, msg, false, false, true, true);
            return;

        } else {
            // A code that matches no branch goes through showErrorActivity directly, so the
            // response data and task reference are left as they are.
            msg.add(this.getErrorDetailCode("A999", "10", "28"));
            this.showErrorActivity(R.string.SEH_ET6_A999, msg, false, false, true, true);
            return;
        }
    }

    //AddTokenTask用エラー表示メソッド
    //AddTokenTaskをActivityから切り離し、nullにした状態でエラー画面遷移を行う
    private void showTaskErrorActivity(int errorLabel, ArrayList<Object> msg, boolean finish, boolean isForceLayoutPortrait,
            boolean showToLogout, boolean finishForcedly) {
        // Clears the parsed data and drops the task reference before navigating, then passes every
        // argument unchanged to showErrorActivity.
        this.clearResponseData();
        this.downloader = null;

        this.showErrorActivity(errorLabel, msg, finish, isForceLayoutPortrait, showToLogout, finishForcedly);
    }

    /**
     * Dialog counterpart of showTaskErrorActivity: it clears the parsed data and the task
     * reference, then shows the dialog.
     */
    private void showTaskErrorDialog(int message, ArrayList<Object> msg) {
        this.clearResponseData();
        this.downloader = null;
        showErrorDialog(message, msg);
    }

    /**
     * Message screen that follows a token registration: it shows the FORMS04_MSG2 text under the
     * S27 title, offers a help button that opens the manual in a browser, and its main button
     * moves on to ChangeTokenNameActivity, with backKeyHandled letting only the first tap act.
     */
    public static class AddTokenCompActivity extends MessageActivity{

        @Override
        protected String getMainBtnName() {
            return getString(R.string.NEXT_BUTTON);
        }

        @Override
        protected String getMessage() {
            Resources r = getResources();
            return r.getString(R.string.FORMS04_MSG2);
        }

        /**
         * Returning null for the service name and the left button text leaves those parts of the
         * message screen without a value; the matching left-button handler below does nothing.
         */
        @Override
        protected String getServiceName() {
            return null;
        }

        @Override
        protected String getTitleLeftBtnName() {
            return null;
        }

        @Override
        protected String getTitleName() {
            return getString(R.string.S27_NAME);
        }

        @Override
        protected String getTitleRightBtnName() {
            return getString(R.string.HELP_BUTTON);
        }

        @Override
        protected void onClickForMainBtn(View v) {
            // The first tap sets backKeyHandled, which nothing in this class clears, so later taps
            // on either title button or the main button are ignored.
            if (this.backKeyHandled) {
                return;
            }

            this.backKeyHandled = true;

            //次の画面へ遷移する
            Intent intent = new Intent(this, ChangeTokenNameActivity.class);
            // Opens ChangeTokenNameActivity through nextActivityLandscape.
            nextActivityLandscape(intent);
        }

        @Override
        protected void onClickForTitileLeftBtn(View v) {
        }

        @Override
        protected void onClickForTitileRightBtn(View v) {
            if (this.backKeyHandled) {
                return;
            }

            this.backKeyHandled = true;

            // The manual address comes from string resources; if openBrowser throws OtpException,
            // the A999 screen is shown with the group "99" code.
            String url = getString(R.string.MANUAL_URL_S27);
            //マニュアルをブラウザで開く
            try {
                openBrowser(url);
            } catch (OtpException oe) {
                ArrayList<Object> msg = MessageUtils.newList();
                msg.add(this.getErrorDetailCode("A999", "99", "01"));
                this.showErrorActivity(R.string.SEH_ET6_A999, msg, false, false, true, true);
                return;
            }

        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // initLayout runs after the content view is set, and only then are the title bar's
            // background and text colours applied from colour resources.
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_message);

            //レイアウトを設定
            this.initLayout();

            Resources r = this.getResources();
            LinearLayout titileLineLayout = (LinearLayout) this.findViewById(R.id.base_layout_title);
            // The title background, the title text and the right title button text all take their
            // colours from these resources.
            titileLineLayout.setBackgroundColor(r.getColor(R.color.title_bg_color));

            TextView titleTx = (TextView) this.findViewById(R.id.base_tv_title);
            titleTx.setTextColor(r.getColor(R.color.title_text_color));

            ButtonForImage titleBtn = (ButtonForImage) this.findViewById(R.id.base_btn_title_right);
            titleBtn.setTextColor(this.getResources().getColor(R.color.title_text_color));

        }

    }
}
