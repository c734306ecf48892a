/*
 * Checks Util's conversions between the server's UTC times and local time, and compareDate against
 * the current time. Kolkata is UTC+5:30, so 01:00 UTC shows as 06:30. 1797210000 seconds is that
 * same instant. 20:00 UTC falls on the next local day.
 */
package com.lanlevik.easytrackme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	@Test
	public void serverUtcTimesShowInLocalTimeAndBack() {
		TimeZone saved = TimeZone.getDefault();
		// The default zone is global to the JVM, so it is restored in finally for the tests that
		// follow.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		try {
			assertEquals("2026-12-14 06:30:00", Util.getLocalCDate("2026-12-14 01:00:00"));
			assertEquals("2026-12-14 06:30:00", Util.getLocalCDate(1797210000L));
			assertEquals("2026-12-14 01:00:00", Util.getUTCDate("2026-12-14 06:30:00"));
			assertEquals("2026-12-15", Util.getSimpleLocalCDate("2026-12-14 20:00:00"));
		} finally {
			TimeZone.setDefault(saved);
		}
	}

	@Test
	public void compareDateTellsDatesBeforeNowPlusDays() {
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		long day = 86400000L;
		String in10Days = utc.format(new Date(System.currentTimeMillis() + 10 * day));
		// compareDate is true when the date lies before now plus the given days: in 10 days is
		// before now + 30 but not before now, and yesterday is before now.
		assertTrue(Util.compareDate(30, in10Days));
		assertFalse(Util.compareDate(0, in10Days));
		assertTrue(Util.compareDate(0, utc.format(new Date(System.currentTimeMillis() - day))));
	}
}
