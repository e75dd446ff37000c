// Stand-in for the vendor backend, its codes for accounts: renewal orders, admin password, feedback, unregistering, the main device.
// Codes whose vendor names are unknown, named here for the screen that posts each:
// create-renew-order (wxpay.WXPayActivity, renew page), changepassword (manager.ChangePassActivity, password page),
// sendmessage (manager.MessageActivity, message page).
package standin;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import standin.Store.Renewal;
import standin.Store.Shop;

class Accounts implements Backend.Area {
	/** The vendor's renewal prices: one month, half a year, one year, two years, three years. */
	static final float[] PRICES = { 30f, 150f, 260f, 480f, 680f };
	static final int[] MONTHS = { 1, 6, 12, 24, 36 };
	/** The pay platforms that renewal offers: "" none, "wx", "zfb", anything else both. */
	static final String PAYPLAT = "wxzfb";

	private final Backend backend;
	private int orders;

	Accounts(Backend backend) {
		this.backend = backend;
	}

	@Override
	public String answer(String path, String code, Form f, String base) {
		switch (path + " " + code) {
		case "/tablet-renew-page.aspx get-renew-price":
			return renewPrice(backend.shop(f));
		case "/tablet-renew-page.aspx create-renew-order":
			return createRenewOrder(backend.shop(f), f);
		case "/tablet-renew-page.aspx wx-renew-judement":
			return judement(f.get("out_trade_no"), "wx");
		case "/tablet-renew-page.aspx zfb-renew-judement":
			return judement(f.get("out_trade_no"), "zfb");
		case "/tablet-password-page.aspx changepassword":
			return changePassword(backend.shop(f), f);
		case "/tablet-message-page.aspx sendmessage":
			return sendMessage(backend.shop(f), f);
		case "/tablet-register-user.aspx unregister-user":
			return unregister(backend.shop(f), f);
		case "/tablet-server-page.aspx setmaindevice":
			return setMainDevice(backend.shop(f), f);
		}
		return null;
	}

	/** The date a renewal counts from: the paid-until date while it lies ahead, else now. */
	private static LocalDateTime paidFrom(Shop s) {
		LocalDateTime now = LocalDateTime.now().withNano(0);
		if (s.paidUntil == null || !s.paidUntil.atStartOfDay().isAfter(now))
			return now;
		return s.paidUntil.atStartOfDay();
	}

	private static String renewPrice(Shop s) {
		return Backend.json(Backend.obj("code", "success", "onemonth", PRICES[0], "halfyear", PRICES[1],
				"oneyear", PRICES[2], "twoyear", PRICES[3], "threeyear", PRICES[4],
				"usedtodt", paidFrom(s).format(Backend.TIME), "payplat", PAYPLAT));
	}

	private String createRenewOrder(Shop s, Form f) {
		String payplat = f.get("paytype");
		int k = -1;
		for (int i = 0; i < MONTHS.length; i++)
			if (String.valueOf(MONTHS[i]).equals(f.get("paymonths")))
				k = i;
		if (!payplat.equals("wx") && !payplat.equals("zfb") || !PAYPLAT.contains(payplat))
			return Backend.json(Backend.obj("code", "error", "errorstring", "不支持的支付方式"));
		if (k < 0)
			return Backend.json(Backend.obj("code", "error", "errorstring", "续费时长无效"));
		float money;
		try {
			money = Float.parseFloat(f.get("paymoney"));
		} catch (NumberFormatException e) {
			money = -1;
		}
		if (money != PRICES[k])
			return Backend.json(Backend.obj("code", "error", "errorstring", "续费金额不符"));
		String no = "RN" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + String.format("%04d", ++orders);
		Renewal r = new Renewal(no, payplat, MONTHS[k], money);
		s.renewals.put(no, r);
		String codeurl = payplat.equals("wx") ? "weixin://wxpay/bizpayurl?pr=" + no : "https://qr.alipay.com/" + no;
		return Backend.json(Backend.obj("code", "success", "out_trade_no", no, "codeurl", codeurl, "money", money));
	}

	/** success once paid (its months then move the paid-until date, once), else notpay; an unknown order is notexist. */
	private String judement(String no, String payplat) {
		for (Shop s : backend.store().shops.values()) {
			Renewal r = s.renewals.get(no);
			if (r == null || !r.payplat.equals(payplat))
				continue;
			if (!r.paid)
				return "notpay";
			if (!r.applied) {
				s.paidUntil = paidFrom(s).plusMonths(r.months).toLocalDate();
				r.applied = true;
			}
			return "success";
		}
		return "notexist";
	}

	private static String changePassword(Shop s, Form f) {
		if (!s.password.equals(f.get("oldpassword")))
			return "error//oldpassword";
		if (f.get("newpassword").isEmpty())
			return "error//changepassword";
		s.password = f.get("newpassword");
		return "success";
	}

	private static String sendMessage(Shop s, Form f) {
		if (f.get("content").trim().isEmpty())
			return "error//content";
		s.messages.add(f.get("content"));
		return "success";
	}

	private String unregister(Shop s, Form f) {
		if (!s.password.equals(f.get("password")))
			return "error//password";
		Store store = backend.store();
		store.shops.remove(s.phone);
		store.staff.values().removeIf(st -> st.parent.equals(s.phone));
		backend.push.send(s, null, "action", "forcequit");
		return "success";
	}

	private String setMainDevice(Shop s, Form f) {
		if (!s.password.equals(f.get("password")))
			return "errorpassword";
		s.mainDevice = f.get("alideviceid");
		s.mainOnline = false;
		backend.push.send(s, s.mainDevice, "action", "maindevice", "maindevicename", f.get("devicename"));
		return "success";
	}
}
