/*
 * Stand-in for the company's dispatch server, which can't be had here: a small working replacement.
 * It keeps its state in memory, seeded from stubs/dispatch-data.json, and computes the answer to
 * each path of com.syritro.servercomm.Server from that state and the request, with the keys the
 * app reads. The dispatcher's own side is a plain method each: offer, withdraw, sendMessage and
 * cancelByDispatcher.
 */
package stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the dispatch side's state in memory, loaded once from the seed JSON, and answers each
 * request by its first path segment. Paths under www map to a file beside the data file. Any other
 * request from a device not in devices gets unidentified. A few paths answer without a login, and
 * the rest go to driverAnswer for the driver whose device matches the imei. A service goes from
 * WAITING to ASSIGNED, possibly ON_ADDRESS, then STARTED and FINISHED on payment, or it is
 * CANCELLED. offer only marks the service; the driver's next chck returns it along with the inbox,
 * which chck then empties.
 */
public class DispatchServer extends JsonServer {
	static final int WAITING = 0, ASSIGNED = 1, ON_ADDRESS = 2, STARTED = 3, CANCELLED = 8, FINISHED = 9;

	public static class Driver {
		public String pin, password, name, car, device, zone = "";
		public boolean active;
		double lat, lng, maxSpeed, trip, tripOccupied;
		public long shiftStart;
		long zoneEntered, activeSince, activeTime;
		int accepted, declined, cancelled, found, activations, late;
		List<JSONObject> inbox = new ArrayList<JSONObject>();
		public List<JSONObject> finished = new ArrayList<JSONObject>();
	}

	public static class Service {
		public JSONObject d;
		public String driver, offeredTo;
		public int status;
		boolean cancelRequested;
		long entered = System.currentTimeMillis();
		/** When the driver took it; a seeded service counts as taken at the start. */
		public long accepted = entered;
	}

	final Path root;
	public final JSONObject company;
	public final List<String> devices = new ArrayList<String>();
	public final Map<String, Driver> drivers = new LinkedHashMap<String, Driver>();
	public final JSONArray macroZones, streets, cards, sections, topics, messages, reasons, shifts;
	final Map<String, JSONObject> microZones = new LinkedHashMap<String, JSONObject>();
	/** micro zone id -> its macro zone */
	final Map<String, JSONObject> macroOf = new LinkedHashMap<String, JSONObject>();
	public final Map<String, Service> services = new LinkedHashMap<String, Service>();
	/** What drivers sent: panics, messages to the dispatcher and board posts, one line each. */
	public final List<String> panics = new ArrayList<String>(), sentIMS = new ArrayList<String>(),
			boardPosts = new ArrayList<String>();
	int nextNumber = 6001;

	/** Listens on 127.0.0.1:port; files such as the logo are served from www/ beside data. */
	public DispatchServer(int port, Path data) throws Exception {
		super(port);
		root = data.getParent();
		JSONObject seed = new JSONObject(new String(Files.readAllBytes(data), StandardCharsets.UTF_8));
		company = seed.getJSONObject("company");
		for (int i = 0; i < seed.getJSONArray("devices").length(); i++)
			devices.add(seed.getJSONArray("devices").getString(i));
		macroZones = seed.getJSONArray("macro_zones");
		for (int i = 0; i < macroZones.length(); i++)
			for (int j = 0; j < macroZones.getJSONObject(i).getJSONArray("micro").length(); j++) {
				JSONObject micro = macroZones.getJSONObject(i).getJSONArray("micro").getJSONObject(j);
				microZones.put(micro.getString("id"), micro);
				macroOf.put(micro.getString("id"), macroZones.getJSONObject(i));
			}
		JSONArray ds = seed.getJSONArray("drivers");
		for (int i = 0; i < ds.length(); i++) {
			JSONObject o = ds.getJSONObject(i);
			Driver d = new Driver();
			d.pin = o.getString("pin");
			d.password = o.getString("password");
			d.name = o.getString("name");
			d.car = o.getString("car");
			d.device = o.optString("device", null);
			d.active = o.optBoolean("active");
			d.shiftStart = d.activeSince = System.currentTimeMillis();
			drivers.put(d.pin, d);
			if (o.has("lat"))
				position(d, o.getDouble("lat"), o.getDouble("lng"));
		}
		streets = seed.getJSONArray("streets");
		cards = seed.getJSONArray("cards");
		sections = seed.getJSONObject("board").getJSONArray("sections");
		topics = seed.getJSONObject("board").getJSONArray("topics");
		messages = seed.getJSONArray("messages");
		reasons = seed.getJSONArray("cancel_reasons");
		shifts = seed.getJSONArray("shifts");
		JSONArray ss = seed.getJSONArray("services");
		for (int i = 0; i < ss.length(); i++) {
			Service s = new Service();
			s.d = ss.getJSONObject(i);
			s.driver = s.d.optString("driver", null);
			s.status = s.d.optInt("status", WAITING);
			services.put(s.d.getString("number"), s);
		}
	}

	// ------------------------------------------------------------------ the dispatcher's side

	/** Offers a waiting service to the driver with this PIN; the next poll brings it. */
	public synchronized void offer(String number, String pin) {
		services.get(number).offeredTo = pin;
		drivers.get(pin).found++;
	}

	/** Takes an offer back before the driver answered it. */
	public synchronized void withdraw(String number) {
		services.get(number).offeredTo = null;
	}

	/** A message (IMS) from the dispatcher to the driver with this PIN. */
	public synchronized void sendMessage(String pin, String text) throws Exception {
		drivers.get(pin).inbox.add(new JSONObject().put("_1", text).put("_2", "IMS"));
	}

	/** The dispatcher cancels an assigned service; its driver gets a cancellation (SCAL). */
	public synchronized void cancelByDispatcher(String number) throws Exception {
		Service s = services.get(number);
		s.status = CANCELLED;
		drivers.get(s.driver).inbox.add(new JSONObject().put("_2", "SCAL").put("_1",
				"Service " + number + " from " + s.d.getString("from_address") + " " + s.d.getString("from_house_no")
						+ " was cancelled by the dispatcher"));
	}

	// ------------------------------------------------------------------ the app's side

	@Override
	protected Object answer(String imei, String[] p, String body) throws Exception {
		if (p[0].equals("www"))
			return root.resolve("www").resolve(Paths.get(p[1]).getFileName());
		if (!devices.contains(imei))
			return response("unidentified");
		Driver me = null;
		for (Driver d : drivers.values())
			if (imei.equals(d.device))
				me = d;
		switch (p[0]) {
		case "logIn":
			Driver d = drivers.get(p[1]);
			if (d == null || !d.password.equals(p[2]))
				return response("invalidPin");
			if (me != null && me != d)
				me.device = null;
			if (!imei.equals(d.device)) {
				d.device = imei;
				d.shiftStart = d.activeSince = System.currentTimeMillis();
				d.activeTime = 0;
			}
			return logedIn(d);
		case "checkIfLogedIn":
			return me == null ? response("notLogedIn") : logedIn(me);
		case "getMacroZones":
			return response("ok").put("data", zones(macroZones, p[1]));
		case "getMicroZones":
			for (int i = 0; i < macroZones.length(); i++)
				if (macroZones.getJSONObject(i).getString("id").equals(p[2]))
					return response("ok").put("data", zones(macroZones.getJSONObject(i).getJSONArray("micro"), p[1]));
			return response("ok").put("data", new JSONArray());
		case "downloadStreet":
			return response("ok").put("data", streets);
		case "checkCard":
			JSONArray found = new JSONArray();
			JSONObject card = card("card_number", p[1]);
			if (card != null)
				found.put(card);
			return response("ok").put("data", found);
		case "getBoardTopics":
			return response("ok").put("sections", sections).put("topics", topics);
		}
		if (me == null)
			return response(p[0].equals("insertTopic") ? "notLoggedIn" : "notLogedIn");
		return driverAnswer(me, p);
	}

	/** The paths that need a logged-in driver. */
	private JSONObject driverAnswer(Driver me, String[] p) throws Exception {
		Service s = p.length > 1 ? services.get(p[1]) : null;
		boolean mine = s != null && me.pin.equals(s.driver) && s.status < CANCELLED;
		switch (p[0]) {
		case "logOut":
			if (activeServices(me).length() > 0)
				return response("gotService");
			me.device = null;
			me.active = false;
			return response("logOutOK");
		case "changeActiveState":
			if (me.active && activeServices(me).length() > 0)
				return response("activeFail");
			if (me.active)
				me.activeTime += System.currentTimeMillis() - me.activeSince;
			else
				me.activeSince = System.currentTimeMillis();
			me.active = !me.active;
			if (me.active)
				me.activations++;
			return response("ok").put("active", me.active ? "1" : "0");
		case "chck":
			if (!p[1].equals("0") && !p[1].equals("null"))
				position(me, Double.parseDouble(p[1]), Double.parseDouble(p[2]));
			me.maxSpeed = Math.max(me.maxSpeed, Double.parseDouble(p[3]));
			double km = Double.parseDouble(p[8]) / 1000;
			me.trip += km;
			for (Service o : services.values())
				if (me.pin.equals(o.driver) && o.status == STARTED) {
					me.tripOccupied += km;
					break;
				}
			JSONArray offers = new JSONArray();
			for (Service o : services.values())
				if (o.status == WAITING && me.pin.equals(o.offeredTo))
					offers.put(offer(o));
			JSONArray inbox = new JSONArray(me.inbox);
			me.inbox.clear();
			JSONObject micro = microZones.get(me.zone);
			return response("ok").put("q", String.valueOf(queue(me).size())).put("z", String.valueOf(place(me)))
					.put("c", micro == null ? "-" : micro.getString("zone")).put("s", offers).put("i", inbox);
		case "acceptServiceWithETA":
			if (s == null || s.status != WAITING || !me.pin.equals(s.offeredTo))
				return response("acceptTimeout");
			assign(me, s, p[2]);
			return withServices(response("ok"), me);
		case "declineService":
			if (s != null && me.pin.equals(s.offeredTo)) {
				s.offeredTo = null;
				me.declined++;
			}
			return response("ok");
		case "getDispatchQueue":
			JSONArray queue = new JSONArray();
			for (Service q : queue(me))
				queue.put(queueItem(q));
			return response("ok").put("allowed", company.getString("dispatch_queue_allowed"))
					.put("active", me.active ? "1" : "0").put("eta", new JSONArray().put(company.getJSONObject("eta")))
					.put("services", queue);
		case "startDispatchQueueService":
			if (s == null || s.status != WAITING || (s.offeredTo != null && !me.pin.equals(s.offeredTo)))
				return response("serviceDispatched");
			if (activeServices(me).length() >= company.getInt("max_service_count"))
				return response("maxServiceCountReached");
			assign(me, s, p[2]);
			return withServices(response("ok"), me);
		case "getActiveServices":
			return withServices(response("ok"), me);
		case "vehicleOnAddress":
			if (!mine)
				return response("unasignedService");
			if (s.status >= STARTED)
				return response("serviceStarted");
			if (s.status == ASSIGNED && System.currentTimeMillis() > s.accepted + s.d.optInt("eta") * 60000L)
				me.late++;
			s.status = ON_ADDRESS;
			return response(s.d.getString("phone").isEmpty() ? "dispatchNotified" : "ok");
		case "serviceCallPassenger":
			if (!mine)
				return response("unasignedService");
			if (s.status >= STARTED)
				return response("serviceStarted");
			if (company.getString("call_clients_from_mobile").equals("0"))
				return response("functionDisabled");
			if (s.d.getString("phone").isEmpty())
				return response("phoneNumberNotEntered");
			return response("ok").put("phone", s.d.getString("phone"));
		case "updateDriverCalled":
			if (!mine)
				return response("unasignedService");
			s.d.put("driver_called", "1");
			return response("ok");
		case "serviceStart":
			if (!mine)
				return response("unasignedService");
			if (s.status >= STARTED)
				return response("serviceStarted");
			s.status = STARTED;
			return withServices(response("ok"), me).put("dest", s.d.getString("to_address").isEmpty() ? "1" : "0");
		case "updateDestination":
			if (!mine)
				return response("unasignedService");
			s.d.put("to_address", p[2]).put("to_house_no", "").put("to_city", p[3]).put("to_zone", p[4])
					.put("to_lat", "0").put("to_lng", "0");
			return withServices(response("ok"), me);
		case "cancelService":
			if (!mine)
				return response("unasignedService");
			if (s.status >= STARTED)
				return response("serviceStarted");
			if (s.cancelRequested)
				return response("cancelRequestPending");
			if (company.getString("cancel_reason_required").equals("1")) {
				s.cancelRequested = true;
				return response("ok").put("type", "dc").put("reasons", reasons);
			}
			cancel(me, s, "");
			return withServices(response("ok").put("type", "car").put("reasons", new JSONArray()), me);
		case "enterCancelledReason":
			if (!mine || !s.cancelRequested)
				return response("unasignedService");
			cancel(me, s, p[2]);
			return withServices(response("ok"), me);
		case "startNewService":
			if (!me.active)
				return response("notActive");
			if (p[4].isEmpty() || p[4].equals("0"))
				return response("passangerNumberMustBeEntered");
			if (Integer.parseInt(p[4]) > company.getInt("max_passengers"))
				return response("toManyPassangers");
			if (activeServices(me).length() >= company.getInt("max_service_count"))
				return response("max_service_count_reached");
			Service n = new Service();
			JSONObject to = microZones.get(p[8]);
			n.d = new JSONObject().put("number", String.valueOf(nextNumber++)).put("from_address", p[1])
					.put("from_house_no", p[2]).put("from_city", p[3]).put("from_lat", String.valueOf(me.lat))
					.put("from_lng", String.valueOf(me.lng)).put("from_zone", me.zone).put("to_address", p[6])
					.put("to_house_no", "").put("to_city", p[7]).put("to_lat", "0").put("to_lng", "0")
					.put("to_zone", to == null ? "" : p[8]).put("phone", "").put("passengers", p[4])
					.put("name", "").put("details", "").put("source", "5").put("price", "0").put("reserved", "0");
			n.driver = me.pin;
			n.status = STARTED;
			services.put(n.d.getString("number"), n);
			return withServices(response("ok"), me).put("service_number", n.d.getString("number"));
		case "getVehiclesInCurrentZone":
			JSONArray cars = new JSONArray();
			for (Driver o : drivers.values())
				if (o.device != null && !me.zone.isEmpty() && o.zone.equals(me.zone))
					cars.put(new JSONObject().put("carname", o.car)
							.put("time_entered", new SimpleDateFormat("HH:mm").format(new Date(o.zoneEntered)))
							.put("has_service", activeServices(o).length() > 0 ? "1" : "0")
							.put("active", o.active ? "1" : "0"));
			return response("ok").put("data", cars);
		case "servicePayment":
			return payment(me, s, mine, p);
		case "getShiftStats":
			return shiftStats(me);
		case "getMonthlyStats":
			if (company.getString("monthly_stats").equals("0"))
				return response("functionDisabled");
			return monthlyStats(me);
		case "sendIMS":
			sentIMS.add(me.car + ": " + p[1]);
			return response("ok");
		case "insertTopic":
			for (int i = 0; i < topics.length(); i++)
				if (topics.getJSONObject(i).getString("id").equals(p[2])
						&& topics.getJSONObject(i).getString("section_id").equals(p[1])) {
					boardPosts.add(topics.getJSONObject(i).getString("topic_name") + ": " + p[3]);
					return response("ok");
				}
			return response("notFound");
		case "panic":
			panics.add(me.car + ": " + p[1]);
			return response("ok");
		default:
			throw new IllegalArgumentException(p[0]);
		}
	}

	private JSONObject payment(Driver me, Service s, boolean mine, String[] p) throws Exception {
		// servicePayment/{service}/{price}/{lat}/{lng}/{payment type}/{card id}/{card medium}
		if (!mine)
			return response("system_error");
		if (s.status < STARTED)
			return response("serviceNotStarted");
		double price;
		try {
			price = Double.parseDouble(p[2]);
		} catch (NumberFormatException ex) {
			return response("system_error");
		}
		if (price < Double.parseDouble(company.getString("start_tariff")))
			return response("priceUnderTariff");
		double discount = 0;
		JSONObject card = null;
		if (!p[6].equals("0")) {
			card = card("id", p[6]);
			if (card == null || card.getString("active").equals("0"))
				return response("not-found");
			if (price > Double.parseDouble(card.getString("max_service_ammount")))
				return response("over-max-service-price");
			discount = Double.parseDouble(card.getString("discount"));
			price = Math.round(price * (100 - discount)) / 100.0;
			double balance = Double.parseDouble(card.getString("current_value"));
			if (balance < price)
				return response("not-enough-saldo");
			card.put("current_value", String.format("%.2f", balance - price));
		}
		String charged = String.format("%.2f", price);
		s.status = FINISHED;
		s.d.put("price", charged);
		me.finished.add(new JSONObject().put("dispatch_name", s.d.getString("source").equals("5") ? me.name : "Dispatch")
				.put("from_address", s.d.getString("from_address")).put("from_house_no", s.d.getString("from_house_no"))
				.put("from_city", s.d.getString("from_city")).put("to_address", s.d.getString("to_address"))
				.put("to_house_no", s.d.getString("to_house_no")).put("to_city", s.d.getString("to_city"))
				.put("price", charged).put("for_payment", card == null ? "0" : "1")
				.put("time", new SimpleDateFormat("HH:mm").format(new Date())));
		return withServices(response("ok"), me).put("d_applied", discount > 0 ? "1" : "0").put("price", charged);
	}

	private JSONObject shiftStats(Driver me) throws Exception {
		double income = 0, confirmations = 0;
		int confirmationCount = 0;
		for (JSONObject f : me.finished) {
			if (f.getString("for_payment").equals("1")) {
				confirmations += f.getDouble("price");
				confirmationCount++;
			} else
				income += f.getDouble("price");
		}
		long now = System.currentTimeMillis();
		long inactive = now - me.shiftStart - me.activeTime - (me.active ? now - me.activeSince : 0);
		SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		JSONObject stats = new JSONObject().put("can_view_monthly_stats", company.getString("monthly_stats"))
				.put("time_start", time.format(new Date(me.shiftStart)))
				.put("services_finished", String.valueOf(me.finished.size()))
				.put("total_confirmations", String.valueOf(confirmationCount))
				.put("total_ammount_confirmations", String.format("%.2f", confirmations))
				.put("services_declined", String.valueOf(me.declined)).put("services_licitated", "0")
				.put("services_canceled", String.valueOf(me.cancelled)).put("services_found", String.valueOf(me.found))
				.put("services_accepted", String.valueOf(me.accepted))
				.put("total_time_deactivated", String.format("%02d:%02d", inactive / 3600000, inactive / 60000 % 60))
				.put("number_of_activations", String.valueOf(me.activations))
				.put("total_income", String.format("%.2f", income)).put("trip_total", String.format("%.1f", me.trip))
				.put("trip_occupied", String.format("%.1f", me.tripOccupied))
				.put("trip_free", String.format("%.1f", me.trip - me.tripOccupied)).put("total_late", String.valueOf(me.late))
				.put("max_speed", String.valueOf(Math.round(me.maxSpeed)))
				.put("first_receipt", me.finished.isEmpty() ? "" : me.finished.get(0).getString("time"))
				.put("last_receipt", me.finished.isEmpty() ? "" : me.finished.get(me.finished.size() - 1).getString("time"));
		return response("ok").put("services", new JSONArray(me.finished)).put("stats", stats);
	}

	/** The driver's past shifts from the data file, dated back from today, and the current one. */
	private JSONObject monthlyStats(Driver me) throws Exception {
		SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		JSONArray data = new JSONArray();
		for (int i = 0; i < shifts.length(); i++) {
			JSONObject shift = shifts.getJSONObject(i);
			if (!shift.getString("pin").equals(me.pin))
				continue;
			Calendar start = Calendar.getInstance();
			start.add(Calendar.MONTH, -shift.getInt("months_ago"));
			start.set(Calendar.DAY_OF_MONTH, shift.getInt("day"));
			start.set(Calendar.HOUR_OF_DAY, 7);
			start.set(Calendar.MINUTE, 0);
			JSONObject row = new JSONObject(shift.toString());
			row.put("time_started", time.format(start.getTime()));
			start.add(Calendar.HOUR_OF_DAY, shift.getInt("hours"));
			row.put("time_finished", time.format(start.getTime()));
			row.put("current_month", shift.getInt("months_ago") == 0 ? "1" : "0");
			data.put(row);
		}
		JSONObject now = shiftStats(me).getJSONObject("stats");
		data.put(new JSONObject().put("time_started", now.getString("time_start")).put("time_finished", "")
				.put("trip_total", now.getString("trip_total")).put("trip_free", now.getString("trip_free"))
				.put("trip_occupied", now.getString("trip_occupied")).put("services_found", now.getString("services_found"))
				.put("services_accepted", now.getString("services_accepted"))
				.put("services_finished", now.getString("services_finished")).put("services_declined", now.getString("services_declined"))
				.put("total_time_deactivated", now.getString("total_time_deactivated"))
				.put("total_income", now.getString("total_income"))
				.put("total_ammount_confirmations", now.getString("total_ammount_confirmations")).put("current_month", "1"));
		return response("ok").put("data", data);
	}

	// ------------------------------------------------------------------ state helpers

	private JSONObject logedIn(Driver d) throws Exception {
		JSONArray ims = new JSONArray();
		for (int i = 0; i < messages.length(); i++)
			ims.put(new JSONObject().put("message", messages.getString(i)));
		String active = d.active ? "1" : "0";
		return withServices(response("logedIn"), d).put("active", active).put("ims", ims)
				.put("driver", new JSONArray().put(new JSONObject().put("driver", d.name).put("active", active)));
	}

	private void position(Driver d, double lat, double lng) {
		d.lat = lat;
		d.lng = lng;
		String nearest = "";
		double best = Double.MAX_VALUE;
		for (JSONObject micro : microZones.values()) {
			double dist = Math.hypot(micro.optDouble("lat") - lat, micro.optDouble("lng") - lng);
			if (dist < best) {
				best = dist;
				nearest = micro.optString("id");
			}
		}
		if (!nearest.equals(d.zone)) {
			d.zone = nearest;
			d.zoneEntered = System.currentTimeMillis();
		}
	}

	/** The driver's place in the queue of its zone: logged-in active drivers, by time entered. */
	private int place(Driver me) {
		if (me.zone.isEmpty())
			return 0;
		int place = 1;
		for (Driver o : drivers.values())
			if (o != me && o.device != null && o.active && o.zone.equals(me.zone) && o.zoneEntered < me.zoneEntered)
				place++;
		return place;
	}

	private List<Service> queue(Driver me) {
		List<Service> queue = new ArrayList<Service>();
		for (Service s : services.values())
			if (s.status == WAITING && (s.offeredTo == null || s.offeredTo.equals(me.pin)))
				queue.add(s);
		return queue;
	}

	private void assign(Driver me, Service s, String eta) throws Exception {
		s.driver = me.pin;
		s.status = ASSIGNED;
		s.offeredTo = null;
		s.d.put("eta", eta);
		s.accepted = System.currentTimeMillis();
		me.accepted++;
	}

	private void cancel(Driver me, Service s, String reason) throws Exception {
		s.status = CANCELLED;
		s.d.put("cancel_reason", reason);
		me.cancelled++;
	}

	private JSONObject card(String key, String value) throws Exception {
		for (int i = 0; i < cards.length(); i++)
			if (cards.getJSONObject(i).getString(key).equals(value))
				return cards.getJSONObject(i);
		return null;
	}

	private String zoneName(String id) throws Exception {
		JSONObject micro = microZones.get(id);
		return micro == null ? "" : micro.getString("zone");
	}

	/** Free, occupied and inactive cars counted from the drivers' state and positions. */
	private JSONArray zones(JSONArray list, String zoneConsult) throws Exception {
		JSONArray data = new JSONArray();
		for (int i = 0; i < list.length(); i++) {
			JSONObject z = list.getJSONObject(i);
			int free = 0, occupied = 0, inactive = 0;
			for (Driver d : drivers.values()) {
				JSONObject micro = microZones.get(d.zone);
				if (d.device == null || micro == null || (micro != z && macroOf.get(d.zone) != z))
					continue;
				if (!d.active)
					inactive++;
				else if (activeServices(d).length() > 0)
					occupied++;
				else
					free++;
			}
			data.put(new JSONObject().put("id", z.getString("id")).put("zone", z.getString("zone"))
					.put("free", String.valueOf(free)).put("occupied", String.valueOf(occupied))
					.put("inactive", String.valueOf(inactive))
					.put("zone_locked", z.has("zone_locked") ? z.getString("zone_locked") : "0"));
		}
		return data;
	}

	private JSONObject withServices(JSONObject answer, Driver d) throws Exception {
		return answer.put("active_services", activeServices(d));
	}

	/** The driver's assigned services, with the "_N" keys the app reads. */
	private JSONArray activeServices(Driver d) throws Exception {
		JSONArray list = new JSONArray();
		for (Service s : services.values()) {
			if (!d.pin.equals(s.driver) || s.status == WAITING || s.status >= CANCELLED)
				continue;
			JSONObject o = s.d;
			String[] values = { o.getString("from_address"), o.getString("from_house_no"), o.getString("from_city"),
					o.getString("from_lat"), o.getString("from_lng"), o.getString("to_lat"), o.getString("to_lng"),
					o.getString("to_address"), o.getString("to_house_no"), o.getString("to_city"), o.getString("phone"),
					o.getString("passengers"), o.optString("eta", "0"), String.valueOf(list.length() + 1),
					o.getString("number"), String.valueOf(s.status), o.getString("name"), "0",
					zoneName(o.getString("from_zone")), o.getString("price"), o.getString("reserved"),
					o.getString("source"), zoneName(o.getString("to_zone")), o.getString("details"), "1", "1",
					company.getString("start_tariff"), company.getString("call_clients_from_mobile"), "0", "", "0", "0",
					"0", "0" };
			JSONObject item = new JSONObject();
			for (int k = 0; k < values.length; k++)
				item.put("_" + (k + 1), values[k]);
			list.put(item);
		}
		return list;
	}

	private JSONObject queueItem(Service s) throws Exception {
		JSONObject o = s.d;
		return new JSONObject().put("_1", o.getString("from_address")).put("_2", o.getString("from_house_no"))
				.put("_3", o.getString("from_city")).put("_4", zoneName(o.getString("from_zone")))
				.put("_5", o.getString("to_address")).put("_6", o.getString("to_house_no"))
				.put("_7", o.getString("to_city")).put("_8", zoneName(o.getString("to_zone")))
				.put("_10", new SimpleDateFormat("HH:mm").format(new Date(s.entered))).put("_15", o.getString("name"))
				.put("_16", o.getString("passengers")).put("_17", o.getString("details"))
				.put("_18", o.getString("number")).put("_20", o.getString("number"));
	}

	private JSONObject offer(Service s) throws Exception {
		JSONObject o = s.d;
		return new JSONObject().put("_0", o.getString("from_address")).put("_1", o.getString("from_house_no"))
				.put("_2", o.getString("from_city")).put("_3", zoneName(o.getString("from_zone")))
				.put("_4", o.getString("to_address")).put("_5", o.getString("to_house_no"))
				.put("_6", o.getString("to_city")).put("_7", zoneName(o.getString("to_zone")))
				.put("_8", o.getString("details")).put("_9", o.getString("passengers")).put("_10", o.getString("name"))
				.put("_22", o.getString("number"));
	}
}
