package biz.rallerio.newsfeed.net;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Stores the feeds read, one file a URL, so they can be read while offline.
 * Nothing is stored or found while the cache is inactive.
 */
public class MyFileCache {

	private final File rootDir;

	/**
	 * Volatile, because setActive and store or load may run on different threads.
	 */
	private volatile boolean active;

	public MyFileCache(File rootDir) throws IOException {
		this.rootDir = rootDir;
		// An existing folder is kept. mkdirs fails where a file already has that name or the
		// parent cannot be made.
		if (!rootDir.isDirectory() && !rootDir.mkdirs()) {
			throw new IOException("Cannot create the cache folder " + rootDir);
		}
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * Deletes every stored feed.
	 */
	public void clearAll() {
		File[] files = rootDir.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				// Deletes only files directly in the folder, and ignores a failed delete.
				files[i].delete();
			}
		}
	}

	public void store(String url, byte[] data) throws IOException {
		if (active) {
			Files.write(getFile(url).toPath(), data);
		}
	}

	/**
	 * @return the stored bytes of the URL, or null when none are stored or the
	 *         cache is inactive
	 */
	public byte[] load(String url) throws IOException {
		File file = getFile(url);
		// Checked before reading, so stored files stay on disk but are not found while the cache
		// is inactive.
		if (!active || !file.isFile()) {
			return null;
		}
		return Files.readAllBytes(file.toPath());
	}

	/**
	 * The file name is a hash of the URL, since a URL holds characters that a
	 * file name cannot.
	 */
	private File getFile(String url) {
		try {
			// SHA-256 gives 32 bytes, which is 64 hex digits, so with ".xml" every file name has
			// 68 characters.
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(url.getBytes(StandardCharsets.UTF_8));
			return new File(rootDir, HexFormat.of().formatHex(hash) + ".xml");
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-256, so this catch is not expected to run.
			throw new IllegalStateException(e);
		}
	}
}
