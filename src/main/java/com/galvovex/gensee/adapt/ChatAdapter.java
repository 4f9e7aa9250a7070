/*
 * Backs a list view with the users present in the live room, shown by name. addInfo inserts or
 * replaces by id, leaveInfo removes by id, and clear empties the list. Each change to the list is
 * followed by notifyDataSetChanged, so the attached ListView redraws. The private id lookup keeps
 * one entry per id for users added through addInfo.
 */
package com.galvovex.gensee.adapt;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galvovex.moodle.R;
import com.gensee.entity.UserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The users now in the live room, shown by nickname.
 */
public class ChatAdapter extends BaseAdapter {
	/**
	 * Kept in arrival order, and the index here is the row position the list view shows.
	 */
	private List<UserInfo> users = new ArrayList<UserInfo>();

	/** Adds a user, or replaces the entry with the same id. */
	public void addInfo(UserInfo info) {
		int i = indexOf(info);
		// A repeat id overwrites the entry in place, so that user keeps its old row instead of
		// moving to the end.
		if (i >= 0) {
			users.set(i, info);
		} else {
			users.add(info);
		}
		notifyDataSetChanged();
	}

	public void leaveInfo(UserInfo info) {
		int i = indexOf(info);
		if (i >= 0) {
			users.remove(i);
			// Notifies only when something was removed, because an unknown id leaves the list
			// unchanged.
			notifyDataSetChanged();
		}
	}

	public void clear() {
		users.clear();
		notifyDataSetChanged();
	}

	private int indexOf(UserInfo info) {
		for (int i = 0; i < users.size(); i++) {
			// Linear scan that matches on id alone, so the other fields of the passed object play
			// no part in finding a match.
			if (users.get(i).getId() == info.getId()) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public int getCount() {
		return users.size();
	}

	@Override
	public UserInfo getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The user id doubles as the row id.
		return users.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflates only when no recycled row is offered; a recycled row just has its name text
			// reset below.
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_item, parent, false);
		}
		((TextView) convertView.findViewById(R.id.text_useritem_nickname)).setText(getItem(position).getName());
		return convertView;
	}
}
