package backend;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

/**
 * Stands in for the backend's web content the app opens: banner images (IMG_URL +
 * SERVICEID/Android/FILE; the file stubs/server/img/SERVICEID/FILE when it exists, else a small
 * PNG drawn here), the manual pages (MANUAL_URL_* = /manual/NAME.html), the privacy policy
 * (PRIVACY_POLICY_URL) and the store page (STORE_URL), as plain HTML.
 */
public final class StaticPages {

	private final Path dataDir;

	public StaticPages(Path dataDir) {
		this.dataDir = dataDir;
	}

	/** The banner image for /img/SERVICEID/Android/FILE, or null when the path is not one. */
	public byte[] image(String path) throws IOException {
		String[] part = path.split("/");
		if (part.length != 5 || !part[3].equals("Android") || !part[4].matches("[A-Za-z0-9_.-]+")
				|| !part[2].matches("[0-9]+")) {
			return null;
		}
		Path file = dataDir.resolve("img").resolve(part[2]).resolve(part[4]);
		if (Files.isRegularFile(file)) {
			return Files.readAllBytes(file);
		}
		BufferedImage img = new BufferedImage(96, 24, BufferedImage.TYPE_INT_RGB);
		Color color = new Color((part[2] + part[4]).hashCode() & 0xffffff);
		for (int x = 0; x < img.getWidth(); x++) {
			for (int y = 0; y < img.getHeight(); y++) {
				img.setRGB(x, y, color.getRGB());
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** An HTML page for /manual/NAME.html, /privacy_policy.html or /store, or null. */
	public byte[] page(String path) {
		String title;
		if (path.matches("/manual/[A-Z0-9]+\\.html")) {
			title = "Manual " + path.substring(8, path.length() - 5);
		} else if (path.equals("/privacy_policy.html")) {
			title = "Privacy policy";
		} else if (path.equals("/store")) {
			title = "Store";
		} else {
			return null;
		}
		return ("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + title + "</title></head><body><h1>"
				+ title + "</h1></body></html>").getBytes(StandardCharsets.UTF_8);
	}
}
