/*
 * A record of one file in a course module, mapped both to JSON and to a database table. Filename,
 * size and URL come from the server under their JSON names. Local path, progress, delete flag,
 * icon URL and selection are set by app code and saved as columns. Foreign key columns tie each
 * row to its Course and Module.
 */
package com.galvovex.moodle.entities;

import com.google.gson.annotations.SerializedName;
import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Foreign;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 模块中的文件（core_course_get_contents 的 contents），下载后记录本地路径与进度。
 */
@Table(name = "content")
public class Content extends EntityBase {
	@SerializedName("filename")
	@Column(column = "filename")
	private String fileName;
	@SerializedName("filesize")
	@Column(column = "filesize")
	private Long fileSize;
	@SerializedName("fileurl")
	@Column(column = "fileurl")
	private String fileUrl;
	// 本地文件路径
	@Column(column = "filepath")
	private String filePath;
	// -1 未下载，0 下载中，100 已下载
	@Column(column = "progress")
	private Integer progress;
	/**
	 * An int flag stored in its own column; it is public and also has a setter.
	 */
	@Column(column = "is_delete")
	public int isDelete;
	@Column(column = "typeIconUrl")
	private String typeIconUrl;
	@Column(column = "selected")
	private boolean selected;
	@Foreign(column = "course_id", foreign = "course_id")
	private Course course;
	@Foreign(column = "module_id", foreign = "module_id")
	private Module module;

	public Content() {
	}

	public String getFileName() {
		return fileName;
	}

	public Long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public String getFileUrl() {
		return fileUrl;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public Integer getProgress() {
		return progress;
	}

	public void setProgress(Integer progress) {
		this.progress = progress;
	}

	public void setIsDelete(int isDelete) {
		this.isDelete = isDelete;
	}

	public void setTypeIconUrl(String typeIconUrl) {
		this.typeIconUrl = typeIconUrl;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public void setCourse(Course course) {
		this.course = course;
	}

	public Module getModule() {
		return module;
	}

	public void setModule(Module module) {
		this.module = module;
	}
}
