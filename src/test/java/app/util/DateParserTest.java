package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.text.ParseException;

import org.junit.Test;

/** The server's timestamps are UTC "yyyy-MM-dd HH:mm:ss". */
public class DateParserTest {

    private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

    @Test
    public void serverTimesAreUtc() throws ParseException {
        assertEquals(0L, DateParser.parse(PATTERN, "1970-01-01 00:00:00"));
        assertEquals(1714552200000L, DateParser.parse(PATTERN, "2024-05-01 08:30:00"));
    }

    @Test
    public void textThatIsNoTimeThrows() {
        try {
            DateParser.parse(PATTERN, "yesterday");
            fail();
        } catch (ParseException expected) {
            // the model constructors pass this on to their callers
        }
    }
}
