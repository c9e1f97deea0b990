/*
 * Path-based file helpers that reject an empty path with OtpException, resolve it to an absolute
 * File and then delete, return or overwrite it. deleteFile treats a missing file as already gone,
 * while getFile treats it as an error.
 */
package jp.co.renriza.onetimepassworda.utils;

import app.errors.OtpUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.co.renriza.onetimepassworda.common.OtpException;

/**
 * ファイル操作ユーティリティクラス
 */
public class FileUtils {

    /**
     * Protected, so instances can be made only from this package or a subclass; every method is
     * static.
     */
    protected FileUtils() {
    }

    /**
     * ファイルを削除します。
     *
     * @param filePath 削除対象ファイルパス
     * @throws OtpException ファイルパスが空の場合、ディレクトリの場合、ファイル削除に失敗した場合
     */
    public static void deleteFile(String filePath) throws OtpException {
        if (OtpUtils.isEmpty(filePath)) {
            throw new OtpException("filePath is empty.");
        }

        // getAbsoluteFile resolves a relative path against the process working directory.
        File file = new File(filePath).getAbsoluteFile();
        if (!file.exists()) {
            // A missing file counts as deleted, which lets reset code delete files that may not
            // exist.
            return;
        }

        if (file.isDirectory()) {
            // Directories are refused rather than deleted, even empty ones.
            throw new OtpException("directory.");
        }

        if (!file.delete()) {
            throw new OtpException("cannot delete.");
        }
    }

    /**
     * ファイルを取得します。
     *
     * @param filePath ファイルパス
     * @return ファイル
     * @throws OtpException ファイルパスが空の場合、ファイルが存在しない場合
     */
    public static File getFile(String filePath) throws OtpException {
        if (OtpUtils.isEmpty(filePath)) {
            throw new OtpException("filePath is empty.");
        }

        File file = new File(filePath).getAbsoluteFile();
        if (!file.exists()) {
            throw new OtpException("file not found.");
        }
        return file;
    }

    /**
     * ファイルにバイト配列を保存します。
     *
     * @param filePath ファイルパス
     * @param data バイト配列
     * @return true：ファイル保存正常、false：ファイル保存失敗
     */
    public static Boolean saveFile(String filePath, byte[] data) {
        if (OtpUtils.isEmpty(filePath)) {
            return false;
        }

        FileOutputStream fos = null;
        try {
            // FileOutputStream creates or truncates the file, so old content is replaced, not
            // appended; an IOException while opening or writing yields false.
            fos = new FileOutputStream(filePath);
            fos.write(data);
            fos.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

}
