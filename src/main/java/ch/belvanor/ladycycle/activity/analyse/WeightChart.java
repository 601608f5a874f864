/*
 * Shows one cycle's daily weights as a line chart over three shaded bands for the infertile,
 * fertile and infertile phases, with average, minimum and maximum weight shown as text. onCreate
 * reads the shared database, starts at the latest cycle and attaches a swipe listener. Swipes move
 * cycleIndex through previousCycle and nextCycle, which keep it within 0..latestCycleIndex, and
 * then call refreshChart. refreshChart rebuilds the dataset, the renderer and the chart view from
 * scratch on every call, so nothing from one cycle carries over to the next. The activity finishes
 * at once when no database is open.
 */
package ch.belvanor.ladycycle.activity.analyse;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.belvanor.ladycycle.LadyCycle;
import ch.belvanor.ladycycle.R;
import ch.belvanor.ladycycle.cycle.CycleModel;
import ch.belvanor.ladycycle.helper.CycleDatabase;
import ch.belvanor.ladycycle.helper.MenuActions;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class WeightChart extends AppCompatActivity {
	// returns the whole numbers from l to u, both included
	public double[] range(int l, int u) {
		// The array holds u - l + 1 values, so range(1, 20) gives the twenty values 1.0 to 20.0,
		// and range(1, 0) gives an empty array.
		double[] v = new double[u - l + 1];
		for (int i = l; i <= u; i++) {
			v[i - l] = i;
		}
		return v;
	}
	/**
	 * chartView, dataSet and chartRenderer are replaced on every refreshChart call, so their
	 * initial values are only placeholders.
	 */
	private GraphicalView chartView;
	private XYMultipleSeriesDataset dataSet = new XYMultipleSeriesDataset();

	private XYMultipleSeriesRenderer chartRenderer = new XYMultipleSeriesRenderer();
	private LinearLayout touchLayout  ;
	private CycleDatabase database;
	private Resources appResources;
	/**
	 * Left chart margin in dp; refreshChart converts it to pixels.
	 */
	private int labelPaddingDp = 33;
	private MenuActions swipeListener;
	/**
	 * Zero-based index of the cycle on screen; 0 is the oldest, and the title adds 1 to it.
	 */
	private int cycleIndex;
	/**
	 * Upper bound for cycleIndex, read once in onCreate and not updated while the activity lives.
	 */
	private int latestCycleIndex;
	private CycleModel cycleStats;
	TextView cycleTitle;
	TextView avgWeightTitle;
	Resources resources;

	SharedPreferences prefs;
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// app icon in action bar clicked; goto parent activity.
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Set on every resume, so the title is restored whenever the activity returns to the
		// foreground.
		getSupportActionBar().setTitle(R.string.weightchart_weight);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate, so that the inflated views use it.
		setTheme(LadyCycle.getThemeStyle());
		super.onCreate(savedInstanceState);

		this.resources = this.getResources();
		setContentView(R.layout.weightchart);
		Drawable indicator = ResourcesCompat.getDrawable(getResources(),
				R.drawable.backvector_white, getApplicationContext().getTheme());
		// The back arrow is tinted with the app's text colour, so it stays visible on the themed
		// action bar.
		indicator.setColorFilter(LadyCycle.textColor,
				PorterDuff.Mode.SRC_ATOP);
		getSupportActionBar().setHomeAsUpIndicator(indicator);
		getSupportActionBar().setElevation(0f);
		database = LadyCycle.database;
		// Returning right after finish keeps refreshChart from running against a null database.
		if (database == null) {
			finish();
			return;
		}
		latestCycleIndex = database.getCurrentCycleIndex();
		cycleIndex = latestCycleIndex;

		this.prefs = PreferenceManager.getDefaultSharedPreferences(this
				.getBaseContext());
		appResources = getResources();

		cycleTitle = (TextView) findViewById(R.id.checkycycle_title_id);
		avgWeightTitle = (TextView) findViewById(R.id.weightchart_avgweight_title_id);

		// A right swipe moves to an older cycle. A left swipe moves to a newer one, or closes the
		// activity with a fade when the latest cycle is already shown; in that case nextCycle
		// leaves the index unchanged and the chart is still redrawn.
		swipeListener = new MenuActions() {
			@Override
			public void onSwipeRight() {
				previousCycle();
				refreshChart();
			}

			@Override
			public void onSwipeLeft() {
				if(cycleIndex == latestCycleIndex){
					finish();
					overridePendingTransition(R.anim.abc_fade_in,R.anim.abc_fade_out);
				}
				nextCycle();
				refreshChart();
			}
		};

		touchLayout = (LinearLayout) findViewById(R.id.checkcycleLayoutParent);
		touchLayout.setOnTouchListener(swipeListener);
		refreshChart();

	}

	private void nextCycle() {
		// Stops at the latest cycle, so the index never passes a cycle the database reports.
		if (cycleIndex == latestCycleIndex) {
			return;
		}
		cycleIndex++;
	}

	private void previousCycle() {
		// Stops at index 0, the oldest cycle.
		if (cycleIndex == 0) {
			return;
		}
		cycleIndex--;
	}

	protected void refreshChart() {

		String title = "";
		List<double[]> x = new ArrayList<double[]>();
		List<double[]> values = new ArrayList<double[]>();

		// Stats and weights are fetched again on each refresh, so a swipe always shows the data
		// for the new index.
		this.cycleStats = this.database.getCycle(cycleIndex);
		double[] weight = this.database.getWeights(cycleIndex);

		//chart
		title = appResources.getString(R.string.analyse_cycle_prefix) + " "
				+ String.valueOf(cycleIndex + 1);
		// The latest cycle gets the current-cycle label instead of the numbered one; for example,
		// index 2 of 3 would otherwise read as prefix plus 3.
		if (cycleIndex == latestCycleIndex) {
			title = appResources.getString(R.string.analyse_currentcycle);
		}
		cycleTitle.setText(title);
		
		

		// The x-axis always spans at least 20 days. With 12 weights, x is 1..20; indices 0..11
		// copy non-zero weights, while indices 12..19 and any zero weight become Double.MAX_VALUE
		// instead of being plotted as 0.
		if (weight.length < 20) {
			x.add(range(1, 20));
			double[] val = new double[20];
			for (int i = 0; i < 20; i++) {
				if (i < weight.length) {
					if (weight[i] == 0) {
						val[i] = Double.MAX_VALUE;
					} else {
						val[i] = weight[i];
					}
				} else
					val[i] = Double.MAX_VALUE;
			}
			values.add(val);
		} else {
			// With 20 or more weights, the axis covers exactly the data; 28 weights give days
			// 1..28.
			x.add(range(1, weight.length));
			double[] val = new double[weight.length];
			for (int i = 0; i < weight.length; i++) {
				if (weight[i] == 0) {
					val[i] = Double.MAX_VALUE;
				} else {
					val[i] = weight[i];
				}
			}
			values.add(val);
		}

		// Show stats data
		double avgWeight = this.cycleStats.getAverageWeight();

		
		double minWeight = this.cycleStats.getMinWeight();
		double maxWeight = this.cycleStats.getMaxWeight();

		TextView textView_avgWeight = (TextView) findViewById(R.id.weightchart_avgweight_id);
		TextView textView_minWeight = (TextView) findViewById(R.id.weightchart_minweight_id);
		TextView textView_maxWeight = (TextView) findViewById(R.id.weightchart_maxweight_id);

		DecimalFormat df = new DecimalFormat("0.00");
		// An average of 0 is taken to mean the cycle has no weights, so all three fields show a
		// dash.
		if (avgWeight == 0) {
			textView_avgWeight.setText("-");
			textView_minWeight.setText("-");
			textView_maxWeight.setText("-");
		} else {
			textView_avgWeight.setText(df.format(avgWeight) + " "
					+ LadyCycle.weightUnit);
			textView_minWeight.setText(df.format(minWeight) + " "
					+ LadyCycle.weightUnit);
			textView_maxWeight.setText(df.format(maxWeight) + " "
					+ LadyCycle.weightUnit);
		}

		// Number of day positions, always at least 20; it is both the x-axis maximum and the end
		// of the last band.
		int length = x.get(0).length;

		String[] titles = new String[] { title };
		// There are four renderers for the four series added to dataSet below, in this order:
		// infertile band, fertile band, infertile band, and the weight line as white diamonds.
		// color and styles must stay the same length.
		int[] color = new int[] { LadyCycle.colorInfertileLight,
				LadyCycle.colorFertileLight, LadyCycle.colorInfertileLight,
				android.graphics.Color.WHITE };

		PointStyle[] styles = new PointStyle[] {  PointStyle.POINT, PointStyle.POINT,
				PointStyle.POINT, PointStyle.DIAMOND };
		this.chartRenderer = new XYMultipleSeriesRenderer();
		this.dataSet = new XYMultipleSeriesDataset();


		for (int i = 0; i < color.length; i++) {
			XYSeriesRenderer r = new XYSeriesRenderer();
			r.setColor(color[i]);
			r.setPointStyle(styles[i]);
			this.chartRenderer.addSeriesRenderer(r);
		}
		int chartLength = this.chartRenderer.getSeriesRendererCount();
		for (int i = 0; i < chartLength; i++) {
			XYSeriesRenderer r = (XYSeriesRenderer) this.chartRenderer.getSeriesRendererAt(i);
			r.setFillPoints(true);
		}
		double chartMax = 100;
		double chartMin = 40;

		
		// Without weights, the y-range falls back to 40..100. Otherwise it is the minimum minus 1
		// to the maximum plus 1, so weights from 58.2 to 61.0 give 57.2..62.0.
		if (avgWeight == 0) {
			
			
			chartMin=40;
			chartMax=100;
		} else {
			chartMax=maxWeight+1;
			chartMin=minWeight-1;
		}
		setChartSettings(
				this.chartRenderer,
				"",
				appResources.getString(R.string.checkcycle_day),
				appResources
						.getString(R.string.weightchart_weight)
						+ " ("
						+ LadyCycle.weightUnit
						+ ")", 1, length, chartMin, chartMax,
				android.graphics.Color.LTGRAY,
				android.graphics.Color.GRAY);
		
		this.chartRenderer.setXLabels(12);
		this.chartRenderer.setYLabels(10);

		this.chartRenderer.setShowGrid(true);
		this.chartRenderer.setApplyBackgroundColor(true);
		this.chartRenderer.setAxesColor(android.graphics.Color.GRAY);
		this.chartRenderer.setLabelsColor(android.graphics.Color.LTGRAY);

		// The three band series lie at chartMax, and filling below the line shades the whole chart
		// height over each band's x-span.
		XYSeriesRenderer r = (XYSeriesRenderer) this.chartRenderer.getSeriesRendererAt(0);
		r.setFillBelowLine(true);
		r.setFillBelowLineColor(color[0]);

		r = (XYSeriesRenderer) this.chartRenderer.getSeriesRendererAt(1);
		r.setFillBelowLine(true);
		r.setFillBelowLineColor(color[1]);
		
		r = (XYSeriesRenderer) this.chartRenderer.getSeriesRendererAt(2);
		r.setFillBelowLine(true);
		r.setFillBelowLineColor(color[2]);
		


		// Unfruchtbar
		double firstFertileDay = this.database.getPeriodStart(cycleIndex) + 1; // x-axis starts with 1
		double lastFertileDay = database.getPeriodEnd(cycleIndex) + 1; // x-axis starts with 1
		// An unknown end (-1) gives 0; the fertile band then runs on to the axis end.
		if (lastFertileDay == 0) {
			lastFertileDay = length;
		}
		
		double fertileTemp = 0;
		// From firstFertileDay 2 on, the border is moved half a day right, so day 5 gives a border at
		// 4.5.
		if(firstFertileDay != 1){
			fertileTemp = 0.5;
		}

		// Each band is two points at chartMax. For example, a period start index of 4 and end
		// index of 13 with length 20 give firstFertileDay 5 and lastFertileDay 14, so the bands
		// run 1–4.5, 4.5–14 and 14–20.
		XYSeries series = new XYSeries(
				appResources.getString(R.string.checkcycle_unfrucht1));

		series.add((double) 1, chartMax);
		series.add(firstFertileDay + fertileTemp - 1, chartMax);
		dataSet.addSeries(series);

		// Fruchtbar
		series = new XYSeries(
				appResources.getString(R.string.checkcycle_frucht));

		series.add(firstFertileDay + fertileTemp - 1, chartMax);
		series.add(lastFertileDay, chartMax);
		dataSet.addSeries(series);

		// Unfruchtbar
		series = new XYSeries(
				appResources.getString(R.string.checkcycle_unfrucht2));

		series.add(lastFertileDay, chartMax);
		series.add(length, chartMax);
		dataSet.addSeries(series);

		// The weight series is added after the bands, so it matches the fourth renderer and is
		// drawn on top of the shading.
		int seriesNr = titles.length;
		for (int i = 0; i < seriesNr; i++) {

			series = new XYSeries(titles[i]);
			double[] xV = x.get(i);
			double[] yV = values.get(i);
			int seriesLength = xV.length;
			for (int k = 0; k < seriesLength; k++) {
				series.add(xV[k], yV[k]);
			}

			dataSet.addSeries(series);
		}

		// The chart is fixed; navigation between cycles happens only by swipe.
		this.chartRenderer.setPanEnabled(false, false);
		this.chartRenderer.setZoomEnabled(false, false);
		// Clears the x-axis title that setChartSettings set from the day string just above.
		this.chartRenderer.setXTitle("");

		this.chartRenderer.setShowLegend(false);

		// The left-hand margin follows labelPaddingDp; all sizes are converted from dp to pixels
		// for the current screen.
		int[] margins = this.chartRenderer.getMargins();
		margins[1] = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, labelPaddingDp, getResources()
						.getDisplayMetrics());
		margins[2] = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 15, getResources()
						.getDisplayMetrics());
		margins[3] = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 5, getResources()
						.getDisplayMetrics());
		this.chartRenderer.setMargins(margins);

		// The int cast drops any fraction, so text sizes are whole pixel values.
		this.chartRenderer.setAxisTitleTextSize(
				(float) (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 13, getResources()
								.getDisplayMetrics()));
		this.chartRenderer.setLabelsTextSize((float) (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 10, getResources()
						.getDisplayMetrics()));

		chartView = ChartFactory.getLineChartView(WeightChart.this,
				dataSet, chartRenderer);

		LinearLayout layoutChart = (LinearLayout) findViewById(R.id.weightChartLayout);
		// Clearing the container first replaces the old chart on each refresh instead of stacking
		// a new one under it.
		layoutChart.removeAllViews();
		layoutChart.addView(
				chartView,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						(int) TypedValue.applyDimension(
								TypedValue.COMPLEX_UNIT_DIP, 300,
								resources.getDisplayMetrics())));

	}

	/**
	 * Copies titles, axis ranges and colours onto the renderer; refreshChart calls it with x from
	 * 1 to the day count and y from chartMin to chartMax.
	 */
	protected void setChartSettings(XYMultipleSeriesRenderer renderer, String title, String xTitle, String yTitle, double xMin,
			double xMax, double yMin, double yMax, int axesColor, int labelsColor) {
		renderer.setChartTitle(title);
		renderer.setXTitle(xTitle);
		renderer.setYTitle(yTitle);
		renderer.setXAxisMin(xMin);
		renderer.setXAxisMax(xMax);
		renderer.setYAxisMin(yMin);
		renderer.setYAxisMax(yMax);
		renderer.setAxesColor(axesColor);
		renderer.setLabelsColor(labelsColor);
	}

}
