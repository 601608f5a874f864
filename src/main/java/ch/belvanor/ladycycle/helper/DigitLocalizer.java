package ch.belvanor.ladycycle.helper;

import android.preference.PreferenceManager;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

import ch.belvanor.ladycycle.LadyCycle;

/**
 * Writes the ASCII digits of a formatted text (a date label) in the digits of the locale the user
 * selected, e.g. Arabic-Indic digits for Arabic. Other characters are kept.
 */
public class DigitLocalizer {

    private static DigitLocalizer instance;

    public static synchronized DigitLocalizer getInstance() {
        if (instance == null) {
            instance = new DigitLocalizer();
        }
        return instance;
    }

    public String localize(String text) {
        if (text == null) {
            return null;
        }
        Locale locale = Locale.getDefault();
        if (LadyCycle.appContext != null) {
            locale = LadyCycle.getSelectedLocale(LadyCycle.appContext.getResources(),
                    PreferenceManager.getDefaultSharedPreferences(LadyCycle.appContext));
        }
        char zero = DecimalFormatSymbols.getInstance(locale).getZeroDigit();
        if (zero == '0') {
            return text;
        }
        StringBuilder result = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            result.append(c >= '0' && c <= '9' ? (char) (zero + (c - '0')) : c);
        }
        return result.toString();
    }
}
