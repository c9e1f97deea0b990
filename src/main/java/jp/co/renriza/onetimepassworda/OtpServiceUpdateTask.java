/*
 * Sends OtpFragment's current token service settings to the server in a background task and
 * applies the result on the main thread. doInBackground builds a form from tokenInfo and POSTs it
 * to the RAS_URL resource. It returns whatever fragment.checkResult makes of the response, or the
 * exception that stopped the request, and a null return means success. onPostExecute then saves
 * and promotes the pending update token info and redraws the OTP view. Whatever the outcome, it
 * clears the fragment's refreshTask and re-enables the tabs.
 */
package jp.co.renriza.onetimepassworda;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import app.errors.OtpUtils;
import jp.co.renriza.onetimepassworda.common.OtpException;
import jp.co.renriza.onetimepassworda.result.BaseTask;
import jp.co.renriza.onetimepassworda.utils.AppSessionUtils;

public class OtpServiceUpdateTask extends BaseTask {
    final OtpFragment fragment;

    public OtpServiceUpdateTask(OtpFragment otpFragment) {
        super(otpFragment.tabActivity);
        this.fragment = otpFragment;
    }

    @Override
    protected Throwable doInBackground(Void... voidArr) {
        // These are declared outside the try so the finally block can close whatever was opened,
        // whichever path returns.
        HttpURLConnection httpURLConnection2 = null;
        InputStream inputStream2 = null;
        try {
            httpURLConnection2 = openConnection(new URL(this.fragment.getResources().getString(R.string.RAS_URL)));
            httpURLConnection2.setRequestMethod("POST");
            HashMap hashMap = new HashMap();
            try {
                this.fragment.getResources();
                String str = OtpUtils.tokyoTimestamp();
                // Name, inquiry text, phone number, mail address and web site URL are sent only as
                // OtpUtils.md5Hex of their UTF-8 bytes, and empty values are sent as empty
                // strings.
                hashMap.put("type", "14");
                hashMap.put("serviceid", String.valueOf(this.fragment.tokenInfo.getServiceId()));
                hashMap.put("pinmode", this.fragment.tokenInfo.getPinMode());
                hashMap.put("shortname", OtpUtils.md5Hex(this.fragment.tokenInfo.getName().getBytes("UTF-8")));
                hashMap.put("ctf", this.fragment.tokenInfo.getCtfFlg());
                hashMap.put("sync", this.fragment.tokenInfo.getResynchAuthFlg());
                if (!OtpUtils.isEmpty(this.fragment.tokenInfo.getSerialNumber())) {
                    // replaceFirst with the regex 0* strips leading zeros, so 000123 becomes 123.
                    // With no leading zero it matches the empty string and the serial is sent
                    // unchanged.
                    hashMap.put("serial", this.fragment.tokenInfo.getSerialNumber().replaceFirst("0*", ""));
                } else {
                    hashMap.put("serial", "");
                }
                // Each picture in the list fills the numbered keys picN, hashN, urlN and flagN,
                // counting from 1. A missing value becomes an empty string, or 0 for the flag.
                int size = this.fragment.tokenInfo.getPicList().size();
                for (int i = 0; i < size; i++) {
                    if (!OtpUtils.isEmpty(this.fragment.tokenInfo.getPicList().get(i).getFilename())) {
                        hashMap.put("pic" + (i + 1), this.fragment.tokenInfo.getPicList().get(i).getFilename());
                    } else {
                        hashMap.put("pic" + (i + 1), "");
                    }
                    if (this.fragment.tokenInfo.getPicList().get(i).getImageData() != null) {
                        hashMap.put("hash" + (i + 1), OtpUtils.md5Hex(this.fragment.tokenInfo.getPicList().get(i).getImageDataForBytes()));
                    } else {
                        hashMap.put("hash" + (i + 1), "");
                    }
                    if (!OtpUtils.isEmpty(this.fragment.tokenInfo.getPicList().get(i).getUrl())) {
                        hashMap.put("url" + (i + 1), this.fragment.tokenInfo.getPicList().get(i).getUrl());
                    } else {
                        hashMap.put("url" + (i + 1), "");
                    }
                    if (!OtpUtils.isEmpty(this.fragment.tokenInfo.getPicList().get(i).getOtpAddFlg())) {
                        hashMap.put("flag" + (i + 1), this.fragment.tokenInfo.getPicList().get(i).getOtpAddFlg());
                    } else {
                        hashMap.put("flag" + (i + 1), "0");
                    }
                }
                // Fill the remaining picture slots up to three with empty entries
                for (int i2 = size; i2 < 3; i2++) {
                    // Example: with two pictures only slot 3 is filled here; with three or more
                    // pictures this loop does not run.
                    hashMap.put("pic" + (i2 + 1), "");
                    hashMap.put("hash" + (i2 + 1), "");
                    hashMap.put("url" + (i2 + 1), "");
                    hashMap.put("flag" + (i2 + 1), "0");
                }
                hashMap.put("curtime", str);
                hashMap.put("authmode", this.fragment.tokenInfo.getProvideAuthMode());
                if (!OtpUtils.isEmpty(this.fragment.tokenInfo.getInquiryInfo().getInquiry())) {
                    hashMap.put("inquiry", OtpUtils.md5Hex(this.fragment.tokenInfo.getInquiryInfo().getInquiry().getBytes("UTF-8")));
                } else {
                    hashMap.put("inquiry", "");
                }
                if (!OtpUtils.isEmpty(this.fragment.tokenInfo.getInquiryInfo().getPhoneNumber())) {
                    hashMap.put("phonenumber", OtpUtils.md5Hex(this.fragment.tokenInfo.getInquiryInfo().getPhoneNumber().getBytes("UTF-8")));
                } else {
                    hashMap.put("phonenumber", "");
                }
                if (!OtpUtils.isEmpty(this.fragment.tokenInfo.getInquiryInfo().getMailAddress())) {
                    hashMap.put("mailaddress", OtpUtils.md5Hex(this.fragment.tokenInfo.getInquiryInfo().getMailAddress().getBytes("UTF-8")));
                } else {
                    hashMap.put("mailaddress", "");
                }
                if (!OtpUtils.isEmpty(this.fragment.tokenInfo.getInquiryInfo().getWebSiteUrl())) {
                    hashMap.put("websiteurl", OtpUtils.md5Hex(this.fragment.tokenInfo.getInquiryInfo().getWebSiteUrl().getBytes("UTF-8")));
                } else {
                    hashMap.put("websiteurl", "");
                }
            } catch (UnsupportedEncodingException e2) {
                // Encoding and digest failures return the exception without logging, so
                // onPostExecute gets a non-null result and skips saving.
                return e2;
            } catch (NoSuchAlgorithmException e3) {
                return e3;
            }
            int responseCode;
            try {
                OutputStream outputStream = httpURLConnection2.getOutputStream();
                // The form is written as a query string encoded in Shift-JIS on the connection's
                // output stream.
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "Shift-JIS"));
                bufferedWriter.write(AppSessionUtils.buildQueryString(hashMap));
                bufferedWriter.flush();
                bufferedWriter.close();
                outputStream.close();
                // getOutputStream has already opened the connection, so connect adds nothing, and
                // getResponseCode waits for the reply. For a status of 400 or above getInputStream
                // throws, and that IOException is returned instead of reaching checkResult.
                httpURLConnection2.connect();
                responseCode = httpURLConnection2.getResponseCode();
                inputStream2 = httpURLConnection2.getInputStream();
            } catch (IOException e6) {
                return e6;
            }
            // A cancellation noticed after the reply arrives returns a bare OtpException, so the
            // response is never processed.
            if (isCancelled()) {
                return new OtpException();
            }
            return this.fragment.checkResult(inputStream2, Integer.valueOf(responseCode));
        } catch (Exception e7) {
            // Any other exception, such as a runtime error from checkResult, is logged with the
            // fragment's resources and then returned.
            OtpUtils.logError("OTP\u753b\u9762\u3067\u306e\u30b5\u30fc\u30d3\u30b9\u60c5\u5831\u66f4\u65b0\u306e\u975e\u540c\u671f\u901a\u4fe1\u51e6\u7406\u4e2d\u306b\u60f3\u5b9a\u5916\u306e\u30a8\u30e9\u30fc\u767a\u751f", e7, this.fragment.getResources());
            return e7;
        } finally {
            // Release the response stream and the connection on every path
            if (inputStream2 != null) {
                try {
                    inputStream2.close();
                } catch (IOException e8) {
                }
            }
            if (httpURLConnection2 != null) {
                httpURLConnection2.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Throwable th) {
        super.onPostExecute(th);
        // Only a null result saves the pending update token info with no PIN and promotes it, and
        // then the OTP view is redrawn from rootView2.
        if (th == null) {
            try {
                AppSessionUtils.saveTokenWithPin(this.fragment.tabActivity.getAppObj().getUpdateTokenInfo(), (char[]) null);
                AppSessionUtils.promoteUpdateTokenInfo();
                this.fragment.settingOtpView(this.fragment.rootView2);
                // When authModeChanged is set, the TS tab is added and the flag is reset, so a
                // later successful update does not add the tab again.
                if (this.fragment.authModeChanged) {
                    this.fragment.tabActivity.addTsTab();
                    this.fragment.authModeChanged = false;
                }
            } catch (OtpException e) {
            }
        }
        // These lines run on success and failure alike. An OtpException thrown while saving skips
        // the remaining success steps but not this cleanup.
        this.fragment.refreshTask = null;
        this.fragment.checkClearMemoryDetail();
        this.fragment.tabActivity.setTabEnabled(true);
    }

    @Override
    protected void markRunning() {
        super.markRunning();
    }
}
