/*
 * Plain public fields, both 0 until the caller sets them.
 */
package com.valvizo.util;

// One range of the time strategy: from period on, the interval is target. Both in ms.
public class TimePeriodTarget {
	public long period = 0;
	public long target = 0;
}
