/*
 * Holds a list of CalendarResult items in events, with a plain getter and setter.
 */
package com.galvovex.moodle.beans;

import com.galvovex.moodle.entities.CalendarResult;

import java.util.List;

public class Calendar {
	private List<CalendarResult> events;

	public List<CalendarResult> getEvents() {
		return events;
	}

	public void setEvents(List<CalendarResult> events) {
		this.events = events;
	}

}
