/*
 * Wraps a list of MerNumber held in userlist; getList and setList read and replace it, and
 * toString prints it under the label "list".
 */
package com.galvovex.moodle.beans;

import com.galvovex.moodle.entities.MerNumber;

import java.util.List;

public class AllNumbers {

	private List<MerNumber> userlist;

	public List<MerNumber> getList() {
		return userlist;
	}

	public void setList(List<MerNumber> list) {
		this.userlist = list;
	}

	public AllNumbers(List<MerNumber> list) {
		this.userlist = list;
	}

	@Override
	public String toString() {
		return "AllNumbers [list=" + userlist + "]";
	}

}
