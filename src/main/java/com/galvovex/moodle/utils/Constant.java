/*
 * Holds app-wide settings: the server base address, endpoint URLs derived from it, preference key
 * names and a list of entity classes. The endpoint URLs are static fields computed from
 * DEFAULT_URL when the class loads. Changing the server therefore means calling resetUrl, which
 * rewrites them from a new base according to MoodleApplication.version. log prints the current
 * values for tracing.
 */
package com.galvovex.moodle.utils;

import android.util.Log;

import com.galvovex.moodle.MoodleApplication;
import com.galvovex.moodle.beans.StudentBean;
import com.galvovex.moodle.entities.AllGrade;
import com.galvovex.moodle.entities.Chapter;
import com.galvovex.moodle.entities.Content;
import com.galvovex.moodle.entities.Course;
import com.galvovex.moodle.entities.CourseItem;
import com.galvovex.moodle.entities.CourseUserMapping;
import com.galvovex.moodle.entities.Grade;
import com.galvovex.moodle.entities.GradeItem;
import com.galvovex.moodle.entities.Material;
import com.galvovex.moodle.entities.MerNumber;
import com.galvovex.moodle.entities.MessageResult;
import com.galvovex.moodle.entities.OfflineFile;
import com.galvovex.moodle.entities.ReplyDescription;
import com.galvovex.moodle.entities.ReplyPosts;
import com.galvovex.moodle.entities.TalkList;
import com.galvovex.moodle.entities.User;

public class Constant {

	public static final String DEFAULT_DIR = "moodle";

	/**
	 * 请求域名
	 */
	public static String DEFAULT_URL = "http://203.0.113.5:8962/";

	/**
	 * 域名的后缀
	 */
	public static String LOGIN_URL = DEFAULT_URL + "local/founder/login/token.php";

	/**
	 * Like LOGIN_URL, these are fixed at class load from the starting DEFAULT_URL. Assigning
	 * DEFAULT_URL later does not update them; only resetUrl does.
	 */
	public static String UPLOAD_URL = DEFAULT_URL + "local/founder/webservice/upload.php";

	public static String SITE_INFO_URL = DEFAULT_URL + "webservice/rest/server.php";

	/**
	 * This and WEICHAT are absolute and not derived from DEFAULT_URL, so resetUrl never changes
	 * them.
	 */
	public static String MESSAGE_NUMBER_INFO ="http://203.0.113.243:82/webservice/rest/server.php";

	public static final String BASEURL = "http://manage.example";

	public static String PASSWORD_URL = DEFAULT_URL + "local/founder/change_password.php";

	public static String CODE = DEFAULT_URL + "local/founder/login/get_verification.php";
	
	public static final String UPGRADE ="student/phone";
	public  static String WEICHAT="http://203.0.113.179/WeiXinSend/send?touser=";
	public static final String MOODLE_URL="http://manage.example/course/moodle";
	public static final String MOODLE_ADD_URL="";

	public static final String SHARE_PREF_NAME = "moodle";

	public static final String USERNAME = "userName";
	public static final String USERID = "userId";
	public static final String URLMOODLE="urlmoodle";
	public static final String URLVERSION="urlversion";
	public static final String PASSWORD = "password";
	public static final String POSITION = "position";
	/**
	 * Mutable site id, replaced by resetUrl together with DEFAULT_URL.
	 */
	public static  String ID = "1";
	public static final String MOODLEID="moodleid";
	/**
	 * Path prefix inserted between the base URL and the endpoint path when resetUrl runs for
	 * version 2.
	 */
	public static final String NEWPREADD="local/founder/";
	
	public static final String PREFIX = "local_founder_";
	public static  String MOODLE_NAME="示例学校Moodle平台";
	/**
	 * Eighteen entity and bean classes collected in one array.
	 */
	public static Class[] dbClass = { User.class, Course.class, AllGrade.class, Chapter.class, Content.class,
			CourseItem.class, CourseUserMapping.class, Grade.class, GradeItem.class, Material.class, MerNumber.class,
			com.galvovex.moodle.entities.Module.class, OfflineFile.class, MessageResult.class, TalkList.class,
			ReplyDescription.class, ReplyPosts.class, StudentBean.class };
	/**
	 * Paths are appended directly, so url should end with a slash. Version 1 puts endpoints at the
	 * site root and version 2 under the NEWPREADD prefix, while SITE_INFO_URL is the same for
	 * both. Any other version changes only DEFAULT_URL and ID and keeps the old endpoints.
	 */
	public static void resetUrl(String url,String moodleid){
		// Logging both before and after the switch records the old and the new endpoint values.
		log("reset start");
		DEFAULT_URL=url;
		ID=moodleid;
		switch (MoodleApplication.version) {
		case 1:
			LOGIN_URL = url + "login/token.php";
			UPLOAD_URL = url + "webservice/upload.php";
			SITE_INFO_URL = url + "webservice/rest/server.php";
		    PASSWORD_URL = url + "local/change_password.php";
		    CODE = url + "login/get_verification.php";
			break;
		case 2:
			LOGIN_URL = url + NEWPREADD+ "login/token.php";
			UPLOAD_URL = url + NEWPREADD+"webservice/upload.php";
			SITE_INFO_URL = url + "webservice/rest/server.php";
		    PASSWORD_URL = url + NEWPREADD+"change_password.php";
		    CODE = url + NEWPREADD+"login/get_verification.php";
			break;
		default:
			break;
		}
		log("reset end");
	}
	/**
	 * Writes the message, then the current base, login, site-info and version values, to the
	 * Android info log under one tag.
	 */
	public static void log(String content){
		Log.i("aaa", content);
		Log.i("aaa", "DEFAULT_URL="+DEFAULT_URL);
		Log.i("aaa", "LOGIN_URL="+LOGIN_URL);
		Log.i("aaa", "SITE_INFO_URL="+SITE_INFO_URL);
		Log.i("aaa", "UPGRADE="+UPGRADE);
		Log.i("aaa", "MOODLE_URL="+MOODLE_URL);
		Log.i("aaa", "VERSION="+WsfunctionUrlHelper.VERSION);
	}
}
