/*
 * Represents one section of a course as a row of the course_item table: itemId and name are stored
 * columns, while course links the row to its parent Course through the course_id foreign column.
 * The modules list carries no column annotation and is filled through setModules.
 */
package com.galvovex.moodle.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Foreign;
import com.lidroid.xutils.db.annotation.Table;

import java.util.List;

/**
 * 课程的章节（core_course_get_contents 的一项），其中包含多个模块。
 */
@Table(name = "course_item")
public class CourseItem extends EntityBase {
	@Column(column = "item_id")
	private Integer itemId;
	@Column(column = "name")
	private String name;
	@Foreign(column = "course_id", foreign = "course_id")
	private Course course;
	private List<Module> modules;

	public CourseItem() {
	}

	public Integer getItemId() {
		return itemId;
	}

	public void setItemId(Integer itemId) {
		this.itemId = itemId;
	}

	public String getName() {
		return name;
	}

	public void setCourse(Course course) {
		this.course = course;
	}

	public List<Module> getModules() {
		return modules;
	}

	public void setModules(List<Module> modules) {
		this.modules = modules;
	}
}
