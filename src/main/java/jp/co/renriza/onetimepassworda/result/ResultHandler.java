/*
 * Turns the reply to a token request into a result code and a detail code, then shows the screen
 * that matches them. start launches a TokenAuthTask bound to this handler. parseResponse fills
 * resultCode, detailCode and body from the stream and HTTP status, and showResult maps those codes
 * to an error screen, a tab screen or a session wipe. The two methods share state only through
 * those fields, so parseResponse must run before showResult. showError clears the fields again
 * through reset, and restore and stop tie a running task to the current activity.
 */
package jp.co.renriza.onetimepassworda.result;

import android.content.Intent;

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
import java.util.ArrayList;

import support.text.format.util.MessageUtils;
import jp.co.renriza.onetimepassworda.R;
import jp.co.renriza.onetimepassworda.bean.TokenInfo;
import jp.co.renriza.onetimepassworda.common.BaseActivity;
import jp.co.renriza.onetimepassworda.common.TabActivity;
import jp.co.renriza.onetimepassworda.utils.AppSessionUtils;
import app.errors.OtpUtils;

/**
 * Holds the outcome of one request; the fields are package-private so the task can read and write
 * them along with the methods here.
 */
public class ResultHandler {

    /**
     * Target of error screens and navigation; also the source of the selected token and app data.
     */
    BaseActivity activity;
    /**
     * Empty after reset; set by parseResponse; read and sometimes rewritten by showResult.
     */
    String resultCode;
    String detailCode;
    /**
     * Shift-JIS bytes of the reply, kept until reset zeroes and drops them.
     */
    byte[] body;
    TokenInfo tokenInfo;
    /**
     * Null until start or restore; set back to null once an error screen is shown.
     */
    private TokenAuthTask task;

    public ResultHandler(BaseActivity activity) {
        // The selected token is captured once here, so a later change of selection is not seen by
        // this handler.
        tokenInfo = activity.getAppObj().getSelectedTokenInfo();
        this.activity = activity;
    }

    private void showError(int resourceId, ArrayList<Object> msgList,
            boolean submitButtonFlg, boolean resetFlg, boolean removeSession, boolean clearRestore) {
        // Clears the codes and wipes body before leaving, so a later showResult starts from empty
        // codes.
        reset();
        task = null;
        activity.showErrorActivity(resourceId, msgList,
                submitButtonFlg, resetFlg, removeSession, clearRestore);
    }

    /**
     * Checks run in a fixed order (missing stream, non-200 status, read failure, size rules, then
     * the status field), and the first failure returns with its codes set. Each path leaves
     * resultCode set, but not always detailCode (see H1).
     */
    final void parseResponse(InputStream inputStream, Integer responseCode) {

        if (inputStream == null) {
            resultCode = "A600";
            detailCode = "01";
            return;
        }
        // Any status other than 200 counts as failure, including other 2xx codes.
        if (responseCode != HttpURLConnection.HTTP_OK) {
            resultCode = "A600";
            detailCode = "02";
            return;
        }
        try {
            String message = AppSessionUtils.readStream(inputStream);
            // The text is turned back into Shift-JIS bytes so the fields can be cut out by byte
            // offset.
            body = message.getBytes("Shift-JIS");
        } catch (UnsupportedEncodingException e) {
            resultCode = "A999";
            detailCode = "19";
            return;
        } catch (IOException e) {
            resultCode = "A999";
            detailCode = "20";
            return;
        }
        // Bodies of 0 or 1 bytes cannot hold the two-byte status field, so they are treated like a
        // malformed "OK" reply.
        if (body.length < 2) {
            resultCode = "A601";
            detailCode = "00";
            return;
        }

        // The leading two-byte status field decides everything below.
        String responseCode2 = OtpUtils.readShiftJisField(body, 0, 2);
        // Size rules: an "OK" body of exactly 2 bytes gives A602, and one of 3 to 12 bytes gives
        // A601. Any non-"OK" body longer than 2 bytes gives A603. Only a bare 2-byte code like
        // "A1", or an "OK" body over 12 bytes, gets past this point. For example, "A1" becomes
        // S6A1, but "A1x" becomes A603.
        if ("OK".equals(responseCode2) && body.length == 2) {
            resultCode = "A602";
            detailCode = "00";
            return;
        } else if ("OK".equals(responseCode2) && body.length <= 12) {
            resultCode = "A601";
            detailCode = "00";
            return;
        } else if (!"OK".equals(responseCode2) && body.length > 2) {
            resultCode = "A603";
            detailCode = "00";
            return;
        }
        if ("OK".equals(responseCode2)) {
            // Success is marked by empty codes; showResult turns empty codes into A999/30.
            resultCode = "";
            detailCode = "";
        } else if ("A1".equals(responseCode2)) {
            resultCode = "S6A1";
            detailCode = "00";
        } else if ("A2".equals(responseCode2)) {
            resultCode = "S6A2";
            detailCode = "00";
        } else if ("A3".equals(responseCode2)) {
            resultCode = "S6A3";
            detailCode = "00";
        } else if ("A6".equals(responseCode2)) {
            resultCode = "S6A6";
            detailCode = "00";
        } else if ("B1".equals(responseCode2)) {
            resultCode = "S6B1";
            detailCode = "00";
        } else if ("B3".equals(responseCode2)) {
            resultCode = "S6B3";
            detailCode = "00";
        } else if ("B5".equals(responseCode2)) {
            resultCode = "S6B5";
            detailCode = "00";
        } else if ("B6".equals(responseCode2)) {
            resultCode = "S6B6";
            detailCode = "00";
        } else if ("D2".equals(responseCode2)) {
            resultCode = "S6D2";
            detailCode = "00";
        } else if ("E2".equals(responseCode2)) {
            resultCode = "S6E2";
            detailCode = "00";
        } else if ("E3".equals(responseCode2)) {
            resultCode = "S6E3";
            detailCode = "00";
        } else if ("G1".equals(responseCode2)) {
            resultCode = "S6G1";
            detailCode = "00";
        } else if ("H1".equals(responseCode2)) {
            // detailCode is left as it was, because showResult builds the H1 detail from the
            // token's PIN mode instead.
            resultCode = "S6H1";
        } else if ("H2".equals(responseCode2)) {
            // For H2 the reply is held back until the token's current code runs out, so the next
            // attempt uses a fresh code.
            AndroidSecurIDLib sdk = null;
            try {
                sdk = new AndroidSecurIDLib(activity);
            } catch (InvalidParameterException e) {
                resultCode = "A999";
                detailCode = "21";
                return;
            } catch (SecurIDLibException e) {
                resultCode = "A999";
                detailCode = "22";
                return;
            }

            long sleepTime = 0;
            try {
                // The code is read with an empty PIN only to learn its remaining lifetime, which
                // getTimeRemaining gives in seconds. Multiplying by 1000 gives milliseconds, so 12
                // seconds left means a 12000 ms sleep.
                sleepTime = sdk.getOtp(tokenInfo.getSerialNumber(), new byte[0]).getTimeRemaining() * 1000;
            } catch (InvalidPinLengthException e) {
                resultCode = "A999";
                detailCode = "23";
                return;
            } catch (InvalidPinException e) {
                resultCode = "A999";
                detailCode = "24";
                return;
            } catch (ExpiredTokenException e) {
                resultCode = "A999";
                detailCode = "25";
                return;
            } catch (TokenNotFoundException e) {
                resultCode = "A999";
                detailCode = "26";
                return;
            } catch (InvalidParameterException e) {
                resultCode = "A999";
                detailCode = "27";
                return;
            } catch (SecurIDLibException e) {
                resultCode = "A999";
                detailCode = "28";
                return;
            }
            // Wait until the current OTP has expired
            try {
                // Blocks whichever thread called parseResponse for the whole wait.
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
                resultCode = "A999";
                detailCode = "29";
                return;
            }
            resultCode = "S6H2";
            detailCode = "00";
        } else if ("H9".equals(responseCode2)) {
            resultCode = "S6H9";
            detailCode = "00";
        } else if ("J5".equals(responseCode2)) {
            resultCode = "S6J5";
            detailCode = "00";
        } else if ("K1".equals(responseCode2)) {
            resultCode = "S6K1";
            detailCode = "00";
        } else if ("EX".equals(responseCode2)) {
            resultCode = "S6EX";
            detailCode = "00";
        } else {
            // Any other two-character code is passed on as "S6" plus the code, which showResult
            // handles in its generic S6 branch.
            resultCode = MessageUtils.concat("S6", responseCode2);
            detailCode = "00";
            return;
        }
    }

    /**
     * Sets both codes back to empty and overwrites every body byte with zero before dropping the
     * reference, so the reply content does not stay in the array.
     */
    final void reset() {
        resultCode = "";
        detailCode = "";
        if (body != null) {
            for (int i = 0; i < body.length; ++i) {
                body[i] = 0;
            }
            body = null;
        }
    }

    /**
     * Reads the codes set by parseResponse. Two cases, empty codes and S6K1 with no app version,
     * rewrite them to A999 and call showResult again, which recurses at most once per call because
     * A999 has its own branch. Each "53" argument is passed through to getErrorDetailCode
     * unchanged.
     */
    final void showResult() {
        ArrayList<Object> msgList = new ArrayList<Object>();

        // Empty, S6K1 and A999 results wipe all session data before any screen is chosen. On the
        // empty path this runs twice, since the recursive call sees A999.
        if (OtpUtils.isEmpty(resultCode) || "S6K1".equals(resultCode)
                || "A999".equals(resultCode)) {
            AppSessionUtils.clearAllSessionData();
        }

        if (OtpUtils.isEmpty(resultCode)) {
            resultCode = "A999";
            detailCode = "30";
            showResult();
            return;
        } else if ("A600".equals(resultCode)) {
            // A600 comes from a missing stream (detail 01) or a non-200 status (detail 02) and
            // gets its own message without the update name.
            msgList.add(activity.getErrorDetailCode(resultCode, "53", detailCode));
            showError(R.string.SEH_ET3_A100, msgList, true, false, false, false);
            return;
        } else if ("A601".equals(resultCode)) {
            msgList.add(R.string.S60_UPDATE_NAME);
            msgList.add(activity.getErrorDetailCode(resultCode, "53", detailCode));
            showError(R.string.SEH_ET2_A001, msgList, true, false, false, false);
            return;
        } else if ("A602".equals(resultCode)) {
            msgList.add(R.string.S60_UPDATE_NAME);
            msgList.add(activity.getErrorDetailCode(resultCode, "53", detailCode));
            showError(R.string.SEH_ET2_A001, msgList, true, false, false, false);
            return;
        } else if ("A603".equals(resultCode)) {
            msgList.add(R.string.S60_UPDATE_NAME);
            msgList.add(activity.getErrorDetailCode(resultCode, "53", detailCode));
            showError(R.string.SEH_ET2_A001, msgList, true, false, false, false);
            return;
        } else if ("S6A1".equals(resultCode)) {
            msgList.add(R.string.S60_UPDATE_NAME);
            msgList.add(activity.getErrorDetailCode(resultCode, "53", detailCode));
            showError(R.string.SEH_ET1_A001, msgList, true, false, false, false);
            return;
        } else if ("S6A2".equals(resultCode)) {
            // The S6A2 to S6H9 branches fall through to the end of the method instead of
            // returning, which has the same effect.
            msgList.add(activity.getErrorDetailCode(resultCode, "53", detailCode));
            showError(R.string.SEH_ET1_A002, msgList, true, false, false, false);
        } else if ("S6A3".equals(resultCode)) {
            msgList.add(activity.getErrorDetailCode(resultCode, "53", detailCode));
            showError(R.string.SEH_ET1_A002, msgList, true, false, false, false);
        } else if ("S6A6".equals(resultCode)) {
            msgList.add(activity.getErrorDetailCode(resultCode, "53", detailCode));
            showError(R.string.SEH_ET1_A6, msgList, true, false, false, false);
        } else if ("S6B1".equals(resultCode)) {
            msgList.add(activity.getErrorDetailCode(resultCode, "53", detailCode));
            showError(R.string.SEH_ET1_B1, msgList, true, false, false, false);
        } else if ("S6B3".equals(resultCode)) {
            msgList.add(activity.getErrorDetailCode(resultCode, "53", detailCode));
            showError(R.string.SEH_ET1_B3, msgList, true, false, false, false);
        } else if ("S6B5".equals(resultCode)) {
            msgList.add(activity.getErrorDetailCode(resultCode, "53", detailCode));
            showError(R.string.SEH_ET1_B5_2, msgList, true, false, false, false);
        } else if ("S6B6".equals(resultCode)) {
            msgList.add(R.string.S60_UPDATE_NAME);
            msgList.add(activity.getErrorDetailCode(resultCode, "53", detailCode));
            showError(R.string.SEH_ET1_A001, msgList, true, false, false, false);
        } else if ("S6D2".equals(resultCode)) {
            msgList.add(R.string.S60_UPDATE_NAME);
            msgList.add(activity.getErrorDetailCode(resultCode, "53", detailCode));
            showError(R.string.SEH_ET1_A001, msgList, true, false, false, false);
        } else if ("S6E2".equals(resultCode)) {
            msgList.add(activity.getErrorDetailCode(resultCode, "53", detailCode));
            showError(R.string.SEH_ET1_E2, msgList, true, false, false, false);
        } else if ("S6E3".equals(resultCode)) {
            msgList.add(activity.getErrorDetailCode(resultCode, "53", detailCode));
            showError(R.string.SEH_ET1_E3, msgList, true, false, false, false);
        } else if ("S6G1".equals(resultCode)) {
            msgList.add(R.string.S60_UPDATE_NAME);
            msgList.add(activity.getErrorDetailCode(resultCode, "53", detailCode));
            showError(R.string.SEH_ET1_A001, msgList, true, false, false, false);
        } else if ("S6H1".equals(resultCode)) {
            msgList.add(R.string.S60_UPDATE_NAME);
            // Pin mode "0" picks the SEH_ET1_H1 message and detail "00"; any other mode picks
            // SEH_ET1_H1_2 with "01".
            if ("0".equals(tokenInfo.getPinMode())) {
                msgList.add(activity.getErrorDetailCode(resultCode, "53", "00"));
                showError(R.string.SEH_ET1_H1, msgList, true, false, false, false);
            } else {
                msgList.add(activity.getErrorDetailCode(resultCode, "53", "01"));
                showError(R.string.SEH_ET1_H1_2, msgList, true, false, false, false);
            }
            return;
        } else if ("S6H2".equals(resultCode)) {
            msgList.add(activity.getErrorDetailCode(resultCode, "53", detailCode));
            showError(R.string.SEH_ET1_H2, msgList, true, false, false, false);
        } else if ("S6H9".equals(resultCode)) {
            msgList.add(R.string.S60_UPDATE_NAME);
            msgList.add(activity.getErrorDetailCode(resultCode, "53", detailCode));
            showError(R.string.SEH_ET2_A001, msgList, true, false, false, false);
        } else if ("S6J5".equals(resultCode)) {
            // J5 does not show an error. It reopens TabActivity, clearing activities above it,
            // with "tabIdTs" passed under the tabhost id as the key. Unlike the other branches,
            // this one skips showError, so the codes, body and task are left as they are.
            Intent intent = new Intent(activity, TabActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(String.valueOf(android.R.id.tabhost),
                    "tabIdTs");
            activity.showActivityNoAnime(intent);
            return;
        } else if ("S6K1".equals(resultCode)) {
            String appVersion = activity.getAppObj().getAppVesion();
            // With no app version to show, the result becomes A999/31 and goes through showResult
            // again.
            if (OtpUtils.isEmpty(appVersion)) {
                resultCode = "A999";
                detailCode = "31";
                showResult();
                return;
            }
            msgList.add(appVersion);
            msgList.add(activity.getErrorDetailCode(resultCode, "53", detailCode));
            // Only K1 passes resetFlg true and hides the submit button, while also asking to
            // remove the session and clear restore.
            showError(R.string.SEH_ET1_K1, msgList, false, true, true, true);
            return;
        } else if ("S6EX".equals(resultCode)) {
            msgList.add(R.string.S60_UPDATE_NAME);
            msgList.add(activity.getErrorDetailCode(resultCode, "53", detailCode));
            showError(R.string.SEH_ET2_A001, msgList, true, false, false, false);
            return;
        } else if ("A999".equals(resultCode)) {
            msgList.add(activity.getErrorDetailCode(resultCode, "53", detailCode));
            showError(R.string.SEH_ET6_A999, msgList, false, false, true, true);
            return;
        } else if (resultCode.startsWith("S6")) {
            msgList.add(R.string.S60_UPDATE_NAME);
            msgList.add(activity.getErrorDetailCode(resultCode, "53", detailCode));
            showError(R.string.SEH_ET2_A001, msgList, false, false, true, true);
            return;
        } else {
            // Codes that are neither listed nor S6-prefixed are reported as A999 with detail 32,
            // not under their own value.
            msgList.add(activity.getErrorDetailCode("A999", "53", "32"));
            showError(R.string.SEH_ET6_A999, msgList, false, false, true, true);
            return;
        }
    }

    /**
     * Each call replaces the task reference with a new task, so a task from an earlier call is no
     * longer tracked here.
     */
    public void start() {
        task = new TokenAuthTask(this, activity);
        task.execute();
    }

    /**
     * Only the progress dialog is dismissed; the task itself is not cancelled and can still
     * deliver its result.
     */
    public void stop() {
        if (task != null) {
            task.dismissDialog();
        }
    }

    /**
     * Looks up a TokenAuthTask that is still running in the app's manager and reattaches it to
     * this activity, so its dialog and results go to the current screen. Without a running task,
     * the task field is left unchanged.
     */
    public void restore() {
        Object obj = activity.getAppObj().getManager().findRunningTask(TokenAuthTask.class);
        if (obj != null) {
            task = (TokenAuthTask) obj;
            task.attachActivity(activity);
        }
    }
}
