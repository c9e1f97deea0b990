package backend;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;
import java.util.Properties;

/**
 * Stands in for the keys the real backend shares with the app's native library: it reads them
 * from stubs/native/keys.properties (name=hex), the one place the native stand-in also takes them
 * from.
 */
public final class StandInKeys {

	private StandInKeys() {
	}

	/** The key of the given name (initParamCipherKey, tsInfoCipherKey) from the keys file. */
	public static byte[] read(Path keysFile, String name) throws IOException {
		Properties p = new Properties();
		try (Reader r = Files.newBufferedReader(keysFile, StandardCharsets.UTF_8)) {
			p.load(r);
		}
		String hex = p.getProperty(name);
		if (hex == null) {
			throw new IOException(name + " missing in " + keysFile);
		}
		return HexFormat.of().parseHex(hex.trim());
	}
}
