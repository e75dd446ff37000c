// Stand-in for the vendor backend's push channel: a WebSocket endpoint on the port after the HTTP one,
// through which each change a call makes reaches the shop's other devices.
package standin;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import standin.Store.Shop;
import standin.Store.XcxWater;

class Push extends WebSocketServer implements Backend.Area {
	/** A device's connection: its shop (phone), its device id and who logged in, as the client gives them in the address. */
	private static class Device {
		final String phone, id, staff;

		Device(String phone, String id, String staff) {
			this.phone = phone;
			this.id = id;
			this.staff = staff;
		}
	}

	private final Backend backend;
	private final ThreadLocal<List<Runnable>> held = new ThreadLocal<>();
	private final ScheduledExecutorService later = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "standin-push");
		t.setDaemon(true);
		return t;
	});

	Push(Backend backend, int port) {
		super(new InetSocketAddress(port));
		this.backend = backend;
		setReuseAddr(true);
	}

	/** The one floor, seat, category or food that a device fetches after an innbase message (InnBaseSynchro). */
	@Override
	public String answer(String path, String code, Form f, String base) {
		if (!path.equals("/tablet-inn-page.aspx"))
			return null;
		Shop s = backend.shop(f);
		switch (code) {
		case "get-floor":
			return one(s.floors, f.get("floorid"));
		case "get-seat":
			return one(s.seats, f.get("seatid"));
		case "get-ftype":
			return one(s.ftypes, f.get("ftypeid"));
		case "get-food":
			return one(s.foods, f.get("foodid"));
		}
		return null;
	}

	private static String one(List<?> rows, String id) {
		for (Object row : rows)
			if (String.valueOf(Backend.fields(row).get("id")).equals(id))
				return Backend.json(row);
		return "";
	}

	/**
	 * Sends the message to every connected device of the shop except the one that made the change
	 * (null: none). Within a call it goes out a moment after the call's reply, as from a real server.
	 */
	void send(Shop shop, String fromDevice, Object... message) {
		deliver(shop, d -> !d.id.equals(fromDevice), message);
	}

	/** Sends the message to the shop's devices where that staff member (null: any staff member) logged in. */
	void sendToStaff(Shop shop, String staff, Object... message) {
		deliver(shop, d -> staff != null ? d.staff.equals(staff) : !d.staff.equals(shop.phone), message);
	}

	/** A print job another device sent (its code and form) goes to the shop's main device alone, whose printers print it. */
	void sendToMain(Shop shop, String code, Map<String, String> job) {
		deliver(shop, d -> d.id.equals(shop.mainDevice), "action", code, "job", job);
	}

	private void deliver(Shop shop, Predicate<Device> to, Object... message) {
		String phone = shop.phone, text = Backend.json(Backend.obj(message));
		Runnable delivery = () -> {
			for (WebSocket conn : getConnections()) {
				Device d = conn.getAttachment();
				if (d != null && d.phone.equals(phone) && to.test(d) && conn.isOpen())
					conn.send(text);
			}
		};
		if (held.get() != null)
			held.get().add(delivery);
		else
			delivery.run();
	}

	/** A mini-program order reaches the shop: it joins the incoming orders and the shop's devices are told. */
	void miniProgramOrder(Shop s, XcxWater w) {
		w.id = Backend.nextId(s.xcxWaters, o -> o.id);
		w.classify = 0;
		s.xcxWaters.add(w);
		send(s, null, "action", "changebill", "seatcodeid", w.seatcodeid);
		send(s, null, "action", "xcxorder", "title", "小程序点菜", "text", "您有一个新的小程序订单", "xx", Backend.fields(w));
	}

	/** Holds what the calls on this thread send until release. */
	void hold() {
		held.set(new ArrayList<>());
	}

	/** Sends what was held, shortly after the reply. */
	void release() {
		List<Runnable> deliveries = held.get();
		held.remove();
		if (deliveries != null && !deliveries.isEmpty())
			later.schedule(() -> deliveries.forEach(Runnable::run), 100, TimeUnit.MILLISECONDS);
	}

	/** How many devices of the shop listen now. */
	int listening(Shop shop) {
		int n = 0;
		for (WebSocket conn : getConnections()) {
			Device d = conn.getAttachment();
			if (d != null && d.phone.equals(shop.phone) && conn.isOpen())
				n++;
		}
		return n;
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
		String query = URI.create(handshake.getResourceDescriptor()).getRawQuery();
		Form q = Form.parse(null, query == null ? new byte[0] : query.getBytes(StandardCharsets.UTF_8));
		conn.setAttachment(new Device(q.get("phone"), q.get("device"), q.get("staff")));
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
	}

	@Override
	public void onMessage(WebSocket conn, String message) {
	}

	@Override
	public void onError(WebSocket conn, Exception ex) {
	}

	@Override
	public void onStart() {
	}
}
