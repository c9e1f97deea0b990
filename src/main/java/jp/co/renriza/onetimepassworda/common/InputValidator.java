/*
 * Static checks on user input and stored settings; each returns true when the value is acceptable.
 * Empty input is treated differently by group: the email, phone, length and hex checks accept it,
 * while the 0/1 and 0/1/2 checks reject it. The picture checks test one PictureInfo's mix of
 * filename, URL and add flag, and a list of up to three filenames against the fixed names
 * pic1.png, pic2.png and pic3.png in order.
 */
package jp.co.renriza.onetimepassworda.common;

import java.util.ArrayList;
import java.util.List;

import jp.co.renriza.onetimepassworda.bean.PictureInfo;
import app.errors.OtpUtils;

/**
 * 入力値チェッククラス
 */
public class InputValidator {

    /**
     * メールアドレスのローカルパート
     * @param mailAddress 対象文字列
     */
    public static boolean isValidEmail(String mailAddress) {
        String mailAddressLocalPartRegStr = "";
        // An empty address is accepted. An address longer than 64 characters in total is rejected
        // before the @ is even examined.
        if (OtpUtils.isEmpty(mailAddress)) {
            return true;
        }
        if (mailAddress.length() > 64) {
            return false;
        }

        // Exactly one @ is required: no @ fails, and so does a second @ after the first, as in
        // "a@b@c".
        if (mailAddress.indexOf("@") == -1
                || mailAddress.substring(mailAddress.indexOf("@") + 1).indexOf("@") != -1) {
            return false;
        }

        //@以前
        mailAddressLocalPartRegStr = mailAddress.substring(0,mailAddress.indexOf("@"));
        // The part before the @ must be 1 to 64 characters, so "@host" fails here. Only this local
        // part is pattern-checked; nothing after the @ is examined.
        if(mailAddressLocalPartRegStr.length() < 1 || mailAddressLocalPartRegStr.length() > 64 ){
            return false;
        }
        // matches must cover the whole local part, using letters, digits and the listed symbols,
        // with the hyphen escaped so it is literal. For example, "a.b+c" passes and "a b" fails.
        return mailAddressLocalPartRegStr.matches("[a-zA-Z0-9?+/_.\\-!#$&'*=^`{|}~%]{0,64}");

    }

    /**
     * 電話番号
     * 0から9とハイフンからのみで構成される20桁以内。
     * @param phoneNumber 対象文字列
     */
    public static boolean isValidPhoneNumber(String phoneNumber) {
        if (OtpUtils.isEmpty(phoneNumber)) {
            return true;
        }

        if (phoneNumber.length() > 20) {
            return false;
        }

        // Since matches covers the entire string, only digits and hyphens pass within the
        // 20-character limit. For example, "03-1234-5678" is true and "+81 3" is false.
        return phoneNumber.matches("[0-9\\-]*$");
    }

    /**
     * 最大48桁以内("0"以上)
     * @param target 対象文字列
     */
    public static boolean isWithin48Chars(String target) {
        if (OtpUtils.isEmpty(target)) {
            return true;
        }

        // Length counts UTF-16 chars as String.length does, so 48 characters pass and 49 fail.
        if (target.length() <= 48) {
            return true;
        }

        return false;
    }

    /**
     * 最大256桁以内("0"以上)
     * @param target 対象文字列
     */
    public static boolean isWithin256Chars(String target) {
        if (OtpUtils.isEmpty(target)) {
            return true;
        }

        // Same rule as the 48-character check, with the limit at 256.
        if (target.length() <= 256) {
            return true;
        }

        return false;
    }

    /**
     * 空、または6桁の16進数(大文字)
     * @param target 対象文字列
     */
    public static boolean isSixDigitHex(String target) {
        if(!OtpUtils.isEmpty(target)){
            // The value must be exactly six characters of 0-9 or uppercase A-F. For example,
            // "FF00AA" passes, while "ff00aa" and "FFF" fail.
            return (target.length() == 6 && target.matches("^[0-9A-F]*$"));
        }else{
            return true;
        }
    }

    /**
     * 引数の値が0か1ではない、もしくは値が未設定の場合falseを返す
     * @param option 対象文字列
     * @return チェック結果
     */
    public static boolean isZeroOrOneOption(String option) {
        if (OtpUtils.isEmpty(option)){
            return false;
        }

        // Only the single character "0" or "1" passes; "01", "1 " and "2" fail.
        return option.matches("[01]");
    }



    /**
     * 画像情報が正しく設定されているかチェックする
     * チェックを行う項目は3項目。URLと画像ファイル名が空かどうか。追加フラグが0か1かで判断。
     * @param pictureInfo 対象となる画像情報オブジェクト
     */
    public static boolean isPictureInfoValid(PictureInfo pictureInfo) {
        // Because && binds tighter than ||, the four allowed combinations reduce to two rules.
        // With flag "0", a URL is allowed only together with a filename. With flag "1", both
        // filename and URL must be set. Any other flag fails, and pictureInfo must be non-null.
        return
                OtpUtils.isEmpty(pictureInfo.getFilename())
                        && OtpUtils.isEmpty(pictureInfo.getUrl())
                        && "0".equals(pictureInfo.getOtpAddFlg())
                        || !OtpUtils.isEmpty(pictureInfo.getFilename())
                        && OtpUtils.isEmpty(pictureInfo.getUrl())
                        && "0".equals(pictureInfo.getOtpAddFlg())
                        || !OtpUtils.isEmpty(pictureInfo.getFilename())
                        && !OtpUtils.isEmpty(pictureInfo.getUrl())
                        && "0".equals(pictureInfo.getOtpAddFlg())
                        || !OtpUtils.isEmpty(pictureInfo.getFilename())
                        && !OtpUtils.isEmpty(pictureInfo.getUrl())
                        && "1".equals(pictureInfo.getOtpAddFlg());
    }

    /**
     * 画像情報のリストがチェックが通った状態かどうかをチェックする
     * 画像情報は3つあるので、3つだけをパターンマッチングした値にした。
     * @param pictureList パターンマッチングする3つの画像情報のリスト
     */
    public static boolean isPictureSetValid(List pictureList) {
        // Only the filenames are collected. A shorter list is padded with "" up to three, so
        // ["pic1.png"] becomes ["pic1.png","",""] and the three reads below stay in range. Entries
        // after the third are ignored.
        ArrayList<String> paterns = new ArrayList<String>();
        for(PictureInfo pictureInfo : (List<PictureInfo>)pictureList ){
            paterns.add(pictureInfo.getFilename());
        }
        int padCount = 3 - paterns.size();
        for(int i = 0; i < padCount; i++){
            paterns.add("");
        }

        int i = 0;
        // panel1
        String pic1 = paterns.get(i++);
        // panel2
        String pic2 = paterns.get(i++);
        // panel3
        String pic3 = paterns.get(i++);

        // Panels must be filled in order under their matching names. ["pic1.png","pic2.png",""]
        // passes, while ["","pic2.png",""] and ["pic2.png","",""] fail.
        return

                ( // 未登録
                        OtpUtils.isEmpty(pic1)
                                && OtpUtils.isEmpty(pic2)
                                && OtpUtils.isEmpty(pic3)
                )
                        || ( // 1枚登録
                        "pic1.png".equals(pic1)
                                && OtpUtils.isEmpty(pic2)
                                && OtpUtils.isEmpty(pic3)
                )
                        || ( // 2枚登録
                        "pic1.png".equals(pic1)
                                && "pic2.png".equals(pic2)
                                && OtpUtils.isEmpty(pic3)
                )
                        || ( // 3枚登録
                        "pic1.png".equals(pic1)
                                && "pic2.png".equals(pic2)
                                && "pic3.png".equals(pic3)
                );
    }


    /**
     * 0か1かのチェック
     * @param obj 対象文字列
     * @return 0か1の場合true
     */
    public static boolean isZeroOrOneFlag(String obj) {
        // Empty fails here, unlike the length checks; only exactly "0" or "1" passes.
        if (OtpUtils.isEmpty(obj)) {
            return false;
        }

        return obj.matches("[01]");
    }

    /**
     * 0, 1, 2のいずれかかのチェック
     * @param obj 対象文字列
     * @return 0, 1, 2のいずれかの場合true
     */
    public static boolean isZeroOneOrTwo(String obj) {
        if (OtpUtils.isEmpty(obj)) {
            return false;
        }

        // Only the single characters "0", "1" or "2" pass, so "3" and "10" fail.
        return obj.matches("[012]");
    }

    /**
     * 0か1かのチェック
     * @param obj 対象文字列
     * @return 0か1の場合true
     */
    public static boolean isZeroOrOneState(String obj) {
        // Same rule as isZeroOrOneFlag: empty fails, and only "0" or "1" passes.
        if (OtpUtils.isEmpty(obj)) {
            return false;
        }

        return obj.matches("[01]");
    }

    /**
     * 0か1かのチェック
     * @param obj 対象文字列
     * @return 0か1の場合true
     */
    public static boolean isZeroOrOneValue(String obj) {
        // Same rule again: empty fails, and only "0" or "1" passes.
        if (OtpUtils.isEmpty(obj)) {
            return false;
        }

        return obj.matches("[01]");
    }

    /**
     * 0か1かのチェック
     * @param obj 対象文字列
     * @return 0か1の場合true
     */
    public static boolean isBinaryFlag(String obj) {
        // Same rule again: empty fails, and only "0" or "1" passes.
        if (OtpUtils.isEmpty(obj)) {
            return false;
        }

        return obj.matches("[01]");
    }

}
