/*
 * On a background thread, exports all cycles as CSV into a fixed file in the backup directory,
 * then posts that file with locale, settings and timestamp fields to the server URL joined with
 * the endpoint given to the constructor. doInBackground writes the file and then calls
 * uploadCycleReport. An IOException during writing is logged, and the upload is not attempted.
 * onPostExecute does nothing, so the caller gets no result shown on screen.
 */
package ch.belvanor.ladycycle.task;

import android.content.Context;
import android.os.AsyncTask;
import android.text.format.DateFormat;
import android.util.Log;

import ch.belvanor.ladycycle.LadyCycle;
import ch.belvanor.ladycycle.helper.DataImporter;
import ch.belvanor.ladycycle.helper.WebRequestClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class CustomEndpointUploadTask extends AsyncTask<Void, Void, Boolean> {

	private String email;
	private Context context;
	private String endpoint;
	private static String TAG = "PDFCyclesheetTask";

	public CustomEndpointUploadTask(String email, Context context,
			String endpoint) {

		this.email = email;
		this.context = context;
		this.endpoint = endpoint;
	}

	/**
	 * Export file as cyclereport to server.
	 */
	@Override
	protected Boolean doInBackground(Void... params) {

		try {

			File dir = DataImporter.getBackupDirectory();

			// Fixed name, so each run overwrites the previous export; CycleReportUploadTask writes
			// to the same file.
			File exportFile = new File(dir, "exported_cycles_new" + ".csv");

			exportFile.createNewFile();
			// try-with-resources closes the writer before the upload starts, so the uploaded file
			// is complete.
			try (FileOutputStream fOut = new FileOutputStream(exportFile);
					OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut)) {
				// Four flags are passed to exportCycles, all set to true.
				boolean[] fields = { true, true, true,true };
				myOutWriter.append(LadyCycle.database.exportCycles(fields,LadyCycle.appContext,true,LadyCycle.requestConfig,false));
			}

			uploadCycleReport(exportFile.getAbsolutePath(), this.email);
		} catch (IOException ex) {
			Log.e(TAG, ex.getMessage());

		}

		return true;

	}

	private boolean uploadCycleReport(String pathFile, String recipient) {

		File csvFile = new File(pathFile);
		HashMap<String, String> parameters = new HashMap<String, String>();

		parameters.put("email", this.email);

		// ISO3 codes from the device's default locale are sent alongside the language and country
		// selected in the app.
		parameters.put("country", Locale.getDefault().getISO3Country());
		parameters.put("language", Locale.getDefault().getISO3Language());
		parameters.put("languageselected", LadyCycle.languageCode);
		parameters.put("countryselected", LadyCycle.selectedCountry);
		parameters.put("ID", "YOUR_AUTOEXPORT_ID");

		String upload_date = "";
		String upload_time = "";
		// One Date instance feeds both fields, so the date and the 24-hour time describe the same
		// moment.
		Date d = new java.util.Date();

		upload_date = DateFormat.format("yyyy-MM-dd", d).toString();
		upload_time = DateFormat.format("HH:mm:ss", d).toString();

		parameters.put("upload_date", upload_date);
		parameters.put("upload_time", upload_time);

		try {
			// The URL is plain string concatenation of the server base and endpoint, so the
			// endpoint must fit the base's trailing separator. Only the result is logged.
			String fileUrlString = LadyCycle.webService.uploadSurveyCsv(
					WebRequestClient.getServerUrl(this.context)
							+ this.endpoint, parameters, csvFile);
			Log.i(TAG, "WebAPI Result: " + fileUrlString);

		} catch (IOException ex) {
			Log.i(TAG, "WebAPI Result: IO Exception ", ex);
		}
		return true;

	}

	@Override
	protected void onPostExecute(final Boolean success) {
	}

}
