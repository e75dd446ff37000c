// Stand-in for the vendor backend, its codes for staff, branch shops, shop card, stock, clearing data, backups.
// The vendor's codes: get-pos-power, put-pos-power, get-parent-shop, update-inn, syncinfo, uploadfile.
// Codes whose vendor names are unknown, named here, on the pages their neighbouring codes use: get-workers, insert-worker,
// update-worker, del-worker (worker page); get-shops, bind-shop (shop page); get-stock, put-instock (stock page);
// clear-datas (dynamic page).
package standin;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.Store.Shop;
import standin.Store.Staff;
import standin.Store.Stock;

class Staffing implements Backend.Area {
	/** The terminal powers that get-pos-power answers and put-pos-power sets. */
	static final String[] POWERS = {"canpaycash", "canpayhuiyuan", "canpaywxqrcode", "canquitfood", "canclosebill",
			"canchangeseat", "cancollipseseat"};
	private static final Pattern LOGO = Pattern.compile("/files/photos/([^/]+)/logo\\.jpg");
	private static final Pattern SYNC = Pattern.compile("/files/sync/([^/]+)/([^/]+)");

	private final Backend backend;

	Staffing(Backend backend) {
		this.backend = backend;
	}

	@Override
	public String answer(String path, String code, Form f, String base) {
		switch (path) {
		case "/tablet-worker-page.aspx":
			return worker(code, f);
		case "/tablet-dynamic-page.aspx":
			return dynamic(code, f);
		case "/tablet-shop-page.aspx":
			return shopPage(code, f, base);
		case "/tablet-inn-page.aspx":
			return code.equals("update-inn") ? updateInn(f) : null;
		case "/tablet-stock-page.aspx":
			return stockPage(code, f);
		case "/tablet-updownload-page.aspx":
			return updownload(code, f, base);
		}
		return null;
	}

	/** The staff of a shop log in through checkpermission from Store.staff, the one list these codes keep. */
	private String worker(String code, Form f) {
		Store store = backend.store();
		switch (code) {
		case "get-workers": {
			Shop s = backend.shop(f);
			List<Object> rows = new ArrayList<>();
			for (Staff w : store.staff.values())
				if (w.parent.equals(s.phone))
					rows.add(Backend.obj("phone", w.phone, "staffname", w.staffname, "opertype", w.opertype));
			return Backend.json(Backend.obj("workers", rows));
		}
		case "insert-worker": {
			Shop s = backend.shop(f);
			String phone = f.get("workerphone");
			if (phone.isEmpty() || f.get("password").isEmpty() || f.get("staffname").isEmpty() || !validType(f))
				return "error//param";
			if (store.staff.containsKey(phone) || store.shop(phone) != null)
				return "error//exist";
			store.addStaff(s.phone, phone, f.get("password"), f.get("staffname"), Integer.parseInt(f.get("opertype")));
			return "success";
		}
		case "update-worker": {
			Staff w = ownWorker(f);
			if (f.get("staffname").isEmpty() || !validType(f))
				return "error//param";
			w.staffname = f.get("staffname");
			w.opertype = Integer.parseInt(f.get("opertype"));
			if (!f.get("password").isEmpty())
				w.password = f.get("password");
			backend.push.sendToStaff(backend.shop(f), w.phone, "action", "staffpermission",
					"staffcontent", "您的账号资料或权限已变更，请重新登录！");
			return "success";
		}
		case "del-worker": {
			Staff w = ownWorker(f);
			store.staff.remove(w.phone);
			backend.push.sendToStaff(backend.shop(f), w.phone, "action", "staffpermission",
					"staffcontent", "您的账号已被删除！");
			return "success";
		}
		}
		return null;
	}

	private static boolean validType(Form f) {
		String t = f.get("opertype");
		return t.equals("0") || t.equals("1") || t.equals("100");
	}

	private Staff ownWorker(Form f) {
		Shop s = backend.shop(f);
		Staff w = backend.store().staff.get(f.get("workerphone"));
		if (w == null || !w.parent.equals(s.phone))
			throw new Backend.Refusal("error//workerphone");
		return w;
	}

	private String dynamic(String code, Form f) {
		switch (code) {
		case "get-pos-power": {
			Shop s = backend.shop(f);
			return Backend.json(Backend.obj("powers", powers(s)));
		}
		case "put-pos-power": {
			Map<String, String> p = powers(backend.shop(f));
			for (String k : POWERS)
				p.put(k, f.get(k).equals("1") ? "1" : "0");
			backend.push.sendToStaff(backend.shop(f), null, "action", "staffpermission",
					"staffcontent", "终端点菜宝权限已变更，请重新登录！");
			return "success";
		}
		case "clear-datas": {
			Shop s = backend.shop(f);
			if (!s.password.equals(f.get("password")))
				return "errorpassword";
			// the business records: open seats, bills and what came with them
			s.tables.clear();
			s.printjobs.clear();
			s.bills.clear();
			s.scantrades.clear();
			s.billprints.clear();
			s.xcxWaters.clear();
			return "success";
		}
		}
		return null;
	}

	private static Map<String, String> powers(Shop s) {
		for (String k : POWERS)
			s.powers.putIfAbsent(k, "1");
		return s.powers;
	}

	private String shopPage(String code, Form f, String base) {
		Store store = backend.store();
		switch (code) {
		case "get-parent-shop":
			return backend.shop(f).parentShop;
		case "get-shops": {
			Shop s = backend.shop(f);
			List<Object> rows = new ArrayList<>();
			for (Shop b : store.shops.values())
				if (b.parentShop.equals(s.phone))
					rows.add(Backend.obj("phone", b.phone, "usedtodt", b.paidUntil == null ? "" : b.paidUntil + " 00:00:00",
							"uploaddt", b.backupTime, "lastlogindt", "", "state", b.leftdays() > 0 ? 0 : 1,
							"name", b.inn.name, "tel", b.inn.tel, "address", b.inn.address,
							"photodirpath", base + "/files/photos/" + b.phone));
			return Backend.json(Backend.obj("shops", rows));
		}
		case "bind-shop": {
			Shop s = backend.shop(f);
			Shop b = store.shop(f.get("shopphone"));
			if (b == null)
				return "error//shopphone";
			if (!b.password.equals(f.get("password")))
				return "error//password";
			if (b == s || !b.parentShop.isEmpty() || !s.parentShop.isEmpty() || hasBranches(b))
				return "error//bind";
			b.parentShop = s.phone;
			return "success";
		}
		}
		return null;
	}

	private boolean hasBranches(Shop s) {
		for (Shop b : backend.store().shops.values())
			if (b.parentShop.equals(s.phone))
				return true;
		return false;
	}

	/** The shop card, multipart: name, tel, address and an optional logo in the part "file". */
	private String updateInn(Form f) {
		Shop s = backend.shop(f);
		if (f.get("name").isEmpty())
			return "error//name";
		s.inn.name = f.get("name");
		s.inn.tel = f.get("tel");
		s.inn.address = f.get("address");
		if (f.file("file") != null && f.file("file").bytes.length > 0)
			s.logo = f.file("file").bytes;
		return "success";
	}

	private String stockPage(String code, Form f) {
		switch (code) {
		case "get-stock": {
			Shop s = backend.shop(f);
			// behind the admin password when the app's switch asks for it
			if (f.fields.containsKey("password") && !s.password.equals(f.get("password")))
				return "errorpassword";
			return stocks(s);
		}
		case "put-instock": {
			Shop s = backend.shop(f);
			// lines as InStockItem.toString gives them: foodid/count/lastprice, joined by "//"
			List<float[]> lines = new ArrayList<>();
			try {
				for (String line : f.get("instock").split("//")) {
					String[] v = line.split("/");
					lines.add(new float[] {Integer.parseInt(v[0].trim()), Float.parseFloat(v[1]), Float.parseFloat(v[2])});
				}
			} catch (RuntimeException e) {
				return "error//instock";
			}
			for (float[] l : lines) {
				Stock st = s.stock.computeIfAbsent((int) l[0], Stock::new);
				st.kuchun += l[1];
				st.price = l[2];
			}
			return stocks(s);
		}
		}
		return null;
	}

	private static String stocks(Shop s) {
		return Backend.json(Backend.obj("stocks", new ArrayList<>(s.stock.values())));
	}

	/** Sending an order (down-bill-x, order format foodid/counts/…//…) takes its counts off the foods kept in stock. */
	static void lowerStock(Shop s, String billstring) {
		for (String line : billstring.split("//")) {
			String[] v = line.split("/");
			try {
				Stock st = s.stock.get(Integer.parseInt(v[0].trim()));
				if (st != null && v.length > 1)
					st.kuchun -= Float.parseFloat(v[1].trim());
			} catch (NumberFormatException e) {
				// not a food line
			}
		}
	}

	private String updownload(String code, Form f, String base) {
		switch (code) {
		case "syncinfo": {
			Shop s = backend.shop(f);
			if (s.backup == null)
				return Backend.json(Backend.obj("code", "nobackup"));
			return Backend.json(Backend.obj("code", "success", "syncdt", s.backupTime,
					"syncontents", base + "/files/sync/" + s.phone + "/" + s.backupName));
		}
		case "uploadfile": {
			Shop s = backend.shop(f);
			Form.FilePart data = f.file("data");
			String name = f.get("syncname");
			if (data == null || name.isEmpty() || name.contains("/"))
				return "error//data";
			s.backup = data.bytes;
			s.backupName = name;
			s.backupTime = LocalDateTime.now().format(Backend.TIME);
			return "success";
		}
		}
		return null;
	}

	/** The files of this area: a shop's logo and its last backup; null when the path is none of them. */
	static byte[] file(Store store, String path) {
		Matcher m;
		if ((m = LOGO.matcher(path)).matches() && store.shop(m.group(1)) != null)
			return store.shop(m.group(1)).logo;
		if ((m = SYNC.matcher(path)).matches() && store.shop(m.group(1)) != null
				&& m.group(2).equals(store.shop(m.group(1)).backupName))
			return store.shop(m.group(1)).backup;
		return null;
	}
}
