/*
 * A plain serializable bean for one extra POS payment-method slot: its slot number, display name
 * and enabled flag. A new instance is an unassigned slot (-1), unnamed and disabled.
 */
package com.drariza.structs;

import java.io.Serializable;

// Pos机扩展支付方式
public class PosPayItem implements Serializable {

	private static final long serialVersionUID = -2451083965143061661L;
	
	private int    id = -1;			//槽位序号 (支付方式 id+1)
	private String alias = "";		//支付方式名称，空串表示未命名
	private int    state = 0;		//是否启用 (1 启用)
	
	public void setId(int id) {
		this.id = id;
	}
	public String getAlias() {
		return alias;
	}
	public void setAlias(String alias) {
		this.alias = alias;
	}
	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
	}
}
