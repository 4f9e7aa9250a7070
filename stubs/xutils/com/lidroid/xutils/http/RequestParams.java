// Stands in for xUtils 2 (com.lidroid.xutils) in this app: body parameters (String form fields; a File makes the body multipart).
package com.lidroid.xutils.http;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RequestParams {
	final List<Object[]> params = new ArrayList<Object[]>();

	public void addBodyParameter(String name, String value) {
		params.add(new Object[] { name, value });
	}

	public void addBodyParameter(String key, File file) {
		params.add(new Object[] { key, file });
	}

	public boolean hasFile() {
		for (Object[] p : params)
			if (p[1] instanceof File)
				return true;
		return false;
	}

	public List<Object[]> getParams() {
		return params;
	}
}
