package app.errors;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.renriza.onetimepassworda.R;
import jp.co.renriza.onetimepassworda.bean.BiometricsInfo;
import jp.co.renriza.onetimepassworda.common.OtpException;
import jp.co.renriza.onetimepassworda.utils.AppSessionUtils;

/**
 * OTP-AユニークなUtil
 * 
 */
public final class OtpUtils {

	/**
	 * MD5(Hex)変換
	 * 
	 * @param input
	 *            変換対象
	 * @return MD5(Hex)変換した文字列（大文字）
	 * @throws NoSuchAlgorithmException
	 *             暗号アルゴリズムが無い場合の例外
	 */
	public static String md5Hex(byte[] input) throws NoSuchAlgorithmException {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		md5.reset();
		md5.update(input);
		byte[] digest = md5.digest();
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < digest.length; i++) {
			// Masking with 0xFF avoids sign extension, so a byte like -1 gives "ff" rather than
			// "ffffffff".
			String hexString = Integer.toHexString(digest[i] & 0xFF);
			// Pads single digits, so 0x0A gives "0a" and the result is always 32 characters for
			// MD5.
			if (hexString.length() == 1) {
				sb.append('0');
			}
			sb.append(hexString);
		}
		// English locale keeps upper-casing stable regardless of the device language.
		return sb.toString().toUpperCase(Locale.ENGLISH);

	}

	/**
	 * Shift-JIS文字列のフィールド抽出
	 * 
	 * @param input
	 *            元のバイト配列
	 * @param start
	 *            読み取り始めのポジション
	 * @param end
	 *            読み取る長さ
	 * @return 抜き取ったフィールド
	 */
	public static String readShiftJisField(byte[] input, int start, int end) {
		// The end argument is a length, not an index; invalid input or a start past the array end
		// gives null.
		if (input != null && start >= 0 && end >= 1 && input.length > start) {
			byte output[] = null;
			// A length past the end is truncated: start 3, length 10 on 8 bytes copies 5 bytes.
			if (input.length < start + end) {
				output = new byte[input.length - start];
				for (int i = 0; i < input.length - start; i++) {
					output[i] = input[i + start];
				}
			} else {
				output = new byte[end];
				for (int i = 0; i < end; i++) {
					output[i] = input[i + start];
				}
			}

			try {
				// Trimming removes padding spaces; a field that is blank after trimming gives
				// null.
				String result = new String(output, "Shift-JIS").trim();

				if (isEmpty(result)) {
					return null;
				} else {
					return result;
				}

			} catch (UnsupportedEncodingException e) {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * 現在の時間を東京時間で取得
	 * 
	 * @return Date インスタンス
	 */
	public static Date nowInTokyo() {

		TimeZone tz = TimeZone.getTimeZone("Asia/Tokyo");
		Calendar calendar = Calendar.getInstance(tz);

		return calendar.getTime();
	}

	/**
	 * 日付文字列を日付にに変換
	 * 
	 * @param typeDate
	 *            日付文字列
	 * @return 日付インスタンス
	 * @throws ParseException
	 *             日付変換失敗の場合の例外
	 */
	public static Date parseDate(String typeDate) throws ParseException {
		// Strict parsing rejects dates like "20230230" instead of rolling them into the next
		// month.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.JAPANESE);
		sdf.setLenient(false);
		// Parsed in GMT, so the result is midnight GMT, not midnight in Tokyo.
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		return sdf.parse(typeDate);
	}

	/**
	 * 日付を切り捨て年月日まで
	 * 
	 * @param argDate
	 *            元日付
	 * @return 日付インスタンスを東京時間から切り捨て年月日に変更して
	 * @throws ParseException
	 *             日付変換失敗の場合の例外
	 */
	public static Date normalizeDate(Date argDate) throws ParseException {
		// Takes the calendar day as seen in Tokyo, whatever the device time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.JAPANESE);
		sdf.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
		String targetDate = sdf.format(argDate);

		// Reparsed in the default time zone, so the result is midnight local time for that Tokyo
		// day.
		return new SimpleDateFormat("yyyyMMdd", Locale.JAPANESE).parse(targetDate);
	}

	/**
	 * エラーログ出力
	 * 
	 * @param message
	 *            エラーメッセージ
	 * @param throwable
	 *            例外
	 * @param res
	 *            リソース
	 */
	public static void logError(String message, Throwable throwable, Resources res) {
		// 出力ログ設定
		if ("1".equals(res.getString(R.string.OUTPUT_LOG))) {
			// Logs only when the OUTPUT_LOG resource is exactly "1".
			Log.e("OTP_A", message, throwable);
		}
	}

	/**
	 * 生体認証情報に認証許可コードリストが存在するか判定
	 * 
	 * @param biometricsInfo
	 *            生体認証情報
	 * @return true:存在する, false:存在しない
	 */
	public static boolean hasBiometricsInfo(BiometricsInfo biometricsInfo) {
		// 生体認証情報が存在しない場合
		if (!isPresent(biometricsInfo)) {
			return false;
		} else if (biometricsInfo.getBiometricsCodeList() != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 利用可能生体認証種別判定
	 * 
	 * @param biometricsInfo
	 *            BiometricInfo生体認証情報
	 * @param checkCode
	 *            認証許可コード
	 * @return true:利用可能, false:利用不可能
	 */
	public static boolean hasBiometricsCode(BiometricsInfo biometricsInfo, String checkCode) {
		// 生体認証情報でない又は生体認証リストがnullの場合
		if (!hasBiometricsInfo(biometricsInfo)) {
			return false;
		} else if (biometricsInfo.getBiometricsCodeList().contains(checkCode)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 日付をミリセカンドに転換
	 * 
	 * @param d
	 *            日付
	 * @return ミリセカンド
	 */
	public static long toMillis(Date d) {
		// The calendar adds nothing here; the value equals d.getTime(), and a null d throws.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(d);
		return calendar.getTimeInMillis();
	}

	/**
	 * 東京時間のタイムスタンプ作成
	 * 
	 * @return タイムスタンプ
	 */
	public static String tokyoTimestamp() {
		TimeZone tz = TimeZone.getTimeZone("Asia/Tokyo");
		Calendar calendar = Calendar.getInstance(tz);
		// Both calendar and formatter use Tokyo, so the 14-digit stamp is Tokyo wall-clock time.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.JAPANESE);
		sdf.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
		return sdf.format(calendar.getTime());
	}

	/**
	 * 文字列が空文字列か判断する
	 * 
	 * @param val
	 *            判断対象文字列
	 * @return true or false
	 */
	public static boolean isEmpty(String val) {
		if (val == null || val.equals("")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * インスタンスが存在するかを判断する
	 * 
	 * @param val
	 *            判断対象BiometricsInfo
	 * @return true or false
	 */
	public static boolean isPresent(BiometricsInfo val) {
		if (val == null) {
			return false;
		}
		return true;
	}

	/**
	 * バイト配列が数字のみかを判断する
	 * 
	 * @param byteArray
	 *            判断対象バイト配列
	 * @return true 数字のみである, false 数字のみでない
	 * @throws UnsupportedEncodingException
	 *             UTF-8が使用できない場合の例外
	 */
	public static boolean isNumericBytes(byte[] byteArray) throws UnsupportedEncodingException {
		// 文字列に数値以外の文字が存在する場合false
		// nullの場合false
		// 空文字の場合false
		if (byteArray == null || byteArray.length == 0) {
			return false;
		}

		// Decoded as UTF-8, so multibyte digits or invalid bytes fail the ASCII digit match.
		String str = new String(byteArray, "UTF-8");

		// Length zero was already rejected, so "*" here acts like "+".
		return str.matches("^[0-9]*$");
	}

	/**
	 * 文字列が数字だけかどうかを判断する
	 * 
	 * @param val
	 *            判断対象
	 * @return true or false
	 */
	public static boolean isNumeric(String val) {
		// 文字列に数値以外の文字が存在する場合false
		// nullの場合false
		// 空文字の場合false
		if (isEmpty(val)) {
			return false;
		}

		// Only ASCII 0-9 match; signs, spaces and decimal points return false.
		return val.matches("^[0-9]*$");
	}

	/**
	 * 東京時間のタイムスタンプ作成・ミリセカンド付き
	 * 
	 * @return タイムスタンプ
	 */
	public static String tokyoTimestampMillis() {

		// Gives 17 digits: date, time to the second, then three millisecond digits.
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.JAPANESE);
		sdf.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
		return sdf.format(calendar.getTime());
	}

	/**
	 * 日付文字列変換（「yyyy/MM/dd」へ変換）
	 * 
	 * @param date
	 *            日付
	 * @return 変換された日付文字列
	 */
	public static String formatDate(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.JAPANESE);
		sdf.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));

		return sdf.format(date);
	}

	/**
	 * プライバシーポリシー同意済みかどうかを返す
	 * 
	 * @param context
	 *            コンテキスト
	 * @return true/false 同意済み／未同意
	 * @throws OtpException
	 *             バージョンが取得できない又は0の場合の例外
	 */
	public static boolean isPrivacyPolicyAccepted(Context context) throws OtpException {
		int currentVersion = 0;
		try {
			currentVersion = context.getResources().getInteger(R.integer.PRIVACY_POLICY_VERSION);
		} catch (Resources.NotFoundException e) {
			// A missing resource is rethrown as OtpException, never treated as not accepted.
			throw new OtpException(e);
		}

		// 設定ファイルから取得した値が0以外の場合
		if(currentVersion != 0) {
			// 同意済みのバージョンがセットされているか
			int agreedVersion = AppSessionUtils.getAgreedPrivacyPolicyVersion();
			// Accepted only when the stored version is nonzero and equals the current one; an
			// older accepted version returns false.
			return (agreedVersion != 0) && (currentVersion == agreedVersion);
		} else {
			// A configured version of 0 is treated as a configuration error and throws.
			throw new OtpException();
		}
	}
}
