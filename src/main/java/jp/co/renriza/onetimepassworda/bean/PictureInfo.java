/*
 * Serializable holder for a picture's file name, url, raw image bytes, flag string and token
 * record id. The bytes are set directly or read in full from a stream. getImageData decodes them
 * into an Android Bitmap on every call, so no decoded Bitmap is kept in the object.
 */
package jp.co.renriza.onetimepassworda.bean;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import jp.co.renriza.onetimepassworda.common.OtpException;

public class PictureInfo implements Serializable {
	
	private String filename;
	private String url;
	private byte[] imageDataForBytes;
	private String otpAddFlg;

	private Long tokenInfoId;

	/**
	 * @return filename
	 */
	public String getFilename() {
		return filename;
	}
	
	/**
	 * @return imageData
	 */
	public Bitmap getImageData() {
		// Throws NullPointerException if no bytes were set; BitmapFactory returns null when the
		// bytes are not a decodable image.
		Bitmap bm = BitmapFactory.decodeByteArray(imageDataForBytes, 0, imageDataForBytes.length);
		return bm;
	}
	
	/**
	 * @return imageDataForBytes
	 */
	public byte[] getImageDataForBytes() {
		return imageDataForBytes;
	}

	/**
	 * @return otpAddFlg
	 */
	public String getOtpAddFlg() {
		return otpAddFlg;
	}
	
	/**
	 * @return tokenInfoId
	 */
	public Long getTokenInfoId() {
		return tokenInfoId;
	}
	
	/**
	 * @return url
	 */
	public String getUrl() {
		return url;
	}
	
	/**
	 * @param filename セットする filename
	 */
	public void setFilename(String filename) {
		this.filename = filename;
	}
	
	/**
	 * @param imageDataForBytes セットする imageDataForBytes
	 */
	public void setImageDataForBytes(byte[] imageDataForBytes) {
		this.imageDataForBytes = imageDataForBytes;
	}

	/**
	 * @param inputStream 読み込む画像データのストリーム
	 */
	public void setImageDataFromStream(InputStream inputStream) throws OtpException {
		// A null stream leaves any earlier bytes unchanged and raises nothing.
		if (inputStream == null) {
			return;
		}
		
		ByteArrayOutputStream boutstream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int readLen;
		
		try
		{
			// Reads at most 1024 bytes per pass until read returns -1; a 2500-byte stream takes
			// passes of 1024, 1024 and 452.
			while ((readLen = inputStream.read(buffer, 0, buffer.length)) != -1) {
				boutstream.write(buffer, 0, readLen);
			}
			// The field changes only after the whole stream is read, so an IOException keeps the
			// earlier bytes.
			imageDataForBytes = boutstream.toByteArray();
		}
		// I/Oエラー
		catch (IOException e)
		{
			throw new OtpException(e);
		}
		finally
		{
			try
			{
				// The caller's stream is closed on every path, including after an IOException, and
				// close errors are ignored.
				inputStream.close();
				boutstream.close();
			}
			catch (IOException io)
			{
			}
		}
	}

	/**
	 * @param otpAddFlg セットする otpAddFlg
	 */
	public void setOtpAddFlg(String otpAddFlg) {
		this.otpAddFlg = otpAddFlg;
	}

	/**
	 * @param tokenInfoId セットする tokenInfoId
	 */
	public void setTokenInfoId(Long tokenInfoId) {
		this.tokenInfoId = tokenInfoId;
	}
	
	/**
	 * @param url セットする url
	 */
	public void setUrl(String url) {
		this.url = url;
	}
}
