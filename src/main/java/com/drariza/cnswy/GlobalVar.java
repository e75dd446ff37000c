/*
 * Holds the app's shared in-memory state as public static fields (floors, seats, dish types,
 * dishes, printers, cooking methods, the current order lines, payment slots, screen metrics and
 * staff values), along with static helpers that read and update that state. Most lookups scan one
 * collection in a straight line for a matching id or code and return the first hit or null. Order
 * and bill data travel as text: entries are joined by "//" and the fields inside an entry by "/".
 * The encoders build these strings from chooseItems, and the decoders rebuild item lists by
 * resolving food ids against foodItems, so foodItems must be loaded before any decoding. Other
 * helpers format money, measure dish tile heights from gridvew_width, pad receipt text, name
 * payment modes and bill states, copy files and tint views. Only the insert*Lock methods
 * synchronize, and each locks on the collection it adds to.
 */
package com.drariza.cnswy;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drariza.alipush.AliCloudPushApplication;
import com.drariza.structs.BPrinterItem;
import com.drariza.structs.BillHuacaiPItem;
import com.drariza.structs.ChooseItem;
import com.drariza.structs.FloorItem;
import com.drariza.structs.FoodGuige;
import com.drariza.structs.FoodItem;
import com.drariza.structs.FoodOrder;
import com.drariza.structs.FoodPMust;
import com.drariza.structs.FoodTaochan;
import com.drariza.structs.FtypeItem;
import com.drariza.structs.KPrinterItem;
import com.drariza.structs.PosPayItem;
import com.drariza.structs.PrintItem;
import com.drariza.structs.SeatItem;
import com.drariza.structs.StockItem;
import com.drariza.structs.TaochanPItem;
import com.drariza.structs.YPrinterItem;
import com.drariza.structs.ZuofaItem;
import com.drariza.utils.PreferenceUtils;
import com.drariza.utils.StorageUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GlobalVar {
	public static List<FloorItem> floorItems = new ArrayList<FloorItem>();
	
	// 坐席列表
	public static Set<SeatItem> seatItems = new TreeSet<SeatItem>();
	public static SeatItem addnewSeatItem = null;	//新建坐席
	
	// 菜品类别
	public static Set<FtypeItem> ftypeItems = new TreeSet<FtypeItem>();
	
	// 菜品列表
	public static Set<FoodItem> foodItems = new TreeSet<FoodItem>();
	public static FoodItem addnewFoodItem = null;	//新建菜品
	
	// 厨房打印机列表
	public static List<KPrinterItem> kprinterItems = new ArrayList<KPrinterItem>();
	// 蓝牙打印机列表
	public static List<BPrinterItem> bprinterItems = new ArrayList<BPrinterItem>();
	// 云打印机列表
	public static List<YPrinterItem> yprinterItems = new ArrayList<YPrinterItem>();
	// 做法列表
	public static List<ZuofaItem> zuofaItems = new ArrayList<ZuofaItem>();
	
	/**
	 * Shared single instances that callers read and fill. No method in this class touches them.
	 */
	public static TaochanPItem taochanPItem = new TaochanPItem();
	public static BillHuacaiPItem billhuacaiPItem = new BillHuacaiPItem();
	
	// 当前选中的坐席
	public static SeatItem select_seatitem = null;
	
	// 已点的菜品
	public static List<ChooseItem> chooseItems = new ArrayList<ChooseItem>();
	
	// 查找的菜品
	public static List<FoodItem> findFoodItems = new ArrayList<FoodItem>();
	
	// 沽清列表
	public static List<StockItem> stockItems = new ArrayList<StockItem>();
	
	// Pos机支付方式
	public static PosPayItem[] pospayItems = new PosPayItem[10];

	
	/**
	 * Order-line states. getXiadanBillString always writes state 1 into each entry it encodes.
	 */
	public static final int FS_WEIXIADAN = 0;		//未下单
	public static final int FS_XIADAN = 1;			//已下单
	
	// 全局套餐ftypeid
	public final static int TAOCHAN_FTYPE_ID = 10000;
	
	/**
	 * Seat state values. matchStateToSeat stores whatever int it is given and does not check it
	 * against these.
	 */
	public static final int SS_FREE = 0;
	public static final int SS_USED = 1;
	/**
	 * Not read anywhere in this class.
	 */
	public final static int MAXFOOD_ID = 1000000;
	public final static long DOUBLE_CLICK_INTERVAL = 1000;		//双击事件的间隔，每次单击事件出现时，与前次单击事件的间隔小于此则认为是双击事件
	
	// 本地数据库文件名
	public final static String local_dbname = "payment_db.sqlite";

	public static final String[] Sheets = {"大图片模式","小图片模式","列表模式"};
	
	public static int screen_width;
	public static int screen_height;
	/**
	 * Total width of the dish grid. getFoodItemShowHeight divides it by the column count, so it
	 * must be set before any heights are calculated.
	 */
	public static int gridvew_width;
	public static float scrren_density = 1;
	public static float scrren_bigger = 7;
	public static int longest_small = 100;

	/**
	 * Not read anywhere in this class.
	 */
	public static String programpath = null;
	
	/**
	 * isTest dereferences this value, so it must be assigned before isTest is called.
	 */
	public static String current_phone = null;		//当前用户的手机号
	public static int left_used_days = 0;		// 当前用户剩余使用天数
	
	/**
	 * Used by getInsideStorageUri and setBoundImage. It must be assigned before either method
	 * runs.
	 */
	public static AliCloudPushApplication applicationContext = null;
	
	public static String mainpos_login_state = "on";		//主机连接状态
	public static String taobao_url = "https://item.taobao.com/item.htm?id=524389046797";
	public static String see_video_url = "http://m.vendorhome.example/col.jsp?id=104";
	public static String one_machine_url = "";
	public static String kitchen_print_url = "";
	public static String cloud_print_url = "";
	public static String bluetooth_print_url = "https://item.taobao.com/item.htm?ft=t&id=524360563880";
	public static String parper_print_url = "";
	public static String mainpage_url = "http://www.vendorhome.example/";
	public static String tel = "0000-0000000";
	public static String qqhao = "100000000";
	public static final String userprotocol_url = "http://www.helpdesk.example/userprotocol.htm";
	public static final String privacy_url = "http://www.helpdesk.example/privacy.htm";
	public static final String askingpage_url = "http://www.helpdesk.example/askpage.htm";
	public static String weixinhao = "18900000002";
	public static String shangmi_url = "";
	/**
	 * isOEM compares this value against two fixed strings.
	 */
	public static String oemhao = "0";		//OEM号，默认为0
	public static String last_modifiedtime_innxml = "";
	public static String inn_xmlfile_url = "";
	public static String huiyuan_xmlfile_url = "";
	/**
	 * getFoodPhotoPath prefixes this directory onto every photo name.
	 */
	public static String photo_dir_url = "";
	public final static String TESTPHONE = "13000000000";
	public static boolean _is_maindevice = false;
	public static boolean _is_administrator = false;
	public static boolean is_landscape = false;
	public static double screenInches = 0;			// 屏幕尺寸（英寸）
	
	// 本地网络服务
	public static com.drariza.server.MultiJabberServer jabberserver = null;
	
	// 餐厅
	public static String innnameString = "";
	public static String innphoneString = "";
	public static String innaddressString = "";
	
	public static String versionString = "";
	
	public static String staff_phone = null;		//手机号码
	/**
	 * getUtf8StaffName URL-encodes this name.
	 */
	public static String staff_name = null;			//操作员的名称
	/**
	 * isShopmanager treats 100 as the manager type, and the default of 1 does not qualify.
	 */
	public static int staff_type = 1;		//操作员类型：100:经理
	public static boolean huiyuan_pay_must = false;		// 会员结账时必须支付
	public static boolean would_to_reload_datas = false;	// 数据还原后需要重新载入
	
	// 预点餐功能
	public static boolean pmust_enable = false;
	// 预点餐的菜品列表
	public static List<FoodPMust> pmustFoods = new ArrayList<FoodPMust>();
	
	// 蓝牙串口服务UUID
	public static final UUID SPP_UUID_XY = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	
	/**
	 * Returns the form-URL-encoded text, where a space becomes "+". Any exception is only printed,
	 * and the method then returns the empty string it started with.
	 */
	public static String encodeUtf8(String src) {
		String ret = "";
		try {
			ret = URLEncoder.encode(src, "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return ret;
	}
	
	public static String getUtf8StaffName() {
		return encodeUtf8(staff_name);
	}
	
	/**
	 * Strips path separators, quotes, '?', '&' and the control whitespace characters. Because '/'
	 * is removed, a cleaned value can no longer introduce extra field breaks into the
	 * slash-separated strings this class builds and parses.
	 */
	public static String clearSpecialSymbols(String src) {
		String ret = src.replace("/", "").replace("\\", "").replace("'", "")
				.replace("\"", "").replace("?", "").replace("&", "")
				.replace("\r", "").replace("\n", "").replace("\t", "");
		return ret;
	}

	public static String getF2(float f) {
		// The pattern always produces two decimals, so 3.5f becomes "3.50" and 3f becomes "3.00".
		DecimalFormat decimalFormat=new DecimalFormat("0.00");//构造方法的字符格式这里如果小数不足2位,会以0补足.
		return decimalFormat.format(f);//format 返回的是字符串
	}

	/**
	 * Drops trailing zeros from the two-decimal form. For example, "3.50" becomes "3.5", "3.00"
	 * becomes "3" (the cut of three characters removes the point as well), and "3.25" is returned
	 * unchanged.
	 */
	public static String getSmartF(float f) {
		String ret = getF2(f);
		if (ret.substring(ret.length() - 1).compareTo("0") == 0) {
			if (ret.substring(ret.length() - 2).compareTo("00") == 0)
				ret = ret.substring(0, ret.length() - 3);
			else
				ret = ret.substring(0, ret.length() - 1);
		}
		return ret;
	}
	
	/**
	 * Adds up the counts of every order line for this dish across all size and taste variants. It
	 * returns 0 when no line matches.
	 */
	public static float hadChoosedCounts(int foodid) {
		float choosed_count = 0;
		for (ChooseItem choose : chooseItems) {
			if (foodid == choose.getFoodItem().getId()) {
                choosed_count += choose.getCounts();
            }
		}
		return choosed_count;
	}
	
	// 寻找匹配的ChooseItem
	public static ChooseItem getChooseItemByid(int foodid) {
		ChooseItem ret_item = null;
		for (ChooseItem choose : chooseItems) {
			if (foodid == choose.getFoodItem().getId())
				return choose;
		}
		return ret_item;
	}
	
	// 寻找完全匹配的ChooseItem
	public static ChooseItem getSampleChooseItem(int foodid, float price, String sizemodel, String taste, String pratice) {
		for (ChooseItem choose : chooseItems) {
			if (foodid == choose.getFoodItem().getId() && price == choose.getPrice()
				&& sizemodel.compareTo(choose.getSizemodels()) == 0
				&& taste.compareTo(choose.getTastes()) == 0
				&& pratice.compareTo(choose.getPratice()) == 0)
				return choose;
		}
		return null;
	}

	// 寻找指定的fooditem
	public static FoodItem getFoodItemByid(int itemid) {
		FoodItem ret_item = null;
		for (FoodItem food : foodItems) {
			if (itemid == food.getId()) {
                return food;
            }
		}
		return ret_item;
	}

	public static FoodItem getFoodItemByCodeId(String codeid) {
		FoodItem ret_item = null;
		for (FoodItem food : foodItems) {
			if (codeid.compareTo(food.getCodeid()) == 0)
				return food;
		}
		return ret_item;
	}

	public static FoodItem getFoodItemByName(String name) {
		for (FoodItem food : foodItems) {
			if (name.compareTo(food.getName()) == 0) {
				return food;
			}
		}
		return null;
	}

	/**
	 * Returns null when no floor has this id. insertFloorLock depends on that null to decide
	 * whether to add.
	 */
	public static FloorItem getFloorItemByid(int floorid) {
		for (int i = 0; i < floorItems.size(); ++i) {
			final FloorItem floor = floorItems.get(i);
			if (floorid == floor.getId())
				return floor;
		}
		return null;
	}

	// 寻找指定的SeatItem
	public static SeatItem getSeatItemByid(int seatid) {
		SeatItem ret_item = null;
		for (SeatItem seat : seatItems) {
			if (seatid == seat.getId())
				return seat;
		}
		return ret_item;
	}

	public static SeatItem getSeatItemByCodeId(String codeid) {
		SeatItem ret_item = null;
		// Unlike the other set lookups, this one guards against a null set. The codeid is compared
		// against each seat's own code.
		if (seatItems != null) {
			for (SeatItem seat : seatItems) {
				if (seat.getCodeid().compareTo(codeid) == 0) {
					return seat;
				}
			}
		}
		return ret_item;
	}

	// 寻找指定的FtypeItem
	public static FtypeItem getFtypeItemByid(int ftypeid) {
		FtypeItem ret_item = null;
		for (FtypeItem ftype : ftypeItems) {
			if (ftypeid == ftype.getId())
				return ftype;
		}
		return ret_item;
	}

	// 根据厨房打印机Id，获取到打印机相关信息
	public static KPrinterItem getKPrinterItemByPrinterId(int printerid) {
		KPrinterItem printer = null;
		for (int i = 0; i < kprinterItems.size(); ++i) {
			if (printerid == kprinterItems.get(i).getId()) {
				printer = kprinterItems.get(i);
				break;
			}
		}
		return printer;
	}
	
	// 根据蓝牙打印机Id，获取到打印机相关信息
	public static BPrinterItem getBPrinterItemByPrinterId(int printerid) {
		BPrinterItem printer = null;
		for (int i = 0; i < bprinterItems.size(); ++i) {
			if (printerid == bprinterItems.get(i).getId()) {
				printer = bprinterItems.get(i);
				break;
			}
		}
		return printer;
	}
	
	// 根据云打印机Id,获取云打印机相关信息
	public static YPrinterItem getYPrinterItemByPrinterId (int printerid) {
		YPrinterItem printer = null;
		for (int i = 0; i < yprinterItems.size(); ++i) {
			if (printerid == yprinterItems.get(i).getId()) {
				printer = yprinterItems.get(i);
				break;
			}
		}
		return printer;
	}

	// 根据做法Id，获取到做法相关信息
	public static ZuofaItem getZuofaItemByid(int zuofaid) {
		ZuofaItem printer = null;
		for (int i = 0; i < zuofaItems.size(); ++i) {
			if (zuofaid == zuofaItems.get(i).getId()) {
				printer = zuofaItems.get(i);
				break;
			}
		}
		return printer;
	}

	// 更改指定坐席的状态
	public static void matchStateToSeat(int seatid, int state) {
		for (SeatItem seat : seatItems) {
			if (seat.getId() == seatid) {
				seat.setState(state);
				break;
			}
		}
	}

	// 从Xml解析出账单列表
	public static List<ChooseItem> DecodeBillFromXml(String billbackstr) {
		List<ChooseItem> listitems = new ArrayList<ChooseItem>();
		String[] typeitems = billbackstr.split("//");
		if (typeitems.length > 0) {
			listitems.clear();
			for (int i = 0; i < typeitems.length; ++i) {
				String[] item = typeitems[i].split("/");
				if (item.length >= 4) {
					int foodid = Integer.parseInt(item[0]);
					float counts = Float.parseFloat(item[1]);
					String pratice = item[2].trim();
					int commited = Integer.parseInt(item[3]);
					String sizemodel = "";
					String taste = "";
					float price = 0;
					// An entry with 5 or 6 fields still gets the defaults here, so its price and
					// size fields are ignored.
					if (item.length >= 7) {
						price = Float.parseFloat(item[4]);
						sizemodel = item[5].trim();
						taste = item[6].trim();
					}
					FoodItem fooditem = getFoodItemByid(foodid);
					if (fooditem != null) {
						if (price <= 0)
							price = fooditem.getPrice();
						ChooseItem chooseitem = new ChooseItem();
						chooseitem.setFoodItem(fooditem);
						chooseitem.setCounts(counts);
						chooseitem.setPratice(pratice);
						chooseitem.setState(commited);
						chooseitem.setPrice(price);
						chooseitem.setSizemodels(sizemodel);
						chooseitem.setTastes(taste);
						listitems.add(chooseitem);
					}
				}
			}
		}
		return listitems;
	}
	
	// 得到需要下单的字符串
	public static String getXiadanBillString() {
		String billstr = "";
		for (int i = 0; i < chooseItems.size(); ++i) {
			ChooseItem chooseitem = chooseItems.get(i);
			int foodid = chooseitem.getFoodItem().getId();
			float counts = chooseitem.getCounts();
			String pratice = " ";
			if (chooseitem.getPratice().length() > 0)
				pratice = chooseitem.getPratice();
			int commited = 1;
			float price = chooseitem.getPrice();
			String sizemodel = " ";
			if (chooseitem.getSizemodels().length() > 0)
				sizemodel = chooseitem.getSizemodels();
			String taste = " ";
			if (chooseitem.getTastes().length() > 0)
				taste = chooseitem.getTastes();
			if (billstr.length() > 0)
				billstr += "//";
			billstr += foodid + "/" + counts + "/" + pratice + "/" + commited + "/" + price + "/" + sizemodel + "/" + taste;
		}
		Log.d("xiadan string: ", billstr);
		return billstr;
	}

	// 将点菜列表的菜名，规格， 实际价格进行统计后生成一张账单字符串
	public static String getFoodListStringForBill(List<ChooseItem> items) {
		String foodlist = "";
		List<ChooseItem> newChooseItems = combineSampleFoods(items);
		for (int i = 0; i < newChooseItems.size(); ++i) {
			ChooseItem chooseitem = newChooseItems.get(i);
			if (foodlist.length() > 0)
				foodlist += "//";
			String sizemodels = " ";
			if (chooseitem.getSizemodels().length() > 0) {
				sizemodels = chooseitem.getSizemodels();
			}
			String isTaocan = "0";
			if (GlobalVar.TAOCHAN_FTYPE_ID == chooseitem.getFoodItem().getFtypeid()) {
				isTaocan = "1";
			}
			foodlist += chooseitem.getFoodItem().getName() + "/" + chooseitem.getCounts() + "/" + chooseitem.getPrice()
					+ "/" + chooseitem.getState() + "/" + sizemodels + "/" + isTaocan;
		}
		return foodlist;
	}
	
	// 合并重复的菜品
	public static List<ChooseItem> combineSampleFoods(List<ChooseItem> items) {
		List<ChooseItem> newChooseItems = new ArrayList<ChooseItem>();
		for (ChooseItem chooseitem : items) {
			ChooseItem sampleitem = null;
			for (ChooseItem newchooseitem : newChooseItems) {
				if (chooseitem.getFoodItem().getName().compareTo(newchooseitem.getFoodItem().getName()) == 0
						&& chooseitem.getPrice() == newchooseitem.getPrice()
						&& chooseitem.getState() == newchooseitem.getState()
						&& chooseitem.getSizemodels().compareTo(newchooseitem.getSizemodels()) == 0) {
					sampleitem = newchooseitem;
					break;
				}
			}
			if (null != sampleitem) {
				sampleitem.setCounts(sampleitem.getCounts() + chooseitem.getCounts());
			} else {
				ChooseItem newchooseitem = new ChooseItem();
				newchooseitem.cloneFrom(chooseitem);
				newChooseItems.add(newchooseitem);
			}
		}
		return newChooseItems;
	}

	// 解析出规格列表
	public static List<FoodGuige> DecodeSizeModels(String sizestr) {
		List<FoodGuige> listitems = new ArrayList<FoodGuige>();
		if (sizestr.length() > 0) {
			String[] typeitems = sizestr.split("//");
			if (typeitems.length > 0) {
				for (int i = 0; i < typeitems.length; ++i) {
					String[] item = typeitems[i].split("/");
					if (item.length == 2) {
						FoodGuige fooditem = new FoodGuige();
						fooditem.setId(i);
						fooditem.setName(item[0]);
						fooditem.setPrice(Float.parseFloat(item[1]));
						listitems.add(fooditem);
					}
				}
			}
		}
		return listitems;
	}

	// 解析出口味列表
	public static List<String> DecodeTastes(String tastestr) {
		List<String> listitems = new ArrayList<String>();
		if (tastestr.length() > 0) {
			String[] typeitems = tastestr.split("/");
			for (int i = 0; i < typeitems.length; ++i) {
				listitems.add(typeitems[i]);
			}
		}
		return listitems;
	}

	// 从付款账单解析菜品列表
	public static List<PrintItem> DecodeFoodListFromPaymentBill(String bill) {
		List<PrintItem> listitems = new ArrayList<PrintItem>();
		String[] typeitems = bill.split("//");
		if (typeitems.length > 0) {
			int id = 0;
			for (int i = 0; i < typeitems.length; ++i) {
				String[] item = typeitems[i].split("/");
				if (item.length >= 3) {
					String foodname = item[0];
					float counts = Float.parseFloat(item[1]);
					float price = Float.parseFloat(item[2]);
					int commited = 1;
					if (item.length > 3)
						commited = Integer.parseInt(item[3]);
					String sizemodels = "";
					if (item.length > 4)
						sizemodels = item[4].trim();
					int foodtype = 0;
					if (item.length > 5)
						foodtype = Integer.parseInt(item[5]);
					PrintItem pitem = new PrintItem();
					pitem.setId(id);
					++id;
					pitem.setName(foodname);
					pitem.setCounts(counts);
					pitem.setPrice(price);
					pitem.setState(commited);
					pitem.setSizemodels(sizemodels);
					pitem.setFoodtype(foodtype);
					listitems.add(pitem);
				}
			}
		}
		return listitems;
	}

	// 解析出套餐列表
	public static List<FoodTaochan> DecodeTaochanList(String taochanstr) {
		List<FoodTaochan> listitems = new ArrayList<FoodTaochan>();
		if (taochanstr.length() > 0) {
			String[] typeitems = taochanstr.split("//");
			if (typeitems.length > 0) {
				for (int i = 0; i < typeitems.length; ++i) {
					String[] item = typeitems[i].split("/");
					if (item.length == 3) {
						FoodTaochan TaochanItem = new FoodTaochan();
						TaochanItem.setId(i);
						TaochanItem.setName(item[0]);
						TaochanItem.setCount(Float.parseFloat(item[1]));
						TaochanItem.setUnit(item[2]);
						listitems.add(TaochanItem);
					}
				}
			}
		}
		return listitems;
	}

	// 更新所有菜品的沽清状态
	public static void updateAllFoodGuqingState(String guqingstr) {
		// 先清除所有的沽清状态
		for (FoodItem food : foodItems) {
			food.setGuqing(false);
		}
		// A slash selects the "foodid/flag//foodid/flag" form, where a flag of 1 marks the dish
		// sold out and any other value clears it. Without a slash, the string is read as a
		// comma-separated list of ids, and each one is marked sold out.
		if (guqingstr.contains("/")) {
			String[] typeitems = guqingstr.split("//");
			if (typeitems.length > 0) {
				for (int i = 0; i < typeitems.length; ++i) {
					String[] item = typeitems[i].split("/");
					if (item.length == 2) {
						int foodid = Integer.parseInt(item[0]);
						int guqingflag = Integer.parseInt(item[1]);
						FoodItem fooditem = getFoodItemByid(foodid);
						if (null != fooditem) {
							fooditem.setGuqing(1 == guqingflag);
						}
					}
				}
			}
		} else {
			// An empty string reaches this branch: an empty entry marks nothing.
			String[] typeitems = guqingstr.split(",");
			boolean guqingflag = true;
			for (int i = 0; i < typeitems.length; ++i) {
				if (typeitems[i].length() == 0)
					continue;
				int foodid = Integer.parseInt(typeitems[i]);
				FoodItem fooditem = getFoodItemByid(foodid);
				if (null != fooditem) {
					fooditem.setGuqing(guqingflag);
				}
			}
		}
	}

	// 解析支付方式
	public static void decodePaytypeDatas(String paytypeString) {
		if (paytypeString.length() > 0) {
			String[] typeitems = paytypeString.split("//");
			if (typeitems.length > 0) {
				for (int i = 0; i < typeitems.length; ++i) {
					String[] item = typeitems[i].split("/");
					if (item.length == 2) {
						String paytype = item[0];
						int paystate = Integer.parseInt(item[1]);
						if (null == pospayItems[i])
							pospayItems[i] = new PosPayItem();
						pospayItems[i].setId(i);
						pospayItems[i].setAlias(paytype);
						pospayItems[i].setState((paystate));
					}
				}
			}
		}
	}

	/**
	 * Codes 0, 11, 12, 20 and 100 have fixed names. Codes 1 to 10 use the configured payment
	 * slots. Any other code returns "---".
	 */
	public static String getPayName(int paymode) {
		String payname = "---";
		if (0 == paymode) {
			payname = "现金支付";
		} else if (11 == paymode) {
			payname = "微信支付";
		} else if (12 == paymode) {
			payname = "支付宝支付";
		} else if (20 == paymode) {
			payname = "会员支付";
		} else if (100 == paymode) {
			payname = "组合支付";
		} else if (paymode >= 1 && paymode <= 10) {
			if (pospayItems.length >= 10) {
				// Codes 1..10 read slot paymode-1. Code 1 therefore names the first entry given to
				// decodePaytypeDatas. A slot never filled there gets the default name.
				PosPayItem pitem = pospayItems[paymode - 1];
				if (null != pitem && !"".equals(pitem.getAlias()))
					payname = pitem.getAlias();
				else
					payname = "扩展付款方式" + paymode;
			}
		}
		return payname;
	}

	/**
	 * Expects exactly two "mode:amount" parts joined by ';'. For example, "0:12.50;11:7" becomes
	 * "现金支付:12.5;微信支付:7". Any other shape returns "---", and a non-numeric mode or amount throws.
	 */
	public static String getPayList(String paylist) {
		String payname = "---";
		String[] typearr = paylist.split(";");
		if (2 == typearr.length) {
			String[] payarr0 = typearr[0].split(":");
			String[] payarr1 = typearr[1].split(":");
			if (2 == payarr0.length && 2 == payarr1.length) {
				int paymode0 = Integer.parseInt(payarr0[0]);
				float money0 = Float.parseFloat(payarr0[1]);
				int paymode1 = Integer.parseInt(payarr1[0]);
				float money1 = Float.parseFloat(payarr1[1]);
				payname = getPayName(paymode0) + ":" + getSmartF(money0) + ";" + getPayName(paymode1) + ":" + getSmartF(money1);
			}
		}
		return payname;
	}
	
	// 计算给定的数据在指定的控件大小下所需要的视图高度
	@SuppressWarnings("deprecation")
	private static int measureString(Context context, String name, int textsize, boolean is_bold, int viewWidth) {
		TextView tv = new TextView(context);
	    tv.setText(name);
	    tv.setTextSize(textsize);  
	    if (is_bold)            //如果设置的是粗体，则改为加粗的样式Style   
	        tv.setTypeface(Typeface.DEFAULT_BOLD);  
	    tv.setSingleLine(false);    // Set MultiLine
	    tv.setWidth(viewWidth);

	    tv.measure(viewWidth, ViewGroup.LayoutParams.WRAP_CONTENT);  
	    return tv.getMeasuredHeight();
	}
	
	// 根据当前视图宽度情形，计算所有菜品的显示的所需要的高度
	public static void CalculateFoodShowHeight(Context context) {
		for (FoodItem food : foodItems) {
			int show_height = getFoodItemShowHeight(context, food);
			food.setHeight(show_height);
		}
	}
	
	/**
	 * The tile height is the name measured bold at 16 plus one status line at 14, plus the label
	 * padding and three times the title padding. The status line reads sold out when the dish is
	 * sold out, otherwise the number of sizes, otherwise the price and unit. The text width is the
	 * column width minus the spacing, with the title and label padding removed on both sides.
	 */
	public static int getFoodItemShowHeight(Context context, FoodItem fooditem) {
		PreferenceUtils preferenceUtils = new PreferenceUtils(context);
		int gridview_columns = preferenceUtils.readFragmentGridColumns();
		int columnSpace = context.getResources().getDimensionPixelSize(R.dimen.gridview_horizontal_space);
		int one_view_width = (gridvew_width / gridview_columns) - columnSpace;		//单个菜品视图的宽度
		int food_title_padding = context.getResources().getDimensionPixelSize(R.dimen.fooditem_padding);
		int label_padding = context.getResources().getDimensionPixelSize(R.dimen.foodpanel_padding) * 2;
		int name_view_width = one_view_width - food_title_padding * 2 - label_padding;
		int show_height = measureString(context, fooditem.getName(), 16, true, name_view_width);
		String pricestr = "";		// 价格或状态文字
		if (fooditem.isGuqing()) {
			pricestr = "[沽清]";
		} else {
			if (fooditem.getSizemodels().length() > 0) {
				List<FoodGuige> foodGuiges = DecodeSizeModels(fooditem.getSizemodels());
				String guiges_str = "[" + foodGuiges.size() + "种规格]";
				pricestr = guiges_str;
			} else {
				pricestr = "￥" + getSmartF(fooditem.getPrice()) + "/" + fooditem.getUnit();
			}
		}
		show_height += measureString(context, pricestr, 14, false, name_view_width);
		show_height += label_padding;
		int foodtitle_padding = context.getResources().getDimensionPixelSize(R.dimen.foodtitle_padding);
		show_height += foodtitle_padding * 3;
		return show_height;
	}
	
	// 将字符串右端用空格补齐
	public static String getEndSpaceString(String str, int want_len) {
		int origin_len = 0;
		try {
			origin_len = str.getBytes("GBK").length;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		int need_spaces = want_len - origin_len;
		if (origin_len > want_len)
			need_spaces = 32 + want_len - origin_len;
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append(str);
		for (int i = 0; i < need_spaces; i++)
			stringBuffer.append(" ");
		return stringBuffer.toString();
	}
	
	// 判断当前操作员是否为经理
	public static boolean isShopmanager() {
		// Either the administrator flag or staff type 100 is enough.
		return _is_administrator || 100 == staff_type;
	}
	
	// 判断是否为OEM主机
	public static boolean isOEM() {
		return oemhao.compareTo("18900000001") == 0
				|| oemhao.compareTo("18900000002") == 0;
	}
	
	//判断是否为测试数据
	public static boolean isTest(){
		boolean is_test= false;
		if(current_phone.toString().equals(TESTPHONE)){
			is_test = true;
		}
		return is_test;
	}
	//获取当前时间
	public static String getCurrentFullDateTime(){
		// Formats the current time as "yyyy-MM-dd HH:mm:ss" in the device's default time zone.
		java.util.Calendar c=java.util.Calendar.getInstance(java.util.Locale.CHINA); 
		java.util.Date date = c.getTime();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",java.util.Locale.CHINA); 
		return simpleDateFormat.format(date);
	}
	
	//获取外部存储路径
	public static String getExternalStorageUri(){
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
	
	//获取内部存储路径
	public static String getInsideStorageUri() {
		return applicationContext.getFilesDir().getAbsolutePath();
	}
	
	// 获取外部存储卷路径，未挂载时返回空串
	public static String getExternalStoragePath(Context context) {
		String phototargetpath = "";
		final ArrayList<StorageUtils.Volume> volumes = StorageUtils.getVolume(context);
		if (volumes.size() > 0) {
			final StorageUtils.Volume volume = volumes.get(0);
			if (volume.getState().compareTo(Environment.MEDIA_MOUNTED) == 0) {
				phototargetpath = volume.getPath();
			}
		}
		return phototargetpath;
	}
	
	//复制文件
	public static void copyFile(String sourcefile, String targetfile){
		try {
			File sourcefile2 = new File(sourcefile);
			File targetfile2 = new File(targetfile);
			copyFile(sourcefile2, targetfile2);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	// 目标文件已存在时不复制
	public static void copyFile(File sourcefile, File targetfile){
		FileInputStream input = null;
		FileOutputStream output = null;
		try{ 
	        // An existing target is never overwritten. The empty target is created before
	        // copying, and a failed copy removes it so that a later call tries again.
	        if(!targetfile.exists()){
	        	targetfile.createNewFile();//创建目标文件
	        }else {
				return;
			}
	        //新建文件输入流
	        input = new FileInputStream(sourcefile); 
	        //新建文件输出流

	        output = new FileOutputStream(targetfile);

	        //缓冲数组 
	        byte[] b = new byte[1024]; 
	        int len;
	        while ( (len =input.read(b)) != -1) {
	            output.write(b, 0, len); 
	        } 
	        output.close(); 
	        input.close(); 
	    }catch(Exception e){ 
	       e.printStackTrace(); 
	       // Output is closed before the delete so the partial file is no longer held open. The
	       // finally block closes it again, which closeQuietly tolerates.
	       closeQuietly(output);
	       targetfile.delete();
	    }finally {
	       closeQuietly(output);
	       closeQuietly(input);
	    } 
	}
	
	/**
	 * A null stream is ignored, and a failure to close is printed rather than rethrown.
	 */
	private static void closeQuietly(Closeable c) {
		if (null == c)
			return;
		try {
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 设置Textview按钮的图标
	public static void setBoundImage(TextView textView, int imageId) {
		// The icon is set as the top compound drawable at a fixed 72 by 72 pixels, regardless of
		// screen density.
		Drawable drawableTop = applicationContext.getResources().getDrawable(imageId);
		drawableTop.setBounds(0, 0, 72, 72);
		textView.setCompoundDrawables(null, drawableTop, null, null);
	}
	
	//根据菜品Id,获取到本地的菜品图片路径
	public static String getFoodPhotoPath(int foodid) {
		// For example, food id 7 gives photo_dir_url + "/food7.jpg".
		return photo_dir_url + "/food" + foodid + ".jpg";
	}
	
	// 不存在同Id元素时插入
	public static void insertFloorLock(final FloorItem newfloor) {
		synchronized(floorItems) {
			FloorItem oldfloor = getFloorItemByid(newfloor.getId());
			if (null == oldfloor)
				floorItems.add(newfloor);
		}
	}
	public static void insertSeatLock(final SeatItem newseat) {
		synchronized(seatItems) {
			SeatItem oldseatitem = getSeatItemByid(newseat.getId());
			if (null == oldseatitem)
				seatItems.add(newseat);
		}
	}
	public static void insertFtypeLock(final FtypeItem newftype) {
		synchronized(ftypeItems) {
			FtypeItem oldftypeitem = getFtypeItemByid(newftype.getId());
			if (null == oldftypeitem)
				ftypeItems.add(newftype);
		}
	}
	public static void insertFoodLock(final FoodItem newfood) {
		synchronized(foodItems) {
			FoodItem oldfooditem = getFoodItemByid(newfood.getId());
			if (null == oldfooditem) {
				foodItems.add(newfood);
			}
		}
	}
	/**
	 * Expects a JSON array of objects that carry id, count, price, sizemodel and taste. Orders
	 * whose id is not in foodItems are dropped. Any parse or cast error ends the loop silently and
	 * returns the orders collected up to that point.
	 */
	public static List<FoodOrder> DecodeOrderList(String orderitemstr) {
		List<FoodOrder> foodorders = new ArrayList<FoodOrder>();
		try {
			// 将得到的菜单数据转换成菜名
			JSONTokener jtokener = new JSONTokener(orderitemstr);
			JSONArray orderarray = (JSONArray) jtokener.nextValue();
			for (int i = 0; i < orderarray.length(); ++i) {
				JSONObject orderobj = orderarray.getJSONObject(i);
				FoodOrder foodorder = new FoodOrder();
				foodorder.foodid = orderobj.getInt("id");
				foodorder.count = orderobj.getDouble("count");
				foodorder.price = orderobj.getDouble("price");
				foodorder.sizemodel = orderobj.getString("sizemodel");
				foodorder.taste = orderobj.getString("taste");
				FoodItem fooditem = GlobalVar.getFoodItemByid(foodorder.foodid);
				if (null != fooditem) {
					foodorder.foodname = fooditem.getName();		//获取菜品名
					foodorders.add(foodorder);
				}
			}
		} catch (Exception ex) {
		}
		return foodorders;
	}
	/**
	 * Each entry is "foodid/type", and extra fields are ignored. The name and unit are copied from
	 * the matching dish, and ids that are not in foodItems are skipped.
	 */
	public static List<FoodPMust> DecodeBeforeHandList(String beforefoodliststr) {
		List<FoodPMust> beforefoods = new ArrayList<FoodPMust>();
		if(beforefoodliststr!=""){
			String[] beforefoodstrs = beforefoodliststr.split("//");
			for(int i=0;i<beforefoodstrs.length;i++){
				String[] beforefoodstr = beforefoodstrs[i].split("/");
				if(beforefoodstr.length>=2){
					FoodItem fooditem = GlobalVar.getFoodItemByid(Integer.parseInt(beforefoodstr[0]));
					if(fooditem!=null){
						int jjtype = Integer.parseInt(beforefoodstr[1]);
						FoodPMust foodPMust = new FoodPMust();
						foodPMust.foodid = fooditem.getId();
						foodPMust.foodname = fooditem.getName();
						foodPMust.unit = fooditem.getUnit();
						foodPMust.jjtype = jjtype;
						beforefoods.add(foodPMust);
					}
				}
			}
		}
		return beforefoods;
	}
	//iscolor为false时设置颜色饱和度为0，实现灰色
	public static void ViewAreaGray(View view, boolean iscolor){
        Paint paint=new Paint();  
        ColorMatrix cm=new ColorMatrix();  
        if(iscolor) {
			cm.setSaturation(1f); //有颜色。1f为原来的饱和度 
		} else{
			cm.setSaturation(0); 
		}
		paint.setColorFilter(new ColorMatrixColorFilter(cm));
		view.setLayerType(View.LAYER_TYPE_HARDWARE, paint);
		
	}

	/** * 根据手机的分辨率从 dp 的单位 转成为 px(像素) * @param density */public static int diptopx(float dpValue, float density) {

		// The added 0.5 rounds to the nearest pixel before truncation. For example, 3dp at density
		// 1.5 is 4.5 + 0.5, which gives 5px.
		return (int) (dpValue * density + 0.5f);}
	/** * 根据手机的分辨率从 px(像素) 的单位 转成为 dp * @param density */public static int pxtodip(float pxValue, float density) {

		// Rounds the same way in the opposite direction. For example, 5px at density 1.5 is 3.33 +
		// 0.5, which gives 3dp.
		return (int) (pxValue / density + 0.5f);
	}
	/*
    获取账单状态
 */
	public static String getBillState(int billtype){
		// Type 0 keeps the default label. Types -1, -2, 100, 10 and -10 have their own labels, and
		// any other value returns "---".
		String billstate = "堂食账单";
		if(0==billtype){
		}else if(-1==billtype){
			billstate = "已退账单";
		}else if(-2==billtype){
			billstate = "关闭账单";
		}else if(100==billtype){
			billstate = "外部账单";
		}else if(10==billtype){
			billstate = "小程序账单";
		}else if(-10==billtype){
			billstate = "未支付小程序账单";
		}else{
			billstate = "---";
		}
		return billstate;
	}
}
