/*
 * Shows an analysis screen for one cycle at a time. It has a line chart with five filled phase
 * bands and three user-chosen symptom curves, a small stacked bar chart of menses values, and text
 * fields with dates, duration and predictions. onCreate wires the views, swipe gestures and six
 * selection buttons, restores the three symptom choices from shared preferences and calls
 * setupCharts, which builds the renderers and then calls refresh. refresh runs computeRanges,
 * loadCycleData, buildChartData, redrawCharts and updateInfoViews in that order, all working on
 * shared fields such as currentCycle, the selection indices and the phase boundaries. Swipes move
 * currentCycle between 0 and latestCycle and refresh everything, while the selection buttons only
 * reload and redraw the charts.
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
import ch.belvanor.ladycycle.cycle.CycleModel;
import ch.belvanor.ladycycle.helper.CycleDatabase;
import ch.belvanor.ladycycle.helper.MenuActions;

import java.util.ArrayList;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * All chart state lives in fields so the swipe and click handlers can rebuild the display from the
 * current values.
 */
public class AnalyseDisplay extends AppCompatActivity {
	  /**
	   * Both views are replaced by new ones on every redraw, after the old one is removed from its
	   * layout.
	   */
	  private GraphicalView chartView;
	  private GraphicalView mensChartView;
	  private MenuActions swipeListener;
	  private LinearLayout swipeLayout;
	  private TextView titleView;
	  TextView startDayView, endDayView, durationView, mensPredictView, mensPredictDayView, ovulationDayView;
	  TextView mensPredictTitleView, mensPredictDayTitleView;
	  private SharedPreferences prefs;
	  Resources resources;
	  private Resources appResources;
	  private CycleDatabase cycleHelper;
	  private String[] chartTitles;
	  private String[] mensTitles;
	  private TextView titleSel1, titleSel2, titleSel3;
	  private int[] heisseFarben;
	  private int[] highlightColors;
	  private PointStyle[] heissPunkte;
	  /**
	   * Stroke width for every cycle chart series, read from the analysislinewidth preference in
	   * onCreate.
	   */
	  private float lineWidth = 3f;  
	  /**
	   * Left chart margin in dp, converted to pixels and used by both charts.
	   */
	  private int leftMargin = 33;
	  /**
	   * Zero-based cycle indices; latestCycle is fixed in onCreate and currentCycle moves between
	   * 0 and it.
	   */
	  private int currentCycle, latestCycle;
	  /**
	   * Shortest x range for both charts; shorter cycles are still drawn over 20 days, and their
	   * menses data is padded with zeros.
	   */
	  private static int minDisplayDays = 20;
	  
	  // Auswahl Zeug:
	  private int seriesCount = 3, firstSeriesIndex = 5; 
	  /**
	   * Indices into auswahlNamen for the three symptom curves; selectionCount is that array's
	   * length, set in setupCharts before the first clamp.
	   */
	  private int selection1 = 0, selection2 = 0, selection3 = 0, selectionCount;
	  /**
	   * Entries 0..2 match selection1..3: x values 1..cycleLength and the symptom values for those
	   * days.
	   */
	  List<double[]> selectionDaten = new ArrayList<double[]>();
	  List<double[]> selectionValues = new ArrayList<double[]>();
	  /**
	   * Single-entry lists for the menses bar series, rebuilt by loadCycleData.
	   */
	  List<double[]> mensValues = new ArrayList<double[]>();
	  List<double[]> mensDaten = new ArrayList<double[]>();
	  private String[] auswahlNamen;
	  /**
	   * Y range of the cycle chart; the phase bands are flat lines at yMax filled down to the
	   * axis.
	   */
	  private int yMin = 0;
	  private int yMax = 6;
	  private int mensEnd = 0;
	  /**
	   * Day boundaries of the phase bands, set by computeRanges; all zero while the latest cycle
	   * is shown.
	   */
	  private int zg_start = 0, zg_ende = 0, gelb_start = 0, gelb_ende = 0;
	  /**
	   * The datasets are replaced by buildChartData, while the renderers are built in setupCharts
	   * and only reconfigured afterwards.
	   */
	  private XYMultipleSeriesDataset lineData = new XYMultipleSeriesDataset();
	  private XYMultipleSeriesRenderer lineRenderer = new XYMultipleSeriesRenderer();
	  private XYMultipleSeriesDataset mensData = new XYMultipleSeriesDataset();
	  private XYMultipleSeriesRenderer mensRenderer = new XYMultipleSeriesRenderer();
	  private int cycleLength;
	  
	  // Helper
	  public double[] buildRange(int from, int to)
	  {
	    // Returns the integers from..to as doubles, e.g. buildRange(1, 4) gives 1, 2, 3, 4. A to
	    // of from - 1 gives an empty array, and a smaller to gives a negative size, which makes
	    // the allocation throw NegativeArraySizeException.
	    int size = to - from + 1;
	    double[] result = new double[size];
	    for (int i=from; i<=to; i++)
	    {
	      result[i-from] = i;
	    }
	    return result;
	  }

	/**
	 * Reads the stored choice for column index 0..2. The value is kept as a string and parsed
	 * here; a missing key or missing preferences give 0, the first entry of auswahlNamen. A stored
	 * string that is not an integer makes parseInt throw NumberFormatException. The result is not
	 * range-checked here; computeRanges clamps it later.
	 */
	private int loadSelection(int index)
	{
		String ident = "AnalyseDisplaySelection" + index;
		if (prefs == null)
			return 0;
		if (prefs.contains(ident))
			return Integer.parseInt(prefs.getString(ident, "0"));
		else
			return 0;
	}

	/**
	 * Stores the value as a string under the key scheme loadSelection reads; commit writes
	 * synchronously and its result is not checked.
	 */
	private void saveSelection(int index, int value)
	{
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
			return;
		String ident = "AnalyseDisplaySelection" + index;
		editor.putString(ident, String.valueOf(value));
		editor.commit();
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    getMenuInflater().inflate(R.menu.analysis, menu);
	    return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		} else {
			return handleMenuItem(item);
		}
	}
	
	/**
	 * Returns true only for the premium item, so unhandled ids report false to the caller.
	 */
	private boolean handleMenuItem(MenuItem item) {
		switch (item.getItemId()) {
	
		case R.id.ctx_premium_flutter:
			LadyCycle.requestPremiumReport();
			return true;
	
		default:
			return false;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Set on every resume, once the action bar exists.
		this.getSupportActionBar().setTitle(R.string.drawer_analysis);
	}
	  
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The theme is set before super.onCreate so the views inflated below use it.
		this.setTheme(LadyCycle.getThemeStyle());
		super.onCreate(savedInstanceState);

		resources = this.getResources();
		setContentView(R.layout.analanzeige);
		Drawable back = ResourcesCompat.getDrawable(this.getResources(), R.drawable.backvector_white, getApplicationContext().getTheme());
		// SRC_ATOP tints only the opaque pixels of the arrow, with the app text colour.
		back.setColorFilter(LadyCycle.textColor, PorterDuff.Mode.SRC_ATOP); 
		getSupportActionBar().setHomeAsUpIndicator(back);
		getSupportActionBar().setElevation(0);

		cycleHelper = LadyCycle.database;
		// Without a database the activity closes before any view or listener is set up.
		if (cycleHelper == null)
		{
			finish();
			return;
		}
		// Both start at the current cycle, so the screen opens on the running cycle.
		currentCycle = latestCycle = cycleHelper.getCurrentCycleIndex();

		prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		appResources = this.getResources();

		try
		{
			// The pref is a string. An absent key gives the default width 3, and an unparsable
			// value keeps the initial 3f.
			lineWidth = Float.parseFloat(prefs.getString("analysislinewidth", "3"));
		} catch (Exception e)
		{
		}

		// An entry's position is the symptom index passed to getSymptomValues and saved in the
		// preferences, so reordering or inserting entries changes what stored choices and queries
		// mean. There are 42 entries, indices 0..41.
		auswahlNamen = new String[] { appResources.getString(R.string.analyse_NONE), // Kein (0)
			appResources.getString(R.string.analyse_STIMMUNG),
			appResources.getString(R.string.analyse_STRESSLEVEL),
			appResources.getString(R.string.analyse_SEX_DESIRE),

			appResources.getString(R.string.analyse_PAIN_HEADACHE),
			appResources.getString(R.string.analyse_PAIN_STOMACHCRAMPS),
			appResources.getString(R.string.analyse_PAIN_OTHERSTOMACHPAIN),
			appResources.getString(R.string.analyse_PAIN_BACKPAIN),
			appResources.getString(R.string.analyse_PAIN_MIDDLEPAIN),
			appResources.getString(R.string.analyse_PAIN_SENSITIVEBREASTS),
			appResources.getString(R.string.analyse_PAIN_TENSEBREASTS),
			appResources.getString(R.string.analyse_PAIN_BREASTSTITCH),
			appResources.getString(R.string.analyse_PAIN_TENSELIPS),
			appResources.getString(R.string.analyse_PAIN_OTHER_STRENGTH),

			appResources.getString(R.string.analyse_APPETITE_INCREASED),
			appResources.getString(R.string.analyse_APPETITE_FULL),
			appResources.getString(R.string.analyse_APPETITE_DECREASED),

			appResources.getString(R.string.analyse_DIGEST_WIND),
			appResources.getString(R.string.analyse_DIGEST_QUALM),
			appResources.getString(R.string.analyse_DIGEST_CONGESTION),
			appResources.getString(R.string.analyse_DIGEST_DIARRHEA),
			appResources.getString(R.string.analyse_DIGEST_OTHER_STRENGTH),

			appResources.getString(R.string.analyse_BODY_HEATWALL),
			appResources.getString(R.string.analyse_BODY_SWEAT),
			appResources.getString(R.string.analyse_BODY_SWEATNIGHT),
			appResources.getString(R.string.analyse_BODY_CIRCULATORYDIST),
			appResources.getString(R.string.analyse_BODY_SLEEP),
			appResources.getString(R.string.analyse_BODY_SKIN),
			appResources.getString(R.string.analyse_BODY_WEIGHTINCR),
			appResources.getString(R.string.analyse_BODY_HEARTRACE),
			appResources.getString(R.string.analyse_BODY_VERTIGO),
			appResources.getString(R.string.analyse_BODY_BLOODPRESSINCR),
			appResources.getString(R.string.analyse_BODY_BLOODPRESSDECR),
			appResources.getString(R.string.analyse_BODY_OTHER_STRENGTH),

			appResources.getString(R.string.analyse_PSYCH_TIRED),
			appResources.getString(R.string.analyse_PSYCH_CONC),
			appResources.getString(R.string.analyse_PSYCH_CRANK),
			appResources.getString(R.string.analyse_PSYCH_DEPR),
			appResources.getString(R.string.analyse_PSYCH_MOODY),
			appResources.getString(R.string.analyse_PSYCH_FEAR),
			appResources.getString(R.string.analyse_PSYCH_NERVOUS),
			appResources.getString(R.string.analyse_PSYCH_OTHER_STRENGTH) };

		titleSel1 = (TextView)findViewById(R.id.analyse_title_sel1);
		titleSel2 = (TextView)findViewById(R.id.analyse_title_sel2);
		titleSel3 = (TextView)findViewById(R.id.analyse_title_sel3);

		titleView = (TextView)findViewById(R.id.analyse_title_id);
		startDayView = (TextView)findViewById(R.id.analysis_startday_id);
		endDayView = (TextView)findViewById(R.id.analysis_endday_id);
		durationView = (TextView)findViewById(R.id.analysis_duration_id);
		ovulationDayView = (TextView)findViewById(R.id.analysis_ovulationday_id);
		mensPredictView = (TextView)findViewById(R.id.analysis_menspredict_id);
		mensPredictDayView = (TextView)findViewById(R.id.analysis_menspredictday_id);
		mensPredictTitleView = (TextView)findViewById(R.id.analysis_menspredict_title_id);
		mensPredictDayTitleView = (TextView)findViewById(R.id.analysis_menspredictday_title_id);

		swipeListener = new MenuActions() {
			@Override
			public void onSwipeRight() {
				// A right swipe goes to the older cycle; at cycle 0 previousCycle does nothing and
				// refresh redraws the same cycle.
				previousCycle();
				refresh();
			}

			@Override
			public void onSwipeLeft() {
				// On the latest cycle a left swipe closes the screen with a fade; nextCycle then
				// returns without change.
				if (currentCycle == latestCycle) {
					AnalyseDisplay.this.finish();
					AnalyseDisplay.this
							.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
				}
				nextCycle();
				refresh();
			}
		};

		// Swipes are detected on the parent layout.
		swipeLayout = (LinearLayout)findViewById(R.id.checkcycleLayoutParent);
		swipeLayout.setOnTouchListener(swipeListener);

		((Button)findViewById(R.id.analyse_prev_sel1)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				// The index must change first because loadCycleData reads it for the titles and
				// values. computeRanges and updateInfoViews are skipped because the phase bands
				// and text fields do not depend on the selection.
				shiftSelection(1, -1);
				loadCycleData();
				buildChartData();
				redrawCharts();
			}
		});

		((Button)findViewById(R.id.analyse_next_sel1)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				// Same sequence with the index moved forward; it stops at the last entry instead
				// of wrapping.
				shiftSelection(1, 1);
				loadCycleData();
				buildChartData();
				redrawCharts();
			}
		});

		((Button)findViewById(R.id.analyse_prev_sel2)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				shiftSelection(2, -1);
				loadCycleData();
				buildChartData();
				redrawCharts();
			}
		});

		((Button)findViewById(R.id.analyse_next_sel2)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				shiftSelection(2, 1);
				loadCycleData();
				buildChartData();
				redrawCharts();
			}
		});

		((Button)findViewById(R.id.analyse_prev_sel3)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				shiftSelection(3, -1);
				loadCycleData();
				buildChartData();
				redrawCharts();
			}
		});

		((Button)findViewById(R.id.analyse_next_sel3)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				shiftSelection(3, 1);
				loadCycleData();
				buildChartData();
				redrawCharts();
			}
		});

		// Restored indices may be out of range; refresh clamps them through computeRanges before
		// loadCycleData uses them.
		selection1 = loadSelection(0);
		selection2 = loadSelection(1);
		selection3 = loadSelection(2);

		// Must run after auswahlNamen and the selections are set, since it sets selectionCount and
		// triggers the first refresh.
		setupCharts();
	}
	
	/** Prepares the chart renderers and shows the current cycle. */
	private void setupCharts()
	{
		// Set Styles
		int[] colors = new int[] { LadyCycle.colorInfertileLight, LadyCycle.colorFertileLight, LadyCycle.colorBlueLight, LadyCycle.colorFertileLight, LadyCycle.colorInfertileLight, Color.WHITE, Color.rgb(255,194,255), Color.rgb(170,194,255) };
		// Eight entries in the order buildChartData adds its series: five phase bands, then the
		// three symptom curves from firstSeriesIndex 5.
		heisseFarben = colors;
		PointStyle[] styles = new PointStyle[]
				{ PointStyle.POINT, PointStyle.POINT, PointStyle.POINT, PointStyle.POINT,
			PointStyle.POINT, PointStyle.DIAMOND, PointStyle.DIAMOND, PointStyle.DIAMOND };
		heissPunkte = styles;
		// buildRenderer fills below the first five series, turning each flat line at yMax into a
		// coloured band.
		lineRenderer = buildRenderer(heisseFarben, heissPunkte);

		// Must be set before refresh, because shiftSelection clamps against it.
		selectionCount = auswahlNamen.length;

		// MensChart:
		int[] farben = { LadyCycle.colorRedAccent };

		highlightColors = farben;
		// One renderer for the single menses series built in loadCycleData.
		mensRenderer = new XYMultipleSeriesRenderer();
		int count = highlightColors.length;
		for (int i = 0; i < count; i++) {
			XYSeriesRenderer r = new XYSeriesRenderer();
			r.setColor(highlightColors[i]);
			mensRenderer.addSeriesRenderer(r);
		}

		refresh();
	}

	private void loadCycleData()
	{
		// Indices 0..4 name the phase bands and 5..7 the current selections, matching the series
		// order in buildChartData.
		chartTitles = new String[] { appResources.getString(R.string.analyse_mens_title),
				appResources.getString(R.string.analyse_follikel_title),
				appResources.getString(R.string.analyse_ovu_title),
				appResources.getString(R.string.analyse_luteal_title),
				appResources.getString(R.string.analyse_premens_title), auswahlNamen[selection1],
				auswahlNamen[selection2], auswahlNamen[selection3] };

		selectionDaten = new ArrayList<double[]>();
		selectionValues = new ArrayList<double[]>();
		// cycleLength also sets the chart width in drawCycleChart and drawMensChart.
		cycleLength = cycleHelper.getCycleLength(currentCycle);
		selectionDaten.add(buildRange(1, cycleLength));
		selectionDaten.add(buildRange(1, cycleLength));
		selectionDaten.add(buildRange(1, cycleLength));
		// Each value array must hold at least cycleLength entries, since buildChartData reads one
		// value per x position.
		selectionValues.add(cycleHelper.getSymptomValues(currentCycle, selection1));
		selectionValues.add(cycleHelper.getSymptomValues(currentCycle, selection2));
		selectionValues.add(cycleHelper.getSymptomValues(currentCycle, selection3));

		// Mens
		mensTitles = new String[] { appResources.getString(R.string.checkcycle_mens) };

		mensValues = new ArrayList<double[]>();
		mensDaten = new ArrayList<double[]>();
		double[] data = cycleHelper.getMensValues(currentCycle);

		double[] daten;
		// Example: cycleLength 12 with 12 menses values gives x 1..20 and values of 12 real
		// entries followed by eight zeros. Cycles of 20 days or more use data.length as the x
		// count.
		if (cycleLength < minDisplayDays) {
			daten = new double[minDisplayDays];
			double[] daten1 = new double[minDisplayDays];
			for (int i = 0; i < minDisplayDays; i++) {
				daten[i] = 1.0 + i;
				if (i < data.length)
					daten1[i] = data[i];
				else
					daten1[i] = 0.0;
			}
			data = daten1;
		} else
			daten = buildRange(1, data.length);
		mensDaten.add(daten);
		mensValues.add(data);
	}
	
	/** Prepare data needed for drawing the main and menses charts. */
	private void buildChartData()
	{
		// Each band is a two-point horizontal line at yMax between consecutive boundaries. With
		// mensEnd 5, ovulation day 14 and length 28 the bands span 1–5, 5–13, 13–15, 15–23 and
		// 23–28. For the latest cycle all boundaries are 0, so the bands lie at or left of the
		// axis minimum 1.
		lineData = new XYMultipleSeriesDataset();

		XYSeries zg = new XYSeries(chartTitles[0]);
		zg.add(1, yMax);
		zg.add(mensEnd, yMax);
		lineData.addSeries(zg);

		XYSeries fg = new XYSeries(chartTitles[1]);
		fg.add(mensEnd, yMax);
		fg.add(zg_start, yMax);
		lineData.addSeries(fg);

		XYSeries zb = new XYSeries(chartTitles[2]);
		zb.add(zg_start, yMax);
		zb.add(zg_ende, yMax);
		lineData.addSeries(zb);

		XYSeries lg = new XYSeries(chartTitles[3]);
		lg.add(zg_ende, yMax);
		lg.add(gelb_start, yMax);
		lineData.addSeries(lg);

		XYSeries gg = new XYSeries(chartTitles[4]);
		gg.add(gelb_start, yMax);
		gg.add(gelb_ende, yMax);
		lineData.addSeries(gg);

		// seriesCount curves whose titles start at chartTitles index firstSeriesIndex;
		// achartengine pairs series and renderers by position, so this order must match
		// heisseFarben.
		for (int i = 0; i < seriesCount; i++)
		{
			XYSeries r = new XYSeries(chartTitles[firstSeriesIndex + i]);
			double[] werte1 = selectionDaten.get(i);
			double[] werte2 = selectionValues.get(i);
			int count = werte1.length;
			for (int ii = 0; ii < count; ii++)
			{
				double werta1 = werte1[ii];
				double werta2 = werte2[ii];
				r.add(werta1, werta2);
			}
			lineData.addSeries(r);
		}

		mensData = new XYMultipleSeriesDataset();
		int count = mensTitles.length;
		for (int i = 0; i < count; ++i)
		{
			// toXYSeries places value k at x k + 1, so bar positions equal day numbers.
			CategorySeries series = new CategorySeries(mensTitles[i]);
			final double[] valueList = mensValues.get(i);
			for (double value : valueList)
			{
				series.add(value);
			}
			mensData.addSeries(series.toXYSeries());
		}
	}

	private void computeRanges()
	{
		// For the running cycle all boundaries are set to zero.
		if (currentCycle == latestCycle)
		{
			mensEnd = 0;
			zg_start = 0;
			zg_ende = 0;
			gelb_start = 0;
			gelb_ende = 0;
		} else
		{
			mensEnd = cycleHelper.getMensEnd(currentCycle);
			// The last band covers the final five days, e.g. length 28 gives 23..28.
			gelb_start = cycleHelper.getCycleLength(currentCycle) - 5;
			gelb_ende = cycleHelper.getCycleLength(currentCycle);
			int ovu = cycleHelper.getOvulationDay(currentCycle);
			// -1 means the database returned no ovulation day; the fallback is getDefaultDayIndex
			// plus one.
			if (ovu == -1)
			{
				// Default
				ovu = (cycleHelper.getDefaultDayIndex() + 1);
			}
			// The ovulation band spans one day either side, e.g. day 14 gives 13..15.
			zg_start = ovu - 1;
			zg_ende = ovu + 1;
		}

		// Also: Show Selection/dates
		shiftSelection(1, 0);
		// Together with the call above, a shift of 0 keeps each index but clamps it into
		// 0..selectionCount-1, shows its name and saves it, so restored values are valid before
		// loadCycleData reads them.
		shiftSelection(2, 0);
		shiftSelection(3, 0);
	}
	
	/** Updates menses and main charts. */
	private void redrawCharts()
	{
		drawCycleChart();
		drawMensChart();
	}

	private void drawCycleChart()
	{
		final int axisColor = Color.LTGRAY;
		// Customizations
		int count2 = lineRenderer.getSeriesRendererCount();
		// Applied on every draw so each series uses the current lineWidth with filled points.
		for (int i = 0; i < count2; i++) {
			((XYSeriesRenderer)lineRenderer.getSeriesRendererAt(i)).setFillPoints(true);
			((XYSeriesRenderer)lineRenderer.getSeriesRendererAt(i)).setLineWidth(lineWidth);
		}
		int length = cycleLength;
		// Example: a 14-day cycle is drawn on an x axis from 1 to 20.
		if (length < minDisplayDays)
			length = minDisplayDays;

		configureRenderer(lineRenderer /* renderer */, "" /* title */, "" /* xTitle */,
				appResources.getString(R.string.analyse_yaxes_title) /* yTitle */, 1 /* xMin */,
				length /* xMax */, yMin /* yMin */, yMax /* yMax */, axisColor /* axesColor */,
				Color.GRAY /* labelsColor */);
		lineRenderer.setXLabels(12);
		lineRenderer.setYLabels(10);
		// achartengine orders margins top, left, bottom, right; left, bottom and right are set
		// from dp converted to pixels, and top keeps its value.
		int[] jh = lineRenderer.getMargins();
		jh[1] = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, leftMargin, getResources().getDisplayMetrics());
		jh[2] = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
		jh[3] = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
		lineRenderer.setMargins(jh);
		lineRenderer.setShowGrid(true);
		lineRenderer.setPanEnabled(false, false);
		lineRenderer.setZoomEnabled(false, false);
		// The (float)(int) cast truncates the pixel size to a whole number.
		lineRenderer.setAxisTitleTextSize((float)(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13, getResources()
				.getDisplayMetrics()));
		lineRenderer.setLabelsTextSize((float)(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources()
				.getDisplayMetrics()));
		lineRenderer.setLegendTextSize((float)(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources()
				.getDisplayMetrics()));
		lineRenderer.setYLabelsAlign(Paint.Align.RIGHT);
		lineRenderer.setYLabelsPadding(10.0F);

		// Show
		chartView = ChartFactory.getLineChartView(AnalyseDisplay.this, lineData, lineRenderer);
		LinearLayout layout = (LinearLayout)findViewById(R.id.analyseLayout);
		// Removing the old chart first keeps only one view in the layout after repeated redraws.
		layout.removeAllViews();
		layout.addView(chartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 220, resources
						.getDisplayMetrics())));
	}

	private void drawMensChart()
	{
		final int axisColor = Color.LTGRAY;
		// Customizations
		int length = cycleLength;
		if (length < minDisplayDays)
			length = minDisplayDays;
		// Fixed y range 0..5 with no y labels; the x range matches the cycle chart.
		configureRenderer(mensRenderer, "", "", "", 1, length, 0, 5, axisColor, Color.GRAY);
		mensRenderer.setXLabels(12);
		mensRenderer.setYLabels(0);
		mensRenderer.setShowGrid(false);
		mensRenderer.setApplyBackgroundColor(true);
		mensRenderer.setPanEnabled(false, false);
		mensRenderer.setZoomEnabled(false, false);
		mensRenderer.setBarSpacing(.1);
		mensRenderer.setOrientation(XYMultipleSeriesRenderer.Orientation.HORIZONTAL);
		// Same margins as the cycle chart, taken from the shared leftMargin.
		int[] jh = mensRenderer.getMargins();
		jh[1] = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, leftMargin, getResources().getDisplayMetrics());
		jh[2] = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
		jh[3] = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
		mensRenderer.setMargins(jh);

		mensRenderer.setShowLegend(false);
		mensRenderer.setAxisTitleTextSize((float)(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13, getResources()
				.getDisplayMetrics()));
		mensRenderer.setLabelsTextSize((float)(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources()
				.getDisplayMetrics()));

		// Show
		mensChartView = ChartFactory.getBarChartView(AnalyseDisplay.this, mensData, mensRenderer, BarChart.Type.STACKED);
		LinearLayout layout = (LinearLayout)findViewById(R.id.analysisMensLayout);
		layout.removeAllViews();
		layout.addView(mensChartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, resources
						.getDisplayMetrics())));
	}

	/*
	 * Complete reload of screen Load/Compute Data, re-draw display (Chart)
	 */
	private void refresh()
	{
		// The index is zero-based, so cycle index 3 is titled with the prefix and 4.
		String txt;
		if (currentCycle == latestCycle)
		{
			txt = appResources.getString(R.string.analyse_currentcycle);
		} else
		{
			txt = appResources.getString(R.string.analyse_cycle_prefix) + " "
					+ String.valueOf(currentCycle + 1);
		}
		titleView.setText(txt);

		// computeRanges runs first because it clamps the selections loadCycleData uses;
		// buildChartData then needs both the boundaries and the loaded values.
		computeRanges();
		loadCycleData();

		buildChartData();
		redrawCharts();

		updateInfoViews();
	}

	private void updateInfoViews()
	{
		// Fills the text fields from the CycleModel of currentCycle.
		CycleModel model = cycleHelper.getCycle(currentCycle);
		startDayView.setText(model.getFirstDateText());
		endDayView.setText(model.getLastDateText());
		durationView.setText(String.valueOf(model.getDayTotal()));
		int oDay = model.predictOvulationIndex();
		// A negative value means no day was found. Any other value is zero-based and is shown plus one.
		if (oDay < 0)
		{
			ovulationDayView.setText(appResources
					.getString(R.string.checkycycle_ovulationday_notfound));
		} else
		{
			ovulationDayView.setText(String.valueOf(oDay + 1));
		}

		// Menses
		if (latestCycle == currentCycle)
		{
			// Predictions are shown only for the running cycle; a negative day count fills both
			// fields with the not-found text.
			int mday = cycleHelper.getDaysToNextMens();
			mensPredictTitleView.setVisibility(View.VISIBLE);
			mensPredictDayTitleView.setVisibility(View.VISIBLE);
			mensPredictView.setVisibility(View.VISIBLE);
			mensPredictDayView.setVisibility(View.VISIBLE);
			if (mday < 0)
			{
				mensPredictView.setText(appResources
						.getString(R.string.checkycycle_ovulationday_notfound));
				mensPredictDayView.setText(appResources
						.getString(R.string.checkycycle_ovulationday_notfound));
			} else
			{
				mensPredictView.setText(String.valueOf(mday));
				mensPredictDayView.setText(cycleHelper.getNextMensDateText());
			}
		} else
		{
			// GONE takes the prediction views out of the layout for older cycles.
			mensPredictView.setVisibility(View.GONE);
			mensPredictDayView.setVisibility(View.GONE);
			mensPredictTitleView.setVisibility(View.GONE);
			mensPredictDayTitleView.setVisibility(View.GONE);
		}
	}

	/**
	 * dir is -1, +1 or 0, and the index is clamped, not wrapped: with 42 names, 41 plus 1 stays 41
	 * and 0 minus 1 stays 0. Each column is saved under preference index col - 1, and any col
	 * other than 1..3 does nothing.
	 */
	private void shiftSelection(int col, int dir)
	{
		switch (col)
		{
			case 1:
				selection1 += dir;
				if (selection1 >= selectionCount)
					selection1 = selectionCount - 1;
				else if (selection1 < 0)
					selection1 = 0;
				titleSel1.setText(auswahlNamen[selection1]);
				saveSelection(0, selection1);
				break;
			case 2:
				selection2 += dir;
				if (selection2 >= selectionCount)
					selection2 = selectionCount - 1;
				else if (selection2 < 0)
					selection2 = 0;
				titleSel2.setText(auswahlNamen[selection2]);
				saveSelection(1, selection2);
				break;
			case 3:
				selection3 += dir;
				if (selection3 >= selectionCount)
					selection3 = selectionCount - 1;
				else if (selection3 < 0)
					selection3 = 0;
				titleSel3.setText(auswahlNamen[selection3]);
				saveSelection(2, selection3);
				break;
		}
	}

	/*
	 * Moves to the next cycle unless the latest one is already shown
	 */
	private void nextCycle()
	{
		if (currentCycle == latestCycle)
		{
			// Not possible
			return;
		}
		// latestCycle is fixed at creation, so currentCycle stays within 0..latestCycle.
		currentCycle++;
	}

	/*
	 * Moves to the previous cycle unless the first one is already shown
	 */
	private void previousCycle()
	{
		if (currentCycle == 0)
		{
			// Not possible
			return;
		}
		currentCycle--;
	}

	/**
	 * Sets titles, axis ranges and colours on the given renderer without touching its series
	 * renderers.
	 */
	protected void configureRenderer(XYMultipleSeriesRenderer renderer, String title, String xTitle, String yTitle,
			double xMin, double xMax, double yMin, double yMax, int axesColor, int labelsColor)
	{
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

	/**
	 * Creates one series renderer per colour, so styles needs at least as many entries as colors.
	 * Series below firstSeriesIndex are filled below the line in their own colour.
	 */
	protected XYMultipleSeriesRenderer buildRenderer(int[] colors, PointStyle[] styles)
	{
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		int count = colors.length;
		for (int ii = 0; ii < count; ii++)
		{
			XYSeriesRenderer r = new XYSeriesRenderer();
			r.setColor(colors[ii]);
			r.setPointStyle(styles[ii]);
			if (ii < firstSeriesIndex)
			{
				r.setFillBelowLine(true);
				r.setFillBelowLineColor(colors[ii]);
			}
			renderer.addSeriesRenderer(r);
		}
		return renderer;
	}
}
