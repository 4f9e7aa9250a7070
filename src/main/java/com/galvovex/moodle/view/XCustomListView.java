/*
 * A list with pull-to-refresh and load-more. It has a header row at height zero that grows when
 * the finger moves down while the list is at its top. Released past 60dp, the header enters a
 * loading state and calls onRefresh. The footer is added on the first setAdapter and calls
 * onLoadMore when clicked, or when dragged up 50dp past the end while loading is enabled. Both
 * states stay set until stop() collapses the header and resets the footer, so the listener must
 * call stop() after each refresh or load.
 */
package com.galvovex.moodle.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galvovex.moodle.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 下拉刷新、上拉（或点击底部）加载更多的ListView。头部占第0行。
 */
public class XCustomListView extends ListView {
	/**
	 * Finger travel is divided by this before it moves the header or footer pull: a 90px drag
	 * moves it by 50px.
	 */
	private static final float OFFSET_RATIO = 1.8f;

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private IXListViewListener mListener;
	/**
	 * -1 means no previous touch position; a MOVE that finds -1 measures from its own position, so
	 * its delta is 0.
	 */
	private float mLastY = -1;
	/**
	 * Release thresholds in pixels, derived from dp: at density 2 they are 120 for refresh and 100
	 * for load more.
	 */
	private final int mHeaderHeight, mLoadDistance;
	private float mFooterPull;
	private final View mHeaderRoot, mHeaderContent, mHeaderArrow, mHeaderProgress;
	private final TextView mHeaderHint, mHeaderTime;
	private final View mFooterView, mFooterContent, mFooterProgress;
	private final TextView mFooterHint;
	private boolean mEnablePullRefresh = true, mPullRefreshing, mEnablePullLoad, mPullLoading, mFooterAdded;

	public XCustomListView(Context context) {
		this(context, null);
	}

	public XCustomListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		mHeaderHeight = (int) (60 * density);
		mLoadDistance = (int) (50 * density);
		LayoutInflater inflater = LayoutInflater.from(context);
		LinearLayout header = new LinearLayout(context);
		mHeaderRoot = inflater.inflate(R.layout.xlistview_header, header, false);
		// Height 0 keeps the header collapsed at first; setHeaderHeight opens it by changing these
		// layout params.
		header.addView(mHeaderRoot, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
		mHeaderContent = mHeaderRoot.findViewById(R.id.xlistview_header_content);
		mHeaderHint = (TextView) mHeaderRoot.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTime = (TextView) mHeaderRoot.findViewById(R.id.xlistview_header_time);
		mHeaderArrow = (ImageView) mHeaderRoot.findViewById(R.id.xlistview_header_arrow);
		mHeaderProgress = (ProgressBar) mHeaderRoot.findViewById(R.id.xlistview_header_progressbar);
		addHeaderView(header);
		mFooterView = inflater.inflate(R.layout.xlistview_footer, this, false);
		mFooterContent = mFooterView.findViewById(R.id.xlistview_footer_content);
		mFooterProgress = (ProgressBar) mFooterView.findViewById(R.id.xlistview_footer_progressbar);
		mFooterHint = (TextView) mFooterView.findViewById(R.id.xlistview_footer_hint_textview);
		mFooterView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		// Loading starts disabled, so the footer content stays hidden until
		// setPullLoadEnable(true).
		setPullLoadEnable(false);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The flag stops repeated setAdapter calls from adding the footer a second time.
		if (!mFooterAdded) {
			mFooterAdded = true;
			addFooterView(mFooterView);
		}
		super.setAdapter(adapter);
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		mHeaderContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		mFooterContent.setVisibility(enable ? View.VISIBLE : View.GONE);
		setFooterLoading(false);
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListener = listener;
	}

	/** 显示刷新中的头部（不回调监听） */
	public void startRefresh() {
		mPullRefreshing = true;
		setHeaderHeight(mHeaderHeight);
		setHeaderState(2);
	}

	/** 结束刷新和加载更多 */
	public void stop() {
		if (mPullRefreshing) {
			mPullRefreshing = false;
			mHeaderTime.setText(new SimpleDateFormat("HH:mm").format(new Date()));
		}
		setHeaderHeight(0);
		setHeaderState(0);
		if (mPullLoading) {
			mPullLoading = false;
			setFooterLoading(false);
		}
	}

	/**
	 * Ignored while disabled or while a load is running, so clicks and drags cannot fire
	 * onLoadMore twice before stop().
	 */
	private void startLoadMore() {
		if (!mEnablePullLoad || mPullLoading)
			return;
		mPullLoading = true;
		setFooterLoading(true);
		if (mListener != null)
			mListener.onLoadMore();
	}

	private void setFooterLoading(boolean loading) {
		mFooterProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
		mFooterHint.setVisibility(loading ? View.GONE : View.VISIBLE);
		mFooterHint.setText(R.string.xlistview_footer_hint_normal);
	}

	private int getHeaderHeight() {
		return mHeaderRoot.getLayoutParams().height;
	}

	private void setHeaderHeight(int height) {
		ViewGroup.LayoutParams lp = mHeaderRoot.getLayoutParams();
		// Heights that go negative from upward drags are clamped to 0.
		lp.height = Math.max(height, 0);
		mHeaderRoot.setLayoutParams(lp);
	}

	// 0 下拉刷新，1 松开刷新，2 正在刷新
	private void setHeaderState(int state) {
		mHeaderArrow.setVisibility(state == 2 ? View.INVISIBLE : View.VISIBLE);
		mHeaderProgress.setVisibility(state == 2 ? View.VISIBLE : View.INVISIBLE);
		mHeaderArrow.setRotation(state == 1 ? 180 : 0);
		mHeaderHint.setText(state == 2 ? R.string.xlistview_header_hint_loading
				: state == 1 ? R.string.xlistview_header_hint_ready : R.string.xlistview_header_hint_normal);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			mFooterPull = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mLastY == -1)
				mLastY = ev.getRawY();
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// The header takes a drag only at the list top, only when no refresh is running, and
			// only when the header is already open or the finger moves down. For example, at
			// density 2 a 270px downward drag adds 150px, which passes 120, so the hint switches
			// to release. setSelection(0) keeps the header in view while it grows.
			if (mEnablePullRefresh && !mPullRefreshing && getFirstVisiblePosition() == 0
					&& (getHeaderHeight() > 0 || deltaY > 0)) {
				setHeaderHeight((int) (getHeaderHeight() + deltaY / OFFSET_RATIO));
				setHeaderState(getHeaderHeight() > mHeaderHeight ? 1 : 0);
				setSelection(0);
			} else if (mEnablePullLoad && getLastVisiblePosition() == getCount() - 1 && deltaY < 0) {
				mFooterPull -= deltaY / OFFSET_RATIO;
				mFooterHint.setText(mFooterPull > mLoadDistance ? R.string.xlistview_footer_hint_ready
						: R.string.xlistview_footer_hint_normal);
			}
			break;
		// Every other action, UP and CANCEL included, ends the gesture. A header opened past the
		// threshold starts refreshing and calls the listener, a shorter one collapses, and a
		// footer pull past the threshold starts loading.
		default:
			mLastY = -1;
			if (!mPullRefreshing && getHeaderHeight() > 0) {
				if (mEnablePullRefresh && getHeaderHeight() > mHeaderHeight) {
					startRefresh();
					if (mListener != null)
						mListener.onRefresh();
				} else {
					setHeaderHeight(0);
				}
			}
			if (mFooterPull > mLoadDistance)
				startLoadMore();
			mFooterPull = 0;
			break;
		}
		// The event always goes on to ListView, so the list still scrolls under these drags.
		return super.onTouchEvent(ev);
	}
}
