package core;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Shows a database version that starts with its date (yyyyMMdd) as that date; other versions as
 * they are, none as "-".
 */
public final class DateFormatter {
    private DateFormatter() {
    }

    public static String format(String version) {
        if (version == null || version.isEmpty()) {
            return "-";
        }
        if (version.length() >= 8 && version.substring(0, 8).matches("\\d{8}")) {
            try {
                SimpleDateFormat parser = new SimpleDateFormat("yyyyMMdd", Locale.US);
                parser.setLenient(false);
                return DateFormat.getDateInstance().format(parser.parse(version.substring(0, 8)));
            } catch (ParseException e) {
                return version;
            }
        }
        return version;
    }
}
