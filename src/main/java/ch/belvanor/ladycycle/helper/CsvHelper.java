package ch.belvanor.ladycycle.helper;

/**
 * Escapes one CSV field.
 */
public class CsvHelper {

    /** Quotes a field holding a comma, quote or line break, doubling its quotes; null gives "". */
    public static String escape(String value) {
        if (value == null) {
            return "";
        }
        if (value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }
}
