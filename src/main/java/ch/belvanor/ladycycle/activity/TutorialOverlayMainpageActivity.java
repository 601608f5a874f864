package ch.belvanor.ladycycle.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import ch.belvanor.ladycycle.LadyCycle;
import ch.belvanor.ladycycle.R;

/**
 * One-time overlay explaining the main page, dismissed with its OK button.
 */
public class TutorialOverlayMainpageActivity extends AppCompatActivity {

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
	    setContentView(R.layout.tutorial_overlay_main);

		// OK button: save a flag so this tutorial overlay is not shown again,
		// then return to LadyOverlay
		TextView okButton = (TextView) findViewById(R.id.tutorial_overlay_ok_id);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor edit = pref.edit();
				// now set flag to no longer show this tutorial
				edit.putBoolean(LadyCycle.PREF_OVERLAY_TUTORIAL_SHOWN, true);
				// commit writes synchronously, so the flag is stored before LadyOverlay starts and
				// checks it.
				edit.commit();
				
				Intent backToLadyCycleIntent = new Intent(getApplicationContext(), LadyOverlay.class);
				// CLEAR_TOP drops everything above an existing LadyOverlay; finish() also closes
				// this screen when none exists.
				backToLadyCycleIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(backToLadyCycleIntent);
				finish();
			}
		});
	}
}
