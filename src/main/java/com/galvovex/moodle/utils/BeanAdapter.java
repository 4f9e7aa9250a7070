/*
 * Converts result beans parsed from web-service responses into the app's entity objects. It copies
 * fields one by one and attaches the parent Course, Chapter or Grade objects supplied by the
 * caller. Each list method returns null rather than an empty list when its input is null, and all
 * but getGradeList also return null when the input is empty. Numeric text such as progress and
 * percentages goes through getProgress, which truncates to an int and falls back to 0.
 * getGradeChapterList needs a Grade and a Course that are already built and returns null without
 * them.
 */
package com.galvovex.moodle.utils;

import com.galvovex.moodle.beans.ChapterResult;
import com.galvovex.moodle.beans.GradeResult;
import com.galvovex.moodle.beans.MemberResult;
import com.galvovex.moodle.beans.UserResult;
import com.galvovex.moodle.entities.Chapter;
import com.galvovex.moodle.entities.Course;
import com.galvovex.moodle.entities.Grade;
import com.galvovex.moodle.entities.GradeItem;
import com.galvovex.moodle.entities.OfflineFile;
import com.galvovex.moodle.entities.User;

import java.util.ArrayList;
import java.util.List;

public class BeanAdapter {
	/**
	 * Returns null when the result or its data list is null, but an empty list when data is
	 * present and empty. Entries without a final grade are skipped, so the output can be shorter
	 * than data.
	 */
	public static List<Grade> getGradeList(GradeResult gradeResult) {
		List<Grade> grades = null;
		if (gradeResult != null && gradeResult.data != null) {
			grades = new ArrayList<Grade>();
			int size = gradeResult.data.size();
			for (int i = 0; i < size; i++) {
				if (gradeResult.data.get(i) != null&&gradeResult.data.get(i).finalgrade!=null) {
					Grade grade = new Grade();
					grade.userId = gradeResult.data.get(i).userid;
					grade.userFullName = gradeResult.data.get(i).userfullname;
					grade.courseId = gradeResult.data.get(i).courseid;
					grade.couseName = gradeResult.data.get(i).cousename;
					grade.maxDepth = gradeResult.data.get(i).maxdepth;
					// Progress and percentage arrive as text; for example "87.6" becomes 87, and
					// text that does not parse becomes 0.
					grade.progress = getProgress(gradeResult.data.get(i).progress);
					grade.minGrade = gradeResult.data.get(i).finalgrade.grademin;
					grade.maxGrade = gradeResult.data.get(i).finalgrade.grademax;
					grade.percentage = getProgress(gradeResult.data.get(i).finalgrade.percentage);
					grades.add(grade);
				}
			}
		}
		return grades;
	}

	/**
	 * Parses the text as a double and truncates toward zero, so "99.9" gives 99 and "-0.5" gives
	 * 0. Null or unparseable input makes parseDouble throw; the exception is caught, the raw text
	 * is printed to standard output, and the result is 0.
	 */
	public static int getProgress(String str) {
		int progress = 0;
		try {
			progress = (int) Double.parseDouble(str);
		} catch (Exception e) {
			System.out.println("str==" + str);
		}
		return progress;
	}

	/**
	 * Returns null unless the rows are non-empty and both grade and course are given. Null rows
	 * are skipped, and every other row becomes one GradeItem pointing at the same grade and
	 * course.
	 */
	public static List<GradeItem> getGradeChapterList(List<GradeResult.Data.Tabledata> tabledata, Grade grade,
			Course course) {
		List<GradeItem> gradeItems = null;
		if (tabledata != null && tabledata.size() != 0 && grade != null && course != null) {
			gradeItems = new ArrayList<GradeItem>();
			for (GradeResult.Data.Tabledata eachContent : tabledata) {
				if (eachContent!=null) {
					GradeItem gradeItem = getGradeChapter(eachContent, grade, course);
					gradeItems.add(gradeItem);
				}
			}
		}

		return gradeItems;
	}

	/**
	 * get gradeItem
	 */
	private static GradeItem getGradeChapter(GradeResult.Data.Tabledata tabledata, Grade grade, Course course) {
		GradeItem gradeItem = null;
		if (tabledata != null && grade != null) {
			gradeItem = new GradeItem();
			// The row's module name becomes the item name, its grade becomes score, and its raw
			// grade is stored in range.
			gradeItem.chapterName = tabledata.modname;
			gradeItem.score=tabledata.grade;
			gradeItem.percentage=tabledata.percentage;
			gradeItem.range=tabledata.rawgrade;
			gradeItem.grade = grade;
			gradeItem.course = course;
			gradeItem.minGrade=tabledata.grademin;
			gradeItem.maxGrade=tabledata.grademax;
			gradeItem.percentage=tabledata.percentage;
		}
		return gradeItem;
	}

	/**
	 * Builds one User per member result with the same field mapping as getUserList. Returns null
	 * for a null or empty list, and every entry must be non-null.
	 */
	public static List<User> getMemberUserList(List<MemberResult> memberResultList) {
		List<User> userList = null;
		if (memberResultList != null && memberResultList.size() != 0) {
			userList = new ArrayList<User>();
			for (MemberResult userResult : memberResultList) {

				User user = new User();
				user.userId = userResult.id;
				user.username = userResult.username;
				user.fullname = userResult.fullname;
				user.email = userResult.email;
				user.address = userResult.address;
				user.department = userResult.department;
				user.institution = userResult.institution;
				user.idnumber = userResult.idnumber;
				user.interests = userResult.interests;
				user.smallImageUrl = userResult.profileimageurlsmall;
				user.imageUrl = userResult.profileimageurl;
				// phone1 is stored as the mobile number and phone2 as the other phone; getUserList
				// maps them the same way.
				user.mobilePhone = userResult.phone1;
				user.phone = userResult.phone2;
				user.firstaccess = userResult.firstaccess;
				user.lastaccess = userResult.lastaccess;
				user.description = userResult.description;
				user.descFormat = userResult.descriptionformat;
				user.icq = userResult.icq;
				user.skype = userResult.skype;
				user.yahoo = userResult.yahoo;
				userList.add(user);
			}
		}
		return userList;
	}

	/**
	 * Array counterpart of getMemberUserList: returns null for a null or zero-length array and
	 * copies each element into a new User. Every element must be non-null.
	 */
	public static List<User> getUserList(UserResult[] result) {
		List<User> userList = null;
		if (result != null && result.length != 0) {
			userList = new ArrayList<User>();
			for (UserResult userResult : result) {

				User user = new User();
				user.userId = userResult.id;
				user.username = userResult.username;
				user.fullname = userResult.fullname;
				user.email = userResult.email;
				user.address = userResult.address;
				user.department = userResult.department;
				user.institution = userResult.institution;
				user.idnumber = userResult.idnumber;
				user.interests = userResult.interests;
				user.smallImageUrl = userResult.profileimageurlsmall;
				user.imageUrl = userResult.profileimageurl;
				user.mobilePhone = userResult.phone1;
				user.phone = userResult.phone2;
				user.firstaccess = userResult.firstaccess;
				user.lastaccess = userResult.lastaccess;
				user.description = userResult.description;
				user.descFormat = userResult.descriptionformat;
				user.icq = userResult.icq;
				user.skype = userResult.skype;
				user.yahoo = userResult.yahoo;
				userList.add(user);
			}
		}
		return userList;
	}

	/**
	 * Null entries are skipped, and the given course is attached to every chapter as is, even when
	 * it is null.
	 */
	public static List<Chapter> getChapterList(List<ChapterResult.ChapterItem> chapterItems, Course course) {
		List<Chapter> chapterList = null;
		if (chapterItems != null && chapterItems.size() != 0) {
			chapterList = new ArrayList<Chapter>();
			for (ChapterResult.ChapterItem eachContent : chapterItems) {
				if (eachContent!=null) {
					Chapter chapter = new Chapter();
					chapter.chapterId = eachContent.id;
					chapter.chapterName = eachContent.name;
					chapter.summary = eachContent.summary;
					chapter.summaryformat = eachContent.summaryformat;
					chapter.course = course;
					chapterList.add(chapter);
				}
			}
		}
		return chapterList;
	}

	/**
	 * Each module becomes an OfflineFile whose download path is the module URL and whose type icon
	 * is the module icon. Returns null for a null or empty list, and every module must be
	 * non-null.
	 */
	public static List<OfflineFile> getOfflineFileList(List<ChapterResult.ChapterItem.Module> modules, Chapter chapter,
			Course course) {
		List<OfflineFile> offlineFileList = null;
		if (modules != null && modules.size() != 0) {
			offlineFileList = new ArrayList<OfflineFile>();
			for (ChapterResult.ChapterItem.Module chapterContent : modules) {
				OfflineFile offlineFile = new OfflineFile();
				offlineFile.fileId = chapterContent.id;
				offlineFile.fileName = chapterContent.name;
				offlineFile.typeIconUrl = chapterContent.modicon;
				offlineFile.downloadPath = chapterContent.url;
				offlineFile.chapter = chapter;
				offlineFile.course = course;
				offlineFileList.add(offlineFile);
			}
		}
		return offlineFileList;
	}
}
