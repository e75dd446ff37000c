/*
 * Builds a list of selectable printers from the three printer lists held in GlobalVar, headed by a
 * fixed entry with id -1 and type 0. Entries can be looked up by id alone or by kind and id. The
 * list is filled once in the constructor, so later changes to GlobalVar need a new instance.
 */
package com.drariza.utils;

import com.drariza.cnswy.GlobalVar;
import com.drariza.structs.BPrinterItem;
import com.drariza.structs.KPrinterItem;
import com.drariza.structs.YPrinterItem;

import java.util.ArrayList;
import java.util.List;

public class PrinterStruct
{
	/**
	 * The order is the fixed entry, then bprinterItems as type 2, yprinterItems as type 4 and
	 * kprinterItems as type 1.
	 */
	private List<PrinterItem> printerItems = new ArrayList<PrinterItem>();
	
	public PrinterStruct()
	{
		loadCanUsedPrinterForKitchen();
	}
	
	public List<PrinterItem> getPrinterItems()
	{
		// Returns the live list, so callers' edits change this instance.
		return printerItems;
	}
	
	private void loadCanUsedPrinterForKitchen()
	{
		PrinterItem printerItem = null;
		printerItem = new PrinterItem();
		printerItem.type = 0;
		printerItem.id = -1;
		printerItem.name = "无";
		printerItems.add(printerItem);
		for (int i = 0; i < GlobalVar.bprinterItems.size(); i++)
		{
			BPrinterItem bprinterItem = GlobalVar.bprinterItems.get(i);
			printerItem = new PrinterItem();
			printerItem.type = 2;
			printerItem.id = bprinterItem.getId();
			printerItem.name = "[蓝牙] " + bprinterItem.getName();
			printerItems.add(printerItem);
		}
		for (int i = 0; i < GlobalVar.yprinterItems.size(); i++)
		{
			YPrinterItem yPrinterItem = GlobalVar.yprinterItems.get(i);
			printerItem = new PrinterItem();
			printerItem.type = 4;
			printerItem.id = yPrinterItem.getId();
			printerItem.name = "[云打] " + yPrinterItem.getName();
			printerItems.add(printerItem);
		}
		for (int i = 0; i < GlobalVar.kprinterItems.size(); i++)
		{
			KPrinterItem kprinterItem = GlobalVar.kprinterItems.get(i);
			printerItem = new PrinterItem();
			printerItem.type = 1;
			printerItem.id = kprinterItem.getId();
			printerItem.name = "[网络] " + kprinterItem.getName();
			printerItems.add(printerItem);
		}
	}
	
	public PrinterItem getPrinterItemByPrinterId(String id)
	{
		for (int i = 0; i < printerItems.size(); i++)
		{
			// Matches on id only, so when two kinds share an id the earlier-listed entry wins. For
			// example, "-1" finds the first entry. A null id throws NullPointerException.
			if (id.compareTo(String.valueOf(printerItems.get(i).id)) == 0)
			{
				return printerItems.get(i);
			}
		}
		return null;
	}
	
	/**
	 * Returns the list position, not the printer id, of the printer of that kind and id. Ids are
	 * only unique within one kind. Returns 0, the "none" entry, when nothing matches.
	 */
	public int getPrinterItemIdByPrinterId(int type, String id)
	{
		for (int i = 0; i < printerItems.size(); i++)
		{
			if (type == printerItems.get(i).type && id.compareTo(String.valueOf(printerItems.get(i).id)) == 0)
			{
				return i;
			}
		}
		return 0;
	}
	
	public class PrinterItem
	{
		public int type;
		
		public int id;
		
		public String name;
	}
}
