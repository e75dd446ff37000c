// Not yet joined: placeholder until its issue writes it.
package com.drariza.im;

import android.content.Context;

public class BackFogetUtil {

	public static void startJWebSocketService(Context context) {
	}
}
