/*
 * Renders grade items as list rows. Each row shows the chapter name and three colored lines: score
 * over maximum, the score counted toward the total, and the percentage share. setTextHighLight
 * colors parts of each line by character offsets that match the fixed label lengths.
 */
package com.galvovex.moodle.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvovex.moodle.R;
import com.galvovex.moodle.adapter.viewholder.ViewHolder;
import com.galvovex.moodle.entities.GradeItem;

public class GradeAdapter extends FBaseAdapter<GradeItem> {

	private String sumGrade;

	public GradeAdapter(Context context, String sumGrade) {
		super(context);
		this.sumGrade = sumGrade;
	}

	@Override
	public View getView(int position, View contentView, ViewGroup parent) {
		if (contentView == null) {
			contentView = LayoutInflater.from(mContext).inflate(R.layout.layout_grade_item, parent, false);
		}
		TextView gradeItem = ViewHolder.get(contentView, R.id.grade_item);
		TextView gradeScore = ViewHolder.get(contentView, R.id.grade_score);
		TextView gradeMax = ViewHolder.get(contentView, R.id.grade_max);
		TextView gradePercent = ViewHolder.get(contentView, R.id.grade_percent);
		gradeItem.setText(mItemLists.get(position).chapterName);
		String score = "得分  " + mItemLists.get(position).range + " / " + mItemLists.get(position).maxGrade;
		// With range 80 and max 100 the line is "得分  80 / 100" with "/" at 7. "80" (offsets 4 to
		// 6) turns green and " 100" (8 to the end) red. lastIndexOf picks the slash before
		// maxGrade even if range contains one.
		int index = score.lastIndexOf("/");
		setTextHighLight(gradeScore, score, 4, index - 1, mContext.getResources().getColor(R.color.grade_green), index + 1, score.length(),
				mContext.getResources().getColor(R.color.grade_red));
		// Score shown with two decimals, e.g. 12.5 becomes "12.50" (a non-number such as "-" as it
		// is); colored from offset 6 to the end.
		score = mItemLists.get(position).score;
		try {
			score = String.format("%.2f", Double.valueOf(score));
		} catch (Exception e) {
		}
		score = "计入总成绩  " + score;
		setTextHighLight(gradePercent, score, 6, score.length(), mContext.getResources().getColor(R.color.grade_purple), 0, 0, 0);
		// The label is 6 characters long, so the color starts right at the percentage.
		score = "所占比例  " + mItemLists.get(position).percentage + " %";
		setTextHighLight(gradeMax, score, 6, score.length(), mContext.getResources().getColor(R.color.grade_blue), 0, 0, 0);
		return contentView;
	}
	
	/**
	 * Colors start to end with color and, only when start2 is non-zero, start2 to end2 with
	 * color2. Passing 0 for start2 skips the second span.
	 */
	private void setTextHighLight(TextView tv, String str, int start, int end, int color, int start2, int end2, int color2) {
		SpannableStringBuilder stylebegin = new SpannableStringBuilder(str);
		// 设置部分文字颜色
		stylebegin.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// 设置部分文字颜色
		if (start2 != 0) {
			stylebegin.setSpan(new ForegroundColorSpan(color2), start2, end2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		tv.setText(stylebegin);
	}

}
