// Stand-in for the vendor backend, its codes for reports, bill queries and the bookkeeping notes.
package standin;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.Store.Bill;
import standin.Store.Food;
import standin.Store.Member;
import standin.Store.NoteType;
import standin.Store.Shop;
import standin.Store.Stock;
import standin.Store.Water;

class Reports implements Backend.Area {
	private final Backend backend;

	Reports(Backend backend) {
		this.backend = backend;
	}

	@Override
	public String answer(String path, String code, Form f, String base) {
		if (path.equals("/tablet-notepad-page.aspx"))
			return notepad(code, f);
		if (path.equals("/tablet-query-page.aspx"))
			return query(code, f);
		if (path.equals("/tablet-dynamic-page.aspx") && code.equals("get-paytype"))
			return backend.shop(f).paytypes;
		if (path.equals("/tablet-payment-page.aspx") && code.equals("blackout-payment-bill"))
			return blackout(backend.shop(f), f);
		return null;
	}

	private String query(String code, Form f) {
		Shop s = backend.shop(f);
		switch (code) {
		case "query-bills-by-dt2": {
			List<Map<String, Object>> rows = new ArrayList<>();
			for (Bill b : between(s, Backend.when(f.get("startdt")), Backend.when(f.get("stopdt"))))
				rows.add(Backend.obj("billid", b.billid, "paymoney", b.paymoney, "paydt", b.paytime, "paylist", b.paylist,
						"foodcounts", b.foodcounts, "paytype", b.paytype, "kouchumoney", b.kouchumoney,
						"clearmoney", b.clearmoney, "state", b.state));
			return Backend.json(Backend.obj("code", "success", "contents", rows));
		}
		case "query-bills-by-dt": {
			List<Map<String, Object>> rows = new ArrayList<>();
			for (Bill b : between(s, Backend.when(f.get("startdt") + " 0:0:0"), Backend.when(f.get("stopdt") + " 23:59:59")))
				rows.add(Backend.obj("billid", b.billid, "paymoney", b.paymoney, "paydt", b.paytime,
						"foodcounts", b.foodcounts, "paytype", b.paytype, "paylist", b.paylist, "seatname", b.seatname,
						"state", b.state));
			return Backend.json(Backend.obj("code", "success", "contents", rows));
		}
		case "query-foodsale-by-dt": {
			List<Map<String, Object>> rows = new ArrayList<>();
			for (Bill b : between(s, Backend.when(f.get("startdt")), Backend.when(f.get("stopdt"))))
				if (b.state >= 0)
					rows.add(Backend.obj("billid", b.billid, "foodlist", b.foodlist, "staffname", b.staffname,
							"paymoney", b.paymoney));
			return Backend.json(Backend.obj("code", "success", "contents", rows));
		}
		case "query-bill-by-id":
			for (Bill b : s.bills)
				if (b.billid.equals(f.get("billid").trim())) {
					Map<String, Object> r = Backend.obj("code", "success", "contents", Backend.obj("billid", b.billid,
							"foodlist", b.foodlist, "paymoney", b.paymoney, "servicemoney", b.servicemoney,
							"clearmoney", b.clearmoney, "kouchumoney", b.kouchumoney, "realpaymoney", b.realpaymoney,
							"paydt", b.paytime, "foodcounts", b.foodcounts, "seatname", b.seatname, "state", b.state,
							"zhekoulv", b.zhekoulv, "paytype", b.paytype, "paylist", b.paylist, "staffname", b.staffname));
					if (!b.waimai.isEmpty())
						r.put("kcwms", Backend.json(Backend.obj("type", 1, "waimai", b.waimai, "huiyuan", b.huiyuan)));
					else if (!b.paihao.isEmpty() || !b.huiyuan.isEmpty())
						r.put("kcwms", Backend.json(Backend.obj("type", 0, "paihao", b.paihao, "huiyuan", b.huiyuan)));
					return Backend.json(r);
				}
			return Backend.json(Backend.obj("code", "error", "error-string", "no datas"));
		}
		return null;
	}

	/** The bills paid between the two times, by pay time. */
	private static List<Bill> between(Shop s, LocalDateTime from, LocalDateTime to) {
		List<Bill> bills = new ArrayList<>();
		for (Bill b : s.bills)
			if (!b.paytime.isEmpty() && !Backend.when(b.paytime).isBefore(from) && !Backend.when(b.paytime).isAfter(to))
				bills.add(b);
		bills.sort((a, b) -> a.paytime.compareTo(b.paytime));
		return bills;
	}

	/** 退单: a paid bill (堂食 0 or 小程序 10) becomes refunded (-1), behind the admin password. */
	private static String blackout(Shop s, Form f) {
		if (!s.password.equals(f.get("password")))
			return "密码错误";
		for (Bill b : s.bills)
			if (b.billid.equals(f.get("billid")) && (b.state == 0 || b.state == 10)) {
				b.state = -1;
				giveBack(s, b);
				return "success";
			}
		return "账单不存在";
	}

	/** Undoes the bill: its member (huiyuan "name/jifen/cardnumber") gets back what it paid from the balance (paytype 20,
	 *  or 20 in the paylist) and loses the points it earned; its foods (foodlist name/counts/…) go back to the stock. */
	private static void giveBack(Shop s, Bill b) {
		String[] hy = b.huiyuan.split("/", -1);
		for (Member m : s.members)
			if (hy.length > 2 && m.name.equals(hy[0].trim()) && m.cardnumber.equals(hy[2].trim())) {
				float paid = b.paytype == 20 ? b.paymoney : 0;
				for (String p : b.paylist.split(";"))
					if (p.startsWith("20:"))
						paid = Float.parseFloat(p.substring(3));
				if (paid > 0) {
					m.moneys = Members.cents(m.moneys + paid);
					Members.water(s, m, 8, paid, "退单");
				}
				int jifen = Math.min(m.scores, Integer.parseInt(hy[1].trim()));
				if (jifen > 0) {
					m.scores -= jifen;
					Members.water(s, m, 7, jifen, "退单");
				}
				break;
			}
		for (String line : b.foodlist.split("//")) {
			String[] v = line.split("/");
			for (Food food : s.foods)
				if (v.length > 1 && food.name.equals(v[0])) {
					Stock st = s.stock.get(food.id);
					if (st != null)
						st.kuchun += Float.parseFloat(v[1].trim());
					break;
				}
		}
	}

	private String notepad(String code, Form f) {
		Shop s = backend.shop(f);
		switch (code) {
		case "build-notepad-system":
			s.notepadBuilt = true;
			return "success";
		case "query-in-types": {
			int type = f.get("type").isEmpty() ? 0 : Integer.parseInt(f.get("type"));
			List<Object> types = new ArrayList<>();
			for (NoteType t : s.noteTypes)
				if (t.type == type)
					types.add(Backend.obj("id", t.id, "name", t.name));
			return Backend.json(Backend.obj("code", "success", "types", types));
		}
		case "insert-in-type": {
			NoteType t = new NoteType(s.nextNoteId++, f.get("type").isEmpty() ? 0 : Integer.parseInt(f.get("type")), f.get("name"));
			t.info = f.get("info");
			s.noteTypes.add(t);
			return "success";
		}
		case "delete-in-type":
			return s.noteTypes.removeIf(t -> String.valueOf(t.id).equals(f.get("id"))) ? "success" : "error";
		case "put-water-item": {
			float money = Float.parseFloat(f.get("money"));
			if (money <= 0 || f.get("project").isEmpty())
				return "error";
			Water w = new Water(s.nextNoteId++, Integer.parseInt(f.get("type")), money, f.get("project"),
					Backend.when(f.get("waterdt")).format(Backend.TIME));
			w.info = f.get("info");
			s.waters.add(w);
			return "success";
		}
		case "delete-water-item":
			return s.waters.removeIf(w -> String.valueOf(w.id).equals(f.get("id"))) ? "success" : "error";
		case "query-notepad-waters":
			return waters(s, LocalDateTime.MIN, LocalDateTime.MAX);
		case "query-notepad-waters-bydt":
			return waters(s, Backend.when(f.get("startdt")), Backend.when(f.get("stopdt")));
		case "clear-notepad-waters":
			if (!s.password.equals(f.get("password")))
				return Backend.json(Backend.obj("code", "error", "error-string", "密码错误?"));
			s.waters.clear();
			s.notepadClearedAt = LocalDateTime.now().format(Backend.TIME);
			return "success";
		}
		return null;
	}

	/**
	 * The entries between the two times, oldest first: those put by the screens, and one per bill
	 * paid since the notepad was last cleared, "_payment_" (income), or "_payquit_" (expense) for a
	 * cancelled one.
	 */
	private static String waters(Shop s, LocalDateTime from, LocalDateTime to) {
		List<Water> all = new ArrayList<>(s.waters);
		for (Bill b : s.bills)
			if (!b.paytime.isEmpty() && b.paytime.compareTo(s.notepadClearedAt) > 0 && b.state != -2)
				all.add(new Water(0, b.state == -1 ? 1 : 0, b.paymoney, b.state == -1 ? "_payquit_" : "_payment_", b.paytime));
		all.sort((a, b) -> a.waterdt.compareTo(b.waterdt));
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Water w : all) {
			LocalDateTime t = Backend.when(w.waterdt);
			if (!t.isBefore(from) && !t.isAfter(to))
				rows.add(Backend.obj("id", w.id, "type", w.type, "money", w.money, "project", w.project,
						"waterdt", w.waterdt, "info", w.info));
		}
		return Backend.json(Backend.obj("code", "success", "waters", rows));
	}
}
