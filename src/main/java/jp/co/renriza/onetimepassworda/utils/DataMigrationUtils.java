/*
 * Holds helpers for a data migration step. doMigration opens the database, creates the two
 * biometrics tables, and saves one biometrics record for each loaded token, with an empty code
 * list and an empty PIN. The remaining helpers check picture-name fields, copy byte ranges, read
 * whole files, and list or recursively delete directories, while two native methods decrypt older
 * stored data.
 */
package jp.co.renriza.onetimepassworda.utils;

import app.errors.OtpUtils;

import support.text.format.util.MessageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.renriza.onetimepassworda.bean.BiometricsInfo;
import jp.co.renriza.onetimepassworda.bean.BiometricsUseInfo;
import jp.co.renriza.onetimepassworda.bean.TokenInfo;
import jp.co.renriza.onetimepassworda.common.InputValidator;
import jp.co.renriza.onetimepassworda.common.OtpException;

public class DataMigrationUtils {

	protected DataMigrationUtils() {
	}

	/**
	 * Width "NONE" passes only with an empty height and color "0". Otherwise an empty height
	 * requires color "0", and a non-empty height requires color to pass isZeroOrOneFlag, e.g.
	 * width "a", height "", color "1" gives false.
	 */
	private static boolean checkPictureInfo(String width, String height,
											String color) {
		boolean result = true;
		if ("NONE".equals(width)) {
			if (OtpUtils.isEmpty(height) && "0".equals(color)) {
				result = true;
			} else {
				result = false;
			}
		} else {
			if (OtpUtils.isEmpty(height)) {
				if (!"0".equals(color)) {
					result = false;
				}
			} else {
				result = InputValidator.isZeroOrOneFlag(color);
			}
		}
		return result;
	}

	/**
	 * Names must follow color_0.png, color_1.png, color_2.png: with color "red", width must be
	 * "red_0.png". Height and totalRegCnt may then both be "NONE"; otherwise height must be
	 * "red_1.png" and totalRegCnt "NONE" or "red_2.png". A width of "NONE" requires both others to
	 * be "NONE".
	 */
	private static boolean checkPictureInfosRelation(String color, String width,
													 String height, String totalRegCnt) {
		boolean result = true;
		if (!"NONE".equals(width)) {
			if (!String.format("%1$s_0.png", color).equals(width)) {
				result = false;
			} else {
				if (!("NONE".equals(height) && "NONE".equals(totalRegCnt))) {
					if (!String.format("%1$s_1.png", color).equals(height)) {
						result = false;
					} else {
						if (!("NONE".equals(totalRegCnt) || String.format("%1$s_2.png",
								color).equals(totalRegCnt))) {
							result = false;
						}
					}
				}
			}
		} else {
			if (!("NONE".equals(height) && "NONE".equals(totalRegCnt))) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Calls destroy on each token; a null list is ignored.
	 */
	private static void clearInfo(List<TokenInfo> list) {
		if (list != null) {
			for (TokenInfo i : list) {
				i.destroy();
			}
		}
	}

	/**
	 * Start may equal src.length, so a zero-length copy at the end is allowed, e.g. a 4-byte
	 * source with start 4 and length 0 returns an empty array.
	 */
	private static byte[] copyWithRange(byte[] src, int start, int length) {
		if (src == null) {
			throw new IllegalArgumentException();
		}
		if (length < 0) {
			throw new IllegalArgumentException();
		}
		int srcLength = src.length;
		if (start < 0 || start > srcLength) {
			throw new ArrayIndexOutOfBoundsException();
		}
		int end = length + start;
		if (end > srcLength) {
			throw new ArrayIndexOutOfBoundsException();
		}
		return Arrays.copyOfRange(src, start, end);
	}

	public static native byte[] decrypt(byte[] seed, byte[] initialCipherWeb, String oldEncryptDb);

	public static native byte[] decryptAppLockCode(byte[] seed, byte[] initialCipherDb, String appLockCodeEncrypted);

	/**
	 * Deletes children before their parent and returns true if the path does not exist; the first
	 * failed deletion stops the walk and returns false, leaving the remaining entries in place.
	 */
	public static boolean deleteDirectory(String targetDir) {
		if (OtpUtils.isEmpty(targetDir)) {
			throw new IllegalArgumentException();
		}

		File dir = new File(targetDir);
		if (!dir.exists()) {
			return true;
		}
		if (dir.isDirectory()) {
			String files[] = dir.list();
			if (files != null) {
				for (String file : files) {
					if (!deleteDirectory(MessageUtils.newBuilder(targetDir).append(File.separator)
							.append(file).toString())) {
						return false;
					}
				}
			}
		}
		return dir.delete();
	}

	public static boolean deleteMigrationData() {
		boolean result = true;
		return result;
	}

	public static int doMigration() {
		int result = 0;
		try {
			AppSessionUtils.openDatabase();
			AppSessionUtils.createBiometricsMethodInfoTable();
			AppSessionUtils.createBiometricsUseInfoTable();
			List<TokenInfo> tokenList = AppSessionUtils.loadTokenList();
			if (!tokenList.isEmpty()) {
				for (int i = 0; i < tokenList.size(); i++) {
					TokenInfo tokenInfo = tokenList.get(i);
					BiometricsInfo biometricsInfo = new BiometricsInfo();
					biometricsInfo.setTokenInfoId(tokenInfo.getId());
					biometricsInfo.setBiometricsCodeList(new ArrayList<>());
					// Reuses any existing use info, otherwise creates one; the PIN is set to empty
					// in both cases before saving.
					BiometricsUseInfo biometricsUseInfo = biometricsInfo
							.getBiometricsUseInfo();
					if (biometricsUseInfo == null) {
						biometricsUseInfo = new BiometricsUseInfo();
					}
					biometricsUseInfo.setPin("");
					biometricsInfo.setBiometricsUseInfo(biometricsUseInfo);
					AppSessionUtils.saveBiometricsInfo(biometricsInfo);
				}
			} else {
				// With no tokens nothing is saved and 1 is returned instead of 0.
				result = 1;
			}
		} catch (OtpException e) {
			throw e;
		}
		return result;
	}

	/**
	 * Reads the whole file through a read-only memory map into an array sized by casting the
	 * channel size to int. Close errors are swallowed, so they never replace the returned data or
	 * an earlier exception.
	 */
	private static byte[] getFileData(File file) throws IOException {
		FileInputStream accessor = null;
		FileChannel fc = null;
		try {
			accessor = new FileInputStream(file);
			fc = accessor.getChannel();
			MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
			byte[] data = new byte[(int) fc.size()];
			bb.get(data);
			return data;
		} finally {
			try {
				if (accessor != null) {
					accessor.close();
				}
				if (fc != null) {
					fc.close();
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Lists only the immediate subdirectories whose names match regex, or all of them when regex
	 * is empty, each as parent path, separator and name. A path that is not a readable directory
	 * makes listFiles return null, giving an empty list.
	 */
	private static ArrayList<String> searchDirectories(String targetDir,
													   String regex) {
		if (OtpUtils.isEmpty(targetDir)) {
			throw new IllegalArgumentException();
		}

		ArrayList<String> al = new ArrayList<String>();
		File f = new File(targetDir);
		File[] filesAndDirs = f.listFiles();
		if (filesAndDirs == null) {
			return al;
		} else {
			for (int i = 0; i < filesAndDirs.length; i++) {
				if (filesAndDirs[i].isDirectory()) {
					String dirName = filesAndDirs[i].getName();
					if (OtpUtils.isEmpty(regex)) {
						al.add(new StringBuilder().append(f.getPath()).append(File.separator)
								.append(dirName).toString());
					} else {
						if (dirName.matches(regex)) {
							al.add(new StringBuilder().append(f.getPath()).append(File.separator)
									.append(dirName).toString());
						}
					}
				}
			}
		}
		return al;
	}

	/**
	 * Lists files whose names match regex, or every file when it is empty. includeDirName only
	 * decides whether subdirectories are searched recursively, since every entry already carries
	 * its full directory path.
	 */
	private static ArrayList<String> searchFiles(String targetDir,
												 String regex, boolean includeDirName) {
		if (OtpUtils.isEmpty(targetDir)) {
			throw new IllegalArgumentException();
		}
		ArrayList<String> al = new ArrayList<String>();
		File f = new File(targetDir);
		File[] filesAndDirs = f.listFiles();
		if (filesAndDirs == null) {
			return al;
		} else {
			for (int i = 0; i < filesAndDirs.length; i++) {
				if (filesAndDirs[i].isDirectory()) {
					if (includeDirName) {
						al.addAll(searchFiles(filesAndDirs[i].getPath(), regex,
								includeDirName));
					}
				} else {
					String fileName = filesAndDirs[i].getName();
					if (OtpUtils.isEmpty(regex)) {
						al.add(new StringBuilder().append(f.getPath()).append(File.separator)
								.append(fileName).toString());
					} else {
						if (fileName.matches(regex)) {
							al.add(new StringBuilder().append(f.getPath()).append(File.separator)
									.append(fileName).toString());
						}
					}
				}
			}
		}
		return al;
	}
}
