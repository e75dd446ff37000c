// Stand-in for the vendor backend, its codes for printers: network, cloud and Bluetooth printers, bill and dish-runner printer choice.
package standin;

import java.util.List;

import standin.Store.BPrinter;
import standin.Store.Buy;
import standin.Store.KPrinter;
import standin.Store.Shop;
import standin.Store.YPrinter;

/**
 * Codes on /tablet-inn-page.aspx: insert-/update-/del-kprinter, insert-/update-/del-yprinter, put-bill-printer,
 * put-huacai-printer, and au-bprinter (its vendor name unknown, named here: the Bluetooth printer form adds one with
 * bprinterid -1 or edits one).
 * On /tablet-buyprinter-page.aspx: buy (paper or printer orders, kept in the store).
 */
class Printing implements Backend.Area {
	private final Backend backend;

	Printing(Backend backend) {
		this.backend = backend;
	}

	@Override
	public String answer(String path, String code, Form f, String base) {
		if (path.equals("/tablet-buyprinter-page.aspx") && code.equals("buy"))
			return buy(f);
		if (!path.equals("/tablet-inn-page.aspx"))
			return null;
		switch (code) {
		case "insert-kprinter":
			return kprinter(backend.shop(f), null, f);
		case "update-kprinter": {
			KPrinter row = byId(backend.shop(f).kprinters, f.get("kprinterid"));
			return row == null ? "error//kprinter" : kprinter(backend.shop(f), row, f);
		}
		case "del-kprinter":
			return delete(backend.shop(f).kprinters, f.get("kprinterid"));
		case "insert-yprinter":
			return yprinter(backend.shop(f), null, f);
		case "update-yprinter": {
			YPrinter row = byId(backend.shop(f).yprinters, f.get("yprinterid"));
			return row == null ? "error//yprinter" : yprinter(backend.shop(f), row, f);
		}
		case "del-yprinter":
			return delete(backend.shop(f).yprinters, f.get("yprinterid"));
		case "au-bprinter":
			return bprinter(backend.shop(f), f);
		case "put-bill-printer":
			return putBill(backend.shop(f), f);
		case "put-huacai-printer":
			return putHuacai(backend.shop(f), f);
		}
		return null;
	}

	private static String kprinter(Shop s, KPrinter row, Form f) {
		String name = f.get("name"), netip = f.get("netip");
		int port = number(f.get("netport"), 0);
		if (name.isEmpty() || netip.isEmpty() || port <= 0)
			return "error//kprinter";
		if (row == null) {
			row = new KPrinter(Backend.nextId(s.kprinters, r -> r.id), name, netip, port);
			s.kprinters.add(row);
		}
		row.name = name;
		row.netip = netip;
		row.netport = port;
		row.width = number(f.get("width"), 58);
		row.online = number(f.get("online"), 0);
		row.info = f.get("info");
		return Backend.json(Backend.fields(row));
	}

	private static String yprinter(Shop s, YPrinter row, Form f) {
		String name = f.get("name"), sn = f.get("sn"), key = f.get("key");
		if (name.isEmpty() || sn.isEmpty() || key.isEmpty())
			return "error//yprinter";
		if (row == null) {
			row = new YPrinter(Backend.nextId(s.yprinters, r -> r.id), name, sn, key);
			s.yprinters.add(row);
		}
		row.name = name;
		row.sn = sn;
		row.key = key;
		row.width = number(f.get("width"), 58);
		row.online = number(f.get("online"), 0);
		row.info = f.get("info");
		return Backend.json(Backend.fields(row));
	}

	private static String bprinter(Shop s, Form f) {
		String name = f.get("name"), address = f.get("address");
		if (name.isEmpty() || address.isEmpty())
			return "error//bprinter";
		BPrinter row = byId(s.bprinters, f.get("bprinterid"));
		if (row == null && !f.get("bprinterid").equals("-1"))
			return "error//bprinter";
		if (row == null) {
			row = new BPrinter(Backend.nextId(s.bprinters, r -> r.id), name, address);
			s.bprinters.add(row);
		}
		row.name = name;
		row.address = address;
		row.type = number(f.get("type"), 58);
		row.ispair = number(f.get("ispair"), 1);
		row.online = number(f.get("online"), 0);
		row.info = f.get("info");
		return Backend.json(Backend.fields(row));
	}

	// The bill printer: type 0 with id -1 clears it; otherwise the printer must exist in its kind.
	private static String putBill(Shop s, Form f) {
		int type = number(f.get("printertype"), -1), id = number(f.get("printerid"), -1);
		if (!exists(s, type, id))
			return "error//printer";
		s.billhuas.printertype = type;
		s.billhuas.printerid = id;
		return "success";
	}

	private static String putHuacai(Shop s, Form f) {
		int type = number(f.get("huacaiptype"), -1), id = number(f.get("huacaipid"), -1);
		if (!exists(s, type, id))
			return "error//printer";
		s.billhuas.huacaiptype = type;
		s.billhuas.huacaipid = id;
		return "success";
	}

	private static boolean exists(Shop s, int type, int id) {
		switch (type) {
		case 0:
			return id == -1;
		case 1:
			return byId(s.kprinters, String.valueOf(id)) != null;
		case 2:
			return byId(s.bprinters, String.valueOf(id)) != null;
		case 4:
			return byId(s.yprinters, String.valueOf(id)) != null;
		}
		return false;
	}

	private String buy(Form f) {
		int counts = number(f.get("counts"), 0);
		if (f.get("name").isEmpty() || f.get("tel").isEmpty() || f.get("address").isEmpty() || counts <= 0)
			return "error//buy";
		Buy b = new Buy();
		b.type = number(f.get("type"), -1);
		b.name = f.get("name");
		b.tel = f.get("tel");
		b.address = f.get("address");
		b.counts = counts;
		backend.store().buys.add(b);
		return "success";
	}

	private static String delete(List<?> rows, String id) {
		Object row = byId(rows, id);
		if (row == null)
			return "error//printer";
		rows.remove(row);
		return "success";
	}

	private static <T> T byId(List<T> rows, String id) {
		for (T row : rows)
			if (String.valueOf(Backend.fields(row).get("id")).equals(id))
				return row;
		return null;
	}


	private static int number(String s, int otherwise) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}
}
