package com.galvovex.moodle.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galvovex.moodle.R;

/**
 * 通知：承载班级事务通知列表（NotificationClassActionFragment）
 */
public class NotificationListFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.notification_list_fragment, null);
		// support-v4 r7 has no child fragment manager; vp_content lies in this view once it is attached
		getFragmentManager().beginTransaction().replace(R.id.vp_content, new NotificationClassActionFragment()).commit();
		return view;
	}
}
