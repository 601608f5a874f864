/*
 * Writes the database's CSV export to my_exported_cycle_days.csv and reports the result with a
 * toast. doInBackground always uses the backup directory and stores either the file path or the
 * error message in resultMessage. onPostExecute turns that into a success or failure toast.
 * exportCsvFile is static, so other code can call it directly, and the internal flag chooses the
 * target directory.
 */
package ch.belvanor.ladycycle.task;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import ch.belvanor.ladycycle.LadyCycle;
import ch.belvanor.ladycycle.R;
import ch.belvanor.ladycycle.helper.DataImporter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

public class ExportCsvTask extends AsyncTask<Void, Void, Boolean> {

	private String resultMessage = "";
	private Context context;
	public ExportCsvTask(Context context){
		this.context = context;
	}
	/**
	 * CSV export
	 */
	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			// false selects the backup directory rather than the internal one.
			resultMessage = exportCsvFile(false);
		} catch (Exception ex) {
			// Any failure from exportCsvFile ends up here, and its message appears in the failure
			// toast.
			resultMessage = ex.getMessage();

			return false;
		}

		return true;

	}

	/**
	 * CSV export result
	 */
	@Override
	protected void onPostExecute(final Boolean success) {

		if (success) {
			Toast.makeText(
					this.context,
					LadyCycle.appContext
							.getString(R.string.export_success) + "\n"
							+ resultMessage + "\n",
					Toast.LENGTH_LONG).show();

		} else {
			Toast.makeText(
					this.context,
					LadyCycle.appContext.getString(R.string.export_failed)
							+ ": " + resultMessage, Toast.LENGTH_LONG).show();

		}
	}


	/**
	 * Returns the absolute path of the written file and throws when the export fails; with
	 * internal set it writes to the internal directory, otherwise to the backup directory.
	 */
	public static String exportCsvFile(boolean internal) {
		File dir;
		try {
			dir = internal?DataImporter.getInternalDirectory():DataImporter.getBackupDirectory();
		} catch (Exception e) {			
			// Failures while looking up the directory are rethrown unchecked, with the message
			// kept for the caller.
			throw new IllegalStateException(e.getMessage(), e);
		}

		File exportFile;
		try {
			exportFile = new File(dir, "my_exported_cycle_days" + ".csv");
			// createNewFile does nothing when the file exists; FileOutputStream then truncates it,
			// so the export replaces any earlier content.
			exportFile.createNewFile();
			// The writer is closed before the path is returned, so the file is complete when
			// callers use it.
			try (FileOutputStream fOut = new FileOutputStream(exportFile);
					OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut)) {
				myOutWriter.append(LadyCycle.database.exportCsv(LadyCycle.appContext));
			}
		} catch (Exception ex) {
			// Write errors are wrapped the same way as directory errors, so callers only need to
			// catch one unchecked type.
			throw new IllegalStateException(ex.getMessage(), ex);
		}

		return exportFile.getAbsolutePath();
	}
}
