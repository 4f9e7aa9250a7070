/*
 * Pairs a sender user id with a creation time; both fields are public and also have getters and
 * setters.
 */
package com.galvovex.moodle.beans;

public class DelMessageResult {
	public int useridfrom;
	public long timecreated;
public int getUseridfrom() {
		return useridfrom;
	}
	public long getTimecreated() {
		return timecreated;
	}
	public void setUseridfrom(int useridfrom) {
		this.useridfrom = useridfrom;
	}
	public void setTimecreated(long timecreated) {
		this.timecreated = timecreated;
	}
}
