/*
 * Replaces the app's database file with a chosen backup file, after first copying the existing
 * database to manual/autoimportbackup-<name> in the backup directory. onPreExecute shows a
 * progress dialog, doInBackground runs replaceDatabase, and onPostExecute dismisses the dialog,
 * optionally shows a toast, then closes and reopens LadyCycle.database and starts a
 * RecalculationTask. The reopen and recalculation happen after both success and failure. When
 * LadyCycle.calculating is set, a warning toast is shown instead of starting a second
 * recalculation.
 */
package ch.belvanor.ladycycle.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import ch.belvanor.ladycycle.LadyCycle;
import ch.belvanor.ladycycle.R;
import ch.belvanor.ladycycle.helper.CycleDatabase;
import ch.belvanor.ladycycle.helper.DataImporter;

import java.io.File;
import java.io.IOException;

public class DatabaseImportTask extends AsyncTask<Void, Void, Boolean> {

	private ProgressDialog progressDialog = null;
	private File sourceFile = null;
	private boolean notifyUser = true;
	private Context context;


	public DatabaseImportTask(File backupSource, boolean notify,Context context) {
		this.sourceFile = backupSource;
		this.notifyUser = notify;
		this.context = context;
		this.progressDialog = new ProgressDialog(this.context);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog.setMessage(LadyCycle.appContext.getString(R.string.import_importing));
		progressDialog.show();
	}

	/**
	 * DB import
	 */
	@Override
	protected Boolean doInBackground(Void... params) {
		// The manual folder must exist before replaceDatabase copies the safety backup into it.
		File dir = new File(DataImporter.getBackupDirectory() + "/manual/");
		if (!dir.exists()) {
			dir.mkdirs();
		}

		if (replaceDatabase(dir, this.sourceFile)) {
			return true;
		}

		return false;
	}

	/**
	 * DB import result
	 */
	@Override
	protected void onPostExecute(final Boolean success) {

		if (this.progressDialog.isShowing()) {
			this.progressDialog.dismiss();
		}
		

		if (this.notifyUser) {
			if (success) {
				Toast.makeText(this.context, LadyCycle.appContext.getString(R.string.import_success) + " from "
						+ this.sourceFile.getAbsolutePath(), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this.context, LadyCycle.appContext.getString(R.string.import_failed) + " from "
						+ this.sourceFile.getAbsolutePath(), Toast.LENGTH_LONG).show();
			}
		}

		Log.i("Import database", "Closing and reopening db");
		
		// close and reopen the database connection
		if (LadyCycle.database != null) {
			LadyCycle.database.close();
		}

		// Releasing the old connection and creating a new CycleDatabase makes later reads see the
		// copied file rather than the old one.
		LadyCycle.database.release();

		LadyCycle.database = new CycleDatabase(this.context);
		LadyCycle.database.open();

		Log.i("Import database", "File copy done. Start run parse cycle");
		// The calculating flag prevents starting a second recalculation while one is running.
		if (!LadyCycle.calculating) {
			new RecalculationTask(this.context,
					LadyCycle.taskCallback).execute();
		} else {
			Toast.makeText(
					this.context,
					LadyCycle.appContext.getString(R.string.parsing_warning), Toast.LENGTH_LONG)
					.show();
		}
		
		Log.i("Import database", "Finished run parse cycle");
	}

	

	/**
	 * When the current database cannot be copied to the safety backup, nothing is replaced and the
	 * import fails.
	 */
	public boolean replaceDatabase(File dirBackupDb, File fileDbImport) {
		// create backup before replacing
		File db = new File(this.context.getDatabasePath(CycleDatabase.DATABASE_NAME)
				.getAbsolutePath()); // obtain the database file
		if (db.exists()) {
			String dbNameImport = db.getName();
			// Fixed name, so each import overwrites the previous safety backup.
			File dbBackup = new File(dirBackupDb, "autoimportbackup-"
					+ dbNameImport);
			try {
				dbBackup.createNewFile();
				// create backup file
				DataImporter.copyFile(db, dbBackup);

			} catch (IOException ex) {
				Log.e("Error Backup DB", ex.getMessage(), ex);
				return false;
			}

			// The old file is deleted only after the safety copy succeeds.
			db.delete();
		}

		// replace database with import
		try {
			// If this copy fails after the delete, false is returned, and the previous data
			// remains only in the safety backup.
			db.createNewFile();
			// copy import
			DataImporter.copyFile(fileDbImport, db);

			return true;
		} catch (IOException ex) {
			Log.e("Import database", ex.getMessage(), ex);
			return false;
		}

	}
}
