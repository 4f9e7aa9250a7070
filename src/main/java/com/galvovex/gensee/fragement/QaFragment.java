/*
 * Shows the question and answer page of the live room by inflating a fixed layout unattached,
 * letting the host add it to the container, with no state kept.
 */
package com.galvovex.gensee.fragement;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galvovex.moodle.R;
import com.gensee.player.Player;

/**
 * The question and answer page of the live room.
 */
public class QaFragment extends Fragment {
	public QaFragment() {
	}

	public QaFragment(Player player) {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.imqa, container, false);
	}
}
