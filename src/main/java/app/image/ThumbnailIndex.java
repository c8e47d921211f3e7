package app.image;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import app.metadata.ImageOrientation;

/**
 * An in-memory index from source paths to cached thumbnail files. Entries are dropped lazily on
 * lookup.
 */
public class ThumbnailIndex {

	private final AtomicLong invalidateTime;
	private final ConcurrentHashMap<String, IndexEntry> entries;

	public ThumbnailIndex() {
		this.invalidateTime = new AtomicLong(0);
		this.entries = new ConcurrentHashMap<>();
	}

	/* Get index entry for the path. Returns null if not found */
	public IndexEntry get(String path) {
		IndexEntry entry = this.entries.get(path);
		if (entry == null) {
			return null;
		}

		long currentTime = System.currentTimeMillis();
		long baseTime = this.invalidateTime.get();

		// entries are trusted for 10 minutes
		if (entry.accessTime < baseTime || entry.accessTime + 600000L < currentTime) {
			// check if the file has been modified
			File file = new File(path);
			long modifiedTime = file.lastModified();
			long fileSize = file.length();
			if (modifiedTime != entry.fileModified || fileSize != entry.fileLength) {
				this.entries.remove(path);
				return null;
			}
			// update access time
			entry.accessTime = currentTime;
		}
		// check thumbnail
		if (!new File(entry.cachePath).exists()) {
			this.entries.remove(path);
			return null;
		}
		return entry;
	}

	/* Put an entry for the path, returns the new entry */
	public IndexEntry put(String path, String cachePath) {
		long currentTime = System.currentTimeMillis();

		// Any earlier entry for the path is replaced. The stamp is read from the source at this
		// moment.
		IndexEntry entry = new IndexEntry();
		entry.cachePath = cachePath;
		entry.hash = ImageOrientation.getOrientation(path);
		entry.accessTime = currentTime;
		File file = new File(path);
		entry.fileModified = file.lastModified();
		entry.fileLength = file.length();

		this.entries.put(path, entry);
		return entry;
	}

	// Invalidate all entries
	public void invalidate() {
		this.invalidateTime.set(System.currentTimeMillis());
	}

	public static class IndexEntry {
		public String cachePath;
		public int hash;
		public long accessTime;
		public long fileModified;
		public long fileLength;
	}

}
