// Stands in for the app's web service (https://www.server.example/droid_website/<name>.ashx): a small HTTPS server that keeps patients, PINs, tokens and uploads in memory.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StubServer {

	static class Patient {
		final Properties p;
		final String id;
		String username, password, temp;
		long tempUntil;
		final Set<String> devices = new HashSet<String>();
		LocalDate vacStart, vacEnd;

		Patient(Properties p) {
			this.p = p;
			id = p.getProperty("patient_id");
			username = p.getProperty("username");
			password = p.getProperty("password");
		}

		String get(String k) {
			return p.getProperty(k, "");
		}

		boolean spanish() {
			return "11".equals(get("language_id"));
		}
	}

	static class Pin {
		final String id, patientId, pin;
		int failures, resends;
		boolean used;

		Pin(String id, String patientId, String pin) {
			this.id = id;
			this.patientId = patientId;
			this.pin = pin;
		}
	}

	static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("MM/dd/yyyy", Locale.US);
	static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm:ss", Locale.US);
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss", Locale.US);
	static final DateTimeFormatter APP_TIME = DateTimeFormatter.ofPattern("MM/dd/yyyy hh:mm:ss a", Locale.US);
	static final DateTimeFormatter[] READ_TIMES = {
			new DateTimeFormatterBuilder().parseCaseInsensitive().appendPattern("M/d/yyyy h:mm:ss a").toFormatter(Locale.US),
			DateTimeFormatter.ofPattern("M/d/yyyy H:mm:ss", Locale.US),
			DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US) };
	static final long TEMP_PASSWORD_MILLIS = 24L * 3600 * 1000;
	static final Set<String> TRANSIENT = new HashSet<String>(Arrays.asList("transmit_date", "transmitted_time", "host",
			"connection", "user-agent", "content-length", "content-type", "expect", "accept-encoding"));

	private final HttpsServer http;
	private final ExecutorService pool;
	private final SecureRandom random = new SecureRandom();

	private final Map<String, Patient> patients = new LinkedHashMap<String, Patient>();
	private final List<String[]> sensors, schedules, reminders, advice, states, errors;
	private final String terms;
	private final File images;
	private final List<Element> trees = new ArrayList<Element>();

	private final Map<String, Pin> pins = new HashMap<String, Pin>();
	private final Map<String, String> tokens = new HashMap<String, String>(); // token -> patient_id
	private final Set<String> acknowledged = new HashSet<String>(); // advice ids
	private final Map<String, List<Map<String, String>>> uploads = new HashMap<String, List<Map<String, String>>>();
	private final Map<String, List<String>> uploadKeys = new HashMap<String, List<String>>();
	private int nextPinId = 1;
	private volatile String lastPin, lastTempPassword;

	private StubServer(int port, String keystorePath, String storePassword, String dataDir) throws Exception {
		File data = new File(dataDir);
		File[] files = new File(data, "patients").listFiles((d, n) -> n.endsWith(".properties"));
		Arrays.sort(files);
		for (File f : files) {
			Properties p = new Properties();
			try (Reader r = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) {
				p.load(r);
			}
			patients.put(p.getProperty("patient_id"), new Patient(p));
		}
		sensors = table(data, "sensors.txt");
		schedules = table(data, "schedules.txt");
		reminders = table(data, "reminders.txt");
		advice = table(data, "advice.txt");
		states = table(data, "states.txt");
		errors = table(data, "errors.txt");
		terms = new String(Files.readAllBytes(new File(data, "terms.html").toPath()), StandardCharsets.UTF_8).trim();
		images = new File(data, "images");
		NodeList q = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(data, "questions.xml"))
				.getElementsByTagName("questions");
		for (int i = 0; i < q.getLength(); i++)
			trees.add((Element) q.item(i));

		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystorePath)) {
			ks.load(in, storePassword.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, storePassword.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		http = HttpsServer.create(new InetSocketAddress(System.getProperty("stub.ip", "0.0.0.0"), port), 50);
		http.setHttpsConfigurator(new HttpsConfigurator(ssl));
		http.createContext("/", this::handle);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
	}

	public static StubServer start(int port, String keystorePath, String storePassword, String dataDir) throws Exception {
		StubServer s = new StubServer(port, keystorePath, storePassword, dataDir);
		s.http.start();
		return s;
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	public String lastPin() {
		return lastPin;
	}

	public String lastTempPassword() {
		return lastTempPassword;
	}

	public synchronized List<Map<String, String>> stored(String endpoint) {
		List<Map<String, String>> out = new ArrayList<Map<String, String>>();
		for (Map<String, String> m : uploads.getOrDefault(endpoint, new ArrayList<Map<String, String>>()))
			out.add(new LinkedHashMap<String, String>(m));
		return out;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
		String ks = args.length > 1 ? args[1] : "target/stub-server/keystore.p12";
		String pw = args.length > 2 ? args[2] : "changeit";
		String dir = args.length > 3 ? args[3] : "stubs/server/data";
		start(port, ks, pw, dir);
		System.out.println("Stub server listening on https://0.0.0.0:" + port + "/droid_website/");
		Thread.currentThread().join();
	}

	// ---------------------------------------------------------------- transport

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String name = path.substring(path.lastIndexOf('/') + 1);
			String reply = null;
			if ("GET".equals(ex.getRequestMethod()) && image(ex, path))
				return;
			if ("POST".equals(ex.getRequestMethod()) && path.startsWith("/droid_website/") && name.endsWith(".ashx")) {
				name = name.substring(0, name.length() - 5);
				Map<String, String> h = new LinkedHashMap<String, String>();
				for (Map.Entry<String, List<String>> e : ex.getRequestHeaders().entrySet())
					h.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue().isEmpty() ? "" : e.getValue().get(0));
				String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				synchronized (this) {
					reply = dispatch(name, h, body);
				}
			}
			if (reply == null) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			String type = name.startsWith("mob_get_tpm_") ? "application/json" : name.equals("mob_Server_time") ? "text/plain" : "text/xml";
			byte[] b = reply.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
			ex.sendResponseHeaders(200, b.length);
			try (OutputStream o = ex.getResponseBody()) {
				o.write(b);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			ex.sendResponseHeaders(500, -1);
		} finally {
			ex.close();
		}
	}

	private String dispatch(String name, Map<String, String> h, String body) {
		switch (name) {
		case "mob_get_error_message":
			return errorMessages();
		case "mob_terms_conditions":
			return "<terms_conditions>" + x("mob_response", "Success") + x("message", terms) + "</terms_conditions>";
		case "mob_get_state":
			StringBuilder s = new StringBuilder("<state_list>");
			for (String[] r : states)
				s.append("<state>").append(x("id", r[0])).append(x("name", r[1])).append(x("full_name", r[2])).append("</state>");
			return s.append("</state_list>").toString();
		case "mob_request_pin":
			return requestPin(h);
		case "mob_validate_pin":
			return validatePin(h);
		case "mob_resend_pin":
			return resendPin(h);
		case "mob_user_registration":
			return userRegistration(h);
		case "mob_patient_authentication":
			return authentication(h);
		case "mob_forgot_username":
			return forgotUsername(h);
		case "mob_reset_password":
			return resetPassword(h);
		case "mob_update_password":
			return updatePassword(h);
		case "mob_authentication_checking":
			return zaldatix(auth(h, "authentication_token") == null ? "Invalid AuthenticationID" : "Valid");
		case "mob_sensor_details":
			return sensorDetails(auth(h, "authentication_token"));
		case "mob_sensor_details_mydata":
			return myDataSensors(auth(h, "authentication_token"));
		case "mob_get_last_readings_dates":
			return lastReadings(auth(h, "authentication_token"));
		case "mob_patient_questions":
		case "mob_patient_schedule_question":
			return questions(auth(h, "authentication_token"), name.equals("mob_patient_questions") ? null : h.getOrDefault("schedule_id", ""),
					h.getOrDefault("language", "ENGLISH"));
		case "mob_add_tpm_interview_result_branchable":
			return interviewResult(h, body);
		case "mob_add_tpm_body_weight":
		case "mob_add_tpm_body_temperature":
		case "mob_add_tpm_blood_pressure":
		case "mob_add_tpm_blood_oxygen":
		case "mob_add_tpm_blood_glucose":
		case "mob_add_crashlog":
		case "mob_patient_log":
			if (auth(h, "authentication_token") == null)
				return zaldatix("AuthenticationError");
			store(name, h, body, null);
			return zaldatix("Success");
		case "mob_get_tpm_body_weight":
		case "mob_get_tpm_body_temperature":
		case "mob_get_tpm_blood_pressure":
		case "mob_get_tpm_blood_oxygen":
		case "mob_get_tpm_blood_glucose":
			Patient p = auth(h, "authentication_token");
			return p == null ? "{\"mob_response\":\"AuthenticationError\"}" : history(name.substring("mob_get_tpm_".length()), p);
		case "mob_rm_feedback":
			return feedback(h);
		case "mob_schedule_handler":
			return schedule(auth(h, "authentication_token"), h.getOrDefault("device_day", ""));
		case "mob_get_patient_reminder_details":
			return reminders(auth(h, "authentication_token"));
		case "mob_temporary_absence":
			return vacation(h);
		case "mob_Server_time":
			return LocalDateTime.now().format(CLOCK);
		default:
			return null;
		}
	}

	// ---------------------------------------------------------------- images

	/** GET /droid_website/contract_images/<code>.jpg (the care organisation's logo) from data/images; false when there is none. */
	private boolean image(HttpExchange ex, String path) throws IOException {
		String name = path.startsWith("/droid_website/") ? path.substring("/droid_website/".length()) : "";
		File f = new File(images, name);
		if (!name.matches("(contract|user)_images/[A-Za-z0-9_-]+\\.jpg") || !f.isFile())
			return false;
		byte[] b = Files.readAllBytes(f.toPath());
		ex.getResponseHeaders().set("Content-Type", "image/jpeg");
		ex.sendResponseHeaders(200, b.length);
		try (OutputStream o = ex.getResponseBody()) {
			o.write(b);
		}
		return true;
	}

	// ---------------------------------------------------------------- registration and login

	private String requestPin(Map<String, String> h) {
		String lang = numeric(h.get("language_id"));
		for (Patient p : patients.values()) {
			if (same(p.get("first_name"), h.get("f_name")) && same(p.get("last_name"), h.get("l_name"))
					&& p.get("dob").equals(trim(h.get("dob"))) && same(p.get("state"), h.get("state"))) {
				Pin pin = newPin(p);
				return "<request_pin>" + x("mob_response", "Success") + x("pin_id", pin.id) + x("language_id", p.get("language_id")) + "</request_pin>";
			}
		}
		// The app uses the message as an error-catalogue key for ConfigErrorActivity.
		return "<request_pin>" + x("mob_response", "Failed") + x("message", "reg_error_message1") + x("language_id", lang) + "</request_pin>";
	}

	private String validatePin(Map<String, String> h) {
		Pin pin = pins.get(trim(h.get("pin_id")));
		Patient p = pin == null ? null : patients.get(pin.patientId);
		boolean es = p != null && p.spanish();
		if (pin == null || pin.used)
			return pinFailed(msg("pin_error_invalid", es), 0);
		if (pin.failures >= 3)
			return pinFailed(msg("pin_error_locked", es), 3);
		if (!pin.pin.equals(trim(h.get("pin")))) {
			pin.failures++;
			return pinFailed(msg(pin.failures >= 3 ? "pin_error_locked" : "pin_error_wrong", es), pin.failures);
		}
		pin.used = true;
		p.devices.add(h.getOrDefault("imei_no", ""));
		return "<validate_pin>" + x("mob_response", "Success") + x("patient_id", p.id) + x("credential_status", p.username != null ? "1" : "0")
				+ x("token_uuid", newToken(p)) + "</validate_pin>";
	}

	private String pinFailed(String message, int invalidEntry) {
		// message_description is an error-catalogue key (ConfigErrorActivity), message the banner text.
		return "<validate_pin>" + x("mob_response", "Failed") + x("message", message) + x("invalid_entry", invalidEntry)
				+ x("message_description", "pin_error_locked") + "</validate_pin>";
	}

	private String resendPin(Map<String, String> h) {
		Pin pin = pins.get(trim(h.get("pin_id")));
		Patient p = pin == null ? null : patients.get(pin.patientId);
		boolean es = p != null && p.spanish();
		if (pin == null || pin.used || pin.failures >= 3 || pin.resends >= 3)
			return "<resend_pin>" + x("mob_response", "Failed") + x("message", msg("pin_error_invalid", es)) + "</resend_pin>";
		pin.resends++;
		if (pin.resends < 3)
			deliverPin(pin);
		return "<resend_pin>" + x("mob_response", "Success") + x("message", msg(pin.resends < 3 ? "pin_resent" : "pin_resend_limit", es))
				+ x("resend_count", pin.resends) + "</resend_pin>";
	}

	private String userRegistration(Map<String, String> h) {
		Patient p = auth(h, "authentication_token");
		if (p == null || !p.id.equals(trim(h.get("patient_id"))))
			return "<register_user>" + x("mob_response", "AuthenticationError") + x("message", "") + "</register_user>";
		String user = trim(h.get("username")), pass = trim(h.get("password"));
		Patient owner = byUsername(user);
		if (owner != null && owner != p)
			return "<register_user>" + x("mob_response", "failed") + x("message", msg("register_username_taken", p.spanish())) + "</register_user>";
		if (user.length() < 8 || pass.length() < 4)
			return "<register_user>" + x("mob_response", "failed") + x("message", msg("msg_input_error", p.spanish())) + "</register_user>";
		p.username = user;
		p.password = pass;
		p.temp = null;
		return "<register_user>" + x("mob_response", "Success") + x("message", msg("register_success", p.spanish())) + "</register_user>";
	}

	private String authentication(Map<String, String> h) {
		Patient p = byUsername(trim(h.get("user_name")));
		String pass = trim(h.get("user_password"));
		boolean temp = p != null && p.temp != null && p.temp.equals(pass);
		boolean expired = temp && System.currentTimeMillis() > p.tempUntil;
		if (p == null || expired || !(temp || pass.equals(p.password)))
			return "<patient>" + x("mob_response", "Failed") + x("message", msg("WrongCredentials", p != null && p.spanish()))
					+ x("is_temp_password", expired ? "1" : "0") + "</patient>";
		String imei = h.getOrDefault("imei_no", "");
		boolean trusted = p.devices.contains(imei);
		Pin pin = trusted ? null : newPin(p);
		StringBuilder s = new StringBuilder("<patient>").append(x("mob_response", "Success"));
		s.append(x("patient_id", p.id)).append(x("nick_name", p.get("nick_name"))).append(x("ampm", p.get("ampm")));
		s.append(x("contract_code_name", p.get("contract_code_name"))).append(x("contract_phone", p.get("contract_phone")));
		s.append(x("session_timeout", p.get("session_timeout"))).append(x("device_status", trusted ? "1" : "0"));
		s.append(x("pin_id", pin == null ? "" : pin.id)).append(x("message", pin == null ? "" : msg("pin_sent", p.spanish())));
		s.append(x("chart_status", p.get("chart_status"))).append(x("cluster_id", p.get("cluster_id")));
		for (String k : new String[] { "is_home_enable", "is_vacation_enable", "is_message_enable", "is_support_enable", "time_zone_id" })
			s.append(x(k, p.get(k)));
		s.append(x("token_uuid", newToken(p))).append(x("log_status", "0")).append(x("Android_version", "1.0"));
		s.append(x("analytic_log_count", p.get("analytic_log_count"))).append(x("language_id", p.get("language_id")));
		s.append(x("is_temp_password", temp ? "1" : "0")).append(x("server_time", LocalDateTime.now().format(CLOCK)));
		return s.append("</patient>").toString();
	}

	private String forgotUsername(Map<String, String> h) {
		String in = trim(h.get("user_input"));
		boolean es = "11".equals(trim(h.get("language_id")));
		String digits = in.replaceAll("[^0-9]", "");
		for (Patient p : patients.values()) {
			if (p.username != null && (in.equalsIgnoreCase(p.get("email")) || (digits.length() > 0 && digits.equals(p.get("phone"))))) {
				deliver("Username for " + in + ": " + p.username);
				return "<forgot_username>" + x("mob_response", "Success") + x("message", msg("username_sent", es)) + "</forgot_username>";
			}
		}
		return "<forgot_username>" + x("mob_response", "Failed") + x("message", msg("username_not_found", es)) + "</forgot_username>";
	}

	private String resetPassword(Map<String, String> h) {
		for (Patient p : patients.values()) {
			if (p.username != null && same(p.get("first_name"), h.get("f_name")) && same(p.get("last_name"), h.get("l_name"))
					&& p.get("dob").equals(trim(h.get("dob"))) && same(p.get("state"), h.get("state")) && p.get("zip").equals(trim(h.get("zip")))) {
				StringBuilder t = new StringBuilder();
				for (int i = 0; i < 8; i++)
					t.append("ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789".charAt(random.nextInt(56)));
				p.temp = t.toString();
				p.tempUntil = System.currentTimeMillis() + TEMP_PASSWORD_MILLIS;
				p.password = null;
				lastTempPassword = p.temp;
				deliver("Temporary password for " + p.username + ": " + p.temp);
				return "<reset_password>" + x("mob_response", "Success") + x("language_id", p.get("language_id")) + "</reset_password>";
			}
		}
		String lang = numeric(h.get("language_id"));
		return "<reset_password>" + x("mob_response", "Failed") + x("language_id", lang) + x("message", msg("reset_invalid", lang.equals("11")))
				+ "</reset_password>";
	}

	private String updatePassword(Map<String, String> h) {
		Patient p = auth(h, "authentication_token");
		if (p == null || !p.id.equals(trim(h.get("patient_id"))))
			return "<update_password>" + x("mob_response", "AuthenticationError") + x("message", "") + "</update_password>";
		String pass = trim(h.get("password"));
		if (p.username == null || !p.username.equalsIgnoreCase(trim(h.get("username"))) || pass.length() < 4)
			return "<update_password>" + x("mob_response", "Failed") + x("message", msg("password_invalid", p.spanish())) + "</update_password>";
		p.password = pass;
		p.temp = null;
		return "<update_password>" + x("mob_response", "Success") + x("message", msg("password_updated", p.spanish())) + "</update_password>";
	}

	private Pin newPin(Patient p) {
		Pin pin = new Pin(String.valueOf(nextPinId++), p.id, String.format("%06d", random.nextInt(1000000)));
		pins.put(pin.id, pin);
		deliverPin(pin);
		return pin;
	}

	private void deliverPin(Pin pin) {
		lastPin = pin.pin;
		deliver("PIN for pin_id " + pin.id + ": " + pin.pin);
	}

	/** The out-of-band channel: stdout and target/stub-server/delivered.txt. */
	private void deliver(String line) {
		System.out.println(line);
		try {
			Path f = Paths.get("target", "stub-server", "delivered.txt");
			Files.createDirectories(f.getParent());
			Files.write(f, (line + System.lineSeparator()).getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException e) {
			System.err.println("delivered.txt: " + e);
		}
	}

	private String newToken(Patient p) {
		String t = UUID.randomUUID().toString();
		tokens.put(t, p.id);
		return t;
	}

	/** The patient of the first token header present, or null for an unknown token. */
	private Patient auth(Map<String, String> h, String... names) {
		for (String n : names)
			if (h.containsKey(n))
				return patients.get(tokens.get(h.get(n)));
		return null;
	}

	private Patient byUsername(String user) {
		for (Patient p : patients.values())
			if (p.username != null && p.username.equalsIgnoreCase(user))
				return p;
		return null;
	}

	// ---------------------------------------------------------------- patient configuration

	private String errorMessages() {
		StringBuilder s = new StringBuilder("<error_message_details>");
		for (String[] r : errors)
			s.append("<error_message>").append(x("error_code", r[0])).append(x("error_description", r[1]))
					.append(x("error_description_spanish", r[2])).append("</error_message>");
		return s.append("</error_message_details>").toString();
	}

	private String sensorDetails(Patient p) {
		if (p == null)
			return "<patient_sensor_details>" + x("mob_response", "AuthenticationError") + x("nick_name", "") + x("ampm", "") + "</patient_sensor_details>";
		StringBuilder s = new StringBuilder("<patient_sensor_details>").append(x("mob_response", "Success"));
		s.append(x("nick_name", p.get("nick_name"))).append(x("ampm", p.get("ampm")));
		for (String[] r : rows(sensors, p)) {
			s.append("<sensor>").append(x("patient_id", p.id)).append(x("sensor_id", r[1])).append(x("sensor_name", r[4]));
			s.append(x("measure_type_id", r[2])).append(x("measure_type_name", r[3])).append(x("id", r[5])).append(x("sn", r[6]));
			if (r[2].equals("7"))
				s.append(x("weight_unit_id", p.get("weight_unit_id"))).append(x("weight_unit_name", p.get("weight_unit_name")));
			if (r[2].equals("6"))
				s.append(x("temperature_unit_id", p.get("temperature_unit_id")));
			s.append("</sensor>");
		}
		return s.append("</patient_sensor_details>").toString();
	}

	private String myDataSensors(Patient p) {
		if (p == null)
			return "<patient_sensor_details>" + x("mob_response", "AuthenticationError") + "</patient_sensor_details>";
		StringBuilder s = new StringBuilder("<patient_sensor_details>").append(x("mob_response", "Success"));
		for (String[] r : rows(sensors, p))
			if (!r[7].isEmpty())
				s.append("<sensor>").append(x("sensor_id", r[2])).append(x("vital_name", r[7])).append("</sensor>");
		return s.append("</patient_sensor_details>").toString();
	}

	private String questions(Patient p, String scheduleId, String language) {
		if (p == null)
			return "<whole_tree>" + x("mob_response", "AuthenticationError") + "</whole_tree>";
		String treeId = p.get("question_tree");
		if (scheduleId != null) {
			treeId = "";
			for (String[] r : rows(schedules, p))
				if (r[1].equals(scheduleId) && Arrays.asList(r[5].split(",")).contains("4"))
					treeId = p.get("question_tree");
		}
		Element tree = null;
		for (Element t : trees)
			if (t.getAttribute("id").equals(treeId) && (tree == null || t.getAttribute("language").equalsIgnoreCase(language)))
				tree = t;
		if (tree == null)
			return "<whole_tree>" + x("mob_response", "Success") + "</whole_tree>";
		StringBuilder b = new StringBuilder(), c = new StringBuilder(), r = new StringBuilder();
		NodeList nodes = tree.getElementsByTagName("node");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element n = (Element) nodes.item(i);
			String seq = n.getAttribute("sequence");
			c.append("<interview_content>").append(x("sequence_number", seq)).append(x("guidance", n.getAttribute("guidance")))
					.append(x("explanation", n.getAttribute("explanation"))).append(x("kind", n.getAttribute("kind"))).append("</interview_content>");
			NodeList answers = n.getElementsByTagName("answer");
			if (answers.getLength() == 0)
				b.append(branch(n.getAttribute("number"), seq, "", n.getAttribute("child")));
			for (int j = 0; j < answers.getLength(); j++) {
				Element a = (Element) answers.item(j);
				b.append(branch(n.getAttribute("number"), seq, a.getAttribute("item"), a.getAttribute("child")));
				r.append("<response>").append(x("sequence_number", seq)).append(x("item_number", a.getAttribute("item")))
						.append(x("item_content", a.getTextContent().trim())).append("</response>");
			}
		}
		return "<whole_tree>" + x("mob_response", "Success") + "<tree>" + x("patient_id", p.id) + x("question_id", treeId)
				+ x("pattern_name", tree.getAttribute("pattern_name")) + x("top_node_number", tree.getAttribute("top_node_number")) + "</tree>"
				+ "<branch_tree>" + b + "</branch_tree><interview>" + c + "</interview><interview_response>" + r + "</interview_response></whole_tree>";
	}

	private static String branch(String node, String seq, String item, String child) {
		return "<branch>" + x("node_number", node) + x("sequence_number", seq) + x("item_number", item) + x("child_node_number", child) + "</branch>";
	}

	private String schedule(Patient p, String day) {
		if (p == null)
			return "<schedule_group>" + x("mob_response", "AuthenticationError") + "</schedule_group>";
		StringBuilder s = new StringBuilder("<schedule_group>").append(x("mob_response", "Success"));
		for (String[] r : rows(schedules, p)) {
			if (!r[2].equals("ALL") && !Arrays.asList(r[2].split(",")).contains(day.trim().toUpperCase(Locale.US)))
				continue;
			s.append("<schedule>").append(x("schedule_id", r[1])).append(x("patient_id", p.id)).append(x("last_updateDate", r[6]))
					.append(x("late_minutes", r[3]));
			for (String t : r[4].split(","))
				s.append("<times>").append(x("time", t)).append("</times>");
			for (String m : r[5].split(","))
				s.append("<actvivities>").append(x("measure_type_id", m)).append("</actvivities>");
			s.append("</schedule>");
		}
		return s.append("</schedule_group>").toString();
	}

	private String reminders(Patient p) {
		if (p == null)
			return "<patient_reminder>" + x("mob_response", "AuthenticationError") + "</patient_reminder>";
		StringBuilder s = new StringBuilder("<patient_reminder>").append(x("mob_response", "Success"));
		s.append("<patient_details>").append(x("patient_id", p.id)).append(x("time_zone", p.get("time_zone_id")))
				.append(x("patient_time_slot", p.get("ampm"))).append(x("cluster", p.get("cluster_id"))).append("</patient_details>");
		for (String[] r : rows(reminders, p))
			s.append("<reminder>").append(x("reminder_id", r[1])).append(x("reminder_time", r[2])).append(x("reminder_duration", r[3]))
					.append(x("created_date", r[4])).append("</reminder>");
		return s.append("</patient_reminder>").toString();
	}

	private String feedback(Map<String, String> h) {
		Patient p = auth(h, "authentication_token", "auth_token");
		if ("1".equals(trim(h.get("mode")))) {
			if (p == null)
				return zaldatix("AuthenticationError");
			String date = h.get("create_date") == null ? null : h.get("create_date").replace('-', '/');
			for (String[] r : advice) {
				boolean byId = h.containsKey("advice_id") && r[1].equals(trim(h.get("advice_id")));
				boolean byDate = date != null && r[0].equals(trim(h.get("patient_id"))) && r[2].equals(trim(h.get("user_id"))) && r[5].equals(date);
				if (r[0].equals(p.id) && (byId || byDate)) {
					acknowledged.add(r[1]);
					return zaldatix("Success");
				}
			}
			return zaldatix("Failed");
		}
		if (p == null)
			return "<advice_message>" + x("mob_response", "AuthenticationError") + "</advice_message>";
		StringBuilder s = new StringBuilder("<advice_message>").append(x("mob_response", "Success"));
		for (String[] r : rows(advice, p))
			if (!acknowledged.contains(r[1]))
				s.append("<advice>").append(x("patient_id", p.id)).append(x("advice_id", r[1])).append(x("user_id", r[2]))
						.append(x("advice_subject", r[3])).append(x("advice_text", r[4])).append(x("create_date", r[5])).append("</advice>");
		return s.append("</advice_message>").toString();
	}

	private String vacation(Map<String, String> h) {
		Patient p = auth(h, "token_uuid");
		if (p == null)
			return "<zaldatix>" + x("response", "AuthenticationError") + x("temporary_absence_start_date", "") + x("temporary_absence_end_date", "")
					+ "</zaldatix>";
		String mode = trim(h.get("mode"));
		String result = "success";
		if (mode.equals("1")) {
			try {
				LocalDate from = LocalDate.parse(trim(h.get("temporary_absence_start_date")), DAY);
				LocalDate to = LocalDate.parse(trim(h.get("temporary_absence_end_date")), DAY);
				if (to.isBefore(from) || to.isAfter(from.plusDays(30))) {
					result = "Rejected";
				} else {
					p.vacStart = from;
					p.vacEnd = to;
				}
			} catch (RuntimeException e) {
				result = "Rejected";
			}
		} else if (mode.equals("2")) {
			p.vacStart = p.vacEnd = null;
		} else if (!mode.equals("0")) {
			result = "Rejected";
		}
		if (!mode.equals("0"))
			store("mob_temporary_absence", h, "", null);
		boolean current = p.vacEnd != null && !p.vacEnd.isBefore(LocalDate.now());
		return "<zaldatix>" + x("response", result) + x("temporary_absence_start_date", current ? p.vacStart.format(DAY) : "")
				+ x("temporary_absence_end_date", current ? p.vacEnd.format(DAY) : "") + "</zaldatix>";
	}

	// ---------------------------------------------------------------- uploads and history

	private String interviewResult(Map<String, String> h, String body) {
		if (auth(h, "authentication_token") == null)
			return zaldatix("AuthenticationError");
		Matcher m = Pattern.compile("<sequencenumber>\\s*([^<]*?)\\s*</sequencenumber>").matcher(body);
		String seq = m.find() ? m.group(1) : "";
		// Resends replace the earlier answer for the same question of the same session.
		store("mob_add_tpm_interview_result_branchable", h, body,
				h.get("patient_id") + "|" + h.get("tree_number") + "|" + h.get("section_date") + "|" + seq);
		return zaldatix("Success");
	}

	/** Keeps an upload; a resend (same key, by default everything but transmit time) replaces the earlier copy. */
	private void store(String name, Map<String, String> h, String body, String key) {
		Map<String, String> m = new LinkedHashMap<String, String>(h);
		if (body != null && !body.isEmpty())
			m.put("body", body);
		if (key == null) {
			Map<String, String> k = new LinkedHashMap<String, String>(m);
			k.keySet().removeAll(TRANSIENT);
			key = k.toString();
		}
		List<Map<String, String>> list = uploads.computeIfAbsent(name, n -> new ArrayList<Map<String, String>>());
		List<String> keys = uploadKeys.computeIfAbsent(name, n -> new ArrayList<String>());
		int i = keys.indexOf(key);
		if (i >= 0) {
			list.set(i, m);
		} else {
			list.add(m);
			keys.add(key);
		}
	}

	private String lastReadings(Patient p) {
		if (p == null)
			return "<vital_data>" + x("mob_response", "AuthenticationError") + "</vital_data>";
		String[][] tags = { { "glucose", "blood_glucose", "milligram" }, { "oxygen", "blood_oxygen", "blood_oxygen" },
				{ "pressure", "blood_pressure", "systolic" }, { "temperature", "body_temperature", "fahrenheit" }, { "weight", "body_weight", "kilogram" },
				{ "questions", "interview_result_branchable", "tree_number" } };
		StringBuilder s = new StringBuilder("<vital_data>").append(x("mob_response", "Success"));
		for (String[] t : tags) {
			LocalDateTime last = null;
			for (Map<String, String> r : uploads.getOrDefault("mob_add_tpm_" + t[1], new ArrayList<Map<String, String>>())) {
				LocalDateTime when = when(r);
				if (p.id.equals(r.get("patient_id")) && !isSkip(r.get(t[2])) && when != null && (last == null || when.isAfter(last)))
					last = when;
			}
			s.append(x("last_reading_" + t[0], last == null ? "" : last.format(APP_TIME)));
		}
		return s.append("</vital_data>").toString();
	}

	/** My Data chart JSON for the last 7 days, from the stored uploads of one vital. */
	private String history(String type, Patient p) {
		String[] series, headers;
		String unit, name;
		boolean kg = type.equals("body_weight") && p.get("weight_unit_name").contains("Kilogram");
		boolean celsius = type.equals("body_temperature") && p.get("temperature_unit_id").equals("1");
		switch (type) {
		case "blood_pressure":
			series = new String[] { "systolic", "diastolic", "pulse" };
			headers = series;
			unit = "mmHg";
			name = "";
			break;
		case "blood_oxygen":
			series = new String[] { "oxygen", "pulse" };
			headers = new String[] { "blood_oxygen", "pulse" };
			unit = "%";
			name = "";
			break;
		case "body_weight":
			series = new String[] { "value" };
			headers = new String[] { "kilogram" };
			unit = kg ? "Kg" : "lbs";
			name = "weight";
			break;
		case "body_temperature":
			series = new String[] { "value" };
			headers = new String[] { "fahrenheit" };
			unit = celsius ? "C" : "F";
			name = "temperature";
			break;
		default:
			series = new String[] { "value" };
			headers = new String[] { "milligram" };
			unit = "mg/dL";
			name = "glucose";
		}
		int n = series.length;
		LocalDate today = LocalDate.now(), first = today.minusDays(6);
		Map<LocalDate, List<Object[]>> days = new HashMap<LocalDate, List<Object[]>>();
		for (Map<String, String> r : uploads.getOrDefault("mob_add_tpm_" + type, new ArrayList<Map<String, String>>())) {
			LocalDateTime when = when(r);
			if (!p.id.equals(r.get("patient_id")) || isSkip(r.get(headers[0])) || when == null || when.toLocalDate().isBefore(first)
					|| when.toLocalDate().isAfter(today))
				continue;
			double[] v = new double[n];
			try {
				for (int i = 0; i < n; i++)
					v[i] = Double.parseDouble(trim(r.get(headers[i])));
			} catch (RuntimeException e) {
				continue;
			}
			if (kg)
				v[0] = v[0] / 2.20462;
			if (celsius)
				v[0] = (v[0] - 32) * 5 / 9;
			String flag = trim(r.get("prompt_flag"));
			String meal = flag.equals("1") ? "Fasting" : flag.equals("2") ? "After Meal" : p.spanish() ? "Otro" : "Other";
			days.computeIfAbsent(when.toLocalDate(), d -> new ArrayList<Object[]>()).add(new Object[] { when, v, meal });
		}
		double[] sum = new double[n], hi = new double[n], lo = new double[n];
		Arrays.fill(hi, -Double.MAX_VALUE);
		Arrays.fill(lo, Double.MAX_VALUE);
		int count = 0;
		StringBuilder rd = new StringBuilder();
		for (LocalDate d = first; !d.isAfter(today) && !days.isEmpty(); d = d.plusDays(1)) {
			List<Object[]> list = days.getOrDefault(d, new ArrayList<Object[]>());
			list.sort((a, b) -> ((LocalDateTime) a[0]).compareTo((LocalDateTime) b[0]));
			double[] daySum = new double[n];
			StringBuilder dt = new StringBuilder();
			for (Object[] o : list) {
				double[] v = (double[]) o[1];
				dt.append(dt.length() == 0 ? "" : ",").append("{\"time\":\"").append(((LocalDateTime) o[0]).format(TIME)).append('"');
				for (int i = 0; i < n; i++) {
					daySum[i] += v[i];
					sum[i] += v[i];
					hi[i] = Math.max(hi[i], v[i]);
					lo[i] = Math.min(lo[i], v[i]);
					dt.append(",\"").append(series[i]).append("\":").append(n == 3 ? String.valueOf(Math.round(v[i])) : num(v[i]));
				}
				if (type.equals("blood_glucose"))
					dt.append(",\"meal\":\"").append(o[2]).append('"');
				dt.append('}');
				count++;
			}
			rd.append(rd.length() == 0 ? "" : ",").append("{\"date\":\"").append(d.format(DAY)).append('"');
			for (int i = 0; i < n; i++) {
				String key = n == 1 ? "avg_day_value" : n == 2 ? "avg_" + series[i] + "_day" : "avg_" + series[i];
				rd.append(",\"").append(key).append("\":").append(num(list.isEmpty() ? 0 : daySum[i] / list.size()));
			}
			rd.append(",\"flag\":").append(list.isEmpty() ? 0 : 1).append(",\"day_time\":[").append(dt).append("]}");
		}
		StringBuilder s = new StringBuilder("{\"mob_response\":\"Success\",\"unit\":\"").append(unit).append('"');
		for (int i = 0; i < n; i++) {
			String target = n == 1 ? name : series[i];
			String min = p.get(target + "_min"), max = p.get(target + "_max");
			String pre = n == 1 ? "" : series[i] + "_";
			s.append(",\"").append(pre).append("min_value\":").append(min).append(",\"").append(pre).append("max_value\":").append(max);
			s.append(",\"").append(n == 1 ? "average_value" : "avg_" + series[i]).append("\":").append(num(count == 0 ? 0 : sum[i] / count));
			String suffix = n == 1 ? "value" : series[i];
			s.append(",\"highest_").append(suffix).append("\":").append(count == 0 ? display(max, kg, celsius) : num(hi[i]));
			s.append(",\"lowest_").append(suffix).append("\":").append(count == 0 ? display(min, kg, celsius) : num(lo[i]));
		}
		return s.append(",\"readings\":[").append(rd).append("]}").toString();
	}

	/** A target limit (lbs / F) in the unit the readings are shown in. */
	private static String display(String limit, boolean kg, boolean celsius) {
		double v = Double.parseDouble(limit);
		return num(kg ? v / 2.20462 : celsius ? (v - 32) * 5 / 9 : v);
	}

	private static LocalDateTime when(Map<String, String> r) {
		LocalDateTime t = parseTime(r.get("measure_date"));
		return t != null ? t : parseTime(r.get("transmit_date"));
	}

	private static LocalDateTime parseTime(String s) {
		for (DateTimeFormatter f : READ_TIMES) {
			try {
				return LocalDateTime.parse(trim(s), f);
			} catch (RuntimeException e) {
				// next pattern
			}
		}
		return null;
	}

	private static boolean isSkip(String v) {
		try {
			return Double.parseDouble(trim(v)) == -101;
		} catch (RuntimeException e) {
			return false;
		}
	}

	// ---------------------------------------------------------------- helpers

	/** One element; '&' becomes "and" (the app's parsers do the same) and markup goes into CDATA. */
	static String x(String tag, Object value) {
		String s = value == null ? "" : value.toString().replace("&", "and");
		if (s.indexOf('<') >= 0 || s.indexOf('>') >= 0)
			s = "<![CDATA[" + s.replace("]]>", "]] >") + "]]>";
		return "<" + tag + ">" + s + "</" + tag + ">";
	}

	static String zaldatix(String response) {
		return "<zaldatix>" + x("response", response) + "</zaldatix>";
	}

	private String msg(String code, boolean spanish) {
		for (String[] r : errors)
			if (r[0].equals(code))
				return spanish ? r[2] : r[1];
		return code;
	}

	private static List<String[]> table(File dir, String name) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : Files.readAllLines(new File(dir, name).toPath(), StandardCharsets.UTF_8))
			if (!line.trim().isEmpty() && !line.startsWith("#"))
				rows.add(line.split("\\|", -1));
		return rows;
	}

	private static List<String[]> rows(List<String[]> table, Patient p) {
		List<String[]> out = new ArrayList<String[]>();
		for (String[] r : table)
			if (r[0].equals(p.id))
				out.add(r);
		return out;
	}

	private static String num(double v) {
		return String.format(Locale.US, "%.1f", v);
	}

	private static String numeric(String s) {
		return trim(s).matches("[0-9]+") ? trim(s) : "0";
	}

	private static boolean same(String a, String b) {
		return trim(a).equalsIgnoreCase(trim(b));
	}

	private static String trim(String s) {
		return s == null ? "" : s.trim();
	}
}
