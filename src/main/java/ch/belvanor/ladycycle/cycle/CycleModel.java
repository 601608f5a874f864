/*
 * Holds the days of one cycle and derives phase marks, a predicted index and summary statistics
 * from their temperature readings and scores. Rows are added with loadRawDay and are expected in
 * ascending date order. setAnchorDate then fixes the last calendar day, and rebuildDays fills days
 * with one entry per calendar day, reusing stored rows and inserting placeholders for gaps. Most
 * queries read days, while the temperature shift searches and several statistics read rawDays. The
 * shift searches also store earlyShift, minimum and maximum as side effects, so getMinimum,
 * getMaximum and findOvulationDay reflect whichever search last succeeded.
 */
package ch.belvanor.ladycycle.cycle;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.format.DateFormat;
import android.util.Log;

import ch.belvanor.ladycycle.LadyCycle;
import ch.belvanor.ladycycle.helper.Statistics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public class CycleModel {
    
    /**
     * Index into days, or -1 until resolvePredictedOvulationIndex caches a predicted value; once
     * set it is never recomputed here.
     */
    private int predictedOvulationIndex = -1;
    /**
     * Index into days of the first elevated reading, written by the shift searches and by
     * findOvulationDay; -1 until one of them succeeds.
     */
    private int earlyShift = -1;
    /**
     * Last calendar day that rebuildDays fills up to; it must be set before rebuildDays runs.
     */
    private Date anchorDate;

    /**
     * Baseline maximum of raw readings from the last successful shift search, -1 before any;
     * maximum holds the same baseline taken from rounded readings.
     */
    private double minimum = -1;
    private double maximum = -1;

    /**
     * 0 lets resolveCycleType choose 1 or 2 from the data; other values are used as they stand and
     * are indexed as value minus one in describeCycleType.
     */
    private int cycleType = 0;

    private int dayTotal = 0;

    /**
     * Smallest number of readings or days the shift searches accept.
     */
    int minDays = 9;

    /**
     * Stored rows in load order; rebuildDays relies on ascending dates here.
     */
    private Vector<Day> rawDays = new Vector<Day>();
    /**
     * One entry per calendar day from the first raw day to anchorDate; stored days are added by
     * reference, so a change made through either list is seen in both.
     */
    private Vector<Day> days = new Vector<Day>();

    public Vector<Day> getDays() {
    	return this.days;
    }

    public int getPredictedOvulationIndex() {
        return predictedOvulationIndex;
    }

    /**
     * Returns null for any index outside days rather than throwing.
     */
    public Day getDay(int day) {
    	if (day>= 0 && day < days.size()) {
    		return days.get(day);
    	}
    	else {
    	return null;
    	}
    }

    public Day getFirstDay() {
        if(days.size() >= 1) {
            return days.get(0);
        } else {
            return null;
        }
    }

    public Day getFirstRawDay() {
        if(rawDays.size() >= 1) {
            return rawDays.get(0);
        } else {
            return null;
        }
    }

    /**
     * Requires a non-empty list; unlike getFirstDay there is no guard.
     */
    public Day getLastDay() {
    	return days.get(days.size()-1);
    }

    public int getDayCount() {
        return days.size();
    }

    public Day getRawDay(int index) {
        return rawDays.get(index);
    }

    /**
     * Maps a raw index to its calendar position; -1 when the raw day is not in days, for instance
     * before rebuildDays.
     */
    public int indexOfRawDay(int index) {
        return days.indexOf(rawDays.get(index));
    }

    public Day[] getDayArray() {
        Day[] dayArray = new Day[days.size()];
        for(int d = 0; d<days.size();d++) {
            dayArray[d] = days.get(d);
        }
        return dayArray;
    }

    /**
     * Adds td calendar days to the last day's date: td = 3 gives three days after the last entry,
     * and a negative td moves back.
     */
    public Date getLastDatePlus(int td) {
    	Date next = days.lastElement().getDate();
        Calendar c = Calendar.getInstance();
    	c.setTime(next);
    	c.add(Calendar.DAY_OF_MONTH, td);

    	return c.getTime();
    }

    /**
     * Same arithmetic from the first day; requires a non-empty list.
     */
    public Date getFirstDatePlus(int td) {
    	Date first = days.firstElement().getDate();
        Calendar c = Calendar.getInstance();
    	c.setTime(first);
    	c.add(Calendar.DAY_OF_MONTH, td);

    	return c.getTime();
    }

    /**
     * Fills the cached ovulation index only for a normal cycle and only once; returns false when the
     * cycle is not normal or nothing can be predicted.
     */
    public boolean resolvePredictedOvulationIndex() {
        if(!isNormalCycle()) return false;
        if(predictedOvulationIndex == -1) {
            int shift = predictOvulationIndex();
            if(shift == -1) return false;
            predictedOvulationIndex = shift;
            return true;
        }
        return true;
    }

    /**
     * Writes mark codes over days in stages, and later stages overwrite earlier ones. With
     * effectPeak 3, newPeak 5 and eight days, indices 0–2 get 1, 3–4 get 2, 5 gets 6 and 6–7 get
     * 4. An argument of -1 skips its stage, and the mark-2 range is written only when effectPeak
     * is also set.
     */
    public void markPhases(int effectPeak, int newPeak, int nextLate, int lastEarly, int breakPeak) {
        // The day count bounds the first three stages, so peak indices past the end write nothing
        // there.
        int s = getDayTotal();
        if (effectPeak != -1) {
            for (int i = 0; i < effectPeak; i++) {
                if (i < s) {
                    days.get(i).mark = 1;
                }
            }

            if (newPeak != -1) {
                for (int i = effectPeak; i <= newPeak; i++) {
                    if (i < s) {
                        days.get(i).mark = 2;
                        if(i == newPeak) days.get(i).mark = 6;
                    }
                }
            }
        }
        if (newPeak != -1) {
            for (int i = newPeak + 1; i < s; i++) {
                days.get(i).mark = 4;
            }
        }
        // From nextLate on, days inside the threshold-to-late-peak window become 3 while newPeak
        // keeps 6. resolvePhase rescans all days on each call, so this stage costs a full pass per
        // day.
        if (nextLate != -1) {
            for (int i = nextLate; i < s; i++) {
                int mark = days.get(i).mark;
                int resolved = resolvePhase(i, mark);

                if (resolved == 3) {
                    days.get(i).mark = 3;
                }

                if(i == newPeak) days.get(i).mark = 6;
            }
        }
        // breakPeak is used as an index without a range check, so it must be below the day count.
        if(breakPeak != -1) {
            days.get(breakPeak).breakMark = 1;
        }
    }

    /**
     * Returns 3 when day lies between the first threshold day and the late peak, both inclusive,
     * with no upper bound when there is no late peak; otherwise mark is returned unchanged.
     * Example: threshold 10 and late peak 15 give 3 for day 12 and mark for day 16.
     */
    public int resolvePhase(int day, int mark) {
        int rm = findThresholdIndex();
        int pl = findLatePeakIndex();
        if (rm != -1 && rm <= day && (pl == -1 || day <= pl)) {
            return 3;
        } else {
            return mark;
        }
    }

    /**
     * A day X flag takes precedence: its index minus three becomes earlyShift, so a flag at 15
     * yields 12. Without a flag, the value last stored by a shift search, or -1, is returned.
     */
    public int findOvulationDay() {
        int value = findFirstMarkedIndex();
        if (value != -1) {
            value = value - 3;
            earlyShift = value;
        }
        return earlyShift;
    }
    
    public double getMinimum() {
    	return minimum;
    }

    public double getMaximum() {
    	return maximum;
    }

    /**
     * First day whose conception flag is 1, or -1.
     */
    public int findConceptionIndex() {
        for (int i = 0; i < days.size(); i++) {
            if (days.get(i).conception == 1) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A conception flag takes precedence over any prediction.
     */
    public int getConceptionOrOvulationIndex() {
        int index = findConceptionIndex();
        if (index == -1) {
            index = predictOvulationIndex();
        }

        return index;
    }

    /**
     * A day X flag gives its index minus four, so 18 becomes 14, whatever the calculation method.
     * Otherwise the shift search runs first, and its side effect on earlyShift is what
     * findOvulationDay then returns.
     */
    public int predictOvulationIndex() {
        int value = findFirstMarkedIndex();
        if (value != -1) {
            value = value - 4;
            return value;
        } else {
            int valueAb = findOvulationIndex();
            // Method 0 and any value other than 1 take the same path: one day before the first
            // elevated reading, so an earlyShift of 14 predicts 13.
            if(LadyCycle.ovulationCalculationMethod == 0) {
                if (valueAb != -1) {
                    value = findOvulationDay() - 1;
                } else {
                    value = -1;
                }
                return value;
            } else if (LadyCycle.ovulationCalculationMethod == 1) {
                // Method 1 uses the score-based search bounded by the temperature shift, then
                // walks back to the last included day at or above the cycle code. A limit of -1
                // makes findShiftedIndex return -1, because both of its scans are skipped.
                int fu = findShiftedIndex(getCycleCode(), valueAb);
                if (fu == -1 || valueAb == -1) {
                    value = -1;
                } else {
                	
                    value = findPriorIndex(fu, getCycleCode());
                }
                return value;
            } else {
                if (valueAb != -1) {
                    value = findOvulationDay() - 1;

                } else {
                    value = -1;
                }
                return value;
            }
        }
    }

    /**
     * Derives a formatted date from one of three references in turn: a conception flag after the
     * first day, then the prediction, then the database default index. Each path moves seven days
     * back and nine months forward (three months back, one year on), and the conception path adds
     * one day first. Returns an empty string when no reference applies or the default index lies
     * outside days.
     */
    public String getPeriodStartText() {
        int index = findConceptionIndex();
        // Because the test is index > 0, a conception flag on the first day falls through to the
        // prediction path.
        if (index > 0) {
            Date d = days.get(index).getDate();

            Calendar c = Calendar.getInstance();
            c.setTime(d);
            c.add(Calendar.DAY_OF_MONTH,1);
            c.add(Calendar.DAY_OF_MONTH,-7);
            c.add(Calendar.MONTH,-3);
            c.add(Calendar.YEAR,1);

            return LadyCycle.displayDateFormat.format(c.getTime());

        } else {
            int valueA = predictOvulationIndex();

            if(valueA > 0) {
            	
                // The date is taken at findOvulationDay's index; for methods other than 1 this is
                // one day after the prediction, which here only has to be positive.
                int valueB = findOvulationDay();
                if(valueB > 0) {
                    Date dA = days.get(valueB).getDate();

                    Calendar c = Calendar.getInstance();
                    c.setTime(dA);
                    c.add(Calendar.DAY_OF_MONTH,-7);
                    c.add(Calendar.MONTH,-3);
                    c.add(Calendar.YEAR,1);

                    return LadyCycle.displayDateFormat.format(c.getTime());
                } else {
                	 return "";
                }
            } else {
            	int valueC = LadyCycle.database.getDefaultDayIndex();
            	
				// A default index of 0 or less also yields the empty string.
				if (valueC > 0) {
					if(valueC >= days.size()){
						return "";
					}
					Date d =  days.get(valueC).getDate();
						
					Calendar c = Calendar.getInstance();
					c.setTime(d);
					c.add(Calendar.DAY_OF_MONTH,-7);
					c.add(Calendar.MONTH,-3);
					c.add(Calendar.YEAR,1);
						
					return LadyCycle.displayDateFormat.format(c.getTime());

                 }
                
            }
            return "";
        }
    }

    /**
     * Days from the conception or ovulation index to the end of the list; with the database default
     * used when nothing is known.
     */
    public int getDaysLeft() {
        int index = getConceptionOrOvulationIndex();
        if (index < 0) {
        	index = LadyCycle.database.getDefaultDayIndex();
        }
        // Example: 28 days and index 14 leave 14; a default index larger than the day count yields
        // a negative result.
        return getDayTotal() - index;
    }

    /**
     * Formats the date at the conception, predicted or default index. An index outside days fails
     * the size check or reaches the catch and gives an empty string, and so does a day without a
     * date.
     */
    public String getNextDateText() {
        int index = getConceptionOrOvulationIndex();
        if (index < 0) {
        	index = LadyCycle.database.getDefaultDayIndex();
        }
        if(index > days.size()){
            return "";
        }
        Date d = null;
        try {
             d = days.get(index).getDate();
        } catch(Exception e) {
            return "";
        }
        if(d == null) return "";
        return LadyCycle.displayDateFormat.format(days.get(index).getDate());
    }

    /**
     * Returns null when there is neither a conception flag nor a prediction; unlike
     * getNextDateText, no database default is used.
     */
    public Day getConceptionOrOvulationDay() {
        int index = getConceptionOrOvulationIndex();

        if(index < 0) {
            return null;
        } else {
            return days.get(index);
        }
    }

    
    /**
     * Flags the given object as day X, finds its calendar position by date text, and marks it and
     * every later day with 4. The day's date must be present in days, since a missing one gives
     * index -1.
     */
    public void markFromDay(Day d) {
    	d.setIsDayX(1);
        int ldi = indexOfByKey(d);
        for(int i = ldi; i < days.size(); i++) {
        	days.get(i).mark = 4;
        }
    }

    // Builds the continuous day list from the first stored day up to the anchor date,
    // inserting empty days where nothing was stored.
    public void rebuildDays() {
        // With no stored rows, days stays empty.
        if(rawDays.isEmpty()) return;
        Date first = rawDays.firstElement().getDate();
        Date last = anchorDate;

        Calendar dayCal = Calendar.getInstance();
        Calendar endCal = Calendar.getInstance();
        // Starting at the first raw day means that day always matches first, so days.get(0) is
        // rawDays.get(0).
        dayCal.setTime(first);
        dayCal.set(Calendar.HOUR, 0);
        dayCal.set(Calendar.MINUTE, 0);

        endCal.setTime(last);
        
    	boolean cont = true;

        int j = 0;
        int i = 0;
    	// Walks one calendar day at a time, and j advances only on a match. Raw days must
    	// therefore be in ascending date order with no duplicate dates; otherwise j stalls and
    	// later rows are replaced by placeholders. Once the last raw day is used, j stays on it.
    	while (cont) {
    		Calendar stampCal = Calendar.getInstance();
    		stampCal.setTime(rawDays.get(j).getDate());
    		// Compares only day, month and year, so the time of day on stored dates does not
    		// matter.
    		if (
    				   dayCal.get(Calendar.DAY_OF_MONTH) == stampCal.get(Calendar.DAY_OF_MONTH)
    				&& dayCal.get(Calendar.MONTH) + 1 == stampCal.get(Calendar.MONTH) + 1
    				&& dayCal.get(Calendar.YEAR) == stampCal.get(Calendar.YEAR)
    				) {
    			// position is 1-based: the third calendar day gets 3.
    			rawDays.get(j).position = i+1;

    			days.add(i, rawDays.get(j));
    			if(j < rawDays.size()-1)
                    j++;
    		} else {
                // Placeholder for a day without a stored row, keyed by its yyyy-MM-dd text like
                // stored days.
                String display = (String)DateFormat.format("yyyy-MM-dd", dayCal.getTime());
                Day nD = new Day(dayCal.getTime(),display);

                nD.setDateText(display);
    			nD.position = i+1;
    			days.add(i, nD);
    		}
    		// Stops after the day whose date equals anchorDate, which is included; the loop relies
    		// on anchorDate being on or after the first raw day.
    		if (
   				   dayCal.get(Calendar.DAY_OF_MONTH) == endCal.get(Calendar.DAY_OF_MONTH)
   				&& (dayCal.get(Calendar.MONTH) + 1 == endCal.get(Calendar.MONTH) + 1)
   				&& dayCal.get(Calendar.YEAR) == endCal.get(Calendar.YEAR)
   				) {
    			cont = false;
    		} else {
    			dayCal.add(Calendar.DAY_OF_MONTH, 1);
    		}
    		i++;
    	}
    }
    
    /**
     * Parses f as yyyy-MM-dd and moves it by off days, so off = 3 puts the anchor three days
     * later. On a parse failure the error is logged and the current time is used as the base.
     */
    public void setAnchorDate(String f, int off) {
    	Date first = new Date();
    	SimpleDateFormat dateFormat = new SimpleDateFormat(
    	        "yyyy-MM-dd");
    	try {
    		first = dateFormat.parse(f);
    	} catch (ParseException ex) {
    	    Log.e("Zyklus", "Parsing ISO8601 datetime failed", ex);
    	}

    	Calendar firstCal = Calendar.getInstance();
    	firstCal.setTime(first);
    	firstCal.add(Calendar.DAY_OF_MONTH,off);

    	anchorDate = firstCal.getTime();
    }

    /**
     * Appends without sorting; callers supply rows in ascending date order for rebuildDays.
     */
    public void loadRawDay(Cursor dayCursor) {
        Day currentDay = new Day(dayCursor);
        rawDays.add(currentDay);
    }

    /**
     * Also writes the value to every stored row of this cycle.
     */
    public void setCycleType(int type) {

        cycleType = type;
        persistCycleType();
    }

    public int getCycleType() {
        return cycleType;
    }


    /**
     * True only when the resolved type is 1 and the effective type is not 1.
     */
    public boolean isNormalCycle() {
        if(resolveCycleType() == 1) {
            if(!isTypeOne()) {
                return true;
            }
        }
        return false;
    }

    /**
     * With type 0, a conception flag after the first day resolves to 2 and anything else to 1.
     */
    public int resolveCycleType() {
        int type = cycleType;
        if(type == 0) {
            int index = findConceptionIndex();
            if(index > 0) {
                type = 2;
            } else {
                type = 1;
            }
        }
        return type;
    }

    /**
     * Changes the first calendar day in memory but the first raw row in the database; after
     * rebuildDays these are the same object.
     */
    public void setUseBreak(int ub) {
        days.firstElement().useBreak = ub;
        ContentValues dayvals = new ContentValues();
        dayvals.put("usebreak", ub);
        LadyCycle.database.updateDay(dayvals,rawDays.firstElement().id);
    }

    private void persistCycleType() {
        for(int i = 0; i < rawDays.size(); i++) {
            ContentValues dayvals = new ContentValues();

            dayvals.put("cycletype", cycleType);
            LadyCycle.database.updateDay(dayvals,rawDays.get(i).id);
        }
    }

    /**
     * dt is indexed by type minus one. A resolved automatic type also gets label appended, so type
     * 0 resolving to 2 gives dt[1], a space and label.
     */
    public String describeCycleType(String[] dt, String label) {
        if(cycleType == 0) {
            return dt[resolveCycleType()-1] + " " + label;
        } else {
            return dt[cycleType-1];
        }
    }
 
    public String getLastDateText() {
    	return LadyCycle.displayDateFormat.format(days.lastElement().getDate());
    }

    /**
     * Creates a new SimpleDateFormat per call; requires a non-empty list.
     */
    public String getLastDateIso() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(days.lastElement().getDate());
    }

    public String getFirstDateText() {
    	return LadyCycle.displayDateFormat.format(days.firstElement().getDate());
    }

    public String getFirstDateIso() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(days.firstElement().getDate());
    }

    /**
     * True when more than 40 days follow the predicted index: 60 days with a prediction at 15
     * leave 45. A prediction of 0 or -1 counts as not long.
     */
    public boolean isLongCycle() {
        int predictedValue = predictOvulationIndex();
        if(predictedValue > 0) {
            int len = (getDayTotal()-predictedValue);
            if(len > 40) {
                return true;
            }
        }
        return false;
    }

    /**
     * A stored value other than 0 wins. Otherwise the result is 1 for a long cycle not resolved as
     * type 2, and 2 in every other case.
     */
    public int getEffectiveType() {
        if (getStoredType() == 0) {
            if (isLongCycle() && !isTypeTwo()) {
                return 1;
            } else {
                return 2;
            }
        } else {
            return getStoredType();
        }
    }

    public boolean isTypeOne() {
        return (getEffectiveType() == 1);
    }

    public String describeEffectiveType(String[] dt, String label) {
        if(getStoredType() == 0) {
            return dt[getEffectiveType()-1] + " " + label;
        } else {
            return dt[getStoredType()-1];
        }
    }

    /**
     * The stored type lives in the first day's useBreak, as written by setUseBreak; an empty list
     * gives 0.
     */
    public int getStoredType() {
        if(days.size() == 0) return 0;
        return days.firstElement().useBreak;
    }

    /**
     * Counts parsed usage codes 0, 1, 5, 6 and 7 over raw days with a non-null usage; other codes
     * are ignored. Later assignments take precedence, so 7 beats 6, 6 beats 1, 1 beats 0 and 0
     * beats 5.
     */
    public int computeDominantType() {
        int mt = 0;
        int sCount = 0;
        int oCount = 0;
        int bCount = 0;
        int mCount = 0;
        int cCount = 0;
        for(int i = 0; i < rawDays.size(); i++) {
            if(rawDays.get(i).usage != null) {
                int c = Day.parseCycleType(rawDays.get(i).usage);
                switch(c) {
                    case 0:
                        oCount++;
                        break;
                    case 1:
                        bCount++;
                        break;
                    case 5:
                        sCount++;
                        break;
                    case 6:
                        cCount++;
                        break;
                    case 7:
                        mCount++;
                        break;
                }
            }
        }
        // mCount is not part of this test, so days with only code 7 leave the result 0.
        if(sCount > 0 || oCount > 0 || bCount > 0 || cCount > 0) {
            if(sCount > 0) mt = 5;
            if(oCount > 0) mt = 0;
            if(bCount > 0) mt = 1;
            if(cCount > 0) mt = 6;
            if(mCount > 0) mt = 7;
        }

        return mt;
    }

    /**
     * Selects the four-reading rule in findOvulationIndex.
     */
    public boolean isFirstDayFlagged() {
        if(days.size() == 0) return false;
        return days.firstElement().postpill;
    }

    public boolean isTypeTwo() {
        return (resolveCycleType() == 2);
    }

    public int getRawDayCount() {
        return rawDays.size();
    }

    public int getDayTotal() {
        return days.size();
    }

    /**
     * Skips NaN and 0.0 readings; a NaN mean is returned as 0.
     */
    public double getAverageTemp() {
        Vector<Double> values = new Vector<Double>();

        for(int i = 0; i < rawDays.size(); i++) {
            if(!Double.isNaN(rawDays.get(i).temperature) && rawDays.get(i).temperature != 0.0) values.add(rawDays.get(i).temperature);
        }
        double[] dayValues = new double[values.size()];
        for(int i = 0; i < values.size(); i++) {
            dayValues[i] = values.get(i);
        }
        double avg =  Statistics.mean(dayValues);
        if(Double.isNaN(avg)) avg = 0;

        return avg;
    }

    /** Mean of the weights entered in the cycle, 0 without any. */
    public double getAverageWeight() {
        double avg = Statistics.mean(getWeights());
        return Double.isNaN(avg) ? 0 : avg;
    }

    /**
     * 0 stands for "not yet set". It cannot collide with a real value because getWeights keeps
     * only positive ones. 62.5 and 61.0 give 61.0, and no weights give 0.
     */
    public double getMinWeight() {
        double min = 0;
        for (double w : getWeights()) {
            min = (min == 0) ? w : Math.min(min, w);
        }
        return min;
    }

    /**
     * Starts at 0, which any positive weight exceeds; no weights give 0.
     */
    public double getMaxWeight() {
        double max = 0;
        for (double w : getWeights()) {
            max = Math.max(max, w);
        }
        return max;
    }

    private double[] getWeights() {
        Vector<Double> values = new Vector<Double>();
        for (int i = 0; i < rawDays.size(); i++) {
            if (rawDays.get(i).weight > 0) values.add(rawDays.get(i).weight);
        }
        double[] weights = new double[values.size()];
        for (int i = 0; i < weights.length; i++) {
            weights[i] = values.get(i);
        }
        return weights;
    }

	/**
	 * Resets the flag on every raw day and its row, then on days so placeholders are cleared too.
	 */
	public void clearConception() {
    	for (int i = 0; i < rawDays.size(); i++) {
    		rawDays.get(i).conception = 0;
    		ContentValues dayvals = new ContentValues();
        	dayvals.put("conception", 0);
        	LadyCycle.database.updateDay(dayvals,rawDays.get(i).id);
    	}

    	for (int i = 0; i < days.size(); i++) {
    		days.get(i).conception = 0;
    	}
    }
    
    /**
     * Same pattern for the day X flag.
     */
    public void clearDayX() {
    	for (int i = 0; i < rawDays.size(); i++) {
    		rawDays.get(i).setIsDayX(0);
    		ContentValues dayvals = new ContentValues();
        	dayvals.put("is_day_x", 0);
        	LadyCycle.database.updateDay(dayvals,rawDays.get(i).id);
    	}
    	for (int i = 0; i < days.size(); i++) {
            days.get(i).setIsDayX(0);
    	}
    }
    
    /**
     * Checks only the first ten calendar days, or all of them when there are fewer. Only flagged
     * days with an id other than -1 are reset and written.
     */
    public void clearFirstTenDayX() {
    	int loop = 10; 
    	if(days.size() < 10) loop = days.size(); 
    	for (int i = 0; i < loop; i++) {
    		if(days.get(i).id != -1 && days.get(i).getIsDayX() == 1) {
    			days.get(i).setIsDayX(0);
    			ContentValues dayvals = new ContentValues();
                dayvals.put("is_day_x", 0);
                LadyCycle.database.updateDay(dayvals,days.get(i).id);
    		}
    	}
    }

   
	/**
	 * Returns the 1-based position of the last day with any flag, so a last flagged index of 11
	 * gives 12. With no flagged day the result is 1, the same as when only the first day is
	 * flagged.
	 */
	public int getLastMeasuredIndex() {
		int measuredIndex = 0;

		for (int i = 0; i < days.size(); i++) {
			if(days.get(i).getFlagCount() > 0) {
				measuredIndex = i;
			}
		}
		return measuredIndex+1;
	}


    /**
     * Counts days where both state and lastState are positive.
     */
    public int countPairedDays() {
        int co = 0;
        for(int i = 0; i < days.size(); i++) {
            if(days.get(i).state > 0 && days.get(i).lastState > 0) co++;
        }
        return co;
    }

    
    public double[] getTemperatures() {
    	int n = getDayTotal();
    	double[] temps = new double[n];
        for(int j=0; j<n;j++) {
        	  temps[j] = days.get(j).temperature;
        }
        return temps;
    }

    /**
     * Same layout as getTemperatures, using rounded readings.
     */
    public double[] getAdjustedTemperatures() {
    	int n = getDayTotal();
    	double[] temps = new double[n];
        for(int j=0; j<n;j++) {
        	  temps[j] = days.get(j).getRoundedTemperature();
        }
        return temps;
    }

    /**
     * One entry per calendar day: the score where cervix data is included, 0 otherwise.
     */
    public double[] getMeasuredValues() {
  	    int n = getDayTotal();
    	double[] v = new double[n];
        for(int j=0; j<n;j++) {
    		if(days.get(j).isCervixIncluded()) {
    		    v[j] = days.get(j).getScore();
    	    }
    		else {
    			v[j] = 0;
    		}
        }
        return v;
    }

	/**
	 * The complement of getMeasuredValues' inclusion test: 0 for included days and 2 for the rest.
	 */
	public double[] getFlagWeights() {
    	int n = getDayTotal();
		double[] w = new double[n];
		for (int j = 0; j < n; j++) {
			if (days.get(j).isCervixIncluded()) {
				w[j] = 0;
			} else {
				w[j] = 2;
			}
		}
		return w;
	}

	public int[] getPValues() {
    	int n = getDayTotal();
		int[] w = new int[n];
		for (int j = 0; j < n; j++) {
			w[j] = days.get(j).extraValue;
		}
		return w;
	}

	public int[][] getFlagMatrix() {
    	int n = getDayTotal();
		int[][] flaggedDays = new int[n][3];
		for (int j = 0; j < n; j++) {
			flaggedDays[j][0] = days.get(j).gbmLage;
			flaggedDays[j][1] = days.get(j).gbmOeffnung;
			flaggedDays[j][2] = days.get(j).gbmFestigkeit;
		}
		return flaggedDays;
	}

	/**
	 * Double.MAX_VALUE fills days without a valid, non-excluded reading, so the array stays
	 * aligned with days.
	 */
	public double[] getDayValues() {
    	int n = getDayTotal();
		double[] dayvector = new double[n];
		for (int j = 0; j < n; j++) {
    		if(days.get(j).isValidAndNotExcluded()) {
    			dayvector[j] = days.get(j).getTemperature();
    	    }
    		else {
    			dayvector[j] = Double.MAX_VALUE;
    		}
		}
		return dayvector;
	}

	/**
	 * Keeps only regular measurements; getFilteredOther keeps valid readings that are other
	 * measurements and not regular, so a day appears in at most one of the two arrays.
	 */
	public double[] getFilteredValues() {
    	int n = getDayTotal();
		double[] dayvector = new double[n];
		for (int j = 0; j < n; j++) {
			if (days.get(j).isRegularMeasurement()
					&& days
							.get(j)
							.isValidAndNotExcluded()) {
				dayvector[j] = days.get(j).getTemperature();
			} else {
				dayvector[j] = Double.MAX_VALUE;
			}
		}
		return dayvector;
	}

	public double[] getFilteredOther() {
    	int n = getDayTotal();
		double[] vectorOtherMeasurements = new double[n];
		for (int j = 0; j < n; j++) {
			if (!days.get(j).isRegularMeasurement()
					&& days.get(j)
							.isOtherMeasurement()
					&& days.get(j).isValidAndNotExcluded()) {
				vectorOtherMeasurements[j] = days.get(j)
						.getTemperature();
			} else {
				vectorOtherMeasurements[j] = Double.MAX_VALUE;
			}
		}
		return vectorOtherMeasurements;
	}

	/**
	 * A distance of 0 is stored as Double.MAX_VALUE, the same gap marker the value arrays use.
	 */
	public double[] getDistancesFrom(int val) {
    	int n = getDayTotal();
		double[] vectorCycleDays = new double[n];
		for (int j = 0; j < n; j++) {
			int a = days.get(j).getDistance(val);
			if (a == 0) {
				vectorCycleDays[j] = Double.MAX_VALUE;
			} else {
				vectorCycleDays[j] = a;
			}
		}
		return vectorCycleDays;
	}
    
    /**
     * Mean over valid readings in days; unlike getAverageTemp, a NaN result is returned as is.
     */
    public double getMeanFlaggedValue() {
        Vector<Double> values = new Vector<Double>();

        for(int i = 0; i < days.size(); i++) {
            if(days.get(i).isValidAndNotExcluded()) values.add(days.get(i).getTemperature());
        }
        double[] dayValues = new double[values.size()];
        for(int i = 0; i < values.size(); i++) {
            dayValues[i] = values.get(i);
        }
        return Statistics.mean(dayValues);
    }

    
	/**
	 * Counts valid raw days from the second one on and subtracts that from the calendar day count,
	 * so 30 days with 20 such raw days give 10.
	 */
	public int countRegularDays() {
		int flaggedCount = 0;
		for (int i = 1; i < rawDays.size(); i++) {
            if(rawDays.get(i).isValidAndNotExcluded()) flaggedCount++;
		}
		return days.size() - flaggedCount;
	}


    /**
     * Mean of the 1-based positions of days with a valid reading; positions 3, 5 and 7 give 5.
     */
    public double getMeanFlaggedCycle() {
        Vector<Integer> values = new Vector<Integer>();

        for(int i = 0; i < days.size(); i++) {
            if(days.get(i).isValidAndNotExcluded()) values.add(days.get(i).position);
        }
        double[] dayValues = new double[values.size()];
        for(int i = 0; i < values.size(); i++) {
            dayValues[i] = values.get(i);
        }
        return Statistics.mean(dayValues);
    }


    /**
     * Takes the gbm values of the first day that has any. It then returns the first day from the
     * start that has any gbm and for which gbmChanged reports no change against those values.
     * Returns -1 when no day has any gbm.
     */
    public int findMatchingIndex() {
        int index = -1;

        for(int i = 0; i < days.size(); i++) {
            if(days.get(i).hasAnyGbm()) {
                index = i;
                break;
            }
        }
        if(index != -1) {
            int lastA = days.get(index).gbmLage;
            int lastB = days.get(index).gbmOeffnung;
            int lastC = days.get(index).gbmFestigkeit;

            for(int i = 0; i < days.size(); i++) {
                if(!days.get(i).gbmChanged(lastA,lastB,lastC)) {
                    if(days.get(i).hasAnyGbm()) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Needs at least minDays days. Among the first loopLimit days it finds the last one with two
     * gbm signs, then returns the first later day that closes a run of three soft-open days.
     * Without such a hit it searches from loopLimit to the end instead. loopLimit must not exceed
     * the day count, and -1 means not found.
     */
    public int findShiftIndex(int loopLimit) {
        
        if(days.size() >= minDays) {
        	boolean highEnough = false;
	        int lastHit = -1;
	        // Once a day with two signs is seen, highEnough stays true, so lastHit ends as the
	        // last such day in the range.
	        for(int i = 0; i < loopLimit; i++) {
	        	if(days.get(i).hasTwoGbmSigns()) {
	        		highEnough = true;
	        	}
	        	if(highEnough) {
	        		if(days.get(i).hasTwoGbmSigns()) {
		        		lastHit = i;
		        	}
	        	}
	        }

	        if(lastHit != -1) {
	        	for(int i = lastHit+1; i <  days.size(); i++) {
	        		if(days.get(i).isGbmSoftOpen() && days.get(i-1).isGbmSoftOpen() && days.get(i-2).isGbmSoftOpen()) {
	        		   return i;
	        		}
	        	}
	        } else {
                lastHit = -1;
	        	if(loopLimit >= 0) {
	         		for(int i = loopLimit; i <  days.size(); i++) {
                        if(days.get(i).hasTwoGbmSigns()) {
                            lastHit = i;
		        		}
	        		}
	        	}
                if(lastHit != -1) {
                    for(int i = lastHit; i <  days.size(); i++) {
                        if(days.get(i).isGbmSoftOpen() && days.get(i-1).isGbmSoftOpen() && days.get(i-2).isGbmSoftOpen()) {
                            return i;
                        }
                    }
		        }
		        
		    }

	        return -1;
        } else {
        	return -1;
        }
    }

    

    /**
     * Matches on dateText, so a placeholder and a stored day for the same date are
     * interchangeable; -1 when absent. indexOfKeyInDays below does the same.
     */
    public int indexOfByKey(Day d) {
        int index = -1;
        for(int i = 0; i < days.size(); i++) {
            if(days.get(i).dateText.equals(d.dateText)) {
                index = i;
                break;
            }
        }
        return index;
    }

    public int indexOfKeyInDays(Day d) {
        int index = -1;
        for(int i = 0; i < days.size(); i++) {
            if(days.get(i).dateText.equals(d.dateText)) {
                index = i;
                break;
            }
        }
        return index;
    }
    
    /**
     * Matches by id and logs the hit; null when no raw day has that id.
     */
    public Day findMatchingRawDay(Day needle) {
        for(int i=0;i<rawDays.size();i++) {
            if(rawDays.get(i).id == needle.id) {
            	Log.w("MATCH","Found matching day in mydays"+i);
            	return rawDays.get(i);
            }
        }
        return null;
    }
    
    
    /**
     * First day flagged as day X, or -1.
     */
    public int findFirstMarkedIndex() {
        for(int i = 0; i < days.size(); i++) {
            if(days.get(i).getIsDayX() == 1) {
                return i;
            }
        }
        return -1;
    }

   

    /**
     * The first day's postpill flag chooses the four-reading rule; otherwise the three-reading
     * rule applies.
     */
    public int findOvulationIndex() {
        if(isFirstDayFlagged()) {
            return findOvulationIndexLong();
        } else {
            return findOvulationIndexShort();
        }
    }

    // Looks for the temperature shift: four readings above the six before,
    // the second-to-last of them by at least the rise threshold.
    public int findOvulationIndexLong() {
        // Works on valid raw readings only, so window offsets count readings rather than calendar
        // days; results are mapped back into days with indexOf.
        Vector<Day> myVector = new Vector<Day>();

        for (int e = 0; e < rawDays.size(); e++) {
            if (rawDays.get(e).isValidAndNotExcluded()) {
                myVector.add(rawDays.get(e));
            }
        }

        // At least ten readings are needed, since the window reaches back to i - 9.
        if(myVector.size() < (minDays + 1)) return -1;

        // Each position first tries the five-reading form, then the main rule. The first match
        // ends the search and sets earlyShift, minimum and maximum.
        for (int i = minDays; i < myVector.size(); i++) {

            // P_3 is the highest of readings i-9 to i-4; P_3e is the same over rounded readings
            // and becomes maximum.
            double P_3 = myVector.get(i - 9).getTemperature();
            P_3 = Math.max(P_3, (myVector.get(i - 8)).getTemperature());
            P_3 = Math.max(P_3, (myVector.get(i - 7)).getTemperature());
            P_3 = Math.max(P_3, (myVector.get(i - 6)).getTemperature());
            P_3 = Math.max(P_3, (myVector.get(i - 5)).getTemperature());
            P_3 = Math.max(P_3, (myVector.get(i - 4)).getTemperature());
            double P_3e = myVector.get(i - 9).getRoundedTemperature();
            P_3e = Math.max(P_3e, (myVector.get(i - 8)).getRoundedTemperature());
            P_3e = Math.max(P_3e, (myVector.get(i - 7)).getRoundedTemperature());
            P_3e = Math.max(P_3e, (myVector.get(i - 6)).getRoundedTemperature());
            P_3e = Math.max(P_3e, (myVector.get(i - 5)).getRoundedTemperature());
            P_3e = Math.max(P_3e, (myVector.get(i - 4)).getRoundedTemperature());

            // L_2 is the lowest of readings i-3 to i, so P_3 < L_2 means all four lie above the
            // baseline.
            double L_2 = (myVector.get(i - 3)).getTemperature();
            L_2 = Math.min(L_2, (myVector.get(i - 2)).getTemperature());
            L_2 = Math.min(L_2, (myVector.get(i - 1)).getTemperature());
            L_2 = Math.min(L_2, (myVector.get(i)).getTemperature());
            // From the second position on, a window one reading longer is also tried: baseline
            // i-10 to i-5 and five readings i-4 to i.
            if (i > minDays) {
                double P_3b = myVector.get(i - 10).getTemperature();
                P_3b = Math.max(P_3b, (myVector.get(i - 9)).getTemperature());
                P_3b = Math.max(P_3b, (myVector.get(i - 8)).getTemperature());
                P_3b = Math.max(P_3b, (myVector.get(i - 7)).getTemperature());
                P_3b = Math.max(P_3b, (myVector.get(i - 6)).getTemperature());
                P_3b = Math.max(P_3b, (myVector.get(i - 5)).getTemperature());

                double P_3be = myVector.get(i - 10).getRoundedTemperature();
                P_3be = Math.max(P_3be, (myVector.get(i - 9)).getRoundedTemperature());
                P_3be = Math.max(P_3be, (myVector.get(i - 8)).getRoundedTemperature());
                P_3be = Math.max(P_3be, (myVector.get(i - 7)).getRoundedTemperature());
                P_3be = Math.max(P_3be, (myVector.get(i - 6)).getRoundedTemperature());
                P_3be = Math.max(P_3be, (myVector.get(i - 5)).getRoundedTemperature());

                double L_2b = (myVector.get(i - 4)).getTemperature();
                L_2b = Math.min(L_2b, (myVector.get(i - 3)).getTemperature());
                L_2b = Math.min(L_2b, (myVector.get(i - 2)).getTemperature());
                L_2b = Math.min(L_2b, (myVector.get(i - 1)).getTemperature());
                L_2b = Math.min(L_2b, (myVector.get(i)).getTemperature());


                double P_3c3 = Math.max((myVector.get(i - 2)).getTemperature(),(myVector.get(i - 3)).getTemperature());
                // Java binds && tighter than ||. The test therefore passes when all five readings
                // are above the baseline, or when each of these holds: reading i-4 is above it,
                // reading i-1 is at least riseThreshold above, reading i is above, and one of
                // readings i-2 and i-3 is above. The first form needs no rise size at all.
                if (P_3b < L_2b
                        || P_3b < (myVector.get(i - 4)).getTemperature()
                        && LadyCycle.riseThreshold - 0.001 + P_3b <= (myVector.get(i - 1)).getTemperature()
                        && P_3b < (myVector.get(i)).getTemperature()
                        && P_3b < P_3c3) {
                	int position = days.indexOf(myVector.get(i));
                	Day d = myVector.get(i - 4);
                	// The first of the five readings is recorded as earlyShift.
                	earlyShift = days.indexOf(d);

                	minimum = P_3b;
                	maximum = P_3be;

                	return position;
                }
            }

            if (P_3 < L_2) {

                // The 0.001 tolerance keeps a rise equal to the threshold from failing on floating
                // error: with a baseline of 36.5 and a threshold of 0.2, reading i-1 must reach
                // 36.699, so 36.7 passes.
                if (((myVector.get(i - 1)).getTemperature() >= (P_3 + LadyCycle.riseThreshold - 0.001))) {

                    int position = days.indexOf(myVector.get(i));
                    
                    // The first of the four elevated readings becomes earlyShift, which
                    // predictOvulationIndex later moves back one day.
                    Day d = myVector.get(i - 3);
                    earlyShift = days.indexOf(d);

                    minimum = P_3;
                    maximum = P_3e;

                    return position;
                }

            }

        }

        return -1;
    }

    // Looks for the temperature shift: three readings above the six before,
    // the last of them by at least the rise threshold.
    public int findOvulationIndexShort() {
        // Same shape as findOvulationIndexLong, with windows one reading shorter.
        Vector<Day> myVector = new Vector<Day>();

        for (int e = 0; e < rawDays.size(); e++) {

            if (rawDays.get(e).isValidAndNotExcluded()) {
                myVector.add(rawDays.get(e));

            }
        }

        // Nine readings suffice, since the window reaches back to i - 8.
        if(myVector.size() < (minDays)) return -1;

        for (int i = (minDays - 1); i < myVector.size(); i++) {

            // Baseline indices run from i-8 to i-3 and the elevated ones from i-2 to i.
            double P_3 = myVector.get(i - 8).getTemperature();
            P_3 = Math.max(P_3, (myVector.get(i - 7)).getTemperature());
            P_3 = Math.max(P_3, (myVector.get(i - 6)).getTemperature());
            P_3 = Math.max(P_3, (myVector.get(i - 5)).getTemperature());
            P_3 = Math.max(P_3, (myVector.get(i - 4)).getTemperature());
            P_3 = Math.max(P_3, (myVector.get(i - 3)).getTemperature());

            double P_3e = myVector.get(i - 8).getRoundedTemperature();
            P_3e = Math.max(P_3e, (myVector.get(i - 7)).getRoundedTemperature());
            P_3e = Math.max(P_3e, (myVector.get(i - 6)).getRoundedTemperature());
            P_3e = Math.max(P_3e, (myVector.get(i - 5)).getRoundedTemperature());
            P_3e = Math.max(P_3e, (myVector.get(i - 4)).getRoundedTemperature());
            P_3e = Math.max(P_3e, (myVector.get(i - 3)).getRoundedTemperature());

            double L_2 = (myVector.get(i - 2)).getTemperature();
            L_2 = Math.min(L_2, (myVector.get(i - 1)).getTemperature());
            L_2 = Math.min(L_2, (myVector.get(i)).getTemperature());
            // The longer form uses baseline i-9 to i-4 and four readings i-3 to i. By operator
            // precedence it holds when all four are above, or when reading i-3 is above, reading i
            // clears the threshold and one of readings i-2 and i-1 is above.
            if (i > (minDays - 1)) {
                 double P_3b = myVector.get(i - 9).getTemperature();
                P_3b = Math.max(P_3b, (myVector.get(i - 8)).getTemperature());
                P_3b = Math.max(P_3b, (myVector.get(i - 7)).getTemperature());
                P_3b = Math.max(P_3b, (myVector.get(i - 6)).getTemperature());
                P_3b = Math.max(P_3b, (myVector.get(i - 5)).getTemperature());
                P_3b = Math.max(P_3b, (myVector.get(i - 4)).getTemperature());

                double P_3be = myVector.get(i - 9).getRoundedTemperature();
                P_3be = Math.max(P_3be, (myVector.get(i - 8)).getRoundedTemperature());
                P_3be = Math.max(P_3be, (myVector.get(i - 7)).getRoundedTemperature());
                P_3be = Math.max(P_3be, (myVector.get(i - 6)).getRoundedTemperature());
                P_3be = Math.max(P_3be, (myVector.get(i - 5)).getRoundedTemperature());
                P_3be = Math.max(P_3be, (myVector.get(i - 4)).getRoundedTemperature());

                double L_2b = (myVector.get(i - 3)).getTemperature();
                L_2b = Math.min(L_2b, (myVector.get(i - 2)).getTemperature());
                L_2b = Math.min(L_2b, (myVector.get(i - 1)).getTemperature());
                L_2b = Math.min(L_2b, (myVector.get(i)).getTemperature());


                double P_3c3 = Math.max((myVector.get(i - 2)).getTemperature(), (myVector.get(i - 1)).getTemperature());
                if (P_3b < L_2b
                        || P_3b < (myVector.get(i - 3)).getTemperature()
                        && LadyCycle.riseThreshold - 0.001 + P_3b <= (myVector.get(i)).getTemperature()
                        && P_3b < P_3c3) {

                    int position = days.indexOf(myVector.get(i));

                    // The first of the four readings becomes earlyShift.
                    Day d = myVector.get(i - 3);
                    earlyShift = days.indexOf(d);

                    minimum = P_3b;
                    maximum = P_3be;


                    return position;
                }
            }


            if (P_3 < L_2) {

                if (((myVector.get(i)).getTemperature() >= (P_3 + LadyCycle.riseThreshold - 0.001 ))) {
                    int position = days.indexOf(myVector.get(i));

                    // The first of the three elevated readings becomes earlyShift.
                    Day d = myVector.get(i - 2);
                    earlyShift = days.indexOf(d);

                    minimum = P_3;
                    maximum = P_3e;


                    return position;
                }
            }

        }

        return -1;
    }

    /**
     * First day whose score is above 2 and at most 5, or -1.
     */
    public int findFirstRiseIndex() {
        for(int i = 0; i < days.size(); i++) {
        	if(days.get(i).getScore() > 2 && days.get(i).getScore() <= 5) {
        		return i;
        	}
                
        }
        return -1;

    }

    /**
     * Walks back from limit - 1 for the latest included day with a score at or above cycCode.
     * Returns 0 when none qualifies, which is the same value as a hit on the first day.
     */
    public int findPriorIndex(int limit, int cycCode) {
        for(int i = limit-1; i >= 0; i--) {
            if(days.get(i).isCervixIncluded()) {
            	if(days.get(i).getScore() >= cycCode) {
	                return i;
            	}
            }
        }
        return 0;
    }


    /**
     * Needs at least minDays days and limit below the day count. Within 0 to limit it finds the
     * last day at or above cycleCode; after the first such day, days without included cervix data
     * also count as high. It then returns the first day that ends three included days all below
     * cycleCode. Without a hit it does the same from limit onward; -1 means not found.
     */
    public int findShiftedIndex(int cycleCode, int limit) {
        if(this.days.size() >= minDays) {
            int lastHit = -1;

            boolean highEnough = false;
	        for(int i = 0; i <=  limit; i++) {
	        	if(this.days.get(i).getScore() >= cycleCode) {
	        		highEnough = true;
	        	}
	                
	            if(highEnough) {
	                if(this.days.get(i).getScore() >= cycleCode || !days.get(i).isCervixIncluded()) {
	                    lastHit = i;
	                }
	            }
	        }
	        if(lastHit != -1) {
	        	// With lastHit 10 the first candidate checks days 10 to 12, but day 10 is high or
	        	// not included, so the earliest possible result is 13.
	        	for(int i = lastHit+2; i <  this.days.size(); i++) {
                    if(days.get(i).isCervixIncluded() && days.get(i-1).isCervixIncluded() && days.get(i - 2).isCervixIncluded()) {
		        		if(this.days.get(i).getScore() < cycleCode && this.days.get(i-1).getScore() < cycleCode && days.get(i-2).getScore() < cycleCode) {
		        			return i;
		        		}
                    }
	        	}
	        } else {
                lastHit = -1;
	        	if(limit >= 0) {
	         		for(int i = limit; i <  this.days.size(); i++) {
	        			if(cycleCode <= this.days.get(i).getScore()) {
                            if(days.get(i).isCervixIncluded()) lastHit = i;
	        			}
	        		}
	        	}
                if(lastHit != -1) {

	        		for(int i = lastHit; i <  this.days.size(); i++) {
                        if(days.get(i).isCervixIncluded() && days.get(i - 1).isCervixIncluded() && days.get(i -2).isCervixIncluded()) {
		        			if(this.days.get(i).getScore() < cycleCode && this.days.get(i-1).getScore() < cycleCode && this.days.get(i-2).getScore() < cycleCode) {
		        				return i;
		        			}
                        }
	        		}
		        }
		    }
            
	        return -1;
	    } else {
	    	return -1;
	    }

    }

    /**
     * Combines the global cycleType and riseShape settings into the score threshold used by the
     * cervix searches.
     */
    public int getCycleCode() {
        int cycleCode = 0;

        int cycletype = LadyCycle.cycleType;
        int riseshape = LadyCycle.riseShape;

        cycleCode = mapCycleCode(cycletype, riseshape);

        return cycleCode;
    }

    /**
     * Checks run in order. Riseshape 1 gives the cycletype itself for types 1 to 3, and riseshape
     * 2 with type 2 or 3 gives 4. Type 4 or riseshape 3 gives 5, and anything else, such as type 1
     * with riseshape 2, gives 0.
     */
    private int mapCycleCode(int cycletype, int riseshape) {

        if ((cycletype == 1) && (riseshape == 1)) {
            return 1;
        }
        if ((cycletype == 2) && (riseshape == 1)) {
            return 2;
        }
        if ((cycletype == 3) && (riseshape == 1)) {
            return 3;
        }
        if (((cycletype == 2) || (cycletype == 3)) && (riseshape == 2)) {
            return 4;
        }
        if ((cycletype == 4) || (riseshape == 3)) {
            return 5;
        }
        return 0;
    }

    /**
     * First day whose score lies between the cycle code and 5 inclusive, or -1.
     */
    public int findThresholdIndex() {

        int cycleCode = getCycleCode();

        for(int i = 0; i < days.size(); i++) {

        	if(days.get(i).getScore() >= cycleCode && days.get(i).getScore() <= 5) {
	        	return i;
	        }
        }

        return -1;
    }

    /**
     * With a day X flag, its index is returned directly. Otherwise it walks back from the
     * score-based shift day to index 2, looking for a score between the cycle code and 5, and
     * returns that index plus three: a hit at 12 gives 15. No shift day or no hit gives -1.
     */
    public int findLatePeakIndex() {
        if(hasCycleMarks()) {
            int index = findFirstMarkedIndex();
            if(index == -1) {
                int ov_index = findOvulationIndex();
                int cycleCode = getCycleCode();
                int index_shift = findShiftedIndex(cycleCode, ov_index);

                for(int i = index_shift; i > 1; i--) {

                	if(this.days.get(i).getScore() >= cycleCode && this.days.get(i).getScore() <= 5) {
        	            return (i+3);
        	        } 
                }
            } else {
                return index;
            }
        }
        return -1;
    }

    /**
     * Runs the full temperature search, so it also updates earlyShift, minimum and maximum.
     */
    public boolean hasCycleMarks() {
       return findOvulationIndex() != -1 || findFirstMarkedIndex() != -1;
    }

    /**
     * Without a prediction this yields 0.
     */
    public int getFirstIndexAfterPeak() {
        return predictOvulationIndex()+1;
    }

    /**
     * Days after the predicted index: 28 days and a prediction at 14 give 13.
     */
    public int getDaysAfterPeak() {
        int peakIndex = predictOvulationIndex();
        if(peakIndex == -1) return 0;
        return days.size()-peakIndex-1;
    }

    public int countDaysWithFlag() {
        int count = 0;
        for(int i = 0; i < days.size(); i++) {
            if(days.get(i).isMarked()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Valid readings before the predicted index; an empty array when there is no prediction.
     */
    public double [] getPreCycleValues() {
    	Vector<Double> temps = new Vector<Double>();
        int index = predictOvulationIndex();
        if(index != - 1) {
        	for (int i = 0; i < index; i++) {
        		if (days.get(i).isValidAndNotExcluded()) {
        		    temps.add(days.get(i).getTemperature());
        		}
        	}
        }

        double[] precycle= new double[temps.size()];
        for(int i = 0; i < temps.size(); i++) {
        	precycle[i] = temps.get(i);
        }
    
        return precycle;
    }   

    /**
     * The predicted day itself is included here and excluded from getPreCycleValues, so the two
     * arrays do not overlap.
     */
    public double [] getPostCycleValues() {
    	Vector<Double> temps = new Vector<Double>();
    	
    	int index = predictOvulationIndex();
        if(index >= 0) {
        	for (int i = index; i < days.size(); i++) {
        	    if (days.get(i).isValidAndNotExcluded()) {
        		temps.add(days.get(i).getTemperature());
        	    }
        	}
        }

        double[] postcycle = new double[temps.size()];
        for(int i = 0; i < temps.size(); i++) {
        	postcycle[i] = temps.get(i);
        }

        return postcycle;
    }

    /**
     * Starts at 0, so an empty cycle gives 0.
     */
    public double getMaxTemperature() {
        double max = 0.0;
        for(int i = 0; i < rawDays.size(); i++) {
            max = Math.max(rawDays.get(i).temperature,max);
        }
        return max;
    }

    /**
     * 999 stands for "no reading yet"; zeros are skipped, and a cycle without any reading gives 0.
     */
    public double getMinTemperature() {
        double min = 999.0;
        for(int i = 0; i < rawDays.size(); i++) {
        	if(rawDays.get(i).temperature != 0.0) min = Math.min(rawDays.get(i).temperature,min);
        }
        if(min == 999f) return 0;
        return min;
    }

    /**
     * 0 when no raw day has a valid reading.
     */
    public double getMaxFlaggedValue() {
        double max = 0.0;
        for(int i = 0; i < rawDays.size(); i++) {
            if (rawDays.get(i).isValidAndNotExcluded()) {
                max = Math.max(rawDays.get(i).getTemperature(),max);
            }
        }
        return max;
    }

    /**
     * Double.MAX_VALUE when no raw day has a valid reading.
     */
    public double getMinFlaggedValue() {
        double min = Double.MAX_VALUE;
        for(int i = 0; i < rawDays.size(); i++) {
            if (rawDays.get(i).isValidAndNotExcluded()) {
                min = Math.min(rawDays.get(i).getTemperature(),min);
            }
        }
        return min;
    }

    
}
