/*
 * Immutable list row holding a file, the label shown for it, and whether it can be tapped.
 */
package app.activity.filebrowser;

import java.io.File;

public class FileItem {
	public final File file;
	public final String displayName;
	public final boolean enabled;
	
	public FileItem(File file, String displayName, boolean enabled){
		this.file = file;
		this.displayName = displayName;
		this.enabled = enabled;
	}
}
