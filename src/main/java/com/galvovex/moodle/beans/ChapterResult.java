/*
 * Mirrors a nested structure with public fields: items of chapters, each with modules, each with
 * contents that describe a file. The nested types are non-static inner classes. HEAD and END let a
 * bare JSON array be wrapped into an object whose "items" key matches the field here.
 */
package com.galvovex.moodle.beans;

import java.util.List;

public class ChapterResult {
	public List<ChapterItem> items;

	public class ChapterItem {
		public int id;
		public String name;
		public String summary;
		public int summaryformat;
		public int visible;
		public List<Module> modules;

		public class Module {
			public int id;
			public String url;
			public String name;
			public String modplural;
			public String modicon;
			public int indent;
			public int visible;
			public String modname;
			public int instance;
			public List<Content> contents;

			public class Content {
				public String type;
				public String filename;
				public String filepath;
				public int filesize;
				public String fileurl;
				public int timecreated;
				public int timemodified;
				public String author;
				public String license;
				public int sortorder;
				public int userid;
			}
		}
	}

	/**
	 * E.g. the array text [...] becomes {"items":[...]} as HEAD + array + END.
	 */
	public static final String HEAD = "{\"items\":";
	public static final String END = "}";
}
