package app.metadata;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;

import app.log.LogHelper;
import lib.image.bitmap.LBitmapCodec;
import lib.image.bitmap.LBitmapCodec.ImageFormat;

/**
 * Reads image orientation directly from image files without
 * constructing Bitmap objects. Supports JPEG, TIFF, WebP and ISO BMFF
 * formats.
 */
public class ImageOrientation {

	/**
	 * Get the EXIF orientation of a content URI image.
	 * 
	 * @param context The context to get the content resolver from
	 * @param uri     The URI of the image
	 * @return The EXIF orientation value (1-8), or 0 on error
	 */
	public static int getOrientation(Context context, Uri uri) {
		BufferedInputStream input = null;
		// The 1024-byte buffer serves the format check and header reads. Any failure, including
		// running out of memory, yields 0 instead of an exception.
		try {
			ContentResolver contentResolver = context.getContentResolver();
			input = new BufferedInputStream(contentResolver.openInputStream(uri), 1024);

			return readOrientation(input, context, uri, null);
		} catch (Exception | OutOfMemoryError e) {
			e.printStackTrace();
			return 0;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Get the EXIF orientation of a file path image.
	 * 
	 * @param imagePath The file path of the image
	 * @return The EXIF orientation value (1-8), or 0 on error
	 */
	public static int getOrientation(String imagePath) {
		BufferedInputStream input = null;
		try {
			input = new BufferedInputStream(new FileInputStream(imagePath), 1024);

			return readOrientation(input, null, null, imagePath);
		} catch (Exception | OutOfMemoryError e) {
			e.printStackTrace();
			return 0;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Dispatches on the detected container and returns 0 for other formats or when no EXIF block
	 * is found. The JPEG and TIFF readers check the signature themselves, so detection has to
	 * leave the stream at its first byte.
	 */
	private static int readOrientation(BufferedInputStream stream, Context context, Uri imageUri, String path)
			throws IOException {
		ImageFormat format = LBitmapCodec.detectFormat(stream);

		if (format == ImageFormat.JPEG) {
			return readJpegOrientation(new EndianReader(stream));
		}
		if (format == ImageFormat.TIFF) {
			return readTiffOrientation(new EndianReader(stream));
		}
		if (format == ImageFormat.WEBP) {
			WebpMetadataReader webpReader = new WebpMetadataReader();
			webpReader.readMetadata(stream, MetadataScanner.FLAG_EXIF);
			byte[][] metadata = { null, null, null };
			webpReader.drainMetadata(metadata);
			// Slot 0 receives the EXIF block. A block of 8 bytes or less cannot hold a TIFF header
			// plus an entry count.
			if (metadata[0] != null && metadata[0].length > 8) {
				return parseExifOrientation(metadata[0]);
			}
		} else if (format == ImageFormat.BMFF) {
			Mp4MetadataExtractor bmffReader = new Mp4MetadataExtractor();
			bmffReader.parse(stream, MetadataScanner.FLAG_EXIF);
			byte[][] metadata = { null, null, null };
			// EXIF bytes are extracted by URI when one was given, else by path. With neither, slot
			// 0 stays null and the result is 0.
			if (context != null && imageUri != null) {
				bmffReader.extractFromUri(context, imageUri, metadata);
			} else if (path != null) {
				bmffReader.extractFromPath(path, metadata);
			}
			if (metadata[0] != null && metadata[0].length > 8) {
				return parseExifOrientation(metadata[0]);
			}
		}
		return 0;
	}

	/**
	 * Parses an EXIF block that starts directly at the TIFF header: byte order mark, then the IFD0
	 * offset at bytes 4 to 7. Returns the Orientation value from IFD0, or 0.
	 */
	private static int parseExifOrientation(byte[] exifData) {
		int length = exifData.length;
		if (length <= 8) {
			return 0;
		}
		final boolean littleEndian;
		if (exifData[0] == 'I' && exifData[1] == 'I') {
			littleEndian = true;
		} else if (exifData[0] == 'M' && exifData[1] == 'M') {
			littleEndian = false;
		} else {
			LogHelper.error(ImageOrientation.class, "Invalid byte order");
			return 0;
		}
		// The +2 makes the range check cover the 2-byte entry count. IFD0 must start at 8 or
		// later, and its count must end within the array. A 4-byte offset with the top bit set
		// reads as negative and is rejected here too.
		int offset = readBytesAsInt(exifData, 4, 4, littleEndian) + 2;
		if (offset < 10 || offset > length) {
			LogHelper.error(ImageOrientation.class, "Invalid offset");
			return 0;
		}
		offset -= 2;
		// bytes left after the entry count
		length -= offset + 2;
		int tagCount = readBytesAsInt(exifData, offset, 2, littleEndian);
		offset += 2;
		// Each entry is 12 bytes. The loop stops at the declared count or when a whole entry no
		// longer fits, so an oversized count never reads past the array. Example: a 30-byte block
		// with IFD0 at 8 leaves 20 bytes, room for one entry.
		while (tagCount > 0 && length >= 12) {
			int tag = readBytesAsInt(exifData, offset, 2, littleEndian);
			// Tag 274 is the Orientation entry. Its SHORT value sits in the first two bytes of the
			// value field, at entry offset 8.
			if (tag == 274) {
				return readBytesAsInt(exifData, offset + 8, 2, littleEndian);
			}
			offset += 12;
			length -= 12;
			tagCount--;
		}
		return 0;
	}

	/**
	 * Walks marker segments after the start-of-image marker until the APP1 segment carrying EXIF,
	 * then reads the TIFF data inside it. Start of scan or end of image ends the search with 0.
	 */
	private static int readJpegOrientation(EndianReader reader) throws IOException {
		byte[] buffer = new byte[8];
		reader.readFully(buffer, 0, 2);
		int marker = (buffer[0] & 0xFF);
		int next = (buffer[1] & 0xFF);
		if (marker != 0xFF || next != 0xD8) {
			return 0;
		}
		int segmentLength = 0;
		while (true) {
			reader.readFully(buffer, 0, 2);
			int data = (buffer[0] & 0xFF);
			if (data != 0xFF) {
				return 0;
			}
			data = (buffer[1] & 0xFF);
			// Fill bytes are read one at a time until the marker byte. A repeated start marker
			// and marker 0x01 have no length field, so the next marker follows at once.
			while (data == 0xFF) {
				reader.readFully(buffer, 1, 1);
				data = (buffer[1] & 0xFF);
			}
			if (data == 0xD8 || data == 1) {
				continue;
			}
			if (data == 0xD9 || data == 0xDA) {
				return 0;
			}
			int segmentId = data;
			reader.readFully(buffer, 0, 2);
			// The big-endian length counts its own two bytes, so anything below 2 is corrupt.
			segmentLength = readBytesAsInt(buffer, 0, 2, false);

			if (segmentLength < 2) {
				LogHelper.error(ImageOrientation.class, "Invalid length");
				return 0;
			}
			segmentLength -= 2;
			// On break, segmentLength is the byte count after the 6-byte identifier, i.e. the TIFF
			// data size. A non-matching APP1 has its remaining bytes skipped like any other
			// segment.
			if (segmentId == 0xE1 && segmentLength >= 6) {
				reader.readFully(buffer, 0, 6);
				segmentLength -= 6;
				int tag = readBytesAsInt(buffer, 0, 4, false);
				int zero = readBytesAsInt(buffer, 4, 2, false);
				if (tag == 0x45786966 && zero == 0) {
					break;
				}
			}
			if (segmentLength > 0) {
				reader.skipFully(segmentLength);
			}
		}
		// The TIFF data must exceed its 8-byte header to hold any entry.
		if (segmentLength <= 8) {
			return 0;
		}
		int tiffOffset = (int) reader.getPosition();
		// The limit is an absolute position: the current position plus the remaining segment
		// bytes.
		reader.setLimit(tiffOffset + segmentLength);
		return readTiffOrientation(reader);
	}

	/**
	 * Reads IFD0 from a stream positioned at the TIFF header. Offsets count from the header start,
	 * and 8 header bytes are consumed before the skip, hence offset - 8. The 2 bytes after the
	 * byte order mark are not checked.
	 */
	private static int readTiffOrientation(EndianReader reader) throws IOException {
		byte[] buffer = new byte[12];
		reader.readFully(buffer, 0, 4);
		final boolean littleEndian;
		if (buffer[0] == 'I' && buffer[1] == 'I') {
			littleEndian = true;
		} else if (buffer[0] == 'M' && buffer[1] == 'M') {
			littleEndian = false;
		} else {
			LogHelper.error(ImageOrientation.class, "Invalid byte order");
			return 0;
		}
		reader.readFully(buffer, 0, 4);
		int offset = readBytesAsInt(buffer, 0, 4, littleEndian);
		// An offset under 8 would point back into the header already read.
		if (offset < 8) {
			LogHelper.error(ImageOrientation.class, "Invalid offset");
			return 0;
		}
		if (offset > 8) {
			reader.skipFully(offset - 8);
		}
		reader.readFully(buffer, 0, 2);
		int tagCount = readBytesAsInt(buffer, 0, 2, littleEndian);
		while (tagCount-- > 0) {
			reader.readFully(buffer, 0, 12);
			int tag = readBytesAsInt(buffer, 0, 2, littleEndian);
			if (tag == 274) {
				return readBytesAsInt(buffer, 8, 2, littleEndian);
			}
		}
		return 0;
	}

	/**
	 * Reads a 16-bit or 32-bit value from a byte array with the specified byte
	 * order.
	 *
	 * @param buffer      The byte array to read from
	 * @param offset      The starting offset in the array
	 * @param byteCount   Number of bytes to read (2 or 4)
	 * @param littleEndian True for little-endian, false for big-endian
	 * @return The integer value
	 */
	private static int readBytesAsInt(byte[] buffer, int offset, int byteCount, boolean littleEndian) {
		// Example: bytes 08 00 give 8 little-endian and 2048 big-endian. Four bytes with the high
		// bit set come out negative.
		int value = 0;

		if (littleEndian) {
			// Little-endian: LSB first
			for (int i = byteCount - 1; i >= 0; i--) {
				value = (value << 8) | (buffer[offset + i] & 0xFF);
			}
		} else {
			// Big-endian: MSB first
			for (int i = 0; i < byteCount; i++) {
				value = (value << 8) | (buffer[offset + i] & 0xFF);
			}
		}

		return value;
	}

	/**
	 * Converts EXIF orientation to rotation angle in degrees.
	 *
	 * @param orientation EXIF orientation value (1-8)
	 * @return Rotation angle in degrees (0, 90, 180, or 270)
	 */
	public static int orientationToDegrees(int orientation) {
		// Every value outside 3 to 8 maps to 0. This includes 0 from a failed read and the
		// mirror-only 2.
		switch (orientation) {
		case 1:
		default:
			return 0;
		case 3: // 180 rotation
		case 4: // 180 rotation + horizontal flip
			return 180;
		case 6: // 90 CW rotation
		case 5: // 90 CW rotation + horizontal flip
			return 90;
		case 8: // 270 CW rotation (90 CCW)
		case 7: // 270 CW rotation (90 CCW) + horizontal flip
			return 270;
		}
	}

	/**
	 * Returns true if the orientation involves a horizontal flip.
	 *
	 * @param orientation EXIF orientation value (1-8)
	 * @return True if flip is involved
	 */
	public static boolean isMirrored(int orientation) {
		switch (orientation) {
		case 2: // horizontal flip
		case 4: // horizontal flip + 180 rotation
		case 5: // horizontal flip + 90 CW rotation
		case 7: // horizontal flip + 90 CCW rotation
			return true;
		default:
			return false;
		}
	}

	/**
	 * Returns true if the orientation swaps width and height.
	 *
	 * @param orientation EXIF orientation value (1-8)
	 * @return True if dimensions are swapped
	 */
	public static boolean isTransposed(int orientation) {
		// Orientations 5, 6, 7, 8 involve 90 or 270 degree rotation
		return orientation >= 5 && orientation <= 8;
	}

	/**
	 * Returns true if the orientation value indicates a non-default orientation.
	 *
	 * @param orientation EXIF orientation value (1-8)
	 * @return True if orientation requires correction
	 */
	public static boolean hasNonDefaultOrientation(int orientation) {
		// 0 from a failed read and 1 both count as needing no correction.
		return orientation >= 2 && orientation <= 8;
	}
}
