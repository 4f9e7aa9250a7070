/*
 * Holds a ReplyDescription and a list of ReplyPosts with getters and setters.
 */
package com.galvovex.moodle.beans;

import com.galvovex.moodle.entities.ReplyDescription;
import com.galvovex.moodle.entities.ReplyPosts;

import java.util.List;

public class ReplyList {
	
	/**
	 * Package-private, so code in this package can also reach the fields directly.
	 */
	ReplyDescription description ;

	List<ReplyPosts>posts;

	public List<ReplyPosts> getPosts() {
		return posts;
	}

	public void setPosts(List<ReplyPosts> posts) {
		this.posts = posts;
	}

	public ReplyDescription getDescription() {
		return description;
	}

	public void setDescription(ReplyDescription description) {
		this.description = description;
	}

	
	
}
