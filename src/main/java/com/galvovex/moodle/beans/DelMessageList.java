/*
 * Holds a list of DelMessageResult in delinfo; the accessor names differ from the field name.
 */
package com.galvovex.moodle.beans;

import java.util.List;

public class DelMessageList {
	private List<DelMessageResult> delinfo;

	public List<DelMessageResult> getDelMessagesResult() {
		return delinfo;
	}

	public void setDelMessages(List<DelMessageResult> delMessagesResult) {
		this.delinfo = delMessagesResult;
	}

}
