// Stand-in for the vendor backend, its codes for seats and ordering: seat states, open seats, bills sent to the kitchen, seat changes and merges.
package standin;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import standin.Store.Bill;
import standin.Store.PrintJob;
import standin.Store.Seat;
import standin.Store.Shop;
import standin.Store.Table;
import standin.Store.XcxWater;

class Orders implements Backend.Area {

	private final Backend backend;

	Orders(Backend backend) {
		this.backend = backend;
	}

	@Override
	public String answer(String path, String code, Form f, String base) {
		switch (path) {
		case "/tablet-dynamic-page.aspx":
			return dynamic(code, f);
		case "/tablet-order-page.aspx":
			return code.equals("get-order-count") ? String.valueOf(backend.shop(f).orders.size()) : null;
		case "/tablet-xcxxiadan-page.aspx":
			return code.equals("get-xcxxiadan-counts") ? String.valueOf(backend.shop(f).xcxWaters.size()) : null;
		case "/tablet-payment-page.aspx":
			// Closing a seat whose lines were sent: the payment page with state -2 (Payments answers the other payments).
			if (!code.equals("payment") || !f.get("state").equals("-2"))
				return null;
			String r = closeWithBill(backend.shop(f), f);
			return told(f, r, r.startsWith("success"), "statechange", "statetype", "closebill", "maybeseatid", id(f, "seatid"));
		}
		return null;
	}

	private String dynamic(String code, Form f) {
		switch (code) {
		case "get-seatstate":
			return seatStates(backend.shop(f));
		case "ask-openseat":
			return backend.shop(f).tables.containsKey(seat(backend.shop(f), f.get("seatid")).code) ? "used" : "free";
		case "open-seat": {
			Seat seat = seat(backend.shop(f), f.get("seatid"));
			String r = openSeat(backend.shop(f), seat, f.get("peoples"));
			return told(f, r, r.equals("okay"), "statechange", "statetype", "openseat", "maybeseatid", seat.id);
		}
		case "get-seat-opentime": {
			// fast food and takeaway (-1001, -1002) are no seats: no open time (their screens refresh on changebill too)
			if (f.get("seatid").startsWith("-"))
				return "";
			Table t = backend.shop(f).tables.get(seat(backend.shop(f), f.get("seatid")).code);
			return t != null ? t.opentime : "";
		}
		case "get-bill": {
			Table t = backend.shop(f).tables.get(f.get("seatcodeid"));
			return t != null ? t.bill : "";
		}
		case "down-bill-x": {
			String r = downBill(backend.shop(f), f);
			return told(f, r, r.equals("success"), "changebill", "seatcodeid", f.get("seatcodeid"));
		}
		case "rebuild-one-food":
		case "rebuild-one-price": {
			String r = rebuild(backend.shop(f), code, f);
			return told(f, r, !r.isEmpty(), "changebill", "seatcodeid", f.get("seatcodeid"));
		}
		case "exchange-seat": {
			String r = exchange(backend.shop(f), f.get("fromseatcodeid"), f.get("toseatcodeid"));
			return told(f, r, r.equals("success"), "statechange", "statetype", "exchangeseat",
					"maybeseatid", id(f, "fromid"), "magicseatid", id(f, "toid"));
		}
		case "collipse-seat": {
			String r = collipse(backend.shop(f), f.get("fromseatcodeid"), f.get("coseatcodeid"));
			return told(f, r, r.equals("success"), "statechange", "statetype", "collipseseat",
					"maybeseatid", id(f, "coid"), "magicseatid", id(f, "fromid"));
		}
		case "close-bill": {
			String r = backend.shop(f).tables.remove(f.get("seatcodeid")) != null ? "success" : "error//seat";
			return told(f, r, r.equals("success"), "statechange", "statetype", "closebill", "maybeseatid", id(f, "seatid"));
		}
		case "print-kitchen":
		case "print-tui":
		case "preprint-bill":
			backend.shop(f).printjobs.add(new PrintJob(code, f.fields));
			backend.push.sendToMain(backend.shop(f), code, f.fields);
			return "success";
		case "get-auto-paihao":
			return String.valueOf(++backend.shop(f).lastpaihao);
		}
		return null;
	}

	/** The reply; when the call changed the shop, its devices hear of it on the push channel (the caller too). */
	private String told(Form f, String reply, boolean changed, String action, Object... message) {
		if (changed) {
			Object[] m = new Object[message.length + 2];
			m[0] = "action";
			m[1] = action;
			System.arraycopy(message, 0, m, 2, message.length);
			backend.push.send(backend.shop(f), null, m);
		}
		return reply;
	}

	private static int id(Form f, String key) {
		return f.get(key).matches("-?\\d+") ? Integer.parseInt(f.get(key)) : -1;
	}

	/** Every seat of the shop, "id:state:id:state…", 1 when it is open. */
	static String seatStates(Shop s) {
		StringBuilder b = new StringBuilder();
		for (Seat seat : s.seats) {
			if (b.length() > 0)
				b.append(':');
			b.append(seat.id).append(':').append(s.tables.containsKey(seat.code) ? 1 : 0);
		}
		return b.toString();
	}

	private static Seat seat(Shop s, String id) {
		for (Seat seat : s.seats)
			if (String.valueOf(seat.id).equals(id))
				return seat;
		throw new Backend.Refusal("error//seat");
	}

	private static String openSeat(Shop s, Seat seat, String peoples) {
		if (s.tables.containsKey(seat.code))
			return "used";
		int n = peoples.matches("\\d+") ? Integer.parseInt(peoples) : 0;
		s.tables.put(seat.code, new Table(seat.code, n, LocalDateTime.now().format(Backend.TIME)));
		return "okay";
	}

	/** The lines sent go on the open seat's bill; fast food and takeaway (no seat) are only recorded as an order. */
	private static String downBill(Shop s, Form f) {
		String code = f.get("seatcodeid");
		String lines = f.get("billstring");
		if (lines.trim().isEmpty())
			return "error//billstring";
		boolean pseudo = code.equals("-1001") || code.equals("-1002");
		Table t = s.tables.get(code);
		if (!pseudo) {
			if (t == null)
				return "error//seat";
			t.bill = t.bill.isEmpty() ? lines : t.bill + "//" + lines;
			if (!f.get("remarks").isEmpty())
				t.remarks = f.get("remarks");
			t.staffname = f.get("staffname");
		}
		Staffing.lowerStock(s, lines);
		XcxWater w = new XcxWater();
		w.id = Backend.nextId(s.xcxWaters, o -> o.id);
		w.seatcodeid = code;
		w.billstring = lines;
		w.type = code.equals("-1001") ? 1 : code.equals("-1002") ? 2 : 0;
		w.classify = 1;
		w.money = number(f.get("paymoney"));
		w.wmphone = f.get("wmphone");
		w.wmaddress = f.get("wmaddress");
		w.paihao = f.get("paihao");
		w.wmtime = f.get("wmtime");
		w.waterdt = f.get("downtime").length() >= 16 ? f.get("downtime") : LocalDateTime.now().format(Backend.TIME);
		w.staffname = f.get("staffname");
		w.remarks = f.get("remarks");
		s.xcxWaters.add(w);
		return "success";
	}

	/**
	 * Changes one sent line and answers the whole new bill: istui 0 sets its count, 1 returns and 2 gives away
	 * that many of it, 11 and 22 put a returned or given line back; rebuild-one-price sets its price.
	 * "" when the seat or the line is not there.
	 */
	private static String rebuild(Shop s, String code, Form f) {
		Table t = s.tables.get(f.get("seatcodeid"));
		if (t == null)
			return "";
		List<String[]> bill = lines(t.bill);
		String type = code.equals("rebuild-one-price") ? "3" : f.get("istui");
		int state = type.equals("11") ? -1 : type.equals("22") ? 2 : 1;
		String[] line = find(bill, f, state);
		if (line == null)
			return "";
		float counts = number(f.get("counts"));
		switch (type) {
		case "0":
			if (counts <= 0)
				return "";
			line[1] = String.valueOf(counts);
			break;
		case "1":
		case "2":
			if (counts <= 0 || counts > number(line[1]))
				return "";
			take(bill, line, counts);
			add(bill, line, type.equals("1") ? -1 : 2, counts);
			break;
		case "11":
		case "22":
			take(bill, line, number(line[1]));
			add(bill, line, 1, counts > 0 ? counts : number(line[1]));
			break;
		case "3":
			line[4] = String.valueOf(number(f.get("newprice")));
			break;
		default:
			return "";
		}
		t.bill = join(bill);
		return t.bill;
	}

	private static String exchange(Shop s, String from, String to) {
		Table t = s.tables.get(from);
		if (t == null || from.equals(to) || s.tables.containsKey(to) || !known(s, to))
			return "error//seat";
		Table moved = new Table(to, t.peoples, t.opentime);
		moved.bill = t.bill;
		moved.remarks = t.remarks;
		moved.staffname = t.staffname;
		s.tables.remove(from);
		s.tables.put(to, moved);
		return "success";
	}

	/** The seat coid's bill joins the bill of the seat fromid, and coid is free again. */
	private static String collipse(Shop s, String from, String co) {
		Table t = s.tables.get(from);
		Table other = s.tables.get(co);
		if (t == null || other == null || from.equals(co))
			return "error//seat";
		if (!other.bill.isEmpty())
			t.bill = t.bill.isEmpty() ? other.bill : t.bill + "//" + other.bill;
		t.peoples += other.peoples;
		s.tables.remove(co);
		return "success";
	}

	/** payment with state -2: the seat is closed and its bill kept as a closed, unpaid bill. */
	private static String closeWithBill(Shop s, Form f) {
		Table t = s.tables.remove(f.get("seatcodeid"));
		if (t == null)
			return "error//seat";
		Bill b = new Bill();
		b.state = -2;
		b.seatid = f.get("seatid");
		b.seatcodeid = f.get("seatcodeid");
		b.seatname = f.get("seatname");
		b.foodlist = f.get("foodlist");
		b.staffname = f.get("staffname");
		b.paytime = f.get("paydt");
		b.foodcounts = number(f.get("foodcounts"));
		b.paymoney = number(f.get("paymoney"));
		b.paytype = -1;
		b.clientcode = f.get("clientcode");
		b.cb = f.get("cb");
		s.addBill(b);
		return "success//" + b.billid;
	}

	private static boolean known(Shop s, String code) {
		for (Seat seat : s.seats)
			if (seat.code.equals(code))
				return true;
		return false;
	}

	/** The lines of an order-format bill, each padded to its seven fields. */
	static List<String[]> lines(String bill) {
		List<String[]> r = new ArrayList<>();
		for (String entry : bill.split("//")) {
			String[] p = entry.split("/", -1);
			if (p.length < 4)
				continue;
			String[] line = { p[0], p[1], p[2], p[3], "0", " ", " " };
			for (int i = 4; i < Math.min(7, p.length); i++)
				line[i] = p[i];
			r.add(line);
		}
		return r;
	}

	static String join(List<String[]> bill) {
		StringBuilder b = new StringBuilder();
		for (String[] line : bill) {
			if (b.length() > 0)
				b.append("//");
			b.append(String.join("/", line));
		}
		return b.toString();
	}

	/** The first line of that food with that state, practice, price, size and taste. */
	private static String[] find(List<String[]> bill, Form f, int state) {
		for (String[] line : bill)
			if (same(line, f.get("foodid"), state, f.get("practice"), number(f.get("price")), f.get("sizemodels"), f.get("tastes")))
				return line;
		return null;
	}

	private static boolean same(String[] line, String foodid, int state, String practice, float price, String size, String taste) {
		return line[0].equals(foodid) && line[3].trim().equals(String.valueOf(state)) && line[2].trim().equals(practice.trim())
				&& number(line[4]) == price && line[5].trim().equals(size.trim()) && line[6].trim().equals(taste.trim());
	}

	private static void take(List<String[]> bill, String[] line, float counts) {
		float left = number(line[1]) - counts;
		if (left > 0)
			line[1] = String.valueOf(left);
		else
			bill.remove(line);
	}

	/** Adds counts of the line's food as a line of that state, onto an equal line when there is one. */
	private static void add(List<String[]> bill, String[] like, int state, float counts) {
		for (String[] line : bill)
			if (same(line, like[0], state, like[2], number(like[4]), like[5], like[6])) {
				line[1] = String.valueOf(number(line[1]) + counts);
				return;
			}
		String[] line = like.clone();
		line[1] = String.valueOf(counts);
		line[3] = String.valueOf(state);
		bill.add(line);
	}

	private static float number(String s) {
		try {
			return Float.parseFloat(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
