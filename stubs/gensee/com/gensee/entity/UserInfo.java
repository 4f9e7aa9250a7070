// Stand-in for the Gensee SDK's com.gensee.entity.UserInfo: one user in a live room.
package com.gensee.entity;

public class UserInfo {
	private final long id;
	private final String name;

	public UserInfo(long id, String name) {
		this.id = id;
		this.name = name;
	}

	public long getId() { return id; }
	public String getName() { return name; }
}
