/*
 * Shows a one-time calendar overlay screen. When its OK view is tapped, it records in the default
 * shared preferences, under LadyCycle.calendarOverlayShownKey, that the overlay has been shown,
 * and then closes.
 */
package ch.belvanor.ladycycle.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import ch.belvanor.ladycycle.LadyCycle;
import ch.belvanor.ladycycle.R;

public class CalendarOverlayActivity extends AppCompatActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendar_overlay_main);

		final TextView button = (TextView) findViewById(R.id.calendar_overlay_ok_id);
        button.setOnClickListener(new TextView.OnClickListener() {
            public void onClick(View v) {
            	final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        		SharedPreferences.Editor editor = preferences.edit();
        		editor.putBoolean(LadyCycle.calendarOverlayShownKey, true);
        		// commit writes synchronously, so the flag is already stored when finish closes
        		// the screen.
        		editor.commit();
            	
                finish();
            }
        });
	}
}
