/*
 * An Android screen for a Bluetooth temperature logger. The user picks a bonded device, reads its
 * state and samples, starts or stops a logging mission, and imports checked samples into the app
 * database. readDevice runs a ReaderTask with the selected BluetoothDevice, and showDevice takes a
 * ReaderDevice, fills the info views and lists its samples through SampleAdapter. The missionStart
 * calendar is edited by the date and time pickers and read by startMission. The device field is
 * set only by showDevice, so startMission and stopMission do nothing until showDevice has run.
 */
package ch.belvanor.ladycycle.ibuttonreader;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import ch.belvanor.ladycycle.LadyCycle;
import ch.belvanor.ladycycle.R;
import ch.belvanor.ladycycle.ibuttonreader.ReaderDevice.Sample;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Set;

public class IButtonActivity extends AppCompatActivity {
	SharedPreferences preferences;
	
	private BluetoothAdapter bluetoothAdapter;
	private BluetoothDeviceAdapter deviceAdapter;
	private ReaderDevice device;
	/**
	 * Saved time of day for the mission start; only its hour and minute are copied into
	 * missionStart, and 0 means none is saved.
	 */
	private long missionTime;
	/**
	 * Saved time of day after which a sample counts for the next day; 0 turns the shift off in
	 * showDevice and importSamples.
	 */
	private long dayChangeTime; 
	/**
	 * Full date and time the mission should begin; it starts as now and is changed field by field
	 * by the picker listeners.
	 */
	private Calendar missionStart;
	private int pickerMode = 1;
	
	@Override
    public void onResume(){
		super.onResume();
		// Set on every resume rather than once in onCreate, so the title is restored when the
		// screen comes back to the front.
		getSupportActionBar().setTitle(R.string.drawer_ibutton);
    }
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// The theme must be applied before super.onCreate and setContentView so the inflated views
		// pick it up.
		this.setTheme(LadyCycle.getThemeStyle());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ibutton_activity);
		
		preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		missionTime = preferences.getLong("ibuttonmissiontime", 0);
		dayChangeTime = preferences.getLong("ibuttondaychangetime", 0);
		// The hint label is shown only when a day change time is saved; with 0 it keeps its layout
		// visibility.
		if (dayChangeTime != 0) {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(dayChangeTime);					
			DateFormat format = new SimpleDateFormat("HH:mm");	
			TextView dct = (TextView) findViewById(R.id.timedaychange);
			dct.setVisibility(View.VISIBLE);
			dct.setText(String.format(getString(R.string.ibutton_onlyimportaftertime), format.format(c.getTime())));			
		}
		
		// The date stays today; only hour and minute come from the saved time. For example, a
		// saved 07:30 read on any day gives today at 07:30 with the current seconds.
		missionStart = Calendar.getInstance();
		if (missionTime != 0) {
			Calendar time = Calendar.getInstance();
			time.setTimeInMillis(missionTime);
			missionStart.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
			missionStart.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
		}
		
		refreshMissionStart();
		
		final Button buttonDate = (Button) findViewById(R.id.missionStartDateButton);
		buttonDate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {                
            	// Dialog id 2 is the date picker and id 1 the time picker, matching the cases in
            	// onCreateDialog.
            	showDialog(2);
            }
        });
		final Button buttonTime = (Button) findViewById(R.id.missionStartTimeButton);
		buttonTime.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {                
            	showDialog(1);
            }
        });
		final Button readButton = (Button) findViewById(R.id.readButton);
		readButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {                
            	readDevice();
            }
        });
		
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Without a Bluetooth adapter no device adapter is set, so the spinner stays empty and
		// readDevice, startMission and stopMission find no selected device.
		if(bluetoothAdapter == null) {
			Toast.makeText(this, getString(R.string.ibutton_nobluetooth), Toast.LENGTH_LONG).show();			
		} else {
			Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
			deviceAdapter = new BluetoothDeviceAdapter(this);
			deviceAdapter.replaceDevices(bondedDevices);
			final Spinner spinner = (Spinner) findViewById(R.id.deviceSpinner);
			spinner.setAdapter(deviceAdapter);
			// An empty string means no saved device, and then the spinner keeps its default first
			// row.
			String preferencedDev = preferences.getString("ibuttondevicename", "");
			if(!preferencedDev.equals("")) {				
				spinner.setSelection(findItemPosition(spinner, preferencedDev));
			}
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
					String selectedItem = spinner.getItemAtPosition(position).toString();
					Toast.makeText(getApplicationContext(), getString(R.string.ibutton_deviceselected)+selectedItem, Toast.LENGTH_LONG).show();
					// The selection is saved under the same key that is read back above and in
					// refreshDeviceSpinner, so the choice survives restarts.
					SharedPreferences.Editor edit = preferences.edit();
					edit.putString("ibuttondevicename", selectedItem);
					edit.commit();
				}
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
					//stub
				}
			});
		}
		
		final Button startButton = (Button) findViewById(R.id.startButton);
		startButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {                
            	startMission();
            }
        });
		final Button stopButton = (Button) findViewById(R.id.stopButton);
		stopButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {                
            	stopMission();
            }
        });
		final Button importButton = (Button) findViewById(R.id.importButton);
		importButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {                
            	importSamples();
            }
        });
		final Button selectAllButton = (Button) findViewById(R.id.selectAllButton);
		selectAllButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {                
            	selectAllRows();
            }
        });
		final Button updateDevicesButton = (Button) findViewById(R.id.updateDevices);
		updateDevicesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {                
            	refreshDeviceSpinner();
            }
        });
	}
	/**
	 * Refreshes the list of available devices in the device spinner
	 */
	private void refreshDeviceSpinner() {
        // Builds a new adapter from the current bonded set each time, so devices paired since
        // onCreate appear, then selects the saved device again.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Check if device has Bluetooth
        if(bluetoothAdapter == null) { 
        	Toast.makeText(this, getString(R.string.ibutton_nobluetooth), Toast.LENGTH_LONG).show();			
        } else {
        	// Get a set of currently paired devices
        	Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
        	deviceAdapter = new BluetoothDeviceAdapter(this);
        	deviceAdapter.replaceDevices(bondedDevices);
        	
            final Spinner spinner = (Spinner) findViewById(R.id.deviceSpinner);
            spinner.setAdapter(deviceAdapter);
            // Set the device to the preferred device from settings
            String preferencedDev = preferences.getString("ibuttondevicename", "");
			if(!preferencedDev.equals("")) {				
				spinner.setSelection(findItemPosition(spinner, preferencedDev));
			}
			// In case the device selection is changed, update the preferences
        	spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
					String selectedItem = spinner.getItemAtPosition(position).toString();
					Toast.makeText(getApplicationContext(), getString(R.string.ibutton_deviceselected)+selectedItem, Toast.LENGTH_LONG).show();
					SharedPreferences.Editor edit = preferences.edit();
					edit.putString("ibuttondevicename", selectedItem);
					edit.commit();
				}
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
					// stub
				}
			});
        }
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	        	// ActionBar up was pressed -> finish activity
	        	LadyCycle.setSection(LadyCycle.homeSection);
	            finish();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	@Override 
	protected Dialog onCreateDialog(int id) {	
		
		// Called by the framework the first time showDialog runs for an id; the pickers open on
		// missionStart's current fields, and the time picker uses a 12-hour display (false).
		switch (id) {
		 case 1:
		    return new TimePickerDialog(this, timeSetListener, missionStart.get(Calendar.HOUR_OF_DAY), missionStart.get(Calendar.MINUTE), false);    		    	
		 case 2:
			return new DatePickerDialog(this, dateSetListener, missionStart.get(Calendar.YEAR), missionStart.get(Calendar.MONTH), missionStart.get(Calendar.DAY_OF_MONTH));
		}		
		
		// Any id other than 1 or 2 gets no dialog.
		return null;
	}
	
	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int month, int day) {					
			missionStart.set(Calendar.YEAR, year);
			// The month is zero-based in both DatePicker and Calendar, so it is copied without
			// adjustment.
			missionStart.set(Calendar.MONTH, month);
			missionStart.set(Calendar.DAY_OF_MONTH, day);
			refreshMissionStart();
		}			
	};
	
	private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hour, int minute) {            	
        	// Only hour and minute change; the seconds left from creation time stay in
        	// missionStart and count toward the delay in startMission.
        	missionStart.set(Calendar.HOUR_OF_DAY, hour);
			missionStart.set(Calendar.MINUTE, minute);
			refreshMissionStart();
        }
    };
    
    private void refreshMissionStart() {
    	updateMissionStartText();
    }
    
    private void updateMissionStartText() {
    	TextView start = (TextView) findViewById(R.id.missionStartDateText);
    	// The date is formatted as dd.MM.yyyy and the time as HH:mm, and they fill the resource
    	// string's placeholders in that order.
    	DateFormat timeformat = new SimpleDateFormat("HH:mm");
    	DateFormat dateformat = new SimpleDateFormat("dd.MM.yyyy");
    	start.setText(String.format(getString(R.string.ibutton_missionstart), dateformat.format(missionStart.getTime()), timeformat.format(missionStart.getTime())));
    }
    
    /**
     * Compares each item's toString case-insensitively with text. The saved device name is also
     * taken from toString, so both use the same form. Returns 0 when nothing matches or the
     * spinner is empty.
     */
    protected int findItemPosition(Spinner spinner, String text) {
		int pos = 0;
		for(int i = 0; i < spinner.getCount(); i++) {
			if(spinner.getItemAtPosition(i).toString().equalsIgnoreCase(text)) {
				pos = i;
	            // Setting i to the count ends the loop at the first match, so an earlier duplicate
	            // wins.
	            i = spinner.getCount();
	        }
		}
		return pos;
	}
    protected void selectAllRows() {
    	ListView list = (ListView) findViewById(R.id.dataListView);
    	// Before the first read there is no adapter, and the button does nothing.
    	if(list.getAdapter() != null) {
    		int count = list.getAdapter().getCount();
    		for(int i = 0; i < count; i++) {
    			list.setItemChecked(i, true);
    		}
    	}
    }
    protected void importSamples() {
    	ListView list = (ListView) findViewById(R.id.dataListView);
    	if(list.getAdapter() != null) {
    		int count = list.getAdapter().getCount();
    		// Positions map to true when checked; positions never touched read as false from get.
    		SparseBooleanArray checked = list.getCheckedItemPositions();
    		
    		Calendar dct = Calendar.getInstance();					
			dct.setTimeInMillis(dayChangeTime);
			// Only hour and minute of the day change time are used; the same comparison appears in
			// showDevice.
			int h = dct.get(Calendar.HOUR_OF_DAY);
			int m = dct.get(Calendar.MINUTE);
			
    		for(int i = 0; i < count; i++) {
    			if(checked.get(i)) {
    				// A copy, so that the day shift below leaves the listed sample unchanged.
    				Sample listed = (Sample)list.getAdapter().getItem(i);
    				Sample data = new Sample();
    				data.date = listed.date;
    				data.value = listed.value;
    				Calendar c = GregorianCalendar.getInstance();
    				c.setTime(data.date);
    				
    				if(dayChangeTime != 0) {
    					// Samples taken at or after the day change time belong to the next day
    					if(c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE) >= h * 60 + m) {
    						c.add(Calendar.DAY_OF_MONTH, 1);
    						data.date = c.getTime();
    						data.shifted = true;    					
    					}
    				}
    				
    				
    				// Midnight at the start of tomorrow; a sample is skipped only when it falls
    				// after that point, checked after any day shift.
    				Calendar tomorrow = GregorianCalendar.getInstance();
    				tomorrow.add(Calendar.DAY_OF_MONTH, 1);
    				tomorrow.set(Calendar.HOUR_OF_DAY, 0);
    				tomorrow.set(Calendar.MINUTE, 0);
    				tomorrow.set(Calendar.MILLISECOND, 0);
    				
    				if(c.after(tomorrow)) {
    					// A toast is shown for each rejected sample, and the loop goes on with the
    					// rest.
    					Toast.makeText(this, getString(R.string.ibutton_sampleinfuture), Toast.LENGTH_LONG).show();
    				} else {
    					LadyCycle.database.addSample(data);
    				}    				
    			}
    		}
    		// The success toast appears whenever an adapter exists, even if nothing was checked or
    		// every sample was rejected.
    		Toast.makeText(this, getString(R.string.ibutton_importsuccess), Toast.LENGTH_SHORT).show();
    		// A shared flag raised so other parts of the app can tell the database changed.
    		LadyCycle.dataChanged = true;
    	}
    }
    protected void readDevice() {
    	final Spinner spinner = (Spinner) findViewById(R.id.deviceSpinner);
    	// The spinner items are BluetoothDevice objects, so the selected item is cast directly;
    	// with no items it is null and nothing runs.
    	final BluetoothDevice selectedDevice = (BluetoothDevice)spinner.getSelectedItem();
    	    	
    	if(selectedDevice != null) {
    		new ReaderTask(this).execute(ReaderTask.Command.read, this, selectedDevice);
    	}    	
    }
    public void startMission() {
    	final Spinner spinner = (Spinner) findViewById(R.id.deviceSpinner);
    	final BluetoothDevice selectedDevice = (BluetoothDevice)spinner.getSelectedItem();
    	
    	if(selectedDevice != null) {
    		if(device != null) {	    		
	    		java.util.Date now = new java.util.Date();
	    		// Whole minutes from now until missionStart, truncated toward zero. For 10:30:00
	    		// against 10:00:30 the difference is 1 770 000 ms, giving 29. A start up to 59
	    		// seconds in the past still gives 0.
	    		long diff = (missionStart.getTimeInMillis() - now.getTime()) / 60000;
	    		
	    		boolean isRTCEnabled = ((CheckBox) findViewById(R.id.RTCenable)).isChecked();
	    		
	    	
	    		// The reader's clock is set from this device's local time; the Date getters return
	    		// a year offset from 1900 and a zero-based month, passed on as they are.
	    		device.setDeviceTime(now.getYear(), now.getMonth(), now.getDate(), now.getHours(), now.getMinutes(), now.getSeconds());
	    		// The rate is taken from the text field that showDevice filled; a non-integer
	    		// value there makes parseInt throw NumberFormatException.
	    		device.setSampleRate(Integer.parseInt(((TextView)findViewById(R.id.sampleRateView)).getText().toString()));
	    		device.setMinTemperature(0.0);
	    		device.setMaxTemperature(0.0);
	    		device.setLoggingFlags(false, false);
	    		device.setMissionActive(true);
	    		device.setHighResolution(true);
	    		device.setSecondsUnit(false);
	    		device.setRtcSync(true);
	    		device.setAlarmEnabled(true);
	    		device.setStartDelayEnabled(false);
	    		// The task starts only for a delay of zero or more; for a negative delay only a
	    		// toast is shown, but the setters above have already changed the cached device.
	    		if(diff >= 0) {
	    			device.setMissionDelay(diff);
	    			new ReaderTask(this).execute(ReaderTask.Command.startMission, this, selectedDevice, device);
	    		} else {	    			
	    			Toast.makeText(this, getString(R.string.ibutton_errornegativedelay), Toast.LENGTH_SHORT).show();
	    		}
	    		
    		}
    	} 
    }
    public void stopMission() {
    	final Spinner spinner = (Spinner) findViewById(R.id.deviceSpinner);
    	final BluetoothDevice selectedDevice = (BluetoothDevice)spinner.getSelectedItem();
    	
    	if(selectedDevice != null) {
    		if(device != null) {
    			// The flag is cleared on the cached device, which is then handed to the task
    			// together with the selected Bluetooth device.
    			device.setMissionActive(false);
    			new ReaderTask(this).execute(ReaderTask.Command.stopMission, this, selectedDevice, device);
    		}
    	}
    }
    
    public void showDevice(ReaderDevice device) {
    	// Cached for later startMission and stopMission calls, which send this same object back
    	// with changed settings.
    	this.device = device;
		// #### Device Info ####   
    	((TextView)findViewById(R.id.RTCViewDate)).setText(DateFormat.getDateInstance().format(device.getDeviceTime()));
    	((TextView)findViewById(R.id.RTCViewTime)).setText(DateFormat.getTimeInstance().format(device.getDeviceTime()));
    	((TextView)findViewById(R.id.sampleRateView)).setText(String.format("%d", device.getSampleRate()));
    	((TextView)findViewById(R.id.missionSampleCountView)).setText(String.format("%d", device.getMissionSampleCount()));
		((TextView)findViewById(R.id.deviceSampleCountView)).setText(String.format("%d", device.getDeviceSampleCount()));
		((TextView)findViewById(R.id.missionTimeStampView)).setText(DateFormat.getDateTimeInstance().format(device.getMissionTimeStamp()));
		
		String missionActive = getString(R.string.ibutton_mission_no);
		// The delay view is shown only while a mission is running; when it is shown, its text is
		// the start delay set just below.
		if(device.isMissionStarted()) {
			missionActive = getString(R.string.ibutton_mission_yes);
			findViewById(R.id.missionStartDelayView).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.missionStartDelayView).setVisibility(View.INVISIBLE);
		}
		((TextView)findViewById(R.id.missionInProgressView)).setText(missionActive);
		((TextView)findViewById(R.id.missionStartDelayView)).setText(String.format("%d", device.getMissionStartDelay()));
		// Hidden while a start delay is pending, shown again once a read reports none.
		if(device.getMissionStartDelay()!=0) {
			findViewById(R.id.missionTimeStampView).setVisibility(View.INVISIBLE);			
		} else {
			findViewById(R.id.missionTimeStampView).setVisibility(View.VISIBLE);
		}
		if(device.isHighResolution()) {
			((RadioButton)findViewById(R.id.highResButton)).setChecked(true);
			((RadioButton)findViewById(R.id.lowResButton)).setChecked(false);
		} else {
			((RadioButton)findViewById(R.id.highResButton)).setChecked(false);
			((RadioButton)findViewById(R.id.lowResButton)).setChecked(true);
		}
		TextView sampleRateSuffix = ((TextView)findViewById(R.id.sampleRateUnit));
		if(device.isSecondsUnit()) {
			sampleRateSuffix.setText(getString(R.string.ibutton_sekunden));
		} else {
			sampleRateSuffix.setText(getString(R.string.ibutton_minuten));
		}
		
		SampleAdapter adapter = new SampleAdapter(this);
    	
		// Apply threshold to samples from device
		float min = 0;
		// A missing preference gives 0, which turns filtering off; a value that fails to parse
		// keeps 0 as well.
		try { min = Float.parseFloat(preferences.getString("ibuttonminvalidtemp", "0")); } catch (Exception e) {}
		float max = Float.MAX_VALUE;
		// A missing preference gives 300; Float.MAX_VALUE is kept only when the stored text fails
		// to parse.
		try { max = Float.parseFloat(preferences.getString("ibuttonmaxvalidtemp", "300")); } catch (Exception e) {}
		Sample[] samples;
		// Filtering runs only when both bounds are nonzero and min is below max. Values must lie
		// strictly between them. With min 35 and max 38, a sample of 36.5 is kept, and 38.0 or
		// 35.0 is dropped.
		if(min != 0 && max != 0 && min < max) {		
			// Apply threshold
			Sample[] source = device.getSamples();
			// The first pass counts matches so the result array can be sized exactly; the second
			// pass fills it in the original order.
			int count = 0;			
			for(int i = 0; i < source.length; i++) {
				if(source[i].value > min && source[i].value < max) count++;
			}
			samples = new Sample[count];
			
			count = 0;
			for(int i = 0; i < source.length; i++) {
				if(source[i].value > min && source[i].value < max) {
					// The filtered array holds the same Sample objects as the device, so the
					// shifted flags set below also change the device's samples.
					samples[count] = source[i];
					count++;
				};
			}
		} else {
			// Show all samples
			samples = device.getSamples();
		}
		
		
		
		Calendar dct = Calendar.getInstance();					
		dct.setTimeInMillis(dayChangeTime);
		int h = dct.get(Calendar.HOUR_OF_DAY);
		int m = dct.get(Calendar.MINUTE);
		for(int i = 0; i < samples.length; i++) {
			Calendar c = GregorianCalendar.getInstance();
			c.setTime(samples[i].date);
			// Only marks the sample for display; the date itself is moved only when importing.
			if(dayChangeTime != 0) {	
				// Mark samples taken at or after the day change time
				if(c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE) >= h * 60 + m) {
					samples[i].shifted = true;
				}
				
			}	
		}
		adapter.setSamples(samples);
		ListView list = (ListView) findViewById(R.id.dataListView);
		// Multiple choice mode lets selectAllRows and importSamples work with
		// getCheckedItemPositions; a new adapter clears the previous checks.
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	    list.setAdapter(adapter);
	    // Sizes the list to all of its rows so it does not scroll on its own inside the page.
	    IButtonActivity.fitListHeight(list);
    }
    
    /**
     * Sets the list height to the sum of its row heights plus dividers. For example, 3 rows of 40
     * px with a 1 px divider give 122. It returns false and changes nothing when no adapter is
     * set.
     */
    public static boolean fitListHeight(ListView listView) {
    	boolean listfitted = false;
        int totalHeight = 0;
        ListAdapter listAdapter = listView.getAdapter();
        if(listAdapter!=null) {
        	int adapterCount = listAdapter.getCount();
        	for (int i = 0; i < adapterCount; i++) {
        		// Each row is inflated fresh with no recycled view and measured with unspecified
        		// size (0, 0), so the height is the row's natural height.
        		View listItem = listAdapter.getView(i, null, listView);
        		listItem.measure(0, 0);
        		totalHeight += listItem.getMeasuredHeight();
        	}

        	ViewGroup.LayoutParams params = listView.getLayoutParams();
        	// Gives n - 1 dividers between n rows, and none for an empty adapter.
        	totalHeight += listView.getDividerHeight() * Math.max(adapterCount - 1, 0);
        	params.height = totalHeight;
        	listView.setLayoutParams(params);
        	listView.requestLayout();
        	listfitted = true;
        }
        return listfitted;
    }
    
    /**
     * Shows samples as date and value rows. Rows on even and odd days of the year alternate
     * between light and dark, and shifted samples get a gray background.
     */
    protected class SampleAdapter extends BaseAdapter {
    	Sample[] samples;
    	Context context;
    	
    	SampleAdapter(Context context) {
    		this.context = context;
    	}
    	
    	@Override
		public int getCount() {
    		// Until setSamples is called the list is empty rather than failing on a null array.
    		return samples!=null?samples.length:0;
		}
		@Override
		public Object getItem(int position) {
			return samples[position];
		}
		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so item ids cannot tell rows apart; checks are tracked by
			// position.
			return 0;
		}
		
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if(view == null) {
				LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.ibuttonrow, parent, false);
			}
			
			TextView text1 = (TextView) view.findViewById(android.R.id.text1);
			
			Sample data = (Sample)getItem(position);
			// The value is shown with four decimal places after the locale's date and time.
			text1.setText(DateFormat.getDateTimeInstance().format(data.date) + ": " + String.format("%.4f", data.value));		
			Calendar c = Calendar.getInstance();
			c.setTime(data.date);
			
			// Day of year parity decides the color, so days 365 and 1 at a year change are both
			// odd and get the same dark row.
			boolean isEvenDay = c.get(Calendar.DAY_OF_YEAR) % 2 == 0;
			
			if(isEvenDay) {
				view.setBackgroundColor(Color.parseColor("#d9d9d9"));
				text1.setTextColor(Color.parseColor("#000000"));
			} else {
				view.setBackgroundColor(Color.parseColor("#000000"));
				text1.setTextColor(Color.parseColor("#ffffff"));				
			}
			// Applied after the day colors so it overrides them for shifted samples.
			if(data.shifted) {
				view.setBackgroundColor(Color.parseColor("#616161"));
				text1.setTextColor(Color.parseColor("#000000"));
			}
			
			return view;
		}
		
		/**
		 * Stores the array reference as given; callers should set it before the adapter is
		 * attached to the list.
		 */
		public void setSamples(Sample[] samples) {
			this.samples = samples;
		}
    }
    
    protected class BluetoothDeviceAdapter extends BaseAdapter {
    	protected Context context;
    	protected ArrayList<BluetoothDevice> devices;
		
		BluetoothDeviceAdapter(Context context) {
			this.context = context;
			devices = new ArrayList<BluetoothDevice>();
		}
		
		@Override
		public int getCount() {
			return devices.size();
		}
		@Override
		public Object getItem(int position) {
			return devices.get(position);
		}
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if(view == null) {
				LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Uses the platform two-line row, with the device name on the first line and the
                // hardware address on the second.
                view = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
			}
			
			TextView text1 = (TextView) view.findViewById(android.R.id.text1);
			TextView text2 = (TextView) view.findViewById(android.R.id.text2);
			
			BluetoothDevice device = (BluetoothDevice)getItem(position);
			text1.setText(device.getName());
			text2.setText(device.getAddress());
			
			return view;
		}
		
		public void replaceDevices(Set<BluetoothDevice> devices) {
			// Clears first so a repeated call replaces the list instead of adding duplicates; the
			// order follows the set's iteration order.
			this.devices.clear();
			this.devices.addAll(devices);
		}
    }
    
}
