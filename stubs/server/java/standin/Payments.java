// Stand-in for the vendor backend, its codes for checkout: payments, receipts, takeaway fees, scan pay.
// Scan pay has no payment service behind it: every order it starts stays unpaid.
package standin;


import standin.Store.Bill;
import standin.Store.ScanTrade;
import standin.Store.Shop;

class Payments implements Backend.Area {
	private final Backend backend;
	private int trades;

	Payments(Backend backend) {
		this.backend = backend;
	}

	@Override
	public String answer(String path, String code, Form f, String base) {
		switch (path + " " + code) {
		case "/tablet-payment-page.aspx payment": {
			String r = payment(backend.shop(f), f);
			if (r.startsWith("success") && f.get("seatid").matches("\\d+"))
				// the shop's other devices hear that the seat is closed; the paying one closes it itself
				// (not for fast food and takeaway, -1001 and -1002: no seat closes, and their orders elsewhere stay)
				backend.push.send(backend.shop(f), "android-" + f.get("clientcode"), "action", "statechange",
						"statetype", "closebill", "maybeseatid", Integer.parseInt(f.get("seatid")));
			return r;
		}
		case "/tablet-dynamic-page.aspx get-waimai-fee": {
			Shop s = backend.shop(f);
			return Backend.json(Backend.obj("packagemoney", s.wmpackagefee, "basefeemoney", s.wmbasefee,
					"peisongmoney", s.wmpeisongfee, "wmbegintime", s.wmbegintime, "wmendtime", s.wmendtime));
		}
		case "/tablet-dynamic-page.aspx print-bill": {
			Shop s = backend.shop(f);
			if (!f.get("printstring").startsWith("{"))
				return "error//printstring";
			s.billprints.add(f.get("printstring"));
			backend.push.sendToMain(s, "print-bill", f.fields);
			return "success";
		}
		case "/tablet-inn-page.aspx query-inn-by-name": {
			Shop s = backend.shop(f);
			if (!f.get("name").equals("wxpays"))
				return "error//name";
			return Backend.json(Backend.obj("wxpays", Backend.obj("shanghuhao", s.wxshanghuhao, "paytype", s.wxpaytype)));
		}
		case "/tablet-wxpay-page.aspx wx-payment":
			return scanPay(backend.shop(f), f, false);
		case "/tablet-wxpay-page.aspx wx-pay-query":
			return query(backend.shop(f), f.get("out_trade_no"), null);
		case "/tablet-jialianpay-page.aspx jialian-payment-authcode":
			return scanPay(backend.shop(f), f, true);
		case "/tablet-jialianpay-page.aspx jialian-pay-query":
			return query(backend.shop(f), f.get("out_trade_no"), f.get("transaction_id"));
		}
		return null;
	}

	/** Keeps the paid bill and frees its seat; answers the bill's number (closing with state -2 is the seats area's). */
	private String payment(Shop s, Form f) {
		if (f.get("foodlist").isEmpty())
			return "error//foodlist";
		Bill b = new Bill();
		b.state = (int) num(f, "state");
		b.seatid = f.get("seatid");
		b.seatcodeid = f.get("seatcodeid");
		b.seatname = f.get("seatname");
		b.foodlist = f.get("foodlist");
		b.staffname = f.get("staffname");
		b.paytime = f.get("paydt");
		b.foodcounts = num(f, "foodcounts");
		b.paymoney = num(f, "paymoney");
		b.servicemoney = num(f, "servicemoney");
		b.clearmoney = num(f, "clearmoney");
		b.kouchumoney = num(f, "kouchumoney");
		b.realpaymoney = num(f, "realpaymoney");
		b.zhekoulv = (int) num(f, "zhekoulv");
		b.paytype = (int) num(f, "paytype");
		b.paylist = f.get("paylist");
		b.paihao = f.get("paihao");
		b.waimai = f.get("waimai");
		b.huiyuan = f.get("huiyuan");
		b.taochanlist = f.get("taochanlist");
		b.clientcode = f.get("clientcode");
		b.cb = f.get("cb");
		s.addBill(b);
		s.tables.remove(b.seatcodeid);
		return "success//" + b.billid;
	}

	/** Starts a scan-pay order for the code scanned from the customer's phone; it waits for the customer. */
	private String scanPay(Shop s, Form f, boolean jialian) {
		String fee = f.get("totalfee"), authcode = f.get("authcode");
		if (s.wxshanghuhao.isEmpty())
			return Backend.json(Backend.obj("state", "error", "errorstring", "未开通扫码支付"));
		if (!fee.matches("[1-9]\\d*") || !authcode.matches("\\d{16,24}"))
			return Backend.json(Backend.obj("state", "error", "errorstring", "金额或付款码无效"));
		ScanTrade t = new ScanTrade();
		t.outtradeno = s.phone + "-" + (++trades);
		t.transactionid = jialian ? "jl" + t.outtradeno : "";
		t.authcode = authcode;
		t.totalfee = fee;
		// Alipay's payment codes begin with 25 to 30, WeChat's with 10 to 15.
		t.paytype = authcode.matches("(2[5-9]|30).*") ? "alipay" : "wx";
		s.scantrades.add(t);
		if (jialian)
			return Backend.json(Backend.obj("state", "success", "status", "1", "transaction_id", t.transactionid,
					"pay_type", t.paytype, "total_fee", t.totalfee, "out_trade_no", t.outtradeno));
		return Backend.json(Backend.obj("state", "userpaying", "out_trade_no", t.outtradeno));
	}

	private String query(Shop s, String outtradeno, String transactionid) {
		for (ScanTrade t : s.scantrades)
			if (t.outtradeno.equals(outtradeno) && (transactionid == null || t.transactionid.equals(transactionid)))
				return Backend.json(Backend.obj("state", t.state, "errorstring", "用户未完成支付"));
		return Backend.json(Backend.obj("state", "error", "errorstring", "订单不存在"));
	}

	private static float num(Form f, String key) {
		try {
			return Float.parseFloat(f.get(key));
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
