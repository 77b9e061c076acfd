/*
 * Checks TimeFormat.format on milliseconds: m:ss below an hour, h:mm:ss from 3600000 on, partial
 * seconds dropped, and negative input shown as 0:00.
 */
package com.lantevel.sholawatsedih;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatTest {

    @Test
    public void minutesAndSecondsHoursFromAnHourOnAndUnknownAsZero() {
        assertEquals("0:00", TimeFormat.format(0));
        // 9999 ms shows as 0:09, so partial seconds are truncated rather than rounded.
        assertEquals("0:09", TimeFormat.format(9999));
        assertEquals("12:05", TimeFormat.format(725000));
        assertEquals("59:59", TimeFormat.format(3599999));
        assertEquals("1:00:00", TimeFormat.format(3600000));
        assertEquals("10:02:03", TimeFormat.format(36123000));
        assertEquals("0:00", TimeFormat.format(-1));
    }
}
