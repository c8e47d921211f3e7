/*
 * Wraps a caller's output stream in a ZipOutputStream that exists only after begin or the first
 * added entry. Entries go through addStream, with addFile supplying a file's name and modification
 * time. Stored entries are buffered whole in memory to compute their CRC, while deflated entries
 * are streamed. One read buffer is shared by all reads. close either finishes the archive or, if
 * none was opened, just closes the stream.
 */
package app.archive;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes a ZIP archive to a stream (ZIP tool, layer project files). begin opens the archive with
 * the charset used for entry names and the comment; each entry is added with its own compression
 * level: -1 default, 0 stored, 1..9 deflate levels. close finishes the archive and closes the
 * stream.
 */
public class ArchiveWriter {

    private final OutputStream output;
    private ZipOutputStream zip;
    /**
     * Reused by addStream and readAll, so calls on one instance must not overlap.
     */
    private final byte[] buffer = new byte[64 * 1024];

    public ArchiveWriter(OutputStream output) {
        this.output = output;
    }

    public void begin(String comment, String charset) throws IOException {
        Charset cs;
        try {
            // A null or empty name means UTF-8, and an unknown name surfaces as IOException, the
            // only checked exception callers handle here.
            cs = (charset == null || charset.isEmpty()) ? Charset.forName("UTF-8") : Charset.forName(charset);
        } catch (Exception ex) {
            throw new IOException("unsupported charset: " + charset, ex);
        }
        zip = new ZipOutputStream(output, cs);
        if (comment != null && !comment.isEmpty()) {
            zip.setComment(comment);
        }
    }

    public void addStream(InputStream input, String name, Date date, int level) throws IOException {
        if (zip == null) {
            // An entry added before begin opens the archive with UTF-8 and no comment.
            begin(null, null);
        }
        long time = (date != null ? date.getTime() : System.currentTimeMillis());
        if (level == 0) {
            // Stored entries need size and CRC before the data, so the data is read first.
            byte[] data = readAll(input);
            CRC32 crc = new CRC32();
            crc.update(data, 0, data.length);
            ZipEntry entry = new ZipEntry(name);
            entry.setTime(time);
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(data.length);
            // Stored data is not compressed, so both sizes equal the byte count, e.g. 1000 and
            // 1000.
            entry.setCompressedSize(data.length);
            entry.setCrc(crc.getValue());
            zip.putNextEntry(entry);
            zip.write(data, 0, data.length);
        } else {
            ZipEntry entry = new ZipEntry(name);
            entry.setTime(time);
            entry.setMethod(ZipEntry.DEFLATED);
            // setLevel affects the entry about to start, so it is set per entry; a level like 12
            // or -2 falls back to the default.
            zip.setLevel(level < 0 || level > 9 ? Deflater.DEFAULT_COMPRESSION : level);
            zip.putNextEntry(entry);
            int n;
            while ((n = input.read(buffer)) > 0) {
                zip.write(buffer, 0, n);
            }
        }
        zip.closeEntry();
    }

    public void addFile(File file, int level) throws IOException {
        InputStream input = new BufferedInputStream(new FileInputStream(file));
        try {
            addStream(input, file.getName(), new Date(file.lastModified()), level);
        } finally {
            input.close();
        }
    }

    public void close() throws IOException {
        if (zip != null) {
            ZipOutputStream z = zip;
            // Clearing zip first means a repeated close takes the else branch and closes the raw
            // stream directly.
            zip = null;
            z.close();
        } else {
            // With no archive ever opened, no ZIP structure is written; the stream is only closed.
            output.close();
        }
    }

    private byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int n;
        while ((n = input.read(buffer)) > 0) {
            bos.write(buffer, 0, n);
        }
        return bos.toByteArray();
    }
}
