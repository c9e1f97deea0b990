/*
 * Runs the switch of the selected token's seed and turns its outcome into an error screen. On view
 * creation, unless a TsStartChangeTask is already running, it either posts a dialog (when the
 * token's use mode is "0") or adds TsFragment or TsWaitFragment on top of itself. acceptTsChange
 * checks the HTTP response and turns it into statusCode and detailCode. saveTokenAtOtpDb reads the
 * bytes that acceptTsChange stored, imports the seed into the AndroidSecurIDLib database and saves
 * an updated TokenInfo. settingTaskError maps the codes to a message, and clearResponseData zeroes
 * the bytes and resets the codes that these methods share.
 */
package jp.co.renriza.onetimepassworda;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rsa.securidlib.android.AndroidSecurIDLib;
import com.rsa.securidlib.exceptions.DatabaseException;
import com.rsa.securidlib.exceptions.DatabaseFullException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidDeviceBindingException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.InvalidPinException;
import com.rsa.securidlib.exceptions.InvalidPinLengthException;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.exceptions.TokenImportFailureException;
import com.rsa.securidlib.exceptions.TokenNotFoundException;
import com.rsa.securidlib.exceptions.UnsupportedTokenFormatException;
import com.rsa.securidlib.exceptions.WrongFormFactorException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import app.errors.OtpUtils;
import jp.co.renriza.onetimepassworda.bean.TokenInfo;
import jp.co.renriza.onetimepassworda.common.BaseFragment;
import jp.co.renriza.onetimepassworda.common.ErrorFragment;
import jp.co.renriza.onetimepassworda.common.ErrorMessageList;
import jp.co.renriza.onetimepassworda.common.OtpException;
import jp.co.renriza.onetimepassworda.result.BaseTask;
import jp.co.renriza.onetimepassworda.utils.AppSessionUtils;
import jp.co.renriza.onetimepassworda.utils.FileUtils;

/**
 * Fragment shown while the seed switch is prepared. The fields pendingTask, statusCode, detailCode
 * and responseBytes carry state from the receive step through saving to error display, and only
 * acceptTsChange fills responseBytes.
 */
public class TsStartFragment extends BaseFragment {

    /**
     * 選択中のトークン情報
     */
    TokenInfo tokenInfo;

    /**
     * 進行中タスク
     */
    TsStartChangeTask pendingTask;

    /**
     * デバイスID
     */
    String deviceId;

    /**
     * 処理ステータスコード
     */
    String statusCode;

    /**
     * 詳細コード
     */
    String detailCode;

    /**
     * レスポンスデータ
     */
    private byte[] responseBytes;

    /**
     * TS切替受信イベント用レシーバー
     */
    private final BroadcastReceiver tsReceiver = new TsStartChangeReceiver(this);

    /**
     * Only the progress dialog is closed here. The task keeps running, and onResume finds it again
     * through appManager.
     */
    @Override
    public void onPause() {
        super.onPause();
        // pendingTask is null when no task was reattached, or after an error screen has dropped
        // the task.
        if (this.pendingTask != null) {
            // 進行中タスクのダイアログを閉じる
            this.pendingTask.dismissDialog();
        }
    }

    /**
     * Reconnects to a TsStartChangeTask that outlived a pause or recreation, so its progress
     * dialog and results reach the current activity.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The lookup is by class, so at most one running TsStartChangeTask is expected to be
        // picked up here.
        BaseTask task = appManager.findRunningTask(TsStartChangeTask.class);
        // Tabs stay disabled while the task is attached, which keeps the user from leaving
        // mid-switch.
        if (task != null) {
            // 動作中のタスクの接続を再接続する
            tabActivity.setTabEnabled(false);
            // The cast is safe because findRunningTask was asked for exactly this class.
            this.pendingTask = (TsStartChangeTask) task;
            this.pendingTask.attachActivity(tabActivity);
        }
    }

    /**
     * Zeroes any held response bytes before the fragment goes away, so the seed data does not stay
     * in memory.
     */
    @Override
    public void onDestroy() {
        clearResponseData();
        super.onDestroy();
    }

    /**
     * Builds the splash layout with an empty title, then decides the next step from the selected
     * token unless a switch task is already running. If a task is running, onResume reattaches it
     * instead of starting a new flow.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        this.rootView = inflater.inflate(R.layout.activity_splash, container, false);
        // tokenInfo is read once here, and later steps (serial number, id, name) all use this
        // snapshot.
        this.tokenInfo = tabActivity.getAppObj().getSelectedTokenInfo();

        // タイトルを空にする
        setTitleName(this.rootView, "");
        // レイアウトを更新する
        updateLayout(this.rootView);

        // TS切替のタスクが進行中か判定
        if (appManager.findRunningTask(TsStartChangeTask.class) == null) {
            // トークンの利用状態
            boolean tokenUseStatus = "0".equals(this.tokenInfo.getUseAuthMode());
            // A use mode of "0" (stopped) leads to the dialog path; any other value, including
            // null, takes the navigation path.
            if (tokenUseStatus) {
                // [トークン利用停止時]
                // メインスレッドで処理を実行する
                Handler handler = new Handler(Looper.getMainLooper());
                // Posting to the main looper runs TabDialogHolder after onCreateView has returned
                // the view, instead of during view creation.
                handler.post(new TabDialogHolder(this));
            } else {
                // [上記以外]
                boolean tsStartFlg = tabActivity.getAppObj().isExistTsInfo();
                // 業務データの破棄
                AppSessionUtils.clearOtpSessionData();
                // Which fragment comes next depends on isExistTsInfo: TsFragment when that info
                // exists, otherwise TsWaitFragment. Both get an empty Bundle as arguments.
                Fragment nextFragment;
                if (tsStartFlg) {
                    nextFragment = new TsFragment();
                    Bundle tsDataBundle = new Bundle();
                    nextFragment.setArguments(tsDataBundle);
                } else {
                    nextFragment = new TsWaitFragment();
                    Bundle tsWaitDataBundle = new Bundle();
                    nextFragment.setArguments(tsWaitDataBundle);
                }
                // The next fragment is added over root_fragment with the tag "tabIdTs" rather than
                // replacing it, so this fragment stays in the container underneath.
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.add(R.id.root_fragment, nextFragment, "tabIdTs");
                // commit is asynchronous, so the new fragment appears after the current
                // transaction cycle, not before onCreateView returns.
                fragmentTransaction.commit();
            }
        }
        return this.rootView;
    }

    /**
     * The receiver listens for a local broadcast whose action is this class's fully qualified
     * name. It is registered for as long as the fragment is attached.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // 受信フィルターを作成する
        IntentFilter changeTsFilter = new IntentFilter(TsStartFragment.class.getName());
        // 受信フィルターを登録
        LocalBroadcastManager.getInstance(tabActivity).registerReceiver(this.tsReceiver, changeTsFilter);
    }

    /**
     * Unregisters the same receiver instance that onAttach registered, keeping the two calls
     * paired over the attach lifetime.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // 受信フィルターを解除
        LocalBroadcastManager.getInstance(tabActivity).unregisterReceiver(this.tsReceiver);
    }

    /**
     * TS切替受信処理
     * @param postResponseStream POSTレスポンスのストリーム
     * @param httpStatusCode HTTPステータスコード
     */
    final void acceptTsChange(InputStream postResponseStream, Integer httpStatusCode) {
        // ステータスコードの設定
        String replStatusCode = null;
        // 詳細コードの設定
        String replDetailCode = null;

        // Checks run in a fixed order: missing stream, HTTP status, reading, length and first two
        // bytes. Each early exit leaves an A5xx or A999 code, and only a well-formed answer
        // reaches the status table below.
        if (postResponseStream == null) {
            // POST通信エラーのとき
            this.statusCode = "A500";
            this.detailCode = "01";
            return;
        } else {
            // Any HTTP status other than 200, for example 500 or 302, stops here with A500/02 and
            // the body is not read.
            if (httpStatusCode != 200) {
                // HTTPステータスコードが200以外のとき
                this.statusCode = "A500";
                this.detailCode = "02";
                return;
            } else {
                // The whole body is read as a string and then encoded back to Shift-JIS. All later
                // offsets (0, 2, 10) therefore count Shift-JIS bytes, not characters.
                try {
                    // POSTデータを読み込む
                    String httpResponseStr = AppSessionUtils.readStream(postResponseStream);
                    // 取得した文字列をバイトデータに変換する
                    this.responseBytes = httpResponseStr.getBytes("Shift-JIS");
                } catch (UnsupportedEncodingException e) {
                    this.statusCode = "A999";
                    this.detailCode = "42";
                    return;
                } catch (IOException e) {
                    this.statusCode = "A999";
                    this.detailCode = "43";
                    return;
                }
            }
        }
        // Guards the two-byte read below. An empty body or a single byte ends as A501/00.
        if (this.responseBytes.length < 2) {
            // 応答データのサイズが2バイト未満の場合
            this.statusCode = "A501";
            this.detailCode = "00";
            return;
        }
        // 先頭2バイトを文字列に変換する
        String replStatus = OtpUtils.readShiftJisField(this.responseBytes, 0, 2);

        // Checks on length against the first two bytes. "OK" with exactly 2 bytes gives A502. "OK"
        // with 3 to 10 bytes, for example 7, gives A501. Any other code followed by extra data,
        // for example "A1" plus one byte (length 3), gives A503. So only "OK" with 11 or more
        // bytes, or a bare 2-byte code, reaches the table.
        if (("OK".equals(replStatus))
                && (this.responseBytes.length == 2)) {
            // 先頭2バイトがOKで、応答データサイズが2バイトの場合
            this.statusCode = "A502";
            this.detailCode = "00";
            return;
        }
        // 11 bytes is the smallest "OK" answer that holds the two status bytes plus the 8-byte
        // date that saveTokenAtOtpDb reads from offset 2.
        if (("OK".equals(replStatus))
                && (this.responseBytes.length < 11)) {
            // 先頭2バイトがOKの場合、応答データサイズが11バイト未満の場合
            this.statusCode = "A501";
            this.detailCode = "00";
            return;
        }
        // By this point a non-OK answer has to be exactly 2 bytes long.
        if ((!"OK".equals(replStatus))
                && (this.responseBytes.length > 2)) {
            // 先頭2バイトがOKでなく、応答データサイズが3バイト以上の場合
            this.statusCode = "A503";
            this.detailCode = "00";
            return;
        }

        // POSTデータの解析
        if ("OK".equals(replStatus)) {
            // 正常処理の場合
            replStatusCode = "";
            // "OK" leaves both codes as empty strings, which settingTaskError treats as "not set".
            replDetailCode = "";
        }  else if ("A1".equals(replStatus)) {
            // A1
            replStatusCode = "S5A1";
            // Each known two-letter server code becomes "S5" plus that code with detail "00". For
            // example, "A1" becomes S5A1/00.
            replDetailCode = "00";
        } else if ("A2".equals(replStatus)) {
            // A2
            replStatusCode = "S5A2";
            replDetailCode = "00";
        } else if ("A3".equals(replStatus)) {
            // A3
            replStatusCode = "S5A3";
            replDetailCode = "00";
        } else if ("A6".equals(replStatus)) {
            // A6
            replStatusCode = "S5A6";
            replDetailCode = "00";
        } else if ("B5".equals(replStatus)) {
            // B5
            replStatusCode = "S5B5";
            replDetailCode = "00";
        } else if ("B6".equals(replStatus)) {
            // B6
            replStatusCode = "S5B6";
            replDetailCode = "00";
        } else if ("D1".equals(replStatus)) {
            // D1
            replStatusCode = "S5D1";
            replDetailCode = "00";
        } else if ("D2".equals(replStatus)) {
            // D2
            replStatusCode = "S5D2";
            replDetailCode = "00";
        } else if ("D4".equals(replStatus)) {
            // D4
            replStatusCode = "S5D4";
            replDetailCode = "00";
        } else if ("E2".equals(replStatus)) {
            // E2
            replStatusCode = "S5E2";
            replDetailCode = "00";
        } else if ("E3".equals(replStatus)) {
            // E3
            replStatusCode = "S5E3";
            replDetailCode = "00";
        } else if ("G1".equals(replStatus)) {
            // G1
            replStatusCode = "S5G1";
            replDetailCode = "00";
        } else if ("H1".equals(replStatus)) {
            // H1
            replStatusCode = "S5H1";
            replDetailCode = "00";
        } else if ("H2".equals(replStatus)) {
            // H2
            AndroidSecurIDLib androidSecurIDLib;
            // H2 is the only code that calls the token library during the receive step, so it can
            // end in A999 with detail codes 44 to 52 instead of S5H2.
            try {
                androidSecurIDLib = new AndroidSecurIDLib(tabActivity);
            } catch (InvalidParameterException e) {
                // 上手くいかなかった場合はエラー処理へ進む
                this.statusCode = "A999";
                this.detailCode = "44";
                return;
            } catch (SecurIDLibException e) {
                // 上手くいかなかった場合はエラー処理へ進む
                this.statusCode = "A999";
                this.detailCode = "45";
                return;
            }
            long remainingMs;
            // Fetches a code for the stored serial with an empty PIN. It is used only for the time
            // left before the current code changes.
            try {
                // 現在のOTPの残り時間（ミリ秒）を取得する
                remainingMs = androidSecurIDLib.getOtp(this.tokenInfo.getSerialNumber(), new byte[0])
                        .getTimeRemaining() * 1000;
            } catch (InvalidPinLengthException e) {
                // 上手くいかなかった場合はエラー処理へ進む
                this.statusCode = "A999";
                this.detailCode = "46";
                return;
            } catch (InvalidPinException e) {
                // 上手くいかなかった場合はエラー処理へ進む
                this.statusCode = "A999";
                this.detailCode = "47";
                return;
            } catch (ExpiredTokenException e) {
                // 上手くいかなかった場合はエラー処理へ進む
                this.statusCode = "A999";
                this.detailCode = "48";
                return;
            } catch (TokenNotFoundException e) {
                // 上手くいかなかった場合はエラー処理へ進む
                this.statusCode = "A999";
                this.detailCode = "49";
                return;
            } catch (InvalidParameterException e) {
                // 上手くいかなかった場合はエラー処理へ進む
                this.statusCode = "A999";
                this.detailCode = "50";
                return;
            } catch (SecurIDLibException e) {
                // 上手くいかなかった場合はエラー処理へ進む
                this.statusCode = "A999";
                this.detailCode = "51";
                return;
            }
            // Blocks the calling thread until the current code period runs out. For example, 12
            // seconds remaining times 1000 gives a 12000 ms sleep. S5H2 is set only after the wait
            // finishes.
            try {
                Thread.sleep(remainingMs);
            } catch (InterruptedException e) {
                // 上手くいかなかった場合はエラー処理へ進む
                this.statusCode = "A999";
                this.detailCode = "52";
                return;
            }
            // After a successful wait, H2 is reported like the other server codes.
            replStatusCode = "S5H2";
            replDetailCode = "00";
        } else if ("H9".equals(replStatus)) {
            // H9
            replStatusCode = "S5H9";
            replDetailCode = "00";
        } else if ("K1".equals(replStatus)) {
            // K1
            replStatusCode = "S5K1";
            replDetailCode = "00";
        } else if ("EX".equals(replStatus)) {
            // EX
            replStatusCode = "S5EX";
            replDetailCode = "00";
        } else {
            // 上記以外の場合
            replStatusCode = "S5" + replStatus;
            replDetailCode = "00";
        }
        // Only reached when no earlier step returned, so an error code set above is never
        // overwritten here.
        this.statusCode = replStatusCode;
        this.detailCode = replDetailCode;
    }

    /**
     * TS切替受信処理で設定されるデータを破棄する。
     */
    final void clearResponseData() {
        // Empty codes afterwards mean "nothing recorded", which settingTaskError maps to A999/53
        // if it is called before a new result arrives.
        this.statusCode = "";
        this.detailCode = "";
        // The array is overwritten with zeros before the reference is dropped, so the seed bytes
        // do not linger in the old array. Calling this again is harmless, because the null check
        // skips the loop.
        if (this.responseBytes != null) {
            // 保持していたレスポンスデータをクリア
            for (int i = 0; i < this.responseBytes.length; i++) {
                this.responseBytes[i] = 0x00;
            }
            this.responseBytes = null;
        }
    }

    /**
     * TS切替受信処理で取得されたデータをOTPデータベースに保存する。
     */
    final void saveTokenAtOtpDb() {
        // 利用可能期限を取得
        String endDateStr = OtpUtils.readShiftJisField(this.responseBytes, 2, 8);
        // Expects the response layout checked in acceptTsChange: bytes 0-1 hold the status, bytes
        // 2-9 an 8-byte expiry date, and bytes 10 onward Base64 seed text. Any failure records an
        // A999 detail code and returns without changing the stored token.
        Date tokenExpirationDate;
        try {
            tokenExpirationDate = OtpUtils.parseDate(endDateStr);
        } catch (ParseException e) {
            // 日付のパース時にエラーが発生した場合は異常処理を行う
            this.statusCode = "A999";
            this.detailCode = "09";
            return;
        }
        // RATSを取り出す
        byte[] ratsEncBytes = this.responseBytes;
        // Everything after the first 10 bytes is the Base64 text. For example, a 50-byte response
        // gives a 40-byte field starting at offset 10.
        String ratsEncStr = OtpUtils.readShiftJisField(this.responseBytes,
                10, ratsEncBytes.length - 10);

        // RATSのBase64デコード
        byte[] ratsBytes;
        // The catch is broad, so any decode failure, such as malformed padding, ends as A999/58
        // after being logged.
        try {
            ratsBytes = Base64.decode(ratsEncStr, Base64.DEFAULT);
        } catch (Exception e) {
            // デコードできない場合は異常処理
            OtpUtils.logError("TS\u30b7\u30fc\u30c9\u5207\u66ff\u3067\u53d6\u5f97\u3057\u305fRSATS\u306eBase64\u30c7\u30b3\u30fc\u30c9\u4e2d\u306b\u4f8b\u5916\u767a\u751f",
                    e, getResources());
            this.statusCode = "A999";
            this.detailCode = "58";
            return;
        }
        // RATSを保存するファイル名の設定
        String csvFileName = OtpUtils.tokyoTimestampMillis()
                + ".rsats";
        // The decoded seed goes to a file in the app's private data directory, named after a
        // millisecond timestamp, so two saves in different milliseconds do not collide.
        String filePath = tabActivity.getApplicationInfo().dataDir
                + File.separator + csvFileName;
        // 取得したRATSデータをファイルに保存する。
        boolean isWrited = FileUtils.saveFile(filePath, ratsBytes);
        // A failed write stops before the library is touched, so the existing token in the library
        // database is still there.
        if (!isWrited) {
            // ファイル保存に失敗した場合は異常処理
            this.statusCode = "A999";
            this.detailCode = "56";
            return;
        }

        // 対象のSeedファイルをライブラリにインポートする
        String serialNum;
        // The library is opened with the activity and then used in two steps: delete, then import.
        AndroidSecurIDLib androidSecurIDLib;
        try {
            androidSecurIDLib = new AndroidSecurIDLib(tabActivity);
        } catch (InvalidParameterException e) {
            // 上手くいかなかった場合はエラー処理へ進む
            this.statusCode = "A999";
            this.detailCode = "10";
            return;
        } catch (SecurIDLibException e) {
            // 上手くいかなかった場合はエラー処理へ進む
            this.statusCode = "A999";
            this.detailCode = "11";
            return;
        }
        // The old token is deleted by its serial first, so the import below does not meet the
        // previous seed.
        try {
            // トークンをデータベースから削除する
            androidSecurIDLib.deleteToken(String.valueOf(this.tokenInfo.getSerialNumber()));
        } catch (DatabaseException e) {
            // 上手くいかなかった場合はエラー処理へ進む
            this.statusCode = "A999";
            this.detailCode = "12";
            return;
        } catch (TokenNotFoundException e) {
            // 対象Seedが存在しない場合（処理継続可能）
        } catch (InvalidParameterException e) {
            // 上手くいかなかった場合はエラー処理へ進む
            this.statusCode = "A999";
            this.detailCode = "13";
            return;
        } catch (SecurIDLibException e) {
            // 上手くいかなかった場合はエラー処理へ進む
            this.statusCode = "A999";
            this.detailCode = "14";
            return;
        }
        // The import reads the file written above with an empty password and returns the serial of
        // the new token. That serial replaces the old one in the saved TokenInfo.
        try {
            // シードをインポートする
            serialNum = androidSecurIDLib.importTokenFromFile(filePath, new byte[0]);
        }  catch (InvalidParameterException e) {
            // 上手くいかなかった場合はエラー処理へ進む
            this.statusCode = "A999";
            this.detailCode = "15";
            return;
        }  catch (DecryptFailException e) {
            // 上手くいかなかった場合はエラー処理へ進む
            this.statusCode = "A999";
            this.detailCode = "16";
            return;
        }  catch (DeviceIDInaccessibleException e) {
            // 上手くいかなかった場合はエラー処理へ進む
            this.statusCode = "A999";
            this.detailCode = "17";
            return;
        }  catch (InvalidDeviceBindingException e) {
            // 上手くいかなかった場合はエラー処理へ進む
            this.statusCode = "A999";
            this.detailCode = "18";
            return;
        }  catch (WrongFormFactorException e) {
            // 上手くいかなかった場合はエラー処理へ進む
            this.statusCode = "A999";
            this.detailCode = "19";
            return;
        }  catch (UnsupportedTokenFormatException e) {
            // 上手くいかなかった場合はエラー処理へ進む
            this.statusCode = "A999";
            this.detailCode = "20";
            return;
        }  catch (ExpiredTokenException e) {
            // 上手くいかなかった場合はエラー処理へ進む
            this.statusCode = "A999";
            this.detailCode = "21";
            return;
        }  catch (DatabaseException e) {
            // 上手くいかなかった場合はエラー処理へ進む
            this.statusCode = "A999";
            this.detailCode = "22";
            return;
        }  catch (DatabaseFullException e) {
            // 上手くいかなかった場合はエラー処理へ進む
            this.statusCode = "A999";
            this.detailCode = "23";
            return;
        }  catch (TokenImportFailureException e) {
            // 上手くいかなかった場合はエラー処理へ進む
            this.statusCode = "A999";
            this.detailCode = "24";
            return;
        }  catch (SecurIDLibException e) {
            // 上手くいかなかった場合はエラー処理へ進む
            this.statusCode = "A999";
            this.detailCode = "25";
            return;
        }

        // The seed file is removed once it has been imported. A failed delete leaves the file
        // behind but does not stop the update.
        try {
            // インポート済みのRATSを削除する
            FileUtils.deleteFile(filePath);
        } catch (OtpException e) {
             // RATSの削除失敗は処理を継続する。
        }

        // CTF自動更新チェック開始日の算出用定数を取得する
        long ctfCheckStartDays = tabActivity.getResources().getInteger(R.integer.CTF_CHECK_START_DAYS);
        // A negative day count would push the check start date past the expiry date, so it is
        // treated as an error (A999/26).
        if (ctfCheckStartDays < 0) {
            // CTF自動更新チェック開始日の算出用の定数が負の値の場合は異常処理を行う
            this.statusCode = "A999";
            this.detailCode = "26";
            return;
        }

        // The full stored record is reloaded by id, so fields this step does not change are copied
        // from the database copy rather than from the tokenInfo snapshot.
        TokenInfo resultTokenList; // 登録トークン情報
        try {
            // OTP用DBの登録トークン情報のロード処理 (引数にトークンIDを指定)
            resultTokenList = AppSessionUtils.loadTokenDetail(this.tokenInfo.getId());
        } catch (OtpException e) {
            this.statusCode = "A999";
            this.detailCode = "27";
            return;
        }

        // OTP で管理するトークン情報を生成する
        TokenInfo updTokenInfo = new TokenInfo();
        updTokenInfo.setId(resultTokenList.getId());                 // -- ID
        updTokenInfo.setServiceId(resultTokenList.getServiceId());   // -- サービスID
        updTokenInfo.setName(resultTokenList.getName());             // -- トークン名
        updTokenInfo.setPinMode(resultTokenList.getPinMode());       // -- PINモード
        updTokenInfo.setCtf(null);                                   // -- CTF
        updTokenInfo.setExpirationDate(tokenExpirationDate);         // -- トークンの有効期限
        updTokenInfo.setCtfFlg(resultTokenList.getCtfFlg());         // -- CTF存在状態
        updTokenInfo.setResynchAuthFlg(resultTokenList.getResynchAuthFlg()); // -- CTF再同期有無
        updTokenInfo.setSerialNumber(serialNum);                     // -- シリアル番号
        // -- CTF自動更新チェック開始日の算出 （トークンの有効期限 - CTF自動更新チェック開始日の算出用の定数）
        Date ctfUpdDate = new Date(tokenExpirationDate.getTime() - ctfCheckStartDays * 86400000L);
        updTokenInfo.setCtfUpdateCheckStartDate(ctfUpdDate); // -- CTF自動更新チェック開始日
        updTokenInfo.setBrokenDataFlg(resultTokenList.getBrokenDataFlg()); // -- データ破損フラグ
        updTokenInfo.setBeginDate(resultTokenList.getBeginDate());   // -- 開始日
        updTokenInfo.setProvideAuthMode(resultTokenList.getProvideAuthMode()); // -- 提供認証状態
        updTokenInfo.setUseAuthMode("1");    // -- 利用可認証状態
        updTokenInfo.setMessageDisplayDate(resultTokenList.getMessageDisplayDate()); // -- メッセージ表示日
        updTokenInfo.setRsats(ratsEncStr.toCharArray());                             // -- RATS
        updTokenInfo.setDeviceId(this.deviceId);                                     // -- デバイスID
        updTokenInfo.setCustomName(resultTokenList.getCustomName()); // -- カスタムトークン名
        updTokenInfo.setUiInfo(resultTokenList.getUiInfo());         // -- UI情報
        updTokenInfo.setPicList(resultTokenList.getPicList());       // -- PICリスト
        updTokenInfo.setInquiryInfo(resultTokenList.getInquiryInfo()); // -- 問い合わせ先情報
        updTokenInfo.setBiometricsInfo(resultTokenList.getBiometricsInfo()); // -- 生体認証情報

        // Saved without a PIN. On failure the library token has already been replaced, and only
        // the database update is reported as an A999 error.
        try {
            // OTP用DBの登録トークン情報更新処理
            AppSessionUtils.saveTokenWithPin(updTokenInfo, null);
        } catch (OtpException e) {
            // 上手くいかなかった場合はエラー処理へ進む
            this.statusCode = "A999";
            String result;
            // Turns the OtpException code into a detail code. For example, 1023 gives "31", 1004
            // gives "41", and anything unlisted gives "99".
            switch (e.getOtpErrorCode()) {
                case 1029:
                    result = "28";
                    break;
                case 1030:
                    result = "29";
                    break;
                case 1031:
                    result = "30";
                    break;
                case 1023:
                    result = "31";
                    break;
                case 1024:
                    result = "32";
                    break;
                case 1025:
                    result = "33";
                    break;
                case 1026:
                    result = "34";
                    break;
                case 1027:
                    result = "35";
                    break;
                case 1028:
                    result = "36";
                    break;
                case 1011:
                    result = "37";
                    break;
                case 1012:
                    result = "38";
                    break;
                case 1019:
                    result = "39";
                    break;
                case 1020:
                    result = "40";
                    break;
                case 1004:
                    result = "41";
                    break;
                default:
                    // 上記以外は一般エラーへ振る
                    result = "99";
                    break;
            }
            this.detailCode = result;
            return;
        }

        // メモリ上のトークン情報を削除
        resultTokenList.destroy();
        // 最新トークン情報を一時保存
        tabActivity.getAppObj().setUpdateTokenInfo(updTokenInfo);
        // トークン情報更新
        AppSessionUtils.promoteUpdateTokenInfo();
    }

    /**
     * TS切替受信処理についてのタスクエラー設定を行う。
     */
    final void settingTaskError() {
        // Chooses the error message and screen from statusCode. The order of checks matters: empty
        // first, then exact codes, then any other S5 code, then a final fallback.
        ArrayList<Object> objList = new ArrayList<Object>();

        // All session data is wiped for an unset status, S5K1 and A999. The other codes keep the
        // session.
        if (OtpUtils.isEmpty(this.statusCode) || ("S5K1".equals(this.statusCode))
                || ("A999".equals(this.statusCode))) {
            // 業務データの破棄
            AppSessionUtils.clearAllSessionData();
        }
        // An empty status becomes A999/53 and the method calls itself once. That second call takes
        // the A999 branch and clears the session a second time.
        if (OtpUtils.isEmpty(this.statusCode)) {
            // ステータスコードが設定されていないの場合は異常処理へ進む
            this.statusCode = "A999";
            this.detailCode = "53";
            this.settingTaskError();
        } else if ("A500".equals(this.statusCode)) {
            // ステータスコードが「A500」
            objList.add(this.getErrorDetailCode(this.statusCode, "54", this.detailCode));
            // The fragment variant shows the message at once when the app is in the foreground, or
            // stores it for later when in the background. None of these statuses clear the
            // session.
            showTaskErrorFragment(R.string.SEH_ET3_A200, objList,
                    false, false, false, false);
        } else if ("A501".equals(this.statusCode)) {
            // ステータスコードが「A501」
            objList.add(R.string.S60_TS_CHANGE_NAME);
            objList.add(this.getErrorDetailCode(this.statusCode, "54", this.detailCode));
            showTaskErrorFragment(R.string.SEH_ET2_A001, objList,
                    false, false, false, false);
        } else if ("A502".equals(this.statusCode)) {
            // ステータスコードが「A502」
            objList.add(R.string.S60_TS_CHANGE_NAME);
            objList.add(this.getErrorDetailCode(this.statusCode, "54", this.detailCode));
            showTaskErrorFragment(R.string.SEH_ET2_A001, objList,
                    false, false, false, false);
        } else if ("A503".equals(this.statusCode)) {
            // ステータスコードが「A503」
            objList.add(R.string.S60_TS_CHANGE_NAME);
            objList.add(this.getErrorDetailCode(this.statusCode, "54", this.detailCode));
            showTaskErrorFragment(R.string.SEH_ET2_A001, objList,
                    false, false, false, false);

        } else if ("S5A1".equals(this.statusCode)) {
            // ステータスコードが「S5A1」
            objList.add(R.string.S60_TS_CHANGE_NAME);
            objList.add(this.getErrorDetailCode(this.statusCode, "54", this.detailCode));
            showTaskErrorFragment(R.string.SEH_ET1_A001, objList,
                    false, false, false, false);
        } else if ("S5A2".equals(this.statusCode)) {
            // ステータスコードが「S5A2」
            objList.add(this.getErrorDetailCode(this.statusCode, "54", this.detailCode));
            showTaskErrorFragment(R.string.SEH_ET1_A002, objList,
                    false, false, false, false);
        } else if ("S5A3".equals(this.statusCode)) {
            // ステータスコードが「S5A3」
            objList.add(this.getErrorDetailCode(this.statusCode, "54", this.detailCode));
            showTaskErrorFragment(R.string.SEH_ET1_A002, objList,
                    false, false, false, false);
        } else if ("S5A6".equals(this.statusCode)) {
            // ステータスコードが「S5A6」
            objList.add(this.getErrorDetailCode(this.statusCode, "54", this.detailCode));
            showTaskErrorFragment(R.string.SEH_ET1_A6, objList,
                    false, false, false, false);

        } else if ("S5B5".equals(this.statusCode)) {
            // ステータスコードが「S5B5」
            objList.add(this.getErrorDetailCode(this.statusCode, "54", this.detailCode));
            showTaskErrorFragment(R.string.SEH_ET1_B5, objList,
                    false, false, false, false);
        } else if ("S5B6".equals(this.statusCode)) {
            // ステータスコードが「S5B6」
            showTaskErrorFragment(R.string.FORMS60_MSG1, objList,
                    false, false, false, false);

        } else if ("S5D1".equals(this.statusCode)) {
            // ステータスコードが「S5D1」
            objList.add(R.string.S60_TS_CHANGE_NAME);
            objList.add(this.getErrorDetailCode(this.statusCode, "54", this.detailCode));
            showTaskErrorFragment(R.string.SEH_ET1_A001, objList,
                    false, false, false, false);
        } else if ("S5D2".equals(this.statusCode)) {
            // ステータスコードが「S5D2」
            objList.add(R.string.S60_TS_CHANGE_NAME);
            objList.add(this.getErrorDetailCode(this.statusCode, "54", this.detailCode));
            showTaskErrorFragment(R.string.SEH_ET1_A001, objList,
                    false, false, false, false);
        } else if ("S5D4".equals(this.statusCode)) {
            // ステータスコードが「S5D4」
            objList.add(this.getErrorDetailCode(this.statusCode, "54", this.detailCode));
            showTaskErrorFragment(R.string.SEH_ET1_D4_2, objList,
                    false, false, false, false);
        } else if ("S5E2".equals(this.statusCode)) {
            // ステータスコードが「S5E2」
            objList.add(this.tokenInfo.getName());
            // S5E2 puts the token name into the message instead of an error detail code.
            showTaskErrorFragment(R.string.SEH_ET1_E2_3, objList,
                    false, false, false, false);
        } else if ("S5E3".equals(this.statusCode)) {
            // ステータスコードが「S5E3」
            objList.add(this.getErrorDetailCode(this.statusCode, "54", this.detailCode));
            showTaskErrorFragment(R.string.SEH_ET1_E3, objList,
                    false, false, false, false);

        } else if ("S5G1".equals(this.statusCode)) {
            // ステータスコードが「S5G1」
            objList.add(R.string.S60_TS_CHANGE_NAME);
            objList.add(this.getErrorDetailCode(this.statusCode, "54", this.detailCode));
            showTaskErrorFragment(R.string.SEH_ET1_A001, objList,
                    false, false, false, false);

        } else if ("S5H1".equals(this.statusCode)) {
            // ステータスコードが「S5H1」
            objList.add(R.string.S60_TS_CHANGE_NAME);
            objList.add(this.getErrorDetailCode(this.statusCode, "54", this.detailCode));
            showTaskErrorFragment(R.string.SEH_ET1_H1, objList,
                    false, false, false, false);
        } else if ("S5H2".equals(this.statusCode)) {
            // ステータスコードが「S5H2」
            objList.add(this.getErrorDetailCode(this.statusCode, "54", this.detailCode));
            showTaskErrorFragment(R.string.SEH_ET1_H2, objList,
                    false, false, false, false);

        } else if ("S5H9".equals(this.statusCode)) {
            // ステータスコードが「S5H9」
            objList.add(R.string.S60_TS_CHANGE_NAME);
            objList.add(this.getErrorDetailCode(this.statusCode, "54", this.detailCode));
            showTaskErrorFragment(R.string.SEH_ET2_A001, objList,
                    false, false, false, false);

        } else if ("S5K1".equals(this.statusCode)) {
            // ステータスコードが「S5K1」
            String appVersion = tabActivity.getAppObj().getAppVesion();
            // S5K1 needs the app version for its message. If the version is empty, the method
            // falls back to A999/54 by calling itself, and that call shows the A999 activity.
            if (OtpUtils.isEmpty(appVersion)) {
                this.statusCode = "A999";
                this.detailCode = "54";
                this.settingTaskError();
                return;
            }
            objList.add(appVersion);
            objList.add(this.getErrorDetailCode(this.statusCode, "54", this.detailCode));
            // S5K1 uses the activity variant with the update button enabled, unlike the fragment
            // screens above.
            showTaskErrorActivity(R.string.SEH_ET1_K1, objList,
                    false, true, true, true);
        } else if ("S5EX".equals(this.statusCode)) {
            // ステータスコードが「S5EX」
            objList.add(R.string.S60_TS_CHANGE_NAME);
            objList.add(this.getErrorDetailCode(this.statusCode, "54", this.detailCode));
            showTaskErrorFragment(R.string.SEH_ET2_A001, objList,
                    false, false, false, false);

        } else if ("A999".equals(this.statusCode)) {
            // ステータスコードが「A999」
            objList.add(this.getErrorDetailCode(this.statusCode, "54", this.detailCode));
            // A999 goes to the activity variant with exit and memory-clear enabled, whatever the
            // detail code is.
            showTaskErrorActivity(R.string.SEH_ET6_A999, objList,
                    false, false, true, true);

        } else if (this.statusCode.startsWith("S5")) {
            // ステータスコードが「S5」
            objList.add(R.string.S60_TS_CHANGE_NAME);
            objList.add(this.getErrorDetailCode(this.statusCode, "54", this.detailCode));
            // S5 codes not matched above, such as S5Z9, also use the activity variant, with the
            // same message as S5EX.
            showTaskErrorActivity(R.string.SEH_ET2_A001, objList,
                    false, false, true, true);

        } else {
            // 上記以外の場合
            objList.add(this.getErrorDetailCode("A999", "54", "55"));
            // Any status outside A5xx, S5 and A999 is reported as A999/55. This branch calls
            // showErrorActivity directly, so responseBytes and pendingTask are left as they are.
            showErrorActivity(R.string.SEH_ET6_A999, objList,
                    false, false, true, true);
        }
    }

    /**
     * TS切替受信処理の結果に基づいてエラー画面表示を行う（ErrorActivity）。
     * 進行中タスクを切り離す。
     * @param messageRes メッセージID
     * @param messageArgumentList メッセージに組み込む引数のリスト
     * @param nextButtonFlg 次へボタン表示フラグ
     * @param updateButtonFlg 更新ボタン表示フラグ
     * @param exitButtonFlg 戻るボタン表示フラグ
     * @param memoryClearFlg メモリクリアフラグ
     */
    private void showTaskErrorActivity(int messageRes, ArrayList messageArgumentList
            , boolean nextButtonFlg, boolean updateButtonFlg, boolean exitButtonFlg
            , boolean memoryClearFlg) {
        //  ・ErrorActivityを表示。
        //  ・進行中のSI/内部処理の中断。
        // データを破棄する
        clearResponseData();
        // 完了していないタスクを中断（切断）する
        this.pendingTask = null;
        // エラーアクティビティの表示
        showErrorActivity(messageRes, messageArgumentList
                    , nextButtonFlg, updateButtonFlg, exitButtonFlg, memoryClearFlg);
    }

    /**
     * TS切替受信処理の結果に基づいてエラー画面表示を行う（ErrorFragment）。
     * 進行中タスクを切り離しエラー画面を表示する。
     * @param messageRes メッセージID
     * @param messageArgumentList メッセージに組み込む引数のリスト
     * @param nextButtonFlg 次へボタン表示フラグ
     * @param updateButtonFlg 更新ボタン表示フラグ
     * @param exitButtonFlg 戻るボタン表示フラグ
     * @param memoryClearFlg メモリクリアフラグ
     */
    private void showTaskErrorFragment(int messageRes, ArrayList messageArgumentList
            , boolean nextButtonFlg, boolean updateButtonFlg, boolean exitButtonFlg
            , boolean memoryClearFlg) {
        //  ・バックグラウンドからの復帰時に、ErrorFragmentを表示。
        //  ・進行中のSI/内部処理の中断。
        // データを破棄する
        clearResponseData();
        // 完了していないタスクを中断（切断）する
        this.pendingTask = null;
        // フォアグラウンドならエラーフラグメントを表示する
        if (tabActivity.isForeground()) {
            // In the foreground the error fragment is shown immediately with the given flags.
            showErrorFragment(messageRes, messageArgumentList
                    , nextButtonFlg, updateButtonFlg, exitButtonFlg, memoryClearFlg);
        } else {
            // バックグランド時を考慮し、エラーフラグメントに渡すbundleデータをインテントにセット
            Bundle bundleNameError = new Bundle();
            // In the background the same arguments are packed into a Bundle under fixed keys, and
            // the argument list is wrapped in ErrorMessageList so it can be stored as
            // Serializable.
            bundleNameError.putInt("errorMessage", messageRes); // メッセージID（エラー画面に表示される）
            ErrorMessageList messageArgument = new ErrorMessageList(); // 引数
            messageArgument.items = messageArgumentList;
            bundleNameError.putSerializable("messageArgument", messageArgument);
            bundleNameError.putBoolean("nextButtonFlg", nextButtonFlg); // 「次へ」ボタン表示フラグ
            bundleNameError.putBoolean("updateButtonFlg", updateButtonFlg); // 「更新」ボタン表示フラグ
            bundleNameError.putBoolean("exitButtonFlg", exitButtonFlg); // 「戻る」ボタン表示フラグ
            bundleNameError.putBoolean("memoryClearFlg", memoryClearFlg); // メモリクリアフラグ
            // インテントを取得する
            Intent gotoIntent = tabActivity.getAppObj().getIntent();
            // 再開するフラグメントを追加する
            gotoIntent.putExtra("resumeFragmnetTs",
                    ErrorFragment.class);
            // フラグメントの引数を追加する
            gotoIntent.putExtra("bundleNameError", bundleNameError);
            // バックグラウンドを解除時にresumeFlgを更新
            resumeFlg = true;
            // バックグラウンドを解除時にresumeTsFlgも更新
            resumeTsFlg = true;
        }
    }
}
