/*
 * Static facade that connects the one-time-password app's screens to its stored and in-memory
 * state. Token and biometrics rows go through one shared CommonDao, small settings go to the
 * private "common" SharedPreferences, and session values live on the MyApplication object. Because
 * all three static fields start as null, initialize must run before any DAO or preferences call,
 * and setApplication must run before any session-clearing method. moveToNextScreen asks
 * getExpirationState for the token's state, then opens the PIN screen, the OTP tabs, the renewal
 * screen or the delete-confirmation screen. resetAppData and reopenDatabase rebuild stored data
 * through FileUtils and the DAO.
 */
package jp.co.renriza.onetimepassworda.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;

import app.errors.OtpUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import jp.co.renriza.onetimepassworda.DeleteTokenConfActivity;
import jp.co.renriza.onetimepassworda.DeleteTokenConfType;
import jp.co.renriza.onetimepassworda.InputPinActivity;
import jp.co.renriza.onetimepassworda.MyApplication;
import jp.co.renriza.onetimepassworda.OtpFragment;
import jp.co.renriza.onetimepassworda.R;
import jp.co.renriza.onetimepassworda.UpdateBeforeExpiredActivity;
import jp.co.renriza.onetimepassworda.bean.BiometricsInfo;
import jp.co.renriza.onetimepassworda.bean.ExpirationState;
import jp.co.renriza.onetimepassworda.bean.TokenInfo;
import jp.co.renriza.onetimepassworda.common.BaseActivity;
import jp.co.renriza.onetimepassworda.common.FilePaths;
import jp.co.renriza.onetimepassworda.common.OtpException;
import jp.co.renriza.onetimepassworda.common.TabActivity;
import jp.co.renriza.onetimepassworda.dao.CommonDao;
import jp.co.renriza.onetimepassworda.result.BaseTask;

/**
 * ソフトトークンのセッション情報を保持するUtils.
 *
 */
public class AppSessionUtils {

    /**
     * Shared by every DAO-backed method and created only in initialize, so any of those methods
     * called before initialize fails with a NullPointerException.
     */
    private static CommonDao commonDao = null;
    /**
     * Source of the "common" preferences and of the app data directory used by resetAppData and
     * reopenDatabase; it is set only by initialize.
     */
    private static Context context = null;
    /**
     * Every session-clearing method casts this to MyApplication, so it must hold that type; it is
     * set only by setApplication, not by initialize.
     */
    private static Context application = null;

    /**
     * コンストラクタ
     */
    public AppSessionUtils() {
    }

    /**
     * アプリの初期化を行います。
     *
     * @param context
     */
    public static void initialize(Context context) {
        AppSessionUtils.context = context;
        // The DAO is built from the same context, so calling initialize again replaces both the
        // context and the DAO.
        commonDao = new CommonDao(context);
    }

    /**
     * トークン情報をDBから削除します。
     *
     * @param id ID
     */
    public static void deleteToken(Long id) {
        commonDao.deleteToken(id);
    }

    /**
     * 利用者が指定したトークンの名称を更新します。
     *
     * @param id ID
     * @param customName 利用者が指定したトークンの名称
     */
    public static void updateCustomName(Long id, String customName) {
        commonDao.updateCustomName(id, customName);
    }

    /**
     * CTF更新期限(必須)チェック開始日を更新します。
     *
     * @param id ID
     * @param ctfUpdateCheckStartDate CTF更新期限(必須)チェック開始日
     */
    public static void updateCtfUpdateCheckStartDate(Long id, Date ctfUpdateCheckStartDate) {
        commonDao.updateCtfUpdateCheckStartDate(id, ctfUpdateCheckStartDate);
    }

    /**
     * データ破損フラグを更新します。
     *
     * @param id ID
     * @param brokenDataFlg データ破損フラグ
     */
    public static void updateBrokenDataFlg(Long id, boolean brokenDataFlg) {
        commonDao.updateBrokenDataFlg(id, brokenDataFlg);
    }

    /**
     * 生体認証機能を無効にします。
     *
     * @param DeviceId デバイスID
     */
    public static void disableBiometricsInfo(String DeviceId) {
        commonDao.disableBiometricsInfo(DeviceId);
    }

    /**
     * 生体認証ユーザー情報をDBに保存します。
     *
     * @param biometricsInfo 生体認証ユーザー情報Bean
     */
    public static void saveBiometricsInfo(BiometricsInfo biometricsInfo) {
        commonDao.saveBiometricsInfo(biometricsInfo);
    }

    /**
     * 各画面に画面遷移します。
     *
     * @param tokenInfo トークン情報
     * @param activity BaseActivity
     * @param data データオブジェクト
     * @throws OtpException
     */
    public static void moveToNextScreen(TokenInfo tokenInfo, BaseActivity activity, Object data) throws OtpException {
        // Resolving the state first means a null token, null resources or a missing expiration
        // date throws OtpException before any screen is opened.
        ExpirationState expirationState = getExpirationState(tokenInfo, activity.getResources());

        // Safe leads to PIN entry or the OTP tabs, RequireCtfUpdate leads to PIN entry or the
        // renewal screen, and Expired leads to delete confirmation.
        switch (expirationState) {
            case ExpirationStateSafe:
                // The PIN already held in memory by the application object decides whether the
                // user must enter it again.
                byte[] pin = activity.getAppObj().getPin();

                // The condition reduces to "PIN mode is not "0" and no PIN is held". A mode of
                // "0", or a PIN already in memory, skips the PIN screen; a non-"0" mode with pin
                // null goes to InputPinActivity.
                if (!"0".equals(tokenInfo.getPinMode()) && ("0".equals(tokenInfo.getPinMode()) || pin == null)) {
                    // PIN入力画面へ遷移し、入力後にワンタイムPW表示画面を表示
                    activity.getAppObj().setInputPinNextClassName(OtpFragment.class.getName());

                    // 指紋認証ダイアログを表示
                    if (OtpUtils.hasBiometricsCode(tokenInfo.getBiometricsInfo(), "01")) {
                        // Set only when the token's biometrics info has code "01"; otherwise the
                        // flag keeps whatever value it already had, since nothing here resets it.
                        activity.getAppObj().setIsShowFingerPrintDialog(1);
                    }

                    // The screen to show after PIN entry is passed through the application object
                    // above, so this intent carries only the tab-reset extra.
                    Intent i = new Intent(activity, InputPinActivity.class);
                    i.putExtra("resetTabSelectFlg", true);
                    activity.nextActivityPotrait(i);

                } else {
                    // ワンタイムPW表示画面
                    activity.getAppObj().setSelectedTokenInfo(tokenInfo);
                    Intent intent = new Intent(activity, TabActivity.class);
                    // CLEAR_TOP reuses a TabActivity already in the back stack and removes the
                    // activities above it, instead of stacking a second one; the selected token
                    // was stored just before so the tabs can read it.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("resetTabSelectFlg", true);
                    activity.nextActivityPotrait(intent);
                }
                break;

            case ExpirationStateRequireCtfUpdate:
                // Reuses the pin variable declared in the Safe case, because all cases of a switch
                // share one scope.
                pin = activity.getAppObj().getPin();

                // Same PIN test as the Safe case; only the screen recorded for after PIN entry
                // differs.
                if (!"0".equals(tokenInfo.getPinMode()) && ("0".equals(tokenInfo.getPinMode()) || pin == null)) {
                    // PIN入力画面へ遷移し、入力後に期限切れ更新画面を表示
                    activity.getAppObj().setInputPinNextClassName(UpdateBeforeExpiredActivity.class.getName());

                    // 指紋認証ダイアログを表示
                    if (OtpUtils.hasBiometricsCode(tokenInfo.getBiometricsInfo(), "01")) {
                        activity.getAppObj().setIsShowFingerPrintDialog(1);
                    }

                    Intent i = new Intent(activity, InputPinActivity.class);
                    i.putExtra("resetTabSelectFlg", true);
                    activity.nextActivityPotrait(i);

                } else {
                    // 期限切れ更新画面
                    Intent intent = new Intent(activity, UpdateBeforeExpiredActivity.class);
                    intent.putExtra("resetTabSelectFlg", true);
                    activity.nextActivityPotrait(intent);
                }
                break;

            case ExpirationStateExpired:
                Intent intent = new Intent(activity, DeleteTokenConfActivity.class);
                intent.putExtra("resetTabSelectFlg", true);
                // data must be a DeleteTokenConfType or null here; any other type throws
                // ClassCastException at this cast.
                intent.putExtra("type", (DeleteTokenConfType) data);
                // The expired case is the only one that opens its screen in landscape.
                activity.nextActivityLandscape(intent);
                break;

            default:
                // Reached for any ExpirationState constant other than the three handled above.
                throw new OtpException();

        }
    }

    /**
     * トークン情報のCTF更新期限チェック状態を取得します。
     *
     * @param tokenInfo トークン情報
     * @param resources リソースファイル
     * @return ExpirationState列挙型を返します。
     * @throws OtpException
     */
    public static ExpirationState getExpirationState(TokenInfo tokenInfo, Resources resources) throws OtpException {
        // Both inputs are required; resources supplies the check-start day count read further
        // down.
        if (tokenInfo == null || resources == null) {
            throw new OtpException();
        }

        // GMTの日付（YYYYMMDD）フォーマッタ
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.JAPANESE);
        // All day boundaries are taken in GMT whatever the device time zone is, so a "day" here
        // runs from 00:00 to 24:00 GMT.
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));

        // ■ 有効期限の年月日のチェック■
        if (tokenInfo.getExpirationDate() == null) {
            throw new OtpException();
        }

        // 有効期限のGMT日付（YYYYMMDD）を取得
        String expirationDateStr = formatter.format(tokenInfo.getExpirationDate());
        Date expirationDate = null;
        try {
            // Formatting to yyyyMMdd and parsing back truncates the expiration to 00:00:00.000 GMT
            // of its day; for example, an expiration at 15:30 GMT becomes 00:00 GMT of the same
            // date, 15.5 hours earlier.
            expirationDate = formatter.parse(expirationDateStr);
        } catch (ParseException e) {
            throw new OtpException(e);
        }
        long expirationDateTime = expirationDate.getTime();

        // 現在時刻をUnix時刻で取得
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // The epoch milliseconds are the same in any zone, so this is the current instant; the GMT
        // zone does not shift it.
        long nowDateTime = calendar.getTimeInMillis();

        // 有効期限日付の00:00:00.000が現在時刻以前の場合は期限切れ
        if (expirationDateTime <= nowDateTime) {
            // Because of the truncation, a token counts as expired for its whole last GMT day, not
            // only after its exact expiration time.
            return ExpirationState.ExpirationStateExpired;
        }

        // ■ CTF更新期限(必須)フラグが「0」の場合はCTF更新不要■
        if ("0".equals(tokenInfo.getCtfFlg())) {
            // With flag "0" the day-count resource is never read and no renewal is asked for,
            // however close the expiration is.
            return ExpirationState.ExpirationStateSafe;
        }

        // ■ CTF更新期限(必須)チェック開始日のチェック■
        int numberOfDays = Integer.valueOf(resources.getInteger(R.integer.CTF_CHECK_START_DAYS));

        // 日数が負の場合はエラー
        if (numberOfDays < 0) {
            // A negative count would put the check start after the expiration, so it is rejected;
            // zero is allowed.
            throw new OtpException();
        }

        // 有効期限から日数分を引いた日時
        long unixTimeOfDateMinusCtfCheckStartDateDays = tokenInfo.getExpirationDate().getTime() - (numberOfDays * 86400000L);

        // 計算結果を年月日（YYYYMMDD）として取得しDate型に変換します。※ この処理を入れないと不要な時分秒が残る
        String ctfUpdateCheckStartDate = formatter.format(new Date(unixTimeOfDateMinusCtfCheckStartDateDays));

        Date ctfUpdateCheckStartDateDate = null;
        try {
            // Truncated the same way as the expiration date; for example, 15:30 GMT minus 30 days
            // is 15:30 GMT thirty days earlier, which becomes 00:00 GMT of that earlier date.
            ctfUpdateCheckStartDateDate = formatter.parse(ctfUpdateCheckStartDate);
        } catch (ParseException e) {
            throw new OtpException(e);
        }

        // CTF更新期限(必須)チェック開始日を過ぎている場合はCTF更新が必要
        if (ctfUpdateCheckStartDateDate.getTime() <= nowDateTime) {
            return ExpirationState.ExpirationStateRequireCtfUpdate;
        } else {
            return ExpirationState.ExpirationStateSafe;
        }
    }

    /**
     * 入力ストリームを開きます。
     *
     * @param url URL
     * @param deviceId デバイスID
     * @param task BaseTask
     * @return 入力ストリーム（キャンセル時はnull）
     * @throws IOException
     */
    public static InputStream openInputStream(URL url, String deviceId, BaseTask task) throws IOException {
        // Cancellation is checked once, before connecting; a null return means the task was
        // cancelled, and callers must handle it.
        if (task.isCancelled()) {
            return null;
        }
        HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();

        // タイムアウト
        urlConn.setConnectTimeout(35000);

        // ユーザエージェントを設定
        urlConn.setRequestProperty("User-Agent", buildUserAgent(deviceId));

        urlConn.setDoInput(true);
        urlConn.connect();

        // getInputStream throws IOException for failed requests and error HTTP statuses. The
        // connection is not disconnected here, so closing the returned stream is the caller's job.
        return urlConn.getInputStream();
    }

    /**
     * トークンをPINとともに保存します。
     *
     * @param tokenInfo トークン情報
     * @param pin PIN
     * @return ソフトトークンのID(DBに格納された主キーID）
     */
    public static Long saveTokenWithPin(TokenInfo tokenInfo, char[] pin) {
        String pinStr = null;
        // A null or zero-length PIN is stored as an empty string, so the DAO never receives null
        // from this method.
        if (pin != null && pin.length != 0) {
            pinStr = String.valueOf(pin);
        } else {
            pinStr = "";
        }

        Long id = commonDao.saveToken(tokenInfo, pinStr);
        // The new primary key is written back into the caller's TokenInfo as well as returned.
        tokenInfo.setId(id);

        return id;
    }

    /**
     * 入力ストリームを文字列として読み取ります。
     *
     * @param is 入力ストリーム
     * @return 結果文字列
     * @throws IOException
     */
    public static String readStream(InputStream is) throws IOException {
        StringBuffer sb = new StringBuffer();
        // The response bytes are decoded as Shift-JIS.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "Shift-JIS"));
        String line;
        while ((line = reader.readLine()) != null) {
            // readLine drops line terminators, so lines are joined with nothing between them; for
            // example, "a\r\nb" yields "ab".
            sb.append(line);
        }
        try {
            // Only the underlying stream is closed; a failure while closing is ignored, so the
            // text already read is still returned.
            is.close();
        } catch (Exception ex) {
            // ここでの例外は無視
        }
        return sb.toString();
    }

    /**
     * 連想配列をクエリストリングに変換します。
     *
     * @param parameters パラメーター
     * @return クエリ文字列
     * @throws UnsupportedEncodingException
     */
    public static String buildQueryString(HashMap parameters) throws UnsupportedEncodingException {
        StringBuilder ret = new StringBuilder();
        boolean first = true;
        // The raw HashMap is assumed to hold String keys and values; the cast is unchecked, so
        // other types fail with ClassCastException inside the loop. Pair order follows HashMap
        // iteration, not insertion order.
        for (Map.Entry<String, String> entry : (Set<Map.Entry<String, String>>) parameters.entrySet()) {
            // The first flag puts "&" only between pairs. For example, {a=1, b=x y} gives
            // "a=1&b=x+y" in iteration order, because URLEncoder turns a space into "+".
            if (first) {
                first = false;
            } else {
                ret.append("&");
            }
            // Keys and values are percent-encoded from their Shift-JIS bytes.
            ret.append(URLEncoder.encode(entry.getKey(), "Shift-JIS"));
            ret.append("=");
            ret.append(URLEncoder.encode(entry.getValue(), "Shift-JIS"));
        }
        return ret.toString();
    }

    /**
     * ユーザセッションで保持する情報をクリアします。
     *
     */
    public static void clearLoginSession() {
        ((MyApplication) application).clearServiceId();
        ((MyApplication) application).clearUserId();
        ((MyApplication) application).setSerialNumber(null);

        // tokenInfo内のserviceId、ctf、picListクリア
        TokenInfo tokenInfo = ((MyApplication) application).getSelectedTokenInfo();
        // Only the selected token's service ID, CTF and picture list are wiped; its other fields
        // stay, and the same object is stored back.
        if (tokenInfo != null) {
            char[] serviceId = tokenInfo.getServiceId();
            if (serviceId != null) {
                // Each char is overwritten with 0 before the reference is dropped, so any other
                // holder of this array sees zeros instead of the old content.
                for (int i = 0; i < serviceId.length; i++) {
                    serviceId[i] = 0;
                }
                tokenInfo.setServiceId(null);
            }
            char[] ctf = tokenInfo.getCtf();
            if (ctf != null) {
                for (int i = 0; i < ctf.length; i++) {
                    ctf[i] = 0;
                }
                tokenInfo.setCtf(null);
            }
            List picList = tokenInfo.getPicList();
            if (picList != null) {
                // Removing through the iterator empties the list in place, so other references to
                // it also see it empty; the emptied list, not null, is set back.
                for (Iterator iterator = picList.iterator(); iterator.hasNext();) {
                    iterator.next();
                    iterator.remove();
                }
                tokenInfo.setPicList(picList);
            }
            ((MyApplication) application).setSelectedTokenInfo(tokenInfo);
        }

        // 待避中のtokenInfoをクリア
        ((MyApplication) application).clearUpdateTokenInfo();
        ((MyApplication) application).clearDeleteTokenInfo();
    }

    /**
     * 同意したプライバシーポリシーの版数を保存します。
     *
     * @param version プライバシーポリシーの版数
     */
    public static void saveAgreedPrivacyPolicyVersion(int version) {
        // Every preference key in this class lives in the private "common" file. commit writes
        // synchronously, and its boolean result is ignored here.
        SharedPreferences prefs = context.getSharedPreferences("common", context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("AGREED_PRIVACY_POLICY_VERSION", version);
        editor.commit();
    }

    /**
     * 文字配列が指定の文字配列で始まるかを判定します。
     *
     * @param target 判定対象
     * @param prefix 先頭の文字配列
     * @return true：始まる、false：始まらない、またはいずれかがnullか空の場合
     */
    public static boolean startsWith(char[] target, char[] prefix) {
        // Null, empty or shorter-than-prefix input gives false, and unlike String.startsWith an
        // empty prefix also gives false. For example, target "abc" with prefix "ab" gives true,
        // and with prefix "abcd" gives false.
        if (target != null && target.length != 0 && prefix != null && prefix.length != 0 && target.length >= prefix.length) {
            for (int i = 0; i < prefix.length; i++) {
                if (target[i] != prefix[i]) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * バイト配列を複製します。
     *
     * @param source 複製元
     * @return 複製したバイト配列（複製元がnullの場合はnull）
     */
    public static byte[] copyBytes(byte[] source) {
        if (source == null) {
            return null;
        }
        // The copy is a new array, so later writes to one side do not reach the other; an empty
        // source gives an empty copy.
        byte[] copy = new byte[source.length];
        for (int i = 0; i < source.length; i++) {
            copy[i] = source[i];
        }
        return copy;
    }

    /**
     * トークンを追加できるかを判定します。
     *
     * @param first 判定に使う値1
     * @param second 判定に使う値2
     * @return 判定結果
     */
    public static int isTokenAddable(char[] first, char[] second) {
        return commonDao.isTokenAddable(first, second);
    }

    /**
     * データバージョンを保存します。
     *
     * @param dataVersion データバージョン
     */
    public static void saveDataVersion(String dataVersion) {
        SharedPreferences prefs = context.getSharedPreferences("common", context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("DATA_VERSION", dataVersion);
        editor.commit();
    }

    /**
     * 機種変更済みのインポートデータが消されたことを示すバージョンを保存します。
     *
     * @param version バージョン
     */
    public static void saveDeletedMigrationDataVersion(String version) {
        SharedPreferences prefs = context.getSharedPreferences("common", context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("DELETED_MIGRATION_DATA_VERSION", version);
        editor.commit();
    }

    /**
     * 取引情報をクリアします。
     *
     */
    public static void clearTransactionData() {
        ((MyApplication) application).clearServiceId();
        ((MyApplication) application).setSerialNumber(null);
        ((MyApplication) application).setTransactionId(null);
        ((MyApplication) application).clearTdpData();
    }

    /**
     * デバイスIDを保存します。
     *
     * @param deviceId デバイスID
     */
    public static void saveDeviceId(String deviceId) {
        SharedPreferences prefs = context.getSharedPreferences("common", context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("DEVICE_ID", deviceId);
        editor.commit();
    }

    /**
     * DBを閉じます。
     *
     */
    public static void closeDatabase() {
        commonDao.closeDatabase();
    }

    /**
     * 汎用データを更新します（No.0）。
     *
     * @param string00 汎用データ00
     */
    public static void saveString00(String string00) {
        SharedPreferences prefs = context.getSharedPreferences("common", context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("STRING_00", string00);
        editor.commit();
    }

    /**
     * 生体認証方式情報テーブルを作成します。
     *
     */
    public static void createBiometricsMethodInfoTable() {
        commonDao.createBiometricsMethodInfoTable();
    }

    /**
     * 汎用データを更新します（No.1）。
     *
     * @param string01 汎用データ01
     */
    public static void saveString01(String string01) {
        SharedPreferences prefs = context.getSharedPreferences("common", context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("STRING_01", string01);
        editor.commit();
    }

    /**
     * 生体認証システム管理項目テーブルを作成します。
     *
     */
    public static void createBiometricsUseInfoTable() {
        commonDao.createBiometricsUseInfoTable();
    }

    /**
     * アプリケーションロックコードを更新します。
     *
     * @param appliLockCode アプリケーションロックコード
     */
    public static void updateAppliLockCode(String appliLockCode) {
        commonDao.updateAppliLockCode(appliLockCode);
    }

    /**
     * ユーザーID管理テーブルを作成します。
     *
     */
    public static void createUserIdsManagementTable() {
        commonDao.createUserIdsManagementTable();
    }

    /**
     * アプリケーションロックコードを削除します。
     *
     */
    public static void deleteAppliLockCode() {
        commonDao.deleteAppliLockCode();
    }

    /**
     * アプリ情報をリセットします。
     *
     * @throws OtpException
     */
    public static void resetAppData() throws OtpException {
        // ワンタイムパスワードDB本体を消す
        FileUtils.deleteFile(context.getApplicationInfo().dataDir + FilePaths.dbPath);
        // ソフトトークンDBを消す
        FileUtils.deleteFile(context.getApplicationInfo().dataDir + "/databases/securidDB");
        // ソフトトークンDBのジャーナルファイル消す
        FileUtils.deleteFile(context.getApplicationInfo().dataDir + "/databases/securidDB-journal");
        // databasesがファイルの場合は消す
        File fileDatabasesFile = new File(context.getApplicationInfo().dataDir + FilePaths.databasesDir);
        // deleteFile throws for a directory and does nothing for a missing path, so this removes
        // only a plain file sitting at the databases path and keeps an existing directory.
        if (fileDatabasesFile.exists()) {
            if (fileDatabasesFile.isFile()) {
                FileUtils.deleteFile(fileDatabasesFile.getPath());
            }
        }
        // ディレクトリが存在しない場合は作成
        if (!fileDatabasesFile.exists()) {
            // mkdir creates only the last path element, so the app data directory must already
            // exist; a failure throws before common data is initialized into it.
            if (!fileDatabasesFile.mkdir()) {
                throw new OtpException();
            }
        }
        // 共通データを初期化
        commonDao.initCommonData(context.getApplicationInfo().dataDir + FilePaths.dbPath);
        // common.xmlを消す
        FileUtils.deleteFile(context.getApplicationInfo().dataDir + FilePaths.sharedPrefsDir + "/common.xml");
        // 明示的にメモリ上のプレファレンスデータを消す
        SharedPreferences preferences = context.getSharedPreferences("common", context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // A false result means the cleared preferences could not be written, and it is turned into
        // OtpException instead of being ignored as in the save methods.
        if (!editor.clear().commit()) {
            // ファイル書き込み失敗時は例外
            throw new OtpException();
        }
    }

    /**
     * ソフトトークンDBを削除してDBを開き、共通データを初期化します。
     *
     * @throws OtpException
     */
    public static void reopenDatabase() throws OtpException {
        // ソフトトークンDB消す
        FileUtils.deleteFile(context.getApplicationInfo().dataDir + "/databases/securidDB");
        // ソフトトークンDBのジャーナルファイル消す
        FileUtils.deleteFile(context.getApplicationInfo().dataDir + "/databases/securidDB-journal");
        // The soft-token database files are deleted before the database is opened, so it opens
        // without them, and the DAO then initializes the common data.
        commonDao.openDatabase();
        commonDao.initCommonDataForAfterServiceId();
    }

    /**
     * 同意したプライバシーポリシーの版数を返します。
     *
     * @return プライバシーポリシーの版数
     */
    public static int getAgreedPrivacyPolicyVersion() {
        SharedPreferences prefs = context.getSharedPreferences("common", Context.MODE_PRIVATE);
        // Returns 0 when no version has been saved, which includes the state after resetAppData
        // clears the file.
        return prefs.getInt("AGREED_PRIVACY_POLICY_VERSION", 0);
    }

    /**
     * アプリケーションロックコードを読み込みます。
     *
     * @return アプリケーションロックコード
     */
    public static String getAppliLockCode() {
        return commonDao.loadAppliLockCode();
    }

    /**
     * DBに持つデータのバージョンを取得します。
     *
     * 存在しない場合は空文字を返します。
     *
     * @return DBのデータバージョン
     */
    public static String getDataVersion() {
        SharedPreferences prefs = context.getSharedPreferences("common", Context.MODE_PRIVATE);
        // The "" default is also what a caller sees after resetAppData has cleared the
        // preferences.
        return prefs.getString("DATA_VERSION", "");
    }

    /**
     * 機種変更済みのインポートデータがDBから削除されたことを示すバージョンを取得します。
     *
     * 存在しない場合は空文字を返します。
     *
     * @return 機種変更済みインポートデータ削除済みバージョン
     */
    public static String getDeletedMigrationDataVersion() {
        SharedPreferences prefs = context.getSharedPreferences("common", Context.MODE_PRIVATE);
        return prefs.getString("DELETED_MIGRATION_DATA_VERSION", "");
    }

    /**
     * デバイスIDを取得します。
     *
     * 存在しない場合は空文字を返します。
     *
     * @return デバイスID
     */
    public static String getDeviceId() {
        SharedPreferences prefs = context.getSharedPreferences("common", Context.MODE_PRIVATE);
        // An empty result means no device ID has been saved yet; buildUserAgent would then append
        // just "a".
        return prefs.getString("DEVICE_ID", "");
    }

    /**
     * 汎用データを取得します（No.0）。
     *
     * 存在しない場合は空文字を返します。
     *
     * @return 汎用データ00
     */
    public static String getString00() {
        SharedPreferences prefs = context.getSharedPreferences("common", Context.MODE_PRIVATE);
        return prefs.getString("STRING_00", "");
    }

    /**
     * 汎用データを取得します（No.1）。
     *
     * 存在しない場合は空文字を返します。
     *
     * @return 汎用データ01
     */
    public static String getString01() {
        SharedPreferences prefs = context.getSharedPreferences("common", Context.MODE_PRIVATE);
        return prefs.getString("STRING_01", "");
    }

    /**
     * トークン詳細情報のリストを読み込みます。
     *
     * @return トークン詳細情報のリスト
     */
    public static List loadTokenDetailList() {
        return commonDao.loadTokenDetailList();
    }

    /**
     * トークン情報リストを読み込みます。
     *
     * @return トークン情報のリスト
     */
    public static List loadTokenList() {
        return commonDao.loadTokenList();
    }

    /**
     * DBを開きます。
     *
     */
    public static void openDatabase() {
        commonDao.openDatabase();
    }

    /**
     * 一時セッションデータをクリアします。
     *
     */
    public static void clearTemporarySessionData() {
        ((MyApplication) AppSessionUtils.application).clearSelectedTokenInfo();
        ((MyApplication) AppSessionUtils.application).clearPin();
        ((MyApplication) AppSessionUtils.application).clearUpdateTokenInfo();
        ((MyApplication) AppSessionUtils.application).clearDeleteTokenInfo();
    }

    /**
     * 選択中のトークン情報をクリアし、待避中の更新用トークン情報を選択中トークン情報にします。
     *
     */
    public static void promoteUpdateTokenInfo() {
        // 選択中トークンのUserId、serialNumber、TokenInfoをクリア
        ((MyApplication) AppSessionUtils.application).clearServiceId();
        ((MyApplication) AppSessionUtils.application).clearUserId();
        ((MyApplication) AppSessionUtils.application).setSerialNumber(null);
        ((MyApplication) AppSessionUtils.application).clearSelectedTokenInfo();

        // 待避しているトークン情報を選択中トークン情報に変更
        TokenInfo updateTokenInfo = ((MyApplication) AppSessionUtils.application).getUpdateTokenInfo();
        ((MyApplication) AppSessionUtils.application).setSelectedTokenInfo(updateTokenInfo);
        ((MyApplication) AppSessionUtils.application).clearUpdateTokenInfo();
    }

    /**
     * OTP表示関連のセッションデータをクリアします。
     *
     */
    public static void clearOtpSessionData() {
        ((MyApplication) AppSessionUtils.application).clearServiceId();
        ((MyApplication) AppSessionUtils.application).clearUserId();
        ((MyApplication) AppSessionUtils.application).setSerialNumber(null);
        ((MyApplication) AppSessionUtils.application).setOtpActivityFirstViewTime(null);
        ((MyApplication) AppSessionUtils.application).setOtpTimer(null);
    }

    /**
     * 全てのセッションデータをクリアします。
     *
     */
    public static void clearAllSessionData() {
        ((MyApplication) AppSessionUtils.application).clearServiceId();
        ((MyApplication) AppSessionUtils.application).clearUserId();
        ((MyApplication) AppSessionUtils.application).setSerialNumber(null);
        ((MyApplication) AppSessionUtils.application).clearSelectedTokenInfo();
        ((MyApplication) AppSessionUtils.application).clearPin();
        ((MyApplication) AppSessionUtils.application).clearUpdateTokenInfo();
        ((MyApplication) AppSessionUtils.application).clearDeleteTokenInfo();
        ((MyApplication) AppSessionUtils.application).clearDbCipherKey();
        ((MyApplication) AppSessionUtils.application).clearTsCipherKey();
        ((MyApplication) AppSessionUtils.application).setOtpActivityFirstViewTime(null);
        ((MyApplication) AppSessionUtils.application).setOtpTimer(null);
        ((MyApplication) AppSessionUtils.application).setTransactionId(null);
        ((MyApplication) AppSessionUtils.application).clearTdpData();
        ((MyApplication) AppSessionUtils.application).setStartUpInfo(0);
        ((MyApplication) AppSessionUtils.application).setInputPinNextClassName(null);
        ((MyApplication) AppSessionUtils.application).setViewHeight(0);
        ((MyApplication) AppSessionUtils.application).setIsShowFingerPrintDialog(0);
    }

    /**
     * アプリケーションをセットします。
     *
     * @param application
     */
    public static void setApplication(Context application) {
        // Must be called before clearLoginSession, clearTransactionData and the other session
        // methods, since each of them casts this field to MyApplication.
        AppSessionUtils.application = application;
    }

    /**
     * ユーザエージェント文字列を組み立てます。
     *
     * @param deviceId デバイスID
     * @return ユーザエージェント文字列
     */
    public static String buildUserAgent(String deviceId) {
        // Builds "Android; <release>; <model>; a<deviceId>; <brand>", with the letter a placed
        // directly before the device ID; for example, deviceId "123" yields "...; a123; ...". A
        // null deviceId appends the text "null".
        StringBuilder builder = new StringBuilder();
        builder.append("Android; ");
        builder.append(Build.VERSION.RELEASE);
        builder.append("; ");
        builder.append(Build.MODEL);
        builder.append("; a");
        builder.append(deviceId);
        builder.append("; ");
        builder.append(Build.BRAND);
        return builder.toString();
    }

    /**
     * 生体認証情報を読み込みます。
     *
     * @return 生体認証ユーザー情報Bean
     */
    public static BiometricsInfo loadBiometricsInfo(Long deviceUid) {
        return commonDao.loadBiometricsInfo(deviceUid);
    }

    /**
     * デバイスIDを更新します。
     *
     * @param id ID
     * @param deviceId デバイスID
     */
    public static void updateDeviceId(Long id, String deviceId) {
        commonDao.updateDeviceId(id, deviceId);
    }

    /**
     * メッセージ再表示判定日を更新します。
     *
     * @param id ID
     * @param messageDisplayDate メッセージ再表示判定日
     */
    public static void updateMessageDisplayDate(Long id, Date messageDisplayDate) {
        commonDao.updateMessageDisplayDate(id, messageDisplayDate);
    }

    /**
     * トークン情報を読み込みます。
     *
     * @param deviceUid ID
     * @return トークン情報
     */
    public static TokenInfo loadTokenDetail(Long deviceUid) {
        return commonDao.loadTokenDetail(deviceUid);
    }
}
