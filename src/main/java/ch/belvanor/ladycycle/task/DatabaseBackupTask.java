/*
 * Copies the app's database file into the backup directory. Manual backups, when notify is true,
 * go to manual/ under a minute-stamped name. Automatic backups go to auto/yyyy/MM/ named by day of
 * month, at most one per day, and also refresh current/current-LadyCycle.db. onPreExecute shows a
 * progress dialog and flushes the database on the UI thread, doInBackground runs backupDatabase,
 * and onPostExecute dismisses the dialog, shows a toast when notifying and calls
 * LadyCycle.onBackupCreated on success. The same notify flag both controls the toasts and selects
 * manual versus automatic mode.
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
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;

public class DatabaseBackupTask extends AsyncTask<Void, Void, Boolean> {

	private String resultMessage = "";
	private boolean notifyUser = true;
	private ProgressDialog progressDialog;
	private Context context;
	/**
	 * Set only on the automatic path, when a backup for today already exists.
	 */
	private boolean autoBackupSkipped=false;

	public DatabaseBackupTask(boolean notify, Context context) {
		this.notifyUser = notify;
		this.context = context;
		this.progressDialog = new ProgressDialog(this.context);
	}

	@Override
	protected void onPreExecute() {
		progressDialog.setMessage(LadyCycle.appContext
				.getString(R.string.export_exporting));
		progressDialog.show();

		try {
			// Flush errors are ignored, so the file is copied either way.
			LadyCycle.database.flush();
		} catch (Exception e) {
		}

	}

	/**
	 * DB backup
	 */
	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			resultMessage = backupDatabase(notifyUser);
		} catch (Exception ex) {
			// The exception message becomes resultMessage, which the failure toast shows.
			resultMessage = ex.getMessage();
			return false;
		}

		return true;
	}

	/**
	 * DB backup result
	 */
	@Override
	protected void onPostExecute(final Boolean success) {
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		if (notifyUser) {
			if (success)
				Toast.makeText(
						this.context,
						LadyCycle.appContext.getString(R.string.export_success)
								+ ": " + resultMessage, Toast.LENGTH_LONG)
						.show();
			else
				Toast.makeText(
						this.context,
						LadyCycle.appContext.getString(R.string.export_failed) + ": "
								+ resultMessage, Toast.LENGTH_LONG).show();

		}

		// Runs on every successful result, including an automatic run whose dated copy was
		// skipped.
		if (success)
			LadyCycle.onBackupCreated(this.context);
	}

	private String backupDatabase(boolean fromUser) {
		File dir;
		String res = "";

		File db = new File(this.context.getDatabasePath(
				CycleDatabase.DATABASE_NAME).getAbsolutePath());

		File dbExport = null;
		File baseDir = DataImporter.getBackupDirectory();
		if (fromUser) {
			dir = new File(baseDir + "/manual/");
			if (!dir.exists())
				dir.mkdirs();

			// Names follow yyyy-MM-dd-HH-mm-LadyCycle.db at minute resolution, so two manual
			// backups in the same minute write to the same file.
			dbExport = new File(dir, timestampName() + "-LadyCycle.db");
		} else {
			Calendar cal = Calendar.getInstance();
			SimpleDateFormat formatY = new SimpleDateFormat("yyyy");
			SimpleDateFormat formatM = new SimpleDateFormat("MM");
			SimpleDateFormat formatD = new SimpleDateFormat("dd");
			String y = formatY.format(cal.getTime());
			String m = formatM.format(cal.getTime());
			String d = formatD.format(cal.getTime());

			// Year and month form the folder, and the day forms the file name, so each month's
			// backups share one directory.
			dir = new File(baseDir + "/auto/" + y + "/" + m);
			if (!dir.exists()){
				dir.mkdirs();
			}

			// at most one automatic backup per day; the oldest one of the
			// month directory is deleted once there are five
			File[] backupfiles = dir.listFiles();
			Arrays.sort(backupfiles);
			if (backupfiles.length == 0) {

				dbExport = new File(dir, d + "-LadyCycle.db");
			} else {

				HashMap<String, String> backupDay = new HashMap<String,String>();
				for (int i = 0; i < backupfiles.length; i++) {
					// A name such as "07-LadyCycle.db" splits into "07" and "LadyCycle.db", and
					// the part before the first dash is keyed as the day.
					String[] fnTmp = backupfiles[i].getName().split("-");

					backupDay.put(fnTmp[0], fnTmp[1]);
				}
				if (backupDay.containsKey(d)) {
					Log.i("Autobackup", "Already autosaved database today");
					autoBackupSkipped = true;
				}
				else{
				dbExport = new File(dir, d + "-LadyCycle.db");

				}
				// Only a folder of exactly five files loses its oldest one, the first after
				// sorting by name, which is the lowest day, and only when a backup is written.
				if (backupfiles.length == 5 && !autoBackupSkipped)
					backupfiles[0].delete();

			}
		}

		if (!autoBackupSkipped)
			try {
				dbExport.createNewFile();
				// create backup file
				DataImporter.copyFile(db, dbExport);
			} catch (IOException e) {
				// I/O failures are rethrown unchecked; doInBackground catches them and reports
				// failure.
				throw new IllegalStateException(e.getMessage(), e);
			}

		// The current copy is written on every automatic run, even when the dated copy was
		// skipped.
		if (!fromUser) {
			// also keep a copy as the current backup
			dir = new File(baseDir + "/current/");

			if (!dir.exists())
				dir.mkdirs();

			File currentExport = new File(dir, "current-LadyCycle.db");
			try {
				currentExport.createNewFile();
				// create backup file
				DataImporter.copyFile(db, currentExport);
			} catch (IOException e) {
				throw new IllegalStateException(e.getMessage(), e);
			}

		}
		// A skipped automatic backup leaves dbExport null; the message then names no file.
		if (dbExport != null)
			res = " to " + dbExport.getAbsolutePath();

		return res;
	}

	private String timestampName() {
		return new SimpleDateFormat("yyyy-MM-dd-HH-mm")
				.format(Calendar.getInstance().getTime());
	}


}
