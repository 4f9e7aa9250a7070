/*
 * Binds AllGrade items to rows that show a course name and a circular progress bar holding the
 * overall grade. Tapping a row opens GradeActivity with the course id and the grade as extras. A
 * null grade shows as 0 and is sent as "0"; otherwise the grade goes through intValue for both the
 * bar and the extra. The click handler casts the context to Activity, so the adapter needs an
 * Activity context.
 */
package com.galvovex.moodle.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galvovex.moodle.GradeActivity;
import com.galvovex.moodle.R;
import com.galvovex.moodle.entities.AllGrade;
import com.galvovex.moodle.view.CircleViewProcessBar;

import java.util.ArrayList;
import java.util.List;

public class MyGradeAdapter extends BaseAdapter {
	private Context context;
	/**
	 * The one-argument constructor keeps this empty list, giving zero rows.
	 */
	private List<AllGrade> list = new ArrayList<AllGrade>();

	public MyGradeAdapter(Context context) {
		this.context = context;
	}

	public MyGradeAdapter(Context context, List<AllGrade> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.grade_sort_list2, null);
			holder.courseName = (TextView) convertView
					.findViewById(R.id.courseName);
			 holder.cp_grade = (CircleViewProcessBar) convertView.findViewById(R.id.cp_grade);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A recycled row is bound again to this position's course.
		holder.courseName.setText(list.get(position).getCourseName());
		// intValue drops any fraction when the grade is a floating type.
		if (list.get(position).getAllGrade() == null) {
			holder.cp_grade.setProgress(0);

		} else {
			holder.cp_grade.setProgress(list.get(position).getAllGrade().intValue());

		}
		// A new listener is set on every bind, replacing the old one on a recycled row, so a click
		// uses this row's current position.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context,
						GradeActivity.class);
				// "grade" is sent as a String, not a number.
				intent.putExtra("courseId", list.get(position)
						.getCourseId());
				if (list.get(position).getAllGrade() != null) {
					intent.putExtra(
							"grade",
							list.get(position).getAllGrade().intValue() + "");
				} else {
					intent.putExtra("grade", "0");
				}
				((Activity) context).startActivity(intent);
			}
		});

		return convertView;

	}

	class ViewHolder {
		TextView courseName;
		CircleViewProcessBar cp_grade;
	}
}
