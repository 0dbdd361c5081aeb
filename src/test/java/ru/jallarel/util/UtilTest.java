package ru.jallarel.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
	private final TimeZone mDefault = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(mDefault);
	}

	/** Dates show in the expo's zone (timezone_offset), whatever the device's, with Russian names */
	@Test
	public void formatsInTheExpoZoneWithGenitiveMonths() {
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		Context context = RuntimeEnvironment.getApplication();
		long start = 1805180400000L; // 2027-03-16 07:00 UTC = 10:00 UTC+3
		assertEquals("вторник, 16 марта 10:00", Util.formatDate(context,
				Util.createDateFormat(context, "EEEE, d MMMM HH:mm"), start));
		assertEquals("16 мар", Util.formatDate(context,
				Util.createDateFormat(context, "d MMM"), Util.getDate(context, start)));
	}
}
