package codec.base64;

import static org.junit.Assert.assertArrayEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class Base64UtilTest {

	@Test
	public void decodesPaddedTextWithLineBreaksAsTheSdkReadsIt() {
		// One and two padding characters, and whitespace between quartets, as in a TDP or an sdtid certificate.
		assertArrayEquals("ab".getBytes(StandardCharsets.US_ASCII), Base64Util.decode("YWI="));
		assertArrayEquals("a".getBytes(StandardCharsets.US_ASCII), Base64Util.decode("YQ==".getBytes(StandardCharsets.US_ASCII)));
		// A CR LF pair, a space, a tab and a trailing newline are all skipped. None of them counts
		// toward a quartet.
		assertArrayEquals("hello world!".getBytes(StandardCharsets.US_ASCII), Base64Util.decode("aGVs\r\nbG8g d29y\tbGQh\n"));
	}
}
