/*
 * Shows how two logged measures relate. The user steps each of two selectors through the labels
 * array, and every step triggers refreshChart. refreshChart runs updateCorrelation, which loads
 * paired values from the shared CycleDatabase, computes a Pearson or Spearman coefficient and
 * builds the explanation text. createDataSet then turns the pairs into bubble sizes on a 5 by 5
 * grid, and updateChart styles the renderer and swaps a new chart view into the layout. The
 * selection indices and the xData, yData, selectionTitles and dataSet fields carry state from step
 * to step, so the three steps must run in that order.
 */
package ch.belvanor.ladycycle.activity.analyse;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.belvanor.ladycycle.LadyCycle;
import ch.belvanor.ladycycle.R;
import ch.belvanor.ladycycle.helper.CycleDatabase;
import ch.belvanor.ladycycle.helper.Statistics;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.model.XYValueSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class Correlation extends AppCompatActivity {

	/**
	 * Left chart margin in dp, converted to pixels in updateChart.
	 */
	private int leftPadding = 33;
    private XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
	private String[] labels;
	
	private int cycleDays;

    private int optionCount;
	private int stepSize = 2;
	private int filledPointCount = 5;
	/**
	 * Indices into labels for the x axis (selection1) and the y axis (selection2). Index 0 is the
	 * "none" entry, and while either index is 0 no data is queried, so the starting values 1 and 0
	 * show an empty chart until the second selector moves.
	 */
	private int selection1 = 1;
	private int selection2 = 0;

    /**
     * One array per series, filled in updateCorrelation and read by createDataSet; entry 0 of both
     * lists holds the x and y values of the single pair series.
     */
    List<double[]> yData = new ArrayList<double[]>();
    List<double[]> xData = new ArrayList<double[]>();


    private GraphicalView chartView;
    private SharedPreferences prefs;
    private Resources resources;
    private TextView titleSel1;
    private TextView titleSel2;

    private int startIndex = 0;
	private int gridSize = 6;
	/**
	 * Replaced on every refresh by createDataSet and handed to the bubble chart in updateChart.
	 */
	private XYMultipleSeriesDataset dataSet = new XYMultipleSeriesDataset();
	private XYMultipleSeriesRenderer secondRenderer = new XYMultipleSeriesRenderer();
	private XYMultipleSeriesDataset secondDataSet = new XYMultipleSeriesDataset();
	TextView correlationText;

    private CycleDatabase database;
    private String[] selectionTitles;

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.correlation, menu);
		return (super.onCreateOptionsMenu(menu));
	}


	/**
	 * The up arrow acts as back; other items go to handleMenuItem, whose false result lets the
	 * framework keep handling the item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home)
        {
			onBackPressed();
            return true;
        }

		return (handleMenuItem(item));
	}

	/**
	 * Only the premium report item is handled here; every other id returns false.
	 */
	private boolean handleMenuItem(MenuItem item) {
		if (item.getItemId() == R.id.ctx_premium_flutter) {
            LadyCycle.requestPremiumReport();
			return true;
		}		
		
		return (false);
	}	
	
	/**
	 * The action bar title is set again on every resume, not only on creation.
	 */
	@Override
	public void onResume(){
	    super.onResume();
		getSupportActionBar().setTitle(R.string.def_correlation_title);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be applied before super.onCreate so the views inflated afterwards use it.
		setTheme(LadyCycle.getThemeStyle());
		super.onCreate(savedInstanceState);

		setContentView(R.layout.correlation);

        // The back arrow is recolored with the app text color; SRC_ATOP keeps the drawable's shape
        // and replaces its color.
        Drawable d = ResourcesCompat.getDrawable(getResources(), R.drawable.backvector_white, getApplicationContext().getTheme());
        d.setColorFilter(LadyCycle.textColor, PorterDuff.Mode.SRC_ATOP);

        getSupportActionBar().setHomeAsUpIndicator(d);

		getSupportActionBar().setElevation(0);

        database = LadyCycle.database;
		// Without the shared database nothing can be shown, so the activity closes before any
		// labels, titles or listeners are set up.
		if (database == null){
            finish();
            return;
        }

		cycleDays = database.getCycleDays();

        // Read the settings
		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		resources = getResources();

        // The position in this array is the selection value sent to getCorrelationData and is also
        // shown as an axis title. Entry 0 stands for no selection, and optionCount is taken from
        // this array's length (42 entries).
        labels = new String[] {
				resources.getString(R.string.analyse_NONE),
				resources.getString(R.string.analyse_STIMMUNG),
				resources.getString(R.string.analyse_STRESSLEVEL),
				resources.getString(R.string.analyse_SEX_DESIRE),

				resources.getString(R.string.analyse_PAIN_HEADACHE),
				resources.getString(R.string.analyse_PAIN_STOMACHCRAMPS),
				resources.getString(R.string.analyse_PAIN_OTHERSTOMACHPAIN),
				resources.getString(R.string.analyse_PAIN_BACKPAIN),
				resources.getString(R.string.analyse_PAIN_MIDDLEPAIN),
				resources.getString(R.string.analyse_PAIN_SENSITIVEBREASTS),
				resources.getString(R.string.analyse_PAIN_TENSEBREASTS),
				resources.getString(R.string.analyse_PAIN_BREASTSTITCH),
				resources.getString(R.string.analyse_PAIN_TENSELIPS),
				resources.getString(R.string.analyse_PAIN_OTHER_STRENGTH),
				
				resources.getString(R.string.analyse_APPETITE_INCREASED),
				resources.getString(R.string.analyse_APPETITE_FULL),
				resources.getString(R.string.analyse_APPETITE_DECREASED),
				
				resources.getString(R.string.analyse_DIGEST_WIND),
				resources.getString(R.string.analyse_DIGEST_QUALM),
				resources.getString(R.string.analyse_DIGEST_CONGESTION),
				resources.getString(R.string.analyse_DIGEST_DIARRHEA),
				resources.getString(R.string.analyse_DIGEST_OTHER_STRENGTH),
				
				resources.getString(R.string.analyse_BODY_HEATWALL),
				resources.getString(R.string.analyse_BODY_SWEAT),
				resources.getString(R.string.analyse_BODY_SWEATNIGHT),
				resources.getString(R.string.analyse_BODY_CIRCULATORYDIST),
				resources.getString(R.string.analyse_BODY_SLEEP),
				resources.getString(R.string.analyse_BODY_SKIN),
				resources.getString(R.string.analyse_BODY_WEIGHTINCR),
				resources.getString(R.string.analyse_BODY_HEARTRACE),
				resources.getString(R.string.analyse_BODY_VERTIGO),
				resources.getString(R.string.analyse_BODY_BLOODPRESSINCR),
				resources.getString(R.string.analyse_BODY_BLOODPRESSDECR),
				resources.getString(R.string.analyse_BODY_OTHER_STRENGTH),
				
				resources.getString(R.string.analyse_PSYCH_TIRED),
				resources.getString(R.string.analyse_PSYCH_CONC),
				resources.getString(R.string.analyse_PSYCH_CRANK),
				resources.getString(R.string.analyse_PSYCH_DEPR),
				resources.getString(R.string.analyse_PSYCH_MOODY),
				resources.getString(R.string.analyse_PSYCH_FEAR),
				resources.getString(R.string.analyse_PSYCH_NERVOUS),
				resources.getString(R.string.analyse_PSYCH_OTHER_STRENGTH)
			};		
		
		
		titleSel1 = (TextView) findViewById(R.id.analyse_title_sel1);
		titleSel2 = (TextView) findViewById(R.id.analyse_title_sel2);
		
		
		Button prev1 = (Button)findViewById(R.id.analyse_prev_sel1);
		Button next1 = (Button)findViewById(R.id.analyse_next_sel1);		
		Button prev2 = (Button)findViewById(R.id.analyse_prev_sel2);
		Button next2 = (Button)findViewById(R.id.analyse_next_sel2);		
		
		
		// Each button moves one selector one step and redraws. shiftSelection clamps at both ends,
		// so pressing prev at index 0 keeps 0 but still refreshes.
		prev1.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				shiftSelection(1, -1);
				refreshChart();
			}});
		
		next1.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				shiftSelection(1, 1);
				refreshChart();
			}});
			
		
		prev2.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				shiftSelection(2, -1);
				refreshChart();
			}});
		
		next2.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				shiftSelection(2, 1);
				refreshChart();
			}});
			
		initView();
	}
	
	private void initView(){
				
	      // A single series renderer in the theme color with circle points; updateChart restyles
	      // and reuses it on every refresh.
	      renderer = createRenderer(new int[]{LadyCycle.getThemeColor()}, new PointStyle[]{
	              PointStyle.CIRCLE });
	      correlationText = (TextView) findViewById(R.id.analyse_correlation_text_id);

        // Must be set before refreshChart, because shiftSelection clamps against it.
        optionCount = labels.length;
        refreshChart();
	}

    /**
     * Recomputes the correlation data and the explanation text
     * for the current selection.
     */
	private void updateCorrelation(){
	    List<double[]> data = null;

        // A single series title joining both labels with a dash, e.g. "A-B".
        selectionTitles =  new String[]{labels[selection1] + "-" + labels[selection2]};

        // Fresh lists on every call, so values from the previous selection never reach the next
        // dataset.
        xData = new ArrayList<double[]>();
        yData = new ArrayList<double[]>();

        // Only query when both selectors name a real measure. Otherwise x and y stay empty, the
        // coefficient stays 0.0 and the chart has no bubbles.
        if (selection1 != 0  && selection2 != 0) {
	        data= database.getCorrelationData(selection1, selection2);
        }

        double[] x = new double[0];
        double[] y = new double[0];
        double correlation = 0.0;

        // data.get(0) holds the values for selection1 and data.get(1) those for selection2; the
        // code below pairs them by position.
        if (data != null) {
            x = data.get(0);
            y = data.get(1);
        }

        xData.add(x);
        yData.add(y);

        double maxx = 0.0;
        double maxy = 0.0;

        if (x.length > 0 ) {
            maxx = Statistics.max(x);
            Log.i("Maxx is ",""+maxx);
        }

        if (y.length > 0 ) {
            maxy = Statistics.max(y);
            Log.i("Maxy is ",""+maxy);
        }
        // Spearman is used only when both maxima exceed 1.0; if either series peaks at 1.0 or
        // below, Pearson is used. Example: maxx 5 and maxy 1 gives Pearson, while maxx 5 and maxy
        // 4 gives Spearman.
        if (x.length > 0) {
            if (maxx <= 1.0) {
                if (maxy <= 1.0) {
                    correlation = Statistics.pearson(x, y);
                } else {
                    correlation = Statistics.pearson(x, y);
                }
            } else {
                if (maxy <= 1.0) {
                    correlation = Statistics.pearson(x, y);
                }
                else{
                    correlation = Statistics.spearman(x, y);
                }
            }
            correlationText.setText(String.valueOf(correlation));
        } else {
            correlationText.setText("");
        }


        // This is the same view as correlationText, so the text built below replaces the bare
        // number set above.
        TextView correlationOutput = (TextView) findViewById(R.id.analyse_correlation_text_id);
        StringBuilder finalText = new StringBuilder();

        String firstSelection = labels[selection1];
        String secondSelection =  labels[selection2];

        // The header text is always added; its format string receives both labels twice.
        finalText.append(String.format(resources.getString(R.string.analyse_corr_title_a), firstSelection, secondSelection, firstSelection, secondSelection));


        // The numeric sentence is skipped for 0, which includes the no-data case, and for NaN. The
        // value gets one or two fraction digits with '.' as the separator whatever the locale,
        // e.g. -1 becomes -1.0.
        if (!Double.isNaN(correlation) && correlation != 0) {
            DecimalFormatSymbols symbols =new DecimalFormatSymbols();
            symbols.setDecimalSeparator('.');
            DecimalFormat df = new DecimalFormat("#.##", symbols);
            df.setMinimumFractionDigits(1);
            df.setMaximumFractionDigits(2);
            String secondText  = df.format(correlation);
            finalText.append(String.format(resources.getString(R.string.analyse_corr_title_b), firstSelection, secondSelection, secondText));
        }

        // Bands are checked in order, so a boundary value goes to the first band that matches: 0.4
        // lands in a, -0.4 in d, 0.5 in b and 0.7 in c. Anything strictly between -0.2 and 0.2,
        // including 0 and NaN (every comparison with NaN is false), ends in the last branch, g.
        if (0.4 >= correlation && correlation >= 0.2) {
            finalText.append(String.format(resources.getString(R.string.analyse_corr_out_a), firstSelection, secondSelection, firstSelection, secondSelection));
        } else if (0.6 >= correlation && correlation > 0.4) {
            finalText.append(String.format(resources.getString(R.string.analyse_corr_out_b), firstSelection, secondSelection, firstSelection, secondSelection));
        } else if (correlation > 0.6) {
            finalText.append(String.format(resources.getString(R.string.analyse_corr_out_c), firstSelection, secondSelection, firstSelection, secondSelection));
        } else if (-0.4 <= correlation && correlation <= -0.2) {
            finalText.append(String.format(resources.getString(R.string.analyse_corr_out_d), firstSelection, secondSelection, firstSelection, secondSelection));
        } else if (-0.6 <= correlation && correlation <= -0.4) {
            finalText.append(String.format(resources.getString(R.string.analyse_corr_out_e), firstSelection, secondSelection, firstSelection, secondSelection));

        } else if (correlation < -0.6) {
            finalText.append(String.format(resources.getString(R.string.analyse_corr_out_f), firstSelection, secondSelection, firstSelection, secondSelection));

        } else {
            finalText.append(String.format(resources.getString(R.string.analyse_corr_out_g), firstSelection, secondSelection, firstSelection, secondSelection));
        }

        // The closing text is appended in every case.
        finalText.append(resources.getString(R.string.analyse_corr_out_h));

        correlationOutput.setText(finalText.toString());

        // A shift of 0 only reclamps each index and rewrites the selector titles, which is how the
        // titles get their first text when the screen opens.
        shiftSelection(1, 0);
        shiftSelection(2, 0);

    }

	/**
	 * updateCorrelation fills selectionTitles, xData and yData; createDataSet turns these into
	 * dataSet; updateChart draws it. Timings are logged in microseconds.
	 */
	private void refreshChart(){
        long debugStart = System.nanoTime();
        updateCorrelation();
        Log.i("Correlation", "Update selection" + (System.nanoTime() - debugStart) / 1000);

        debugStart = System.nanoTime();
		dataSet = createDataSet(selectionTitles, xData, yData);
        Log.i("Correlation", "build dataset" + (System.nanoTime() - debugStart)/ 1000);

		debugStart = System.nanoTime();
        updateChart();
        Log.i("Correlation", "update chart" + (System.nanoTime() - debugStart)/ 1000);
		
	}
	
	/**
	 * selection picks selector 1 or 2, and any other value does nothing. The new index is clamped
	 * to 0..optionCount-1 without wrapping: 0 + -1 stays 0, and 41 + 1 is held at 41 with the 42
	 * labels.
	 */
	private void shiftSelection(int selection, int shift){
		if (selection == 1){
			selection1 = selection1 + shift;
			if (selection1 >= optionCount){
				selection1 = optionCount -1;
			} else if (selection1 < 0){
				selection1 = 0;
			}
			titleSel1.setText(labels[selection1]);
		} else if (selection == 2){
			selection2 = selection2 + shift;
			if (selection2 >= optionCount){
				selection2 = optionCount -1;
			} else if (selection2 < 0){
				selection2 = 0;
			}
			titleSel2.setText(labels[selection2]);
		}
	}
	
	
  /**
   * Reconfigures the shared renderer and builds a new bubble chart view each time, replacing
   * whatever the layout held.
   */
  protected void updateChart() {

      renderer.setChartTitle("");
	  renderer.setXTitle(labels[selection1]);
	  renderer.setYTitle(labels[selection2]);

      // The axes span 0.5 to 5.5, so grid values 1 to 5 sit centered with half a cell of room on
      // each side.
      renderer.setXAxisMin(0.5);
      renderer.setXAxisMax(5.5);
      renderer.setYAxisMin(0.5);
      renderer.setYAxisMax(5.5);

      renderer.setAxesColor(Color.GRAY);
      renderer.setLabelsColor(Color.LTGRAY);

      // Zero automatic labels, so only the text labels added below appear on the axes.
      renderer.setXLabels(0); // Auf 0 setzen!
      renderer.setYLabels(0); // Auf 0 setzen!

      renderer.setShowAxes(true);
      renderer.setShowLegend(true);

      renderer.setXLabelsAlign(Paint.Align.CENTER);
      renderer.addXTextLabel(0.0, "");
      for (int i = 0; i < 6; i++) {
          renderer.addXTextLabel(i + 1, String.valueOf(i + 1));
      }

      renderer.setXLabelsAlign(Paint.Align.CENTER);
      renderer.setXLabelsPadding(10f);
      renderer.setYLabelsAlign(Paint.Align.CENTER);
      renderer.addYTextLabel(0.0, "");
      for (int i = 0; i < 6; i++ ) {
          renderer.addYTextLabel(i + 1, String.valueOf(i + 1));
      }
      renderer.setYLabelsAlign(Paint.Align.RIGHT);
      renderer.setYLabelsPadding(10f);

      // Every series renderer gets filled circle points, whatever createRenderer set.
      for (int r = 0; r < renderer.getSeriesRendererCount(); r++) {
          ((XYSeriesRenderer) renderer.getSeriesRendererAt(r)).setFillPoints(true);
          ((XYSeriesRenderer) renderer.getSeriesRendererAt(r)).setPointStyle(PointStyle.CIRCLE);
      }

      renderer.setApplyBackgroundColor(true);
      renderer.setShowGrid(true);
      renderer.setPanEnabled(false, false);
      renderer.setZoomEnabled(false, false);
      // This later call overrides setShowLegend(true) above, so no legend is drawn.
      renderer.setShowLegend(false);


      // Padding
      int[] padding = renderer.getMargins();
      // Only the top margin is kept from the renderer. Left, bottom and right are converted from
      // dp (leftPadding, 30, 5) to pixels, and the array order is top, left, bottom, right.
      int top = padding[0];
      int left = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, leftPadding,
              getResources().getDisplayMetrics());
      int bottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30,
              getResources().getDisplayMetrics());
      int right = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
              getResources().getDisplayMetrics());
      padding = new int[]{top, left, bottom, right};
      renderer.setMargins(padding);

      // Text sizes are converted from dp and truncated to whole pixels before the float cast.
      renderer.setAxisTitleTextSize((float) (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13,
              getResources().getDisplayMetrics()));
      renderer.setLabelsTextSize((float) (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
              getResources().getDisplayMetrics()));


      // A new view is built from the current dataSet and renderer on each refresh.
      chartView = ChartFactory.getBubbleChartView(this, dataSet, renderer);

      LinearLayout layout = (LinearLayout) findViewById(R.id.scatterLayout);
      // The old chart view is removed first so repeated refreshes never stack charts; the new one
      // is 310 dp high.
      layout.removeAllViews();
      layout.addView(chartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
              (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                      310, getResources().getDisplayMetrics())));

  }
  
	/**
	 * Builds one series renderer per color, using the style at the same index, so styles must be
	 * at least as long as colors. Only the first filledPointCount (5) renderers fill below the
	 * line.
	 */
	protected XYMultipleSeriesRenderer createRenderer(int[] colors, PointStyle[] styles) {
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		int length = colors.length;
		for (int i = 0; i < length; i++) {
			XYSeriesRenderer r = new XYSeriesRenderer();
			r.setColor(colors[i]);
			r.setPointStyle(styles[i]);
			if (i < filledPointCount) {
				r.setFillBelowLine(true);
				r.setFillBelowLineColor(colors[i]);
			}
			renderer.addSeriesRenderer(r);
		}
		return (renderer);
	}	
  
	/**
	 * titles, xValues and yValues are read by the same index, so both lists need at least
	 * titles.length entries.
	 */
	protected XYMultipleSeriesDataset createDataSet(String[] titles, List<double[]> xValues, List<double[]> yValues) {
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		int length = titles.length;
		// occurrence count per (x, y) value pair on the 1..5 grid
		int[][] c = new int[5+1][5+1];
		for (int i = 0; i < length; i++) {
			XYSeries series = new XYSeries(titles[i]);
			XYValueSeries ren = new XYValueSeries(titles[i]);
			double[] xV = xValues.get(i);
			double[] yV = yValues.get(i);
			int seriesLength = xV.length;
			double maxSize = 1;
			for (int k = 0; k < seriesLength; k++) {
                // Values are truncated to int and used as indices, so they must lie in 0..5. Pairs
                // containing a 0 are counted but never plotted, because the loops below start at
                // 1. maxSize starts at 1 and tracks the largest count, and the table is shared by
                // all series, so counts add up across them.
                c[(int) xV[k]][(int) yV[k]]++;
                maxSize = Math.max(maxSize, c[(int) xV[k]][(int) yV[k]]);
            }
            // Only occupied cells become bubbles, sized relative to the busiest cell. With counts
            // 3 and 1 and maxSize 3, the sizes are 15 and 5 dp. The int cast truncates, so with
            // maxSize 20 a single occurrence gives 0.75, which is cut to 0.
            for (int j = 1; j < 5+1; j++) {
                for (int k = 1; k < 5+1; k++) {
                    if (c[j][k] != 0) {
                        series.add(j,k);
                        ren.add(j,k,
                                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                        (int) (c[j][k] * 15.0 / maxSize), getResources().getDisplayMetrics()));
                    }
                }
            }
			// Only the value series is added; it carries the bubble sizes that the bubble chart
			// draws.
			dataset.addSeries(ren);
		}
		return (dataset);
	}
	
	

}
