package jp.co.renriza.onetimepassworda.common;

import java.io.File;

/**
 * ファイル/ディレクトリのパス文字列を定数で持つクラス
 */
public class FilePaths {
    /** データベースディレクトリ
     *   /databases
     */
    public static final String databasesDir = File.separator + "databases";

    /** データベースファイル
     *   /databases/otp.db
     */
    public static final String dbPath = databasesDir + File.separator + "otp.db";

    /** 共通設定ファイル格納ディレクトリ
     * /shared_prefs
     */
    public static final String sharedPrefsDir = File.separator + "shared_prefs";
}
