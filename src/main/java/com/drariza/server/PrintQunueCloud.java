/*
 * Same queue-draining loop as the Bluetooth and network workers, but for cloud print jobs and with
 * one-second pauses. The receipt and kitchen lists are each checked once per pass, so each list
 * yields at most one job about every two seconds.
 */
package com.drariza.server;

import android.content.Context;

import com.drariza.print.KitchenCloudSilenceXY;
import com.drariza.print.PrintCloudSilence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PrintQunueCloud extends Thread {

	private List<PrintCloudSilence> printList = null;
	private List<KitchenCloudSilenceXY> kitchenList = null;

	public PrintQunueCloud(Context context) {
		printList = Collections.synchronizedList(new ArrayList<PrintCloudSilence>());
		kitchenList = Collections.synchronizedList(new ArrayList<KitchenCloudSilenceXY>());
	}

	public void addToQunue(PrintCloudSilence tar) {
		synchronized (printList) {
			printList.add(tar);
		}

	}

	private void delFromQunue(PrintCloudSilence tar) {
		synchronized (printList) {
			printList.remove(tar);
		}
	}

	public void addToQunue(KitchenCloudSilenceXY tar) {
		synchronized (kitchenList) {
			kitchenList.add(tar);
		}

	}

	private void delFromQunue(KitchenCloudSilenceXY tar) {
		synchronized (kitchenList) {
			kitchenList.remove(tar);
		}
	}

	@Override
	public void run() {
		while (true) {
			if (printList.size() > 0) {
				PrintCloudSilence printCloudSilence = printList.get(0);
				// Removal happens after the attempt, so the job stays at the head while it runs.
				// On false it is re-added at the tail, e.g. [A, B] becomes [B, A].
				boolean result = printCloudSilence.startPrintContents_XY();
				delFromQunue(printCloudSilence);
				if (!result) {
					addToQunue(printCloudSilence);
				}
			}
			try {
				// A pause follows each list in turn, giving roughly 2000 ms per full pass plus job
				// time.
				sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			if (kitchenList.size() > 0) {
				KitchenCloudSilenceXY kitchenCloudSilence = kitchenList.get(0);
				boolean result = kitchenCloudSilence.startKitchenPrinterWorks();
				delFromQunue(kitchenCloudSilence);
				if (!result) {
					addToQunue(kitchenCloudSilence);
				}
			}

			try {
				sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}


		}
	}

}
