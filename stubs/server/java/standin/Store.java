// Stand-in for the vendor backend's database: accounts, staff and shop data in memory, keyed by the shop's phone.
package standin;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Store {
	public static final String DEMO_PHONE = "13000000000";
	public static final String DEMO_PASSWORD = "DEMO_PASSWORD";

	public String appVersion = "1.0";
	public boolean forcedUpgrade;
	public String upgradeInfo = "";
	public String notice = "";
	public byte[] apk;
	public final Map<String, String> vendor = new LinkedHashMap<>();
	public final Map<String, Shop> shops = new LinkedHashMap<>();
	public final Map<String, Staff> staff = new LinkedHashMap<>();
	public final Map<String, String> lastCode = new HashMap<>();

	public Store() {
		vendor.put("tel", "0000-0000000");
		vendor.put("mainpage", "http://www.vendorhome.example/");
		vendor.put("taobaourl", "");
		vendor.put("oneposurl", "");
		vendor.put("bluetoothprinturl", "");
		vendor.put("paperprinturl", "");
		vendor.put("kitchenprinturl", "");
		vendor.put("qqhao", "100000000");
		vendor.put("weixinhao", "18900000002");
		vendor.put("seevideourl", "http://m.vendorhome.example/col.jsp?id=104");
		vendor.put("cloudprinturl", "");
		vendor.put("shangmiurl", "");
		register(DEMO_PHONE, DEMO_PASSWORD, "0");
	}

	public synchronized Shop register(String phone, String password, String oem) {
		if (phone.isEmpty() || shops.containsKey(phone))
			return null;
		Shop shop = new Shop(phone, password, oem);
		shops.put(phone, shop);
		return shop;
	}

	public synchronized Shop shop(String phone) {
		return shops.get(phone);
	}

	public synchronized Staff addStaff(String parent, String phone, String password, String staffname, int opertype) {
		Staff s = new Staff(parent, phone, password, staffname, opertype);
		staff.put(phone, s);
		return s;
	}

	public static class Shop {
		public final String phone;
		public String password;
		public String oem;
		public LocalDate paidUntil;
		public boolean disabled;
		public String mainDevice;
		public boolean mainOnline;

		public final List<Floor> floors = new ArrayList<>();
		public final List<Seat> seats = new ArrayList<>();
		public final List<Ftype> ftypes = new ArrayList<>();
		public final List<Food> foods = new ArrayList<>();
		public final List<Zuofa> zuofas = new ArrayList<>();
		public final List<KPrinter> kprinters = new ArrayList<>();
		public final List<BPrinter> bprinters = new ArrayList<>();
		public final List<YPrinter> yprinters = new ArrayList<>();
		public final Inn inn = new Inn();
		public final Taochans taochans = new Taochans();
		public final BillHuas billhuas = new BillHuas();
		public String guqing = "";
		/** The ten extension pay modes, "alias/state//…": a new shop has them unnamed and off. */
		public String paytypes = String.join("//", Collections.nCopies(10, "/0"));
		public boolean hypaymust;
		public boolean beforehandEnabled;
		public String beforehandFoods = "";
		public final List<HyType> hytypes = new ArrayList<>();
		public final List<Member> members = new ArrayList<>();
		public final Map<Integer, byte[]> photos = new HashMap<>();
		// accounts (issue 6)
		// seats and ordering (issue 7)
		/** The open seats by seat code, each with its bill as down-bill-x sends it (order format). */
		public final Map<String, Table> tables = new LinkedHashMap<>();
		// checkout (issue 8)
		/** Paid and closed bills, oldest first: what payment stores, for the bill queries and the reports. */
		public final List<Bill> bills = new ArrayList<>();
		// members (issue 9)
		// menu (issue 10)
		// seats setup, pay types, QR ordering, reservations (issue 11)
		// staff, branches, stock, backups (issue 12)
		// printers (issue 13)
		// reports, bookkeeping (issue 14)
		// push (issue 15)

		private String stampedXml;
		private String stamp;
		private int changes;

		Shop(String phone, String password, String oem) {
			this.phone = phone;
			this.password = password;
			this.oem = oem;
		}

		public int leftdays() {
			if (paidUntil == null)
				return 0;
			return (int) Math.max(0, ChronoUnit.DAYS.between(LocalDate.now(), paidUntil));
		}

		public synchronized String innStamp() {
			String xml = Backend.innXml(this);
			if (!xml.equals(stampedXml)) {
				stampedXml = xml;
				stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")) + "." + (++changes);
			}
			return stamp;
		}

		public void putPhoto(int foodid, byte[] jpg) {
			photos.put(foodid, jpg);
		}
	}

	public static class Staff {
		public final String parent;
		public final String phone;
		public String password;
		public String staffname;
		public int opertype;
		public boolean disabled;

		Staff(String parent, String phone, String password, String staffname, int opertype) {
			this.parent = parent;
			this.phone = phone;
			this.password = password;
			this.staffname = staffname;
			this.opertype = opertype;
		}
	}

	/** An open seat (issue 7). */
	public static class Table {
		public final String seatcode;
		public int peoples;
		public String opentime, bill = "", remarks = "", staffname = "";

		public Table(String seatcode, int peoples, String opentime) {
			this.seatcode = seatcode;
			this.peoples = peoples;
			this.opentime = opentime;
		}
	}

	/** A paid or closed bill (issue 8), in the payment format of its foodlist. */
	public static class Bill {
		public int id, state;
		public String seatid = "", seatcodeid = "", seatname = "", foodlist = "", staffname = "", paytime = "";
		public float foodcounts, paymoney;
	}

	public static class Floor {
		public int id;
		public String name, info = "";

		public Floor(int id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	public static class Seat {
		public int id, floorid, sites;
		public String code, name, info = "";
		public float servicemoney;

		public Seat(int id, String name, int floorid, int sites) {
			this.id = id;
			this.code = String.valueOf(id);
			this.name = name;
			this.floorid = floorid;
			this.sites = sites;
		}
	}

	public static class Ftype {
		public int id, printertype, recommend, chuancaiptype;
		public String name, printerid = "-1", info = "", chuancaipid = "-1";

		public Ftype(int id, String name) {
			this.id = id;
			this.name = name;
			this.recommend = id;
		}
	}

	public static class Food {
		public int id, ftypeid, rebate = 100, recommend, saleinxcx = 1, paypacketfee = 1;
		public String code, name, unit = "份", helpcode = "", buildtime = "", info = "";
		public String sizemodels = "", tastes = "", taochanlist = "";
		public float price;

		public Food(int id, int ftypeid, String name, float price) {
			this.id = id;
			this.code = String.valueOf(id);
			this.ftypeid = ftypeid;
			this.name = name;
			this.price = price;
		}
	}

	public static class Zuofa {
		public int id;
		public String name, info = "";

		public Zuofa(int id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	public static class KPrinter {
		public int id, netport, online = 1, width = 80;
		public String name, netip, info = "";

		public KPrinter(int id, String name, String netip, int netport) {
			this.id = id;
			this.name = name;
			this.netip = netip;
			this.netport = netport;
		}
	}

	public static class BPrinter {
		public int id, ispair = 1, type, online = 1;
		public String name, address, info = "";

		public BPrinter(int id, String name, String address) {
			this.id = id;
			this.name = name;
			this.address = address;
		}
	}

	public static class YPrinter {
		public int id, online = 1, width = 80;
		public String name, sn, key, info = "";

		public YPrinter(int id, String name, String sn, String key) {
			this.id = id;
			this.name = name;
			this.sn = sn;
			this.key = key;
		}
	}

	public static class Inn {
		public String name = "", tel = "", address = "";
	}

	public static class Taochans {
		public int state, printertype, chuancaiptype;
		public String printerid = "-1", chuancaipid = "-1";
	}

	public static class BillHuas {
		public int printertype, printerid = -1, huacaiptype, huacaipid = -1;
	}

	public static class HyType {
		public int id, rebate = 100, score;
		public String name, info = "";

		public HyType(int id, String name, int rebate) {
			this.id = id;
			this.name = name;
			this.rebate = rebate;
		}
	}

	public static class Member {
		public int id, sex, hytypeid, scores;
		public float moneys;
		public String name, cardnumber, phone, birthday = "", registerdt = "", info = "";

		public Member(int id, String name, String cardnumber, String phone, int hytypeid) {
			this.id = id;
			this.name = name;
			this.cardnumber = cardnumber;
			this.phone = phone;
			this.hytypeid = hytypeid;
		}
	}
}
