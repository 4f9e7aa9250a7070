// Stands in for the app's servers (management server and school sites) in tests and the start command:
// one in-process HTTP server that the JVM proxy properties route every app request to; it answers from
// its own state (seeded from stubs/server/seed.json) and keeps what the app writes.
// Test API: start(), port(), stop() (the proxy properties stay on the closed port, so no later request
// leaves this machine); codeFor(phone) = last verification code issued for a phone;
// tokenFor/passwordOf/phoneOf/emailOf/userId(username); avatarOf(userId) = last uploaded avatar bytes;
// messages(from, to) (0 = any) = stored messages as maps; addMessage(from, to, type, subject, text) and
// recallMessage(id) push/recall a message as the server side; discussions(forum) = discussions with their
// posts; viewCount(userId, moduleId) = module views recorded by course_add_log.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import stubserver.Seed.*;

public class StubServer {
	static final Gson G = new GsonBuilder().disableHtmlEscaping().create();
	static final Map<String, String> PLURAL = new HashMap<>();
	static {
		String[] p = { "page", "网页", "url", "网址", "resource", "文件", "quiz", "测验", "assign", "作业", "forum", "讨论区", "videofile", "视频文件" };
		for (int i = 0; i < p.length; i += 2) PLURAL.put(p[i], p[i + 1]);
	}
	static final Map<String, Object> BAD_TOKEN = m("exception", "moodle_exception", "errorcode", "invalidtoken", "message", "Invalid token - token not found");

	final Seed s;
	final Map<Integer, Mod> mods = new HashMap<>();
	final Map<String, long[]> views = new HashMap<>();
	final Map<String, Integer> grades = new HashMap<>();
	final Set<String> submitted = new HashSet<>();
	final Map<String, String> codes = new HashMap<>();
	final SecureRandom rnd = new SecureRandom();
	int nextMsg, nextDisc, nextPost;
	HttpServer http;
	ExecutorService pool;

	StubServer(Seed seed) {
		s = seed;
		for (Course c : s.courses) for (Section sec : c.sections) for (Mod md : sec.modules) { md.course = c; mods.put(md.id, md); }
		for (long[] v : s.views) views.put(v[0] + ":" + v[1], new long[] { v[2], v[3] });
		for (int[] g : s.grades) grades.put(g[0] + ":" + g[1], g[2]);
		for (int[] g : s.submitted) submitted.add(g[0] + ":" + g[1]);
		for (Msg x : s.messages) x.id = ++nextMsg;
		for (Disc d : s.discussions) {
			nextDisc = Math.max(nextDisc, d.id);
			for (Post p : d.posts) { p.id = ++nextPost; p.subject = d.name; p.parent = p == d.posts.get(0) ? 0 : d.posts.get(0).id; }
		}
		for (User u : s.users) u.lastaccess = u.lastaccess > 0 ? u.lastaccess : 1717200000L;
	}

	public static StubServer start() throws IOException {
		Seed seed;
		try (Reader r = new InputStreamReader(Files.newInputStream(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8)) {
			seed = G.fromJson(r, Seed.class);
		}
		StubServer st = new StubServer(seed);
		st.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		st.pool = Executors.newCachedThreadPool();
		st.http.setExecutor(st.pool);
		st.http.createContext("/", st::handle);
		st.http.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(st.port()));
		System.setProperty("http.nonProxyHosts", "");
		return st;
	}

	public int port() { return http.getAddress().getPort(); }

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	// ---- test-facing accessors
	public synchronized String codeFor(String phone) { return codes.get(phone); }
	public synchronized String tokenFor(String username) { return byName(username).token; }
	public synchronized String passwordOf(String username) { return byName(username).password; }
	public synchronized String phoneOf(String username) { return byName(username).phone; }
	public synchronized String emailOf(String username) { return byName(username).email; }
	public synchronized int userId(String username) { return byName(username).id; }
	public synchronized byte[] avatarOf(int userId) { return user(userId).avatar; }
	public synchronized int viewCount(int userId, int moduleId) { long[] v = views.get(userId + ":" + moduleId); return v == null ? 0 : (int) v[0]; }

	public synchronized List<Map<String, Object>> messages(int from, int to) {
		List<Map<String, Object>> l = new ArrayList<>();
		for (Msg x : s.messages) if ((from == 0 || x.from == from) && (to == 0 || x.to == to)) { Map<String, Object> j = msgJson(x); j.put("read", x.read); l.add(j); }
		return l;
	}

	public synchronized int addMessage(int from, int to, int type, String subject, String text) {
		Msg x = new Msg();
		x.id = ++nextMsg; x.from = from; x.to = to; x.type = type; x.subject = subject; x.text = text; x.time = now();
		s.messages.add(x);
		return x.id;
	}

	public synchronized void recallMessage(int id) {
		for (Iterator<Msg> it = s.messages.iterator(); it.hasNext();) { Msg x = it.next(); if (x.id == id) { it.remove(); s.deleted.add(x); } }
	}

	// Server-side forum changes: a reply by another user to the opening post; removal of a discussion.
	public synchronized void addPost(int discussion, String user, String text) {
		Disc d = disc(discussion);
		d.posts.add(post(byName(user), d.posts.get(0).id, "回复：" + d.name, text));
	}

	public synchronized void deleteDiscussion(int id) {
		s.discussions.removeIf(d -> d.id == id);
	}

	public synchronized List<Map<String, Object>> discussions(int forum) {
		List<Map<String, Object>> l = new ArrayList<>();
		for (Disc d : s.discussions) if (d.forum == forum) {
			Map<String, Object> j = discJson(d);
			List<Object> ps = new ArrayList<>();
			for (Post p : d.posts) ps.add(postJson(site(user(p.user).site), d, p));
			j.put("posts", ps);
			l.add(j);
		}
		return l;
	}

	// ---- HTTP plumbing
	static class Bad extends RuntimeException { Bad(String m) { super(m); } }

	static class Resp {
		int code = 200; String type; byte[] body; String location;
		Resp(String type, byte[] body) { this.type = type; this.body = body; }
	}

	static class Req {
		final Map<String, String> p = new LinkedHashMap<>();
		final Map<String, byte[]> files = new HashMap<>();

		Req(HttpExchange x) throws IOException {
			form(x.getRequestURI().getRawQuery());
			byte[] b = x.getRequestBody().readAllBytes();
			String ct = x.getRequestHeaders().getFirst("Content-Type");
			if (ct != null && ct.toLowerCase().startsWith("multipart/")) {
				Matcher mt = Pattern.compile("boundary=\"?([^\";]+)").matcher(ct);
				if (mt.find()) multipart(b, "--" + mt.group(1));
			} else if (b.length > 0) form(new String(b, StandardCharsets.UTF_8));
		}

		void form(String q) {
			if (q == null || q.isEmpty()) return;
			for (String kv : q.split("&")) {
				int i = kv.indexOf('=');
				p.put(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
			}
		}

		void multipart(byte[] b, String d) {
			String t = new String(b, StandardCharsets.ISO_8859_1);
			int i = t.indexOf(d);
			while (i >= 0 && !t.startsWith("--", i + d.length())) {
				int he = t.indexOf("\r\n\r\n", i), nx = he < 0 ? -1 : t.indexOf("\r\n" + d, he);
				if (nx < 0) break;
				String h = t.substring(i, he);
				Matcher n = Pattern.compile(";\\s*name=\"([^\"]*)\"").matcher(h);
				byte[] v = Arrays.copyOfRange(b, he + 4, nx);
				if (n.find()) {
					if (h.contains("filename=")) files.put(n.group(1), v);
					else p.put(n.group(1), new String(v, StandardCharsets.UTF_8));
				}
				i = nx + 2;
			}
		}

		static String dec(String v) {
			try { return URLDecoder.decode(v, "UTF-8"); } catch (Exception e) { return v; }
		}

		String get(String k) { return p.get(k); }
		String need(String k) { String v = p.get(k); if (v == null) throw new Bad("Missing parameter: " + k); return v; }
		int i(String k, int def) {
			String v = p.get(k);
			if (v == null || v.isEmpty()) return def;
			try { return Integer.parseInt(v.trim()); } catch (NumberFormatException e) { throw new Bad("Invalid parameter: " + k); }
		}
		int i(String k) { need(k); return i(k, 0); }

		/** Values of name[0], name[1], ... (or fields of name[0][f], ...) in index order. */
		List<Map<String, String>> objs(String name) {
			TreeMap<Integer, Map<String, String>> t = new TreeMap<>();
			Pattern pt = Pattern.compile(Pattern.quote(name) + "\\[(\\d+)\\](?:\\[(\\w+)\\])?");
			for (Map.Entry<String, String> e : p.entrySet()) {
				Matcher mt = pt.matcher(e.getKey());
				if (mt.matches()) t.computeIfAbsent(Integer.valueOf(mt.group(1)), k -> new HashMap<>()).put(mt.group(2) == null ? "" : mt.group(2), e.getValue());
			}
			return new ArrayList<>(t.values());
		}
	}

	void handle(HttpExchange x) throws IOException {
		Resp r;
		try {
			URI u = x.getRequestURI();
			String host = u.getHost() != null ? u.getHost() + (u.getPort() > 0 && u.getPort() != 80 ? ":" + u.getPort() : "")
					: String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceFirst(":80$", "");
			Req q = new Req(x);
			synchronized (this) { r = route(host, u.getRawPath(), q); }
		} catch (Exception e) {
			r = text(e.toString());
			r.code = 500;
		}
		if (r.location != null) x.getResponseHeaders().set("Location", r.location);
		x.getResponseHeaders().set("Content-Type", r.type);
		x.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
		x.getResponseBody().write(r.body);
		x.close();
	}

	static Resp json(Object o) { return new Resp("application/json; charset=utf-8", G.toJson(o).getBytes(StandardCharsets.UTF_8)); }
	static Resp text(String t) { return new Resp("text/plain; charset=utf-8", t.getBytes(StandardCharsets.UTF_8)); }
	static Resp html(String title, String body) {
		return new Resp("text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
	}
	static Resp notFound() { Resp r = text("Not found"); r.code = 404; return r; }
	static Resp file(String name, byte[] b) {
		String e = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		String t = e.equals("pdf") ? "application/pdf" : e.equals("txt") ? "text/plain; charset=utf-8" : e.equals("mp4") ? "video/mp4" : e.equals("png") ? "image/png"
				: e.equals("apk") ? "application/vnd.android.package-archive" : e.startsWith("doc") ? "application/msword" : e.startsWith("ppt") ? "application/vnd.ms-powerpoint" : "application/octet-stream";
		return new Resp(t, b);
	}

	Resp route(String host, String path, Req q) throws IOException {
		String full = "http://" + host + path;
		for (Site st : s.sites) if (full.startsWith(st.url)) return site(st, full.substring(st.url.length()), q);
		if (path.startsWith("/course/")) return manage(path.substring(8).split("/"));
		if (path.startsWith("/faxian/")) return discover(path.substring(8));
		if (path.endsWith("/webservice/rest/server.php")) return json(ws(null, q));
		return notFound();
	}

	// ---- management server: site list, app version, course images, materials, class lists
	Resp manage(String[] a) throws IOException {
		switch (a[0]) {
		case "moodle": {
			List<Object> l = new ArrayList<>();
			for (Site st : s.sites) l.add(m("id", st.id, "moodlename", st.name, "moodleurl", st.url, "version", st.version));
			return json(l);
		}
		case "napp": return json(m("version", s.app.version, "file", s.app.file));
		case "apk": {
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			try (ZipOutputStream z = new ZipOutputStream(o)) {
				z.putNextEntry(new ZipEntry("assets/version.txt"));
				z.write(("version " + s.app.version).getBytes(StandardCharsets.UTF_8));
			}
			return file(a[a.length - 1], o.toByteArray());
		}
		case "image": return a.length < 2 ? notFound() : json(m(a[1], course(toInt(a[1])) == null ? "" : imageUrl(toInt(a[1]))));
		case "img": return file("x.png", png(toInt(a[a.length - 1].replace(".png", "")) * 7919));
		case "resource": {
			Course c = a.length < 2 ? null : course(toInt(a[1]));
			return json(m("image", c == null ? "" : imageUrl(c.id), "resource", c == null ? new ArrayList<>() : c.materials));
		}
		case "class": {
			List<Object> l = new ArrayList<>();
			int uid = a.length > 1 ? toInt(a[1]) : 0, sid = a.length > 2 ? toInt(a[2]) : 0;
			for (Cohort co : s.cohorts) if (co.site == sid && has(co.members, uid))
				for (int id : co.members) l.add(m("studentid", id, "name", user(id).fullname, "classname", co.name, "updated_at", co.updated));
			return json(l);
		}
		}
		return notFound();
	}

	static String imageUrl(int id) { return "http://courses.example/course/img/" + id + ".png"; }

	Resp discover(String p) {
		if (p.isEmpty() || p.equals("index.html")) {
			StringBuilder b = new StringBuilder("<ul>");
			for (Link l : s.discover) b.append("<li><a href=\"http://www.openlearn.example/faxian/files/").append(l.file).append("\">").append(l.title).append("</a></li>");
			return html("发现", b.append("</ul>").toString());
		}
		for (Link l : s.discover) if (p.equals("files/" + l.file)) return file(l.file, content(l.file, l.title));
		return notFound();
	}

	// ---- school sites
	Resp site(Site st, String p, Req q) {
		if (p.endsWith("login/token.php")) return json(token(st, q));
		if (p.endsWith("login/get_verification.php")) {
			String ph = q.get("phone");
			return json(byPhone(st, ph) == null ? m("message", "该手机号未注册") : issue(ph));
		}
		if (p.endsWith("change_password.php")) {
			User u = byPhone(st, q.get("phone"));
			String pw = q.get("password");
			if (u == null) return json(m("status", "0", "msg", "该手机号未注册"));
			if (pw == null || pw.isEmpty()) return json(m("status", "0", "msg", "密码不能为空"));
			u.password = pw;
			return json(m("status", "1", "msg", "密码修改成功"));
		}
		if (p.endsWith("webservice/upload.php")) {
			User u = byToken(q.get("token"));
			byte[] f = q.files.get("repo_upload_file");
			if (u == null || u.site != st.id) return json(m("result", false, "error", "Invalid token - token not found", "errorcode", "invalidtoken"));
			if (f == null || f.length == 0) return json(m("result", false, "error", "没有上传文件"));
			u.avatar = f;
			u.rev++;
			return json(m("result", true, "data", m("profileimageurlsmall", pic(st, u, "f2"), "profileimageurl", pic(st, u, "f1"))));
		}
		// Replies are always JSON here, whatever moodlewsrestformat says, whereas Moodle's REST
		// server answers in XML unless that parameter is json.
		if (p.equals("webservice/rest/server.php")) return json(ws(st, q));
		String[] a = p.split("/");
		if (p.startsWith("userfile.php/") && a.length > 1) {
			User u = user(toInt(a[1]));
			return u == null || u.site != st.id ? notFound() : file("x.png", u.avatar != null ? u.avatar : png(u.id * 2654435761L));
		}
		if (p.contains("pluginfile.php/")) {
			int i = Arrays.asList(a).indexOf("pluginfile.php");
			Mod md = i + 1 < a.length ? mods.get(toInt(a[i + 1])) : null;
			User u = byToken(q.get("token"));
			if (md == null || md.file == null || md.course.site != st.id || !p.endsWith("/" + md.file)) return notFound();
			if (u == null || u.site != st.id || !enrolled(u, md.course)) { Resp r = json(BAD_TOKEN); r.code = 403; return r; }
			// Moodle serves the stored file here; this returns bytes built by content() from the
			// file name and module name, so the body and size depend only on those two strings.
			return file(md.file, content(md.file, md.name));
		}
		if (p.startsWith("mod/") && p.endsWith("/view.php")) {
			Mod md = mods.get(q.i("id", 0));
			if (md == null || md.course.site != st.id) return notFound();
			if (md.link != null) { Resp r = html(md.name, ""); r.code = 303; r.location = md.link; return r; }
			return html(md.name, md.text != null ? md.text : "<p>" + PLURAL.get(md.type) + "：" + md.name + "</p>");
		}
		// Any theme/ path, module icons included, gets a generated 8x8 single-colour PNG coloured
		// from the path's hash code rather than a theme image as in Moodle.
		if (p.startsWith("theme/")) return file("x.png", png(p.hashCode()));
		return notFound();
	}

	Object token(Site st, Req q) {
		String svc = q.get("service");
		if (!"founder_mobile_app".equals(svc) && !"moodle_mobile_app".equals(svc))
			return m("error", "Web service is not available (it doesn't exist or might be disabled)", "errorcode", "servicenotavailable");
		User u;
		if (q.get("username") == null && q.get("phone") != null) {
			u = byPhone(st, q.get("phone"));
			if (u == null) return m("error", "该手机号未绑定账号", "errorcode", "invalidlogin");
		} else {
			u = byName(q.get("username"));
			if (u == null || u.site != st.id || !u.password.equals(q.get("password"))) return m("error", "无效登录，请重试", "errorcode", "invalidlogin");
		}
		if (u.token == null) u.token = String.format("%032x", new java.math.BigInteger(128, rnd));
		u.lastaccess = now();
		return m("token", u.token);
	}

	Map<String, Object> issue(String phone) {
		String c = String.format("%06d", rnd.nextInt(1000000));
		codes.put(phone, c);
		return m("code", c, "message", "验证码已发送");
	}

	// ---- webservice/rest/server.php
	Object ws(Site st, Req q) {
		User me = byToken(q.get("wstoken"));
		if (me == null || (st != null && me.site != st.id)) return BAD_TOKEN;
		String f = String.valueOf(q.get("wsfunction"));
		// a version-2 site serves its functions under the local_founder_ names only, a version-1 site under the others
		if (st != null && f.startsWith("local_founder_") != (st.version == 2))
			return m("exception", "webservice_access_exception", "errorcode", "accessexception", "message", "Access control exception");
		if (st == null) st = site(me.site);
		f = f.startsWith("local_founder_") ? f.substring(14) : f.startsWith("local_") ? f.substring(6) : f;
		try {
			return call(f, st, me, q);
		} catch (Bad e) {
			return m("exception", "invalid_parameter_exception", "errorcode", "invalidparameter", "message", "Invalid parameter value detected", "debuginfo", e.getMessage());
		}
	}

	Object call(String f, Site st, User me, Req q) {
		switch (f) {
		case "moodle_webservice_get_siteinfo":
			// firstname is fullname without its first character and lastname is that character,
			// and lang, release and the download and upload flags are fixed values; Moodle returns
			// the user's stored names and the site's own settings.
			return m("sitename", st.name, "username", me.username, "firstname", me.fullname.substring(1), "lastname", me.fullname.substring(0, 1), "fullname", me.fullname,
					"lang", "zh_cn", "userid", me.id, "siteurl", st.url.replaceFirst("/$", ""), "userpictureurl", pic(st, me, "f1"), "downloadfiles", 1, "uploadfiles", 1, "release", "2.9");
		case "core_user_get_users_by_id": {
			List<Object> l = new ArrayList<>();
			for (Map<String, String> o : q.objs("userids")) { User u = user(toInt(o.get(""))); if (u != null && u.site == st.id) l.add(userJson(st, u)); }
			return l;
		}
		case "core_user_update_users": {
			List<Map<String, String>> us = q.objs("users");
			if (us.isEmpty()) throw new Bad("users");
			for (Map<String, String> o : us) {
				if (toInt(o.get("id")) != me.id) return m("result", "false", "message", "无权修改其他用户的信息");
				String ph = o.get("phone2"), em = o.get("email");
				if (ph != null) { User other = byPhone(st, ph); if (other != null && other != me) return m("result", "false", "message", "该手机号已被其他账号绑定"); }
				if (em != null && !em.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return m("result", "false", "message", "邮箱格式不正确");
			}
			for (Map<String, String> o : us) {
				if (o.containsKey("phone2")) me.phone = o.get("phone2");
				if (o.containsKey("email")) me.email = o.get("email");
			}
			return m("result", "true", "message", "修改成功");
		}
		case "get_verification_code": {
			String ph = q.need("phone");
			User other = byPhone(st, ph);
			return other != null && other != me ? m("message", "该手机号已被其他账号绑定") : issue(ph);
		}
		case "moodle_enrol_get_users_courses": {
			List<Object> l = new ArrayList<>();
			for (Course c : s.courses) if (enrolled(me, c))
				l.add(m("id", c.id, "shortname", c.shortname, "fullname", c.fullname, "enrolledusercount", c.students.length + 1, "idnumber", c.shortname, "visible", 1,
						"summary", c.summary, "summaryformat", 1, "format", "topics", "teachers", user(c.teacher).fullname, "progress", progress(me, c), "grade", fmt(total(me, c))));
			return l;
		}
		case "core_course_get_contents": {
			Course c = enrolledCourse(me, q.i("courseid"));
			if (c == null) return noAccess();
			String only = null;
			for (Map<String, String> o : q.objs("options")) if ("modname".equals(o.get("name"))) only = o.get("value");
			List<Object> l = new ArrayList<>();
			for (Section sec : c.sections) {
				List<Object> ms = new ArrayList<>();
				for (Mod md : sec.modules) if (only == null || only.equals(md.type)) ms.add(modJson(st, me, md));
				l.add(m("id", sec.id, "name", sec.name, "visible", 1, "summary", "", "summaryformat", 1, "modules", ms));
			}
			return l;
		}
		case "moodle_user_get_users_by_courseid": {
			Course c = enrolledCourse(me, q.i("courseid"));
			if (c == null) return noAccess();
			int from = 0, num = Integer.MAX_VALUE;
			for (Map<String, String> o : q.objs("options")) {
				if ("limitfrom".equals(o.get("name"))) from = toInt(o.get("value"));
				if ("limitnumber".equals(o.get("name"))) num = toInt(o.get("value"));
			}
			List<Object> l = new ArrayList<>();
			List<Integer> ids = new ArrayList<>();
			ids.add(c.teacher);
			for (int id : c.students) ids.add(id);
			for (int i = from; i < ids.size() && l.size() < num; i++) l.add(userJson(st, user(ids.get(i))));
			return l;
		}
		case "gradereport_user_get_grades_table": {
			Course c = enrolledCourse(me, q.i("courseid"));
			if (c == null) return noAccess();
			List<Object> td = new ArrayList<>();
			for (Section sec : c.sections) for (Mod md : sec.modules) if (graded(md)) {
				Integer g = grades.get(me.id + ":" + md.id);
				td.add(m("itemname", md.name, "modname", md.name, "grade", g == null ? "-" : fmt(g), "grademin", "0.00", "grademax", "100.00", "range", "0–100",
						"percentage", g == null ? "-" : fmt(g), "rawgrade", g == null ? "" : String.valueOf(g), "feedback", ""));
			}
			// The course total is the plain mean from total(), whereas Moodle computes it by the
			// course's gradebook aggregation setting.
			Double t = total(me, c);
			Map<String, Object> fg = m("modname", "课程总分", "grade", fmt(t), "grademin", "0.00", "grademax", "100.00", "range", "0–100", "percentage", fmt(t), "feedback", "");
			return m("data", Collections.singletonList(m("courseid", c.id, "cousename", c.fullname, "userid", me.id, "userfullname", me.fullname, "maxdepth", 2,
					"progress", progress(me, c), "finalgrade", fg, "tabledata", td)), "warnings", new ArrayList<>());
		}
		case "gradereport_overview_view_grade_report": {
			List<Object> l = new ArrayList<>();
			for (Course c : s.courses) if (enrolled(me, c)) {
				Map<String, Object> j = m("userid", me.id, "courseid", c.id, "fullname", c.fullname);
				if (total(me, c) != null) j.put("finalgrade", Math.round(total(me, c) * 100) / 100.0);
				l.add(j);
			}
			return l;
		}
		case "get_report_by_course_id": {
			Course c = enrolledCourse(me, q.i("courseid"));
			if (c == null) return noAccess();
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			df.setTimeZone(TimeZone.getTimeZone("GMT+8"));
			List<Object> l = new ArrayList<>();
			for (Section sec : c.sections) {
				List<Object> d = new ArrayList<>();
				for (Mod md : sec.modules) {
					long[] v = views.get(me.id + ":" + md.id);
					Integer g = grades.get(me.id + ":" + md.id);
					d.add(m("text", md.name, "numviews", v == null ? "-" : String.valueOf(v[0]), "blog", PLURAL.get(md.type), "lastaccess", v == null ? "-" : df.format(new Date(v[1] * 1000)),
							"numreplies", "forum".equals(md.type) ? discs(md.instance).size() : 0, "grade", g == null ? "-" : fmt(g)));
				}
				l.add(m("text", sec.name, "data", d));
			}
			return l;
		}
		case "course_add_log": {
			Mod md = mods.get(q.i("contentid"));
			if (md == null || md.course.id != q.i("courseid") || !enrolled(me, md.course)) return m("result", "false", "message", "模块不存在");
			long[] v = views.computeIfAbsent(me.id + ":" + md.id, k -> new long[2]);
			v[0]++;
			v[1] = now();
			return m("result", "true");
		}
		case "core_cohort_get_cohort_members": {
			List<Object> l = new ArrayList<>();
			Set<Integer> want = new HashSet<>();
			for (Map<String, String> o : q.objs("userids")) want.add(toInt(o.get("")));
			for (Map<String, String> o : q.objs("cohortids")) want.add(-toInt(o.get("")));
			for (Cohort co : s.cohorts) {
				boolean hit = co.site == st.id && want.contains(-co.id);
				for (int id : co.members) hit |= co.site == st.id && want.contains(id);
				if (!hit) continue;
				List<Object> ul = new ArrayList<>();
				List<Integer> ids = new ArrayList<>();
				for (int id : co.members) {
					User u = user(id);
					ids.add(id);
					ul.add(m("id", id, "name", u.fullname, "profileimageurl", pic(st, u, "f1"), "profileimageurlsmall", pic(st, u, "f2"), "lastaccess", u.lastaccess));
				}
				l.add(m("cohortid", co.id, "name", co.name, "userids", ids, "userlist", ul));
			}
			return l;
		}
		case "core_calendar_get_calendar_events": {
			long from = q.i("options[timestart]", 0), to = q.i("options[timeend]", 0);
			List<Object> l = new ArrayList<>();
			for (Event e : s.events) {
				boolean mine = e.site == st.id && (e.course == 0 ? e.user == 0 || e.user == me.id : enrolled(me, course(e.course)));
				if (!mine || (from > 0 && e.start + e.duration < from) || (to > 0 && e.start > to)) continue;
				l.add(m("id", e.id, "name", e.name, "description", "", "format", 1, "courseid", e.course, "groupid", 0, "userid", e.user, "repeatid", 0, "modulename", e.module,
						"instance", 0, "eventtype", e.type, "timestart", e.start, "timeduration", e.duration, "visible", 1, "uuid", "", "sequence", 1, "timemodified", e.start));
			}
			return m("events", l, "warnings", new ArrayList<>());
		}
		case "core_message_get_messages": {
			int to = q.i("useridto", me.id), from = q.i("useridfrom", 0), type = q.i("founder_type", 0);
			if (to != me.id && from != me.id) return m("exception", "moodle_exception", "errorcode", "accessdenied", "message", "您无权查看其他用户的消息");
			String rd = q.get("read");
			Boolean read = rd == null || rd.isEmpty() ? null : rd.equals("1") || rd.equalsIgnoreCase("true");
			boolean newest = !"0".equals(q.get("newestfirst"));
			int lf = q.i("limitfrom", 0), ln = q.i("limitnum", 0);
			List<Msg> ms = new ArrayList<>();
			for (Msg x : s.messages)
				if ((to == 0 || x.to == to) && (from == 0 || x.from == from) && x.type == type && (read == null || read == (x.read == 1)) && user(x.to) != null && user(x.to).site == st.id) ms.add(x);
			ms.sort((a, b) -> newest ? Long.compare(b.time, a.time) : Long.compare(a.time, b.time));
			List<Object> l = new ArrayList<>();
			// unread messages are handed out once: those the recipient fetches as unread count as read from then on
			for (int i = lf; i < ms.size() && (ln <= 0 || l.size() < ln); i++) { l.add(msgJson(ms.get(i))); if (Boolean.FALSE.equals(read) && ms.get(i).to == me.id) ms.get(i).read = 1; }
			List<Object> del = new ArrayList<>();
			for (Msg x : s.deleted) if ((to == 0 || x.to == to) && (from == 0 || x.from == from) && x.type == type) del.add(m("useridfrom", x.from, "timecreated", x.time));
			return m("messages", l, "warnings", new ArrayList<>(), "delinfo", del);
		}
		case "core_message_send_instant_messages": {
			List<Object> l = new ArrayList<>();
			List<Map<String, String>> ms = q.objs("messages");
			if (ms.isEmpty()) throw new Bad("messages");
			for (Map<String, String> o : ms) {
				User to = user(toInt(o.get("touserid")));
				String text = o.get("text"), cid = o.get("clientmsgid");
				if (to == null || to.site != st.id || to == me || text == null || text.isEmpty()) {
					l.add(m("msgid", -1, "clientmsgid", cid, "errormessage", to == null || to.site != st.id ? "用户不存在" : "无法发送该消息"));
					continue;
				}
				l.add(m("msgid", addMessage(me.id, to.id, 0, "来自" + me.fullname + "的新消息", text), "clientmsgid", cid));
			}
			return l;
		}
		case "core_message_get_contacts": {
			Set<Integer> ids = new TreeSet<>();
			for (Msg x : s.messages) if (x.type == 0 && (x.to == me.id || x.from == me.id)) ids.add(x.to == me.id ? x.from : x.to);
			List<Object> l = new ArrayList<>();
			for (int id : ids) {
				int n = 0;
				for (Msg x : s.messages) if (x.from == id && x.to == me.id && x.read == 0 && x.type == 0) n++;
				User u = user(id);
				l.add(m("id", id, "fullname", u.fullname, "profileimageurl", pic(st, u, "f1"), "profileimageurlsmall", pic(st, u, "f2"), "unread", n));
			}
			return m("online", new ArrayList<>(), "offline", l, "strangers", new ArrayList<>());
		}
		case "core_sel_instant_messages": {
			String rd = q.get("read");
			int[] n = new int[4];
			Set<Integer> types = new HashSet<>();
			for (Map<String, String> o : q.objs("messages")) types.add(toInt(o.get("founder_type")));
			for (Msg x : s.messages)
				if (x.to == me.id && x.type >= 0 && x.type < 4 && types.contains(x.type) && (rd == null || rd.isEmpty() || ("1".equals(rd) ? 1 : 0) == x.read)) n[x.type]++;
			return m("id", me.id, "sum", n[0] + n[1] + n[2] + n[3], "message", "" + n[0], "teaching", "" + n[1], "homeworkremind", "" + n[2], "calss", "" + n[3]);
		}
		case "mod_forum_get_forum_discussions": {
			List<Object> l = new ArrayList<>();
			List<Map<String, String>> fs = q.objs("forumids");
			if (fs.isEmpty()) throw new Bad("forumids");
			for (Map<String, String> o : fs) {
				Mod fm = forum(toInt(o.get("")));
				if (fm == null || fm.course.site != st.id || !enrolled(me, fm.course)) return noAccess();
				List<Disc> ds = discs(fm.instance);
				ds.sort((a, b) -> Long.compare(last(b).time, last(a).time));
				for (Disc d : ds) l.add(discJson(d));
			}
			return l;
		}
		case "mod_forum_get_forum_discussion_posts": {
			Disc d = disc(q.i("discussionid"));
			if (d == null || !canSee(me, d)) return noAccess();
			List<Object> ps = new ArrayList<>();
			for (Post p : d.posts.subList(1, d.posts.size())) ps.add(postJson(st, d, p));
			return m("description", postJson(st, d, d.posts.get(0)), "posts", ps, "warnings", new ArrayList<>());
		}
		case "mod_forum_add_forum_discussion": {
			Mod fm = forum(q.i("forum"));
			String sub = q.get("subject"), msg = q.get("message");
			if (fm == null || fm.course.site != st.id || !enrolled(me, fm.course)) return noAccess();
			if (sub == null || sub.trim().isEmpty() || msg == null || msg.trim().isEmpty()) return m("result", "false", "message", "标题和内容不能为空");
			Disc d = new Disc();
			d.id = ++nextDisc; d.forum = fm.instance; d.name = sub;
			d.posts.add(post(me, 0, sub, msg));
			s.discussions.add(d);
			return m("result", "true", "message", "话题发布成功", "discussionid", d.id);
		}
		case "mod_forum_add_forum_discussion_posts": {
			Disc d = disc(q.i("discussion"));
			String msg = q.get("message"), sub = q.get("subject");
			if (d == null || !canSee(me, d)) return noAccess();
			if (msg == null || msg.trim().isEmpty()) return m("result", "false", "message", "回复内容不能为空");
			int parent = d.posts.get(0).id;
			for (Post p : d.posts) if (p.id == q.i("parent", 0)) parent = p.id;
			Post p = post(me, parent, sub == null || sub.isEmpty() ? "回复：" + d.name : sub, msg);
			d.posts.add(p);
			return m("result", "true", "message", "回复成功", "postid", p.id);
		}
		}
		return m("exception", "dml_missing_record_exception", "errorcode", "invalidrecord", "message", "Can't find data record in database table external_functions.");
	}

	static Map<String, Object> noAccess() {
		return m("exception", "require_login_exception", "errorcode", "requireloginerror", "message", "课程或活动无法访问。");
	}

	// ---- JSON shapes
	Map<String, Object> userJson(Site st, User u) {
		// As in get_siteinfo, the names are split from fullname; phone1, interests and description
		// are always empty and firstaccess is one fixed value for every user, where Moodle returns
		// stored profile data.
		return m("id", u.id, "username", u.username, "firstname", u.fullname.substring(1), "lastname", u.fullname.substring(0, 1), "fullname", u.fullname,
				"email", nz(u.email), "address", nz(u.address), "phone1", "", "phone2", nz(u.phone), "icq", nz(u.icq), "skype", nz(u.skype), "yahoo", nz(u.yahoo),
				"department", nz(u.department), "institution", nz(u.institution), "idnumber", nz(u.idnumber), "interests", "", "firstaccess", 1693526400, "lastaccess", u.lastaccess,
				"description", "", "descriptionformat", 1, "profileimageurlsmall", pic(st, u, "f2"), "profileimageurl", pic(st, u, "f1"));
	}

	Map<String, Object> modJson(Site st, User me, Mod md) {
		Map<String, Object> j = m("id", md.id, "url", st.url + "mod/" + md.type + "/view.php?id=" + md.id, "name", md.name, "instance", md.instance > 0 ? md.instance : md.id,
				"visible", 1, "modicon", st.url + "theme/image.php/clean/" + md.type + "/1/icon", "modname", md.type, "modplural", PLURAL.get(md.type), "indent", 0);
		long[] v = views.get(me.id + ":" + md.id);
		j.put("viewtime", v == null ? 0 : v[1]);
		if ("forum".equals(md.type)) j.put("numreplies", String.valueOf(discs(md.instance).size()));
		if (graded(md)) { Integer g = grades.get(me.id + ":" + md.id); j.put("grade", g == null ? "-" : fmt(g)); }
		if ("assign".equals(md.type)) j.put("assiginstatus", grades.containsKey(me.id + ":" + md.id) ? "2" : submitted.contains(me.id + ":" + md.id) ? "1" : "0");
		if (md.file != null) {
			User t = user(md.course.teacher);
			// filesize is the length of the bytes content() generates and both timestamps are one
			// fixed value, not the stored file's data as in Moodle.
			j.put("contents", Collections.singletonList(m("type", "file", "filename", md.file, "filepath", "/", "filesize", content(md.file, md.name).length,
					"fileurl", st.url + "webservice/pluginfile.php/" + md.id + "/mod_" + md.type + "/content/1/" + md.file + "?forcedownload=1",
					"timecreated", 1717200000, "timemodified", 1717200000, "sortorder", 1, "userid", t.id, "author", t.fullname, "license", "allrightsreserved")));
		}
		return j;
	}

	Map<String, Object> msgJson(Msg x) {
		return m("id", x.id, "useridfrom", x.from, "useridto", x.to, "subject", x.subject, "text", x.text, "fullmessage", x.text, "fullmessageformat", 1, "fullmessagehtml", x.text,
				"smallmessage", x.text, "notification", x.type > 0 ? 1 : 0, "timecreated", x.time, "timeread", 0, "usertofullname", name(x.to), "userfromfullname", name(x.from),
				"founder_type", x.type);
	}

	Map<String, Object> discJson(Disc d) {
		Post f = d.posts.get(0), l = last(d);
		return m("id", d.id, "name", d.name, "forum", d.forum, "discussion", d.id, "userid", f.user, "groupid", -1, "timemodified", l.time, "usermodified", l.user,
				"created", f.time, "subject", d.name, "message", f.msg, "numreplies", d.posts.size() - 1, "firstuserfullname", name(f.user), "userfullname", name(f.user),
				"userpictureurl", pic(site(user(f.user).site), user(f.user), "f1"));
	}

	Map<String, Object> postJson(Site st, Disc d, Post p) {
		return m("id", p.id, "discussion", d.id, "parent", p.parent, "userid", p.user, "created", p.time, "modified", p.time, "subject", p.subject, "message", p.msg,
				"userfullname", name(p.user), "userpictureurl", pic(st, user(p.user), "f1"));
	}

	// ---- lookups and small helpers
	User byName(String n) { for (User u : s.users) if (u.username.equals(n)) return u; return null; }
	User byToken(String t) { for (User u : s.users) if (t != null && t.equals(u.token)) return u; return null; }
	User byPhone(Site st, String ph) { for (User u : s.users) if (ph != null && !ph.isEmpty() && u.site == st.id && ph.equals(u.phone)) return u; return null; }
	User user(int id) { for (User u : s.users) if (u.id == id) return u; return null; }
	Site site(int id) { for (Site st : s.sites) if (st.id == id) return st; return null; }
	Course course(int id) { for (Course c : s.courses) if (c.id == id) return c; return null; }
	Course enrolledCourse(User me, int id) { Course c = course(id); return c != null && c.site == me.site && enrolled(me, c) ? c : null; }
	Disc disc(int id) { for (Disc d : s.discussions) if (d.id == id) return d; return null; }
	Mod forum(int inst) { for (Mod md : mods.values()) if ("forum".equals(md.type) && md.instance == inst) return md; return null; }
	boolean canSee(User me, Disc d) { Mod fm = forum(d.forum); return fm != null && fm.course.site == me.site && enrolled(me, fm.course); }
	static boolean enrolled(User u, Course c) { return c != null && (c.teacher == u.id || has(c.students, u.id)); }
	static boolean has(int[] a, int v) { for (int x : a) if (x == v) return true; return false; }
	static boolean graded(Mod md) { return "quiz".equals(md.type) || "assign".equals(md.type); }
	static Post last(Disc d) { return d.posts.get(d.posts.size() - 1); }
	String name(int id) { User u = user(id); return u == null ? "" : u.fullname; }
	static String nz(String v) { return v == null ? "" : v; }
	static long now() { return System.currentTimeMillis() / 1000L; }
	static int toInt(String v) { try { return Integer.parseInt(v.trim()); } catch (Exception e) { return 0; } }
	static String fmt(Number n) { return n == null ? "-" : String.format(Locale.ROOT, "%.2f", n.doubleValue()); }
	static String pic(Site st, User u, String f) { return st.url + "userfile.php/" + u.id + "/user/icon/" + f + "?rev=" + u.rev; }

	List<Disc> discs(int forum) { List<Disc> l = new ArrayList<>(); for (Disc d : s.discussions) if (d.forum == forum) l.add(d); return l; }

	Post post(User me, int parent, String sub, String msg) {
		Post p = new Post();
		p.id = ++nextPost; p.user = me.id; p.parent = parent; p.subject = sub; p.msg = msg; p.time = now();
		return p;
	}

	String progress(User me, Course c) {
		int all = 0, seen = 0;
		for (Section sec : c.sections) for (Mod md : sec.modules) { all++; if (views.containsKey(me.id + ":" + md.id)) seen++; }
		return String.valueOf(all == 0 ? 0 : seen * 100 / all);
	}

	/** Mean of the user's graded items of the course (out of 100), null when nothing is graded. */
	Double total(User me, Course c) {
		int n = 0; double sum = 0;
		for (Section sec : c.sections) for (Mod md : sec.modules) { Integer g = grades.get(me.id + ":" + md.id); if (g != null && graded(md)) { n++; sum += g; } }
		return n == 0 ? null : sum / n;
	}

	static Map<String, Object> m(Object... kv) {
		Map<String, Object> r = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
		return r;
	}

	static byte[] content(String file, String title) {
		String t = "示例文件 " + file + "：" + title + "\n";
		if (file.endsWith(".pdf")) t = "%PDF-1.4\n% " + t + "%%EOF\n";
		else if (file.endsWith(".mp4")) t = "\0\0\0\u0018ftypmp42" + t;
		return t.getBytes(StandardCharsets.UTF_8);
	}

	/** A 8x8 single-colour PNG. */
	static byte[] png(long seed) {
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream(), o = new ByteArrayOutputStream();
			for (int y = 0; y < 8; y++) {
				raw.write(0);
				for (int x = 0; x < 8; x++) { raw.write((int) (seed >> 16)); raw.write((int) (seed >> 8)); raw.write((int) seed); }
			}
			ByteArrayOutputStream z = new ByteArrayOutputStream();
			try (DeflaterOutputStream d = new DeflaterOutputStream(z)) { d.write(raw.toByteArray()); }
			o.write(new byte[] { (byte) 137, 80, 78, 71, 13, 10, 26, 10 });
			chunk(o, "IHDR", new byte[] { 0, 0, 0, 8, 0, 0, 0, 8, 8, 2, 0, 0, 0 });
			chunk(o, "IDAT", z.toByteArray());
			chunk(o, "IEND", new byte[0]);
			return o.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	static void chunk(ByteArrayOutputStream o, String type, byte[] data) throws IOException {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 c = new CRC32();
		c.update(t);
		c.update(data);
		int4(o, data.length);
		o.write(t);
		o.write(data);
		int4(o, c.getValue());
	}

	static void int4(ByteArrayOutputStream o, long v) {
		for (int i = 3; i >= 0; i--) o.write((int) (v >> (8 * i)));
	}
}
