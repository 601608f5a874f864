package ch.belvanor.ladycycle.helper;

import ch.belvanor.ladycycle.LadyCycle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Folders and file copies for the backups, the import and the CSV export. The backup folder is
 * the app's own external files folder (no storage permission needed), else its internal one.
 */
public class DataImporter {

	/** The backup root, holding manual/, auto/yyyy/MM/ and current/; created when missing. */
	public static File getBackupDirectory() {
		File base = LadyCycle.appContext.getExternalFilesDir(null);
		if (base == null) {
			base = LadyCycle.appContext.getFilesDir();
		}
		File dir = new File(base, "backup");
		dir.mkdirs();
		return dir;
	}

	/** The app's internal files folder. */
	public static File getInternalDirectory() {
		return LadyCycle.appContext.getFilesDir();
	}

	/** Copies src over dst (dst is replaced). */
	public static void copyFile(File src, File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		try {
			OutputStream out = new FileOutputStream(dst, false);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Auto-import was switched on: the user then picks the file in the menu's import, which lists
	 * the backup folders; create them so that a backup can be put there.
	 */
	public static void prepareAutoImport() {
		File base = getBackupDirectory();
		new File(base, "manual").mkdirs();
		new File(base, "auto").mkdirs();
		new File(base, "current").mkdirs();
	}
}
