package lib.file;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.log.LogHelper;
import lib.exception.LException;

/**
 * FileUtils implementation using {@link android.system.Os}.
 * 
 */
public class FileUtils {
	
	/**
	 * Delete a filesystem object.
	 * 
	 * @param file the file path
	 * @throws LException
	 */
	public static void delete2(String file) throws LException {
	    // rename the file first
	    String pendingPath =  file+".delete."+System.currentTimeMillis();
	    // The object is deleted under a timestamped name derived from the original path.
	    try {
	    	rename(file, pendingPath);
	    } catch(LException ex) {
	        // A failed rename is not reported. Deletion is attempted on the original path instead.
	        pendingPath = file;
	    }
		
		File f = new File(pendingPath);
		// File.delete fails on non-empty directories. If the rename succeeded, the object is then
		// renamed back to the original path, and the error names the original path with code
		// -10000.
		if(!f.delete()) {
			if(!pendingPath.equals(file)) {
				try {
					rename(pendingPath, file);
				} catch(LException ex) {
					LogHelper.info(FileUtils.class, "restore " + file + " failed");
				}
			}
			throw new LException("delete", file, -10000);
		}
	}
	
	/**
	 * Delete a filesystem object.
	 * 
	 * @param file the file
	 * @throws LException
	 */
	public static void delete3(File file) throws LException {
		delete2(file.getAbsolutePath());
	}
	
	/**
	 * Make a new directory.
	 * 
	 * @param path
	 * @throws LException
	 */
	public static void mkdir(String path) throws LException {
		if(path == null) throw new LException("mkdir", null, Errno.EINVAL);
		// Any existing path, file or directory, is reported as EEXIST.
		if(new File(path).exists()) throw new LException("mkdir", path, Errno.EEXIST);
		try {
		    // Mode rwxr-xr-x, further reduced by the process umask.
		    Os.mkdir(path, OsConstants.S_IRWXU | OsConstants.S_IRWXG | OsConstants.S_IROTH | OsConstants.S_IXOTH);
			return;
		} catch(ErrnoException ex) {
			// Failed.
			throw new LException("mkdir", path, ex.errno);
			
		} catch(Exception ex) {
			throw new LException(ex);
		}
	}
	
	/**
	 * Copy file to new one.
	 * 
	 * @param fromPath - the source file path
	 * @param toPath - the destination file path
	 * @throws LException
	 */
	public static void copyFile(String fromPath, String toPath) throws LException {

		File from = new File(fromPath);
		File to = new File(toPath);

		InputStream in = null;
		OutputStream out = null;
		LException error = null;
		try {
			in = new FileInputStream(from);

			try {
				// The result is only logged. FileOutputStream below creates or truncates the file
				// either way.
				boolean result = to.createNewFile();
				LogHelper.info(FileUtils.class, "create " + toPath + " : " + result);
			} catch (IOException e) {
				e.printStackTrace();
			}
			out = new FileOutputStream(to);

			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf, 0, buf.length)) != -1) {
				out.write(buf, 0, len); // write to the output file
			}
			// Closing inside the try turns write-back failures into an LException. The second
			// close in finally has no further effect.
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			error = new LException(e);
		} catch (IOException e) {
			e.printStackTrace();
			error = new LException(e);
		} finally {
			try {
				// close streams
				if(in != null) in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				// close streams
				if(out != null) out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Thrown only after both streams have been closed.
			if(error != null) throw error;
		}
	}
	

	
	/**
	 * Make a new directory. Include all missing parent directories.
	 * 
	 * @param dir
	 * @throws LException
	 */
	public static void mkdirs(File dir) throws LException {
		if(dir == null) throw new LException("mkdirs", null, Errno.EINVAL);
		// An existing directory gives EEXIST and an existing non-directory gives ENOTDIR, so
		// callers can tell them apart.
		if(dir.exists()) throw new LException("mkdirs", dir.getAbsolutePath(), dir.isDirectory() ? Errno.EEXIST : Errno.ENOTDIR);
		String path = dir.getAbsolutePath();
		try {
			mkdir(path);
		} catch(LException ex) {
			// Only a missing parent (ENOENT) triggers creating the ancestors. Other errno values
			// propagate.
			if(!ex.matchesCode(Errno.ENOENT)) {
				// cannot mkdir
				throw ex;
			}
			// failed. mkdir parents.
			File parent = dir.getParentFile();
			if(parent == null) {
				throw ex;
			}
			try {
				mkdirs(parent);
			} catch(LException parentEx) {
				// The recursion reports EEXIST only for an existing directory, so a parent that is
				// a plain file still fails here.
				if(!parentEx.matchesCode(Errno.EEXIST)) {
					// cannot mkdir the parent
					throw parentEx;
				}
				// already made.
			}
			
			// make this dirs
			mkdir(path);
		}
	}
	
	/**
	 * Rename <i>from</i> to <i>to</i>.
	 * 
	 * @param from - the source file
	 * @param to - the destination file
	 * @throws LException
	 */
	public static void rename(String from, String to) throws LException {
		if(from == null || to == null) {
			throw new LException("rename", null, Errno.EINVAL);
		}
		try {
			Os.rename(from, to);
			return;
		} catch(ErrnoException ex) {
			// Failed.
			throw new LException("rename", from, ex.errno);
		} catch(Exception ex) {
			throw new LException(ex);
		}
	}
	
	/**
	 * Read string from input stream.
	 * 
	 * @param is
	 * @return string
	 * @throws LException
	 */
	public static String readString(InputStream is) throws LException {
		ByteArrayOutputStream bos = null;
		try {
			bos = new ByteArrayOutputStream();
			
            byte[] buf = new byte[1024];
            int len;
            while ((len = is.read(buf, 0, buf.length)) != -1) {
            	bos.write(buf, 0, len); // write to the buffer
            }
			// Bytes are decoded with the platform default charset.
			return bos.toString();
		} catch (Exception ex) {
			throw new LException(ex);
		} finally {
			try {
				if(bos != null) bos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Copy file to output stream.
	 * 
	 * @param fromPath - the source file path
	 * @throws LException
	 */
	public static void copyFileTo(String fromPath, OutputStream out) throws LException {

		// The caller owns out, which is left open. Only the input file is closed.
		File f = new File(fromPath);
		InputStream in = null;
		try {
			in = new FileInputStream(f);

			byte[] buf = new byte[1024];
			int len;
			while((len = in.read(buf, 0, buf.length)) != -1) {
				out.write(buf, 0, len); // write to the output stream
			}
		} catch(FileNotFoundException ex) {
			ex.printStackTrace();
			throw new LException(ex);
		} catch(IOException ex) {
			ex.printStackTrace();
			throw new LException(ex);
		} finally {
			try {
				// close streams
				if(in != null) in.close();
			} catch(IOException ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Read bytes from input stream.
	 * 
	 * @param is
	 * @return data
	 * @throws LException
	 */
	public static byte[] readBytes(InputStream is) throws LException {
		ByteArrayOutputStream bos = null;
		try {
			bos = new ByteArrayOutputStream();
			
            byte[] buf = new byte[1024];
            int len;
            while ((len = is.read(buf, 0, buf.length)) != -1) {
            	bos.write(buf, 0, len); // write to the buffer
            }
			// An empty stream yields a zero-length array.
			return bos.toByteArray();
		} catch (Exception ex) {
			throw new LException(ex);
		} finally {
			try {
				if(bos != null) bos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
