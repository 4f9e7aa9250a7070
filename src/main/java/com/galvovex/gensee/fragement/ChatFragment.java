/*
 * Builds the chat page of the live room, whose view is one list bound to a ChatAdapter created
 * together with the fragment. Other code feeds users in through getChatAdapter. That works even
 * before onCreateView runs, because the adapter is a field rather than something built with the
 * view.
 */
package com.galvovex.gensee.fragement;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.galvovex.gensee.adapt.ChatAdapter;
import com.galvovex.moodle.R;
import com.gensee.player.Player;

/**
 * The public chat page of the live room: lists the users in the room.
 */
public class ChatFragment extends Fragment {
	private ChatAdapter mChatAdapter = new ChatAdapter();

	public ChatFragment() {
	}

	public ChatFragment(Player player) {
	}

	public ChatAdapter getChatAdapter() {
		return mChatAdapter;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.imchat, container, false);
		((ListView) view.findViewById(R.id.impchatview)).setAdapter(mChatAdapter);
		return view;
	}
}
