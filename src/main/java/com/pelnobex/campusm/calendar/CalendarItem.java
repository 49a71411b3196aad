/*
 * Holds one row of the calendar table as DataHelper.getCalendarItemFromEventRef reads it, with
 * start and end rebuilt from stored epoch milliseconds; every field is final and set once.
 */
package com.pelnobex.campusm.calendar;

import java.util.Date;

public class CalendarItem {

	final String eventRef;
	final String desc1;
	final String locCode;
	final Date start;
	final Date end;

	public CalendarItem(String eventRef, String desc1, String locCode, Date start, Date end) {
		this.eventRef = eventRef;
		this.desc1 = desc1;
		this.locCode = locCode;
		this.start = start;
		this.end = end;
	}

	public String getEventRef() {
		return eventRef;
	}

	public String getDesc1() {
		return desc1;
	}

	public String getLocCode() {
		return locCode;
	}

	public Date getStart() {
		return start;
	}

	public Date getEnd() {
		return end;
	}
}
