/*
 * Parses a member XML file from a path on disk into two caller-supplied lists: member types from
 * the hytypeitem children of the first HyTypes element, then members from the huiyuanitem children
 * of the first Huiyuans element. Small DOM helpers find the first element with a tag, or the
 * direct children with a given name, and the decoder reaches them through the document-level
 * child-list helper. Any parse or number error is printed and swallowed, so callers keep whatever
 * was appended before the failure.
 */
package com.drariza.utils;

import android.content.Context;

import com.drariza.structs.HuiyuanItem;
import com.drariza.structs.HytypeItem;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ReadHuiyuanXMLFile {
	public static final String TAG = "ReadHuiyuanXMLFile";

	/**
	 * Searches the whole document in document order, so a matching tag nested anywhere wins if it
	 * comes first; returns null when the tag does not occur.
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
	 * Limited to descendants of elem at any depth, not only its direct children.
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
	 * Walks a slash path one segment at a time, each step taking the first descendant with that
	 * name under the previous match; for "a/b" it finds the first a, then the first b anywhere
	 * inside it. Returns null as soon as a segment has no match, and for paths of more than 100
	 * segments.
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
	 * Keeps only direct children whose node name equals childName; whitespace text nodes are named
	 * #text, so they never match and the Element cast holds. A missing parent tag gives an empty
	 * list, not null.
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
	 * Appends without clearing, so two calls with the same lists duplicate entries. A missing
	 * numeric attribute reads as an empty string and makes parseInt throw; if the third
	 * huiyuanitem fails, all types and the first two members stay in the lists.
	 */
	public static void decodeHuiyuanData(Context context, String strReadFile,
			ArrayList<HytypeItem> hytypeitemList,
			ArrayList<HuiyuanItem> huiyuanitemList) {
		FileInputStream fis = null;
		try {
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder documentBuilder = documentBuilderFactory
					.newDocumentBuilder();
			fis = new FileInputStream(strReadFile);
			Document doc = documentBuilder
					.parse(fis);

			// decode Hy table
			Element element;
			// Types are read before members, so a bad type entry stops the method before any
			// member is added.
			List<Element> list = getChildElement(doc, "HyTypes", "hytypeitem");
			for (int i = 0; i < list.size(); i++) {
				element = list.get(i);
				int id = Integer.parseInt(element.getAttribute("id"));
				String name = element.getAttribute("name");
				int rebate = Integer.parseInt(element.getAttribute("rebate"));
				int score = Integer.parseInt(element.getAttribute("score"));
				String info = element.getAttribute("info");

				HytypeItem hytypeItem = new HytypeItem();
				hytypeItem.setId(id);
				hytypeItem.setName(name);
				hytypeItem.setRebate(rebate);
				hytypeItem.setScore(score);
				hytypeItem.setInfo(info);
				hytypeitemList.add(hytypeItem);
			}

			list = getChildElement(doc, "Huiyuans", "huiyuanitem");
			for (int i = 0; i < list.size(); i++) {
				element = list.get(i);
				int id = Integer.parseInt(element.getAttribute("id"));
				String name = element.getAttribute("name");
				String cardnumber = element.getAttribute("cardnumber");
				String phone = element.getAttribute("phone");
				int sex = Integer.parseInt(element.getAttribute("sex"));
				String birthday = element.getAttribute("birthday");
				int hytypeid = Integer.parseInt(element.getAttribute("hytypeid"));
				int scores = Integer.parseInt(element.getAttribute("scores"));
				float moneys = Float.parseFloat(element.getAttribute("moneys"));
				String registerdt = element.getAttribute("registerdt");
				String info = element.getAttribute("info");

				HuiyuanItem huiyuanItem = new HuiyuanItem();
				huiyuanItem.setId(id);
				huiyuanItem.setName(name);
				huiyuanItem.setCardnumber(cardnumber);
				huiyuanItem.setPhone(phone);
				huiyuanItem.setSex(sex);
				huiyuanItem.setBirthday(birthday);
				huiyuanItem.setHytypeid(hytypeid);
				huiyuanItem.setMoneys(moneys);
				huiyuanItem.setScores(scores);
				huiyuanItem.setRegisterdt(registerdt);
				huiyuanItem.setInfo(info);
				huiyuanitemList.add(huiyuanItem);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// fis is still null when the factory, builder or file open fails, hence the guard.
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
