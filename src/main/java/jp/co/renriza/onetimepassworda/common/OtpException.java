package jp.co.renriza.onetimepassworda.common;

/**
 * アプリ固有の例外クラス
 */
public class OtpException extends RuntimeException {

    /**
     * Stays 0 unless the (int, String) constructor is used.
     */
    private int errorCode;

    /**
     * コンストラクタ
     */
    public OtpException() {
        super();
    }

    /**
     * コンストラクタ
     * @param errorCode エラーコード
     * @param msg エラーメッセージ
     */
    public OtpException(int errorCode, String msg) {
        super(msg);
        this.errorCode = errorCode;
    }

    /**
     * コンストラクタ
     * @param msg エラーメッセージ
     */
    public OtpException(String msg) {
        super(msg);
    }

    /**
     * コンストラクタ
     * @param msg エラーメッセージ
     * @param throwable スロー情報
     */
    public OtpException(String msg, Throwable throwable) {
        super(msg, throwable);
    }

    /**
     * コンストラクタ
     * @param throwable スロー情報
     */
    public OtpException(Throwable throwable) {
        super(throwable);
    }

    /**
     * エラーコードのgetter
     * @return エラーコード
     */
    public int getOtpErrorCode() {
        // Returns 0 for exceptions built without an explicit error code, so callers cannot tell
        // "no code" from a code of 0.
        return errorCode;
    }
}
