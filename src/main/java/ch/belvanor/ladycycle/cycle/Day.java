/*
 * Holds one day of cycle observations (temperature, bleeding, cervical mucus, cervix signs,
 * symptom strengths and free texts) as public fields. The cursor constructor fills it from a
 * stored row. The other two constructors make blank, unsaved days with id -1. toCsv writes the raw
 * integer codes as a comma-separated line, with filter flags that blank whole groups. toExportLine
 * turns the same codes into localized text through resource arrays. The helper methods answer
 * questions about validity, exclusion, time of day, cervix signs and the mucus score, and NAMES
 * and valueFor share one index so a symptom can be chosen by number.
 */
package ch.belvanor.ladycycle.cycle;

import android.content.res.Resources;
import android.database.Cursor;
import android.util.Log;

import ch.belvanor.ladycycle.LadyCycle;
import ch.belvanor.ladycycle.R;
import ch.belvanor.ladycycle.helper.CsvHelper;

import org.apache.commons.lang3.StringEscapeUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Day
{
  /**
   * Index i here matches case i in valueFor, so NAMES[i] names the value valueFor(i) returns;
   * index 0 ("NONE") always maps to 0 there.
   */
  public static String[] NAMES = new String[] {"NONE", "STIMMUNG", "STRESSLEVEL", "SEX_DESIRE",
      "PAIN_HEADACHE", "PAIN_STOMACHCRAMPS", "PAIN_OTHERSTOMACHPAIN", "PAIN_BACKPAIN",
      "PAIN_MIDDLEPAIN", "PAIN_SENSITIVEBREASTS", "PAIN_TENSEBREASTS", "PAIN_BREASTSTITCH",
      "PAIN_TENSELIPS", "PAIN_OTHER_STRENGTH", "APPETITE_INCREASED", "APPETITE_FULL",
      "APPETITE_DECREASED", "DIGEST_WIND", "DIGEST_QUALM", "DIGEST_CONGESTION", "DIGEST_DIARRHEA",
      "DIGEST_OTHER_STRENGTH", "BODY_HEATWALL", "BODY_SWEAT", "BODY_SWEATNIGHT",
      "BODY_CIRCULATORYDIST", "BODY_SLEEP", "BODY_SKIN", "BODY_WEIGHTINCR", "BODY_HEARTRACE",
      "BODY_VERTIGO", "BODY_BLOODPRESSINCR", "BODY_BLOODPRESSDECR", "BODY_OTHER_STRENGTH",
      "PSYCH_TIRED", "PSYCH_CONC", "PSYCH_CRANK", "PSYCH_DEPR", "PSYCH_MOODY", "PSYCH_FEAR",
      "PSYCH_NERVOUS", "PSYCH_OTHER_STRENGTH", "OVULATIONTEST", "SCHWANGERSCHAFTTEST"};

  // db columns
  public int id;
  /**
   * Parsed from the "dt" column with pattern yyyy-MM-dd HH:mm; it stays null when that column is
   * null or fails to parse, and the time methods treat null as "no time".
   */
  public Date dateTime;
  /**
   * Parsed from "entrydate"; a null column gives the current moment, but a failed parse leaves it
   * null, and the date formatting in toCsv, toExportLine and getDateLabel needs it non-null.
   */
  public Date date;
  public String timezone;
  /**
   * Raw column texts kept beside the parsed dates; setDateText updates dateText together with
   * date.
   */
  public String dateTimeText;
  public String dateText;
  /**
   * Unit follows LadyCycle.useCelsius; 0 means nothing was entered, which isValidTemperature
   * rejects and getFlagCount does not count.
   */
  public double temperature;
  /**
   * Index into the pref_messweise_entries array in toExportLine, and compared with
   * LadyCycle.measureMethod by isRegularMeasurement.
   */
  public int measureMethod;
  /**
   * period, interBleeding and spotting are all indexes into the same def_periode_choices array in
   * toExportLine.
   */
  public int period;
  public int interBleeding;
  public int spotting;
  /**
   * The two mucus indexes are the row and column keys of the computeScore table.
   */
  public int mucusSensation;
  public int mucusAppearance;
  /**
   * Each constructor leaves this non-null, replacing a missing value with "".
   */
  public String cervixExcludedReason;
  /**
   * Any non-zero value is exported as "yes".
   */
  public int isDayX = 0;
  public int conception = 0;
  /**
   * Written by toCsv only when exportFilter[1] is set; otherwise 0 keeps the column in place.
   */
  public int gv;
  /**
   * No constructor here sets it, so toCsv writes the default 0 unless a caller assigns it.
   */
  public int extraValue;
  /**
   * Cervix signs, where 0 means not recorded (hasAnyGbm), only values above 1 count in
   * hasTwoGbmSigns, and exactly 1 is tested by isGbmSoftOpen.
   */
  public int gbmLage;
  public int gbmOeffnung;
  public int gbmFestigkeit;
  /**
   * sexDesire, mood and stress use their own choice arrays in toExportLine.
   */
  public int sexDesire;
  public int mood;
  public int stress;
  /**
   * From here to psychOtherStrength (isLowerZervixQuality aside) each field is an index into
   * def_strength_choices, and toCsv zeroes it unless exportFilter[2] is set.
   */
  public int headache;
  public int stomachCramps;
  public int otherStomachPain;
  public int backPain;
  public int middlePain;
  public int sensitiveBreasts;
  public int tenseBreasts;
  public int breastStitch;
  public int tenseLips;
  public int painOtherStrength;
  public int appetiteIncreased;
  public int appetiteFull;
  public int appetiteDecreased;
  public int digestWind;
  public int digestQualm;
  public int digestCongestion;
  public int digestDiarrhea;
  public int digestOtherStrength;
  public int bodyHeatWall;
  public int bodySweat;
  public int bodySweatNight;
  public int bodyCirculatoryDist;
  
  /**
   * When 1, computeScore gives 4.5 instead of 5 for the highest mucus rows; exported as yes/no.
   */
  public int isLowerZervixQuality = 0;
  
  public int bodySleep;
  public int bodySkin;
  public int bodyWeightIncr;
  public int bodyHeartRace;
  public int bodyVertigo;
  public int bodyBloodPressIncr;
  public int bodyBloodPressDecr;
  public int bodyOtherStrength;
  public int psychTired;
  public int psychConc;
  public int psychCrank;
  public int psychDepr;
  public int psychMoody;
  public int psychFear;
  public int psychNervous;
  public int psychOtherStrength;
  /**
   * Both test results index their own choice arrays and share the exportFilter[2] switch with the
   * symptoms.
   */
  public int ovulationTest;
  public int pregnancyTest;
  /**
   * Unlike commentText, medicationText and commentAdvText, these two texts are not replaced by ""
   * when the column is null, and the other constructors leave them null.
   */
  public String bodyOtherText;
  public String psychOtherText;
  public String medicationText;
  /**
   * 0 means included (isCervixIncluded); any other value is exported as "yes".
   */
  public int cervixExcluded = 0;
  /**
   * Any value above 0 counts as excluded in isTemperatureExcluded.
   */
  public int temperatureExcluded = 0;
  public int cycleType = 0;
  public String commentText;
  public String commentAdvText;

  private String specialRule = "";
  /**
   * Read from an integer column where any non-zero value is true; toCsv writes 11 or 0,
   * toExportLine writes "Postpill" or "None".
   */
  public boolean postpill = false;
  public int useBreak = 0;

  /**
   * Last column of toCsv; the cursor may set it to null, which toCsv replaces with lastUsageTag.
   */
  public String usage = "";
  public int mode = 2;
  public int state = 0;
  public int lastState = -1;
  
  public double weight;

  // set when the cycles are built
  /** 1-based day of the cycle */
  public int position;
  /** phase mark: 1 infertile, 2 fertile, 3 highly fertile, 4 infertile after ovulation, 6 last fertile day; -1 none */
  public int mark = -1;
  public int breakMark;
  /** 1 on the ovulation day found in the cycle */
  public int ovulation;
  /** calendar marker: 2 expected period, 3 expected infertile day, 4 expected ovulation */
  public int markerType;

  /**
   * Blank day that carries only a bleeding value; id -1 marks it as not stored, so isMarked
   * answers false without asking the database, and date stays null.
   */
  public Day(int period)
  {
    this.id = -1;
    this.temperature = 0;
    this.period = period;
    this.interBleeding = 0;
    this.spotting = 0;
    this.mucusSensation = 0;
    this.mucusAppearance = 0;
    this.gbmLage =0;
    this.gbmOeffnung = 0;
    this.gbmFestigkeit = 0; 

    this.isDayX = 0;
    this.cervixExcluded = 0;
    this.cervixExcludedReason = "";
    this.temperatureExcluded = 0;
  }

  /**
   * The cursor must be positioned on a row that has every column named below; columns are looked
   * up by name, so their order in the query does not matter.
   */
  public Day(Cursor c)
  {

    this.id = c.getInt(c.getColumnIndex("_id"));
    this.dateTimeText = c.getString(c.getColumnIndex("dt"));
    this.dateText = c.getString(c.getColumnIndex("entrydate"));
    if (dateTimeText != null)
    {
      SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm");
      try
      {
        dateTime = s.parse(dateTimeText);
      }
      catch (ParseException pe)
      {
        // On failure dateTime keeps its default null, so the day behaves as one without a
        // measuring time.
        Log.e("Day", "Parsing ISO8601 datetime failed", pe);
      }
    }
    else
    {
      dateTime = null;
    }
    if (dateText != null)
    {
      SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd");
      try
      {
        date = s.parse(dateText);
      }
      catch (ParseException pe)
      {
        // Here date stays null, unlike the null-column case that falls back to now.
        Log.e("Day", "Parsing ISO8601 datetime failed", pe);
      }
    }
    else
    {
      // The fallback includes the current time of day, not only the date.
      date = Calendar.getInstance().getTime();
    }
    this.timezone = c.getString(c.getColumnIndex("timezone"));
    this.temperature = c.getDouble(c.getColumnIndex("temperatur"));
    this.measureMethod = c.getInt(c.getColumnIndex("messweise"));
    this.period = c.getInt(c.getColumnIndex("periode"));
    this.interBleeding = c.getInt(c.getColumnIndex("zwischenblutung"));
    this.spotting = c.getInt(c.getColumnIndex("schmierblutung"));
    this.isLowerZervixQuality = c.getInt(c.getColumnIndex("is_lower_zervixquality"));
    this.mucusSensation = c.getInt(c.getColumnIndex("zervixschleim_empfinden"));
    this.mucusAppearance = c.getInt(c.getColumnIndex("zervixschleim_aussehen"));
    this.isDayX = c.getInt(c.getColumnIndex("is_day_x"));
    this.conception = c.getInt(c.getColumnIndex("conception"));
    this.gv = c.getInt(c.getColumnIndex("gv"));
    this.gbmLage = c.getInt(c.getColumnIndex("gbm_lage"));
    this.gbmOeffnung = c.getInt(c.getColumnIndex("gbm_oeffnung"));
    this.gbmFestigkeit = c.getInt(c.getColumnIndex("gbm_festigkeit"));
    this.commentText = c.getString(c.getColumnIndex("comment_text"));
    // Normalized so string operations on the comment need no null check.
    if (this.commentText == null)
    {
      this.commentText = "";
    }
    this.mood = c.getInt(c.getColumnIndex("stimmung"));
    this.stress = c.getInt(c.getColumnIndex("stresslevel"));
    this.sexDesire = c.getInt(c.getColumnIndex("sex_desire"));
    this.headache = c.getInt(c.getColumnIndex("pain_headache"));
    this.stomachCramps = c.getInt(c.getColumnIndex("pain_stomachcramps"));
    this.otherStomachPain = c.getInt(c.getColumnIndex("pain_otherstomachpain"));
    this.backPain = c.getInt(c.getColumnIndex("pain_backpain"));
    this.middlePain = c.getInt(c.getColumnIndex("pain_middlepain"));
    this.sensitiveBreasts = c.getInt(c.getColumnIndex("pain_sensitivebreasts"));
    this.tenseBreasts = c.getInt(c.getColumnIndex("pain_tensebreasts"));
    this.breastStitch = c.getInt(c.getColumnIndex("pain_breaststitch"));
    this.tenseLips = c.getInt(c.getColumnIndex("pain_tenselips"));
    this.painOtherStrength = c.getInt(c.getColumnIndex("pain_other_strength"));
    this.appetiteIncreased = c.getInt(c.getColumnIndex("appetite_increased"));
    this.appetiteFull = c.getInt(c.getColumnIndex("appetite_full"));
    this.appetiteDecreased = c.getInt(c.getColumnIndex("appetite_decreased"));
    this.digestWind = c.getInt(c.getColumnIndex("digest_wind"));
    this.digestQualm = c.getInt(c.getColumnIndex("digest_qualm"));
    this.digestCongestion = c.getInt(c.getColumnIndex("digest_congestion"));
    this.digestDiarrhea = c.getInt(c.getColumnIndex("digest_diarrhea"));
    this.digestOtherStrength = c.getInt(c.getColumnIndex("digest_other_strength"));
    this.bodyHeatWall = c.getInt(c.getColumnIndex("body_heatwall"));
    this.bodySweat = c.getInt(c.getColumnIndex("body_sweat"));
    this.bodySweatNight = c.getInt(c.getColumnIndex("body_sweatnight"));
    this.bodyCirculatoryDist = c.getInt(c.getColumnIndex("body_circulatorydist"));
    this.bodySleep = c.getInt(c.getColumnIndex("body_sleep"));
    this.bodySkin = c.getInt(c.getColumnIndex("body_skin"));
    this.bodyWeightIncr = c.getInt(c.getColumnIndex("body_weightincr"));
    this.bodyHeartRace = c.getInt(c.getColumnIndex("body_heartrace"));
    this.bodyVertigo = c.getInt(c.getColumnIndex("body_vertigo"));
    this.bodyBloodPressIncr = c.getInt(c.getColumnIndex("body_bloodpressincr"));
    this.bodyBloodPressDecr = c.getInt(c.getColumnIndex("body_bloodpressdecr"));
    this.bodyOtherStrength = c.getInt(c.getColumnIndex("body_other_strength"));
    this.psychTired = c.getInt(c.getColumnIndex("psych_tired"));
    this.psychConc = c.getInt(c.getColumnIndex("psych_conc"));
    this.psychCrank = c.getInt(c.getColumnIndex("psych_crank"));
    this.psychDepr = c.getInt(c.getColumnIndex("psych_depr"));
    this.psychMoody = c.getInt(c.getColumnIndex("psych_moody"));
    this.psychFear = c.getInt(c.getColumnIndex("psych_fear"));
    this.psychNervous = c.getInt(c.getColumnIndex("psych_nervous"));
    this.psychOtherStrength = c.getInt(c.getColumnIndex("psych_other_strength"));
    this.ovulationTest = c.getInt(c.getColumnIndex("ovulationtest"));
    this.pregnancyTest = c.getInt(c.getColumnIndex("schwangerschafttest"));
    this.bodyOtherText = c.getString(c.getColumnIndex("body_other_text"));
    this.psychOtherText = c.getString(c.getColumnIndex("psych_other_text"));
    this.medicationText = c.getString(c.getColumnIndex("medication_text"));
    if (this.medicationText == null)
    {
      this.medicationText = "";
    }
    this.commentAdvText = c.getString(c.getColumnIndex("commentadv_text"));
    if (this.commentAdvText == null)
    {
      this.commentAdvText = "";
    }
    this.specialRule = c.getString(c.getColumnIndex("specialrule"));
    this.weight = c.getDouble(c.getColumnIndex("weight"));
    this.cycleType = c.getInt(c.getColumnIndex("cycletype"));
    this.useBreak = c.getInt(c.getColumnIndex("usebreak"));
    // Stored as an integer flag; any non-zero value means true.
    this.postpill = (c.getInt(c.getColumnIndex("postpill")) != 0);
    this.temperatureExcluded = c.getInt(c.getColumnIndex("temperaturvalue_excluded"));
    this.cervixExcluded = c.getInt(c.getColumnIndex("cervix_excluded"));
    this.cervixExcludedReason = c.getString(c.getColumnIndex("cervix_excluded_reason"));
    if (this.cervixExcludedReason == null)
    {
      this.cervixExcludedReason = "";
    }
    this.usage = c.getString(c.getColumnIndex("usage"));
  }

  /**
   * Unsaved day for a chosen date; id -1 and a null dateTime, so toCsv writes 0 for hour and
   * minute.
   */
  public Day(Date currentDate, String currentDateText)
  {
    this.id = -1;
    this.temperature = 0;
    this.date = currentDate;
    this.dateText = currentDateText;
    this.gv = 0;
    this.commentText = "";
    this.gbmLage = 0;
    this.gbmOeffnung = 0;
    this.gbmFestigkeit = 0;
    this.period = 0;
    this.interBleeding = 0;
    this.spotting = 0;
    this.mucusSensation = 0;
    this.mucusAppearance = 0;
    this.isDayX = 0;
    this.conception = 0;

    this.isLowerZervixQuality  = 0;
    
    this.cervixExcluded = 0;
    this.cervixExcludedReason = "";
    this.temperatureExcluded = 0;
  }

  // comma-separated line of all values; exportFilter decides which value groups are written
  public String toCsv(boolean[] exportFilter, boolean forExport, int lastUsageTag)
  {
    // The column order is fixed and has to match whatever reads these lines; exportFilter needs at
    // least four entries (0 comments, 1 gv, 2 symptoms and tests, 3 other texts and the cervix
    // reason), and a switched-off group still writes its columns as 0 or empty so the count never
    // changes.
    StringBuilder sb = new StringBuilder();
    sb.append(this.id + ",");
    // Date.getYear counts from 1900 and getMonth from 0, hence the +1900 and +1; both use the
    // default time zone.
    sb.append((this.date.getYear()+1900) + ",");
    sb.append((this.date.getMonth()+1) + ",");
    sb.append(this.date.getDate() + ",");
    // A missing time is written as 0,0, the same as a midnight reading; getTimeText also treats
    // 00:00 as no time.
    if (dateTime == null)
    {
      sb.append("0" + ",");
      sb.append("0" + ",");
    }
    else
    {
      sb.append(dateTime.getHours() + ",");
      sb.append(dateTime.getMinutes() + ",");
    }
    sb.append(temperature + ",");
    sb.append(weight + ",");
    sb.append(measureMethod + ",");
    sb.append(period + ",");
    sb.append(interBleeding + ",");
    sb.append(spotting + ",");
    sb.append(mucusSensation + ",");
    sb.append(mucusAppearance + ",");
    // For stored days this asks the database once per line written.
    sb.append((isMarked() ? 1 : 0) + ",");
    sb.append((exportFilter[1] ? gv : 0) + ",");
    sb.append(gbmLage + ",");
    sb.append(gbmOeffnung + ",");
    sb.append(gbmFestigkeit + ",");
    sb.append(isDayX + ",");
    
    sb.append(isLowerZervixQuality + ",");
    
    sb.append(extraValue + ",");
    sb.append(sexDesire + ",");
    sb.append(mood + ",");
    sb.append(stress + ",");
    sb.append((exportFilter[2] ? headache : 0) + ",");
    sb.append((exportFilter[2] ? stomachCramps : 0) + ",");
    sb.append((exportFilter[2] ? otherStomachPain : 0) + ",");
    sb.append((exportFilter[2] ? backPain : 0) + ",");
    sb.append((exportFilter[2] ? middlePain : 0) + ",");
    sb.append((exportFilter[2] ? sensitiveBreasts : 0) + ",");
    sb.append((exportFilter[2] ? tenseBreasts : 0) + ",");
    sb.append((exportFilter[2] ? breastStitch : 0) + ",");
    sb.append((exportFilter[2] ? tenseLips : 0) + ",");
    sb.append((exportFilter[2] ? painOtherStrength : 0) + ",");
    sb.append((exportFilter[2] ? appetiteIncreased : 0) + ",");
    sb.append((exportFilter[2] ? appetiteFull : 0) + ",");
    sb.append((exportFilter[2] ? appetiteDecreased : 0) + ",");
    sb.append((exportFilter[2] ? digestWind : 0) + ",");
    sb.append((exportFilter[2] ? digestQualm : 0) + ",");
    sb.append((exportFilter[2] ? digestCongestion : 0) + ",");
    sb.append((exportFilter[2] ? digestDiarrhea : 0) + ",");
    sb.append((exportFilter[2] ? digestOtherStrength : 0) + ",");
    sb.append((exportFilter[2] ? bodyHeatWall : 0) + ",");
    sb.append((exportFilter[2] ? bodySweat : 0) + ",");
    sb.append((exportFilter[2] ? bodySweatNight : 0) + ",");
    sb.append((exportFilter[2] ? bodyCirculatoryDist : 0) + ",");
    sb.append((exportFilter[2] ? bodySleep : 0) + ",");
    sb.append((exportFilter[2] ? bodySkin : 0) + ",");
    sb.append((exportFilter[2] ? bodyWeightIncr : 0) + ",");
    sb.append((exportFilter[2] ? bodyHeartRace : 0) + ",");
    sb.append((exportFilter[2] ? bodyVertigo : 0) + ",");
    sb.append((exportFilter[2] ? bodyBloodPressIncr : 0) + ",");
    sb.append((exportFilter[2] ? bodyBloodPressDecr : 0) + ",");
    sb.append((exportFilter[2] ? bodyOtherStrength : 0) + ",");
    sb.append((exportFilter[2] ? psychTired : 0) + ",");
    sb.append((exportFilter[2] ? psychConc : 0) + ",");
    sb.append((exportFilter[2] ? psychCrank : 0) + ",");
    sb.append((exportFilter[2] ? psychDepr : 0) + ",");
    sb.append((exportFilter[2] ? psychMoody : 0) + ",");
    sb.append((exportFilter[2] ? psychFear : 0) + ",");
    sb.append((exportFilter[2] ? psychNervous : 0) + ",");
    sb.append((exportFilter[2] ? psychOtherStrength : 0) + ",");

    sb.append((exportFilter[0] ? CsvHelper.escape(this.commentText) : "") + ",");

    sb.append((exportFilter[3] ? CsvHelper.escape(this.psychOtherText) : "") + ",");
    sb.append((exportFilter[3] ? CsvHelper.escape(this.bodyOtherText) : "") + ",");
    sb.append((exportFilter[3] ? CsvHelper.escape(this.medicationText) : "") + ",");
    sb.append((exportFilter[0] ? CsvHelper.escape(this.commentAdvText) : "") + ",");

    if (postpill)
      sb.append("11" + ",");
    else
    {
      sb.append("0" + ",");
    }
    sb.append((exportFilter[3] ? CsvHelper.escape(cervixExcludedReason) : "") + ",");
    sb.append(cervixExcluded + ",");

    sb.append((exportFilter[2] ? ovulationTest : 0) + ",");
    sb.append((exportFilter[2] ? pregnancyTest : 0) + ",");
    sb.append(conception + ",");
    sb.append(cycleType + ",");
    sb.append(useBreak + ",");
    sb.append(temperatureExcluded + ",");
    // Three cases for the final column, which has no trailing comma: null writes lastUsageTag; for
    // export, "" writes lastUsageTag and other text its numeric code (for example "pregnancy"
    // gives 6); otherwise the raw text is written.
    if (usage == null)
    {
      sb.append(lastUsageTag);
    }
    else if (forExport)
    {

      if (usage.equals(""))
      {
        sb.append(lastUsageTag);
      }
      else
      {
        sb.append("" + parseCycleType(usage));
      }
    }
    else
    {
      sb.append(usage);
    }

    return sb.toString();
  } 
  
  /**
   * Tab-separated, human-readable line in which each integer code is replaced by the matching
   * entry of a localized resource array, so every code must be a valid index for its array or the
   * lookup throws ArrayIndexOutOfBoundsException.
   */
  public String toExportLine(Resources r)
  {


    String[] periodChoices = r.getStringArray(R.array.def_periode_choices);
    String[] measuremethodChoices = r.getStringArray(R.array.pref_messweise_entries);
    String[] mucusSensationChoices = r.getStringArray(R.array.def_zervixschleim_empfinden_choices);
    String[] mucusAppearanceChoices = r.getStringArray(R.array.def_zervixschleim_aussehen_choices);
    String[] gbmLageChoices = r.getStringArray(R.array.def_gbm_lage_choices);
    String[] gbmOeffnungChoices = r.getStringArray(R.array.def_gbm_oeffnung_choices);
    String[] gbmFestigkeitChoices = r.getStringArray(R.array.def_gbm_festigkeit_choices);
    String[] gvChoices = r.getStringArray(R.array.def_gv_choices);
    String[] stimmungChoices = r.getStringArray(R.array.def_stimmung_choices);
    String[] stresslevelChoices = r.getStringArray(R.array.def_stresslevel_choices);
    String[] strengthChoices = r.getStringArray(R.array.def_strength_choices);
    String[] sexDesireChoices = r.getStringArray(R.array.def_sex_desire_choices);
    String[] ovulationTestChoices = r.getStringArray(R.array.def_ovulationtest_choices);
    String[] pregnancyTestChoices = r.getStringArray(R.array.def_schwangerschafttest_choices);

    StringBuilder sb = new StringBuilder();
    sb.append((date.getYear()+1900) + "\t");
    sb.append((date.getMonth()+1) + "\t");
    sb.append(this.date.getDate() + "\t");
    if (dateTime == null)
    {
      sb.append("0" + "\t");
      sb.append("0" + "\t");
    }
    else
    {
      sb.append(dateTime.getHours() + "\t");
      sb.append(dateTime.getMinutes() + "\t");
    }
    sb.append(temperature + "\t");
    sb.append(weight + "\t");
    sb.append(measuremethodChoices[this.measureMethod] + "\t");
    sb.append(periodChoices[this.period] + "\t");
    // Intermediate bleeding and spotting reuse the period choices, so they share its index range.
    sb.append(periodChoices[this.interBleeding] + "\t");
    sb.append(periodChoices[this.spotting] + "\t");

    sb.append(mucusSensationChoices[this.mucusSensation] + "\t");
    sb.append(mucusAppearanceChoices[this.mucusAppearance] + "\t");

    if (cervixExcluded == 0)
    {
      sb.append(r.getString(R.string.no) + "\t");
    }
    else
    {
      sb.append(r.getString(R.string.yes) + "\t");
    }
    // Text fields are wrapped in quotes and escaped with escapeJava, so tabs, newlines and quotes
    // inside them become \t, \n and \" and cannot split the line.
    sb.append("\"" + StringEscapeUtils.escapeJava(cervixExcludedReason) + "\"" + "\t");
    // Empty column that keeps the following columns in their positions.
    sb.append("" + "\t");
    sb.append(gvChoices[this.gv] + "\t");
    sb.append(gbmLageChoices[this.gbmLage] + "\t");
    sb.append(gbmOeffnungChoices[this.gbmOeffnung] + "\t");
    sb.append(gbmFestigkeitChoices[this.gbmFestigkeit] + "\t");
    sb.append("\"" + StringEscapeUtils.escapeJava(commentText) + "\"" + "\t");
    if (isDayX == 0)
    {
      sb.append(r.getString(R.string.no) + "\t");
    }
    else
    {
      sb.append(r.getString(R.string.yes) + "\t");
    }
    if (isLowerZervixQuality == 0)
    {
      sb.append(r.getString(R.string.no) + "\t");
    }
    else
    {
      sb.append(r.getString(R.string.yes) + "\t");
    }
    
    sb.append(sexDesireChoices[this.sexDesire] + "\t");
    sb.append(stimmungChoices[this.mood] + "\t");
    sb.append(stresslevelChoices[this.stress] + "\t");
    sb.append(strengthChoices[this.headache] + "\t");
    sb.append(strengthChoices[this.stomachCramps] + "\t");
    sb.append(strengthChoices[this.otherStomachPain] + "\t");
    sb.append(strengthChoices[this.backPain] + "\t");
    sb.append(strengthChoices[this.middlePain] + "\t");
    sb.append(strengthChoices[this.sensitiveBreasts] + "\t");
    sb.append(strengthChoices[this.tenseBreasts] + "\t");
    sb.append(strengthChoices[this.breastStitch] + "\t");
    sb.append(strengthChoices[this.tenseLips] + "\t");
    sb.append(strengthChoices[this.painOtherStrength] + "\t");
    sb.append(strengthChoices[this.appetiteIncreased] + "\t");
    sb.append(strengthChoices[this.appetiteFull] + "\t");
    sb.append(strengthChoices[this.appetiteDecreased] + "\t");
    sb.append(strengthChoices[this.digestWind] + "\t");
    sb.append(strengthChoices[this.digestQualm] + "\t");
    sb.append(strengthChoices[this.digestCongestion] + "\t");
    sb.append(strengthChoices[this.digestDiarrhea] + "\t");
    sb.append(strengthChoices[this.digestOtherStrength] + "\t");
    sb.append(strengthChoices[this.bodyHeatWall] + "\t");
    sb.append(strengthChoices[this.bodySweat] + "\t");
    sb.append(strengthChoices[this.bodySweatNight] + "\t");
    sb.append(strengthChoices[this.bodyCirculatoryDist] + "\t");
    sb.append(strengthChoices[this.bodySleep] + "\t");
    sb.append(strengthChoices[this.bodySkin] + "\t");
    sb.append(strengthChoices[this.bodyWeightIncr] + "\t");
    sb.append(strengthChoices[this.bodyHeartRace] + "\t");
    sb.append(strengthChoices[this.bodyVertigo] + "\t");
    sb.append(strengthChoices[this.bodyBloodPressIncr] + "\t");
    sb.append(strengthChoices[this.bodyBloodPressDecr] + "\t");
    sb.append(strengthChoices[this.bodyOtherStrength] + "\t");
    sb.append(strengthChoices[this.psychTired] + "\t");
    sb.append(strengthChoices[this.psychConc] + "\t");
    sb.append(strengthChoices[this.psychCrank] + "\t");
    sb.append(strengthChoices[this.psychDepr] + "\t");
    sb.append(strengthChoices[this.psychMoody] + "\t");
    sb.append(strengthChoices[this.psychFear] + "\t");
    sb.append(strengthChoices[this.psychNervous] + "\t");
    sb.append(strengthChoices[this.psychOtherStrength] + "\t");
    sb.append(ovulationTestChoices[this.ovulationTest] + "\t");
    sb.append(pregnancyTestChoices[this.pregnancyTest] + "\t");
    sb.append("\"" + StringEscapeUtils.escapeJava(psychOtherText) + "\"" + "\t");
    sb.append("\"" + StringEscapeUtils.escapeJava(bodyOtherText) + "\"" + "\t");
    sb.append("\"" + StringEscapeUtils.escapeJava(medicationText) + "\"" + "\t");
    sb.append("\"" + StringEscapeUtils.escapeJava(commentAdvText) + "\"" + "\t");

    // Last column, so no tab follows it.
    if (postpill)
      sb.append("Postpill");
    else
    {
      sb.append("None");
    }
    return sb.toString();
  }

  /**
   * Maps a usage text to its numeric code: fertility 1, contraception 0, selfawareness 5,
   * pregnancy 6, and anything else 7; useValue must not be null because equals is called on it.
   */
  public static int parseCycleType(String useValue)
  {
    if (useValue.equals("fertility"))
    {
      return 1;
    }
    if (useValue.equals("contraception"))
    {
      return 0;
    }
    if (useValue.equals("selfawareness"))
    {
      return 5;
    }
    if (useValue.equals("pregnancy"))
    {
      return 6;
    }

    return 7;
  }

  public boolean isTemperatureExcluded()
  {
    return temperatureExcluded > 0;
  }

  /**
   * Bounds are inclusive: 35 to 42 in Celsius, 95 to 108 otherwise, so 36.5 passes in Celsius
   * while an unset 0 fails in both units.
   */
  public boolean isValidTemperature()
  {
    if (LadyCycle.useCelsius)
    {
      return !(temperature < 35 || temperature > 42);
    }
    return !(temperature < 95 || temperature > 108);
  }

  /**
   * True only for a reading that lies in range but was excluded by the user.
   */
  public boolean isValidAndExcluded()
  {
    return isValidTemperature() && (isTemperatureExcluded());
  }

  public boolean isValidAndNotExcluded()
  {
    return isValidTemperature() && !isTemperatureExcluded();
  }

  /**
   * id -1 means the day was never stored, so there is nothing to look up.
   */
  public boolean isMarked()
  {
    if (id == -1)
    {
      return false;
    }
    return LadyCycle.database.isDayMarked(this.id);
  }

  /**
   * i must lie in 0..43 or the array lookup throws; for example 2 gives "stresslevel".
   */
  public static String symptomName(int i)
  {
    return NAMES[i].toLowerCase();
  }

  /**
   * Any index outside 0..43 falls to the default and gives 0, the same as NONE.
   */
  public int valueFor(int currentSymptom)
  {
    // indices follow the order of NAMES
    switch (currentSymptom)
    {
      case 0:
        return 0;
      case 1:
        return mood;
      case 2:
        return stress;
      case 3:
        return sexDesire;
      case 4:
        return headache;
      case 5:
        return stomachCramps;
      case 6:
        return otherStomachPain;
      case 7:
        return backPain;
      case 8:
        return middlePain;
      case 9:
        return sensitiveBreasts;
      case 10:
        return tenseBreasts;
      case 11:
        return breastStitch;
      case 12:
        return tenseLips;
      case 13:
        return painOtherStrength;
      case 14:
        return appetiteIncreased;
      case 15:
        return appetiteFull;
      case 16:
        return appetiteDecreased;
      case 17:
        return digestWind;
      case 18:
        return digestQualm;
      case 19:
        return digestCongestion;
      case 20:
        return digestDiarrhea;
      case 21:
        return digestOtherStrength;
      case 22:
        return bodyHeatWall;
      case 23:
        return bodySweat;
      case 24:
        return bodySweatNight;
      case 25:
        return bodyCirculatoryDist;
      case 26:
        return bodySleep;
      case 27:
        return bodySkin;
      case 28:
        return bodyWeightIncr;
      case 29:
        return bodyHeartRace;
      case 30:
        return bodyVertigo;
      case 31:
        return bodyBloodPressIncr;
      case 32:
        return bodyBloodPressDecr;
      case 33:
        return bodyOtherStrength;
      case 34:
        return psychTired;
      case 35:
        return psychConc;
      case 36:
        return psychCrank;
      case 37:
        return psychDepr;
      case 38:
        return psychMoody;
      case 39:
        return psychFear;
      case 40:
        return psychNervous;
      case 41:
        return psychOtherStrength;
      case 42:
        return ovulationTest;
      case 43:
        return pregnancyTest;
      default:
        return 0;
    }
  }

  /**
   * Readings strictly between 95 and 108, and readings with measureMethod 5, are returned
   * unchanged; all others are rounded to the nearest 0.05.
   */
  public double getRoundedTemperature()
  {
    if ((temperature > 95 && temperature < 108) || getMeasureMethod() == 5)
    {
      return temperature;
    }
    else
    {
      // round to steps of 0.05
      long twentieths = Math.round(temperature * 20);
      // For example 36.47 * 20 = 729.4 rounds to 729 and gives 36.45, while 36.48 * 20 = 729.6
      // rounds to 730 and gives 36.5.
      return twentieths / 20d;
    }
  }

  public double getTemperature()
  {
    return this.temperature;
  }

  public Date getDateTime()
  {
    return dateTime;
  }

  public Date getDate()
  {
    return date;
  }

  public String getDateLabel()
  {
    // Day of month and 1-based month joined by a dot, with no padding and no year.
    return date.getDate() + "." + (date.getMonth() + 1);
  }

  public int getPeriod()
  {
    return period;
  }

  public int getMeasureMethod()
  {
    return measureMethod;
  }

  /**
   * Requires a non-null dateTime; for example 7:30 gives 450.
   */
  public int getMinutesOfDay()
  {
    return this.dateTime.getHours() * 60 + this.dateTime.getMinutes();
  }

  /**
   * Returns null both without a time and for 00:00, so midnight counts as "no time"; hours below
   * 10 get a leading space and minutes are zero-padded, so 7:05 becomes " 7:05".
   */
  public String getTimeText()
  {
    if (dateTime != null)
    {
      if (dateTime.getHours() == 0 && dateTime.getMinutes() == 0)
      {
        return null;
      }
      return (this.dateTime.getHours() < 10 ? " " : "") + this.dateTime.getHours() + ":" + twoDigit(this.dateTime.getMinutes());
    }
    else
    {
      return null;
    }
  }

  /**
   * Both parts are zero-padded, so 7:05 becomes "07:05"; an empty string stands for no time.
   */
  public String getTimeString()
  {
    if (dateTime != null)
    {
      return twoDigit(dateTime.getHours()) + ":" + twoDigit(dateTime.getMinutes());
    }
    return "";
  }

  private static String twoDigit(int i)
  {
    if (i < 10)
    {
      return "0" + i;
    }
    else
    {
      return "" + i;
    }
  }

  /**
   * True when at least two of the three signs are above 1; for example lage 2, oeffnung 2 and
   * festigkeit 0 gives true, while values of 1 never count.
   */
  public boolean hasTwoGbmSigns()
  {
    return (this.gbmLage > 1 && this.gbmOeffnung > 1) || (this.gbmOeffnung > 1 && this.gbmFestigkeit > 1) || (this.gbmLage > 1 && this.gbmFestigkeit > 1);
  }

  /**
   * True if any of the three new values differs from the stored one.
   */
  public boolean gbmChanged(int gbmLageNew, int gbmOeffnungNew, int gbmFestigkeitNew)
  {
    return this.gbmLage != gbmLageNew || this.gbmOeffnung != gbmOeffnungNew || this.gbmFestigkeit != gbmFestigkeitNew;
  }

  public boolean hasAnyGbm()
  {
    return (this.gbmLage > 0 || this.gbmOeffnung > 0 || this.gbmFestigkeit > 0);
  }

  /**
   * Needs exactly 1 in both opening and firmness; position is ignored.
   */
  public boolean isGbmSoftOpen()
  {
    return this.gbmOeffnung == 1 && this.gbmFestigkeit == 1;
  }

  public void setDateText(String newDate)
  {
    SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd");
    try
    {
      // On a parse failure date keeps its old value, while dateText is still replaced.
      this.date = s.parse(newDate);
    }
    catch (ParseException e)
    {
      Log.e("Day", "Parsing ISO8601 datetime failed", e);
    }
    this.dateText = newDate;
  }

  public int getIsDayX()
  {
    return isDayX;
  }

  public void setIsDayX(int dayX)
  {
    this.isDayX = dayX;
  }

  /** Number of observations recorded on the day. */
  public int getFlagCount()
  {
    // A value counts when it is above 0, and temperature counts whenever it is positive, valid or
    // not.
    int[] values = {period, interBleeding, spotting, mucusSensation, mucusAppearance, gv, gbmLage, gbmOeffnung, gbmFestigkeit};
    int count = temperature > 0 ? 1 : 0;
    for (int value : values)
    {
      count += value > 0 ? 1 : 0;
    }
    return count;
  }

  /** Minutes between the measuring time and the given minute of the day; 0 without a time. */
  public int getDistance(int minuteOfDay)
  {
    // Because getTimeText returns null for 00:00, a midnight reading gives 0 just like a missing
    // time; otherwise, for example, 7:30 against 480 gives 30.
    return getTimeText() == null ? 0 : Math.abs(getMinutesOfDay() - minuteOfDay);
  }

  /** Measured with the method chosen in the settings. */
  public boolean isRegularMeasurement()
  {
    return measureMethod == LadyCycle.measureMethod;
  }

  public boolean isOtherMeasurement()
  {
    return !isRegularMeasurement();
  }

  public boolean isCervixIncluded()
  {
    return this.cervixExcluded == 0;
  }

  /**
   * Computed again on each call, with no caching.
   */
  public double getScore()
  {
    return computeScore();
  }

  // score from the combination of mucus sensation and mucus appearance
  public double computeScore()
  {
    // Checks run top to bottom and the first match wins, so their order decides overlapping cases:
    // sensation 1 with appearance 2 gives 4 before the catch-all below could give 5.
    int leftColumnKey = this.mucusSensation;
    int topRowKey = this.mucusAppearance;
    if (leftColumnKey==1 && topRowKey==1)
    {
      return 1d;
    }
    if (leftColumnKey==1 && topRowKey==0)
    {
      return 1d;
    }
    if (leftColumnKey==2 && topRowKey==0)
    {
      return 2d;
    }
    if (leftColumnKey==3 && topRowKey==0)
    {
      return 3d;
    }
    if (leftColumnKey==0 && topRowKey==1)
    {
      return 2;
    }
    if (leftColumnKey==0 && topRowKey==2)
    {
      return 4;
    }
    if (leftColumnKey==1 && topRowKey==2)
    {
      return 4;
    }
    if (leftColumnKey==2 && topRowKey==1)
    {
      return 2d;
    }
    if (leftColumnKey==3 && topRowKey==1)
    {
      return 3d;
    }
    // Since topRowKey must equal 2, the topRowKey==3 branch can never hold here, and this matches
    // only sensation 2 with appearance 2.
    if ((leftColumnKey==2 || topRowKey==3) && (topRowKey==2))
    {
      return 4d;
    }
    if (leftColumnKey==3 && topRowKey==2)
    {
      return 4d;
    }
    // Catch-all for sensation 4 or appearance 3 with any partner not matched above, for example
    // sensation 4 with appearance 2 or sensation 2 with appearance 3; the lower-quality flag
    // reduces the result from 5 to 4.5.
    if (leftColumnKey==4 || topRowKey==3)
    {
      if (this.isLowerZervixQuality == 1)
      {
        return 4.5;
      }
      return 5d;
    }
    
    // Reached for sensation 0 with appearance 0, and for codes outside the table.
    return 0d; // unsupported permutation
  }
}
