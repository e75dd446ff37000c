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
	/** Orders for paper rolls (type 1) and printers (type 0) from the buy forms; they name no shop. */
	public final List<Buy> buys = new ArrayList<>();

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
		// accounts
		/** Renewal orders by trade number, made unpaid: only test code marks one paid. */
		public final Map<String, Renewal> renewals = new LinkedHashMap<>();
		/** The feedback sent from 意见反馈, oldest first. */
		public final List<String> messages = new ArrayList<>();
		// seats and ordering
		/** The open seats by seat code, each with its bill as down-bill-x sends it (order format). */
		public final Map<String, Table> tables = new LinkedHashMap<>();
		/** The tickets other devices sent for the main device to print (print-kitchen, print-tui, preprint-bill), oldest first. */
		public final List<PrintJob> printjobs = new ArrayList<>();
		/** The last number plate get-auto-paihao gave out. */
		public int lastpaihao;
		// checkout
		/** Paid and closed bills, oldest first: what payment stores, for the bill queries and the reports. */
		public final List<Bill> bills = new ArrayList<>();
		/** The takeaway fees (get-waimai-fee): package fee per item, minimum order, delivery fee (null: none set), hours. */
		public float wmpackagefee, wmbasefee;
		public Float wmpeisongfee;
		public String wmbegintime = "00:00", wmendtime = "23:59";
		/** The shop's scan-pay merchant (query-inn-by-name wxpays), set by the vendor: a new shop has none. */
		public String wxshanghuhao = "", wxpaytype = "wx";
		/** The scan-pay orders the app started, oldest first: none is ever paid here. */
		public final List<ScanTrade> scantrades = new ArrayList<>();
		/** The receipts other devices sent to the main device (print-bill), as their JSON text. */
		public final List<String> billprints = new ArrayList<>();
		// members
		/** Whether build-huiyuan-system has set up this shop's member tables. */
		public boolean huiyuanBuilt;
		/** The member water records, oldest first: one per change of a balance or points. */
		public final List<HyWater> hywaters = new ArrayList<>();
		// menu
		/** The foods sold out again by themselves, "id,id" as GuqingLand saves it (put-guqing-x). */
		public String autogq = "";
		// seats setup, pay types, QR ordering, reservations
		/** Mini-program (QR) ordering: on or off, its pay-first models ("on"/"off") for seats, fast food and takeaway. */
		public boolean xcxEnabled;
		public String xcxPayModel = "off", xcxKcPayModel = "off", xcxWmPayModel = "off";
		/** Dine-in opening hours, the order confirmation code and the notice the mini-program shows (the takeaway fees are the checkout's wm* fields). */
		public String dinnerBegin = "00:00", dinnerEnd = "23:59";
		public String xcxDowncode = "", xcxDynamicInfo = "";
		/** Reservations not yet opened on a seat, oldest first. */
		public final List<Order> orders = new ArrayList<>();
		/** Orders placed through the mini-program or by waiters, oldest first (waterdt "yyyy-MM-dd HH:mm:ss"). */
		public final List<XcxWater> xcxWaters = new ArrayList<>();
		// staff, branches, stock, backups
		/** The main shop's phone when this shop is bound as its branch (bind-shop), "" for a main shop. */
		public String parentShop = "";
		/** What the terminals may do (put-pos-power): each of Staffing.POWERS, "1" or "0"; empty until first set. */
		public final Map<String, String> powers = new LinkedHashMap<>();
		/** The stock of each food by its id, what goods-in brought and orders took. */
		public final Map<Integer, Stock> stock = new LinkedHashMap<>();
		/** The shop card's logo (update-inn), served as photodirpath/logo.jpg. */
		public byte[] logo;
		/** The last backup the app uploaded, its name and when. */
		public byte[] backup;
		public String backupName = "", backupTime = "";
		// reports, bookkeeping
		public boolean notepadBuilt;
		/** The bookkeeping categories: type 0 income (NotepadInActivity), 1 expense (NotepadOutActivity). */
		public final List<NoteType> noteTypes = new ArrayList<>();
		/** The bookkeeping entries that the notepad screens put; the sales entries come from the bills. */
		public final List<Water> waters = new ArrayList<>();
		public int nextNoteId = 1;
		public String notepadClearedAt = "";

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
				stamp = LocalDateTime.now().format(Backend.TIME) + "." + (++changes);
			}
			return stamp;
		}

		/** Keeps a paid or closed bill, numbered: the next id, and "yyyyMMdd-nnnn" for the day's nth bill. */
		public void addBill(Bill b) {
			String day = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
			b.id = Backend.nextId(bills, o -> o.id);
			b.billid = day + "-" + String.format("%04d", bills.stream().filter(o -> o.billid.startsWith(day)).count() + 1);
			bills.add(b);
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

	/** An open seat. */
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

	/** A ticket a device without printers sent to the main device: its code and the fields the app sent. */
	public static class PrintJob {
		public final String code;
		public final Map<String, String> fields;

		public PrintJob(String code, Map<String, String> fields) {
			this.code = code;
			this.fields = new LinkedHashMap<>(fields);
		}
	}

	/** A paid or closed bill, in the payment format of its foodlist. */
	public static class Bill {
		public int id, state;
		public String seatid = "", seatcodeid = "", seatname = "", foodlist = "", staffname = "", paytime = "";
		public float foodcounts, paymoney;
		/** The number the app shows and prints, "yyyyMMdd-nnnn"; the rest as payment sends it. */
		public String billid = "", paylist = "", paihao = "", waimai = "", huiyuan = "", taochanlist = "", clientcode = "", cb = "";
		public float servicemoney, clearmoney, kouchumoney, realpaymoney;
		public int zhekoulv = 100, paytype;
	}

	/** A scan-pay order: the code scanned from the customer's phone and the amount in fen. */
	public static class ScanTrade {
		public String outtradeno, transactionid, authcode, totalfee, paytype, state = "USERPAYING";
	}

	/** A reservation: foodlist is the JSON array the app sends (id, count, price, unit, sizemodel, taste). */
	public static class Order {
		public int id;
		public String name = "", tel = "", orderdt = "", eatdt = "", info = "", foodlist = "[]";
	}

	/** An order placed through the mini-program: billstring in the order format, classify 1 dine-in, 0 mini-program. */
	public static class XcxWater {
		public int id, type, classify, printed;
		public float money;
		public String seatcodeid = "", billstring = "", wmphone = "", wmaddress = "", paihao = "", wmtime = "", waterdt = "",
				staffname = "", remarks = "";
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

	/** The stock of one food: what is left and the last purchase price. */
	public static class Stock {
		public int foodid;
		public float kuchun, price;

		public Stock(int foodid) {
			this.foodid = foodid;
		}
	}

	/** A member's water record: magic as the client labels it (0 recharge, 1/2 points added/taken, 3 points at checkout, 5 redeemed, 6 consumption, 7 points taken back and 8 balance given back by a refund, info its label). */
	public static class HyWater {
		public int id, huiyuanid, magic;
		public float data;
		public String waterdt, info;

		public HyWater(int id, int huiyuanid, int magic, float data, String waterdt, String info) {
			this.id = id;
			this.huiyuanid = huiyuanid;
			this.magic = magic;
			this.data = data;
			this.waterdt = waterdt;
			this.info = info;
		}
	}

	/** A renewal order: its months move the paid-until date once, when its payment is seen. */
	public static class Renewal {
		public final String outTradeNo, payplat;
		public final int months;
		public final float money;
		public boolean paid, applied;

		public Renewal(String outTradeNo, String payplat, int months, float money) {
			this.outTradeNo = outTradeNo;
			this.payplat = payplat;
			this.months = months;
			this.money = money;
		}
	}

	/** An order from the buy forms. */
	public static class Buy {
		public int type, counts;
		public String name, tel, address;
	}

	/** A bookkeeping category. */
	public static class NoteType {
		public int id, type;
		public String name, info = "";

		public NoteType(int id, int type, String name) {
			this.id = id;
			this.type = type;
			this.name = name;
		}
	}

	/** A bookkeeping entry: type 0 income, 1 expense; waterdt yyyy-MM-dd HH:mm:ss. */
	public static class Water {
		public int id, type;
		public float money;
		public String project, info = "", waterdt;

		public Water(int id, int type, float money, String project, String waterdt) {
			this.id = id;
			this.type = type;
			this.money = money;
			this.project = project;
			this.waterdt = waterdt;
		}
	}
}
