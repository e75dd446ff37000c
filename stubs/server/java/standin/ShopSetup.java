// Stand-in for the vendor backend, its codes for seats and floors, pay types, QR ordering, reservations, must-order foods, mini-program orders.
package standin;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.Store.Floor;
import standin.Store.Order;
import standin.Store.Seat;
import standin.Store.Shop;
import standin.Store.Table;
import standin.Store.XcxWater;

class ShopSetup implements Backend.Area {
	private static final DateTimeFormatter EATDT = DateTimeFormatter.ofPattern("yyyy-M-d H:mm");
	private static final Pattern HHMM = Pattern.compile("([01]\\d|2[0-3]):[0-5]\\d");
	private static final Pattern PAYTYPE = Pattern.compile("[^/]*/[01]");

	private final Backend backend;
	/** Reservation ids run across all shops: del-order and openseat-order name no shop. */
	private int lastOrderId;

	ShopSetup(Backend backend) {
		this.backend = backend;
	}

	@Override
	public String answer(String path, String code, Form f, String base) {
		switch (path) {
		case "/tablet-inn-page.aspx": {
			String r = inn(code, f);
			if (r != null && code.matches("(insert|update|del)-(floor|seat)") && (r.startsWith("{") || r.equals("success"))) {
				// the shop's devices hear of the floor or seat and fetch it (innbase)
				String inntype = code.substring(code.indexOf('-') + 1);
				Matcher id = Pattern.compile("\"id\":(\\d+)").matcher(r);
				backend.push.send(backend.shop(f), null, "action", "innbase", "inntype", inntype,
						"magic", code.startsWith("del") ? "delete" : code.substring(0, 6),
						"objectid", code.startsWith("insert") && id.find() ? Integer.parseInt(id.group(1)) : number(f.get(inntype + "id")));
			}
			return r;
		}
		case "/tablet-dynamic-page.aspx":
			return dynamic(code, f);
		case "/tablet-order-page.aspx":
			return order(code, f);
		case "/tablet-xcxxiadan-page.aspx":
			return xcxxiadan(code, f);
		}
		return null;
	}

	// seats and floors ---------------------------------------------------------------------

	private String inn(String code, Form f) {
		switch (code) {
		case "insert-floor": {
			Shop s = backend.shop(f);
			if (f.get("name").isEmpty())
				return "";
			Floor floor = new Floor(Backend.nextId(s.floors, fl -> fl.id), f.get("name"));
			floor.info = f.get("info");
			s.floors.add(floor);
			return Backend.json(floor);
		}
		case "update-floor": {
			Floor floor = floor(backend.shop(f), number(f.get("floorid")));
			if (floor == null || f.get("name").isEmpty())
				return "";
			floor.name = f.get("name");
			floor.info = f.get("info");
			return Backend.json(floor);
		}
		case "del-floor": {
			Shop s = backend.shop(f);
			Floor floor = floor(s, number(f.get("floorid")));
			if (floor == null || s.seats.stream().anyMatch(seat -> seat.floorid == floor.id))
				return "error";
			s.floors.remove(floor);
			return "success";
		}
		case "insert-seat":
		case "update-seat": {
			Shop s = backend.shop(f);
			boolean insert = code.equals("insert-seat");
			Seat seat = insert ? null : seat(s, number(f.get("seatid")));
			int floorid = number(f.get("floorid"));
			if ((!insert && seat == null) || f.get("name").isEmpty() || floor(s, floorid) == null)
				return "";
			int sites;
			float servicemoney;
			try {
				sites = Integer.parseInt(f.get("sites"));
				servicemoney = Float.parseFloat(f.get("servicemoney"));
			} catch (NumberFormatException e) {
				return "";
			}
			if (insert) {
				seat = new Seat(Backend.nextId(s.seats, st -> st.id), f.get("name"), floorid, sites);
				s.seats.add(seat);
			}
			seat.name = f.get("name");
			seat.floorid = floorid;
			seat.sites = sites;
			seat.servicemoney = servicemoney;
			seat.info = f.get("info");
			return Backend.json(seat);
		}
		case "del-seat": {
			Shop s = backend.shop(f);
			Seat seat = seat(s, number(f.get("seatid")));
			if (seat == null)
				return "error";
			if (s.tables.containsKey(seat.code))
				return "quote";
			s.seats.remove(seat);
			return "success";
		}
		}
		return null;
	}

	// pay types, QR ordering settings, must-order foods ------------------------------------

	private String dynamic(String code, Form f) {
		switch (code) {
		case "set-huiyuan-pay-must":
			backend.shop(f).hypaymust = Boolean.parseBoolean(f.get("paymust"));
			return "success";
		case "put-paytype": {
			Shop s = backend.shop(f);
			String[] types = f.get("paytype").split("//", -1);
			if (types.length != 10)
				return "error";
			for (String t : types)
				if (!PAYTYPE.matcher(t).matches())
					return "error";
			s.paytypes = f.get("paytype");
			return "success";
		}
		case "get-xcx-enabler":
			return String.valueOf(backend.shop(f).xcxEnabled);
		case "set-xcx-enabler":
			backend.shop(f).xcxEnabled = Boolean.parseBoolean(f.get("enabler"));
			return "success";
		case "get-xcx-payment-model":
			return backend.shop(f).xcxPayModel;
		case "get-xcx-kc-pay-model":
			return backend.shop(f).xcxKcPayModel;
		case "get-xcx-wm-pay-model":
			return backend.shop(f).xcxWmPayModel;
		case "put-xcx-normalseat-model":
		case "put-xcx-kc-pay-model":
		case "put-xcx-wm-pay-model": {
			Shop s = backend.shop(f);
			String model = f.get("model");
			if (!model.equals("on") && !model.equals("off"))
				return "error";
			if (code.equals("put-xcx-normalseat-model"))
				s.xcxPayModel = model;
			else if (code.equals("put-xcx-kc-pay-model"))
				s.xcxKcPayModel = model;
			else
				s.xcxWmPayModel = model;
			return "success";
		}
		case "get-dinner-time": {
			Shop s = backend.shop(f);
			return Backend.json(Backend.obj("begintime", s.dinnerBegin, "endtime", s.dinnerEnd));
		}
		case "put-dinner-time": {
			Shop s = backend.shop(f);
			if (!HHMM.matcher(f.get("begintime")).matches() || !HHMM.matcher(f.get("endtime")).matches())
				return "error";
			s.dinnerBegin = f.get("begintime");
			s.dinnerEnd = f.get("endtime");
			return "success";
		}
		case "put-waimai-fee": {
			Shop s = backend.shop(f);
			float packagemoney, basefeemoney, peisongmoney;
			try {
				packagemoney = Float.parseFloat(f.get("packagemoney"));
				basefeemoney = Float.parseFloat(f.get("basefeemoney"));
				peisongmoney = Float.parseFloat(f.get("peisongmoney"));
			} catch (NumberFormatException e) {
				return "error";
			}
			if (packagemoney < 0 || basefeemoney < 0 || peisongmoney < 0
					|| !HHMM.matcher(f.get("wmbegintime")).matches() || !HHMM.matcher(f.get("wmendtime")).matches())
				return "error";
			s.wmpackagefee = packagemoney;
			s.wmbasefee = basefeemoney;
			s.wmpeisongfee = peisongmoney;
			s.wmbegintime = f.get("wmbegintime");
			s.wmendtime = f.get("wmendtime");
			return "success";
		}
		case "get-xcx-down-code":
			return backend.shop(f).xcxDowncode;
		case "put-xcx-down-code": {
			Shop s = backend.shop(f);
			if (f.get("downcode").length() > 2)
				return "error";
			s.xcxDowncode = f.get("downcode");
			return "success";
		}
		case "get-xcx-dynamic-info":
			return backend.shop(f).xcxDynamicInfo;
		case "put-xcx-dynamic-info":
			backend.shop(f).xcxDynamicInfo = f.get("dynamicinfo");
			return "success";
		case "set-beforehand": {
			Shop s = backend.shop(f);
			String foodlist = f.get("foodlist");
			if (!foodlist.isEmpty()) {
				for (String one : foodlist.split("//")) {
					String[] idType = one.split("/");
					if (idType.length != 2 || !(idType[1].equals("0") || idType[1].equals("1"))
							|| s.foods.stream().noneMatch(food -> String.valueOf(food.id).equals(idType[0])))
						return "error";
				}
			}
			s.beforehandEnabled = Boolean.parseBoolean(f.get("enabler"));
			s.beforehandFoods = foodlist;
			return "success";
		}
		}
		return null;
	}

	// reservations ------------------------------------------------------------------------

	private String order(String code, Form f) {
		switch (code) {
		case "query-orders": {
			Shop s = backend.shop(f);
			String key = f.get("key");
			List<Object> rows = new ArrayList<>();
			for (Order o : s.orders)
				if (key.isEmpty() || o.name.contains(key) || o.tel.contains(key))
					rows.add(o);
			return Backend.json(Backend.obj("orders", rows));
		}
		case "insert-order":
		case "update-order": {
			Shop s = backend.shop(f);
			boolean insert = code.equals("insert-order");
			Order o = insert ? new Order() : order(s, number(f.get("orderid")));
			if (o == null || f.get("name").isEmpty())
				return "";
			String eatdt;
			try {
				eatdt = LocalDateTime.parse(f.get("eatdt"), EATDT).format(Backend.TIME);
			} catch (DateTimeParseException e) {
				return "";
			}
			if (!f.get("foodlist").startsWith("["))
				return "";
			if (insert) {
				o.id = ++lastOrderId;
				o.orderdt = LocalDateTime.now().format(Backend.TIME);
				s.orders.add(o);
			}
			o.name = f.get("name");
			o.tel = f.get("tel");
			o.eatdt = eatdt;
			o.info = f.get("info");
			o.foodlist = f.get("foodlist");
			return Backend.json(o);
		}
		case "del-order": {
			for (Shop s : backend.store().shops.values())
				if (s.orders.removeIf(o -> String.valueOf(o.id).equals(f.get("orderid"))))
					return "success";
			return "error";
		}
		case "openseat-order": {
			for (Shop s : backend.store().shops.values()) {
				Order o = order(s, number(f.get("orderid")));
				Seat seat = seat(s, number(f.get("seatid")));
				if (o == null)
					continue;
				if (seat == null)
					return "error";
				s.orders.remove(o);
				s.tables.computeIfAbsent(seat.code, c -> new Table(c, 0, LocalDateTime.now().format(Backend.TIME)));
				return "success";
			}
			return "error";
		}
		}
		return null;
	}

	// mini-program orders -----------------------------------------------------------------

	private String xcxxiadan(String code, Form f) {
		switch (code) {
		case "get-xcxxiadan-waters": {
			Shop s = backend.shop(f);
			String since = LocalDateTime.now().minusHours(24).format(Backend.TIME);
			List<Object> rows = new ArrayList<>();
			for (XcxWater w : s.xcxWaters)
				if (w.waterdt.compareTo(since) >= 0)
					rows.add(w);
			return Backend.json(Backend.obj("xxwaters", rows));
		}
		case "remove-one-xcxxiadan-water":
			return backend.shop(f).xcxWaters.removeIf(w -> String.valueOf(w.id).equals(f.get("waterid"))) ? "success" : "error";
		case "remove-all-water":
			backend.shop(f).xcxWaters.clear();
			return "success";
		}
		return null;
	}

	// -------------------------------------------------------------------------------------


	private static int number(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return Integer.MIN_VALUE;
		}
	}

	private static Floor floor(Shop s, int id) {
		return s.floors.stream().filter(fl -> fl.id == id).findFirst().orElse(null);
	}

	private static Seat seat(Shop s, int id) {
		return s.seats.stream().filter(st -> st.id == id).findFirst().orElse(null);
	}

	private static Order order(Shop s, int id) {
		return s.orders.stream().filter(o -> o.id == id).findFirst().orElse(null);
	}
}
