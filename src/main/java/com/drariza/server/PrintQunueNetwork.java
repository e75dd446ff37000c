/*
 * Worker thread for jobs sent to printers over the network. Each pass takes the head of the
 * receipt list and then the head of the kitchen list, runs it, removes it, and re-appends it when
 * the call returns false. A 300 ms pause follows each list, so a full pass takes at least about
 * 600 ms plus job time.
 */
package com.drariza.server;

import android.content.Context;

import com.drariza.print.KitchenFunctionSilenceXY;
import com.drariza.print.PrintFunctionSilence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PrintQunueNetwork extends Thread {

	private List<PrintFunctionSilence> printList = null;
	private List<KitchenFunctionSilenceXY> kitchenList = null;

	public PrintQunueNetwork(Context context) {
		printList = Collections.synchronizedList(new ArrayList<PrintFunctionSilence>());
		kitchenList = Collections.synchronizedList(new ArrayList<KitchenFunctionSilenceXY>());
	}

	public void addToQunue(PrintFunctionSilence tar) {
		synchronized (printList) {
			printList.add(tar);
		}

	}

	private void delFromQunue(PrintFunctionSilence tar) {
		synchronized (printList) {
			printList.remove(tar);
		}
	}

	public void addToQunue(KitchenFunctionSilenceXY tar) {
		synchronized (kitchenList) {
			kitchenList.add(tar);
		}

	}

	private void delFromQunue(KitchenFunctionSilenceXY tar) {
		synchronized (kitchenList) {
			kitchenList.remove(tar);
		}
	}

	@Override
	public void run() {
		while (true) {
			if (printList.size() > 0) {
				PrintFunctionSilence item = printList.get(0);
				boolean result = item.startPrintContents_XY_ByNet();
				delFromQunue(item);
				if (!result) {
					addToQunue(item);
				}
			}
			try {
				sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			if (kitchenList.size() > 0) {
				KitchenFunctionSilenceXY item = kitchenList.get(0);
				// A kitchen job whose getKPrinterItem() is null is neither run nor removed, so it
				// stays at the head and is checked again on every pass.
				if (item.getKPrinterItem() != null) {
					boolean result = item.startKitchenPrinterWorks();
					delFromQunue(item);
					if (!result) {
						addToQunue(item);
					}
				}
			}

			try {
				sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

}
