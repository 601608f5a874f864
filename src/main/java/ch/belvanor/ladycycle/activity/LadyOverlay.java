/*
 * Shows the lady overlay screen with three fertility-level images chosen by LadyCycle.logoStyle.
 * On OK it clears LadyCycle.showLadyOverlay and closes. ConfigurationActivity sets that flag when
 * the lady theme preference changes, so while the flag is true this overlay has not yet been
 * dismissed.
 */
package ch.belvanor.ladycycle.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ch.belvanor.ladycycle.LadyCycle;
import ch.belvanor.ladycycle.R;

public class LadyOverlay extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lady_overlay_main);
		
		// Each style from 1 to 5 puts its own set of three drawables into the high-fertile,
		// fertile and infertile image views. Any other value leaves the images the layout defines.
		if(LadyCycle.logoStyle==1){
			ImageView logo1 = (ImageView) findViewById(R.id.ladyoverlay_womanlogo_highfertile);
			logo1.setImageResource(R.drawable.womanlogo1_hochfruchtbar);
			ImageView logo2 = (ImageView) findViewById(R.id.ladyoverlay_womanlogo_fertile);
			logo2.setImageResource(R.drawable.womanlogo1_fruchtbar);
			ImageView logo3 = (ImageView) findViewById(R.id.ladyoverlay_womanlogo_infertile);
			logo3.setImageResource(R.drawable.womanlogo1_unfruchtbar);
		}else if(LadyCycle.logoStyle==2){
			ImageView logo1 = (ImageView) findViewById(R.id.ladyoverlay_womanlogo_highfertile);
			logo1.setImageResource(R.drawable.womanlogo2_hochfruchtbar);
			ImageView logo2 = (ImageView) findViewById(R.id.ladyoverlay_womanlogo_fertile);
			logo2.setImageResource(R.drawable.womanlogo2_fruchtbar);
			ImageView logo3 = (ImageView) findViewById(R.id.ladyoverlay_womanlogo_infertile);
			logo3.setImageResource(R.drawable.womanlogo2_unfruchtbar);
		}else if(LadyCycle.logoStyle==3){
			ImageView logo1 = (ImageView) findViewById(R.id.ladyoverlay_womanlogo_highfertile);
			logo1.setImageResource(R.drawable.womanlogo3_hochfruchtbar);
			ImageView logo2 = (ImageView) findViewById(R.id.ladyoverlay_womanlogo_fertile);
			logo2.setImageResource(R.drawable.womanlogo3_fruchtbar);
			ImageView logo3 = (ImageView) findViewById(R.id.ladyoverlay_womanlogo_infertile);
			logo3.setImageResource(R.drawable.womanlogo3_unfruchtbar);
		}else if(LadyCycle.logoStyle==4){
			// Style 4 uses drawable names that differ from the pattern of the other styles, so
			// each style's three resource names are spelled out rather than built.
			ImageView logo1 = (ImageView) findViewById(R.id.ladyoverlay_womanlogo_highfertile);
			logo1.setImageResource(R.drawable.womanlogo4_hochfruchtbar3fly);
			ImageView logo2 = (ImageView) findViewById(R.id.ladyoverlay_womanlogo_fertile);
			logo2.setImageResource(R.drawable.womanlogo4_fruchtbar3);
			ImageView logo3 = (ImageView) findViewById(R.id.ladyoverlay_womanlogo_infertile);
			logo3.setImageResource(R.drawable.womanlogo4_unfruchtbar3);
		}else if(LadyCycle.logoStyle==5){
			ImageView logo1 = (ImageView) findViewById(R.id.ladyoverlay_womanlogo_highfertile);
			logo1.setImageResource(R.drawable.womanlogo5_hochfruchtbar);
			ImageView logo2 = (ImageView) findViewById(R.id.ladyoverlay_womanlogo_fertile);
			logo2.setImageResource(R.drawable.womanlogo5_fruchtbar);
			ImageView logo3 = (ImageView) findViewById(R.id.ladyoverlay_womanlogo_infertile);
			logo3.setImageResource(R.drawable.womanlogo5_unfruchtbar);
		}
		// The OK control is a TextView with a click listener, so the layout needs a view with this
		// id.
		final TextView button = (TextView) findViewById(R.id.lady_overlay_ok_id);
        button.setOnClickListener(new TextView.OnClickListener() {
            public void onClick(View v) {
            	// Cleared before finish, so a later check of the flag sees false.
            	LadyCycle.showLadyOverlay = false;
                finish();
            }
        });
	}
	
	
}
