/*
 * A record that the annotations map both to rows of the "number" table and to JSON keys. Each
 * field uses one name for its column and its key, except id, which is stored in column "_id". sum
 * is an int; the other four values are Strings.
 */
package com.galvovex.moodle.beans;

import com.google.gson.annotations.SerializedName;
import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

@Table(name = "number")
public class MessageNumber {

	/**
	 * The column is "_id" while the JSON key is "id".
	 */
	@Column(column = "_id")
	@SerializedName("id")
	private int id;
	@Column(column = "sum")
	@SerializedName("sum")
	private int sum;
	@Column(column = "message")
	@SerializedName("message")
	private String message;
	@Column(column = "teaching")
	@SerializedName("teaching")
	private String teaching;
	@Column(column = "homeworkremind")
	@SerializedName("homeworkremind")
	private String homeworkremind;
	/**
	 * Both the column and the JSON key read "calss"; changing either breaks the match with stored
	 * rows or incoming JSON.
	 */
	@Column(column = "calss")
	@SerializedName("calss")
	private String calss;

	public int getSum() {
		return sum;
	}

	public void setSum(int sum) {
		this.sum = sum;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getTeaching() {
		return teaching;
	}

	public void setTeaching(String teaching) {
		this.teaching = teaching;
	}

	public String getHomeworkremind() {
		return homeworkremind;
	}

	public void setHomeworkremind(String homeworkremind) {
		this.homeworkremind = homeworkremind;
	}

	public String getCalss() {
		return calss;
	}

	public void setCalss(String calss) {
		this.calss = calss;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	/**
	 * Lists all six fields.
	 */
	@Override
	public String toString() {
		return "MessageNumber [id=" + id + ", sum=" + sum + ", message="
				+ message + ", teaching=" + teaching + ", homeworkremind="
				+ homeworkremind + ", calss=" + calss + "]";
	}

}
