package backend;

import com.rsa.securidlib.crypto.BlockBuilder;
import com.rsa.securidlib.crypto.TokenGenerator;
import com.rsa.securidlib.crypto.TokenSigner;
import com.rsa.securidlib.crypto.TreeType;
import com.rsa.securidlib.crypto.TreeVersion;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for the backend's transaction data payload (TDP) writer: the XML that
 * android.transaction.TransactionParser reads and checks for a signing token. The transaction
 * data is five tab-separated fields (transaction info, completion message, unused, manual-input
 * label, value to type), each non-empty one AES/ECB/PKCS5 + Base64 under tsInfoCipherKey as
 * CipherUtils.decryptTsInfo expects; it is encrypted (AES-CBC) under the token's LEVEL_2 time key
 * of KeyTime, and the package string is MACed with the LEVEL_3 key (BlockBuilder.signBlocks).
 */
public final class Tdp {

	private static final SecureRandom RANDOM = new SecureRandom();

	private Tdp() {
	}

	/** The transaction's five fields, encrypted for the app (kept on the transaction). */
	public static String[] fields(Store.Transaction tx, byte[] tsInfoKey) throws Exception {
		String[] plain = { tx.info, tx.message, null, tx.label, tx.confirm };
		String[] out = new String[5];
		Cipher ecb = Cipher.getInstance("AES/ECB/PKCS5Padding");
		ecb.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(tsInfoKey, "AES"));
		for (int i = 0; i < 5; i++) {
			out[i] = plain[i] == null || plain[i].isEmpty() ? ""
					: Base64.getEncoder().encodeToString(ecb.doFinal(plain[i].getBytes(StandardCharsets.UTF_8)));
		}
		return out;
	}

	/** The TDP XML for the transaction (fields must be set), keyed at the current second. */
	public static byte[] build(Store.Token t, Store.Transaction tx) throws Exception {
		String serial = TokenCodes.paddedSerial(t.serial);
		Date keyTime = new Date(System.currentTimeMillis() / 1000 * 1000);
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		String kt = f.format(keyTime);
		byte[] iv = new byte[16];
		RANDOM.nextBytes(iv);
		Cipher cbc = Cipher.getInstance("AES/CBC/PKCS5Padding");
		byte[] dataKey = new TokenGenerator(t.seed, serial, TreeType.TYPE_ONE).generate(keyTime, TreeVersion.LEVEL_2);
		cbc.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(dataKey, "AES"), new IvParameterSpec(iv));
		String data = Base64.getEncoder().encodeToString(
				cbc.doFinal(String.join("\t", tx.fields).getBytes(StandardCharsets.UTF_8)));
		String ivText = Base64.getEncoder().encodeToString(iv);
		String[][] elements = { { "p:KeyTime", kt }, { "p:InitializationVector", ivText }, { "p:PayloadName", tx.id },
				{ "p:SerialNumber", serial }, { "p:EncryptedTransactionData", data } };
		StringBuilder signed = new StringBuilder("p:TransactionPackage");
		StringBuilder xml = new StringBuilder();
		for (String[] e : elements) {
			signed.append(e[0]).append(e[1]).append(e[0]);
			xml.append('<').append(e[0]).append('>').append(e[1]).append("</").append(e[0]).append('>');
		}
		signed.append("p:TransactionPackage");
		byte[] mac = new BlockBuilder(serial, (String) null).signBlocks(blocks(signed.toString()),
				new TokenSigner(TokenCodes.record(t)).deriveKeyForDate(keyTime));
		if (tx.badMac) {
			mac[0] ^= 1;
		}
		return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><p:TransactionDataPayload xmlns:p=\"urn:transaction-data-payload\""
				+ " version=\"1.0\"><p:TransactionPackage>" + xml + "</p:TransactionPackage><p:MAC>"
				+ Base64.getEncoder().encodeToString(mac) + "</p:MAC></p:TransactionDataPayload>")
				.getBytes(StandardCharsets.UTF_8);
	}

	/** 16-byte blocks as TransactionParser pads the package string before MACing it. */
	private static Vector<byte[]> blocks(String signed) {
		byte[] in = signed.getBytes(StandardCharsets.UTF_8);
		Vector<byte[]> blocks = new Vector<byte[]>();
		for (int i = 0; i < in.length; i += 16) {
			int n = Math.min(16, in.length - i);
			byte[] b = new byte[16];
			Arrays.fill(b, (byte) (n < 16 ? 16 - n : 0));
			System.arraycopy(in, i, b, 0, n);
			blocks.add(b);
			if (in.length - i == 16) {
				blocks.add(new byte[16]);
			}
		}
		return blocks;
	}

	/** The data the app signs for the transaction (TsOkTask): field 0, a tab, field 4 with manual input. */
	public static byte[] signedData(Store.Transaction tx) {
		String s = tx.fields[0] + "\t" + (tx.fields[3].isEmpty() ? "" : tx.fields[4]);
		return s.getBytes(StandardCharsets.UTF_8);
	}
}
