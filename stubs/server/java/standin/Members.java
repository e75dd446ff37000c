// Stand-in for the vendor backend, its codes for members: member types, the archive, balances, points and their water records.
// Codes whose vendor names are unknown, named here for the member types screen (hy.HuiyuanTypeActivity): insert-hytype,
// update-hytype, del-hytype.
package standin;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.Store.HyType;
import standin.Store.HyWater;
import standin.Store.Member;
import standin.Store.Shop;

class Members implements Backend.Area {
	private final Backend backend;

	Members(Backend backend) {
		this.backend = backend;
	}

	@Override
	public String answer(String path, String code, Form f, String base) {
		if (!path.equals("/tablet-huiyuan-page.aspx"))
			return null;
		switch (code) {
		case "build-huiyuan-system": {
			Shop s = shop(f);
			s.huiyuanBuilt = true;
			return ok();
		}
		case "query-huiyuan-alldata": {
			Shop s = shop(f);
			Map<String, Object> r = Backend.obj("code", "success", "hytypes", s.hytypes, "huiyuans", s.members);
			return Backend.json(r);
		}
		case "insert-hytype":
		case "update-hytype":
			return saveType(shop(f), code.equals("insert-hytype"), f);
		case "del-hytype": {
			Shop s = shop(f);
			HyType t = type(s, f.get("hytypeid"));
			for (Member m : s.members)
				if (m.hytypeid == t.id)
					return error("该分类下还有会员，不能删除!");
			s.hytypes.remove(t);
			return ok();
		}
		case "insert-huiyuan":
		case "update-huiyuan":
			return saveMember(shop(f), code.equals("insert-huiyuan"), f);
		case "del-huiyuan": {
			Shop s = shop(f);
			Member m = member(s, f);
			s.members.remove(m);
			s.hywaters.removeIf(w -> w.huiyuanid == m.id);
			return ok();
		}
		case "huiyuan-chongzhi": {
			Shop s = shop(f);
			Member m = member(s, f);
			float money = number(f.get("money"));
			float songmoney = number(f.get("songmoney"));
			// 扣余额也不能扣成负数, as the recharge voucher counts it
			float before = m.moneys;
			m.moneys = cents(Math.max(0, m.moneys + money));
			water(s, m, 0, cents(m.moneys - before), "充值");
			if (songmoney > 0) {
				m.moneys = cents(m.moneys + songmoney);
				water(s, m, 0, cents(songmoney), "赠送");
			}
			return hy(m);
		}
		case "huiyuan-chongjifen": {
			Shop s = shop(f);
			Member m = member(s, f);
			int jifen = points(f);
			if ("1".equals(f.get("isjia"))) {
				m.scores += jifen;
				water(s, m, 1, jifen, "充积分");
			} else {
				takePoints(m, jifen);
				water(s, m, 2, jifen, "减积分");
			}
			return hy(m);
		}
		case "huiyuan-duihuanjifen": {
			Shop s = shop(f);
			Member m = member(s, f);
			int jifen = points(f);
			takePoints(m, jifen);
			water(s, m, 5, jifen, f.get("info"));
			return hy(m);
		}
		case "huiyuan-clearrecoreds": {
			Shop s = shop(f);
			Member m = member(s, f);
			if (!s.password.equals(f.get("password")))
				return error("管理员密码错误!");
			m.moneys = 0;
			m.scores = 0;
			s.hywaters.removeIf(w -> w.huiyuanid == m.id);
			return ok();
		}
		case "query-huiyuan-waters": {
			Shop s = shop(f);
			Member m = member(s, f);
			List<Map<String, Object>> waters = new ArrayList<>();
			for (HyWater w : s.hywaters)
				if (w.huiyuanid == m.id)
					waters.add(0, waterRow(w, null));
			return Backend.json(Backend.obj("code", "success", "waters", waters));
		}
		case "query-huiyuan-waters-bydt": {
			Shop s = shop(f);
			LocalDateTime start = time(f.get("startdt")), stop = time(f.get("stopdt"));
			List<Map<String, Object>> waters = new ArrayList<>();
			for (HyWater w : s.hywaters) {
				LocalDateTime at = LocalDateTime.parse(w.waterdt, Backend.TIME);
				if (at.isBefore(start) || at.isAfter(stop))
					continue;
				Member m = find(s, w.huiyuanid);
				waters.add(waterRow(w, m != null ? m.name : ""));
			}
			return Backend.json(Backend.obj("code", "success", "waters", waters));
		}
		case "pay-huiyuan-balance": {
			Shop s = shop(f);
			Member m = member(s, f);
			float money = number(f.get("money"));
			int jifen = (int) number(f.get("jifen"));
			if ("true".equals(f.get("ispayhuiyuan"))) {
				if (money < 0)
					return error("支付金额错误!");
				if (m.moneys - money < -0.009f)
					return error("会员余额不足!");
				m.moneys = cents(m.moneys - money);
				water(s, m, 6, cents(money), "余额结账");
			}
			if (jifen > 0) {
				m.scores += jifen;
				water(s, m, 3, jifen, "充积分(结账)");
			}
			return Backend.json(Backend.obj("code", "success", "scores", m.scores, "moneys", m.moneys));
		}
		}
		return null;
	}

	private Shop shop(Form f) {
		Shop s = backend.store().shop(f.get("phone"));
		if (s == null)
			throw new Backend.Refusal(error("账号不存在!"));
		return s;
	}

	private String saveType(Shop s, boolean insert, Form f) {
		String name = f.get("name").trim();
		if (name.isEmpty())
			return error("分类名称不能为空!");
		int rebate = (int) number(f.get("rebate"));
		int score = (int) number(f.get("score"));
		if (rebate < 1 || rebate > 100)
			return error("折扣率应在1到100之间!");
		if (score < 0)
			return error("积分比例不能为负数!");
		HyType t;
		if (insert) {
			t = new HyType(Backend.nextId(s.hytypes, o -> o.id), name, rebate);
			s.hytypes.add(t);
		} else {
			t = type(s, f.get("hytypeid"));
			t.name = name;
			t.rebate = rebate;
		}
		t.score = score;
		t.info = f.get("info");
		return ok();
	}

	private String saveMember(Shop s, boolean insert, Form f) {
		String name = f.get("name").trim();
		String cardnumber = f.get("cardnumber").trim(), phone = f.get("hyphone").trim();
		if (name.isEmpty())
			return error("会员名称不能为空!");
		if (cardnumber.isEmpty() && phone.isEmpty())
			return error("会员卡号和手机号至少填一个!");
		int hytypeid = (int) number(f.get("hytypeid"));
		if (find(s.hytypes, hytypeid) == null)
			return error("会员分类不存在!");
		Member m = insert ? null : member(s, f);
		for (Member o : s.members)
			if (o != m && ((!cardnumber.isEmpty() && cardnumber.equals(o.cardnumber)) || (!phone.isEmpty() && phone.equals(o.phone))))
				return error("会员卡号或手机号已存在!");
		if (insert) {
			m = new Member(Backend.nextId(s.members, o -> o.id), name, cardnumber, phone, hytypeid);
			m.registerdt = now();
			s.members.add(0, m);
		} else {
			m.name = name;
			m.cardnumber = cardnumber;
			m.phone = phone;
			m.hytypeid = hytypeid;
		}
		m.sex = (int) number(f.get("sex"));
		m.birthday = f.get("birthday");
		m.info = f.get("info");
		return hy(m);
	}

	private static void takePoints(Member m, int jifen) {
		if (m.scores < jifen)
			throw new Backend.Refusal(error("会员积分不足!"));
		m.scores -= jifen;
	}

	private static int points(Form f) {
		int jifen = (int) number(f.get("jifen"));
		if (jifen <= 0)
			throw new Backend.Refusal(error("积分应大于0!"));
		return jifen;
	}

	static void water(Shop s, Member m, int magic, float data, String info) {
		s.hywaters.add(new HyWater(Backend.nextId(s.hywaters, w -> w.id), m.id, magic, data, now(), info));
	}

	private static Map<String, Object> waterRow(HyWater w, String hname) {
		Map<String, Object> r = hname == null ? Backend.obj() : Backend.obj("hname", hname);
		r.putAll(Backend.obj("id", w.id, "magic", w.magic, "data", w.data, "waterdt", w.waterdt, "info", w.info));
		return r;
	}

	private static Member member(Shop s, Form f) {
		Member m = find(s, (int) number(f.get("huiyuanid")));
		if (m == null)
			throw new Backend.Refusal(error("会员不存在!"));
		return m;
	}

	private static Member find(Shop s, int id) {
		for (Member m : s.members)
			if (m.id == id)
				return m;
		return null;
	}

	private static HyType find(List<HyType> types, int id) {
		for (HyType t : types)
			if (t.id == id)
				return t;
		return null;
	}

	private static HyType type(Shop s, String id) {
		HyType t = find(s.hytypes, (int) number(id));
		if (t == null)
			throw new Backend.Refusal(error("会员分类不存在!"));
		return t;
	}

	private static LocalDateTime time(String s) {
		try {
			return Backend.when(s);
		} catch (RuntimeException e) {
			throw new Backend.Refusal(error("时间格式错误!"));
		}
	}

	private static float number(String s) {
		try {
			return Float.parseFloat(s.trim());
		} catch (NumberFormatException e) {
			throw new Backend.Refusal(error("数据格式错误!"));
		}
	}

	static float cents(float v) {
		return Math.round(v * 100) / 100f;
	}

	private static String now() {
		return LocalDateTime.now().format(Backend.TIME);
	}

	private static String hy(Member m) {
		return Backend.json(Backend.obj("code", "success", "hy", m));
	}

	private static String ok() {
		return Backend.json(Backend.obj("code", "success"));
	}

	private static String error(String text) {
		return Backend.json(Backend.obj("code", "error", "error-string", text));
	}
}
