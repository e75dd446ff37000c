/*
 * Holds a result string, null until set, and a reason starting empty.
 */
package com.drariza.structs;

import java.io.Serializable;

public class RequestStateRet implements Serializable {

	private static final long serialVersionUID = 5392131623677284290L;
	public String result = null;
	public String reason = "";
}
