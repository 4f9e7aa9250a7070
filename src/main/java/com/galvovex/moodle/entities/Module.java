/*
 * One activity or resource inside a course item, filled from JSON by Gson and stored in the module
 * table by xUtils. Most fields map a JSON key to a column of the same or a close name; a few
 * fields have columns but no @SerializedName, so Gson matches them by field name. The module links
 * back to its CourseItem through a foreign key, while its contents list carries no column mapping.
 */
package com.galvovex.moodle.entities;

import com.google.gson.annotations.SerializedName;
import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Foreign;
import com.lidroid.xutils.db.annotation.Table;

import java.util.List;

/**
 * 模块，对应某一Item对应的详情，如包括一个pdf文件，xxx实验，文件夹等。
 * 
 */
@Table(name = "module")
public class Module extends EntityBase {
	@Column(column = "module_id")
	@SerializedName("moduleId")
	private Integer moduleId;
	@Column(column = "name")
	@SerializedName("name")
	private String name;
	@Column(column = "url")
	@SerializedName("url")
	private String url;
	@Column(column = "summary")
	@SerializedName("summary")
	private String summary;
	/**
	 * Read from the JSON key modicon, not icon.
	 */
	@Column(column = "icon")
	@SerializedName("modicon")
	private String icon;
	@Column(column = "modplural")
	@SerializedName("modplural")
	private String modplural;
	/**
	 * Visibility is an Integer here but a String in Course, so comparisons must use the matching
	 * type.
	 */
	@Column(column = "visible")
	@SerializedName("visible")
	private Integer visible;
	@Column(column = "indent")
	@SerializedName("indent")
	private Integer indent;
	@Column(column = "instance")
	@SerializedName("instance")
	private Integer instance;
	@Column(column = "modname")
	@SerializedName("modname")
	private String modName;
	/**
	 * Key and column both use the spelling assiginstatus; changing it breaks matching with the
	 * JSON.
	 */
	@Column(column = "assiginstatus")
	@SerializedName("assiginstatus")
	private String assiginstatus;
	private List<Content> contents;
	/**
	 * Stores the owning CourseItem's item_id value in column course_item_id.
	 */
	@Foreign(column = "course_item_id", foreign = "item_id")
	private CourseItem courseItem;
	@Column(column = "numreplies")
	private String numreplies; //论坛模块里每一个帖子的 回复数
	@Column(column = "grade")
	private String grade;
	/**
	 * Primitive long, so it is 0 rather than null when absent.
	 */
	@Column(column = "viewtime")
	private long viewtime;

	public String getAssiginstatus() {
		return assiginstatus;
	}

	public void setAssiginstatus(String assiginstatus) {
		this.assiginstatus = assiginstatus;
	}

	public String getNumreplies() {
		return numreplies;
	}

	public void setNumreplies(String numreplies) {
		this.numreplies = numreplies;
	}

	public String getGrade() {
		return grade;
	}

	public void setGrade(String grade) {
		this.grade = grade;
	}

	public long getViewtime() {
		return viewtime;
	}

	public void setViewtime(long viewtime) {
		this.viewtime = viewtime;
	}

	public Integer getModuleId() {
		return moduleId;
	}

	public void setModuleId(Integer moduleId) {
		this.moduleId = moduleId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getModplural() {
		return modplural;
	}

	public void setModplural(String modplural) {
		this.modplural = modplural;
	}

	public Integer getVisible() {
		return visible;
	}

	public void setVisible(Integer visible) {
		this.visible = visible;
	}

	public Integer getIndent() {
		return indent;
	}

	public void setIndent(Integer indent) {
		this.indent = indent;
	}

	public Integer getInstance() {
		return instance;
	}

	public void setInstance(Integer instance) {
		this.instance = instance;
	}

	public String getModName() {
		return modName;
	}

	public void setModName(String modName) {
		this.modName = modName;
	}

	public CourseItem getCourseItem() {
		return courseItem;
	}

	public void setCourseItem(CourseItem courseItem) {
		this.courseItem = courseItem;
	}

	public List<Content> getContents() {
		return contents;
	}

	public void setContents(List<Content> contents) {
		this.contents = contents;
	}

	/**
	 * Also prints contents and courseItem through their own toString output, so its length grows
	 * with the list.
	 */
	@Override
	public String toString() {
		return "Module [moduleId=" + moduleId + ", name=" + name + ", url="
				+ url + ", summary=" + summary + ", icon=" + icon
				+ ", modplural=" + modplural + ", visible=" + visible
				+ ", indent=" + indent + ", instance=" + instance + ", modName="
				+ modName + ", assiginstatus=" + assiginstatus + ", contents=" + contents
				+ ", courseItem=" + courseItem + ", numreplies=" + numreplies
				+ ", grade=" + grade + ", viewtime=" + viewtime + "]";
	}

}
