// Stand-in for the cloud-printing service that print.FeiECloudPrinter calls: in memory, for tests and the local start.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One account (user, ukey). POST form to /Api/Open/ with user, stime, sig = sha1(user + ukey + stime) and apiname:
 * Open_printerAddlist (printerContent "sn#key#remark", lines joined by \n), Open_printerDelList (snlist "sn1-sn2"),
 * Open_queryPrinterStatus (sn), Open_printMsg (sn, content, times). Replies {"msg","ret","data"}, ret 0 when accepted.
 * It keeps the printers added, the texts printed on each and whether each is switched on (new printers are on).
 */
public class PrintingCloud {
	public static class Printer {
		public final String sn;
		public String key, remark;
		public boolean on = true;
		public final List<String> printed = Collections.synchronizedList(new ArrayList<>());

		Printer(String sn) {
			this.sn = sn;
		}
	}

	private final String user, ukey;
	private final Map<String, Printer> printers = new LinkedHashMap<>();
	private final HttpServer server;

	private PrintingCloud(int port, String user, String ukey) throws IOException {
		this.user = user;
		this.ukey = ukey;
		server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/Api/Open/", this::serve);
	}

	public static PrintingCloud start(int port, String user, String ukey) {
		try {
			PrintingCloud c = new PrintingCloud(port, user, ukey);
			c.server.start();
			return c;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The printer with this number, or null when it was never added or was deleted. */
	public synchronized Printer printer(String sn) {
		return printers.get(sn);
	}

	/** Switches a printer on or off, as its owner would; the state query then answers from it. */
	public synchronized void power(String sn, boolean on) {
		printers.get(sn).on = on;
	}

	public static void main(String[] a) {
		PrintingCloud c = start(a.length > 0 ? Integer.parseInt(a[0]) : 8090, a.length > 1 ? a[1] : "user@vendor.example",
				a.length > 2 ? a[2] : "FEIE_UKEY");
		System.out.println("stand-in cloud printing on port " + c.port());
	}

	private void serve(HttpExchange ex) throws IOException {
		try {
			Form f = Form.parse(ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestBody().readAllBytes());
			String reply;
			synchronized (this) {
				reply = answer(f);
			}
			byte[] body = reply.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
		} finally {
			ex.close();
		}
	}

	private String answer(Form f) {
		if (!f.get("user").equals(user) || !f.get("sig").equals(sha1(user + ukey + f.get("stime"))))
			return reply(-2, "参数错误 : 签名错误", null);
		switch (f.get("apiname")) {
		case "Open_printerAddlist": {
			List<String> ok = new ArrayList<>(), no = new ArrayList<>();
			for (String line : f.get("printerContent").split("\n")) {
				String[] p = line.split("#");
				if (p.length < 2 || p[0].isEmpty() || p[1].isEmpty()) {
					no.add(line + " (错误：参数不全)");
				} else if (printers.containsKey(p[0])) {
					no.add(p[0] + "#" + p[1] + " (错误：已被添加过)");
				} else {
					Printer printer = new Printer(p[0]);
					printer.key = p[1];
					printer.remark = p.length > 2 ? p[2] : "";
					printers.put(p[0], printer);
					ok.add(p[0] + "#" + p[1]);
				}
			}
			return reply(0, "ok", Backend.obj("ok", ok, "no", no));
		}
		case "Open_printerDelList": {
			List<String> ok = new ArrayList<>(), no = new ArrayList<>();
			for (String sn : f.get("snlist").split("-")) {
				if (printers.remove(sn) != null)
					ok.add(sn);
				else
					no.add(sn + " (错误：打印机编号不存在)");
			}
			return reply(0, "ok", Backend.obj("ok", ok, "no", no));
		}
		case "Open_queryPrinterStatus": {
			Printer p = printers.get(f.get("sn"));
			if (p == null)
				return reply(1002, "打印机编号和用户不匹配", null);
			return reply(0, "ok", p.on ? "在线，工作状态正常。" : "离线。");
		}
		case "Open_printMsg": {
			Printer p = printers.get(f.get("sn"));
			if (p == null)
				return reply(1002, "打印机编号和用户不匹配", null);
			if (f.get("content").isEmpty())
				return reply(-3, "参数错误 : 内容为空", null);
			int times = Math.max(1, Integer.parseInt(f.get("times").isEmpty() ? "1" : f.get("times")));
			for (int i = 0; i < times; i++)
				p.printed.add(f.get("content"));
			return reply(0, "ok", p.sn + "_" + p.printed.size());
		}
		}
		return reply(-1, "参数错误 : apiname", null);
	}

	private static String reply(int ret, String msg, Object data) {
		return Backend.json(Backend.obj("msg", msg, "ret", ret, "data", data));
	}

	private static String sha1(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
