/*
 * Value class extending EntityBase with a name, a count kept as a String, a courseId and three
 * boxed Integers that may be null. It has no logic beyond accessors, two constructors and
 * toString.
 */
package com.galvovex.moodle.beans;

import com.galvovex.moodle.entities.EntityBase;

public class StudentInfo extends EntityBase{
	private String name;
	 private  String count;
     private Integer areaid;
     private String courseId;
    private  Integer sc;
    private Integer tc;
    public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCount() {
		return count;
	}

	public void setCount(String count) {
		this.count = count;
	}

	public Integer getAreaid() {
		return areaid;
	}

	public void setAreaid(Integer areaid) {
		this.areaid = areaid;
	}
    
	public  String getCourseId() {
			return courseId;
		}

		public void setCourseId(String courseId) {
			this.courseId = courseId;
		}

	public Integer getSc() {
		return sc;
	}

	public void setSc(Integer sc) {
		this.sc = sc;
	}

	public Integer getTc() {
		return tc;
	}

	public void setTc(Integer tc) {
		this.tc = tc;
	}

	/**
	 * Leaves courseId, sc and tc null.
	 */
	public StudentInfo(String name, String count, Integer areaid) {
		this.name = name;
		this.count = count;
		this.areaid = areaid;
	}
	/**
	 * Leaves every field null for setter-based filling.
	 */
	public StudentInfo(){
		
	}
	@Override
	public String toString() {
		// Prints all six fields, null ones as "null".
		return "StudentInfo [name=" + name + ", count=" + count + ", areaid="
				+ areaid + ", courseId=" + courseId + ", sc=" + sc + ", tc="
				+ tc + "]";
	}


}
