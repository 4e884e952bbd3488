package app.util;

import com.alrivel.doweing.util.TimeUtils;

import java.text.ParseException;
import java.util.Date;

/**
 * Reads the server's timestamps. The server sends them in UTC, e.g. "2024-05-01 08:30:00" with
 * "yyyy-MM-dd HH:mm:ss".
 */
public class DateParser {

    /**
     * Returns epoch milliseconds; a text that does not match the pattern throws.
     */
    public static long parse(String pattern, String text) throws ParseException {
        Date date = TimeUtils.parseDateUtc(text, pattern);
        if (date == null) {
            throw new ParseException("Unparseable date: \"" + text + "\"", 0);
        }
        return date.getTime();
    }
}
