/*
 * Gives each subclass a shared nullable Integer id with plain get and set access.
 */
package com.galvovex.moodle.entities;

/**
 * 实体基类：服务器的id（JSON "id"），同时是本地表的自增主键。
 */
public abstract class EntityBase {
	private Integer id;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}
}
