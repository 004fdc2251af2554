/*
 * Registers the cart, address, order, payment, book money, rent, agent product and share handlers
 * on the shared Shop. createOrder prices the cart and stores an order in the orders table with its
 * own items and tracks lists. order_view, order_list, order_cancel and order_getTrackInfo read
 * those lists back, and track appends to them. The Alipay and WeChat routes create rows in
 * payments through payment, or look them up through charge. due and payableOrder work out what an
 * order still needs, and moneyLog records the book money that jpay_nopay spends.
 */
package shopserver;

import flexjson.JSONDeserializer;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The shop server stand-in's shop: cart prices, addresses, orders with their freight and tracking,
 * payments, book money, month rent, agent products and shares (state tables addresses, orders,
 * payments, moneyLogs, shares; seed settings freight and rentPeriods, seed table agentProds).
 * Alipay and WeChat can't be reached here: a payment is a pending row with the request the app
 * hands to their SDKs (its signature a digest, there being no key), and no call marks it paid, so
 * orders, charges, rents and agent products stay unpaid. Book money (moneySum) pays an order
 * itself (jpay_nopay) only when it covers the whole order.
 */
class ShopActions {
	private static final Map<String, Object> STATES = map("0", "待付款", "1", "已付款", "2", "已发货", "9", "审核中", "-1", "已取消");

	static void register(final Shop s) {
		s.actions.put("book_getBuyBookList", r -> {
			List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
			for (String id : r.s("ids").split(",")) {
				Map<String, Object> b = s.find("books", "bookID", id.trim());
				if (b != null) {
					Map<String, Object> m = CatalogActions.book(s, r, b);
					m.put("bookPrice", b.get("disPrice"));
					out.add(m);
				}
			}
			return CatalogActions.with("dataList", out);
		});

		// ---- addresses
		s.actions.put("user_getAddressList", r -> r.member() == null ? Shop.err("member not found")
				: CatalogActions.with("dataList", addresses(s, r.s("memberID"))));
		s.actions.put("user_getAddress", r -> {
			Map<String, Object> found = null;
			for (Map<String, Object> a : addresses(s, r.s("memberID"))) {
				found = found == null || "1".equals(a.get("isDefault")) ? a : found;
			}
			return CatalogActions.with("result", found);
		});
		s.actions.put("user_addAddress", r -> saveAddress(s, r, new LinkedHashMap<String, Object>()));
		s.actions.put("user_updateAddress", r -> {
			Map<String, Object> a = s.find("addresses", "id", r.s("id"));
			return a == null || !r.s("memberID").equals(a.get("memberID")) ? Shop.err("address not found") : saveAddress(s, r, a);
		});
		s.actions.put("user_deleteAddress", r -> {
			Map<String, Object> a = s.find("addresses", "id", r.s("id"));
			if (a == null || !r.s("memberID").equals(a.get("memberID"))) {
				return Shop.err("address not found");
			}
			s.table("addresses").remove(a);
			return Shop.ok();
		});

		// ---- orders
		s.actions.put("order_getFreightFee", r -> {
			Map<String, Object> reply = Shop.ok();
			reply.putAll((Map<String, ?>) s.settings.get("freight"));
			return reply;
		});
		s.actions.put("order_createOrderForAndroid", r -> createOrder(s, r));
		s.actions.put("order_view", r -> {
			Map<String, Object> o = s.find("orders", "orderID", r.s("order_id"));
			if (o == null || !r.s("memberID").equals(o.get("memberID"))) {
				return Shop.err("order not found");
			}
			Map<String, Object> info = Shop.copy(o, "items", "tracks");
			info.put("orderStateNameNoStyle", STATES.get(o.get("orderState")));
			Map<String, Object> suits = new LinkedHashMap<String, Object>();
			for (Map<String, Object> item : items(o)) {
				Map<String, Object> b = s.find("books", "bookID", Shop.str(item.get("bookID")));
				if ("0".equals(item.get("isRealBook")) && b.get("suitBooks") instanceof List) {
					for (Object id : (List<?>) b.get("suitBooks")) {
						Map<String, Object> part = s.find("books", "bookID", Shop.str(id));
						suits.put(Shop.str(id), map("bookID", id, "bookName", part.get("bookName"), "coverImgPath", "/upload/img/book_" + id + ".png"));
					}
				}
			}
			return CatalogActions.with("result", map("orderInfo", info, "details", items(o), "suitItem", suits,
					"balance", Shop.num(r.member().get("moneySum"))));
		});
		s.actions.put("order_list", r -> {
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> o : s.table("orders")) {
				if (r.s("memberID").equals(o.get("memberID")) && !"-1".equals(o.get("orderState"))) {
					rows.add(0, map("orderID", o.get("orderID"), "orderNo", o.get("orderNo"), "orderStat", o.get("orderState"),
							"orderStatName", STATES.get(o.get("orderState")), "orderSum", o.get("orderSum"),
							"orderTime", o.get("orderTime"), "itemList", o.get("items")));
				}
			}
			return r.member() == null ? Shop.err("member not found") : Shop.page(Shop.ok(), rows, r);
		});
		s.actions.put("order_cancel", r -> {
			Map<String, Object> o = s.find("orders", "orderID", r.s("order_id"));
			String state = o == null ? "" : Shop.str(o.get("orderState"));
			if (!"0".equals(state) && !"1".equals(state)) {
				return Shop.err("order can not be cancelled");
			}
			o.put("orderState", "0".equals(state) ? "-1" : "9");
			track(o, "0".equals(state) ? "订单已取消" : "已申请退款，等待审核");
			return Shop.ok();
		});
		s.actions.put("order_getTrackInfo", r -> {
			Map<String, Object> o = s.find("orders", "orderID", r.s("order_id"));
			if (o == null) {
				return Shop.err("order not found");
			}
			List<Object> tracks = new ArrayList<Object>((List<?>) o.get("tracks"));
			Collections.reverse(tracks);
			return CatalogActions.with("trackInfo", tracks);
		});

		// ---- paying an order
		s.actions.put("jpay_alipay", r -> {
			Map<String, Object> o = payableOrder(s, r, "tradeNo", Shop.num(r.s("amount")));
			if (o == null) {
				return Shop.err("order can not be paid");
			}
			String spec = alipaySpec(s, payment(s, r.s("memberID"), "order", o.get("orderID"), Shop.num(r.s("amount"))), "图书订单" + o.get("orderNo"));
			Map<String, Object> reply = CatalogActions.with("orderSpec", spec);
			reply.put("signedString", sign(spec));
			return reply;
		});
		s.actions.put("jpay_wxpay", r -> {
			Map<String, Object> o = payableOrder(s, r, "order_no", Shop.num(r.s("order_price")) / 100);
			return wx(o == null ? null : payment(s, r.s("memberID"), "order", o.get("orderID"), Shop.num(r.s("order_price")) / 100));
		});
		s.actions.put("jpay_nopay", r -> {
			Map<String, Object> o = s.find("orders", "orderID", r.s("order_id"));
			if (o == null) {
				return Shop.err("order not found");
			}
			Map<String, Object> u = s.find("users", "memberID", Shop.str(o.get("memberID")));
			double own = Shop.num(o.get("orderSum")) - Shop.num(o.get("nonSelfSum")) - Shop.num(o.get("freightFee"));
			boolean covered = "0".equals(o.get("orderState")) && due(o, u) == 0;
			if (covered) {
				u.put("moneySum", round(Shop.num(u.get("moneySum")) - own));
				o.put("orderState", "1");
				track(o, "已用书币付款");
				moneyLog(s, u, -own, "书币购书");
			}
			return CatalogActions.with("result", covered ? "success" : "fail");
		});

		// ---- book money
		s.actions.put("jpay_createOrder", r -> {
			double money = Shop.num(r.s("cardMoney"));
			if (r.member() == null || money <= 0 || money != Math.floor(money)) {
				return Shop.err("cardMoney error");
			}
			return CatalogActions.with("data", payment(s, r.s("memberID"), "charge", "", money).get("payNo"));
		});
		s.actions.put("jpay_buyCartShubi", r -> {
			Map<String, Object> p = charge(s, r, "orderId", Shop.num(r.s("cardMoney")));
			return p == null ? Shop.err("charge order not found")
					: CatalogActions.with("reval", signed(alipaySpec(s, p, "书币充值" + p.get("amount") + "元")));
		});
		s.actions.put("jpay_wxCardPay", r -> wx(charge(s, r, "order_no", Shop.num(r.s("order_price")) / 100)));
		s.actions.put("user_listLog", r -> {
			if (r.member() == null) {
				return Shop.err("member not found");
			}
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> log : s.table("moneyLogs")) {
				String remark = Shop.str(log.get("remark"));
				String type = remark.equals("学习奖学金") ? "award" : remark.contains("奖励") ? "encourage" : "";
				if (r.s("memberID").equals(log.get("memberID")) && (r.s("type").isEmpty() || r.s("type").equals(type))) {
					double money = Shop.num(log.get("money"));
					rows.add(0, map("optTime", log.get("logDate"), "dealTypeForApp", remark,
							"dealTypeCode", money < 0 ? "10" : "1", "dealAmount", Math.abs(money)));
				}
			}
			return Shop.page(Shop.ok(), rows, r);
		});

		// ---- month rent and agent products
		s.actions.put("jrent_getRentPeriod", r -> {
			Map<String, Object> prices = new LinkedHashMap<String, Object>(), old = new LinkedHashMap<String, Object>();
			for (Map.Entry<String, ?> e : ((Map<String, ?>) s.settings.get("rentPeriods")).entrySet()) {
				prices.put(e.getKey(), Shop.str(((Map<?, ?>) e.getValue()).get("price")));
				old.put(e.getKey(), Shop.str(((Map<?, ?>) e.getValue()).get("oldPrice")));
			}
			Map<String, Object> reply = CatalogActions.with("dataList", prices);
			reply.put("descList", old);
			return reply;
		});
		s.actions.put("jrent_topay", r -> {
			Map<?, ?> period = (Map<?, ?>) ((Map<?, ?>) s.settings.get("rentPeriods")).get(r.s("period"));
			return r.member() == null || period == null ? Shop.err("period error")
					: topay(s, r, "rent", r.s("period"), Shop.num(period.get("price")), "会员" + r.s("period") + "天");
		});
		s.actions.put("jagent_getAgentProdList", r -> Shop.page(Shop.ok(), prods(s.table("agentProds")), r));
		s.actions.put("jagent_getAgentProd", r -> {
			Map<String, Object> p = s.find("agentProds", "prodId", r.s("prodId"));
			return p == null ? Shop.err("prod not found") : CatalogActions.with("agentProd", prods(Collections.singletonList(p)).get(0));
		});
		s.actions.put("jagent_topay", r -> {
			Map<String, Object> p = s.find("agentProds", "prodId", r.s("prodId"));
			return r.member() == null || p == null ? Shop.err("prod not found")
					: topay(s, r, "agent", p.get("prodId"), Shop.num(p.get("price")), Shop.str(p.get("prodName")));
		});
		s.actions.put("user_share", r -> {
			if (s.find("users", "memberID", r.s("mid")) == null || r.s("shareurl").isEmpty()) {
				return Shop.err("share error");
			}
			s.table("shares").add(map("memberID", r.s("mid"), "url", r.s("shareurl"), "no", r.s("no"), "bid", r.s("bid"), "time", now()));
			return Shop.ok();
		});
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static double round(double money) {
		return Math.round(money * 100) / 100.0;
	}

	static List<Map<String, Object>> addresses(Shop s, String memberID) {
		return Shop.filter(s.table("addresses"), a -> memberID.equals(a.get("memberID")));
	}

	/** Fills the address from the call, every field required; the member's first address, or one marked so, is the default. */
	static Map<String, Object> saveAddress(Shop s, Shop.Req r, Map<String, Object> a) {
		if (r.member() == null) {
			return Shop.err("member not found");
		}
		String[] keys = {"linkPerson", "linkPhone", "area", "address"};
		for (String key : keys) {
			if (r.s(key).isEmpty()) {
				return Shop.err(key + " is required");
			}
		}
		for (String key : keys) {
			a.put(key, r.s(key));
		}
		boolean makeDefault = "1".equals(r.s("isDefault")) || addresses(s, r.s("memberID")).isEmpty();
		for (Map<String, Object> other : makeDefault ? addresses(s, r.s("memberID")) : new ArrayList<Map<String, Object>>()) {
			other.put("isDefault", "0");
		}
		a.put("isDefault", makeDefault ? "1" : "0");
		if (!a.containsKey("id")) {
			a.put("id", s.newId("addr"));
			a.put("memberID", r.s("memberID"));
			s.table("addresses").add(a);
		}
		return CatalogActions.with("results", a);
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> items(Map<String, Object> o) {
		return (List<Map<String, Object>>) o.get("items");
	}

	static void track(Map<String, Object> o, String what) {
		((List<Object>) o.get("tracks")).add(map("time", now(), "context", what));
	}

	/**
	 * An order from the cart's entries, priced from the books: a paper book at its discounted
	 * price, an e-book at its e-book price, free only as the gift of a paper book in the same
	 * order. Freight: initFee for the first paper entry that the shop does not sell itself, addFee
	 * for each further one.
	 */
	static Map<String, Object> createOrder(Shop s, Shop.Req r) {
		if (r.member() == null) {
			return Shop.err("member not found");
		}
		List<Map<String, Object>> products;
		try {
			products = new JSONDeserializer<List<Map<String, Object>>>().deserialize(r.s("products").replaceAll("\"class\":\"[^\"]*\",?", ""));
		} catch (RuntimeException e) {
			products = null;
		}
		if (products == null || products.isEmpty()) {
			return Shop.err("no products");
		}
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		double sum = 0, nonSelf = 0;
		int nonSelfPaper = 0;
		boolean paper = false;
		for (Map<String, Object> p : products) {
			Map<String, Object> b = s.find("books", "bookID", Shop.str(p.get("bookId")));
			boolean real = "1".equals(p.get("bookType"));
			if (b == null || (real ? "2" : "1").equals(b.get("saleType"))) {
				return Shop.err("book can not be sold");
			}
			boolean gift = !real && "1".equals(p.get("isGift")) && products.stream().anyMatch(
					q -> Shop.str(p.get("bookId")).equals(q.get("bookId")) && "1".equals(q.get("bookType")));
			int num = real ? Math.max(1, (int) Shop.num(p.get("bookNum"))) : 1;
			double price = gift ? 0 : Shop.num(b.get(real ? "disPrice" : b.containsKey("ebookPrice") ? "ebookPrice" : "disPrice"));
			boolean self = "1".equals(b.get("ifSelfSale"));
			sum += price * num;
			nonSelf += self ? 0 : price * num;
			nonSelfPaper += real && !self ? 1 : 0;
			paper |= real;
			items.add(map("bookID", b.get("bookID"), "bookName", b.get("bookName"), "coverImgPath", "/upload/img/book_" + b.get("bookID") + ".png",
					"isSelfSale", self ? "1" : "0", "itemNum", num, "itemPrice", price, "isRealBook", real ? "1" : "0",
					"isRealBookName", real ? "实体书" : "电子书", "ifSuit", Shop.str(b.get("ifSuit"))));
		}
		Map<String, Object> address = s.find("addresses", "id", r.s("address_id"));
		if (paper && (address == null || !r.s("memberID").equals(address.get("memberID")))) {
			return Shop.err("address is required");
		}
		Map<?, ?> fee = (Map<?, ?>) s.settings.get("freight");
		double freight = nonSelfPaper == 0 ? 0 : Shop.num(fee.get("initFee")) + (nonSelfPaper - 1) * Shop.num(fee.get("addFee"));
		String id = s.newId("o");
		Map<String, Object> o = map("orderID", id, "orderNo", LocalDate.now().toString().replace("-", "") + id.substring(1),
				"memberID", r.s("memberID"), "orderTime", now(), "orderState", "0", "orderType", paper ? "0" : "1",
				"receiver", paper ? address.get("linkPerson") : "", "linkPhone", paper ? address.get("linkPhone") : "",
				"address", paper ? address.get("area") + " " + address.get("address") : "", "remark", r.s("remark"),
				"orderSum", round(sum + freight), "nonSelfSum", round(nonSelf), "freightFee", freight,
				"waybill", "", "sendDate", "", "expressName", "", "items", items, "tracks", new ArrayList<Object>());
		track(o, "订单已提交，等待付款");
		s.table("orders").add(o);
		return CatalogActions.with("result", map("orderID", id, "orderNo", o.get("orderNo")));
	}

	/** What is left to pay for an order beyond the member's book money, which pays only what the shop sells itself. */
	static double due(Map<String, Object> o, Map<String, Object> u) {
		double sum = Shop.num(o.get("orderSum")), outside = Shop.num(o.get("nonSelfSum")) + Shop.num(o.get("freightFee"));
		double balance = u == null ? 0 : Shop.num(u.get("moneySum"));
		return round(balance >= sum - outside ? outside : sum - balance);
	}

	/** The member's unpaid order with the number in the given parameter, if the amount is what is due on it. */
	static Map<String, Object> payableOrder(Shop s, Shop.Req r, String noKey, double amount) {
		Map<String, Object> o = s.find("orders", "orderNo", r.s(noKey));
		return o != null && r.s("memberID").equals(o.get("memberID")) && "0".equals(o.get("orderState"))
				&& Math.abs(due(o, r.member()) - amount) < 0.005 && amount > 0 ? o : null;
	}

	/** The member's pending book money charge with the id in the given parameter, if the amount is its own. */
	static Map<String, Object> charge(Shop s, Shop.Req r, String idKey, double amount) {
		Map<String, Object> p = s.find("payments", "payNo", r.s(idKey));
		return p != null && "charge".equals(p.get("kind")) && r.s("memberID").equals(p.get("memberID"))
				&& Math.abs(Shop.num(p.get("amount")) - amount) < 0.005 ? p : null;
	}

	static Map<String, Object> payment(Shop s, String memberID, String kind, Object target, double amount) {
		Map<String, Object> p = map("payNo", s.newId("p"), "memberID", memberID, "kind", kind, "target", target,
				"amount", round(amount), "state", "0", "time", now());
		s.table("payments").add(p);
		return p;
	}

	static void moneyLog(Shop s, Map<String, Object> u, double money, String remark) {
		s.table("moneyLogs").add(map("memberID", u.get("memberID"), "money", round(money), "logDate", LocalDate.now().toString(), "remark", remark));
	}

	/** A payment's request in Alipay's order-string form; its notify address is one that nothing calls here. */
	static String alipaySpec(Shop s, Map<String, Object> p, String subject) {
		// The partner and seller ids are fixed texts, not a merchant's ids registered with Alipay,
		// so the service would refuse this string even if it carried a real signature.
		return "partner=\"2088000000000000\"&seller_id=\"pay@shop.example\"&out_trade_no=\"" + p.get("payNo")
				+ "\"&subject=\"" + subject + "\"&body=\"" + subject + "\"&total_fee=\"" + String.format("%.2f", Shop.num(p.get("amount")))
				+ "\"&notify_url=\"" + s.baseUrl + "/app/jpay_notify.action\"&service=\"mobile.securitypay.pay\"&payment_type=\"1\"&_input_charset=\"utf-8\"";
	}

	static String signed(String spec) {
		return spec + "&sign=\"" + sign(spec) + "\"&sign_type=\"RSA\"";
	}

	/** Stands for the RSA signature made with the shop's key, which is not here: a digest of the text. */
	static String sign(String text) {
		try {
			return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** WeChat's prepay answer for a payment, or retcode -1 (with empty fields) when there is none. */
	static Map<String, Object> wx(Map<String, Object> p) {
		String no = p == null ? "" : Shop.str(p.get("payNo")), time = p == null ? "" : String.valueOf(System.currentTimeMillis() / 1000);
		Map<String, Object> reply = p == null ? Shop.err("payment can not be made") : Shop.ok();
		// WeChat Pay's app-pay sign is an MD5 or HMAC-SHA256 over the sorted request fields, keyed
		// with the merchant's API key. Here it is a SHA-256 digest of only the prepay id, the time
		// and the package, and appid and partnerid are fixed texts, so a real WeChat client would
		// not accept it.
		reply.putAll(map("retcode", p == null ? -1 : 0, "appid", p == null ? "" : "wxshop", "partnerid", p == null ? "" : "1900000000",
				"prepayid", no, "noncestr", sign(no + time).substring(0, 16), "package", "Sign=WXPay", "timestamp", time,
				"sign", p == null ? "" : sign(no + time + "Sign=WXPay")));
		return reply;
	}

	/** The answer for a payment by the manner the app asks for: Alipay's signed order string or WeChat's prepay. */
	static Map<String, Object> topay(Shop s, Shop.Req r, String kind, Object target, double amount, String subject) {
		boolean ali = "alipay".equals(r.s("payManner"));
		if (!ali && !"wx".equals(r.s("payManner"))) {
			return Shop.err("payManner error");
		}
		Map<String, Object> p = payment(s, r.s("memberID"), kind, target, amount);
		return ali ? CatalogActions.with("reval", signed(alipaySpec(s, p, subject))) : wx(p);
	}

	static List<Map<String, Object>> prods(List<Map<String, Object>> rows) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> p : rows) {
			out.add(CatalogActions.withImage(p, "coverImgPath", "prod_" + p.get("prodId")));
		}
		return out;
	}
}
