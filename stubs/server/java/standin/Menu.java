// Stand-in for the vendor backend, its codes for the menu: categories, foods, set meals, practices, sold-out, photos.
// One code whose vendor name is unknown, named here: put-zuofas (ZuoFaTypeActivity, the whole list of practices).
package standin;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import standin.Store.Food;
import standin.Store.Ftype;
import standin.Store.Shop;
import standin.Store.Table;
import standin.Store.Zuofa;

class Menu implements Backend.Area {
	/** The category of the set meals: a set meal is a food of this type with its parts in taochanlist. */
	static final int TAOCHAN_FTYPE = 10000;

	private final Backend backend;

	Menu(Backend backend) {
		this.backend = backend;
	}

	@Override
	public String answer(String path, String code, Form f, String base) {
		if (path.equals("/tablet-inn-page.aspx")) {
			Shop s = backend.shop(f);
			switch (code) {
			case "insert-food": return told(s, insertFood(s, f), "food", "insert", s.foods.get(s.foods.size() - 1).id);
			case "update-food": return told(s, updateFood(s, f), "food", "update", num(f, "foodid"));
			case "del-food": {
				String r = delFood(s, f);
				return r.equals("success") ? told(s, r, "food", "delete", num(f, "foodid")) : r;
			}
			case "update-food-recommend": {
				String r = foodRecommend(s, f);
				for (String n : new String[] { "1", "2" })
					if (!f.get("foodid" + n).isEmpty())
						told(s, r, "food", "update", num(f, "foodid" + n));
				return r;
			}
			case "insert-ftype": return told(s, insertFtype(s, f), "ftype", "insert", s.ftypes.get(s.ftypes.size() - 1).id);
			case "update-ftype": return told(s, updateFtype(s, f), "ftype", "update", num(f, "ftypeid"));
			case "put-zuofas": return putZuofas(s, f);
			}
		} else if (path.equals("/tablet-dynamic-page.aspx")) {
			switch (code) {
			case "get-autogq":
				return backend.shop(f).autogq;
			case "put-guqing":
				backend.shop(f).guqing = guqing(f.get("guqing"));
				backend.push.send(backend.shop(f), null, "action", "guqingchange", "guqing", backend.shop(f).guqing);
				return "success";
			case "put-guqing-x": {
				Shop s = backend.shop(f);
				s.guqing = guqing(f.get("guqing"));
				s.autogq = autogq(f.get("autogq"));
				backend.push.send(s, null, "action", "guqingchange", "guqing", s.guqing);
				return "success";
			}
			}
		}
		return null;
	}

	/** The reply; the shop's devices hear that a food or category changed (innbase) and fetch it. */
	private String told(Shop s, String reply, String inntype, String magic, int objectid) {
		backend.push.send(s, null, "action", "innbase", "inntype", inntype, "magic", magic, "objectid", objectid);
		return reply;
	}

	private static String insertFood(Shop s, Form f) {
		Food food = new Food(Backend.nextId(s.foods, o -> o.id), num(f, "ftypeid"), f.get("name"), price(f));
		food.recommend = num(f, "recommend");
		food.buildtime = LocalDateTime.now().format(Backend.TIME);
		readFood(food, f);
		s.foods.add(food);
		if (food.ftypeid == TAOCHAN_FTYPE)
			s.taochans.state = 1;	// the first set meal shows the set-meal category
		storePhoto(s, food, f);
		return Backend.json(food);
	}

	private static String updateFood(Shop s, Form f) {
		Food food = food(s, num(f, "foodid"));
		int ftypeid = num(f, "ftypeid");
		float price = price(f);
		if (f.get("name").isEmpty())
			throw new Backend.Refusal("");
		food.ftypeid = ftypeid;
		food.name = f.get("name");
		food.price = price;
		readFood(food, f);
		storePhoto(s, food, f);
		return Backend.json(food);
	}

	private static void readFood(Food food, Form f) {
		if (food.name.isEmpty())
			throw new Backend.Refusal("");
		food.unit = f.get("unit");
		food.rebate = num(f, "rebate");
		food.helpcode = f.get("helpcode");
		food.info = f.get("info");
		food.sizemodels = f.get("sizemodels");
		food.tastes = f.get("tastes");
		food.taochanlist = f.get("taochanlist");
		food.saleinxcx = num(f, "saleinxcx");
		food.paypacketfee = num(f, "paypacketfee");
	}

	private static void storePhoto(Shop s, Food food, Form f) {
		Form.FilePart file = f.file("file");
		if (file != null && file.bytes.length > 0)
			s.putPhoto(food.id, file.bytes);
	}

	/** A food that a bill of an open seat holds is "quote"d: it stays until those bills are paid. */
	private static String delFood(Shop s, Form f) {
		Food food = food(s, num(f, "foodid"));
		String id = String.valueOf(food.id);
		for (Table t : s.tables.values())
			for (String line : t.bill.split("//"))
				if (line.split("/")[0].trim().equals(id))
					return "quote";
		s.foods.remove(food);
		s.photos.remove(food.id);
		return "success";
	}

	private static String foodRecommend(Shop s, Form f) {
		List<Food> changed = new ArrayList<>();
		for (String n : new String[] { "1", "2" }) {
			if (f.get("foodid" + n).isEmpty())
				continue;
			Food food = food(s, num(f, "foodid" + n));
			food.recommend = num(f, "recommend" + n);
			changed.add(food);
		}
		return Backend.json(Backend.obj("foods", changed));
	}

	private static String insertFtype(Shop s, Form f) {
		Ftype t = new Ftype(Backend.nextId(s.ftypes, o -> o.id < TAOCHAN_FTYPE ? o.id : 0), f.get("name"));
		t.recommend = num(f, "recommend");
		readFtype(t, f);
		s.ftypes.add(t);
		return Backend.json(t);
	}

	private static String updateFtype(Shop s, Form f) {
		int id = num(f, "ftypeid");
		for (Ftype t : s.ftypes)
			if (t.id == id && !f.get("name").isEmpty()) {
				t.name = f.get("name");
				readFtype(t, f);
				return Backend.json(t);
			}
		throw new Backend.Refusal("");
	}

	private static void readFtype(Ftype t, Form f) {
		if (t.name.isEmpty())
			throw new Backend.Refusal("");
		t.printertype = num(f, "printertype");
		t.printerid = f.get("printerid");
		t.chuancaiptype = num(f, "chuancaiptype");
		t.chuancaipid = f.get("chuancaipid");
		t.info = f.get("info");
	}

	/** The whole list of practices, "name//name//…": names kept keep their ids, new names get new ones. */
	private static String putZuofas(Shop s, Form f) {
		List<Zuofa> next = new ArrayList<>();
		int id = Backend.nextId(s.zuofas, z -> z.id);
		for (String name : f.get("zuofas").split("//")) {
			if (name.isEmpty())
				continue;
			Zuofa found = null;
			for (Zuofa z : s.zuofas)
				if (z.name.equals(name))
					found = z;
			next.add(found != null ? found : new Zuofa(id++, name));
		}
		s.zuofas.clear();
		s.zuofas.addAll(next);
		return Backend.json(Backend.obj("zuofas", s.zuofas));
	}

	/** The sold-out string "id/0|1//…" as the app sends it; get-guqing gives it back at the next login. */
	private static String guqing(String value) {
		if (value.isEmpty())
			return "";
		StringBuilder b = new StringBuilder();
		for (String item : value.split("//")) {
			String[] p = item.split("/");
			if (p.length != 2 || !p[0].matches("\\d+") || !p[1].matches("[01]"))
				throw new Backend.Refusal("error//guqing");
			b.append(b.length() > 0 ? "//" : "").append(p[0]).append('/').append(p[1]);
		}
		return b.toString();
	}

	/** The auto sold-out list "id,id": get-autogq gives it back, and the app parses each id as an int. */
	private static String autogq(String value) {
		if (!value.isEmpty() && !value.matches("\\d+(,\\d+)*"))
			throw new Backend.Refusal("error//autogq");
		return value;
	}

	private static Food food(Shop s, int id) {
		for (Food food : s.foods)
			if (food.id == id)
				return food;
		throw new Backend.Refusal("");
	}

	private static int num(Form f, String name) {
		try {
			return Integer.parseInt(f.get(name).trim());
		} catch (NumberFormatException e) {
			throw new Backend.Refusal("");
		}
	}

	private static float price(Form f) {
		try {
			return Float.parseFloat(f.get("price").trim());
		} catch (NumberFormatException e) {
			throw new Backend.Refusal("");
		}
	}
}
