package lib.file;

import android.system.OsConstants;
import android.util.SparseArray;

/**
 * This is not a complete errno list.
 * 
 */
public final class Errno {
	/**
	 * Values come from OsConstants, so they match the running platform's numbering rather than
	 * fixed literals.
	 */
	public static final int EPERM = OsConstants.EPERM; /* Operation not permitted */
	public static final int ENOENT = OsConstants.ENOENT; /* No such file or directory */
	public static final int ESRCH = OsConstants.ESRCH; /* No such process */
	public static final int EINTR = OsConstants.EINTR; /* Interrupted system call */
	public static final int EIO = OsConstants.EIO; /* I/O error */
	public static final int ENXIO = OsConstants.ENXIO; /* No such device or address */
	public static final int E2BIG = OsConstants.E2BIG; /* Argument list too long */
	public static final int ENOEXEC = OsConstants.ENOEXEC; /* Exec format error */
	public static final int EBADF = OsConstants.EBADF; /* Bad file number */
	public static final int ECHILD = OsConstants.ECHILD; /* No child processes */
	public static final int EAGAIN = OsConstants.EAGAIN; /* Try again */
	public static final int ENOMEM = OsConstants.ENOMEM; /* Out of memory */
	public static final int EACCES = OsConstants.EACCES; /* Permission denied */
	public static final int EFAULT = OsConstants.EFAULT; /* Bad address */
	public static final int EBUSY = OsConstants.EBUSY; /* Device or resource busy */
	public static final int EEXIST = OsConstants.EEXIST; /* File exists */
	public static final int EXDEV = OsConstants.EXDEV; /* Cross-device link */
	public static final int ENODEV = OsConstants.ENODEV; /* No such device */
	public static final int ENOTDIR = OsConstants.ENOTDIR; /* Not a directory */
	public static final int EISDIR = OsConstants.EISDIR; /* Is a directory */
	public static final int EINVAL = OsConstants.EINVAL; /* Invalid argument */
	public static final int ENFILE = OsConstants.ENFILE; /* File table overflow */
	public static final int EMFILE = OsConstants.EMFILE; /* Too many open files */
	public static final int ENOTTY = OsConstants.ENOTTY; /* Not a typewriter */
	public static final int ETXTBSY = OsConstants.ETXTBSY; /* Text file busy */
	public static final int EFBIG = OsConstants.EFBIG; /* File too large */
	public static final int ENOSPC = OsConstants.ENOSPC; /* No space left on device */
	public static final int ESPIPE = OsConstants.ESPIPE; /* Illegal seek */
	public static final int EROFS = OsConstants.EROFS; /* Read-only file system */
	public static final int EMLINK = OsConstants.EMLINK; /* Too many links */
	public static final int EPIPE = OsConstants.EPIPE; /* Broken pipe */
	public static final int EDOM = OsConstants.EDOM; /* Math argument out of domain of func */
	public static final int ERANGE = OsConstants.ERANGE; /* Math result not representable */
	
	/**
	 * Keyed by errno value. SparseArray keeps keys sorted, so iteration is in ascending numeric
	 * order, not declaration order.
	 */
	private static SparseArray<ErrnoEntry> errnoTable = new SparseArray<>();
	static {
		// A later put with an equal value would replace the earlier entry.
		errnoTable.put(EPERM, new ErrnoEntry("EPERM", "Operation not permitted"));
		errnoTable.put(ENOENT, new ErrnoEntry("ENOENT", "No such file or directory"));
		errnoTable.put(ESRCH, new ErrnoEntry("ESRCH", "No such process"));
		errnoTable.put(EINTR, new ErrnoEntry("EINTR", "Interrupted system call"));
		errnoTable.put(EIO, new ErrnoEntry("EIO", "I/O error"));
		errnoTable.put(ENXIO, new ErrnoEntry("ENXIO", "No such device or address"));
		errnoTable.put(E2BIG, new ErrnoEntry("E2BIG", "Argument list too long"));
		errnoTable.put(ENOEXEC, new ErrnoEntry("ENOEXEC", "Exec format error"));
		errnoTable.put(EBADF, new ErrnoEntry("EBADF", "Bad file number"));
		errnoTable.put(ECHILD, new ErrnoEntry("ECHILD", "No child processes"));
		errnoTable.put(EAGAIN, new ErrnoEntry("EAGAIN", "Try again"));
		errnoTable.put(ENOMEM, new ErrnoEntry("ENOMEM", "Out of memory"));
		errnoTable.put(EACCES, new ErrnoEntry("EACCES", "Permission denied"));
		errnoTable.put(EFAULT, new ErrnoEntry("EFAULT", "Bad address"));
		errnoTable.put(EBUSY, new ErrnoEntry("EBUSY", "Device or resource busy"));
		errnoTable.put(EEXIST, new ErrnoEntry("EEXIST", "File exists"));
		errnoTable.put(EXDEV, new ErrnoEntry("EXDEV", "Cross-device link"));
		errnoTable.put(ENODEV, new ErrnoEntry("ENODEV", "No such device"));
		errnoTable.put(ENOTDIR, new ErrnoEntry("ENOTDIR", "Not a directory"));
		errnoTable.put(EISDIR, new ErrnoEntry("EISDIR", "Is a directory"));
		errnoTable.put(EINVAL, new ErrnoEntry("EINVAL", "Invalid argument"));
		errnoTable.put(ENFILE, new ErrnoEntry("ENFILE", "File table overflow"));
		errnoTable.put(EMFILE, new ErrnoEntry("EMFILE", "Too many open files"));
		errnoTable.put(ENOTTY, new ErrnoEntry("ENOTTY", "Not a typewriter"));
		errnoTable.put(ETXTBSY, new ErrnoEntry("ETXTBSY", "Text file busy"));
		errnoTable.put(EFBIG, new ErrnoEntry("EFBIG", "File too large"));
		errnoTable.put(ENOSPC, new ErrnoEntry("ENOSPC", "No space left on device"));
		errnoTable.put(ESPIPE, new ErrnoEntry("ESPIPE", "Illegal seek"));
		errnoTable.put(EROFS, new ErrnoEntry("EROFS", "Read-only file system"));
		errnoTable.put(EMLINK, new ErrnoEntry("EMLINK", "Too many links"));
		errnoTable.put(EPIPE, new ErrnoEntry("EPIPE", "Broken pipe"));
		errnoTable.put(EDOM, new ErrnoEntry("EDOM", "Math argument out of domain of func"));
		errnoTable.put(ERANGE, new ErrnoEntry("ERANGE", "Math result not representable"));
	}
	
	/**
	 * Returns errno if message contains the errno's name or description string.
	 * 
	 * @param message the error message
	 * @return errno or -10000 if not found
	 */
	public static int findErrno(String message) {
		if(message != null) {
			// The first match in ascending errno order wins. Because matching is by substring,
			// text containing "No such device or address" also contains "No such device", and the
			// lower of ENXIO and ENODEV is returned.
			for(int i = 0; i < errnoTable.size(); i++) {
				int errno = errnoTable.keyAt(i);
				if(errnoTable.get(errno).matches(message)) {
					return errno;
				}
			}
		}
		// -10000 means null message or no match. FileUtils.delete2 reports the same value when it
		// has no errno.
		return -10000;
	}
	
	/**
	 * Returns described message of the errno.
	 * 
	 * @param errno
	 * @return message
	 */
	public static String describeErrno(int errno) {
		// Unknown values fall back to a plain number, such as "errno #999".
		ErrnoEntry entry = errnoTable.get(errno, null);
		if(entry == null) {
			return "errno #"+errno;
		}
		return entry.format();
	}
	
	/**
	 * ErrnoEntry
	 */
	private static class ErrnoEntry {
		public final String name, description;
		
		public ErrnoEntry(String name, String description) {
			this.name = name;
			this.description = description;
		}

		/**
		 * Returns true if message contains the errno's name or description string.
		 * 
		 * @param message
		 * @return flag
		 */
		public boolean matches(String message) {
			// Case-sensitive. Either the symbolic name or the description text is enough.
			return message.contains(name) || message.contains(description);
		}
		
		/**
		 * Returns described message of the errno.
		 * 
		 * @return message
		 */
		public String format() {
			// For example, "ENOENT (No such file or directory)".
			return name + " ("+description+")";
		}
	}
	
	
}
