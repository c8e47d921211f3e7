/*
 * Sorts browser rows with directories before files. Within each group, names are lower-cased in
 * the given locale and ordered by AlphanumComparator.
 */
package app.activity.filebrowser;

import java.util.Comparator;
import java.util.Locale;

import app.text.AlphanumComparator;

public class FileItemComparator implements Comparator<FileItem> { 
	
	private final Locale locale;
	
	public FileItemComparator(Locale locale){
		this.locale = locale;
	}
	
	@Override
	public int compare(FileItem object1, FileItem object2){
		// isDirectory() is asked of the file system on every comparison, so the order depends on
		// the disk state at the time of sorting.
		if(object1.file.isDirectory()){
			if(object2.file.isDirectory()){
				return AlphanumComparator.compare(
					object1.file.getName().toLowerCase(locale),
					object2.file.getName().toLowerCase(locale));
			} else {
				return -1;
			}
		} else {
			if(object2.file.isDirectory()){
				return 1;
			} else {
				return AlphanumComparator.compare(
					object1.file.getName().toLowerCase(locale),
					object2.file.getName().toLowerCase(locale));
			}
		}
	}
}
