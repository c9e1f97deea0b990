package jp.co.renriza.onetimepassworda.utils;

import java.nio.charset.Charset;

/**
 * カスタム名の入力チェック
 */
public class CustomNameValidator {

    /** 使用可能な文字の文字コード（カスタム名はShift-JISの範囲の文字のみ使用できる） */
    private static final Charset SHIFT_JIS = Charset.forName("Shift_JIS");

    private CustomNameValidator() {
    }

    /**
     * 使用不可文字が含まれるか判定する
     * @param value 対象文字列
     * @return Shift-JISで表せない文字（絵文字等）が含まれる場合true
     */
    public static boolean isProhibited(String value) {
        // A new encoder is made on every call because a CharsetEncoder keeps state and must not be
        // shared between threads.
        return !SHIFT_JIS.newEncoder().canEncode(value);
    }

    /**
     * 文字数を取得する
     * @param value 対象文字列
     * @return 文字数（サロゲートペアは1文字として数える）
     */
    public static int getLength(String value) {
        // U+20B9F counts as 1 here, while value.length() returns 2 for it.
        return value.codePointCount(0, value.length());
    }
}
