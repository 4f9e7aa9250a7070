/*
 * Shows a course's materials in a grid for the courseId extra. If Material rows for that course
 * are already stored, they are shown straight away. Otherwise a GET request fetches the course's
 * resources, saves those not yet stored, and shows the whole fetched list. Tapping the return view
 * closes the screen.
 */
package com.galvovex.moodle;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.galvovex.moodle.adapter.MaterialAdapter;
import com.galvovex.moodle.beans.MaterialResult;
import com.galvovex.moodle.entities.Material;
import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;

public class CourseListActivity extends Activity implements View.OnClickListener {
	private GridView gv;
	private RelativeLayout mater_return;
	/**
	 * Taken from the "courseId" extra; it is 0 when the extra is missing.
	 */
	private int courseId;
	private List<Material> materials;
	private static Gson gson = new Gson();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.course_list);
		gv = (GridView) findViewById(R.id.gv);
		mater_return = (RelativeLayout) findViewById(R.id.material_return);
		courseId = getIntent().getIntExtra("courseId", 0);
		// 得到所有
		try {
			List<Material> mater = MoodleApplication.db.findAll(Selector.from(Material.class).where("courseid", "=",
					courseId));
			System.out.println(mater + "mater");
			// Both a null result and an empty result trigger a fetch from the server.
			if (mater == null || mater.size() < 1) {
				getMaterialList();
			} else {

				MaterialAdapter adapter = new MaterialAdapter(CourseListActivity.this, mater);
				gv.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		mater_return.setOnClickListener(this);
	}

	private void getMaterialList() {
		HttpUtils http = new HttpUtils();
		// Appends the course id to the resource path; the reply goes to materialListResult.
		http.send(HttpRequest.HttpMethod.GET, "http://203.0.113.10:81/course/resource/" + courseId, materialListResult);
	}

	RequestCallBack<String> materialListResult = new RequestCallBack<String>() {

		@Override
		public void onStart() {
			super.onStart();
		}

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			System.out.println(responseInfo.result + "responseInfo.result");
			try {
				// Expects an object with a resource list. Any parse or database error is printed
				// and leaves the grid without an adapter.
				MaterialResult data = gson.fromJson(responseInfo.result, MaterialResult.class);
				materials = data.resource;
				System.out.println(materials+"materials");
				for (Material m : materials) {
					// A material counts as already stored when a row has the same courseid and
					// materialid.
					List<Material> mater = MoodleApplication.db.findAll(Selector.from(Material.class)
					.where("courseid", "=", courseId).and("materialid", "=", m.getId()));
					System.out.println(mater+"mater");
					if(mater==null||(mater!=null&&mater.size()<1)){
						
						// The server id moves into materialId and id is cleared before saving, so
						// the server id is kept only in materialId, the column the lookup above
						// matches.
						m.setMaterialId(m.getId());
						m.setId(null);
						m.setCourseId(courseId);
						MoodleApplication.db.save(m);
					}
				}
				Log.d("aaa", "aaaa");
				// The grid shows the whole fetched list, whether or not each item was newly saved.
				MaterialAdapter adapter = new MaterialAdapter(CourseListActivity.this, materials);
				gv.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			} catch (Exception e) {
				 e.printStackTrace();
			}

		}

		// A failed request shows nothing, so the grid stays empty.
		@Override
		public void onFailure(HttpException error, String msg) {
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.material_return:
			finish();
			break;

		default:
			break;
		}

	}

}
