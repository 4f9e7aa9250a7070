/*
 * Stores one message as a row of the message table, with sender and recipient ids and names,
 * subject, short text, creation time, a read flag and a founder type. Most fields have setters as
 * well as getters, and compareTo orders lists newest first, using the server id to break ties
 * between messages created at the same time.
 */
package com.galvovex.moodle.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 消息（core_message_get_messages 的 messages），本地表 message。
 */
@Table(name = "message")
public class MessageResult implements Comparable<MessageResult> {
	/**
	 * _id is the local row key, separate from id, which compareTo uses as the tie-breaker.
	 */
	@Id(column = "_id")
	private int _id;
	@Column(column = "id")
	private int id;
	@Column(column = "useridfrom")
	private int useridfrom;
	@Column(column = "useridto")
	private int useridto;
	@Column(column = "subject")
	private String subject;
	@Column(column = "smallmessage")
	private String smallmessage;
	@Column(column = "timecreated")
	private long timecreated;
	@Column(column = "usertofullname")
	private String usertofullname;
	@Column(column = "userfromfullname")
	private String userfromfullname;
	// 0 未读，1 已读
	@Column(column = "read")
	private int read;
	// 0 普通消息，3 班级通知
	@Column(column = "foundertype")
	private int founderType;

	public MessageResult() {
	}

	public int get_id() {
		return _id;
	}

	public void set_id(int _id) {
		this._id = _id;
	}

	public int getId() {
		return id;
	}

	public int getUseridfrom() {
		return useridfrom;
	}

	public void setUseridfrom(int useridfrom) {
		this.useridfrom = useridfrom;
	}

	public int getUseridto() {
		return useridto;
	}

	public void setUseridto(int useridto) {
		this.useridto = useridto;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getSmallmessage() {
		return smallmessage;
	}

	public void setSmallmessage(String smallmessage) {
		this.smallmessage = smallmessage;
	}

	public long getTimecreated() {
		return timecreated;
	}

	public void setTimecreated(long timecreated) {
		this.timecreated = timecreated;
	}

	public String getUsertofullname() {
		return usertofullname;
	}

	public void setUsertofullname(String usertofullname) {
		this.usertofullname = usertofullname;
	}

	public String getUserfromfullname() {
		return userfromfullname;
	}

	public int getRead() {
		return read;
	}

	public void setRead(int read) {
		this.read = read;
	}

	public void setFounderType(int founderType) {
		this.founderType = founderType;
	}

	// 新消息在前
	@Override
	public int compareTo(MessageResult another) {
		// A larger timecreated sorts first: with times 200 and 100 the first call returns -1, so
		// the 200 message leads the sorted list.
		if (timecreated != another.timecreated)
			return timecreated > another.timecreated ? -1 : 1;
		// On equal times the larger id comes first: this id 7 against another id 9 returns 2,
		// placing the id-9 message ahead.
		return another.id - id;
	}
}
