/*
 * Background worker that drains two queues of Bluetooth print jobs, receipt jobs and kitchen jobs,
 * taking at most one job from each per pass. A job that reports failure is re-appended, so it
 * moves behind the jobs queued after it and is tried again later. Callers enqueue from any thread
 * through addToQunue, and only run() removes items.
 */
package com.drariza.server;

import android.content.Context;

import com.drariza.print.KitchenFunctionSilenceXY;
import com.drariza.print.PrintFunctionSilence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PrintQunueBluetooth extends Thread {

	private List<PrintFunctionSilence> printList = null;
	private List<KitchenFunctionSilenceXY> kitchenList = null;

	public PrintQunueBluetooth(Context context) {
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
			// Reading size and then get(0) outside a lock holds because only this thread removes
			// items while other threads only append. Example: with [A, B], if A returns false the
			// list becomes [B, A].
			if (printList.size() > 0) {
				PrintFunctionSilence item = printList.get(0);
				boolean result = item.startPrintContents_XY();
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
				boolean result = item.startKitchenPrinterWorksByBluetooth();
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
		}
	}

}
