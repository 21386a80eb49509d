/*
 * Orders TimePeriodTarget ranges by ascending period; Long.compare avoids subtraction overflow.
 */
package com.valvizo.util;

import java.util.Comparator;

public class SortByPeriod implements Comparator<TimePeriodTarget> {
	public int compare(TimePeriodTarget t1, TimePeriodTarget t2) {
		return Long.compare(t1.period, t2.period);
	}
}
