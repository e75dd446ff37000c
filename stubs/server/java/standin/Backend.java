// Stand-in for the vendor's HTTP backend (tablet-*-page.aspx): in-memory, for tests and the local start.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.ToIntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.Store.Shop;
import standin.Store.Staff;

public class Backend {
	interface Page {
		String answer(String code, Form form, String base);
	}

	/** The codes of one area of the app, each in its own file beside Backend, on the pages their callers post to. */
	interface Area {
		/** The reply to a code posted to the page at path, or null when the code is not this area's. */
		String answer(String path, String code, Form form, String base);
	}

	static class Refusal extends RuntimeException {
		Refusal(String reply) {
			super(reply);
		}
	}

	private static final Pattern INN_XML = Pattern.compile("/files/inn([^/]+)\\.xml");
	private static final Pattern MEMBER_XML = Pattern.compile("/files/huiyuan([^/]+)\\.xml");
	private static final Pattern PHOTO = Pattern.compile("/files/photos/([^/]+)/food(\\d+)\\.jpg");
	private static final Pattern APK = Pattern.compile("/files/SwyPhoneNetMe[^/]*\\.apk");
	private static final String TEXT = "text/plain; charset=UTF-8";

	private final Store store = new Store();
	private final Map<String, Page> pages = new HashMap<>();
	private final List<Area> areas = new ArrayList<>();
	final Push push;
	private final HttpServer server;
	private final ExecutorService executor;

	private Backend(int port) throws IOException {
		pages.put("/tablet-welcome-page.aspx", this::welcome);
		pages.put("/tablet-senddx-page.aspx", this::senddx);
		pages.put("/tablet-register-user.aspx", this::registerUser);
		pages.put("/tablet-password-page.aspx", this::password);
		pages.put("/tablet-server-page.aspx", this::server);
		pages.put("/tablet-inn-page.aspx", this::inn);
		pages.put("/tablet-dynamic-page.aspx", this::dynamic);
		areas.add(new Accounts(this));
		areas.add(new Orders(this));
		areas.add(new Payments(this));
		areas.add(new Members(this));
		areas.add(new Menu(this));
		areas.add(new ShopSetup(this));
		areas.add(new Staffing(this));
		areas.add(new Printing(this));
		areas.add(new Reports(this));
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "standin-backend");
			t.setDaemon(true);
			return t;
		});
		server = HttpServer.create(new InetSocketAddress(port), 0);
		server.setExecutor(executor);
		server.createContext("/", this::serve);
		push = new Push(this, server.getAddress().getPort() + 1);
		areas.add(push);
	}

	public static Backend start(int port) {
		try {
			Backend b = new Backend(port != 0 ? port : freePair());
			b.server.start();
			b.push.start();
			return b;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** A free port whose next one is free too: HTTP on the first, the push channel on the next. */
	private static int freePair() throws IOException {
		while (true) {
			try (ServerSocket http = new ServerSocket(0)) {
				try (ServerSocket push = new ServerSocket(http.getLocalPort() + 1)) {
					return http.getLocalPort();
				} catch (IOException taken) {
					// try another pair
				}
			}
		}
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
		try {
			push.stop(1000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** A mini-program order arrives for the shop (the mini-program itself is not part of this stand-in). */
	public void miniProgramOrder(String phone, Store.XcxWater order) {
		synchronized (store) {
			push.miniProgramOrder(store.shop(phone), order);
		}
	}

	/** Whether a device of the shop listens on the push channel. */
	public boolean listening(String phone) {
		synchronized (store) {
			return store.shop(phone) != null && push.listening(store.shop(phone)) > 0;
		}
	}

	public Store store() {
		return store;
	}

	public static void main(String[] a) {
		Backend b = start(a.length > 0 ? Integer.parseInt(a[0]) : 8089);
		System.out.println("stand-in backend on port " + b.port() + ", push channel on " + (b.port() + 1));
	}

	private void serve(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Page page = pages.get(path);
			if (page == null && !path.endsWith(".aspx")) {
				serveFile(ex, path);
				return;
			}
			Form form = Form.parse(ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestBody().readAllBytes());
			String code = form.get("code");
			String reply;
			push.hold();
			try {
				synchronized (store) {
					reply = page != null ? page.answer(code, form, base(ex)) : null;
					for (Area area : areas)
						if (reply == null)
							reply = area.answer(path, code, form, base(ex));
				}
			} catch (Refusal r) {
				reply = r.getMessage();
			}
			if (reply == null)
				send(ex, 400, TEXT, encode("unknown code: " + code));
			else
				send(ex, 200, TEXT, encode(reply));
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, TEXT, encode("error//" + e));
		} finally {
			ex.close();
			push.release();
		}
	}

	private void serveFile(HttpExchange ex, String path) throws IOException {
		byte[] body = null;
		String type = "application/octet-stream";
		Matcher m;
		synchronized (store) {
			if ((m = INN_XML.matcher(path)).matches() && store.shop(m.group(1)) != null) {
				body = innXml(store.shop(m.group(1))).getBytes(StandardCharsets.UTF_8);
				type = "text/xml; charset=UTF-8";
			} else if ((m = MEMBER_XML.matcher(path)).matches() && store.shop(m.group(1)) != null) {
				body = memberXml(store.shop(m.group(1))).getBytes(StandardCharsets.UTF_8);
				type = "text/xml; charset=UTF-8";
			} else if ((m = PHOTO.matcher(path)).matches() && store.shop(m.group(1)) != null) {
				body = store.shop(m.group(1)).photos.get(Integer.valueOf(m.group(2)));
				type = "image/jpeg";
			} else if (APK.matcher(path).matches()) {
				body = store.apk;
				type = "application/vnd.android.package-archive";
			} else {
				body = Staffing.file(store, path);
			}
		}
		if (body == null)
			send(ex, 404, TEXT, "not found".getBytes(StandardCharsets.UTF_8));
		else
			send(ex, 200, type, body);
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0)
			ex.getResponseBody().write(body);
	}

	private static byte[] encode(String reply) {
		return URLEncoder.encode(reply, StandardCharsets.UTF_8).getBytes(StandardCharsets.US_ASCII);
	}

	private String base(HttpExchange ex) {
		String host = ex.getRequestHeaders().getFirst("Host");
		return "http://" + (host != null ? host : "127.0.0.1:" + port());
	}

	Shop shop(Form f) {
		Shop s = store.shop(f.get("phone"));
		if (s == null)
			throw new Refusal("error//phone");
		return s;
	}

	private String welcome(String code, Form f, String base) {
		String apkurl = base + "/files/SwyPhoneNetMe" + store.appVersion + ".apk";
		switch (code) {
		case "tryconnection":
			return json(obj("state", "connected", "type", store.forcedUpgrade ? 1 : 0, "version", store.appVersion,
					"apkurl", apkurl, "info", store.upgradeInfo, "message", store.notice));
		case "check-update-self":
			return json(obj("type", 1, "version", store.appVersion, "apkurl", apkurl));
		}
		return null;
	}

	private String senddx(String code, Form f, String base) {
		if (!code.equals("verifcode"))
			return null;
		if (f.get("phone").isEmpty() || f.get("content").isEmpty())
			return "error";
		store.lastCode.put(f.get("phone"), f.get("content"));
		return "success";
	}

	private String registerUser(String code, Form f, String base) {
		if (!code.equals("register-user"))
			return null;
		if (f.get("password").isEmpty())
			return "error//register";
		return store.register(f.get("phone"), f.get("password"), f.get("oem")) != null ? "success" : "error//phone";
	}

	private String password(String code, Form f, String base) {
		if (!code.equals("updatepassword"))
			return null;
		Shop s = shop(f);
		if (f.get("newpassword").isEmpty())
			return "error//updatepassword";
		s.password = f.get("newpassword");
		return "success";
	}

	private String server(String code, Form f, String base) {
		if (!code.equals("checkpermission"))
			return null;
		String password = f.get("password");
		String device = f.get("alideviceid");
		Shop shop = store.shop(f.get("phone"));
		if (shop != null) {
			if (!shop.password.equals(password))
				return json(obj("state", "error", "errorstring", "password"));
			if (shop.disabled)
				return json(obj("state", "error", "errorstring", "userdisable"));
			if (shop.mainDevice == null)
				shop.mainDevice = device;
			boolean main = shop.mainDevice.equals(device);
			int leftdays = shop.leftdays();
			if (main && leftdays > 0)
				shop.mainOnline = true;
			Map<String, Object> r = obj("state", "success", "leftdays", leftdays, "isonemachine", main ? 1 : 0,
					"oneposstate", shop.mainOnline ? "on" : "off");
			r.putAll(store.vendor);
			r.putAll(shopFiles(shop, base));
			return json(r);
		}
		Staff staff = store.staff.get(f.get("phone"));
		if (staff == null)
			return json(obj("state", "error", "errorstring", "zhanghao"));
		Shop parent = store.shop(staff.parent);
		if (!staff.password.equals(password))
			return json(obj("state", "stafferror", "errorstring", "password"));
		if (staff.disabled || parent == null || parent.disabled)
			return json(obj("state", "stafferror", "errorstring", "userdisable"));
		if (parent.leftdays() <= 0)
			return json(obj("state", "stafferror", "errorstring", "oneposrenew"));
		boolean main = device.equals(parent.mainDevice);
		if (main)
			parent.mainOnline = true;
		Map<String, Object> r = obj("state", "staffsuccess", "parent", parent.phone, "staffname", staff.staffname,
				"opertype", staff.opertype, "isonemachine", main ? 1 : 0, "oneposstate", parent.mainOnline ? "on" : "off");
		r.putAll(shopFiles(parent, base));
		return json(r);
	}

	private Map<String, Object> shopFiles(Shop s, String base) {
		return obj("oem", s.oem, "lastinntime", s.innStamp(),
				"innxmlpath", base + "/files/inn" + s.phone + ".xml",
				"huiyuanxmlpath", base + "/files/huiyuan" + s.phone + ".xml",
				"photodirpath", base + "/files/photos/" + s.phone);
	}

	private String inn(String code, Form f, String base) {
		if (!code.equals("query-inn-all"))
			return null;
		Shop s = shop(f);
		return json(obj("floors", s.floors, "seats", s.seats, "ftypes", s.ftypes, "foods", s.foods,
				"zuofas", s.zuofas, "kprinters", s.kprinters, "bprinters", s.bprinters, "yprinters", s.yprinters,
				"inns", s.inn, "taochans", s.taochans, "billhuas", s.billhuas, "guqing", s.guqing, "paytype", s.paytypes));
	}

	private String dynamic(String code, Form f, String base) {
		switch (code) {
		case "check-onepos-state":
			Shop s = store.shop(f.get("phone"));
			return s != null && s.mainOnline ? "on" : "off";
		case "get-paytype-hymust":
			return json(obj("cashpaytype", shop(f).paytypes, "hypaymust", shop(f).hypaymust));
		case "get-beforehand":
			return json(obj("enabler", shop(f).beforehandEnabled, "foodlist", shop(f).beforehandFoods));
		case "get-guqing":
			return shop(f).guqing;
		}
		return null;
	}

	static String innXml(Shop s) {
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<innbase>\n");
		list(x, "Floors", "flooritem", s.floors);
		list(x, "Seats", "seatitem", s.seats);
		list(x, "Ftypes", "ftypeitem", s.ftypes);
		list(x, "Foods", "fooditem", s.foods);
		list(x, "Zuofas", "zuofaitem", s.zuofas);
		list(x, "KPrinters", "kprinteritem", s.kprinters);
		list(x, "BPrinters", "bprinteritem", s.bprinters);
		list(x, "YPrinters", "yprinteritem", s.yprinters);
		x.append("<inn>\n");
		item(x, "Inns", s.inn);
		item(x, "Taochans", s.taochans);
		item(x, "BillHuas", s.billhuas);
		return x.append("</inn>\n</innbase>\n").toString();
	}

	static String memberXml(Shop s) {
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<huiyuan>\n");
		list(x, "HyTypes", "hytypeitem", s.hytypes);
		list(x, "Huiyuans", "huiyuanitem", s.members);
		return x.append("</huiyuan>\n").toString();
	}

	private static void list(StringBuilder x, String tag, String itemTag, List<?> rows) {
		x.append('<').append(tag).append(">\n");
		for (Object row : rows)
			item(x, itemTag, row);
		x.append("</").append(tag).append(">\n");
	}

	private static void item(StringBuilder x, String tag, Object row) {
		x.append('<').append(tag);
		fields(row).forEach((k, v) -> x.append(' ').append(k).append("=\"").append(escape(String.valueOf(v))).append('"'));
		x.append("/>\n");
	}

	static String escape(String s) {
		StringBuilder b = new StringBuilder();
		for (char c : s.toCharArray()) {
			switch (c) {
			case '&': b.append("&amp;"); break;
			case '<': b.append("&lt;"); break;
			case '>': b.append("&gt;"); break;
			case '"': b.append("&quot;"); break;
			case '\'': b.append("&apos;"); break;
			case '\t': case '\n': case '\r': b.append("&#").append((int) c).append(';'); break;
			default:
				if (c >= 0x20 && c != 0xFFFE && c != 0xFFFF)
					b.append(c);
			}
		}
		return b.toString();
	}

	static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	/** Times as the backend keeps and answers them. */
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final DateTimeFormatter LENIENT = DateTimeFormatter.ofPattern("y-M-d H:m:s");

	/** A time as the screens send it, zero-padded or not ("2026-3-5 0:0:0"). */
	static LocalDateTime when(String dt) {
		return LocalDateTime.parse(dt.trim(), LENIENT);
	}

	/** The id after the highest of the rows, 1 for none. */
	static <T> int nextId(Collection<T> rows, ToIntFunction<T> id) {
		return rows.stream().mapToInt(id).max().orElse(0) + 1;
	}

	static Map<String, Object> fields(Object row) {
		Map<String, Object> m = new LinkedHashMap<>();
		try {
			for (Field f : row.getClass().getFields())
				if (!Modifier.isStatic(f.getModifiers()))
					m.put(f.getName(), f.get(row));
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return m;
	}

	static String json(Object v) {
		StringBuilder b = new StringBuilder();
		writeJson(b, v);
		return b.toString();
	}

	private static void writeJson(StringBuilder b, Object v) {
		if (v == null || v instanceof Number || v instanceof Boolean) {
			b.append(v);
		} else if (v instanceof String) {
			b.append('"');
			for (char c : ((String) v).toCharArray()) {
				if (c == '"' || c == '\\')
					b.append('\\').append(c);
				else if (c < 0x20)
					b.append(String.format("\\u%04x", (int) c));
				else
					b.append(c);
			}
			b.append('"');
		} else if (v instanceof Map) {
			b.append('{');
			String sep = "";
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				b.append(sep);
				writeJson(b, String.valueOf(e.getKey()));
				b.append(':');
				writeJson(b, e.getValue());
				sep = ",";
			}
			b.append('}');
		} else if (v instanceof Collection) {
			b.append('[');
			String sep = "";
			for (Object o : (Collection<?>) v) {
				b.append(sep);
				writeJson(b, o);
				sep = ",";
			}
			b.append(']');
		} else {
			writeJson(b, fields(v));
		}
	}
}
