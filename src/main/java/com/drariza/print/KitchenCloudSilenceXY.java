/*
 * Builds the text of kitchen tickets for a cloud receipt printer and sends it with
 * FeiECloudPrinter.gotoPrintContent, keyed by the printer's serial number. One constructor
 * prepares a table-change slip (type 6). The other prepares an order-style slip from a list of
 * chosen items plus customer, plate-number, operator and time fields, and reads the per-item
 * switch and copy count from PreferenceUtils. startKitchenPrinterWorks picks one of five text
 * builders by that switch, the printer width (80 or anything else) and the type, then sends the
 * result once. Every builder reads the same instance fields and emits lines wrapped in <B> or <L>
 * tags ending in <BR>. setOutsideBillid only affects output if it is called before
 * startKitchenPrinterWorks.
 */
package com.drariza.print;

import android.content.Context;

import com.drariza.cnswy.GlobalVar;
import com.drariza.structs.ChooseItem;
import com.drariza.structs.FoodTaochan;
import com.drariza.structs.YPrinterItem;
import com.drariza.utils.PreferenceUtils;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.List;

public class KitchenCloudSilenceXY {
	private Context apllcationContext = null;
	/**
	 * Ticket kind: 3 prints the "后厨退品单" header and a "退品时间" time label, 4 and 5 pick other
	 * headers, and 6 is set only by the table-change constructor; any other value prints the
	 * "后厨点菜单" header.
	 */
	private int _type = 0;
	/**
	 * Stays null for the table-change constructor, whose dispatch never reaches a builder that
	 * reads it.
	 */
	private List<ChooseItem> wantprintList = null;
	private YPrinterItem yprinterItem = null;
	private String seatnameString = null;
	/**
	 * These four customer fields stay null in the table-change constructor; the order builders
	 * call length() on them, so the order constructor must receive non-null strings.
	 */
	private String wmusernameString = null;
	private String wmphoneString = null;
	private String wmaddressString = null;
	private String wmtimeString = null;
	/**
	 * Defaults to empty so that an unset plate number skips its section instead of failing on
	 * length().
	 */
	private String _paihaoString = "";
	/**
	 * When true, each item gets a complete ticket of its own rather than all items sharing one
	 * ticket.
	 */
	private boolean _kitchenprintbyone = false;
	/**
	 * Number of copies; each builder runs its outer loop this many times, so zero produces an
	 * empty string that is still sent.
	 */
	private int _printpapers = 1;
	/**
	 * Set together with outsidebillidString only by setOutsideBillid; it adds a "#" before the
	 * plate number and enables the "外部单号" line.
	 */
	private boolean isoutsidebill = false;
	private String outsidebillidString = "";
	private String _operatornameString = "";
	private String _kitchentime = "";
	private String exchangeseatnameString = "";
	private String _remarksString = "";

	// 换台打印
	public KitchenCloudSilenceXY(Context applicationContext,
								 YPrinterItem _yprinteritem, String _oldseatname,
								 String _newseatname, String _opeartorname, String kitchentime) {
		// Type is fixed at 6. The preferences are not read here, so _kitchenprintbyone keeps its
		// false default and startKitchenPrinterWorks always routes this object to
		// printExchangeSeat.
		yprinterItem = _yprinteritem;
		apllcationContext = applicationContext;
		_type = 6;

		// The old seat is kept in the same field the order tickets use, and printExchangeSeat
		// prints it first, before the new one.
		seatnameString = _oldseatname;
		exchangeseatnameString = _newseatname;
		_operatornameString = _opeartorname;
		_kitchentime = kitchentime;
	}

	// 普通打印
	public KitchenCloudSilenceXY(Context applicationContext,
								 List<ChooseItem> waiterlist, YPrinterItem _yprinteritem,
								 String seatname, int type, String wmusername, String wmphone,
								 String wmaddress, String wmtime, String paihao,
								 String operatorname, String kitchentime, String remarks) {
		// The printer is stored here, and every other field, including the preference-driven ones,
		// is filled by initKitchenDatas.
		yprinterItem = _yprinteritem;
		initKitchenDatas(applicationContext, waiterlist, seatname, type,
				wmusername, wmphone, wmaddress, wmtime, paihao, operatorname,
				kitchentime, remarks);
	}

	/**
	 * Copies all arguments into fields and then reads the per-item switch and copy count from
	 * preferences. The type checks run afterwards so they can override the stored preferences for
	 * particular ticket kinds.
	 */
	private void initKitchenDatas(Context applicationContext,
								  List<ChooseItem> waiterlist, String seatname, int type,
								  String wmusername, String wmphone, String wmaddress,
								  String wmtime, String paihao, String operatorname,
								  String kitchentime, String remarks) {
		apllcationContext = applicationContext;

		wantprintList = waiterlist;
		seatnameString = seatname;
		_type = type;
		wmusernameString = wmusername;
		wmphoneString = wmphone;
		wmaddressString = wmaddress;
		wmtimeString = wmtime;
		_paihaoString = paihao;
		_operatornameString = operatorname;
		_kitchentime = kitchentime;
		_remarksString = remarks;

		PreferenceUtils utils = new PreferenceUtils(apllcationContext);
		_kitchenprintbyone = utils.readKitchenPrintByOneSwitchState();
		_printpapers = utils.readKitchenPrintPapers();
		// A type 3 ticket always prints one copy but keeps the per-item preference. Types 4 and 5
		// also force one copy and turn per-item printing off, so they always list every item on a
		// single ticket.
		if (3 == type) {
			_printpapers = 1;
		}
		if (4 == type) {
			_printpapers = 1;
			_kitchenprintbyone = false;
		}
		if (5 == type) {
			_printpapers = 1;
			_kitchenprintbyone = false;
		}
	}

	/**
	 * Only has an effect on the text if called before startKitchenPrinterWorks. An empty id still
	 * turns on the "#" plate prefix but prints no "外部单号" line.
	 */
	public void setOutsideBillid(String outsidebillid) {
		isoutsidebill = true;
		outsidebillidString = outsidebillid;
	}

	public YPrinterItem getYPrinterItem() {
		return yprinterItem;
	}

	// 执行打印任务
	public boolean startKitchenPrinterWorks() {
		boolean ret = false;
		// All builders return one String, so every copy and every per-item ticket goes to the
		// printer in one send.
		if (yprinterItem.judmentPrinterState()) {
			String sendcontent = "";
			// Per-item mode is checked before the type, so an object built by the order
			// constructor with type 6 and the switch on gets per-item order tickets, not a
			// table-change slip.
			if (_kitchenprintbyone) {
				// A width of exactly 80 selects the 48-column layouts, with 48-dash separators and
				// padding steps of 24 and 48; any other width gets the 32-column layouts.
				if (80 == yprinterItem.getWidth()) {
					sendcontent = sendFoodsForKitchen_XY_Byone80(wantprintList);
				} else {
					sendcontent = sendFoodsForKitchen_XY_Byone(wantprintList);
				}
			} else {
				if (80 == yprinterItem.getWidth()) {
					if (6 == _type) {
						sendcontent = printExchangeSeat(true);
					} else {
						sendcontent = sendFoodsForKitchen_XY80(wantprintList);
					}
				} else {
					if (6 == _type) {
						sendcontent = printExchangeSeat(false);
					} else {
						sendcontent = sendFoodsForKitchen_XY(wantprintList);
					}
				}
			}
			ret = FeiECloudPrinter.gotoPrintContent(yprinterItem.getSn(),
					sendcontent);
		}
		return ret;
	}

	// 格式化java小数点
	private String subZeroAndDot(float number) {
		DecimalFormat df = new DecimalFormat("0.00");
		String s = df.format(number);
		// The stripping runs only when a '.' appears after the first character. DecimalFormat uses
		// the default locale's separator, so under a comma-decimal locale the text keeps its
		// zeros.
		if (s.indexOf(".") > 0) {
			s = s.replaceAll("0+?$", "");// 去掉后面无用的零
			s = s.replaceAll("[.]$", "");// 如小数点后面全是零则去掉小数点
		}
		return s;
	}

	// 中英文混合打印向前对齐
	private String getEndSpaceString(String printstring, int needlength,
			boolean containchinese) {
		String retprintstring = null;
		int step = containchinese ? 16 : 32;
		int length = 0;
		try {
			// If GBK were unavailable, length would stay 0 and the full needlength of spaces would
			// be appended.
			length = printstring.getBytes("GBK").length;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		int lenght1 = needlength - length;
		// Overflow example: needlength 13, step 16, a 20-byte title. lenght1 starts at -7, more is
		// 7, and 7 % 16 > 0 adds 16, giving 9 spaces for 29 bytes, which is 16 + 13. An exact fit
		// adds no spaces.
		if (length > needlength) {
			int more = length - needlength;
			if (more % step > 0)
				lenght1 += ((more / step + 1) * step);
			else
				lenght1 += (more / step * step);
		}

		StringBuffer sbtextbuffer = new StringBuffer();
		sbtextbuffer.append(printstring);
		for (int i = 0; i < lenght1; i++) {
			sbtextbuffer.append(" ");
		}
		retprintstring = sbtextbuffer.toString();
		return retprintstring;
	}

	private String getEndSpaceString80(String printstring, int needlength,
			boolean containchinese) {
		String retprintstring = null;
		int step = containchinese ? 24 : 48;
		int length = 0;
		try {
			length = printstring.getBytes("GBK").length;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		int lenght1 = needlength - length;
		if (length > needlength) {
			int more = length - needlength;
			if (more % step > 0)
				lenght1 += ((more / step + 1) * step);
			else
				lenght1 += (more / step * step);
		}

		StringBuffer sbtextbuffer = new StringBuffer();
		sbtextbuffer.append(printstring);
		for (int i = 0; i < lenght1; i++) {
			sbtextbuffer.append(" ");
		}
		retprintstring = sbtextbuffer.toString();
		return retprintstring;
	}

	/**
	 * Decodes the set-meal components from the food item's taochan data. Each component becomes
	 * one "*name" row padded to 26 or 40 bytes, followed by the component count, "x" and the
	 * ordered count of the set. For example, 2 of a component in a set ordered 3 times prints
	 * "2x3".
	 */
	private String getTaochanPrintString(ChooseItem currentitem,
			boolean export80) {
		StringBuilder sb = new StringBuilder();
		List<FoodTaochan> list = GlobalVar.DecodeTaochanList(currentitem
				.getFoodItem().getTaochanlist());
		for (int j = 0; j < list.size(); j++) {
			FoodTaochan currentftc = list.get(j);
			if (export80) {
				sb.append("<L>"
						+ getEndSpaceString80("*" + currentftc.getName(), 40,
						false)
						+ subZeroAndDot(currentftc.getCount())
						+ "x"
						+ subZeroAndDot(currentitem.getCounts()) + "</L><BR>");
			} else {
				sb.append("<L>"
						+ getEndSpaceString("*" + currentftc.getName(), 26,
						false)
						+ subZeroAndDot(currentftc.getCount())
						+ "x"
						+ subZeroAndDot(currentitem.getCounts()) + "</L><BR>");
			}
		}
		return sb.toString();
	}

	/**
	 * Builds all items onto one ticket per copy. Each copy holds a header, the seat, the column
	 * heading, one row per item (plus set-meal rows), then the optional sections for remarks,
	 * customer data, plate number, outside id and operator, and finally the time. Sections with
	 * empty values are skipped along with their separator lines.
	 */
	private String sendFoodsForKitchen_XY(List<ChooseItem> waiterlist) {
		StringBuffer printertextbuffer = new StringBuffer();
		for (int m = 0; m < _printpapers; m++) {
			String temp = null;
			if (3 == _type) {
				temp = "xxxxxxxxxx后厨退品单\n";
			} else if (4 == _type) {
				temp = "----------传菜单\n";
			} else if (5 == _type) {
				temp = "++++++++++划菜单\n";
			} else {
				temp = "后厨点菜单\n";
			}
			// Every copy after the first prints the duplicate heading "后厨点菜单(复件)" whatever the
			// type, including refund slips.
			if (m > 0)
				temp = "后厨点菜单(复件)\n";
			printertextbuffer.append(temp);
			// Type 5 uses <L> for the seat and the item rows with a 26-byte name column; the other
			// types use <B> and a 13-byte target with the Chinese step.
			if (5 == _type) {
				printertextbuffer.append("<L>" + seatnameString + "</L><BR>");
			} else {
				printertextbuffer.append("<B>" + seatnameString + "</B><BR>");
			}

			temp = "\n" + getEndSpaceString("出品名称", 26, false) + "数量";
			StringBuffer sbtextbuffer = new StringBuffer();
			sbtextbuffer.append(temp + "\n");
			sbtextbuffer.append("--------------------------------\n");
			printertextbuffer.append(sbtextbuffer.toString());

			for (int i = 0; i < waiterlist.size(); i++) {
				ChooseItem currentitem = waiterlist.get(i);

				// The title is name, then "/size", "/taste" and "[practice]" when each is
				// non-empty. A state of -1 prefixes "(退)", so returned items stay visible on
				// normal tickets too.
				String title = currentitem.getFoodItem().getName();
				if (currentitem.getSizemodels().length() > 0) {
					title += "/" + currentitem.getSizemodels();
				}
				if (currentitem.getTastes().length() > 0) {
					title += "/" + currentitem.getTastes();
				}
				if (currentitem.getPratice().length() > 0) {
					title += "[" + currentitem.getPratice() + "]";
				}
				if (-1 == currentitem.getState())
					title = "(退)" + title;

				String printcount = subZeroAndDot(currentitem.getCounts());
				if (5 == _type) {
					printertextbuffer.append("<L>"
							+ getEndSpaceString(title, 26, false) + printcount
							+ "</L><BR>");
				} else {
					printertextbuffer.append("<B>"
							+ getEndSpaceString(title, 13, true) + printcount
							+ "</B><BR>");
				}

				// Only items whose food type id equals GlobalVar.TAOCHAN_FTYPE_ID get component
				// rows, and those rows always use the 58 layout, with <L> and a 26-byte name
				// column.
				if (GlobalVar.TAOCHAN_FTYPE_ID == currentitem.getFoodItem().getFtypeid()) {
					printertextbuffer.append(getTaochanPrintString(currentitem,
							false));
				}
			}

			printertextbuffer.append("--------------------------------\n");

			// 备注打印
			if (_remarksString.length() > 0) {
				String remarkStr = "备注:" + _remarksString + "\n";
				printertextbuffer.append("<L>" + remarkStr + "</L><BR>");
				printertextbuffer.append("--------------------------------\n");
			}

			StringBuffer sbMorePrint = new StringBuffer();
			if (wmusernameString.length() > 0) {
				sbMorePrint.append("<B>顾客:" + wmusernameString + "</B><BR>");
			}
			if (wmphoneString.length() > 0) {
				sbMorePrint.append("<B>电话:" + wmphoneString + "</B><BR>");
			}
			if (wmaddressString.length() > 0) {
				sbMorePrint.append("<B>地址:" + wmaddressString + "</B><BR>");
			}
			if (wmtimeString.length() > 0) {
				sbMorePrint.append("<B>时间:" + wmtimeString + "</B><BR>");
			}

			if (sbMorePrint.length() > 0) {
				printertextbuffer.append(sbMorePrint.toString());
				printertextbuffer.append("--------------------------------\n");
			}

			if (_paihaoString.length() > 0) {
				String paihaoStr = "<B>牌号:" + _paihaoString + "</B><BR>";
				// When an outside bill id has been set, the plate number is printed as "#"
				// followed by the number.
				if (isoutsidebill)
					paihaoStr = "<B>牌号:#" + _paihaoString + "</B><BR>";
				printertextbuffer.append(paihaoStr);
				printertextbuffer.append("--------------------------------\n");
			}

			if (isoutsidebill) {
				if (outsidebillidString.length() > 0) {
					String outsideidstr = "外部单号:" + outsidebillidString + "\n";
					printertextbuffer.append(outsideidstr);
				}
			}

			StringBuffer operatorbuffer = new StringBuffer();
			if (_operatornameString.length() > 0) {
				String operater = "操作员:" + _operatornameString + "\n";
				operatorbuffer.append(operater);
			}
			// The time line is always printed, even when _kitchentime is empty. Only type 3 labels
			// it as a return time.
			if (3 == _type) {
				operatorbuffer.append("退品时间:" + _kitchentime + "\n");
			} else {
				operatorbuffer.append("下单时间:" + _kitchentime + "\n");
			}
			printertextbuffer.append(operatorbuffer.toString());
		}
		return printertextbuffer.toString();
	}

	// 单选打印模式
	private String sendFoodsForKitchen_XY_Byone(List<ChooseItem> waiterlist) {
		StringBuffer printertextbuffer = new StringBuffer();
		for (int m = 0; m < _printpapers; m++) {
			for (int i = 0; i < waiterlist.size(); i++) {
				ChooseItem currentitem = waiterlist.get(i);
				String temp = null;
				if (3 == _type) {
					temp = "xxxxxxxxxx后厨退品单\n";
				} else if (4 == _type) {
					temp = "----------传菜单\n";
				} else if (5 == _type) {
					temp = "++++++++++划菜单\n";
				} else {
					temp = "后厨点菜单\n";
				}
				// The duplicate heading replaces the type heading for every item of the later
				// copies.
				if (m > 0)
					temp = "后厨点菜单(复件)\n";
				printertextbuffer.append(temp);
				if (5 == _type) {
					printertextbuffer.append("<L>" + seatnameString + "</L><BR>");
				} else {
					printertextbuffer.append("<B>" + seatnameString + "</B><BR>");
				}

				temp = "\n" + getEndSpaceString("出品名称", 26, false) + "数量";
				StringBuffer sbtextbuffer = new StringBuffer();
				sbtextbuffer.append(temp + "\n");
				sbtextbuffer.append("--------------------------------\n");
				printertextbuffer.append(sbtextbuffer.toString());

				// The same title rules apply as in the combined builder, but each ticket carries
				// just one item and its separator comes right after that item.
				String title = currentitem.getFoodItem().getName();
				if (currentitem.getSizemodels().length() > 0) {
					title += "/" + currentitem.getSizemodels();
				}
				if (currentitem.getTastes().length() > 0) {
					title += "/" + currentitem.getTastes();
				}
				if (currentitem.getPratice().length() > 0) {
					title += "[" + currentitem.getPratice() + "]";
				}
				if (-1 == currentitem.getState())
					title = "(退)" + title;

				String printcount = subZeroAndDot(currentitem.getCounts());
				if (5 == _type) {
					printertextbuffer.append("<L>"
							+ getEndSpaceString(title, 26, false) + printcount
							+ "</L><BR>");
				} else {
					printertextbuffer.append("<B>"
							+ getEndSpaceString(title, 13, true) + printcount
							+ "</B><BR>");
				}

				if (GlobalVar.TAOCHAN_FTYPE_ID == currentitem.getFoodItem().getFtypeid()) {
					printertextbuffer.append(getTaochanPrintString(currentitem,
							false));
				}

				printertextbuffer.append("--------------------------------\n");

				// 备注打印
				if (_remarksString.length() > 0) {
					String remarkStr = "备注:" + _remarksString + "\n";
					printertextbuffer.append("<L>" + remarkStr + "</L><BR>");
					printertextbuffer
							.append("--------------------------------\n");
				}

				StringBuffer sbMorePrint = new StringBuffer();
				if (wmusernameString.length() > 0) {
					sbMorePrint
							.append("<B>顾客:" + wmusernameString + "</B><BR>");
				}
				if (wmphoneString.length() > 0) {
					sbMorePrint.append("<B>电话:" + wmphoneString + "</B><BR>");
				}
				if (wmaddressString.length() > 0) {
					sbMorePrint.append("<B>地址:" + wmaddressString + "</B><BR>");
				}
				if (wmtimeString.length() > 0) {
					sbMorePrint.append("<B>时间:" + wmtimeString + "</B><BR>");
				}

				if (sbMorePrint.length() > 0) {
					printertextbuffer.append(sbMorePrint.toString());
					printertextbuffer
							.append("--------------------------------\n");
				}

				if (_paihaoString.length() > 0) {
					String paihaoStr = "<B>牌号:" + _paihaoString + "</B><BR>";
					if (isoutsidebill)
						paihaoStr = "<B>牌号:#" + _paihaoString + "</B><BR>";
					printertextbuffer.append(paihaoStr);
					printertextbuffer
							.append("--------------------------------\n");
				}

				if (isoutsidebill) {
					if (outsidebillidString.length() > 0) {
						String outsideidstr = "外部单号:" + outsidebillidString
								+ "\n";
						printertextbuffer.append(outsideidstr);
					}
				}

				StringBuffer operatorbuffer = new StringBuffer();
				if (_operatornameString.length() > 0) {
					String operater = "操作员:" + _operatornameString + "\n";
					operatorbuffer.append(operater);
				}
				if (3 == _type) {
					operatorbuffer.append("退品时间:" + _kitchentime + "\n");
				} else {
					operatorbuffer.append("下单时间:" + _kitchentime + "\n");
				}
				printertextbuffer.append(operatorbuffer.toString());

			}
		}
		return printertextbuffer.toString();
	}

	/**
	 * 80-width version of sendFoodsForKitchen_XY. It uses 48-dash separators, a 40-byte name
	 * column and 20 bytes for <B> rows.
	 */
	private String sendFoodsForKitchen_XY80(List<ChooseItem> waiterlist) {
		StringBuffer printertextbuffer = new StringBuffer();
		for (int m = 0; m < _printpapers; m++) {
			String temp = null;
			if (3 == _type) {
				temp = "xxxxxxxxxx后厨退品单\n";
			} else if (4 == _type) {
				temp = "----------传菜单\n";
			} else if (5 == _type) {
				temp = "++++++++++划菜单\n";
			} else {
				temp = "后厨点菜单\n";
			}
			if (m > 0)
				temp = "后厨点菜单(复件)\n";
			printertextbuffer.append(temp);

			// Unlike the narrow layout, the seat line here is always <B>, even for type 5.
			printertextbuffer.append("<B>" + seatnameString + "</B><BR>");

			temp = "\n" + getEndSpaceString80("出品名称", 40, false) + "数量";
			StringBuffer sbtextbuffer = new StringBuffer();
			sbtextbuffer.append(temp + "\n");
			sbtextbuffer.append("------------------------------------------------\n");
			printertextbuffer.append(sbtextbuffer.toString());

			for (int i = 0; i < waiterlist.size(); i++) {
				ChooseItem currentitem = waiterlist.get(i);

				String title = currentitem.getFoodItem().getName();
				if (currentitem.getSizemodels().length() > 0) {
					title += "/" + currentitem.getSizemodels();
				}
				if (currentitem.getTastes().length() > 0) {
					title += "/" + currentitem.getTastes();
				}
				if (currentitem.getPratice().length() > 0) {
					title += "[" + currentitem.getPratice() + "]";
				}
				if (-1 == currentitem.getState())
					title = "(退)" + title;

				String printcount = subZeroAndDot(currentitem.getCounts());
				// Type 5 rows use <L> with a 40-byte column; all other types use <B> with a
				// 20-byte target and a step of 24.
				if (5 == _type) {
					printertextbuffer.append("<L>"
							+ getEndSpaceString80(title, 40, false)
							+ printcount + "</L><BR>");
				} else {
					printertextbuffer.append("<B>"
							+ getEndSpaceString80(title, 20, true) + printcount
							+ "</B><BR>");
				}

				if (GlobalVar.TAOCHAN_FTYPE_ID == currentitem.getFoodItem().getFtypeid()) {
					printertextbuffer.append(getTaochanPrintString(currentitem,
							true));
				}
			}

			printertextbuffer
					.append("------------------------------------------------\n");

			// 备注打印
			if (_remarksString.length() > 0) {
				String remarkStr = "备注:" + _remarksString + "\n";
				printertextbuffer.append("<L>" + remarkStr + "</L><BR>");
				printertextbuffer
						.append("------------------------------------------------\n");
			}

			StringBuffer sbMorePrint = new StringBuffer();
			if (wmusernameString.length() > 0) {
				sbMorePrint.append("<B>顾客:" + wmusernameString + "</B><BR>");
			}
			if (wmphoneString.length() > 0) {
				sbMorePrint.append("<B>电话:" + wmphoneString + "</B><BR>");
			}
			if (wmaddressString.length() > 0) {
				sbMorePrint.append("<B>地址:" + wmaddressString + "</B><BR>");
			}
			if (wmtimeString.length() > 0) {
				sbMorePrint.append("<B>时间:" + wmtimeString + "</B><BR>");
			}

			if (sbMorePrint.length() > 0) {
				printertextbuffer.append(sbMorePrint.toString());
				printertextbuffer
						.append("------------------------------------------------\n");
			}

			if (_paihaoString.length() > 0) {
				String paihaoStr = "<B>牌号:" + _paihaoString + "</B><BR>";
				if (isoutsidebill)
					paihaoStr = "<B>牌号:#" + _paihaoString + "</B><BR>";
				printertextbuffer.append(paihaoStr);
				printertextbuffer
						.append("------------------------------------------------\n");
			}

			if (isoutsidebill) {
				if (outsidebillidString.length() > 0) {
					String outsideidstr = "外部单号:" + outsidebillidString + "\n";
					printertextbuffer.append(outsideidstr);
				}
			}

			StringBuffer operatorbuffer = new StringBuffer();
			if (_operatornameString.length() > 0) {
				String operater = "操作员:" + _operatornameString + "\n";
				operatorbuffer.append(operater);
			}
			if (3 == _type) {
				operatorbuffer.append("退品时间:" + _kitchentime + "\n");
			} else {
				operatorbuffer.append("下单时间:" + _kitchentime + "\n");
			}
			printertextbuffer.append(operatorbuffer.toString());
		}
		return printertextbuffer.toString();
	}

	// 单选打印模式
	private String sendFoodsForKitchen_XY_Byone80(List<ChooseItem> waiterlist) {
		StringBuffer printertextbuffer = new StringBuffer();
		for (int m = 0; m < _printpapers; m++) {
			for (int i = 0; i < waiterlist.size(); i++) {
				ChooseItem currentitem = waiterlist.get(i);
				String temp = null;
				if (3 == _type) {
					temp = "xxxxxxxxxx后厨退品单\n";
				} else if (4 == _type) {
					temp = "----------传菜单\n";
				} else if (5 == _type) {
					temp = "++++++++++划菜单\n";
				} else {
					temp = "后厨点菜单\n";
				}
				if (m > 0)
					temp = "后厨点菜单(复件)\n";
				printertextbuffer.append(temp);
				// As in the other 80 layout, the seat is <B> whatever the type.
				printertextbuffer.append("<B>" + seatnameString + "</B><BR>");

				temp = "\n" + getEndSpaceString80("出品名称", 40, false) + "数量";
				StringBuffer sbtextbuffer = new StringBuffer();
				sbtextbuffer.append(temp + "\n");
				sbtextbuffer.append("------------------------------------------------\n");
				printertextbuffer.append(sbtextbuffer.toString());

				String title = currentitem.getFoodItem().getName();
				if (currentitem.getSizemodels().length() > 0) {
					title += "/" + currentitem.getSizemodels();
				}
				if (currentitem.getTastes().length() > 0) {
					title += "/" + currentitem.getTastes();
				}
				if (currentitem.getPratice().length() > 0) {
					title += "[" + currentitem.getPratice() + "]";
				}
				if (-1 == currentitem.getState())
					title = "(退)" + title;

				String printcount = subZeroAndDot(currentitem.getCounts());
				// The row widths match sendFoodsForKitchen_XY80, so the per-item and combined
				// tickets line up the same on 80 printers.
				if (5 == _type) {
					printertextbuffer.append("<L>"
							+ getEndSpaceString80(title, 40, false)
							+ printcount + "</L><BR>");
				} else {
					printertextbuffer.append("<B>"
							+ getEndSpaceString80(title, 20, true) + printcount
							+ "</B><BR>");
				}

				if (GlobalVar.TAOCHAN_FTYPE_ID == currentitem.getFoodItem().getFtypeid()) {
					printertextbuffer.append(getTaochanPrintString(currentitem,
							true));
				}

				printertextbuffer
						.append("------------------------------------------------\n");

				// 备注打印
				if (_remarksString.length() > 0) {
					String remarkStr = "备注:" + _remarksString + "\n";
					printertextbuffer.append("<L>" + remarkStr + "</L><BR>");
					printertextbuffer
							.append("------------------------------------------------\n");
				}

				StringBuffer sbMorePrint = new StringBuffer();
				if (wmusernameString.length() > 0) {
					sbMorePrint
							.append("<B>顾客:" + wmusernameString + "</B><BR>");
				}
				if (wmphoneString.length() > 0) {
					sbMorePrint.append("<B>电话:" + wmphoneString + "</B><BR>");
				}
				if (wmaddressString.length() > 0) {
					sbMorePrint.append("<B>地址:" + wmaddressString + "</B><BR>");
				}
				if (wmtimeString.length() > 0) {
					sbMorePrint.append("<B>时间:" + wmtimeString + "</B><BR>");
				}

				if (sbMorePrint.length() > 0) {
					printertextbuffer.append(sbMorePrint.toString());
					printertextbuffer
							.append("------------------------------------------------\n");
				}

				if (_paihaoString.length() > 0) {
					String paihaoStr = "<B>牌号:" + _paihaoString + "</B><BR>";
					if (isoutsidebill)
						paihaoStr = "<B>牌号:#" + _paihaoString + "</B><BR>";
					printertextbuffer.append(paihaoStr);
					printertextbuffer
							.append("------------------------------------------------\n");
				}

				if (isoutsidebill) {
					if (outsidebillidString.length() > 0) {
						String outsideidstr = "外部单号:" + outsidebillidString
								+ "\n";
						printertextbuffer.append(outsideidstr);
					}
				}

				StringBuffer operatorbuffer = new StringBuffer();
				if (_operatornameString.length() > 0) {
					String operater = "操作员:" + _operatornameString + "\n";
					operatorbuffer.append(operater);
				}
				if (3 == _type) {
					operatorbuffer.append("退品时间:" + _kitchentime + "\n");
				} else {
					operatorbuffer.append("下单时间:" + _kitchentime + "\n");
				}
				printertextbuffer.append(operatorbuffer.toString());

			}
		}
		return printertextbuffer.toString();
	}

	// 换台打印
	private String printExchangeSeat(boolean is80Printer) {
		StringBuffer printertextbuffer = new StringBuffer();

		String temp = "==========换台单\n";
		printertextbuffer.append(temp);

		// Prints as "old => new", using the seat fields set by the table-change constructor.
		String seatsstring = seatnameString + " => " + exchangeseatnameString
				+ "\n";
		// 80 printers get the seat line in <B>, and narrower ones in <L>.
		if (is80Printer) {
			printertextbuffer.append("<B>" + seatsstring + "</B><BR>");
		} else {
			printertextbuffer.append("<L>" + seatsstring + "</L><BR>");
		}

		if (is80Printer) {
			printertextbuffer
					.append("------------------------------------------------\n");
		} else {
			printertextbuffer
					.append("--------------------------------\n");
		}

		StringBuilder sb = new StringBuilder();
		if (_operatornameString.length() > 0) {
			String operater = "操作员:" + _operatornameString + "\n";
			sb.append(operater);
		}
		// The time line is always added, labelled "换台时间"; the operator line is added only when a
		// name was given.
		String kitchttsr = "换台时间:" + _kitchentime + "\n";
		sb.append(kitchttsr);
		printertextbuffer.append(sb.toString());

		return printertextbuffer.toString();
	}

	public void destoryObject() {

	}

}
