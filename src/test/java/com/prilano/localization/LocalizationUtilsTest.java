/*
 * Checks the localization helpers under Robolectric. Each group of calls first sets the JVM
 * default locale, then compares the strings returned with fixed expectations. The default locale
 * is process-wide state, so it is captured when the test object is built and put back after every
 * test. US English covers lookup by resource key with formatted arguments. Arabic expects every
 * text reversed, and German and US drive month names and date styles.
 */
package com.prilano.localization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LocalizationUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Locale before = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(before);
    }

    @Test
    public void stringsByKeyWithArguments() {
        Locale.setDefault(Locale.US);
        assertEquals("Daily puzzle", LocalizationUtils.getString(app, "daily_puzzle"));
        assertEquals("Delete 3 puzzles?", LocalizationUtils.getString(app, "delete_title_nr", 3));
        assertEquals("Image by Ann", LocalizationUtils.getString(app, "credit_text", "Ann"));
        assertEquals("4 of 9 progressed", LocalizationUtils.getString(app, "progressed", 4, 9));
        // The same key is expected to take strings as well as numbers for its placeholders.
        assertEquals("a of b progressed", LocalizationUtils.getString(app, "progressed", "a", "b"));
        // Index 7 is Saturday under the same indexing the Arabic test uses from DateFormatSymbols,
        // where Sunday is 1.
        assertEquals("Sat", LocalizationUtils.getLocalizedDays(app)[7]);
        assertEquals("Level", RTLUtils.checkReverseString("Level"));
    }

    @Test
    public void rightToLeftLocaleReversesTexts() {
        Locale.setDefault(new Locale("ar"));
        assertEquals("?selzzup 3 eteleD", LocalizationUtils.getString(app, "delete_title_nr", 3));
        // A multi-digit number is expected to keep its digit order inside the reversed text:
        // "Delete 12 puzzles?" becomes "?selzzup 12 eteleD", whereas reversing every character
        // would give "21".
        assertEquals("?selzzup 12 eteleD", LocalizationUtils.getString(app, "delete_title_nr", 12));
        assertEquals("nnA yb egamI", LocalizationUtils.getString(app, "credit_text", "Ann"));
        assertEquals("leveL", RTLUtils.checkReverseString("Level"));
        String sunday = new java.text.DateFormatSymbols().getShortWeekdays()[1];
        // The expected day is built from the platform's own short weekday for the current locale.
        // The check therefore doesn't rest on the Arabic spelling, only on it coming back
        // reversed.
        assertEquals(new StringBuilder(sunday).reverse().toString(), LocalizationUtils.getLocalizedDays(app)[1]);
    }

    @Test
    public void monthsAndDates() {
        Locale.setDefault(Locale.GERMANY);
        assertEquals("MÄRZ", LocalizationUtils.getLocalizedMonth(app, "March", "MMMM"));
        // A name that is not an English month is expected back unchanged rather than as an error.
        assertEquals("Smarch", LocalizationUtils.getLocalizedMonth(app, "Smarch", "MMMM"));
        Locale.setDefault(Locale.US);
        assertEquals("MARCH", LocalizationUtils.getLocalizedMonth(app, "March", "MMMM"));
        // The last argument picks the style: 0, 1 and 2 give the US short, medium and long date
        // forms.
        assertEquals("3/5/24", LocalizationUtils.getDate(app, "2024-03-05", "yyyy-MM-dd", 0));
        assertEquals("Mar 5, 2024", LocalizationUtils.getDate(app, "2024-03-05", "yyyy-MM-dd", 1));
        assertEquals("March 5, 2024", LocalizationUtils.getDate(app, "2024-03-05", "yyyy-MM-dd", 2));
        // Input that doesn't match the parse pattern is expected to give null instead of throwing.
        assertNull(LocalizationUtils.getDate(app, "5 March", "yyyy-MM-dd", 0));
    }
}
