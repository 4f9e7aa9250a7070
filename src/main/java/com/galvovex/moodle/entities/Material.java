/*
 * Maps one course resource to the material table: courseid and materialid are set through setters,
 * resourceName is only readable, and the row key is the id inherited from EntityBase, as no @Id
 * field is declared here.
 */
package com.galvovex.moodle.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 课程资料
 */
@Table(name = "material")
public class Material extends EntityBase {
	@Column(column = "courseid")
	private int courseId;
	@Column(column = "materialid")
	private Integer materialId;
	@Column(column = "resourceName")
	private String resourceName;

	public Material() {
	}

	public void setCourseId(int courseId) {
		this.courseId = courseId;
	}

	public void setMaterialId(Integer materialId) {
		this.materialId = materialId;
	}

	public String getResourceName() {
		return resourceName;
	}
}
