/*
 * Runs start-up for every kind of launch: an icon tap, a mail link carrying an encrypted param, or
 * a push payload. Stored data is brought up to date and checked before the next screen opens.
 * init() starts a chain of version methods (judgeVersion, initialize, judgeDataMigration,
 * doDataMigration, updateDataVersion, deleteMigrationData). They call one another, re-reading
 * stored versions each time, until the data version, the deleted-migration version and the app
 * version agree; then the database is opened. After the privacy-policy check, judgeCommonData
 * verifies the cipher key and judgeDataIntegrity validates each token with checkToken, then
 * reconciles the RSA SecurID library's token database with the app's list, falling back once to
 * reimportCtf to rebuild it. Checks end in settingResult, which records resultCode and error
 * codes, or in settingError, which sets errorShown; callers test both after each stage.
 */
package jp.co.renriza.onetimepassworda;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;

import com.google.firebase.iid.FirebaseInstanceId;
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
import com.rsa.securidlib.exceptions.TokenNotFoundException;
import com.rsa.securidlib.exceptions.UnsupportedTokenFormatException;
import com.rsa.securidlib.exceptions.WrongFormFactorException;
import com.rsa.securidlib.tokenstorage.TokenMetadata;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import jp.co.renriza.onetimepassworda.bean.BiometricsInfo;
import jp.co.renriza.onetimepassworda.bean.BiometricsUseInfo;
import jp.co.renriza.onetimepassworda.bean.ExpirationState;
import jp.co.renriza.onetimepassworda.bean.InquiryInfo;
import jp.co.renriza.onetimepassworda.bean.PictureInfo;
import jp.co.renriza.onetimepassworda.bean.TokenInfo;
import jp.co.renriza.onetimepassworda.bean.UiInfo;
import jp.co.renriza.onetimepassworda.common.AppVersionUtils;
import jp.co.renriza.onetimepassworda.common.BaseActivity;
import jp.co.renriza.onetimepassworda.common.InputValidator;
import jp.co.renriza.onetimepassworda.common.OtpException;
import jp.co.renriza.onetimepassworda.common.TabActivity;
import jp.co.renriza.onetimepassworda.result.ResultHandler;
import jp.co.renriza.onetimepassworda.utils.AppSessionUtils;
import jp.co.renriza.onetimepassworda.utils.CipherUtils;
import jp.co.renriza.onetimepassworda.utils.DataMigrationUtils;
import jp.co.renriza.onetimepassworda.utils.FileUtils;
import app.errors.DialogUtils;
import app.errors.OtpUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Extends BaseActivity, from which it inherits the helpers getAppObj, showActivityNoAnime,
 * showPrivacyPolicy, showErrorActivity and getErrorDetailCode and the fields pendingAgreedId,
 * manager, paused and ignoreActivityResult. The result handlers for icon, mail-link and push
 * starts build their error codes with a middle segment of 50, 51 and 52 respectively.
 */
public class StartActivity extends BaseActivity {
    // 再インポートしたか判定フラグ
    private boolean ctfReimported = false;
    // エラー画面を表示したかフラグ
    private boolean errorShown = false;
    // 現在のデータバージョン
    private String dataVersion;
    // 移行データ削除済みバージョン
    private String savedVersion;
    // 現在のアプリバージョン
    private String appVersion;
    /* result */
    // 登録トークンの状態判定結果 0：正常、1：異常、2：broken有、3：致命的エラー
    public String resultCode;
    // エラーコードのエラーグループコード
    private String resultMainCode;
    // エラーコードのエラーサブコード
    private String resultSubCode;
    // プッシュ対象のトークン
    TokenInfo pushedToken;

    /* token */
    // トークンデータ
    public List<TokenInfo> tokenList;
    /**
     * Set to true when a mail link has no param query parameter, or when a push payload is
     * missing, malformed or names no usable token. It makes startIconTap run the full start-up
     * (init, privacy check, data check) even though the app object still holds an intent to return
     * to.
     */
    private boolean launchWithoutDeepLink = false;

    /* parameters */
    // URI起動時のparamパラメータ
    private String mailParam = null;
    // pushの場合の追加パラメータ1(サービスID)
    private String pushServiceId = null;
    // pushの場合の追加パラメータ2(シリアルナンバー)
    private String pushSerialNumber = null;
    /**
     * Created at most once, in startPushAfterCheckPrivacyPolicy when no PIN entry is needed;
     * onPause calls stop on it and onResume calls restore on it.
     */
    private ResultHandler fingerprintAuth = null;

    /*
     * データバージョンと移行データ削除済みバージョンが異なる場合、移行データを削除する
     */
    private void deleteMigrationData() {
        // Both versions are re-read from storage instead of using the fields, because
        // updateDataVersion may have just saved a new data version before calling here.
        dataVersion = AppSessionUtils.getDataVersion();
        savedVersion = AppSessionUtils.getDeletedMigrationDataVersion();
        // When the versions differ, leftovers are cleaned up and dataVersion is then recorded as
        // the deleted version, so the next judgeVersion pass finds them equal and does not come
        // back here.
        if (!(dataVersion.equals(savedVersion))) {
            // 移行対象バージョンの場合のみ移行データを削除
            if (AppVersionUtils.isMigrationTarget(this.getPackageName(), savedVersion)) {
                String packageName = this.getPackageName();
                boolean deleteFlg = false;
                // Deletion runs only for this exact package and for saved versions listed in
                // supportedVersions. For any other migration target, deleteFlg stays false
                // and the error path is taken.
                if ("jp.co.renriza.onetimepassworda".equals(packageName) && savedVersion != null
                        && AppVersionUtils.supportedVersions.contains(savedVersion)) {
                    deleteFlg = DataMigrationUtils.deleteMigrationData();
                }
                if (!deleteFlg) {
                    // 削除失敗時
                    ArrayList detailCode = new ArrayList();
                    // On failure the deleted version is left unchanged and the chain stops at the
                    // error screen, so a later start finds the versions still different and tries
                    // the deletion again.
                    detailCode.add(getErrorDetailCode("A999", "99", "59"));
                    settingError(R.string.SEH_ET6_A999, detailCode, false, false, true, true);
                    return;
                }
            }
            // Saving the deleted version calls judgeVersion, which re-reads the stored values and
            // continues the chain.
            updateDeletedMigrationDataVersion(dataVersion);
        } else {
            // バージョンが同じ場合は削除処理をスキップ
            judgeVersion();
        }
    }

    /*
     * 保存データの整合性チェック
     */
    private void judgeDataIntegrity() {
        // Failure to load the list is fatal (result 3, A805), because no token can be checked or
        // re-imported without it.
        try {
            // トークン一覧を取得
            tokenList = AppSessionUtils.loadTokenDetailList();
        } catch (OtpException e) {
            settingResult("3", "A805", "00");
            return;
        }

        boolean integrityCheckResult;
        // A null list, unlike an empty one, skips validation and goes straight to rebuilding the
        // SecurID database.
        if (tokenList != null) {
            // The count is recorded before any token is marked broken, so broken tokens are
            // counted too. startIconTapAfterCheckPrivacyPolicy uses it to choose InitActivity, the
            // single-token screen or SelectTokenActivity.
            getAppObj().setRegisteredTokenCount(tokenList.size());
            for (int i = 0; i < tokenList.size(); i++) {
                // Null entries, entries already flagged broken and entries without an id are not
                // validated; their flags stay as loaded.
                if (tokenList.get(i) != null && !tokenList.get(i).getBrokenDataFlg()
                        && tokenList.get(i).getId() != null) {
                    integrityCheckResult = checkToken(tokenList.get(i));

                    if (!integrityCheckResult) {
                        // Only tokens whose provide and use auth modes are both 0 get the
                        // trailing-A repair. Any other token that fails the check is marked broken
                        // at once.
                        if ("0".equals(tokenList.get(i).getProvideAuthMode())
                                && "0".equals(tokenList.get(i).getUseAuthMode())) {
                            if (tokenList.get(i).getCtf() != null) {
                                String ctfString = new String(tokenList.get(i).getCtf());

                                // 末尾にAが付いていた場合は除いたCTFで再度インポートする
                                if (ctfString.endsWith("A")) {
                                    ctfString = ctfString.substring(0, ctfString.length() - 1);
                                    boolean samectf = false;

                                    // The shortened CTF is not re-imported if any other token
                                    // already holds exactly that CTF. This avoids two app tokens
                                    // pointing at the same SecurID token. Other entries without a
                                    // CTF are skipped.
                                    for (int d = 0; d < tokenList.size(); d++) {
                                        if (i != d) { // 自分自身は対象としない
                                            if (tokenList.get(d).getCtf() != null
                                                    && ctfString.equals(new String(tokenList.get(d).getCtf()))) {
                                                samectf = true;
                                                break;
                                            }
                                        }
                                    }

                                    if (!samectf) {
                                        try {
                                            // A fresh library instance is opened for each token
                                            // being repaired. Any SecurIDLibException below leaves
                                            // the token to be marked broken.
                                            AndroidSecurIDLib lib = new AndroidSecurIDLib(getApplicationContext());

                                            @SuppressWarnings("rawtypes")
                                            Enumeration storedTokenList = lib.getTokenList();
                                            // A null enumeration from the library is treated as an
                                            // internal error and stops start-up. It is not read as
                                            // an empty database.
                                            if (storedTokenList == null) {
                                                ArrayList errorCodeList = new ArrayList();
                                                errorCodeList.add(getErrorDetailCode("A999", "99", "60"));
                                                settingError(R.string.SEH_ET6_A999, errorCodeList, false, false, true,
                                                        true);
                                                return;
                                            } else {
                                                // SecurID tokens whose serial matches no app token
                                                // are deleted first, using the same pruning rule as
                                                // the full reconciliation further down.
                                                for (TokenMetadata token : (ArrayList<TokenMetadata>) Collections
                                                        .list(storedTokenList)) {
                                                    String securIdSerial = token.getSerialNumber();
                                                    if (!OtpUtils.isEmpty(securIdSerial)) {
                                                        // アプリのトークン一覧に同一シリアルがあるか判定
                                                        boolean deleteExistFlg = true;
                                                        for (Object appToken : tokenList) {
                                                            String appSerial = ((TokenInfo) appToken).getSerialNumber();
                                                            if (!OtpUtils.isEmpty(appSerial)
                                                                    && securIdSerial.equals(appSerial)) {
                                                                deleteExistFlg = false;
                                                                break;
                                                            }
                                                        }
                                                        if (deleteExistFlg) {
                                                            // アプリ側に存在しないトークンはSecurIDのDBから削除
                                                            lib.deleteToken(securIdSerial);
                                                        }
                                                    }
                                                }
                                            }

                                            // ctf再インポート
                                            String serialNumber =
                                                    lib.importTokenFromCtf(ctfString, "".getBytes("UTF-8"));

                                            // アプリのDBのシリアル、CTFを更新
                                            TokenInfo newToken =
                                                    AppSessionUtils.loadTokenDetail(tokenList.get(i).getId());
                                            // The token is reloaded by id, so the record saved
                                            // starts from the database copy. The serial returned
                                            // by the library and the shortened CTF replace the
                                            // stored values.
                                            newToken.setSerialNumber(serialNumber);
                                            newToken.setCtf(ctfString.toCharArray());
                                            // broken状態を解除
                                            newToken.setBrokenDataFlg(false);
                                            // Saved with a null PIN. An OtpException here, like a
                                            // failed import above, falls through to the broken
                                            // marking.
                                            AppSessionUtils.saveTokenWithPin(newToken, (char[]) null);
                                            // Replacing the list entry makes the flag update and
                                            // the SecurID sync below work on the repaired record;
                                            // continue skips the broken marking.
                                            tokenList.set(i, newToken);
                                            continue;
                                        } catch (SecurIDLibException | UnsupportedEncodingException e) {
                                            // インポート失敗時はbrokenとする
                                        } catch (OtpException e) {
                                            // 更新失敗時はbrokenとする
                                        }
                                    }
                                }
                            }
                            // 再インポートしなかった、又は失敗した場合はbrokenとする
                            tokenList.get(i).setBrokenDataFlg(true);
                        } else {
                            // A failing token with any other auth-mode combination cannot be
                            // repaired and is flagged broken.
                            tokenList.get(i).setBrokenDataFlg(true);
                        }
                    }
                }
            }
        } else {
            // nullの場合CTF再インポート処理へ
            tokenList = new ArrayList<>();
            // reimportCtf iterates tokenList, so an empty list is set first. With no tokens the
            // rebuild imports nothing and ends in result 0, unless the database files cannot be
            // deleted or the library fails to start.
            reimportCtf();
            return;
        }

        try {
            // Every entry's flag is written back, including unchanged ones; a write failure is
            // fatal (A806).
            for (int i = 0; i < tokenList.size(); i++) {
                // 各トークンの broken フラグを更新
                AppSessionUtils.updateBrokenDataFlg(tokenList.get(i).getId(), tokenList.get(i).getBrokenDataFlg());
            }
        } catch (OtpException e) {
            settingResult("3", "A806", "00");
            return;
        }

        AndroidSecurIDLib lib;
        try {
            // From here the app list is final and the SecurID database is reconciled against it.
            // Library failures hand over to reimportCtf, which rebuilds that database from
            // scratch.
            lib = new AndroidSecurIDLib(this);
        } catch (SecurIDLibException e1) {
            reimportCtf();
            return;
        }

        @SuppressWarnings("rawtypes")
        Enumeration enumtoken;
        try {
            enumtoken = lib.getTokenList();
        } catch (SecurIDLibException e1) {
            reimportCtf();
            return;
        }

        // A null or empty SecurID database cannot hold the app's tokens, so it goes directly to
        // reimportCtf.
        if (enumtoken != null && enumtoken.hasMoreElements()) {
            // SecurID DBのトークン一覧を取得
            ArrayList securIdTokenList = Collections.list(enumtoken);
            // アプリ側に存在しないトークンをSecurID DBから削除
            for (TokenMetadata token : (ArrayList<TokenMetadata>) securIdTokenList) {
                // SecurID entries with an empty serial are left in place.
                String securIdSerial = token.getSerialNumber();
                if (!OtpUtils.isEmpty(securIdSerial)) {
                    // アプリのDBのトークン一覧と同一シリアルがあるか判定
                    boolean deleteExistFlg = true;
                    for (Object appToken : tokenList) {
                        String appSerial = ((TokenInfo) appToken).getSerialNumber();
                        if (!OtpUtils.isEmpty(appSerial) && securIdSerial.equals(appSerial)) {
                            deleteExistFlg = false;
                            break;
                        }
                    }
                    // A failed delete stops reconciliation and rebuilds the database through
                    // reimportCtf.
                    if (deleteExistFlg) {
                        try {
                            lib.deleteToken(securIdSerial);
                        } catch (SecurIDLibException e) {
                            reimportCtf();
                            return;
                        }
                    }
                }
            }

            // SecurID DBに存在しないアプリ側のトークンをインポートする
            for (TokenInfo app_token : tokenList) {
                // Stays true until a matching serial is found in the snapshot; true means the app
                // token must be imported.
                boolean deleteExistFlg = true;

                // broken、期限切れの場合処理対象外
                ExpirationState expTmp;
                try {
                    // The expiry state is needed to skip expired tokens; failing to compute it
                    // stops start-up with error A999 99 61.
                    expTmp = AppSessionUtils.getExpirationState(app_token, getResources());
                } catch (OtpException e) {
                    ArrayList errorCodeList = new ArrayList();
                    errorCodeList.add(getErrorDetailCode("A999", "99", "61"));
                    settingError(R.string.SEH_ET6_A999, errorCodeList, false, false, true, true);
                    return;
                }
                // Broken and expired tokens are not imported here, so their serials stay out of
                // the SecurID database.
                if (app_token.getBrokenDataFlg() || ExpirationState.ExpirationStateExpired == expTmp) {
                    continue;
                }

                // A token with an empty serial never matches the snapshot, so it is imported.
                String key = app_token.getSerialNumber();

                // SecurID DBに同一シリアルのトークンが存在する場合は処理不要
                for (TokenMetadata tokenmetadata : (ArrayList<TokenMetadata>) securIdTokenList) {
                    if (!OtpUtils.isEmpty(key) && key.equals(tokenmetadata.getSerialNumber())) {
                        deleteExistFlg = false;
                        break;
                    }
                }
                if (deleteExistFlg) {
                    String serial = "";

                    // Use auth mode 0 imports from the CTF string with an empty password and mode
                    // 1 imports from the stored RSATS data. Any other mode is an internal error
                    // (A999 99 62).
                    if ("0".equals(app_token.getUseAuthMode())) {
                        try {
                            serial = lib.importTokenFromCtf(String.valueOf(app_token.getCtf()), new byte[0]);
                        } catch (SecurIDLibException e) {
                            reimportCtf();
                            return;
                        }
                    } else if ("1".equals(app_token.getUseAuthMode())) {
                        // RSATS情報をファイル出力してインポート
                        byte[] decoded;
                        try {
                            // The stored RSATS characters are Base64 text. A decode failure is
                            // logged and hands over to reimportCtf.
                            decoded = Base64.decode(new String(app_token.getRsats()), Base64.DEFAULT);
                        } catch (Exception e) {
                            OtpUtils.logError(
                                    "\u8d77\u52d5\u6642\u306eSecurID\u306eDB\u306b\u5b58\u5728\u3057\u306a\u3044\u30c8\u30fc\u30af\u30f3\u306e\u30a4\u30f3\u30dd\u30fc\u30c8\u3067\u3001\u5f53\u8a72RSATS\u306eBase64\u30c7\u30b3\u30fc\u30c9\u4e2d\u306b\u4f8b\u5916\u767a\u751f",
                                    e, this.getResources());
                            reimportCtf();
                            return;
                        }

                        // importTokenFromFile takes a path, so the decoded bytes go to a temporary
                        // file in the app data directory, named from a millisecond timestamp with
                        // a .rsats suffix.
                        String rsatsFileNm = OtpUtils.tokyoTimestampMillis() + ".rsats";
                        String rsatsSaveFilePath = getApplicationInfo().dataDir + File.separator + rsatsFileNm;
                        // RSATSファイルの保存に失敗した場合離脱
                        if (!FileUtils.saveFile(rsatsSaveFilePath, decoded)) {
                            reimportCtf();
                            return;
                        }

                        // RSATSファイルからトークンをインポート
                        try {
                            // Imported with an empty password, as with the CTF import.
                            serial = lib.importTokenFromFile(rsatsSaveFilePath, new byte[0]);
                        } catch (SecurIDLibException e) {
                            reimportCtf();
                            return;
                        } finally {
                            // RSATSファイルを削除（失敗時は無視）
                            try {
                                // The temporary file is removed whether or not the import worked.
                                // judgeVersion sweeps any .rsats files left in the data directory
                                // on a later start.
                                FileUtils.deleteFile(rsatsSaveFilePath);
                            } catch (OtpException e1) {
                            }
                        }
                    } else {
                        ArrayList errorCodeList = new ArrayList();
                        errorCodeList.add(getErrorDetailCode("A999", "99", "62"));
                        settingError(R.string.SEH_ET6_A999, errorCodeList, false, false, true, true);
                        return;
                    }

                    // A different serial means the imported data does not belong to this token.
                    // The stray entry is deleted from the SecurID database and the token is
                    // flagged broken in the app database.
                    if (!serial.equals(app_token.getSerialNumber())) {
                        try {
                            lib.deleteToken(serial);
                        } catch (SecurIDLibException e) {
                            reimportCtf();
                            return;
                        }
                        // BrokenData更新
                        try {
                            AppSessionUtils.updateBrokenDataFlg(app_token.getId(), true);
                        } catch (OtpException e) {
                            settingResult("3", "A807", "00");
                            return;
                        }
                    }
                }
            }

            // Reconciliation succeeded, so each usable token is now probed for an OTP to set the
            // final result.
            getOtpAndBrokenCheck();
            return;
        } else {
            // SecurID DB にトークンが存在しない場合CTF再インポート処理へ
            reimportCtf();
        }
    }

    /*
     * トークン情報の整合性チェック
     */
    private boolean checkToken(TokenInfo tmpToken) {
        // Returns false at the first rule the token breaks and true only when all pass.
        // judgeDataIntegrity treats false as a token to repair or flag broken.
        if (null == tmpToken) {
            return false;
        } else if (null == tmpToken.getId() || tmpToken.getId().intValue() < 0) {
            return false;
        }
        // サービスIDチェック
        char[] serviceId = tmpToken.getServiceId();
        // The service id must be exactly 8 ASCII digits, for example 12345678.
        if (null == serviceId || serviceId.length != 8 || !isNumeric(serviceId)) {
            return false;
        } else if (OtpUtils.isEmpty(tmpToken.getName())) {
            return false;
        } else if (!InputValidator.isZeroOneOrTwo(tmpToken.getPinMode())) {
            return false;
        }

        // CTFチェック
        char[] ctf = tmpToken.getCtf();

        // Unless use auth mode is 1, the CTF must be exactly 81 characters from 0-9, a-z and A-Z.
        // Mode-1 tokens are checked for RSATS data further down instead.
        if (!"1".equals(tmpToken.getUseAuthMode())
                && (null == ctf || ctf.length != 81 || !isAlphanumeric(ctf))) {
            return false;
        }
        // Dates are epoch milliseconds and must be positive, so a zero or pre-1970 expiration
        // fails.
        if (null == tmpToken.getExpirationDate() || 0 >= tmpToken.getExpirationDate().getTime()) {
            return false;
        } else if (!InputValidator.isZeroOrOneFlag(tmpToken.getCtfFlg())) {
            return false;
        } else if (!InputValidator.isZeroOrOneValue(tmpToken.getResynchAuthFlg())) {
            // The last test in this chain needs a serial of at least 8 digits with no upper bound,
            // so 00012345 passes and 1234567 fails.
            return false;
        } else if (!isShortAndNumeric(tmpToken.getSerialNumber())) {
            return false;
        }
        if (null == tmpToken.getCtfUpdateCheckStartDate() || 0 >= tmpToken.getCtfUpdateCheckStartDate().getTime()) {
            return false;
        }
        // A token already flagged broken always fails.
        if (tmpToken.getBrokenDataFlg()) {
            return false;
        }
        // The begin date may be absent, but when present it must be positive; the provide auth
        // mode must pass both InputValidator tests.
        if ((null != tmpToken.getBeginDate() && 0 >= tmpToken.getBeginDate().getTime())
                || !InputValidator.isZeroOrOneOption(tmpToken.getProvideAuthMode())
                || !InputValidator.isZeroOrOneState(tmpToken.getProvideAuthMode())) {
            return false;
        }
        // The message display date is optional in the same way as the begin date.
        if ((null != tmpToken.getMessageDisplayDate() && 0 >= tmpToken.getMessageDisplayDate().getTime())) {
            return false;
        }
        char[] rsats = tmpToken.getRsats();
        // RSATS data is required whenever use auth mode is not 0, so a mode-1 token needs RSATS
        // and is exempt from the CTF rule above.
        if (!"0".equals(tmpToken.getUseAuthMode()) && rsats == null) {
            return false;
        }

        // UI情報チェック
        UiInfo uiInfo = tmpToken.getUiInfo();
        // UI info must exist, carry this token's id and hold five colour values that each pass
        // InputValidator.isSixDigitHex.
        if (null == uiInfo) {
            return false;
        } else {
            String titleBgColor = uiInfo.getTitleBgColor();
            String titleFontColor = uiInfo.getTitleFontColor();
            String captionBgColor = uiInfo.getCaptionBgColor();
            String captionFontColor = uiInfo.getCaptionFontColor();
            String fontColor = uiInfo.getFontColor();

            Long tokenIdTmp = tmpToken.getId();

            Long uiInfoId = tmpToken.getUiInfo().getTokenInfoId();

            // Each child record (UI, pictures, inquiry, biometrics) must carry its parent's token
            // id, so a row linked to another token fails.
            if (null == uiInfoId || !uiInfoId.equals(tokenIdTmp)) {
                return false;
            } else if (!InputValidator.isSixDigitHex(titleBgColor) //
                    || !InputValidator.isSixDigitHex(titleFontColor) //
                    || !InputValidator.isSixDigitHex(captionBgColor) //
                    || !InputValidator.isSixDigitHex(captionFontColor) //
                    || !InputValidator.isSixDigitHex(fontColor)) {
                return false;
            }
        }

        // 写真情報
        List picList = tmpToken.getPicList();

        // A null picture list fails; an empty list is valid and skips all picture checks.
        if (null == picList) {
            return false;
        }
        if (0 != picList.size()) {
            for (Object picture : picList) {
                // PictureInfoのnullチェック
                if (null == picture) {
                    return false;
                }
                PictureInfo picTmp = (PictureInfo) picture;

                // PictureInfoのオブジェクト同士の紐づきチェック
                Long pictureTokenId = picTmp.getTokenInfoId();
                Long tokenInfoId = tmpToken.getId();

                if (null == pictureTokenId || !pictureTokenId.equals(tokenInfoId)) {
                    return false;
                }

                // PictureInfoのファイル名チェック
                String fileNm = picTmp.getFilename();
                // Only the names pic1.png, pic2.png and pic3.png are accepted.
                if (OtpUtils.isEmpty(fileNm) || !("pic1.png".equals(fileNm)
                        || "pic2.png".equals(fileNm) || "pic3.png".equals(fileNm))) {
                    return false;
                }

                // PictureInfoのOTP付与フラグチェック
                String otpAddFlg = picTmp.getOtpAddFlg();
                if (!InputValidator.isBinaryFlag(otpAddFlg)) {
                    return false;
                }

                // 画像ファイル読み込みチェック
                byte[] imgByte = picTmp.getImageDataForBytes();
                // The bytes must decode to a Bitmap; BitmapFactory returns null for data it cannot
                // decode.
                if (null == imgByte || BitmapFactory.decodeByteArray(imgByte, 0, imgByte.length) == null) {
                    return false;
                }
                // PictureInfoの内容チェック
                if (!InputValidator.isPictureInfoValid(picTmp)) {
                    return false;
                }
            }
            // PictureInfoのセットチェック
            if (!picList.isEmpty() && !InputValidator.isPictureSetValid(picList)) {
                return false;
            }
        }

        // お問い合わせ情報チェック
        InquiryInfo inquiryInfo = tmpToken.getInquiryInfo();
        // Inquiry info must exist, carry this token's id and pass length, phone and mail checks in
        // InputValidator.
        if (null == inquiryInfo) {
            return false;
        } else {
            String inquiry = inquiryInfo.getInquiry();
            String phoneNumber = inquiryInfo.getPhoneNumber();
            String mailAddress = inquiryInfo.getMailAddress();
            String webSiteUrl = inquiryInfo.getWebSiteUrl();

            Long tokenId = tmpToken.getId();
            Long inquiryTokenId = tmpToken.getInquiryInfo().getTokenInfoId();

            if (null == inquiryTokenId || !inquiryTokenId.equals(tokenId)) {
                return false;
            } else if (!InputValidator.isWithin48Chars(inquiry) //
                    || !InputValidator.isValidPhoneNumber(phoneNumber) //
                    || !InputValidator.isValidEmail(mailAddress) //
                    || !InputValidator.isWithin256Chars(webSiteUrl)) {
                return false;
            }
        }

        // 生体認証情報チェック
        BiometricsInfo biometricsInfo = tmpToken.getBiometricsInfo();
        // Biometrics info must be present, carry this token's id and pass
        // OtpUtils.hasBiometricsInfo. Every listed code must be 01; an empty code list passes this
        // step.
        if (!OtpUtils.isPresent(biometricsInfo)) {
            return false;
        } else if ((biometricsInfo.getTokenInfoId() == null
                || !biometricsInfo.getTokenInfoId().equals(tmpToken.getId()))) {
            return false;
        } else if (OtpUtils.hasBiometricsInfo(biometricsInfo)) {
            boolean fpFlg = true;

            // 生体認証コードは"01"のみ許可
            if (!biometricsInfo.getBiometricsCodeList().isEmpty()) {
                for (Object code : biometricsInfo.getBiometricsCodeList()) {
                    if (!"01".equals((String) code)) {
                        fpFlg = false;
                        break;
                    }
                }
            }

            if (!fpFlg) {
                return false;
            }
        } else {
            return false;
        }
        BiometricsInfo biometricsInfoForPin = tmpToken.getBiometricsInfo();

        boolean pinFlg = true;
        byte[] utf8 = null;

        // The biometrics PIN is measured in UTF-8 bytes. An empty string is allowed; otherwise 4
        // to 8 bytes are needed, so 1234 passes and 123456789 fails. A null PIN or missing use
        // info fails.
        if (OtpUtils.isPresent(biometricsInfoForPin) && biometricsInfoForPin.getBiometricsUseInfo() != null) {
            if (biometricsInfoForPin.getBiometricsUseInfo().getPin() != null) {
                try {
                    utf8 = biometricsInfoForPin.getBiometricsUseInfo().getPin().getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    return false;
                }
                if (!"".equals(biometricsInfoForPin.getBiometricsUseInfo().getPin())) {
                    if (utf8.length < 4) {
                        pinFlg = false;
                    } else if (8 < utf8.length) {
                        pinFlg = false;
                    }
                }
            } else {
                pinFlg = false;
            }
        } else {
            pinFlg = false;
        }
        // 生体認証用PINの桁数チェック
        if (!pinFlg) {
            return false;
        }

        // BiometricsUseInfoクラス有無チェック
        BiometricsInfo biometricsInfoForUse = tmpToken.getBiometricsInfo();
        // The use info must be present again here because its PIN is compared with the code list.
        if (!(OtpUtils.hasBiometricsInfo(biometricsInfoForUse)
                && biometricsInfoForUse.getBiometricsUseInfo() != null)) {
            return false;
        } else {
            BiometricsUseInfo biometricsUseInfo = biometricsInfoForUse.getBiometricsUseInfo();

            List biometricsUseList = biometricsInfoForUse.getBiometricsCodeList();

            // 生体認証の役割とpinの整合チェック
            boolean biometricsUseInfoFlg;
            // Codes and PIN must agree: an empty code list needs an empty PIN, and one or more
            // codes need a numeric PIN. For example, codes [01] with PIN 5678 pass, while no codes
            // with PIN 5678 fail.
            if (biometricsUseList.isEmpty() && "".equals(biometricsUseInfo.getPin())) {
                biometricsUseInfoFlg = true;
            } else if (1 <= biometricsUseList.size() && OtpUtils.isNumeric(biometricsUseInfo.getPin())) {
                biometricsUseInfoFlg = true;
            } else {
                biometricsUseInfoFlg = false;
            }
            if (!biometricsUseInfoFlg) {
                return false;
            }
        }
        return true;
    }

    /*
     * 各トークンのOTP取得チェックとbroken判定
     */
    private void getOtpAndBrokenCheck() {
        // トークン一覧のループ
        for (TokenInfo token : tokenList) {
            // broken、期限切れの場合処理対象外
            ExpirationState expTmp;
            try {
                // Expiry is computed for each token so that expired tokens are not probed. Failure
                // is an internal error (A999 99 63).
                expTmp = AppSessionUtils.getExpirationState(token, getResources());
            } catch (OtpException e) {
                ArrayList errorCodeList = new ArrayList();
                errorCodeList.add(getErrorDetailCode("A999", "99", "63"));
                settingError(R.string.SEH_ET6_A999, errorCodeList, false, false, true, true);
                return;
            }
            if (token.getBrokenDataFlg() || ExpirationState.ExpirationStateExpired == expTmp) {
                continue;
            }

            // OTPが取得できるか確認
            try {
                // Requesting an OTP shows the token works in the SecurID database; the value is
                // discarded. A failure calls reimportCtf, which calls back here after rebuilding,
                // so a second failure ends in result 1 with A812.
                AndroidSecurIDLib lib = new AndroidSecurIDLib(this);
                lib.getOtp(token.getSerialNumber(), new byte[0]).getOtp();
            } catch (SecurIDLibException e1) {
                reimportCtf();
                return;
            }
        }

        // Result 2 when any token in the list is flagged broken, otherwise 0. settingResult then
        // destroys tokenList.
        boolean brokenFlg = false;
        for (TokenInfo app_token : tokenList) {
            if (app_token.getBrokenDataFlg()) {
                brokenFlg = true;
                break;
            }
        }

        if (!brokenFlg) {
            settingResult("0", "", "");
        } else {
            settingResult("2", "", "");
        }
    }

    /**
     * True when every char is an ASCII digit. An empty array also returns true, so checkToken
     * tests the length separately.
     */
    private static boolean isNumeric(char[] value) {
        for (char str : value) {
            if (!String.valueOf(str).matches("[0-9]")) {
                return false;
            }
        }

        return true;
    }

    /**
     * True when every char is an ASCII letter or digit. An empty array returns true.
     */
    private static boolean isAlphanumeric(char[] value) {
        for (char str : value) {
            if (!String.valueOf(str).matches("[0-9a-zA-Z]")) {
                return false;
            }
        }

        return true;
    }

    /**
     * Fails on null, on fewer than 8 characters or on any non-digit, so 12345678 passes and
     * 1234567A fails.
     */
    private static boolean isShortAndNumeric(String serialNumber) {
        if (null == serialNumber || serialNumber.length() < 8 || !serialNumber.matches("^[0-9]*$")) {
            return false;
        }

        return true;
    }

    /*
     * ランダムな英数字文字列を生成
     */
    private String getRandomString(int length) {
        // Each of the length characters is drawn with SecureRandom.nextInt from the 62-character
        // table. initialize asks for 32, the only key length judgeCommonData accepts. A length of
        // 0 gives an empty string.
        SecureRandom random = new SecureRandom();

        String strTable = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        int strLen = strTable.length();

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < length; i++) {
            sb.append(strTable.charAt(random.nextInt(strLen)));
        }

        return sb.toString();
    }

    /*
     * アプリバージョン取得
     */
    private void init() {
        getResources();
        // バージョン
        appVersion = getAppObj().getAppVesion();
        // An empty app version stops start-up before any stored data is touched (A999 99 50).
        // Otherwise judgeVersion begins the version chain, which later compares appVersion with
        // the data version.
        if (OtpUtils.isEmpty(appVersion)) {
            ArrayList errorCodeList = new ArrayList();
            errorCodeList.add(getErrorDetailCode("A999", "99", "50"));
            settingError(R.string.SEH_ET6_A999, errorCodeList, false, false, true, true);
            return;
        }

        judgeVersion();
    }

    /*
     * 初回起動時の初期設定
     * 各種暗号化キーと暗号化キーチェック用暗号文を保存
     * DBをリセットするか否かを判定し、必要であれば実施
     */
    private void initialize() {
        // The stream and its channel are closed in finally whatever happens while reading.
        FileChannel fc = null;
        FileInputStream fis = null;
        boolean deleteFlag = true;
        try {

            // 8.dat in the app data directory holds a version string. A missing file, a directory
            // or any read error leaves deleteFlag true, so the database is reset.
            File file = FileUtils.getFile(getApplicationInfo().dataDir + File.separator + "8.dat");
            if (!file.exists() || file.isDirectory()) {
                throw new OtpException();
            }
            fis = new FileInputStream(file);
            fc = fis.getChannel();
            // The whole file is mapped read-only, copied into an array of its size, decoded as
            // UTF-8 and trimmed, so surrounding spaces or line breaks do not affect the
            // comparison.
            MappedByteBuffer buffer = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
            byte[] b = new byte[(int) fc.size()];
            buffer.get(b);
            String tmp = new String(b, "UTF-8");
            tmp = tmp.trim();
            // Only the exact strings 2.2.0 and 2.3.0 keep the existing database. Anything else,
            // including an empty file, resets it.
            if ("2.2.0".equals(tmp) || "2.3.0".equals(tmp)) {
                deleteFlag = false;
            }

        } catch (OtpException e) {
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
                if (fc != null) {
                    fc.close();
                }
            } catch (IOException e) {
            }
        }
        // 2.2.0, 2.3.0以外の場合はデータベースをリセットする
        if (deleteFlag) {
            try {
                // Reset and reopen failures show distinct error codes (A999 99 53 and 54) and stop
                // first-run setup.
                AppSessionUtils.resetAppData();
            } catch (OtpException e) {
                ArrayList errorCodeList = new ArrayList();
                errorCodeList.add(getErrorDetailCode("A999", "99", "53"));
                settingError(R.string.SEH_ET6_A999, errorCodeList, false, false, true, true);
                return;
            }
        } else {
            try {
                AppSessionUtils.reopenDatabase();
            } catch (OtpException e) {
                ArrayList errorCodeList = new ArrayList();
                errorCodeList.add(getErrorDetailCode("A999", "99", "54"));
                settingError(R.string.SEH_ET6_A999, errorCodeList, false, false, true, true);
                return;
            }
        }
        // CipherKey生成
        String randomKey = getRandomString(32);
        // The 32-character key is stored, then a check string built by CipherUtils.encrypt is
        // saved. judgeCommonData later requires a 32-character key and calls
        // CipherUtils.checkCipherKey.
        AppSessionUtils.saveString01(randomKey);
        // 暗号化キーをチェックするための暗号化文字列を生成し保存
        try {
            String checkCipherStr = CipherUtils.encrypt(CipherUtils.getByteDataForCheckCipherKey());
            AppSessionUtils.saveString00(checkCipherStr);
        } catch (OtpException e) {
            ArrayList errorCodeList = new ArrayList();
            errorCodeList.add(getErrorDetailCode("A999", "99", "55"));
            settingError(R.string.SEH_ET6_A999, errorCodeList, false, false, true, true);
            return;
        }
        // First-run setup continues into the migration decision with the empty dataVersion that
        // sent judgeVersion here.
        judgeDataMigration();
    }

    /*
     * 暗号化キーのチェック実施
     * 成功した場合、データの整合性チェックを実施
     */
    private void judgeCommonData() {
        String cipherKey;
        // 再インポート実施済みかどうかをfalseにリセット
        ctfReimported = false;
        // Clearing ctfReimported above lets each run of this check allow one database rebuild. The
        // key length is then tested exactly: 0 gives A802 00, under 32 gives 01 (for example, 31
        // characters), and over 32 gives 02, all with result 3.
        cipherKey = AppSessionUtils.getString01();

        // cipherの桁数異常の場合
        if (cipherKey.length() == 0) {
            settingResult("3", "A802", "00");
            return;
        }

        if (cipherKey.length() < 32) {
            settingResult("3", "A802", "01");
            return;
        }

        if (cipherKey.length() > 32) {
            settingResult("3", "A802", "02");
            return;
        }

        // 暗号化キーチェックのための暗号文復号
        if (!CipherUtils.checkCipherKey()) {
            settingResult("3", "A804", "00");
            return;
        }

        // Token validation runs only for a key that passed every test above.
        judgeDataIntegrity();

    }

    /*
     * 保存データのバージョンを判定してマイグレーション処理を実施するか判定
     */
    private void judgeDataMigration() {
        // isLegacyVersion decides from the package name and dataVersion. Both branches can end in
        // updateDataVersion; doDataMigration reaches it only when migration returns 0, 1 or 2.
        if (AppVersionUtils.isLegacyVersion(this.getPackageName(), dataVersion)) {
            doDataMigration();
        } else {
            updateDataVersion();
        }
    }

    /*
     * データバージョン、移行データ削除済みバージョン、アプリバージョンを比較して処理を分岐
     */
    private void judgeVersion() {
        // The versions are re-read on every pass, because the chain saves new ones between passes.
        dataVersion = AppSessionUtils.getDataVersion();
        savedVersion = AppSessionUtils.getDeletedMigrationDataVersion();
        // バージョン情報が存在するか判定
        if (OtpUtils.isEmpty(dataVersion)) {
            // 初回起動時の初期設定
            initialize();
            return;
        } else if (OtpUtils.isEmpty(savedVersion)) {
            // データ移行処理
            judgeDataMigration();
            return;
        } else if (!(dataVersion.equals(savedVersion))) {
            try {
                // The database is opened before deleteMigrationData runs; failure shows A999 99
                // 51.
                AppSessionUtils.openDatabase();
            } catch (OtpException e) {
                ArrayList detailCode = new ArrayList();
                detailCode.add(getErrorDetailCode("A999", "99", "51"));
                settingError(R.string.SEH_ET6_A999, detailCode, false, false, true, true);
                return;
            }
            // 移行データを削除
            deleteMigrationData();
            return;
        } else if (!(dataVersion.equals(appVersion))) {
            // データ移行処理
            judgeDataMigration();
            return;
        }

        // データ移行不要の場合はDBをオープン
        try {
            // From here every version matches and no migration is pending; failure to open shows
            // A999 99 52.
            AppSessionUtils.openDatabase();
        } catch (OtpException e) {
            ArrayList detailCode = new ArrayList();
            detailCode.add(getErrorDetailCode("A999", "99", "52"));
            settingError(R.string.SEH_ET6_A999, detailCode, false, false, true, true);
            return;
        }
        // Firebaseサービスのインスタンス
        FirebaseInstanceId instance = FirebaseInstanceId.getInstance();
        // 非同期処理
        instance.getInstanceId().addOnCompleteListener(new FcmTokenListener(this));

        String path = getApplicationInfo().dataDir;

        // Leftover .rsats files in the data directory, but not in its subdirectories, are deleted;
        // these are the temporary import files written during token imports.
        ArrayList<String> fileList = searchFiles(new File(path).getPath(), ".*\\.rsats", false);
        for (String filePath : fileList) {
            try {
                FileUtils.deleteFile(filePath);
            } catch (OtpException e) {
                // RSATS削除失敗時は無視
            }
        }

        ArrayList<String> codelist = new ArrayList<>();
        codelist.add("01");
        // When DialogUtils.getAvailableOptions does not return biometrics code 01, that code is
        // disabled in the stored biometrics info. A failure shows A999 99 77.
        List<String> availableOptions = DialogUtils.getAvailableOptions(this.getApplicationContext(), codelist, true);
        if (!availableOptions.contains("01")) {
            try {
                AppSessionUtils.disableBiometricsInfo("01");
            } catch (OtpException e) {
                ArrayList errorCodeList = new ArrayList();
                errorCodeList.add(getErrorDetailCode("A999", "99", "77"));
                settingError(R.string.SEH_ET6_A999, errorCodeList, false, false, true, true);
            }
        }
    }

    /*
     * データマイグレーション
     */
    private void doDataMigration() {

        int ret;
        try {
            // migrateIfNeeded returns a status. 0 continues to updateDataVersion. 1 or 2 also
            // create the user-ids management table and record the old version. 3 shows the data
            // migration message with A920. Anything else is an internal error.
            ret = AppVersionUtils.migrateIfNeeded(this.getPackageName(), dataVersion);
        } catch (OtpException e) {
            // データマイグレーションに失敗した場合
            ArrayList detailCode = new ArrayList();
            detailCode.add(getErrorDetailCode("A999", "99", "56"));
            settingError(R.string.SEH_ET6_A999, detailCode, false, false, true, true);
            return;
        }

        if (ret == 0) {
            updateDataVersion();
            return;
        } else if (ret == 1 || ret == 2) {
            try {
                AppSessionUtils.createUserIdsManagementTable();
            } catch (OtpException e) {
                ArrayList detailCode = new ArrayList();
                detailCode.add(getErrorDetailCode("A999", "99", "57"));
                settingError(R.string.SEH_ET6_A999, detailCode, false, false, true, true);
                return;
            }
            // The pre-migration dataVersion is recorded as the deleted-migration version.
            // updateDataVersion then saves a new data version, so deleteMigrationData sees them
            // differ and considers the old data for deletion.
            AppSessionUtils.saveDeletedMigrationDataVersion(dataVersion);

            // データバージョンを更新
            updateDataVersion();
            return;
        } else if (ret == 3) {
            ArrayList detailCode = new ArrayList();
            detailCode.add(R.string.DATA_MIGRATION);
            detailCode.add(getErrorDetailCode("A920", "99", "00"));
            settingError(R.string.SEH_ET1_A001, detailCode, false, false, true, true);
            return;
        } else {
            // 想定外の場合
            ArrayList detailCode = new ArrayList();
            detailCode.add(getErrorDetailCode("A999", "99", "58"));
            settingError(R.string.SEH_ET6_A999, detailCode, false, false, true, true);
            return;
        }
    }

    /*
     * SecurIDのDBを削除してトークンを再インポートする
     */
    private void reimportCtf() {
        // The guard allows one rebuild per judgeCommonData run. A second request, for example from
        // getOtpAndBrokenCheck after a rebuild, gives result 1 with A812.
        if (ctfReimported) {
            // すでにCTF再インポート実施済みの場合
            settingResult("1", "A812", "00");
            return;
        } else {
            ctfReimported = true;
        }

        AndroidSecurIDLib lib;
        try {
            // SecurIDのDBをクリアする
            FileUtils.deleteFile(getApplicationContext().getFilesDir().getParent() + "/databases/securidDB");
            FileUtils.deleteFile(getApplicationContext().getFilesDir().getParent() + "/databases/securidDB-journal");
        } catch (OtpException e) {
            settingResult("3", "A808", "00");
            return;
        }

        try {
            // InvalidParameterException is caught before the general SecurIDLibException so it
            // gets its own subcode; Java requires a subclass catch to come before its superclass.
            lib = new AndroidSecurIDLib(this);
        } catch (InvalidParameterException e) {
            settingResult("1", "A809", "00");
            return;
        } catch (SecurIDLibException e) {
            settingResult("1", "A809", "01");
            return;
        }

        // Broken and expired tokens are skipped; the rest are imported by use auth mode as in
        // judgeDataIntegrity. Here each library exception maps to its own A809 subcode, 02 to 14
        // for CTF and 15 to 25 for RSATS, and ends the rebuild with result 1.
        for (Object token : tokenList) {
            ExpirationState expTmp;
            try {
                expTmp = AppSessionUtils.getExpirationState((TokenInfo) token, getResources());
            } catch (OtpException e) {
                ArrayList errorCodeList = new ArrayList();
                errorCodeList.add(getErrorDetailCode("A999", "99", "64"));
                settingError(R.string.SEH_ET6_A999, errorCodeList, false, false, true, true);
                return;
            }
            if (!((TokenInfo) token).getBrokenDataFlg() && ExpirationState.ExpirationStateExpired != expTmp) {
                // トークンを一つずつインポート
                String serialNumber = null;
                if ("0".equals(((TokenInfo) token).getUseAuthMode())) {
                    try {
                        serialNumber = lib.importTokenFromCtf(String.valueOf(((TokenInfo) token).getCtf()), new byte[0]);
                    } catch (InvalidCtfFormatException e) {
                        settingResult("1", "A809", "02");
                        return;
                    } catch (CtfTypoChecksumException e) {
                        settingResult("1", "A809", "03");
                        return;
                    } catch (CtfPasswordIncorrectException e) {
                        settingResult("1", "A809", "04");
                        return;
                    } catch (CtfExpiredDeathDateException e) {
                        settingResult("1", "A809", "05");
                        return;
                    } catch (InvalidParameterException e) {
                        settingResult("1", "A809", "06");
                        return;
                    } catch (UnsupportedTokenFormatException e) {
                        settingResult("1", "A809", "07");
                        return;
                    } catch (DeviceIDInaccessibleException e) {
                        settingResult("1", "A809", "08");
                        return;
                    } catch (InvalidDeviceBindingException e) {
                        settingResult("1", "A809", "09");
                        return;
                    } catch (ExpiredTokenException e) {
                        settingResult("1", "A809", "10");
                        return;
                    } catch (DatabaseFullException e) {
                        settingResult("1", "A809", "11");
                        return;
                    } catch (DatabaseException e) {
                        settingResult("1", "A809", "12");
                        return;
                    } catch (TokenImportFailureException e) {
                        settingResult("1", "A809", "13");
                        return;
                    } catch (SecurIDLibException e) {
                        settingResult("1", "A809", "14");
                        return;
                    }
                } else if ("1".equals(((TokenInfo) token).getUseAuthMode())) {
                    // RSATS情報をファイル出力してインポート
                    byte[] decoded;
                    try {
                        // A Base64 decode failure is logged and gives A809 27.
                        decoded = Base64.decode(new String(((TokenInfo) token).getRsats()), Base64.DEFAULT);
                    } catch (Exception e) {
                        OtpUtils.logError(
                                "\u8d77\u52d5\u6642\u306e\u30c8\u30fc\u30af\u30f3\u518d\u30a4\u30f3\u30dd\u30fc\u30c8\u3067\u3001RSATS\u306eBase64\u30c7\u30b3\u30fc\u30c9\u4e2d\u306b\u4f8b\u5916\u767a\u751f",
                                e, this.getResources());
                        settingResult("1", "A809", "27");
                        return;
                    }

                    // The RSATS bytes go to a timestamp-named temporary file as in
                    // judgeDataIntegrity; a failed write gives A809 26.
                    String rsatsFileNm = OtpUtils.tokyoTimestampMillis() + ".rsats";
                    String rsatsSaveFilePath = getApplicationInfo().dataDir + File.separator + rsatsFileNm;
                    // RSATSファイルの保存に失敗した場合離脱
                    if (!FileUtils.saveFile(rsatsSaveFilePath, decoded)) {
                        settingResult("1", "A809", "26");
                        return;
                    }

                    try {
                        serialNumber = lib.importTokenFromFile(rsatsSaveFilePath, new byte[0]);
                    } catch (InvalidParameterException e) {
                        settingResult("1", "A809", "15");
                        return;
                    } catch (DecryptFailException e) {
                        settingResult("1", "A809", "16");
                        return;
                    } catch (DeviceIDInaccessibleException e) {
                        settingResult("1", "A809", "17");
                        return;
                    } catch (InvalidDeviceBindingException e) {
                        settingResult("1", "A809", "18");
                        return;
                    } catch (WrongFormFactorException e) {
                        settingResult("1", "A809", "19");
                        return;
                    } catch (UnsupportedTokenFormatException e) {
                        settingResult("1", "A809", "20");
                        return;
                    } catch (ExpiredTokenException e) {
                        settingResult("1", "A809", "21");
                        return;
                    } catch (DatabaseException e) {
                        settingResult("1", "A809", "22");
                        return;
                    } catch (DatabaseFullException e) {
                        settingResult("1", "A809", "23");
                        return;
                    } catch (TokenImportFailureException e) {
                        settingResult("1", "A809", "24");
                        return;
                    } catch (SecurIDLibException e) {
                        settingResult("1", "A809", "25");
                        return;
                    } finally {
                        // RSATSファイルの削除失敗時は無視
                        try {
                            // The temporary file is deleted in finally, so it goes on both success
                            // and every mapped failure; a delete error is ignored.
                            FileUtils.deleteFile(rsatsSaveFilePath);
                        } catch (OtpException e1) {
                        }
                    }
                } else {
                    ArrayList errorCodeList = new ArrayList();
                    // A use auth mode other than 0 or 1 is an internal error (A999 99 65).
                    errorCodeList.add(getErrorDetailCode("A999", "99", "65"));
                    settingError(R.string.SEH_ET6_A999, errorCodeList, false, false, true, true);
                    return;
                }

                // A null or empty serial from either import counts as failure and shares subcode
                // 27 with the Base64 error.
                if (OtpUtils.isEmpty(serialNumber)) {
                    settingResult("1", "A809", "27");
                    return;
                }

                // インポートしたシリアルが保存済みのシリアルと異なる場合は削除してbrokenとする
                if (!serialNumber.equals(((TokenInfo) token).getSerialNumber())) {
                    try {
                        lib.deleteToken(serialNumber);
                    } catch (DatabaseException e) {
                        settingResult("1", "A810", "00");
                        return;
                    } catch (TokenNotFoundException e) {
                        settingResult("1", "A810", "01");
                        return;
                    } catch (InvalidParameterException e) {
                        settingResult("1", "A810", "02");
                        return;
                    } catch (SecurIDLibException e) {
                        settingResult("1", "A810", "03");
                        return;
                    }
                    // アプリのbrokenフラグを on にする
                    ((TokenInfo) token).setBrokenDataFlg(true);

                    try {
                        AppSessionUtils.updateBrokenDataFlg(((TokenInfo) token).getId(), true);
                    } catch (OtpException e) {
                        settingResult("3", "A811", "00");
                        return;
                    }
                }

            }
        }
        // With every usable token imported, the OTP probe decides the final result.
        getOtpAndBrokenCheck();
    }

    /*
     * 特定のディレクトリ内にある特定の名前パターンのファイルを検索します
     *
     * @return 検索結果
     *
     * @param dirPath 対象のディレクトリ
     *
     * @param namePattern 検索するファイル名の正規表現 例：".*.txt"
     *
     * @param recursiveFlag true：サブディレクトリを含めて再帰検索をおこなう false：サブディレクトリを含めない
     */
    private static ArrayList searchFiles(String dirPath, String namePattern, boolean recursiveFlag) {

        // パラメータチェック
        if (OtpUtils.isEmpty(dirPath)) {
            throw new IllegalArgumentException();
        }

        ArrayList<String> result = new ArrayList();

        final File file = new File(dirPath);

        // listFiles returns null when the path is not a directory or cannot be read, which gives
        // an empty result.
        File[] files = file.listFiles();

        if (files == null) {
            return result;
        }

        for (int i = 0; i < files.length; i++) {

            if (files[i].isDirectory()) {

                if (recursiveFlag) {
                    // 再帰検索
                    result.addAll(searchFiles(files[i].getPath(), namePattern, recursiveFlag));
                }
            } else {
                String tmpDataName = files[i].getName();

                // The pattern must match the whole file name, so .*\.rsats matches abc.rsats but
                // not abc.rsats.bak. A null or empty pattern accepts every file.
                if (OtpUtils.isEmpty(namePattern) || tmpDataName.matches(namePattern)) {
                    // Paths are built from the directory being scanned, so results found by
                    // recursion carry their subdirectory path.
                    result.add(file.getPath() + File.separator + tmpDataName);
                }

            }
        }
        return result;
    }

    /*
     * 判定結果を設定し、トークン一覧を破棄する
     */
    private void settingResult(String resultCode, String resultMainCode, String resultSubCode) {
        // Recording a result also destroys tokenList, so code that needs tokens afterwards reloads
        // them through AppSessionUtils.
        this.resultCode = resultCode;
        this.resultMainCode = resultMainCode;
        this.resultSubCode = resultSubCode;
        deleteTokenInfoList();
    }

    /*
     * 保持していたIntentに戻る
     */
    private void showBeforeSuspendClass() {
        // The intent held by the app object is relaunched without animation; when none is held,
        // nothing happens.
        Intent suspend = getAppObj().getIntent();
        if (suspend != null) {
            // CLEAR_TOP is used up to Android 8.1 (API 27) and CLEAR_TASK above it. setFlags
            // replaces any flags the intent already had.
            int intentFlag = Intent.FLAG_ACTIVITY_CLEAR_TOP;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
                intentFlag = Intent.FLAG_ACTIVITY_CLEAR_TASK;
            }
            suspend.setFlags(intentFlag);
            showActivityNoAnime(suspend);
        }
    }

    /*
     * 起動方法に応じて処理を開始する
     */
    private void start(Intent intent) {
        // The launch kind is decided in order. A true pushStartFlg extra wins, then a VIEW intent
        // not relaunched from recent tasks, so reopening from history does not replay the link.
        // Anything else is a normal start.
        String action = intent.getAction();
        if (intent.getBooleanExtra("pushStartFlg", false)) {
            // pushによる起動、payloadを渡す
            startPush(intent.getStringExtra("pushMessage"));
        } else if (Intent.ACTION_VIEW.equals(action) && (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) {
            // URIからの起動、URIを渡す
            startMailUri(intent.getData());
        } else {
            startIconTap();
        }
    }

    /*
     * 通常の起動のタイミング
     */
    private void startIconTap() {
        Intent receivedIntent = getAppObj().getIntent();
        // With no held intent, or when a link or push fell back here, the full start-up runs.
        // Otherwise the app is returning to a held intent and only the routing below runs.
        if (receivedIntent == null || launchWithoutDeepLink) {
            init();
            // init reports failure only through errorShown, so this must be tested before going
            // on.
            if (errorShown) {
                return;
            }
            try {
                // An unaccepted policy is shown with id 2, which onActivityResult maps back to
                // startIconTapAfterCheckPrivacyPolicy.
                if (!OtpUtils.isPrivacyPolicyAccepted(getApplicationContext())) {
                    // プライバシーポリシー未同意の場合
                    showPrivacyPolicy(2);
                } else {
                    startIconTapAfterCheckPrivacyPolicy();
                }

            } catch (OtpException e) {
                ArrayList errorCodeList = new ArrayList();
                errorCodeList.add(getErrorDetailCode("A999", "50", "06"));
                settingError(R.string.SEH_ET6_A999, errorCodeList, false, false, true, true);
            }
            return;
        }

        try {
            // On the return path the version chain is skipped, but the database still has to be
            // opened (A999 99 48 on failure).
            AppSessionUtils.openDatabase();
        } catch (OtpException e) {
            ArrayList errorCodeList = new ArrayList();
            errorCodeList.add(getErrorDetailCode("A999", "99", "48"));
            settingError(R.string.SEH_ET6_A999, errorCodeList, false, false, true, true);
            return;
        }

        try {
            // プライバシーポリシー同意済みかをチェック
            boolean isPrivacyAccepted = OtpUtils.isPrivacyPolicyAccepted(getApplicationContext());
            // 選択中のトークン取得
            TokenInfo token = getAppObj().getSelectedTokenInfo();
            boolean isFromPrivacyPolicyLayer = false;
            ComponentName cName = receivedIntent.getComponent();
            String cn = "";
            if (cName != null) {
                cn = cName.getClassName();
            }
            // A return from the privacy policy is detected from the held intent's component. For
            // TabActivity it comes from the resumeFragmnetSetting extra naming the privacy
            // fragment.
            if (cn.contains(PrivacyPolicyActivity.class.getName())) {
                // プライバシーポリシー画面から来たこと判定
                isFromPrivacyPolicyLayer = true;
            } else if (cn.contains(TabActivity.class.getName())) {
                Class clz = (Class) receivedIntent.getSerializableExtra("resumeFragmnetSetting");
                if (clz != null && clz.getName().contains(PrivacyPolicyFragment.class.getName())) {
                    // プライバシーポリシー画面から来たこと判定
                    isFromPrivacyPolicyLayer = true;
                }
            }
            // With no selected token, an accepted policy returns to the held screen. Otherwise the
            // policy is reopened with the held afterAgreedId (default -1), or, when not coming
            // from the policy, the session is cleared and policy id 1 is shown.
            if (token == null) {
                // 対象のトークンがない場合
                if (isPrivacyAccepted) {
                    // プライバシーポリシー同意済み
                    showBeforeSuspendClass();
                } else {
                    if (isFromPrivacyPolicyLayer) {
                        showPrivacyPolicy(receivedIntent.getIntExtra("afterAgreedId", -1));
                    } else {
                        AppSessionUtils.clearAllSessionData();
                        // プライバシーポリシー同意済みでない
                        showPrivacyPolicy(1);
                    }
                }
            } else if (token.getBrokenDataFlg()) {
                // 対象のトークンがbrokenの場合
                if (isPrivacyAccepted) {
                    // A broken selected token returns to the held screen unless the policy is
                    // unaccepted and the user came from elsewhere, which clears the session.
                    showBeforeSuspendClass();
                } else {
                    if (isFromPrivacyPolicyLayer) {
                        showBeforeSuspendClass();
                    } else {
                        AppSessionUtils.clearAllSessionData();
                        // プライバシーポリシー同意済みでない
                        showPrivacyPolicy(1);
                    }
                }
            } else {
                ExpirationState expirationState;
                try {
                    expirationState = AppSessionUtils.getExpirationState(token, getResources());
                } catch (OtpException e) {
                    ArrayList errorCodeList = new ArrayList();
                    errorCodeList.add(getErrorDetailCode("A999", "99", "49"));
                    settingError(R.string.SEH_ET6_A999, errorCodeList, false, false, true, true);
                    return;
                }
                if (isPrivacyAccepted) {
                    // Expiration ordinals 2 and 1 reset the OTP first-view time and open the
                    // delete-token or update-expired confirmation. Other states return to the held
                    // screen.
                    switch (expirationState.ordinal()) {
                    case 2:
                        getAppObj().setOtpActivityFirstViewTime(null);
                        showDeleteTokenConfOnResume();
                        break;
                    case 1:
                        getAppObj().setOtpActivityFirstViewTime(null);
                        showUpdateExpiredConfOnResume();
                        break;
                    default:
                        showBeforeSuspendClass();
                        break;
                    }
                } else {
                    if (isFromPrivacyPolicyLayer) {
                        // Coming from the policy screen, the same ordinals reopen the policy with
                        // id 5 or 6, which onActivityResult maps to those confirmations after
                        // acceptance.
                        switch (expirationState.ordinal()) {
                        case 2:
                            getAppObj().setOtpActivityFirstViewTime(null);
                            showPrivacyPolicy(5);
                            return;
                        case 1:
                            getAppObj().setOtpActivityFirstViewTime(null);
                            showPrivacyPolicy(6);
                            return;
                        default:
                            // A pending agreement for a mail link (3) or a push (4) is shown
                            // again, so that flow continues after acceptance.
                            if (pendingAgreedId == 4 || pendingAgreedId == 3) {
                                showPrivacyPolicy(pendingAgreedId);
                            } else {
                                showBeforeSuspendClass();
                            }
                            break;
                        }
                    } else {
                        AppSessionUtils.clearAllSessionData();
                        // プライバシーポリシー同意済みでない
                        showPrivacyPolicy(1);
                    }
                }
            }

        } catch (OtpException e) {
            // Any OtpException from the privacy check, session clearing or token lookup ends in
            // A999 99 86.
            ArrayList errorCodeList = new ArrayList();
            errorCodeList.add(getErrorDetailCode("A999", "99", "86"));
            settingError(R.string.SEH_ET6_A999, errorCodeList, false, false, true, true);
        }
    }

    /*
     * 通常の起動時のプライバシーポリシー確認後の処理
     */
    private void startIconTapAfterCheckPrivacyPolicy() {
        // データチェック処理実施
        judgeCommonData();

        // judgeCommonData either shows an error, setting errorShown, or leaves a resultCode; an
        // empty code means neither happened.
        if (errorShown) {
            return;
        }

        if (OtpUtils.isEmpty(resultCode)) {
            ArrayList errorCodeList = new ArrayList();
            errorCodeList.add(getErrorDetailCode("A999", "50", "00"));
            settingError(R.string.SEH_ET6_A999, errorCodeList, false, false, true, true);
            return;
        }

        getAppObj().setOtpActivityFirstViewTime(null);
        // Start-up type 0 is set here; the mail and push paths set 1 and 2.
        getAppObj().setStartUpInfo(0);

        if ("0".equals(resultCode)) {
            try {
                // When an app lock code is stored and the app object does not report lock
                // authentication, AppLockActivity is shown before any token screen.
                if (!OtpUtils.isEmpty(AppSessionUtils.getAppliLockCode()) && !getAppObj().isAppliLockAuth()) {
                    showActivityNoAnime(new Intent(this, AppLockActivity.class));
                    return;
                }
            } catch (OtpException e) {
                ArrayList errorCodeList = new ArrayList();
                errorCodeList.add(getErrorDetailCode("A999", "50", "01"));
                settingError(R.string.SEH_ET6_A999, errorCodeList, false, false, true, true);
                return;
            }

            // Routing uses the count recorded in judgeDataIntegrity: none goes to InitActivity,
            // one goes straight to that token, and more go to SelectTokenActivity.
            if (getAppObj().getRegisteredTokenCount() == 0) {
                // トークンが0件
                showActivityNoAnime(new Intent(this, InitActivity.class));
            } else if (getAppObj().getRegisteredTokenCount() == 1) {
                // トークンが1件の場合

                // 登録されているトークンを取得
                try {
                    // The list is reloaded because settingResult destroyed it; anything other than
                    // exactly one entry is an error.
                    tokenList = AppSessionUtils.loadTokenDetailList();
                } catch (OtpException e) {
                    ArrayList errorCodeList = new ArrayList();
                    errorCodeList.add(getErrorDetailCode("A999", "50", "02"));
                    settingError(R.string.SEH_ET6_A999, errorCodeList, false, false, true, true);
                    return;
                }
                if (tokenList == null || tokenList.size() != 1) {
                    ArrayList errorCodeList = new ArrayList();
                    errorCodeList.add(getErrorDetailCode("A999", "50", "03"));
                    settingError(R.string.SEH_ET6_A999, errorCodeList, false, false, true, true);
                    return;
                } else {
                    // 後続画面へ遷移
                    getAppObj().setSelectedTokenInfo(tokenList.get(0));
                    deleteTokenInfoList();
                    try {
                        AppSessionUtils.moveToNextScreen(getAppObj().getSelectedTokenInfo(), this,
                                DeleteTokenConfType.DeleteTokenConfTypeFromStart);
                    } catch (OtpException e) {
                        ArrayList errorCodeList = new ArrayList();
                        errorCodeList.add(getErrorDetailCode("A999", "50", "04"));
                        settingError(R.string.SEH_ET6_A999, errorCodeList, false, false, true, true);
                    }
                }
            } else {
                // トークン選択画面に遷移
                deleteTokenInfoList();
                showActivityNoAnime(new Intent(this, SelectTokenActivity.class));
            }
        } else if ("1".equals(resultCode)) {
            ArrayList errorCodeList = new ArrayList();
            // Results 1 and 3 pass on the main and sub codes from settingResult with 50 as the
            // middle segment. Result 2 shows the broken-token message with isNext true and no
            // codes.
            errorCodeList.add(getErrorDetailCode(resultMainCode, "50", resultSubCode));
            settingError(R.string.FORMS00_MSG3, errorCodeList, false, false, true, true);
            return;
        } else if ("2".equals(resultCode)) {
            settingError(R.string.FORMS00_MSG4, null, true, false, false, false);
            return;
        } else if ("3".equals(resultCode)) {
            ArrayList errorCodeList = new ArrayList();
            errorCodeList.add(getErrorDetailCode(resultMainCode, "50", resultSubCode));
            settingError(R.string.FORMS00_MSG5, errorCodeList, false, false, true, true);
            return;
        } else {
            // 上記以外有り得ない状態、エラー画面表示
            ArrayList errorCodeList = new ArrayList();
            errorCodeList.add(getErrorDetailCode("A999", "50", "05"));
            settingError(R.string.SEH_ET6_A999, errorCodeList, false, false, true, true);
        }
    }

    /*
     * URIからの起動時の処理
     */
    private void startMailUri(Uri uri) {
        // A link without a URI is an error. A link without a param query parameter falls back to a
        // normal start, and an empty param is an error.
        if (uri == null) {
            ArrayList errorCodeList = new ArrayList();
            errorCodeList.add(getErrorDetailCode("A999", "51", "00"));
            settingError(R.string.SEH_ET6_A999, errorCodeList, false, false, true, true);
            return;
        } else {
            // URIのparamを取得
            mailParam = uri.getQueryParameter("param");
            if (mailParam == null) {
                launchWithoutDeepLink = true;
                startIconTap();
                return;
            } else if ("".equals(mailParam)) {
                ArrayList errorCodeList = new ArrayList();
                errorCodeList.add(getErrorDetailCode("A999", "51", "01"));
                settingError(R.string.SEH_ET6_A999, errorCodeList, false, false, true, true);
                return;
            } else {
                // manager.cancelAll() is called and the session cleared before the version chain
                // runs for the link.
                manager.cancelAll();

                AppSessionUtils.clearAllSessionData();
                init();

                if (errorShown) {
                    return;
                }

                try {
                    if (!OtpUtils.isPrivacyPolicyAccepted(getApplicationContext())) {
                        // Policy id 3 returns to startMailUriAfterCheckPrivacyPolicy after
                        // acceptance.
                        showPrivacyPolicy(3);
                    } else {
                        startMailUriAfterCheckPrivacyPolicy();
                    }
                } catch (OtpException e) {
                    ArrayList errorCodeList = new ArrayList();
                    errorCodeList.add(getErrorDetailCode("A999", "51", "10"));
                    settingError(R.string.SEH_ET6_A999, errorCodeList, false, false, true, true);
                }
            }
        }
    }

    /*
     * URIからの起動時のプライバシーポリシー確認後の処理
     */
    private void startMailUriAfterCheckPrivacyPolicy() {
        judgeCommonData();

        if (errorShown) {
            return;
        }

        int msgId = R.string.SEH_ET6_A999;
        ArrayList errorCodeList = new ArrayList();
        boolean isError = false;
        boolean moveMainPageFlg = false;
        boolean showNextPageFlg = false;
        // Errors inside the labelled block set msgId, errorCodeList and isError, then break to the
        // single settingError call at the end. Successful routes return directly.
        check: {
            if (OtpUtils.isEmpty(resultCode)) {
                isError = true;
                msgId = R.string.SEH_ET6_A999;
                errorCodeList.add(getErrorDetailCode("A999", "51", "02"));
            } else {
                getAppObj().setOtpActivityFirstViewTime(null);
                getAppObj().setStartUpInfo(1);

                if ("0".equals(resultCode)) {
                    char[] decodedInitParam;
                    try {
                        // The param from the link is decrypted into chars of the form
                        // serviceId,userId; a decrypt failure gives A999 51 03.
                        decodedInitParam = CipherUtils.initParamDecrypt(mailParam);
                    } catch (OtpException e) {
                        isError = true;
                        errorCodeList.add(getErrorDetailCode("A999", "51", "03"));
                        msgId = R.string.SEH_ET6_A999;
                        break check;
                    }

                    // パラメータが足りない場合
                    if (decodedInitParam.length < 10) {
                        errorCodeList.add(getErrorDetailCode("A999", "51", "04"));
                        isError = true;
                        msgId = R.string.SEH_ET6_A999;
                        // 機密情報のため初期化
                        for (int i = 0; i < decodedInitParam.length; i++) {
                            decodedInitParam[i] = '\0';
                        }
                        break check;
                    }

                    // 先頭8文字がサービスID、9文字目がカンマ、以降がユーザID
                    char[] paramServiceId = new char[8];
                    // The user id length is the total minus 9 and must be 1 to 64, so the
                    // decrypted text has 10 to 73 chars. Example: 12345678,user.01 gives service
                    // id 12345678 and user id user.01.
                    char[] paramUserId = new char[decodedInitParam.length - 9];
                    boolean isInvalidParam = false;
                    if (1 > paramUserId.length || paramUserId.length > 64) {
                        // ユーザIDの長さが範囲外
                        isInvalidParam = true;
                    } else {
                        // 文字種チェック
                        for (int i = 0; i < decodedInitParam.length; i++) {
                            if (i < 8) {
                                if (String.valueOf(decodedInitParam[i]).matches("[0-9]+")) {
                                    paramServiceId[i] = decodedInitParam[i];
                                } else {
                                    isInvalidParam = true;
                                    break;
                                }
                            } else if (i == 8) {
                                if (",".equals(String.valueOf(decodedInitParam[i]))) {
                                } else {
                                    isInvalidParam = true;
                                    break;
                                }
                            } else {
                                if (String.valueOf(decodedInitParam[i])
                                        .matches("[a-z_0-9_A-Z_!_#_$_^_`_~_._@_-]")) {
                                    paramUserId[i - 9] = decodedInitParam[i];
                                } else {
                                    isInvalidParam = true;
                                    break;
                                }
                            }
                        }
                    }

                    // パラメータフォーマットチェック
                    if (isInvalidParam) {
                        isError = true;
                        msgId = R.string.SEH_ET6_A999;
                        errorCodeList.add(getErrorDetailCode("A999", "51", "05"));
                        // 機密情報のため初期化
                        for (int i = 0; i < decodedInitParam.length; i++) {
                            decodedInitParam[i] = '\0';
                        }
                        for (int i = 0; i < paramServiceId.length; i++) {
                            paramServiceId[i] = '\0';
                        }
                        for (int i = 0; i < paramUserId.length; i++) {
                            paramUserId[i] = '\0';
                        }
                        break check;
                    }

                    // 復号したserviceId, userIdを一時的に保持
                    getAppObj().setServiceId(paramServiceId);
                    getAppObj().setUserId(paramUserId);

                    // 機密情報のため初期化
                    for (int i = 0; i < decodedInitParam.length; i++) {
                        decodedInitParam[i] = '\0';
                    }

                    for (int i = 0; i < paramServiceId.length; i++) {
                        paramServiceId[i] = '\0';
                    }

                    for (int i = 0; i < paramUserId.length; i++) {
                        paramUserId[i] = '\0';
                    }

                    // 登録済みトークン検索
                    int findResult;
                    try {
                        // The result of isTokenAddable is acted on only after the app-lock check,
                        // so a locked app shows AppLockActivity first.
                        findResult = AppSessionUtils.isTokenAddable(getAppObj().getServiceId(),
                                getAppObj().getUserId_2());
                    } catch (OtpException e) {
                        isError = true;
                        msgId = R.string.SEH_ET6_A999;
                        errorCodeList = new ArrayList();
                        errorCodeList.add(getErrorDetailCode("A999", "51", "06"));
                        break check;
                    }
                    try {
                        if (!OtpUtils.isEmpty(AppSessionUtils.getAppliLockCode()) && !getAppObj().isAppliLockAuth()) {
                            showActivityNoAnime(new Intent(this, AppLockActivity.class));
                            return;
                        }
                    } catch (OtpException e) {
                        isError = true;
                        msgId = R.string.SEH_ET6_A999;
                        errorCodeList.add(getErrorDetailCode("A999", "51", "07"));
                        break check;
                    }
                    // Result 0 allows adding: with no tokens InitActivity opens, otherwise
                    // AddTokenActivity. Result 1 shows A916 with isNext and no error flag. Result
                    // 2, after the session is cleared, shows the duplicate message. Any other
                    // value is an internal error.
                    if (findResult == 0) {
                        deleteTokenInfoList();
                        if (getAppObj().getRegisteredTokenCount() == 0) {
                            // トークンが0件
                            showActivityNoAnime(new Intent(this, InitActivity.class));
                        } else {
                            // トークン追加画面に遷移
                            showActivityNoAnime(new Intent(this, AddTokenActivity.class));
                        }
                        return;
                    } else if (findResult == 1) {
                        msgId = R.string.SEH_ET5_A916;
                        errorCodeList = new ArrayList();
                        errorCodeList.add(getErrorDetailCode("A916", "51", "00"));
                        showNextPageFlg = true;
                        settingError(msgId, errorCodeList, showNextPageFlg, moveMainPageFlg, false, true);
                        return;
                    }
                    AppSessionUtils.clearAllSessionData();
                    if (findResult == 2) {
                        msgId = R.string.FORMS24_MSG1;
                        errorCodeList = null;
                        showNextPageFlg = true;
                        // 重複の場合
                        settingError(msgId, errorCodeList, showNextPageFlg, moveMainPageFlg, false, true);
                        return;
                    } else {
                        isError = true;
                        msgId = R.string.SEH_ET6_A999;
                        errorCodeList = new ArrayList();
                        errorCodeList.add(getErrorDetailCode("A999", "51", "08"));
                        break check;
                    }
                } else if ("1".equals(resultCode)) {
                    isError = true;
                    msgId = R.string.FORMS00_MSG3;
                    errorCodeList.add(getErrorDetailCode(resultMainCode, "51", resultSubCode));
                    break check;
                } else if ("2".equals(resultCode)) {
                    // Result 2 here shows the broken-token message without an error flag, as on an
                    // icon start.
                    showNextPageFlg = true;
                    msgId = R.string.FORMS00_MSG4;
                    errorCodeList = null;
                    settingError(msgId, errorCodeList, showNextPageFlg, moveMainPageFlg, false, false);
                    return;
                } else if ("3".equals(resultCode)) {
                    isError = true;
                    msgId = R.string.FORMS00_MSG5;
                    errorCodeList.add(getErrorDetailCode(resultMainCode, "51", resultSubCode));
                    break check;
                } else {
                    isError = true;
                    msgId = R.string.SEH_ET6_A999;
                    errorCodeList.add(getErrorDetailCode("A999", "51", "09"));
                }
            }
        }
        // All paths that broke out of the block end here with their message and codes.
        settingError(msgId, errorCodeList, showNextPageFlg, moveMainPageFlg, isError, true);
    }

    /**
     * プッシュを受け取った時の処理
     * @param pushPayload
     */
    private void startPush(String pushPayload) {
        // manager.cancelAll() runs first, whatever the payload holds.
        manager.cancelAll();

        if (OtpUtils.isEmpty(pushPayload)) {
            // pushで予期しない形のMessage
            launchWithoutDeepLink = true;
            startIconTap();
            return;
        }

        // The payload is tab-separated: service id, then serial, for example 12345678, a tab,
        // 123456789. Extra fields are ignored. A missing, empty or malformed field falls back to a
        // normal start instead of an error.
        String[] arrayTemp = pushPayload.split("\t");
        if (arrayTemp == null || arrayTemp.length < 2 || OtpUtils.isEmpty(arrayTemp[0]) || OtpUtils.isEmpty(arrayTemp[1])) {
            // pushで期待していない形のMessage
            launchWithoutDeepLink = true;
            startIconTap();
            return;
        }

        pushServiceId = arrayTemp[0];
        pushSerialNumber = arrayTemp[1];

        // The service id must be exactly 8 digits and the serial at least 8 digits.
        if (pushServiceId.length() != 8 || !pushServiceId.matches("[0-9]+")) {
            launchWithoutDeepLink = true;
            startIconTap();
            return;
        } else if (pushSerialNumber.length() < 8 || !pushSerialNumber.matches("[0-9]+")) {
            launchWithoutDeepLink = true;
            startIconTap();
            return;
        }

        init();

        if (errorShown) {
            return;
        }

        try {
            if (!OtpUtils.isPrivacyPolicyAccepted(getApplicationContext())) {
                // Policy id 4 returns to startPushAfterCheckPrivacyPolicy after acceptance.
                showPrivacyPolicy(4);
            } else {
                startPushAfterCheckPrivacyPolicy();
            }

        } catch (OtpException e) {
            ArrayList errorCodeList = new ArrayList();
            errorCodeList.add(getErrorDetailCode("A999", "52", "06"));
            settingError(R.string.SEH_ET6_A999, errorCodeList, false, false, true, true);
        }

    }

    /*
     * プッシュでの起動時のプライバシーポリシー確認後の処理
     */
    private void startPushAfterCheckPrivacyPolicy() {
        // データチェック処理実施
        judgeCommonData();

        if (errorShown) {
            return;
        }

        if (OtpUtils.isEmpty(resultCode)) {
            ArrayList errorCodeList = new ArrayList();
            errorCodeList.add(getErrorDetailCode("A999", "52", "00"));
            settingError(R.string.SEH_ET6_A999, errorCodeList, false, false, true, true);
            return;
        }

        // Result 2 is accepted too: other tokens may be broken as long as the pushed token is not,
        // which is checked below.
        if ("0".equals(resultCode) || "2".equals(resultCode)) {
            getAppObj().setOtpActivityFirstViewTime(null);
            // 起動タイプ設定
            getAppObj().setStartUpInfo(2);

            List<TokenInfo> tokenInfoList;
            TokenInfo targetInfo = null;

            try {
                // The list is reloaded because settingResult destroyed tokenList; an empty list
                // falls back to a normal start.
                tokenInfoList = AppSessionUtils.loadTokenDetailList();
            } catch (OtpException e) {
                ArrayList errorCodeList = new ArrayList();
                errorCodeList.add(getErrorDetailCode("A999", "52", "01"));
                settingError(R.string.SEH_ET6_A999, errorCodeList, false, false, true, true);
                return;
            }
            if (tokenInfoList == null) {
                ArrayList errorCodeList = new ArrayList();
                errorCodeList.add(getErrorDetailCode("A999", "52", "02"));
                settingError(R.string.SEH_ET6_A999, errorCodeList, false, false, true, true);
                return;
            } else if (tokenInfoList.size() == 0) {
                // 通常の起動処理へ
                launchWithoutDeepLink = true;
                startIconTap();
                return;
            } else {
                for (TokenInfo token : tokenInfoList) {
                    // 先頭の0を除いたシリアルが送信されたシリアルと一致するトークンを探す
                    if (pushSerialNumber.equals(token.getSerialNumber().replaceFirst("0*", ""))) {
                        targetInfo = token;
                        break;
                    }
                }

                // 一致するトークンがない場合は通常の起動処理へ
                if (targetInfo == null) {
                    AppSessionUtils.clearAllSessionData();
                    launchWithoutDeepLink = true;
                    startIconTap();
                    return;
                }

                try {
                    // The full detail of the match is loaded by id. A null result or a broken
                    // token falls back to a normal start.
                    pushedToken = AppSessionUtils.loadTokenDetail(targetInfo.getId());
                } catch (OtpException e) {
                    ArrayList errorCodeList = new ArrayList();
                    errorCodeList.add(getErrorDetailCode("A999", "52", "03"));
                    settingError(R.string.SEH_ET6_A999, errorCodeList, false, false, true, true);
                    return;
                }

                if (pushedToken == null) {
                    launchWithoutDeepLink = true;
                    startIconTap();
                    return;
                } else if (pushedToken.getBrokenDataFlg()) {
                    // 対象のトークンがbroken
                    AppSessionUtils.clearAllSessionData();
                    launchWithoutDeepLink = true;
                    startIconTap();
                    return;
                }

                char[] serviceId = pushServiceId.toCharArray();
                getAppObj().setServiceId(serviceId);

                getAppObj().setSerialNumber(pushSerialNumber);

                TokenInfo selectedTokenInfo = getAppObj().getSelectedTokenInfo();

                // Switching to a different token clears the held PIN and resets the fingerprint
                // dialog state.
                if (selectedTokenInfo == null || !pushedToken.getId().equals(selectedTokenInfo.getId())) {
                    getAppObj().setSelectedTokenInfo(pushedToken);
                    // 選択中のトークンが変わる場合はPINをクリア
                    getAppObj().clearPin();
                    getAppObj().setIsShowFingerPrintDialog(0);
                }

                try {
                    if (!OtpUtils.isEmpty(AppSessionUtils.getAppliLockCode()) && !getAppObj().isAppliLockAuth()) {
                        showActivityNoAnime(new Intent(this, AppLockActivity.class));
                        return;
                    }
                } catch (OtpException e) {
                    ArrayList errorCodeList = new ArrayList();
                    errorCodeList.add(getErrorDetailCode("A999", "52", "04"));
                    settingError(R.string.SEH_ET6_A999, errorCodeList, false, false, true, true);
                    return;
                }

                // PIN入力が必要か判定
                if ("0".equals(pushedToken.getPinMode()) || getAppObj().getPin() != null) {
                    if (fingerprintAuth == null) {
                        this.fingerprintAuth = new ResultHandler(this);
                        this.fingerprintAuth.start();
                    }
                    return;
                } else {
                    if (isShowFingerprintDialogFlag()) {
                        getAppObj().setIsShowFingerPrintDialog(1);
                    }
                    getAppObj().setInputPinNextClassName(ResultHandler.class.getName());
                    showActivityNoAnime(new Intent(this, InputPinActivity.class));
                    return;
                }
            }
        } else if ("1".equals(resultCode)) {
            ArrayList errorCodeList = new ArrayList();
            // Results 1 and 3 pass on the codes from settingResult with 52 as the middle segment;
            // result 3 also clears the session.
            errorCodeList.add(getErrorDetailCode(resultMainCode, "52", resultSubCode));
            settingError(R.string.FORMS00_MSG3, errorCodeList, false, false, true, true);
            return;
        } else if ("3".equals(resultCode)) {
            AppSessionUtils.clearAllSessionData();
            ArrayList errorCodeList = new ArrayList();
            errorCodeList.add(getErrorDetailCode(resultMainCode, "52", resultSubCode));
            settingError(R.string.FORMS00_MSG5, errorCodeList, false, false, true, true);
            return;
        } else {
            // 上記以外有り得ない状態、エラー画面表示
            AppSessionUtils.clearAllSessionData();
            ArrayList errorCodeList = new ArrayList();
            errorCodeList.add(getErrorDetailCode("A999", "52", "05"));
            settingError(R.string.SEH_ET6_A999, errorCodeList, false, false, true, true);
            return;
        }
    }

    /**
     * 生体認証のダイアログを表示するか判定
     * @return
     */
    private boolean isShowFingerprintDialogFlag() {
        // Needs pushedToken set by the push flow. True only when a PIN is required, none is held
        // and biometrics code 01 is present.
        BiometricsInfo biometricsInfo = pushedToken.getBiometricsInfo();
        return !"0".equals(pushedToken.getPinMode()) && getAppObj().getPin() == null
                && OtpUtils.hasBiometricsCode(biometricsInfo, "01");
    }

    /**
     * トークン一覧を破棄してエラー画面を表示する
     * @param outMessageCd
     * @param errorCodeList
     * @param isNext
     * @param isMain
     * @param isError
     * @param isManualResume
     */
    protected void settingError(int outMessageCd, ArrayList errorCodeList, boolean isNext, boolean isMain,
            boolean isError, boolean isManualResume) {
        // Tokens are destroyed and errorShown is set before the error screen opens. The start-up
        // methods test errorShown after each stage to stop further work.
        deleteTokenInfoList();
        errorShown = true;
        showErrorActivity(outMessageCd, errorCodeList, isNext, isMain, isError, isManualResume);
    }

    private void deleteTokenInfoList() {
        // Each token's destroy is called before the list is emptied; the list object stays, so
        // later code can refill it.
        if (tokenList != null && tokenList.size() != 0) {
            for (int i = 0; i < tokenList.size(); i++) {
                tokenList.get(i).destroy();
            }
            tokenList.clear();
        }
    }

    /*
     * データバージョンを更新する
     */
    private void updateDataVersion() {
        Context applicationContext = getApplicationContext();
        getPackageName();
        // getVersionName maps the old data version to the stored new one.
        // deleteMigrationData then compares it with the deleted-migration version and re-enters
        // judgeVersion.
        AppSessionUtils.saveDataVersion(AppVersionUtils.getVersionName(applicationContext, dataVersion));
        deleteMigrationData();
    }

    /*
     * 移行データ削除済みバージョンを更新する
     */
    private void updateDeletedMigrationDataVersion(String version) {
        // After saving, judgeVersion finds the data and deleted versions equal and moves on to
        // comparing the data version with the app version.
        AppSessionUtils.saveDeletedMigrationDataVersion(version);
        judgeVersion();
    }

    @Override
    protected void btnBackHardkeyPressed() {
        // 戻るキーでは何もしない
    }

    /*
     * プライバシーポリシー画面の結果に応じて、処理を改めて呼び出す
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ignoreActivityResult = true;
        super.onActivityResult(requestCode, resultCode, data);

        // Request 11 with result 101 resumes the flow named by pendingAgreedId. Values 1 to 6 are
        // the ids this class passes to showPrivacyPolicy. Result 999 broadcasts OTP_A_FINISH
        // locally and finishes this activity. Other results are ignored.
        if (requestCode == 11) {
            switch (resultCode) {
            case 101:
                switch (pendingAgreedId) {
                case 1:
                    startIconTap();
                    break;
                case 2:
                    startIconTapAfterCheckPrivacyPolicy();
                    break;
                case 3:
                    startMailUriAfterCheckPrivacyPolicy();
                    break;
                case 4:
                    startPushAfterCheckPrivacyPolicy();
                    break;
                case 5:
                    showDeleteTokenConfOnResume();
                    break;
                case 6:
                    showUpdateExpiredConfOnResume();
                    break;
                default:
                    ArrayList errorCodeList = new ArrayList();
                    errorCodeList.add(getErrorDetailCode("A999", "99", "85"));
                    // An unknown id opens the error screen directly, without setting errorShown or
                    // destroying tokens as settingError would.
                    showErrorActivity(R.string.SEH_ET6_A999, errorCodeList, false, false, true, true);
                    break;
                }
                break;
            case 999:
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("OTP_A_FINISH"));
                this.finish();
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The splash layout stays on screen while start-up runs and routes elsewhere.
        setContentView(R.layout.activity_splash);
        setTitleName((String) null);

        Intent intent = getIntent();
        // A missing launch intent shows A999 99 47 and nothing starts.
        if (intent != null) {
            start(intent);
            return;
        } else {
            ArrayList errorCode = new ArrayList();
            errorCode.add(getErrorDetailCode("A999", "99", "47"));
            showErrorActivity(R.string.SEH_ET6_A999, errorCode, false, false, true, true);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent is passed directly to start, because getIntent() keeps returning the
        // original intent unless setIntent is called.
        start(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = false;

        // The fingerprint handler is stopped whenever the activity pauses.
        if (this.fingerprintAuth != null) {
            this.fingerprintAuth.stop();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Any token list left from an earlier pass is destroyed on every resume.
        deleteTokenInfoList();

        if (this.fingerprintAuth != null) {
            this.fingerprintAuth.restore();
        }
    }
}
