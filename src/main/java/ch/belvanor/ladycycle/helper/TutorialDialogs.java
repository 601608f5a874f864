/*
 * Runs the first-run tutorial as a chain of AlertDialogs, where each button handler opens the next
 * dialog and writes the answer to the default SharedPreferences. setup must be called first: it
 * stores the activity, preferences, one shared editor and resources in static fields that every
 * later step reads. The usage checklist and its yes/no follow-up decide the branch. Fertility and
 * contraception go through an info dialog, measurement and special-rule stages and the minimum
 * cycle; pregnancy and selfawareness jump straight to the password prompt. Both branches then
 * continue through birth year, average cycle, autobackup and a last-period date picker that writes
 * a period day to LadyCycle.database and starts a recalculation. The date picker's dismissal opens
 * the end dialog, which marks the tutorial done.
 */
package ch.belvanor.ladycycle.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ch.belvanor.ladycycle.LadyCycle;
import ch.belvanor.ladycycle.R;
import ch.belvanor.ladycycle.activity.DataEntryForm;
import ch.belvanor.ladycycle.activity.TutorialOverlayMainpageActivity;
import ch.belvanor.ladycycle.cycle.Day;
import ch.belvanor.ladycycle.task.RecalculationTask;
import ch.belvanor.ladycycle.ui.main.MainPageFragment;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dialog sequence of the first-run tutorial.
 */

public class TutorialDialogs {

	/**
	 * Static state assigned by setup and read by every step; a second setup call replaces it, so
	 * handlers of dialogs already on screen then use the new values.
	 */
	private static Activity activity;
	private static SharedPreferences prefs;
	/**
	 * One editor is shared by all steps, and every put is followed by commit, so each answer is
	 * persisted at once rather than at the end of the tutorial.
	 */
	private static SharedPreferences.Editor editor;
	private static Resources resources;
	private static MainPageFragment callback;

	/**
	 * An unset "usage" key falls back to "fertility", so it counts as not contraception.
	 */
	static boolean isContraceptionUsage() {
		if (prefs.getString("usage", "fertility").equals(
				"contraception"))
			return true;
		return false;
	}

	/**
	 * Must run before any other static method here, since they all dereference the fields it sets;
	 * it shows the intro dialog and always returns true.
	 */
	public static boolean setup(Activity activity, MainPageFragment callback) {
		TutorialDialogs.activity = activity;
		TutorialDialogs.prefs = PreferenceManager
				.getDefaultSharedPreferences(activity);
		editor = prefs.edit();
		resources = TutorialDialogs.activity.getResources();
		TutorialDialogs.callback = callback;
		showIntroDialog();
		return true;
	}

	static boolean showIntroDialog() {
		// Only the country part of the default locale is checked. For example, "US" writes "1" to
		// both unit keys, while "DE" or an empty country writes "0".
		String countryCode = Locale.getDefault().getCountry();
		boolean usesImperialUnits = "US".equals(countryCode) || "LR".equals(countryCode)
				|| "MM".equals(countryCode);
		if (usesImperialUnits) {
			editor.putString("degree", "1");
			editor.putString("weightunit", "1");
		} else {
			editor.putString("degree", "0");
			editor.putString("weightunit", "0");
		}
		// Defaults written before any question is asked; applyUsageChoices may later overwrite
		// these two keys depending on which checklist items stay ticked.
		editor.putBoolean("menspredictiononlyafterovu", true);
		editor.commit();
		editor.putString("ovulationcalculationmethod", "0");
		editor.commit();
		// Pushes the freshly written unit and prediction defaults into the app settings before the
		// questions start.
		LadyCycle.applySettings(activity.getApplicationContext(), prefs);

		AlertDialog.Builder adb = new AlertDialog.Builder(activity);
		adb.setTitle(resources.getString(R.string.tutorial_introtitle));
		adb.setPositiveButton(resources.getString(R.string.tutorial_introcont),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						showUsageDialog();
					}
				});
		adb.setNegativeButton(resources.getString(R.string.tutorial_introskip),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// cancel() fires the listener added by attachTutorialCancel, so Skip ends
						// the tutorial exactly like the back key.
						dialog.cancel();
					}
				});
		attachTutorialCancel(adb);
		adb.setMessage(resources.getString(R.string.tutorial_introtext));
		AlertDialog ad = adb.create();
		ad.show();

		return true;
	}

	/**
	 * Only dialogs passed here end the tutorial on cancel: the done flag is set, and the overlay
	 * activity starts unless its own flag says it was already shown. Cancelling any other dialog
	 * just closes it without setting the flag, and no further step opens.
	 */
	private static void attachTutorialCancel(AlertDialog.Builder ab) {
		ab.setOnCancelListener(new AlertDialog.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				editor.putBoolean(LadyCycle.PREF_TUTORIAL_DONE, true);
				editor.commit();

				if (!prefs.getBoolean(LadyCycle.PREF_OVERLAY_TUTORIAL_SHOWN, false)) {
					Intent intent = new Intent(activity,
							TutorialOverlayMainpageActivity.class);
					activity.startActivity(intent);
				}
			}
		});
	}

	static void showUsageDialog() {
		// The order is significant: index 0 is read for period prediction, 1 for the fertile-days
		// question, 2 for the ovulation method and 3 for the advanced form, both in the continue
		// handler and in applyUsageChoices.
		final String[] items = {
				resources.getString(R.string.def_tut_usage_period),
				resources.getString(R.string.def_tut_usage_fertiledays),
				resources.getString(R.string.def_tut_usage_ovulation),
				resources.getString(R.string.def_tut_usage_symptoms), };
		// Records the ticks as they change. It starts all true to match the separate initial array
		// given to setMultiChoiceItems, so the two arrays must stay in step.
		final boolean[] checkedItems = { true, true, true, true };
		// Resets these flags so a rerun starts from false; only the matching yes answers below set
		// usage_childwish or usage_pregnancy back to true.
		editor.putBoolean("pref_determine_fertile_days_title", false);
		editor.commit();
		editor.putBoolean("usage_pregnancy", false);
		editor.commit();
		editor.putBoolean("usage_childwish", false);
		editor.commit();

		AlertDialog.Builder b = new AlertDialog.Builder(activity);
		b.setTitle(resources.getString(R.string.tutorial_stage1tit));
		b.setMultiChoiceItems(items, new boolean[] { true, true, true, true },
				new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick(DialogInterface dialogInterface,
							int item, boolean state) {
						checkedItems[item] = state;
					}
				});

		b.setPositiveButton(resources.getString(R.string.tutorial_introcont),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						editor.putBoolean("usage_determine_fertile_days",
								checkedItems[1]);
						editor.commit();

						// A ticked fertile-days item leads to the pregnancy-wish question: yes
						// stores "fertility", no stores "contraception". Unticked leads to the
						// are-you-pregnant question: yes stores "pregnancy", no stores
						// "selfawareness". Each answer commits "usage" before calling
						// applyUsageChoices, which reads it back.
						if (checkedItems[1])
							new AlertDialog.Builder(activity)
									.setMessage(
											TutorialDialogs.resources
													.getString(R.string.def_tut_want_pregnancy))
									.setPositiveButton(
											TutorialDialogs.resources
													.getString(R.string.yes),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													editor.putString(
															"usage",
															"fertility");
													editor.commit();
													editor.putBoolean(
															"usage_childwish",
															true);
													editor.commit();
													applyUsageChoices(checkedItems);
												}

											})
									.setNegativeButton(
											TutorialDialogs.resources
													.getString(R.string.no),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													editor.putString(
															"usage",
															"contraception");
													editor.commit();
													applyUsageChoices(checkedItems);
												}

											}).show();

						else

							new AlertDialog.Builder(activity)
									.setMessage(
											TutorialDialogs.resources
													.getString(R.string.def_tut_are_you_pregnant))
									.setPositiveButton(
											TutorialDialogs.resources
													.getString(R.string.yes),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													editor.putString(
															"usage",
															"pregnancy");
													editor.commit();
													editor.putBoolean(
															"usage_pregnancy",
															true);
													editor.commit();
													applyUsageChoices(checkedItems);
												}
											})
									.setNegativeButton(
											TutorialDialogs.resources
													.getString(R.string.no),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													editor.putString(
															"usage",
															"selfawareness");
													editor.commit();
													applyUsageChoices(checkedItems);
												}
											}).show();

					}
				});

		AlertDialog d = b.create();
		d.show();
	}

	/**
	 * Turns the checklist into form and prediction settings, then branches on the stored usage.
	 * Example: ticks {true, true, false, false} give show_advanced_form false,
	 * menspredictiononlyafterovu false and ovulationcalculationmethod "2".
	 */
	static void applyUsageChoices(boolean[] p_usageChoices) {

		editor.putBoolean("show_basic_form", true);
		editor.commit();

		if (!p_usageChoices[3]) {
			editor.putBoolean("show_advanced_form", false);
			editor.commit();
		} else {
			editor.putBoolean("show_advanced_form", true);
			editor.commit();
		}

		// When item 0 is unticked, the true written in showIntroDialog stays in place.
		if (p_usageChoices[0]) {
			editor.putBoolean("menspredictiononlyafterovu", false);
			editor.commit();
		}

		// Overrides the "0" written in showIntroDialog only when the ovulation item is unticked; a
		// ticked item keeps "0".
		if (!p_usageChoices[2]) {
			editor.putString("ovulationcalculationmethod", "2");
			editor.commit();
		}

		// Applied before branching, so the info dialogs and all later steps run with the updated
		// settings.
		LadyCycle.applySettings(activity.getApplicationContext(), prefs);

		String usage = prefs.getString("usage",
				"fertility");
		// "fertility" opens the fertility info; every other value goes through showUsageInfo.
		if (usage.equals("fertility"))
			showFertilityInfo();
		else
			showUsageInfo(usage);
	}

	/**
	 * "contraception" opens its info dialog; "pregnancy", "selfawareness" and any other value skip
	 * the measurement stages and go straight to the password prompt.
	 */
	static void showUsageInfo(String p_usage) {
		if (p_usage.equals("contraception"))
			showContraceptionInfo();
		else
			proceedToPassword();
	}

	@SuppressWarnings("deprecation")
	static void showContraceptionInfo() {
		AlertDialog.Builder b = new AlertDialog.Builder(TutorialDialogs.activity);
		b.setTitle(TutorialDialogs.resources
				.getString(R.string.tutorial_A_contraception_info_title));
		b.setPositiveButton(TutorialDialogs.resources
				.getString(R.string.tutorial_introcont),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						proceedAfterInfo();
					}
				});
		b.setMessage(Html
				.fromHtml(resources
						.getString(R.string.tutorial_A_contraception_info_msg)));
		AlertDialog aD = b.create();
		aD.show();
		// make links in the message clickable
		((TextView) aD.findViewById(android.R.id.message))
				.setMovementMethod(LinkMovementMethod.getInstance());
	}

	@SuppressWarnings("deprecation")
	static void showFertilityInfo() {
		AlertDialog.Builder b = new AlertDialog.Builder(
				TutorialDialogs.activity);
		b.setTitle(TutorialDialogs.resources
				.getString(R.string.tutorial_B_fertility_info_title));
		b.setMessage(Html
				.fromHtml(resources
						.getString(R.string.tutorial_B_fertility_info_msg)));
		b.setPositiveButton(TutorialDialogs.resources
				.getString(R.string.tutorial_introcont),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						proceedAfterInfo();
					}
				});
		AlertDialog aD = b.create();
		aD.show();
		// make links in the message clickable
		((TextView) aD.findViewById(android.R.id.message))
				.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Both info dialogs converge here, entering the stage 13 → stage 14 → messweise → special rule
	 * → minimum cycle sequence.
	 */
	static void proceedAfterInfo() {
		showStage13Dialog();
	}

	static boolean showStage13Dialog() {

		AlertDialog.Builder adb = new AlertDialog.Builder(activity);
		adb.setTitle(resources.getString(R.string.tutorial_stage13tit));
		adb.setMessage(resources.getString(R.string.tutorial_stage13msg));
		adb.setPositiveButton(resources.getString(R.string.tutorial_introcont),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						showStage14Dialog();
					}
				});
		AlertDialog ad = adb.create();
		ad.show();

		return true;
	}

	static boolean showStage14Dialog() {

		AlertDialog.Builder adb = new AlertDialog.Builder(activity);
		adb.setTitle(resources.getString(R.string.tutorial_stage14tit));
		adb.setMessage(resources.getString(R.string.tutorial_stage14msg));
		adb.setPositiveButton(resources.getString(R.string.tutorial_introcont),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						showMessWeiseDialog();
					}
				});
		AlertDialog ad = adb.create();
		ad.show();

		return true;
	}

	static boolean showMessWeiseDialog() {

		final CharSequence[] items = {
				resources.getString(R.string.tutorial_stage12a),
				resources.getString(R.string.tutorial_stage12b),
				resources.getString(R.string.tutorial_stage12c),
				resources.getString(R.string.tutorial_stage12d),
				resources.getString(R.string.tutorial_stage12e) };
		// The stored choice, a digit string, preselects the list; a stored value that is not a
		// number makes parseInt throw here.
		int checkedItem = Integer.parseInt(prefs.getString(
				"messweise", "0"));

		AlertDialog.Builder b = new AlertDialog.Builder(activity);
		b.setTitle(resources.getString(R.string.tutorial_stage12tit));
		b.setSingleChoiceItems(items, checkedItem,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {

						// Each index is stored as the same digit in string form, for example a tap
						// on the third item stores "2". The commit happens on every tap, so the
						// choice persists before Continue is pressed.
						switch (item) {
						case 0:
							editor.putString("messweise", "0");
							break;
						case 1:
							editor.putString("messweise", "1");
							break;
						case 2:
							editor.putString("messweise", "2");
							break;
						case 3:
							editor.putString("messweise", "3");
							break;
						case 4:
							editor.putString("messweise", "4");
							break;
						}
						editor.commit();
					}
				});

		b.setPositiveButton(resources.getString(R.string.tutorial_introcont),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						showSpecialRuleDialog();
					}
				});

		AlertDialog d = b.create();
		d.show();

		return true;
	}

	/**
	 * Yes stores "postpill" and shows the postpill info first; No stores "none". Both paths reach
	 * the minimum cycle dialog, and the value is later copied into the saved period day.
	 */
	static boolean showSpecialRuleDialog() {

		final CharSequence[] items = { resources.getString(R.string.yes),
				resources.getString(R.string.no) };
		AlertDialog.Builder b = new AlertDialog.Builder(activity);
		b.setTitle(resources
				.getString(R.string.tutorial_stage8tit));
		b.setMessage(resources
				.getString(R.string.tutorial_stage8a));
		b.setPositiveButton(resources.getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						editor.putString("specialrule",
								"postpill");
						editor.commit();
						showPostpillInfo();
					}
				});
		b.setNegativeButton(resources.getString(R.string.no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						editor.putString("specialrule",
								"none");
						editor.commit();
						showMinCycleDialog();
					}
				});

		AlertDialog d = b.create();
		d.show();

		return true;
	}

	static boolean showPostpillInfo() {

		AlertDialog.Builder adb = new AlertDialog.Builder(activity);
		adb.setTitle(resources.getString(R.string.tutorial_stage8tit));
		adb.setMessage(resources.getString(R.string.tutorial_postpillinfo));
		adb.setPositiveButton(
				resources.getString(R.string.alert_dialog_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						showMinCycleDialog();
					}
				});
		AlertDialog ad = adb.create();
		ad.show();

		return true;
	}

	/**
	 * Reopens itself until the input is accepted. Empty input reopens without a toast. Text that
	 * fails to parse becomes 0 and is rejected as below 20. "15" shows the minimum toast, "120"
	 * shows the maximum toast, and "28" is stored as entered. The second button moves on without
	 * changing the stored value.
	 */
	static boolean showMinCycleDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		alert.setTitle(resources.getString(R.string.tutorial_stage9tit));
		alert.setMessage(resources.getString(R.string.tutorial_stage9a));

		// Set an EditText view to get user input
		final EditText input = new EditText(activity);
		input.setMaxLines(1);
		input.setTextColor(Color.WHITE);
		alert.setView(input);
		// Prefilled with the stored value, so a rerun shows the earlier answer; on a first run the
		// field starts empty.
		input.setText(prefs.getString("mincycleduration",
				""));

		alert.setPositiveButton(resources.getString(R.string.tutorial_stage9b),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String mystring = input.getText().toString();
						Log.i("mystring", mystring);
						if (mystring.equals("")) {
							showMinCycleDialog();
							return;
						}
						int mycycle = 0;
						try {
							mycycle = Integer.parseInt(mystring);
						} catch (Exception e) {
							mycycle = 0;
						}
						if (mycycle > 100) {
							Toast.makeText(
									activity,
									resources
											.getString(R.string.pref_max_mincycleduration)
											+ " " + 100, Toast.LENGTH_LONG)
									.show();
							showMinCycleDialog();
							return;
						}
						if (mycycle < 20) {
							Toast.makeText(
									activity,
									resources
											.getString(R.string.pref_min_mincycleduration)
											+ " " + 20, Toast.LENGTH_LONG)
									.show();
							showMinCycleDialog();
							return;
						}
						// The text is stored unchanged, so the value is saved as a string (for
						// example "28"), not as an int.
						editor.putString("mincycleduration",
								mystring);
						editor.commit();
						proceedAfterCycle();
					}
				});

		alert.setNegativeButton(resources.getString(R.string.tutorial_stage7b),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						proceedAfterCycle();
					}
				});

		attachTutorialCancel(alert);
		alert.show();

		return true;

	}

	/**
	 * Both branches lead to the password prompt.
	 */
	static void proceedAfterCycle() {
		if (isContraceptionUsage())
			proceedToPassword();
		else
			proceedToPassword();
	}

	static void proceedToPassword() {
		showPasswordPrompt();
	}

	/**
	 * Yes is attached to the negative button and No to the positive one, so the handlers, not the
	 * button slots, define the outcome. No clears pwdprotect to an empty string and moves on to
	 * the birth year.
	 */
	static boolean showPasswordPrompt() {

		AlertDialog.Builder adb = new AlertDialog.Builder(activity);

		adb.setMessage(resources.getString(R.string.tutorial_stage4tit));
		adb.setNegativeButton(resources.getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						showPasswordEntry();
					}
				});
		adb.setPositiveButton(resources.getString(R.string.no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						editor.putString("pwdprotect", "");
						editor.commit();
						showBirthYearDialog();
					}
				});
		AlertDialog ad = adb.create();

		ad.show();

		return true;
	}

	/**
	 * Confirm stores the text as entered, including an empty string. The toast appears only for a
	 * non-empty value, and the flow continues to the birth year either way. Cancel returns to the
	 * yes/no prompt.
	 */
	static boolean showPasswordEntry() {

		AlertDialog.Builder alert = new AlertDialog.Builder(activity);

		alert.setTitle(resources.getString(R.string.set_password));
		alert.setMessage(resources.getString(R.string.choose_password));

		// Set an EditText view to get user input
		final EditText input = new EditText(activity);
		input.setMaxLines(1);
		input.setTextColor(Color.WHITE);
		alert.setView(input);
		alert.setPositiveButton(
				resources.getString(R.string.alert_dialog_confirm),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String mystring = input.getText().toString();
						editor.putString("pwdprotect",
								mystring);
						editor.commit();
						if (!mystring.isEmpty())
							Toast.makeText(activity,
									resources.getString(R.string.pwdprotect_pwdset),
									Toast.LENGTH_LONG).show();
						showBirthYearDialog();
					}
				});
		alert.setNegativeButton(
				resources.getString(R.string.alert_dialog_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						showPasswordPrompt();
					}
				});

		attachTutorialCancel(alert);
		alert.show();

		return true;
	}

	/**
	 * Accepts years from 1950 to 2010 inclusive. Empty input skips ahead to the average cycle
	 * without storing anything. Text that fails to parse becomes 0 and is rejected as below 1950.
	 * For example, "1985" is stored, while "2015" shows the maximum toast and reopens the dialog.
	 */
	static boolean showBirthYearDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		alert.setTitle(
				resources.getString(R.string.tutorial_stage6tit));

		// Set an EditText view to get user input
		final EditText input = new EditText(activity);
		input.setMaxLines(1);
		input.setTextColor(Color.WHITE);
		alert.setView(input);
		input.setText(prefs.getString("birthyear", ""));

		alert.setPositiveButton(
				resources.getString(R.string.tutorial_stage6a),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String mystring = input.getText().toString();
						if (mystring.equals("")) {
							showAvgCycleDialog();
							return;
						}
						int myyear = 0;
						try {
							myyear = Integer.parseInt(mystring);
						} catch (Exception e) {
							myyear = 0;
						}
						if (myyear > 2010) {
							Toast.makeText(
									activity,
									resources
											.getString(R.string.pref_max_birthyear)
											+ " " + 2010, Toast.LENGTH_LONG)
									.show();
							showBirthYearDialog();
							return;
						}
						if (myyear < 1950) {
							Toast.makeText(
									activity,
									resources
											.getString(R.string.pref_min_birthyear)
											+ " " + 1950, Toast.LENGTH_LONG)
									.show();
							showBirthYearDialog();
							return;
						}
						editor.putString("birthyear", mystring);
						editor.commit();
						showAvgCycleDialog();
					}
				});

		attachTutorialCancel(alert);
		alert.show();

		return true;
	}

	/**
	 * Applies the same 20 to 100 range check as the minimum cycle, using the same message
	 * resources, and stores the text under avgcycleduration. Empty input reopens the dialog. The
	 * second button shows a hint toast and continues to autobackup without storing anything.
	 */
	static boolean showAvgCycleDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		alert.setMessage(resources.getString(R.string.tutorial_stage7tit));

		// Set an EditText view to get user input
		final EditText input = new EditText(activity);
		input.setMaxLines(1);
		input.setTextColor(Color.WHITE);
		alert.setView(input);
		input.setText(prefs.getString("avgcycleduration",
				""));

		alert.setPositiveButton(
				resources.getString(R.string.tutorial_stage7a),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String mystring = input.getText().toString();
						Log.i("mystring", mystring);
						if (mystring.equals("")) {
							showAvgCycleDialog();
							return;
						}
						int mycycle = 0;
						try {
							mycycle = Integer.parseInt(mystring);
						} catch (Exception e) {
							mycycle = 0;
						}
						if (mycycle > 100) {
							Toast.makeText(
									activity,
									resources
											.getString(R.string.pref_max_mincycleduration)
											+ " " + 100, Toast.LENGTH_LONG)
									.show();
							showAvgCycleDialog();
							return;
						}
						if (mycycle < 20) {
							Toast.makeText(
									activity,
									resources
											.getString(R.string.pref_min_mincycleduration)
											+ " " + 20, Toast.LENGTH_LONG)
									.show();
							showAvgCycleDialog();
							return;
						}
						editor.putString("avgcycleduration",
								mystring);
						editor.commit();
						showAutobackupDialog();
					}
				});

		alert.setNegativeButton(
				resources.getString(R.string.tutorial_stage7b),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Toast.makeText(activity,
								resources.getString(R.string.tutorial_stage7c),
								Toast.LENGTH_LONG).show();
						showAutobackupDialog();
					}
				});

		attachTutorialCancel(alert);
		alert.show();

		return true;

	}

	/**
	 * Yes again sits on the negative button; both answers commit autoexport and continue to the
	 * last-period prompt.
	 */
	static boolean showAutobackupDialog() {

		AlertDialog.Builder adb = new AlertDialog.Builder(activity);
		adb.setMessage(R.string.tutorial_do_autobackup);
		adb.setNegativeButton(resources.getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						editor.putBoolean("autoexport", true);
						editor.commit();
						showLastMensPrompt();
					}
				});
		adb.setPositiveButton(resources.getString(R.string.no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						editor.putBoolean("autoexport", false);
						editor.commit();
						showLastMensPrompt();
					}
				});
		AlertDialog ad = adb.create();
		ad.show();

		return true;

	}

	static boolean showLastMensPrompt() {
		// Settings are applied once more so that everything answered since the usage step is
		// active before a period day is saved and recalculated.
		LadyCycle.applySettings(activity.getApplicationContext(), prefs);
		AlertDialog.Builder adb = new AlertDialog.Builder(activity);
		adb.setMessage(resources.getString(R.string.tutorial_enter_last_mens));
		adb.setPositiveButton(
				resources.getString(R.string.alert_dialog_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Uses the framework fragment manager, because the fragment extends
						// android.app.DialogFragment.
						DialogFragment newFragment = new LastMensDatePickerFragment();
						newFragment
								.show(activity.getFragmentManager(), "datePicker");
					}
				});
		AlertDialog ad = adb.create();
		ad.show();

		return true;

	}

	/**
	 * Picks the start of the last period, opening on today's date. onDateSet saves the day.
	 * onDismiss runs after both a set date and a cancel, so the end dialog appears in either case.
	 */
	public static class LastMensDatePickerFragment extends DialogFragment
			implements DatePickerDialog.OnDateSetListener,
			DialogInterface.OnCancelListener {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			// Calendar.MONTH is zero-based, which matches the month argument DatePickerDialog
			// expects.
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);
			return new DatePickerDialog(getActivity(), this, year, month, day);
		}

		@Override
		public void onCancel(DialogInterface dialog) {
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			super.onDismiss(dialog);
			// A rotation dismisses the picker once it has left its activity; the recreated
			// activity shows it again.
			if (getActivity() != null) {
				showTutorialEnd();
			}
		}

		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			// mark the chosen date as a period day
			final StringBuilder dateBuilder = new StringBuilder();
			dateBuilder.append(year).append("-");
			// The picker's month is zero-based, so 1 is added before padding; the resulting key is
			// year-month-day joined by dashes.
			dateBuilder.append(DataEntryForm.pad(month + 1)).append("-");
			dateBuilder.append(DataEntryForm.pad(day));
			Day mDay = LadyCycle.database.findDay(dateBuilder.toString());
			// An id of -1 is treated as no existing row, and a full row is inserted. Otherwise
			// only the period, usage, special-rule and postpill columns of the existing row are
			// updated.
			if (mDay.id == -1) {
				// Create a new map of values, where column names are the keys
				ContentValues values = new ContentValues();
				String monthString = DataEntryForm.pad((month + 1));
				String dayString = DataEntryForm.pad(day);
				String hourString = DataEntryForm.pad(0);
				String minuteString = DataEntryForm.pad(0);
				values.put("entrydate", dateBuilder.toString());
				// Holds the same date with the time fixed at 00:00.
				values.put("dt", year + "-" + monthString + "-" + dayString
						+ " " + hourString + ":" + minuteString);
				values.put("timezone", TimeZone.getDefault().getDisplayName());
				values.put("periode", Integer.valueOf(1)); // is period
															// value
				values.put("usage", prefs.getString("usage",
						"fertility"));
				values.put("specialrule", prefs.getString("specialrule", "none"));
				// postpill is 1 only when the special-rule step stored "postpill"; "none" or an
				// unset key gives 0.
				if (prefs.getString("specialrule", "none").equals("postpill"))
					values.put("postpill", Integer.valueOf(1));
				else
					values.put("postpill", Integer.valueOf(0));
				// Insert the new row
				LadyCycle.database.insertDay(values);
			} else {
				ContentValues values = new ContentValues();
				values.put("periode", Integer.valueOf(1)); // is period
															// value
				values.put("usage", prefs.getString("usage",
						"fertility"));
				values.put("specialrule", prefs.getString("specialrule", "none"));
				if (prefs.getString("specialrule", "none").equals("postpill"))
					values.put("postpill", Integer.valueOf(1));
				else
					values.put("postpill", Integer.valueOf(0));
				LadyCycle.database.updateDay(values, mDay.id);
			}

			// Marks the data as changed and starts a recalculation unless LadyCycle.calculating
			// says one is already running. The task is built with the static tutorial activity,
			// not the fragment's getActivity().
			LadyCycle.dataChanged = true;

			if (!LadyCycle.calculating) {
				new RecalculationTask(activity, LadyCycle.taskCallback).execute();
			}
		}

	}

	/**
	 * The message follows the stored usage: "selfawareness", "pregnancy" and "contraception" each
	 * get their own text, and anything else, including "fertility", gets the generic one. Start
	 * sets the done flag and launches the overlay under the same condition as
	 * attachTutorialCancel, but through a fresh editor.
	 */
	static boolean showTutorialEnd() {

		AlertDialog.Builder b = new AlertDialog.Builder(activity);
		b.setTitle(resources.getString(R.string.tutorial_endtit));

		String usage = prefs.getString("usage",
				"fertility");
		if (usage.equals("selfawareness"))
			b.setMessage(resources.getString(R.string.tutorial_endmsgawareness));
		else if (usage.equals("pregnancy"))
			b.setMessage(resources.getString(R.string.tutorial_endmsgpregnant));
		else if (usage.equals("contraception"))
			b.setMessage(resources.getString(R.string.tutorial_endmsg_contra));
		else
			b.setMessage(resources.getString(R.string.tutorial_endmsg));
		b.setPositiveButton(resources.getString(R.string.tutorial_endstart),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean(LadyCycle.PREF_TUTORIAL_DONE, true);
						editor.commit();

						if (!prefs.getBoolean(LadyCycle.PREF_OVERLAY_TUTORIAL_SHOWN, false)) {
							Intent intent = new Intent(activity,
									TutorialOverlayMainpageActivity.class);
							activity.startActivity(intent);
						}
					}
				});
		AlertDialog d2 = b.create();
		d2.show();

		return true;

	}
}
