// Stands in for the app's servers (management server and school sites) in tests and the start command:
// the state those servers keep (sites, users, courses, forums, messages, ...), read by Gson from stubs/server/seed.json.
package stubserver;

import java.util.ArrayList;
import java.util.List;

class Seed {
	List<Site> sites;
	App app;
	List<User> users;
	List<Course> courses;
	long[][] views;
	int[][] grades, submitted;
	List<Disc> discussions;
	List<Msg> messages, deleted;
	List<Cohort> cohorts;
	List<Event> events;
	List<Link> discover;

	static class Site { int id, version; String name, url; }
	static class App { String version, file; }
	static class User {
		int id, site, rev;
		String username, password, fullname, phone, email, idnumber, department, institution, icq, yahoo, skype, address, token;
		long lastaccess;
		transient byte[] avatar;
	}
	static class Course {
		int id, site, teacher;
		int[] students;
		String shortname, fullname, summary;
		List<Material> materials;
		List<Section> sections;
	}
	static class Material { int id; String resourceName; }
	static class Section { int id; String name; List<Mod> modules; }
	static class Mod {
		int id, instance;
		String type, name, text, link, file;
		transient Course course;
	}
	static class Disc { int id, forum; String name; List<Post> posts = new ArrayList<>(); }
	static class Post { int id, user, parent; String subject, msg; long time; }
	static class Msg { int id, from, to, type, read; String subject, text; long time; }
	static class Cohort { int id, site; String name, updated; int[] members; }
	static class Event { int id, site, course, user; String name, type, module; long start, duration; }
	static class Link { String title, file; }
}
