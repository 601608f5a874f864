package ch.belvanor.ladycycle.task;

import android.os.AsyncTask;
import android.util.Log;

import ch.belvanor.ladycycle.LadyCycle;
import ch.belvanor.ladycycle.helper.WebRequestClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Sends a Play purchase (its original JSON) and the buyer's email to the report server as
 * {"email": ..., "purchase": {...}} (POST <server>/purchase). The answer is only logged.
 */
public class PurchaseEmailTask extends AsyncTask<Void, Void, String> {

	private static final String TAG = "PurchaseEmailTask";
	private final JSONObject purchase;
	private final String email;

	public PurchaseEmailTask(JSONObject purchase, String email) {
		this.purchase = purchase;
		this.email = email;
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			JSONObject body = new JSONObject();
			body.put("email", email);
			body.put("purchase", purchase);
			return LadyCycle.webService.postJson(
					WebRequestClient.getServerUrl(LadyCycle.appContext) + "purchase", body.toString());
		} catch (IOException | JSONException ex) {
			Log.e(TAG, "Sending the purchase failed", ex);
			return null;
		}
	}

	@Override
	protected void onPostExecute(String result) {
		Log.i(TAG, "WebAPI Result: " + result);
	}
}
