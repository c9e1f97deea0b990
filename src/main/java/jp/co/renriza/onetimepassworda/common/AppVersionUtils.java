/*
 * Decides whether data from an older release must be migrated, and maps a version string to the
 * version name to report. migrateIfNeeded asks isMigrationTarget, which applies the same test as
 * isLegacyVersion: the fixed package-name literal paired with one of the three versions in
 * supportedVersions. Only then does it run DataMigrationUtils.doMigration and return that result.
 * getVersionName derives its result from the version string it is given; it reads the installed
 * versionName only for other values.
 */
package jp.co.renriza.onetimepassworda.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

import jp.co.renriza.onetimepassworda.utils.DataMigrationUtils;

/**
 * アプリバージョンに関するユーティリティメソッドを持つクラス
 */
public class AppVersionUtils {

    /** マイグレーション対応をするバージョン一覧 */
    public static final List supportedVersions = Arrays.asList("1.0.0", "1.1.0", "1.2.0");

    /**
     * アプリバージョンを検証し、レガシーバージョンの場合はデータ等のマイグレーションを実行する。
     * @param packageName アプリのパッケージ名
     * @param oldVersionName マイグレーション対象バージョン(レガシーバージョン)
     * @return マイグレーション処理結果
     */
    public static int migrateIfNeeded(String packageName, String oldVersionName){
        // For example, the matching package with "1.1.0" migrates, while the same package with
        // "2.0.0", any other package, or a null version falls through to the fixed code 2.
        if(isMigrationTarget(packageName, oldVersionName)){
            // マイグレーション処理実行
            // 処理結果を返す
            return DataMigrationUtils.doMigration();
        }
        return 2;
    }

    /**
     * アプリバージョンを取得する。
     * ただし、バージョン名が空の場合は"1.2.0"、レガシーバージョンの場合は"2.0.0"を返す。
     * @param context コンテキスト
     * @param packageName 移行元のバージョン名
     * @return アプリバージョン
     */
    public static String getVersionName(Context context, String packageName) {
        String versionName = "";
        PackageManager packageManager = context.getPackageManager();;
        PackageInfo info = null;

        try {
            // The package info is fetched before the argument is examined, so a failed lookup ends
            // in the catch branch whatever the argument was.
            info = packageManager.getPackageInfo(context.getPackageName(), 0);
            // TextUtils.isEmpty also treats null as empty. So null or "" maps to "1.2.0", a listed
            // legacy version such as "1.1.0" maps to "2.0.0", and anything else, such as "3.0.0",
            // gets the installed versionName.
            if (TextUtils.isEmpty(packageName)) {
                // バージョン名が空の場合は、読替バージョンで返却する
                versionName = "1.2.0";
            } else {
                if (supportedVersions.contains(packageName)) {
                    // レガシーバージョンの場合は最新バージョンの値を返す
                    versionName = "2.0.0";
                } else {
                    versionName = info.versionName;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "";
        }

        return versionName;
    }

    /**
     * マイグレーション対象バージョンか判断する
     * @param packageName パッケージ名
     * @param versionName バージョン名
     * @return trueの場合はマイグレーション対象バージョン、falseの場合はマイグレーション対象外
     */
    public static boolean isLegacyVersion(String packageName, String versionName) {
        // The package must equal the literal exactly. The version must match one of the listed
        // strings exactly, so "1.1" or "1.1.0 " does not count.
        return "jp.co.renriza.onetimepassworda".equals(packageName) && (null != versionName) && supportedVersions.contains(versionName);
    }

    /**
     * マイグレーション対象バージョンか判断する
     * @param packageName パッケージ名
     * @param versionName バージョン名
     * @return trueの場合はマイグレーション対象バージョン、falseの場合はマイグレーション対象外
     */
    public static boolean isMigrationTarget(String packageName, String versionName) {
        return "jp.co.renriza.onetimepassworda".equals(packageName) && (null != versionName) && supportedVersions.contains(versionName);
    }
}
