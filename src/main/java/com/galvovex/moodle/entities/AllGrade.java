/*
 * Holds one course's final grade for a user, read from JSON through Gson and stored in the
 * allgrade table through the xUtils annotations; JSON keys, table columns and field names differ,
 * so each field carries both mappings.
 */
package com.galvovex.moodle.entities;

import com.google.gson.annotations.SerializedName;
import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 查询所有成绩
 */
@Table(name = "allgrade")
public class AllGrade extends EntityBase{
    /**
     * Stored under column user_Id but exposed as getUserId/setUserId; the JSON key is userid.
     */
    @Column(column = "user_Id")
    @SerializedName("userid")
    private Integer user_Id;
    @Column(column = "courseId")
    @SerializedName("courseid")
    private Integer courseId;
    @Column(column = "courseName")
    @SerializedName("fullname")
    private String courseName;
    /**
     * Boxed Double, so a response without finalgrade leaves it null rather than 0.
     */
    @Column(column = "allGrade")
    @SerializedName("finalgrade")
    private Double allGrade;

    public Integer getUserId() {
        return user_Id;
    }

    public void setUserId(Integer userId) {
        this.user_Id = userId;
    }

    public Integer getCourseId() {
        return courseId;
    }

    public void setCourseId(Integer courseId) {
        this.courseId = courseId;
    }

    public String getCourseName() {
        return courseName;
    }

    public void setCourseName(String courseName) {
        this.courseName = courseName;
    }

    public Double getAllGrade() {
        return allGrade;
    }

    public void setAllGrade(Double allGrade) {
        this.allGrade = allGrade;
    }



    @Override
    public String toString() {
        return "AllGrade [userId=" + user_Id + ", courseId=" + courseId + ", courseName="
                + courseName + ", allGrade=" + allGrade + "]";
    }
}
