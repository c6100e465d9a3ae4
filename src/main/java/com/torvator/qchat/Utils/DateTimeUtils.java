/*
 * Turns millisecond timestamps into chat labels: a 24-hour clock time, prefixed for any day other
 * than the current one by a relative day word from string resources or by a locale-formatted date.
 * Day checks compare the day, month and year fields in the device's default time zone against the
 * current clock, so the same timestamp can get a different label after midnight passes.
 */
package com.torvator.qchat.Utils;

import android.annotation.SuppressLint;
import android.content.Context;

import com.torvator.qchat.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateTimeUtils {

	/**
	 * A timestamp from today gives only the time, e.g. "17:00". One from yesterday gives the
	 * yesterday resource text, then ", ", then the time.
	 */
	public static String getChatTimeInString(long time, Context mContext){
		String timeInString = getFriendlyTimeString(time);
		if (!isToday(time)) {
			timeInString = getFriendlyDateString(time,mContext)+", "+timeInString;
		}
		return timeInString;
	}

	/***
	 * Returned format example: 17:00, 00:34
	 */
	@SuppressLint("SimpleDateFormat")
	public static String getFriendlyTimeString(long time){
		// HH is the 00–23 hour, so 12:34 AM prints as "00:34". A new formatter per call means no
		// SimpleDateFormat instance is shared between threads.
		SimpleDateFormat formater = new SimpleDateFormat("HH:mm");
		return formater.format(new Date(time));
	}
	
	/***
	 * Returned text: today, tomorrow, yesterday,
	 * otherwise the date in the default locale's format
	 */
	public static String getFriendlyDateString(long time,Context mContext){
		Date mDate = new Date(time);
		Date today = new Date();
		
		String returnedText = "";
		// The checks run today, then tomorrow, then yesterday. Each neighbouring day is a fresh
		// Date one calendar day from now. Dates outside that three-day window fall through to
		// locale date formatting.
		if(isSameDay(mDate, today)){
			returnedText = mContext.getString(R.string.today);
		}else if(isSameDay(mDate, getTomorrow())){
			returnedText = mContext.getString(R.string.tomorrow);
		}else if(isSameDay(mDate, getYesterday())){
			returnedText = mContext.getString(R.string.yesterday);
		}else{
			// Date.getYear is the year minus 1900, but only equality is tested, so the offset
			// cancels out.
			if(mDate.getYear() ==today.getYear()){
				returnedText = DateFormat.getDateInstance(DateFormat.MEDIUM).format(mDate);
			}else{
				returnedText = DateFormat.getDateInstance().format(mDate);
			}
		}
		return returnedText;
	}
	
	
	public static boolean isToday(long time){
		Calendar calnow= Calendar.getInstance();
		int d1 = calnow.get(Calendar.DAY_OF_MONTH);
		int m1 = calnow.get(Calendar.MONTH);
		int y1 = calnow.get(Calendar.YEAR);
		// The current day, month and year are read before this call because the same Calendar is
		// then reset to the given time.
		calnow.setTimeInMillis(time);
		return (calnow.get(Calendar.YEAR) == y1)&&(calnow.get(Calendar.MONTH)==m1)&&(calnow.get(Calendar.DAY_OF_MONTH)==d1);
	}
	
	public static boolean isSameDay(Date d1, Date d2){
		// Time of day is ignored, so 00:05 and 23:55 on the same date match. The 0-based month and
		// the 1900-based year only need to be equal.
		return (d1.getDate()==d2.getDate())&&((d1.getMonth()==d2.getMonth())&&(d1.getYear()==d2.getYear()));
	}
	
	public static Date getYesterday(){
		Calendar calendar = Calendar.getInstance();
		// Adding to DAY_OF_MONTH rolls over month and year boundaries, so on 1 March this gives
		// the last day of February at the current time of day.
		calendar.add(Calendar.DAY_OF_MONTH, -1);
		return calendar.getTime();
	}
	
	public static Date getTomorrow(){
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		return calendar.getTime();
	}

}
