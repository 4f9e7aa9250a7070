/*
 * Shows one course as a collapsible list: section rows (CourseItem) come first, and tapping a
 * section's arrow splices that section's Module rows into the shown list or takes them out. The
 * constructor reads sections and their modules from MoodleApplication.db into a flattened list and
 * a sections-only list. mListView, which the adapter reads, starts as the sections-only list, and
 * reloadList swaps it for a rebuilt list. Module taps open HtmlActivity or TalkActivity, and
 * resource modules get a download button whose state lives in Content rows. A popup WebView is
 * built once per fragment instance; it loads the login URL and blanks that page once it finishes.
 */
package com.galvovex.moodle.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galvovex.moodle.HtmlActivity;
import com.galvovex.moodle.MoodleApplication;
import com.galvovex.moodle.R;
import com.galvovex.moodle.TalkActivity;
import com.galvovex.moodle.entities.Content;
import com.galvovex.moodle.entities.CourseItem;
import com.galvovex.moodle.entities.Module;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnItemClick;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class CourseAllFragment2 extends Fragment {

	/**
	 * URL the popup WebView loads in initBrowser; onPageFinished blanks the page when the finished
	 * URL equals it. Being static, one value is shared by every instance.
	 */
	public static String login="";
	protected PopupWindow mBrowserPopupWindow;

	/**
	 * Flattened course tree, each section followed by its modules, e.g. [A, a1, a2, B, b1];
	 * initListView points mList at this same list.
	 */
	protected List mAllListView = new ArrayList();
	/**
	 * Sections only, in query order, e.g. [A, B]; reloadList uses it to find the section after the
	 * one clicked.
	 */
	protected List mAllList = new ArrayList();

	/**
	 * Rows the adapter shows and itemClick indexes into; reloadList replaces it with a new list
	 * rather than editing it.
	 */
	protected List mListView = new ArrayList();
	/**
	 * Source that expanding copies a section's rows from; initListView sets it to mAllListView.
	 */
	protected List mList = new ArrayList();

	/**
	 * Sections currently expanded; setNarrow reads it so a recycled row draws the right arrow.
	 */
	protected List mClickList = new ArrayList();

	@ViewInject(R.id.course_item_list)
	public ListView courseItemListView;
	protected List<CourseItem> courseItemList;
	protected CourseItemListAdapter courseItemListAdapter;

	protected WebView webView;
	/**
	 * Stays 0 with the no-argument constructor until onCreateView copies the loaded value.
	 */
	protected Integer courseId = Integer.valueOf(0);

	/**
	 * Used when the system recreates the fragment; onCreateView then loads the course that the
	 * arguments name.
	 */
	public CourseAllFragment2() {
	}

	/**
	 * Loads the sections whose course_id equals courseId, then each section's modules by
	 * course_item_id, appending them after the section in mAllListView. A database exception is
	 * printed, and the lists keep whatever was added before it. The id also goes into the
	 * arguments so onCreateView can rebuild the rows after recreation.
	 */
	public CourseAllFragment2(final Integer courseId) {
		if (this.courseId != courseId) {
			try {
				if (this.courseItemList == null) {
					this.courseItemList = MoodleApplication.db
							.findAll(Selector.from(CourseItem.class).where("course_id", "=", courseId));

					for (CourseItem courseItem : this.courseItemList) {
						mAllListView.add(courseItem);
						mAllList.add(courseItem);

						List<Module> moduleList = MoodleApplication.db
								.findAll(Selector.from(Module.class).where("course_item_id",
										"=", courseItem.getItemId()));
						for (Module module : moduleList) {
							mAllListView.add(module);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		this.courseId = courseId;

		// Both names now point at one list. reloadList assigns new lists to mListView, so mAllList
		// keeps holding only sections.
		mListView = mAllList;
		Bundle args = new Bundle();
		args.putInt("courseId", courseId);
		setArguments(args);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.course_all_fragment, container, false);
		ViewUtils.inject(this, view);
		if (courseItemList == null && getArguments() != null) {
			// Recreated by the system: the rows are loaded as the constructor loads them.
			CourseAllFragment2 loaded = new CourseAllFragment2(getArguments().getInt("courseId"));
			courseItemList = loaded.courseItemList;
			mAllListView = loaded.mAllListView;
			mListView = mAllList = loaded.mAllList;
			courseId = loaded.courseId;
		}

		// Sets mList, which reloadList copies module rows from when a section expands.
		initListView(view);

		this.courseItemListAdapter = new CourseItemListAdapter(inflater.getContext());
		this.courseItemListView.setAdapter(this.courseItemListAdapter);
		// Built only once, so the popup and its WebView outlive a re-created view while this
		// instance lives.
		if (mBrowserPopupWindow == null) {
			initBrowser();
		}
		return view;
	}

	protected void initListView(View view) {
		mList = mAllListView;
	}

	/**
	 * Bound to the list's item clicks when ViewUtils.inject runs in onCreateView.
	 */
	@OnItemClick(R.id.course_item_list)
	public void onItemClick(final AdapterView<?> parent, View view, final int position, long id) {
		itemClick(parent, view, position, id);
	}

	/**
	 * Views of a section row, injected from course_first_item; extend is the expand arrow.
	 */
	private class CourseItemHolder {
		@ViewInject(R.id.course_item_img)
		private ImageView extend;

		@ViewInject(R.id.course_item_name)
		private TextView name;

	}

	/**
	 * Views of a module row, injected from course_second_item.
	 */
	private class CourseModuleItemHolder {
		@ViewInject(R.id.course_item_second_img)
		private ImageView resType;

		@ViewInject(R.id.course_item_name)
		private TextView name;

		@ViewInject(R.id.course_item_download)
		private Button download;

	}

	/**
	 * Reads the outer mListView on every call, so replacing that field and calling
	 * notifyDataSetChanged is enough to redraw.
	 */
	private class CourseItemListAdapter extends BaseAdapter {

		private final LayoutInflater mInflater;

		public CourseItemListAdapter(final Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mListView.size();
		}

		@Override
		public Object getItem(final int position) {
			return mListView.get(position);
		}

		@Override
		public long getItemId(final int i) {
			return i;
		}

		@Override
		public View getView(final int position, View view, final ViewGroup viewGroup) {
			if (view == null) {
				view = createView(position);
			} else if (view.getTag() instanceof CourseItemHolder) {
				if (getItem(position) instanceof CourseItem) {
					final CourseItemHolder holder = (CourseItemHolder) view.getTag();
					CourseItem item = (CourseItem) getItem(position);
					holder.name.setText(item.getName());
					setNarrow(item, holder);
				} else {
					view = createView(position);
				}
			} else {
				// Any tag that is not a section holder is taken to be a module holder.
				final Object item = getItem(position);
				if (getItem(position) instanceof Module) {
					final CourseModuleItemHolder holder = (CourseModuleItemHolder) view.getTag();

					holder.name.setText(((Module) getItem(position)).getName() + "    "
							+ ((Module) getItem(position)).getModplural());

					holder.resType.setBackgroundResource(R.drawable.res_file);
					holder.download.setTag(position);
					setDownload(item, holder, position);
				} else {
					view = createView(position);
				}

			}

			return view;
		}

		/**
		 * Inflates without a parent and injects a fresh holder; any item that is not a CourseItem
		 * is cast to Module.
		 */
		private View createView(final int position) {
			final Object item = getItem(position);
			View view;
			if (item instanceof CourseItem) {
				view = this.mInflater.inflate(R.layout.course_first_item, null);
				final CourseItemHolder holder = new CourseItemHolder();
				ViewUtils.inject(holder, view);
				view.setTag(holder);
				holder.name.setText(((CourseItem) item).getName());
				setNarrow(item, holder);
			} else {
				view = this.mInflater.inflate(R.layout.course_second_item, null);
				final CourseModuleItemHolder holder = new CourseModuleItemHolder();
				ViewUtils.inject(holder, view);
				view.setTag(holder);
				holder.name.setText(((Module) item).getName() + "    "
						+ ((Module) item).getModplural());
				holder.resType.setBackgroundResource(R.drawable.res_file);
				holder.download.setTag(position);
				setDownload(item, holder, position);
			}
			return view;
		}

		/**
		 * Runs on every bind, so a recycled button gets a new click listener tied to the current
		 * module.
		 */
		private void setDownload(final Object item, final CourseModuleItemHolder holder, final int position) {
			// Only resource modules get a download button. INVISIBLE keeps the button's space so
			// rows stay aligned.
			if ("resource".equalsIgnoreCase(((Module) item).getModName())) {
				holder.download.setVisibility(View.VISIBLE);
				// Stays null if the query fails, which then shows the fresh 下载 state.
				Content content = null;
				try {
					content = MoodleApplication.db
							.findFirst(Selector.from(Content.class).where("module_id", "=",
									((Module) item).getModuleId()));
				} catch (Exception e1) {
					e1.printStackTrace();
				}

				// Button state comes from the Content row. Without one, or if isDelete is 1, the
				// file downloads afresh. Progress 100 means done and disabled, 0–99 means resume,
				// and a negative value means not started.
				if (content == null || content.isDelete == 1) {
					holder.download.setEnabled(true);
					holder.download.setText("下载");
				} else if (100 == content.getProgress().intValue()) {
					holder.download.setEnabled(false);
					holder.download.setText("已下载");
				} else if (content.getProgress().intValue() >= 0  && 100 > content.getProgress().intValue() ) {
					holder.download.setEnabled(true);
					holder.download.setText("继续");
				} else if (content.getProgress().intValue() < 0 ) {
					holder.download.setEnabled(true);
					holder.download.setText("下载");
				}

				// The click reads the Content row again instead of reusing the one above, so it
				// sees changes made since binding; with no row, nothing happens.
				View.OnClickListener l = new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Content file = null;
						try {
							file = MoodleApplication.db
									.findFirst(Selector.from(Content.class).where("module_id", "=",
											((Module) item).getModuleId()));
						} catch (Exception e) {
							e.printStackTrace();
						}

						if (file != null) {

							try {
								String filePath = file.getFilePath();
								String fileName;
								// On the first download, a new name keeps the original extension,
								// e.g. notes.pdf gives a random UUID plus .pdf under
								// MoodleApplication.fileDIR. A name with no dot makes
								// substring(-1) throw; the outer catch prints it and no download
								// starts.
								if (null == filePath) {
									String extend = file.getFileName()
											.substring(file.getFileName().lastIndexOf("."));
									fileName = UUID.randomUUID().toString() + extend;
									filePath = MoodleApplication.fileDIR + File.separator + fileName;
								} else {
									// Later downloads reuse the saved path, taking its last
									// segment as the name.
									fileName = filePath.substring(filePath.lastIndexOf(File.separator) + 1);
								}

								// The session token is added to the file URL as an extra query
								// parameter.
								String url = file.getFileUrl() + "&token=" + MoodleApplication.token;
								// Saved before the download starts: progress 0 makes the row read
								// 继续 if it is drawn again, and onSuccess looks the row up by the
								// stored path.
								file.setProgress(0);
								file.setIsDelete(0);
								file.setFilePath(filePath);

								MoodleApplication.db.saveOrUpdate(file);
								MoodleApplication.downloadManager.addNewDownload(url, fileName, filePath, true,
										false, new RequestCallBack<File>() {
											public void onSuccess(final ResponseInfo<File> response) {
												File file = response.result;
												if (null != file) {
													try {
														// Matched by absolute path. If no row matches, cFile
														// is null, the exception is caught and the button
														// returns to 下载.
														Content cFile = MoodleApplication.db
																.findFirst(Selector.from(Content.class).where(
																		"filepath", "=", file.getAbsolutePath()));
														cFile.setProgress(100);
														MoodleApplication.db.saveOrUpdate(cFile);
														holder.download.setText("已下载");
														holder.download.setEnabled(false);
													} catch (Exception e) {
														e.printStackTrace();
														holder.download.setText("下载");
														holder.download.setEnabled(true);
													}

												}
											}

											public void onFailure(final HttpException exception,
													final String message) {
												holder.download.setText("下载");
												holder.download.setEnabled(true);
											}

											// Progress is neither shown nor stored, so the row
											// keeps 0 until success.
											public void onLoading(long total, long current, boolean isUploading) {

											}

											// Disabling the button blocks repeat taps while the
											// download runs.
											public void onStart() {
												holder.download.setText("下载中");
												holder.download.setEnabled(false);
											}
										});

							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				};
				holder.download.setOnClickListener(l);
			} else {
				holder.download.setVisibility(View.INVISIBLE);
			}
		}

		/**
		 * Draws the arrow from mClickList and makes it toggle: tag "0" means collapsed, so a tap
		 * expands, and "1" means expanded, so a tap collapses. The arrow's own click drives
		 * reloadList, not the row tap.
		 */
		private void setNarrow(final Object item, final CourseItemHolder holder) {
			if (mClickList.contains(item)) {
				holder.extend.setTag("1");
				holder.extend.setImageResource(R.drawable.narrow_up);
			} else {
				holder.extend.setTag("0");
				holder.extend.setImageResource(R.drawable.narrow_down);
			}
			View.OnClickListener l = new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					if ("0".equals(view.getTag())) {
						// Guarded so a section is listed only once.
						if (!mClickList.contains(item)) {
							mClickList.add(item);
						}
						holder.extend.setTag("1");
						holder.extend.setImageResource(R.drawable.narrow_up);
						reloadList(item, 1);
					} else {
						if (mClickList.contains(item)) {
							mClickList.remove(item);
						}
						holder.extend.setTag("0");
						holder.extend.setImageResource(R.drawable.narrow_down);
						reloadList(item, 0);
					}
				}
			};
			holder.extend.setOnClickListener(l);
		}
	}

	/**
	 * Replaces the WebView content with an empty white page.
	 */
	protected void clearBrowser() {
		String html = "<!DOCTYPE html><html><body bgcolor='white'></body></html>";
		webView.loadData(html, "text/html", "utf-8");
	}

	/**
	 * Blanks the page on dismiss so the next showing starts empty.
	 */
	PopupWindow.OnDismissListener onDismissListener = new PopupWindow.OnDismissListener() {

		@Override
		public void onDismiss() {
			clearBrowser();
			webView.clearView();
		}
	};

	/**
	 * Builds a full-screen popup around the html layout's WebView; the return icon dismisses it,
	 * which runs onDismissListener.
	 */
	protected void initBrowser() {
		LayoutInflater mLayoutInflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout linearLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.html, null);
		webView = (WebView) linearLayout.findViewById(R.id.html);
		linearLayout.findViewById(R.id.return_icon).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mBrowserPopupWindow.dismiss();
			}
		});
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		webView.setLayoutParams(layoutParams);
		WebSettings setting = webView.getSettings();
		setting.setJavaScriptEnabled(true);
		setting.setPluginState(WebSettings.PluginState.ON);

		webView.setWebViewClient(new WebViewClient() {
			// Loading the URL in the same view and returning true keeps link taps inside this
			// WebView.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// The login page loads in the background and is blanked when it finishes, so the
				// popup does not show it.
				if (login.equals(url)) {
					clearBrowser();
				}
			}
		});

		webView.setWebChromeClient(new WebChromeClient() {

		});

		// Created without focus; showPopWindow turns focus on later.
		mBrowserPopupWindow = new PopupWindow(linearLayout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT,
				false);
		mBrowserPopupWindow.setOnDismissListener(onDismissListener);
		webView.loadUrl(login);
	}

	/**
	 * Shows the popup centred over the fragment's view. Outside touch and focus change after
	 * showing, so update() is called to apply them to the visible window.
	 */
	protected void showPopWindow() {
		mBrowserPopupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
		mBrowserPopupWindow.showAtLocation(getView(), Gravity.CENTER, 0, 0);
		mBrowserPopupWindow.setOutsideTouchable(true);
		mBrowserPopupWindow.setFocusable(true);
		mBrowserPopupWindow.getContentView().requestFocus();
		mBrowserPopupWindow.update();
	}
	
    /**
     * Indexes mListView, the shown rows, and only Module rows act. url, page, quiz and assign (any
     * case) open the module URL in HtmlActivity, and forum opens TalkActivity with the module's
     * instance as "id". Sections and other module kinds do nothing here.
     */
    protected void itemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        final Object object = mListView.get(position);
        if (object instanceof Module) {
            Module module = (Module) object;
            String modName = module.getModName();
            if ("url".equalsIgnoreCase(modName) || "page".equalsIgnoreCase(modName) || "quiz".equalsIgnoreCase(modName) || "assign".equalsIgnoreCase(modName)) {
                startBrowser(module.getUrl());
            } else if ("forum".equalsIgnoreCase(modName)) {
                final Intent intent = new Intent(getActivity(), TalkActivity.class);
                intent.putExtra("id", module.getInstance());
                startActivity(intent);
            }
        }
    }
    
    private void startBrowser(final String url) {
        final Intent intent = new Intent(getActivity(), HtmlActivity.class);
        intent.putExtra("url", url);
        startActivity(intent);
    }
    
    /**
     * Rebuilds the shown rows when a section expands (i = 1) or collapses (i = 0). The section's
     * positions in mList, mAllList and mListView come from indexOf, and the next section in
     * mAllList marks where its modules end.
     */
    private synchronized void reloadList(final Object object, final int i) {
        final List temp = new ArrayList();
        int end = 0;
        final int len = mListView.size();
        final int start = mList.indexOf(object);
        final int aCurr = mAllList.indexOf(object);
        final int mCurr = mListView.indexOf(object);

        switch (i) {
        // Collapse keeps rows up to the section and from the next section on, dropping its
        // modules. For example, [A, a1, a2, B] with A gives end 3 and [A, B]. For the last
        // section, every row after it goes.
        case 0 :
            if (aCurr+1 < mAllList.size()) {
                end = mListView.indexOf(mAllList.get(aCurr+1));
                temp.addAll(mListView.subList(0, mCurr+1));
                temp.addAll(mListView.subList(end, len));
            } else {
                temp.addAll(mListView.subList(0, mCurr+1));
            }
            break;
        // Expand swaps the section's single row for its run in mList. With mList [A, a1, a2, B,
        // b1] and shown [A, B], expanding A gives start 0, end 3 and [A, a1, a2, B]. Expanding the
        // last section, B, takes mList from B to the end, [B, b1].
        case 1 :
            if (aCurr+1 < mAllList.size()) {
                end = mList.indexOf(mAllList.get(aCurr+1));
                temp.addAll(mListView.subList(0, mCurr));
                temp.addAll(mList.subList(start, end));
                temp.addAll(mListView.subList(mCurr+1, len));
            } else {
                end = mList.size();
                temp.addAll(mListView.subList(0, mCurr));
                temp.addAll(mList.subList(start, end));
            }
            break;
        // Any other i leaves temp empty, so the list shows no rows.
        default :
        }
        // A new list is assigned rather than editing mListView, which may still be mAllList
        // itself.
        mListView = temp;
        courseItemListAdapter.notifyDataSetChanged();
    }
}
