/*
 * Checks getElapsedTimeString on a long span, a short span and null.
 */
package com.dalralin.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ElapsedTimeUtilTest {
	@Test
	public void formatsDaysDownToSecondsAndShortTimesWithMillis() {
		// 90061001 = 86400000 + 3600000 + 60000 + 1000 + 1 ms; the spare millisecond is not shown.
		assertEquals("1d 1h 1m 1s", ElapsedTimeUtil.getElapsedTimeString(90061001L));
		assertEquals("1.500s", ElapsedTimeUtil.getElapsedTimeString(1500L));
		assertEquals("", ElapsedTimeUtil.getElapsedTimeString(null));
	}
}
