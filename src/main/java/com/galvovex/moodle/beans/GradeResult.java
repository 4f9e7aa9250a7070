/*
 * Static nested classes mirror a grade report: a data list whose entries hold tabledata rows, a
 * finalgrade and a progress. Grades, ranges and percentages are all kept as Strings.
 */
package com.galvovex.moodle.beans;

import java.util.List;

public class GradeResult {
	public static class Data {
		public List<Tabledata> tabledata;
		public int maxdepth;
		public int userid;
		public String userfullname;
		public int courseid;
		public String cousename;
		public Finalgrade finalgrade;// 最终成绩
		public String progress;// 成绩进度

		public static class Finalgrade {
			public String modname;
			public String grade;
			public String grademin;
			public String grademax;
			public String range;
			public String percentage;
			public String feedback;
		}

		public static class Tabledata {
			public String modname;
			public String grade;
			public String grademin;
			public String grademax;
			public String range;
			public String percentage;
			public String rawgrade;
			public String feedback;

		}

	}

	public List<Data> data;
	/**
	 * The wildcard type means elements can be read only as Object.
	 */
	public List<?> warnings;
}
