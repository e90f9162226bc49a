/*
 * Calls the rule type's parser, constructors and setter directly, with no Android runtime. A slot
 * string must give sorted, strictly separated slots in seconds of the day. Each bad form, and each
 * day or limit out of range, must throw SettingsException.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Test;

/**
 * The day schedule that remote settings (XML /Blacklist day tags, Cosmos curfew and quota) are
 * turned into: "hhmm-hhmm" slots in seconds of the day, sorted, without overlaps; limits in range.
 */
public class DayScheduleRuleTest {

    /**
     * Passes only if parsing throws SettingsException; any returned list, even an empty one,
     * reaches fail, whose AssertionError is not caught here.
     */
    private static void assertRejected(String slots) {
        try {
            Doorman.TimeLimitRule.parseTimeLimits(slots);
            fail("accepted " + slots);
        } catch (SettingsException expected) {
        }
    }

    @Test
    public void slotsAreReadInSecondsOfTheDayAndSorted() throws Exception {
        // The slots are given out of order: 07:30-08:15 must come back first as 27000 to 29700
        // seconds, ahead of 72000 to 86400.
        ArrayList<TimeSlot> slots = Doorman.TimeLimitRule.parseTimeLimits("2000-2400, 0730-0815");

        assertEquals(2, slots.size());
        assertEquals(7 * 3600 + 30 * 60, slots.get(0).start);
        assertEquals(8 * 3600 + 15 * 60, slots.get(0).end);
        assertEquals(20 * 3600, slots.get(1).start);
        assertEquals(24 * 3600, slots.get(1).end);
        assertEquals(null, Doorman.TimeLimitRule.parseTimeLimits(null));
    }

    @Test
    public void overlappingTouchingOrMalformedSlotsAreRejected() {
        assertRejected("0800-1000,0900-1100");
        // Slots that touch, one ending at the minute the next starts, are refused like overlapping
        // ones.
        assertRejected("0800-1000,1000-1200");
        assertRejected("0800-1000,0800-0900");
        assertRejected("800-1000");
        assertRejected("0800-1000-1100");
        assertRejected("08h0-1000");
        // Minutes above 59 are refused; 2400 is accepted as an end, as in the sorted test, but
        // 2401 is not.
        assertRejected("0860-1000");
        assertRejected("2401-2402");
    }

    @Test
    public void dayAndLimitsMustLieInRange() throws Exception {
        Doorman.TimeLimitRule limited = new Doorman.TimeLimitRule(Calendar.MONDAY, 90_000);
        assertTrue(limited.hasAdHoc);
        assertEquals(90_000, limited.dailyLimit);
        assertTrue(limited.timeLimits.isEmpty());

        try {
            // Calendar numbers the days from SUNDAY 1 to SATURDAY 7, so 8 lies outside.
            new Doorman.TimeLimitRule(8);
            fail("day 8 accepted");
        } catch (SettingsException expected) {
        }
        try {
            // A day in milliseconds is 86,400,000, so this is one millisecond over.
            limited.setDailyLimit(24 * 60 * 60 * 1000 + 1);
            fail("more than a day accepted");
        } catch (SettingsException expected) {
        }
        try {
            new Doorman.TimeLimitRule(Calendar.MONDAY, null, 0, true, -1);
            fail("negative ad-hoc time accepted");
        } catch (SettingsException expected) {
        }
    }
}
