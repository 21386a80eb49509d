/*
 * Holds one shared list of period-to-target entries loaded from a server JSON array, and picks the
 * scheduling delay for a given elapsed time. LoadServerTimeStrage fills the list in milliseconds,
 * and GetNotficationSkedulTime walks it. When the list is empty, the lookup falls back to a fixed
 * value from ValviZoNotificationConfigManger.
 */
package com.valvizo.util;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimeStrategy {

	public static TimeStrategy  m_sTimeStrategy = null;
	ArrayList<TimePeriodTarget> mTimePerTargetList = null;
	
	private TimeStrategy()
	{
	    mTimePerTargetList = new ArrayList<TimePeriodTarget>();
	}
	
	public static TimeStrategy Instance()
	{
	    // Created on the first call; later calls return the same instance.
	    if(m_sTimeStrategy == null)
	    {
	        m_sTimeStrategy = new TimeStrategy();
	    }

	    return m_sTimeStrategy;
	}

	//All measured in hours, convert to ms
	public long GetNotficationSkedulTime(long elapsed) 
	{
	    int wCurPos = 0;
	    // Compares adjacent pairs; with an empty list, size() - 1 is -1, so the loop is skipped.
	    for( ; wCurPos < mTimePerTargetList.size() - 1; wCurPos++)
	    {
	        TimePeriodTarget TimePerTarget1 = mTimePerTargetList.get(wCurPos);
	        TimePeriodTarget TimePerTarget2 = mTimePerTargetList.get(wCurPos + 1);

	        // Ranges are half-open, [period, next period), and assume the list is ordered by
	        // period; elapsed must be in ms like period.
	        if (TimePerTarget1.period <= elapsed && elapsed < TimePerTarget2.period )
	        {
	            return TimePerTarget1.target;
	        }

	    }
	    // With no match, wCurPos ends at the last index. For periods 0h and 5h and elapsed 7h, the
	    // 5h entry's target is returned.
	    if(wCurPos < mTimePerTargetList.size())
	    {
	        return mTimePerTargetList.get(wCurPos).target;
	    }

	    return ValviZoNotificationConfigManger.Release_GetNtfList_DisTime;
	}


	public long GetSkuSkeduTime()//get SKU every 24 hour
	{
	    return ValviZoNotificationConfigManger.Release_GetSkuList_DisTime;
	}

	public void LoadServerTimeStrage(JSONArray jsonArray)
	{
		if(jsonArray != null)
		{
			// A null array keeps the old list. After a JSONException, the list is left empty, so
			// the fixed fallback applies.
			mTimePerTargetList.clear();
			try {
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObj = (JSONObject)jsonArray.get(i);
					TimePeriodTarget modelTimePerTarget = new TimePeriodTarget();
					modelTimePerTarget.period = jsonObj.getInt("l");
					// Hours to ms, so 2 becomes 7,200,000.
					modelTimePerTarget.period *= 1000 * 3600;
					modelTimePerTarget.target = jsonObj.getInt("d");
					modelTimePerTarget.target *= 1000 * 3600;
					mTimePerTargetList.add(modelTimePerTarget);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				mTimePerTargetList.clear();
				return;
			}
			Collections.sort(mTimePerTargetList, new SortByPeriod());
		}
	}

}
