/*
 * Plain Serializable holder for one forum post record from the server, with no table or
 * @SerializedName annotations, so any mapping by name uses these exact field names.
 */
package com.galvovex.moodle.entities;

import java.io.Serializable;

/**
 * 个人中心的成绩 -> 论坛
 *
 * 这个不需要持久化，只是用来接收服务器返回的存有用户发表过的评论的JSON数据，
 */
public class RecardData implements Serializable {

	private String text;		//主题
	/**
	 * View count and time are strings, so no parsing happens on assignment.
	 */
	private String numviews;	//阅读数
	private String blog;		//版块
	private String lastaccess;	//发布时间
	/**
	 * Reply count is an Integer here but a String in Module.numreplies.
	 */
	private Integer numreplies; //回复数
	private String grade;

	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	public String getNumviews() {
		return numviews;
	}
	public void setNumviews(String numviews) {
		this.numviews = numviews;
	}
	public String getBlog() {
		return blog;
	}
	public void setBlog(String blog) {
		this.blog = blog;
	}
	public String getLastaccess() {
		return lastaccess;
	}
	public void setLastaccess(String lastaccess) {
		this.lastaccess = lastaccess;
	}
	public Integer getNumreplies() {
		return numreplies;
	}
	public void setNumreplies(Integer numreplies) {
		this.numreplies = numreplies;
	}
	public String getGrade() {
		return grade;
	}
	public void setGrade(String grade) {
		this.grade = grade;
	}
	/**
	 * Sets all six fields in one call; arguments are stored as given, nulls included.
	 */
	public RecardData(String text, String numviews, String blog,
			String lastaccess, Integer numreplies, String grade) {
		super();
		this.text = text;
		this.numviews = numviews;
		this.blog = blog;
		this.lastaccess = lastaccess;
		this.numreplies = numreplies;
		this.grade = grade;
	}
	/**
	 * Leaves every field null, for creation followed by setters.
	 */
	public RecardData() {
		super();
	}
	@Override
	public String toString() {
		return "RecardData [text=" + text + ", numviews=" + numviews
				+ ", blog=" + blog + ", lastaccess=" + lastaccess
				+ ", numreplies=" + numreplies + ", grade=" + grade + "]";
	}

}
