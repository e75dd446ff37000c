/*
 * Loads base data from an XML file on disk into the shared GlobalVar lists and settings: floors,
 * seats, food types, foods, zuofa items, three printer tables, shop details saved through
 * PreferenceUtils, and the set-meal and hua cai printer settings. Each list is cleared and then
 * refilled from the direct children of its first wrapper element, so a missing wrapper leaves that
 * list empty. A Runnable taken from InnBaseData before anything changes is run when an exception
 * reaches the outer catch. Required numeric attributes throw on bad or missing values, while
 * optional ones fall back to defaults.
 */
package com.drariza.utils;

import android.content.Context;

import com.drariza.cnswy.GlobalVar;
import com.drariza.structs.BPrinterItem;
import com.drariza.structs.FloorItem;
import com.drariza.structs.FoodItem;
import com.drariza.structs.FtypeItem;
import com.drariza.structs.KPrinterItem;
import com.drariza.structs.SeatItem;
import com.drariza.structs.YPrinterItem;
import com.drariza.structs.ZuofaItem;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ReadInnXMLFile {
	public static final String TAG = "ReadInnXMLFile";

	/**
	 * Returns the first element with this tag anywhere in the document, in document order, or
	 * null.
	 */
	private static Element getSingleElement(Document doc, String ElementName) {
		NodeList nList = doc.getElementsByTagName(ElementName);
		if (nList.getLength() > 0) {
			return (Element) nList.item(0);
		} else {
			return null;
		}
	}

	/**
	 * Looks only among descendants of elem, at any depth.
	 */
	private static Element getSingleElement(Element elem, String ElementName) {
		NodeList nList = elem.getElementsByTagName(ElementName);
		if (nList.getLength() > 0) {
			return (Element) nList.item(0);
		} else {
			return null;
		}
	}

	/**
	 * Resolves a path such as "inn/Inns" by taking the first inn element, then the first Inns
	 * element at any depth beneath it; returns null if any segment has no match or the path has
	 * more than 100 segments.
	 */
	private static Element getDeepElement(Document doc, String totalElementName) {
		String items[] = totalElementName.split("/");

		Element elem = null;
		if (items.length <= 0 || items.length > 100)
			return null;

		elem = getSingleElement(doc, items[0]);
		if (null == elem)
			return null;
		if (items.length > 1) {
			for (int i = 1; i < items.length; i++) {
				elem = getSingleElement(elem, items[i]);
				if (null == elem)
					break;
			}
		}
		return elem;
	}

	/**
	 * Keeps direct children with the exact node name; text and comment nodes carry names such as
	 * #text, so they are skipped before the cast. No wrapper element gives an empty list.
	 */
	private static List<Element> getChildElement(Document doc,
			String ElementName, String childName) {
		List<Element> list = new ArrayList<Element>();

		Element element = getSingleElement(doc, ElementName);
		if (element != null) {
			NodeList cNodeList = element.getChildNodes();
			for (int j = 0; j < cNodeList.getLength(); j++) {
				Node cNode = cNodeList.item(j);
				if (cNode.getNodeName().equals(childName)) {
					list.add((Element) cNode);
				}
			}
		}

		return list;
	}

	/**
	 * Direct-child scan starting from an element, which must not be null.
	 */
	private static List<Element> getChildElement(Element element, String childName) {
		List<Element> list = new ArrayList<Element>();

		NodeList cNodeList = element.getChildNodes();
		for (int j = 0; j < cNodeList.getLength(); j++) {
			Node cNode = cNodeList.item(j);
			if (cNode.getNodeName().equals(childName)) {
				list.add((Element) cNode);
			}
		}

		return list;
	}

	/**
	 * The Runnable is taken before the first clear, while the previous base data is still in
	 * place. Tables are rebuilt one after another, so a failure in the food table would otherwise
	 * leave floors, seats and types new but foods only partly filled. The context is used only to
	 * save the shop details.
	 */
	public static void decodeInnBaseData(Context context, String strReadFile) {
		Runnable restoreBaseData = InnBaseData.saveItems();
		try {
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder documentBuilder = documentBuilderFactory
					.newDocumentBuilder();
			Document doc;
			// The stream is closed right after parsing, before decoding starts, and also when
			// parse throws; that exception still reaches the outer catch and the restore.
			FileInputStream fis = new FileInputStream(strReadFile);
			try {
				doc = documentBuilder.parse(fis);
			} finally {
				fis.close();
			}

			// decode floor table
			Element element;
			// Clearing first makes a repeated load replace the list instead of appending to it.
			GlobalVar.floorItems.clear();
			List<Element> list = getChildElement(doc, "Floors", "flooritem");
			for (int i = 0; i < list.size(); i++) {
				element = list.get(i);
				int id = Integer.parseInt(element.getAttribute("id"));
				String name = element.getAttribute("name");
				String info = element.getAttribute("info");

				FloorItem floorItem = new FloorItem();
				floorItem.setId(id);
				floorItem.setName(name);
				floorItem.setInfo(info);
				GlobalVar.floorItems.add(floorItem);
			}

			// decode seat table, starting with the fast food and takeout pseudo seats
			GlobalVar.seatItems.clear();
			// Both pseudo seats are added before the file seats, so they sit at indices 0 and 1 of
			// seatItems with ids -1001 and -1002; their codeid repeats the id as text.
			SeatItem seatFastItem = new SeatItem();
			seatFastItem.setId(-1001);
			seatFastItem.setCodeid("-1001");
			seatFastItem.setName("快餐");
			seatFastItem.setState(0);
			GlobalVar.seatItems.add(seatFastItem);
			SeatItem seatTakeoutItem = new SeatItem();
			seatTakeoutItem.setId(-1002);
			seatTakeoutItem.setCodeid("-1002");
			seatTakeoutItem.setName("外卖");
			seatTakeoutItem.setState(0);
			GlobalVar.seatItems.add(seatTakeoutItem);
			// The code attribute feeds codeid, and every loaded seat starts with state 0.
			list = getChildElement(doc, "Seats", "seatitem");
			for (int i = 0; i < list.size(); i++) {
				element = list.get(i);
				int id = Integer.parseInt(element.getAttribute("id"));
				String codeid = element.getAttribute("code");
				String name = element.getAttribute("name");
				int floorid = Integer.parseInt(element.getAttribute("floorid"));
				int sites = Integer.parseInt(element.getAttribute("sites"));
				float servicemoney = Float.parseFloat(element.getAttribute("servicemoney"));
				String info = element.getAttribute("info");

				SeatItem seatItem = new SeatItem();
				seatItem.setId(id);
				seatItem.setCodeid(codeid);
				seatItem.setName(name);
				seatItem.setFloorid(floorid);
				seatItem.setSites(sites);
				seatItem.setServicemoney(servicemoney);
				seatItem.setInfo(info);
				seatItem.setState(0);
				GlobalVar.seatItems.add(seatItem);
			}

			// decode ftype table
			GlobalVar.ftypeItems.clear();
			list = getChildElement(doc, "Ftypes", "ftypeitem");
			for (int i = 0; i < list.size(); i++) {
				element = list.get(i);
				int id = Integer.parseInt(element.getAttribute("id"));
				String name = element.getAttribute("name");
				// printertype and printerid are required here; the next three attributes are
				// optional.
				int printtype = Integer.parseInt(element.getAttribute("printertype"));
				String printid = element.getAttribute("printerid");
				String info = element.getAttribute("info");
				// Without a recommend attribute the type's own id is used, so a type with id 7
				// gets recommend 7. The chuancaipid value, default "-1", is held in the variable
				// chuancaiptype, while nchuancaiptype holds the chuancaiptype attribute, default
				// 0.
				int recommend = id;
				if (element.hasAttribute("recommend")) {
					recommend = Integer.parseInt(element.getAttribute("recommend"));
				}
				String chuancaiptype = "-1";
				if (element.hasAttribute("chuancaipid")) {
					chuancaiptype = element.getAttribute("chuancaipid");
				}
				int nchuancaiptype = 0;
				if (element.hasAttribute("chuancaiptype")) {
					nchuancaiptype = Integer.parseInt(element.getAttribute("chuancaiptype"));
				}

				FtypeItem ftypeItem = new FtypeItem();
				ftypeItem.setId(id);
				ftypeItem.setName(name);
				ftypeItem.setPrinttype(printtype);
				ftypeItem.setPrinterid(printid);
				ftypeItem.setInfo(info);
				ftypeItem.setRecommend(recommend);
				ftypeItem.setChuancaipid(chuancaiptype);
				ftypeItem.setChuancaiptype(nchuancaiptype);
				GlobalVar.ftypeItems.add(ftypeItem);
			}

			// decode food table
			GlobalVar.foodItems.clear();
			list = getChildElement(doc, "Foods", "fooditem");
			for (int i = 0; i < list.size(); i++) {
				element = list.get(i);
				int id = Integer.parseInt(element.getAttribute("id"));
				String codeid = element.getAttribute("code");
				String name = element.getAttribute("name");
				int ftypeid = Integer.parseInt(element.getAttribute("ftypeid"));
				float price = Float.parseFloat(element.getAttribute("price"));
				String unit = element.getAttribute("unit");
				int rebate = Integer.parseInt(element.getAttribute("rebate"));
				String helpcode = element.getAttribute("helpcode");
				int recommend = Integer.parseInt(element.getAttribute("recommend"));
				String buildtime = element.getAttribute("buildtime");
				String info = element.getAttribute("info");
				// sizemodels, tastes and taochanlist default to empty text, and saleinxcx and
				// paypacketfee default to 1, so a file without them still loads; the attributes
				// read above must all be present.
				String sizemodels = "";
				if (element.hasAttribute("sizemodels")) {
					sizemodels = element.getAttribute("sizemodels");
				}
				String tastes = "";
				if (element.hasAttribute("tastes")) {
					tastes = element.getAttribute("tastes");
				}
				String taochanlist = "";
				if (element.hasAttribute("taochanlist")) {
					taochanlist = element.getAttribute("taochanlist");
				}
				int saleinxcx = 1;
				if (element.hasAttribute("saleinxcx")) {
					saleinxcx = Integer.parseInt(element.getAttribute("saleinxcx"));
				}
				int paypacketfee = 1;
				if (element.hasAttribute("paypacketfee")) {
					paypacketfee = Integer.parseInt(element.getAttribute("paypacketfee"));
				}

				FoodItem foodItem = new FoodItem();
				foodItem.setId(id);
				foodItem.setCodeid(codeid);
				foodItem.setName(name);
				foodItem.setFtypeid(ftypeid);
				foodItem.setPrice(price);
				foodItem.setUnit(unit);
				foodItem.setRebate(rebate);
				foodItem.setHelpcode(helpcode);
				foodItem.setRecommend(recommend);
				foodItem.setBuildtime(buildtime);
				foodItem.setInfo(info);
				foodItem.setSizemodels(sizemodels);
				foodItem.setTastes(tastes);
				foodItem.setTaochanlist(taochanlist);
				foodItem.setSaleinxcx(saleinxcx);
				foodItem.setPaypacketfee(paypacketfee);
				GlobalVar.foodItems.add(foodItem);
			}

			// decode dish zuofa table
			GlobalVar.zuofaItems.clear();
			list = getChildElement(doc, "Zuofas", "zuofaitem");
			for (int i = 0; i < list.size(); i++) {
				element = list.get(i);
				int id = Integer.parseInt(element.getAttribute("id"));
				String name = element.getAttribute("name");
				String info = element.getAttribute("info");

				ZuofaItem zuofaItem = new ZuofaItem();
				zuofaItem.setId(id);
				zuofaItem.setName(name);
				zuofaItem.setInfo(info);
				GlobalVar.zuofaItems.add(zuofaItem);
			}

			// decode kprinter table
			GlobalVar.kprinterItems.clear();
			list = getChildElement(doc, "KPrinters", "kprinteritem");
			for (int i = 0; i < list.size(); i++) {
				element = list.get(i);
				int id = Integer.parseInt(element.getAttribute("id"));
				String name = element.getAttribute("name");
				String netip = element.getAttribute("netip");
				int netport = Integer.parseInt(element.getAttribute("netport"));
				int online = Integer.parseInt(element.getAttribute("online"));
				int width = Integer.parseInt(element.getAttribute("width"));
				String info = element.getAttribute("info");

				KPrinterItem kprinterItem = new KPrinterItem();
				kprinterItem.setId(id);
				kprinterItem.setName(name);
				kprinterItem.setNetip(netip);
				kprinterItem.setNetport(netport);
				kprinterItem.setOnline(online);
				kprinterItem.setWidth(width);
				kprinterItem.setInfo(info);
				GlobalVar.kprinterItems.add(kprinterItem);
			}

			// decode bprinter table
			GlobalVar.bprinterItems.clear();
			list = getChildElement(doc, "BPrinters", "bprinteritem");
			for (int i = 0; i < list.size(); i++) {
				element = list.get(i);
				int id = Integer.parseInt(element.getAttribute("id"));
				String name = element.getAttribute("name");
				String address = element.getAttribute("address");
				int ispair = Integer.parseInt(element.getAttribute("ispair"));
				int type = Integer.parseInt(element.getAttribute("type"));
				int online = Integer.parseInt(element.getAttribute("online"));
				String info = element.getAttribute("info");

				BPrinterItem bprinterItem = new BPrinterItem();
				bprinterItem.setId(id);
				bprinterItem.setName(name);
				bprinterItem.setAddress(address);
				bprinterItem.setIspair(ispair);
				bprinterItem.setType(type);
				bprinterItem.setOnline(online);
				bprinterItem.setInfo(info);
				GlobalVar.bprinterItems.add(bprinterItem);
			}

			// decode yprinter table
			GlobalVar.yprinterItems.clear();
			list = getChildElement(doc, "YPrinters", "yprinteritem");
			for (int i = 0; i < list.size(); i++) {
				element = list.get(i);
				// online is trimmed and a blank value becomes "0", so online=" " loads as 0
				// instead of failing; the other numeric attributes here are still required.
				String onlines = element.getAttribute("online").trim();
				if ("".equals(onlines)) {
					onlines = "0";
				}

				int id = Integer.parseInt(element.getAttribute("id"));
				String name = element.getAttribute("name");
				String sn = element.getAttribute("sn");
				String ykey = element.getAttribute("key");
				int online = Integer.parseInt(onlines);
				int width = Integer.parseInt(element.getAttribute("width"));
				String info = element.getAttribute("info");

				YPrinterItem yprinterItem = new YPrinterItem();
				yprinterItem.setId(id);
				yprinterItem.setName(name);
				yprinterItem.setSn(sn);
				yprinterItem.setKey(ykey);
				yprinterItem.setOnline(online);
				yprinterItem.setWidth(width);
				yprinterItem.setInfo(info);
				GlobalVar.yprinterItems.add(yprinterItem);
			}

			// decode inn table
			Element innsElement = getDeepElement(doc, "inn/Inns");
			if (innsElement != null) {
				String name = innsElement.getAttribute("name");
				String tel = innsElement.getAttribute("tel");
				String address = innsElement.getAttribute("address");

				PreferenceUtils preferenceUtils = new PreferenceUtils(context);
				preferenceUtils.saveInnName(name);
				preferenceUtils.saveInnPhone(tel);
				preferenceUtils.saveInnAddress(address);
			}

			// decode taochan printer table
			Element tcElement = getDeepElement(doc, "inn/Taochans");
			// Each optional attribute has its own try, so a bad value keeps its default instead of
			// sending the whole load to the restore. Without a Taochans element, taochanPItem
			// keeps the values it had before this call.
			if (tcElement != null) {
				int state = 0;
				if (tcElement.hasAttribute("state")) {
					try {
						state = Integer.parseInt(tcElement.getAttribute("state"));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				int printtype = 0;
				if (tcElement.hasAttribute("printertype")) {
					try {
						printtype = Integer.parseInt(tcElement
								.getAttribute("printertype"));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				String printerid = "-1";
				if (tcElement.hasAttribute("printerid")) {
					try {
						printerid = tcElement.getAttribute("printerid");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				int chuancaiptype = 0;
				if (tcElement.hasAttribute("chuancaiptype")) {
					try {
						chuancaiptype = Integer.parseInt(tcElement
								.getAttribute("chuancaiptype"));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				String chuancaipid = "-1";
				if (tcElement.hasAttribute("chuancaipid")) {
					try {
						chuancaipid = tcElement.getAttribute("chuancaipid");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				GlobalVar.taochanPItem.setState(state);
				GlobalVar.taochanPItem.setPrinttype(printtype);
				GlobalVar.taochanPItem.setPrinterid(printerid);
				GlobalVar.taochanPItem.setChuancaiptype(chuancaiptype);
				GlobalVar.taochanPItem.setChuancaipid(chuancaipid);
			}

			// decode hua cai printer table
			Element billhuaElement = getDeepElement(doc, "inn/BillHuas");
			if (billhuaElement != null) {
				int nprinttype = 0;
				if (billhuaElement.hasAttribute("printertype")) {
					try {
						nprinttype = Integer.parseInt(billhuaElement
								.getAttribute("printertype"));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Unlike the set-meal settings, printerid and huacaipid are parsed as ints here; a
				// missing or non-numeric value keeps -1.
				int nprinterid = -1;
				if (billhuaElement.hasAttribute("printerid")) {
					try {
						nprinterid = Integer.parseInt(billhuaElement
								.getAttribute("printerid"));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				int nhuacaiptype = 0;
				if (billhuaElement.hasAttribute("huacaiptype")) {
					try {
						nhuacaiptype = Integer.parseInt(billhuaElement
								.getAttribute("huacaiptype"));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				int nhuacaipid = -1;
				if (billhuaElement.hasAttribute("huacaipid")) {
					try {
						nhuacaipid = Integer.parseInt(billhuaElement
								.getAttribute("huacaipid"));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				GlobalVar.billhuacaiPItem.setPrinttype(nprinttype);
				GlobalVar.billhuacaiPItem.setPrinterid(nprinterid);
				GlobalVar.billhuacaiPItem.setHuacaiptype(nhuacaiptype);
				GlobalVar.billhuacaiPItem.setHuacaipid(nhuacaipid);
			}

			// when set meals are enabled, add them as an extra food type
			if (1 == GlobalVar.taochanPItem.getState()) {
				FtypeItem ftypeItem = new FtypeItem();
				ftypeItem.setId(GlobalVar.TAOCHAN_FTYPE_ID);
				ftypeItem.setName("套餐");
				ftypeItem.setPrinttype(GlobalVar.taochanPItem.getPrinttype());
				ftypeItem.setPrinterid(GlobalVar.taochanPItem.getPrinterid());
				ftypeItem.setInfo("");
				ftypeItem.setRecommend(10000);
				ftypeItem.setChuancaipid(GlobalVar.taochanPItem.getChuancaipid());
				ftypeItem.setChuancaiptype(GlobalVar.taochanPItem.getChuancaiptype());
				GlobalVar.ftypeItems.add(ftypeItem);
			}
		} catch (Exception e) {
			// malformed data leaves the previous base data in place
			e.printStackTrace();
			// Only exceptions that escape the per-attribute tries above reach here, such as a
			// parse error or a bad required number.
			restoreBaseData.run();
		}
	}
}
