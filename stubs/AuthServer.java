/*
 * A plain stand-in for the authentication server that SwivelClient talks to, which can't be had
 * here (a sign-in service, so it is not rebuilt). It is not that server: it keeps users, sessions,
 * OATH tokens and an audit list in memory and works out every answer from the request and that
 * state. JDK only. It prints the address it serves, every request and every message it "sends".
 *
 *   java stubs/AuthServer.java [port] [secret] [--https KEYSTORE.p12 PASSWORD] [--on-demand]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * An in-memory HTTP server for the client's AgentXML, AdminXML, image, text and push endpoints;
 * each reply comes from its own users, sessions, tokens and audit list under one lock. Messages to
 * users are only stored in messages and printed, never delivered.
 */
public class AuthServer {
	/** The stand-in's own audit activity ids, as Report/Audit takes them (activityId). */
	public static final int LOGIN_PASSED = 1;
	public static final int LOGIN_FAILED = 2;
	private static final String[] ACTIVITIES = { "", "login passed", "login failed" };
	public static final String REPOSITORY = "local";
	private static final int LOCKED_AT = 3;
	private static final Set<String> USER_ACTIONS = Set.of("exists", "sessionstart", "login", "checkpassword",
			"changepassword", "changepin", "resetcode", "reset", "increaselock", "killsession", "provisioncode",
			"getprovisionurl", "sendconfirmationcode", "validateconfirmationcode", "oathsync", "ocraverify",
			"generateclaim", "generatessoclaim", "getstringbylocal");

	private static class User {
		final String name;
		String pin, password = "", string, delivery;
		final Map<String, String> attributes = new TreeMap<>(), codes = new HashMap<>();
		final Set<String> groups = new TreeSet<>(), rights = new TreeSet<>();
		int locks;

		User(String name) {
			this.name = name;
		}
	}

	private record Session(String user, String string) {}

	private record Audit(String user, Timestamp time, int activity) {}

	private record Reply(String type, byte[] body) {}

	private final Map<String, User> users = new HashMap<>();
	private final Map<String, Session> sessions = new HashMap<>();
	private final Map<String, String> pushed = new HashMap<>();
	private final Set<String> tokens = new HashSet<>();
	private final List<Audit> audit = new ArrayList<>();
	/** Every message sent to a user, as "user: text". */
	public final List<String> messages = new CopyOnWriteArrayList<>();
	private final SecureRandom random = new SecureRandom();
	private final String secret;
	private final boolean onDemand;
	private final HttpServer server;

	public AuthServer(int port, String secret, boolean onDemand, String keystore, String password) throws Exception {
		this.secret = secret;
		this.onDemand = onDemand;
		InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
		if (keystore == null) {
			server = HttpServer.create(address, 0);
		} else {
			KeyStore store = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(keystore)) {
				store.load(in, password.toCharArray());
			}
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(store, password.toCharArray());
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keys.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(address, 0);
			https.setHttpsConfigurator(new HttpsConfigurator(context));
			server = https;
		}
		server.createContext("/", this::handle);
		server.start();
		System.out.println("Serving " + (keystore == null ? "http" : "https") + "://localhost:" + port() + "/");
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		List<String> rest = new ArrayList<>(Arrays.asList(args));
		String keystore = null, password = null;
		int https = rest.indexOf("--https");
		if (https >= 0) {
			keystore = rest.get(https + 1);
			password = rest.get(https + 2);
			rest.subList(https, https + 3).clear();
		}
		boolean onDemand = rest.remove("--on-demand");
		new AuthServer(rest.isEmpty() ? 8080 : Integer.parseInt(rest.get(0)), rest.size() > 1 ? rest.get(1) : "secret",
				onDemand, keystore, password);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			String path = exchange.getRequestURI().getPath();
			System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
			byte[] body = exchange.getRequestBody().readAllBytes();
			Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
			Reply reply;
			int status = 200;
			try {
				synchronized (this) {
					reply = reply(path.substring(path.lastIndexOf('/') + 1), query, body);
				}
			} catch (Exception e) {
				reply = text("Bad request: " + e);
				status = 400;
			}
			if (reply == null) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			exchange.getResponseHeaders().set("Content-Type", reply.type);
			exchange.sendResponseHeaders(status, reply.body.length);
			exchange.getResponseBody().write(reply.body);
		}
	}

	private Reply reply(String target, Map<String, String> query, byte[] body) throws Exception {
		switch (target) {
		case "AgentXML":
			return xml(agent(parse(body)));
		case "AdminXML":
			return xml(admin(parse(body)));
		case "SCImage":
			return png(securityString(query, "SINGLE"));
		case "SCText": {
			Session session = sessions.get(query.get("sessionid"));
			return session == null ? null : text("Your security string is\n" + session.string);
		}
		case "DCMessage":
			return securityString(query, "DUAL") == null ? null : text("Security string sent");
		case "SCPinPad":
		case "SCPicturePad": {
			Session session = sessions.get(query.get("sessionid"));
			String padno = query.getOrDefault("padno", "");
			if (session == null) return null;
			int turn = Integer.parseInt(padno.substring(padno.indexOf(':') + 1)) % 10;
			return png(session.string.substring(turn) + session.string.substring(0, turn));
		}
		case "TCImageCall": {
			String id = form(new String(body, StandardCharsets.UTF_8)).get("sessionid");
			Session session = sessions.get(id);
			if (session == null) return null;
			send(session.user, "Push: accept the sign-in?");
			pushed.put(id, otc(users.get(session.user).pin, session.string));
			return png(session.string);
		}
		case "GETOtc": {
			String otc = pushed.get(query.get("sessionid"));
			return otc == null ? null : text(otc);
		}
		default:
			return null;
		}
	}

	/** The string of the session, or a new one for the user; a DUAL one is sent to the user. */
	private String securityString(Map<String, String> query, String delivery) {
		Session session = sessions.get(query.get("sessionid"));
		User user = users.get(session != null ? session.user : query.get("username"));
		if (user == null) return null;
		String string = session != null ? session.string : newString(user);
		user.delivery = delivery;
		if ("DUAL".equals(delivery)) send(user.name, "Your security string is " + string);
		return string;
	}

	private String agent(Element request) {
		StringBuilder out = new StringBuilder();
		String error = agent(request, out);
		return "<?xml version=\"1.0\" ?><SASResponse><Version>3.4</Version><Result>"
				+ (error == null ? "PASS</Result>" + out : "FAIL</Result>" + element("Error", error)) + "</SASResponse>";
	}

	/** Answers an AgentXML request: null when it passes, else the error. */
	private String agent(Element request, StringBuilder out) {
		String given = text(request, "Secret"), action = String.valueOf(text(request, "Action")).toLowerCase();
		if (given != null && !given.equals(secret)) return "Wrong secret";
		switch (action) {
		case "ping":
			return null;
		case "allgroups": {
			Set<String> groups = new TreeSet<>();
			users.values().forEach(user -> groups.addAll(user.groups));
			out.append(element("UserGroups", String.join("; ", groups)));
			return null;
		}
		case "ondemandmessage":
			out.append(element("OnDemandMessage", String.valueOf(onDemand)));
			return null;
		case "getusernamebyattribute": {
			String name = text(request, "AttributeName"), value = text(request, "AttributeValue");
			for (User user : users.values()) {
				if (value != null && value.equals(user.attributes.get(name))) {
					out.append(element("Username", user.name));
					return null;
				}
			}
			return "No user with " + name + " " + value;
		}
		case "addoath":
		case "deleteoath": {
			String serial = ((Element) request.getElementsByTagName("Token").item(0)).getAttribute("serialid");
			if (action.equals("addoath")) return !serial.isEmpty() && tokens.add(serial) ? null : "Token exists: " + serial;
			return tokens.remove(serial) ? null : "Unknown token: " + serial;
		}
		case "checklicense":
		case "getlicenceinfo":
		case "updlicence":
		case "addsiteid":
			return "Licence refused: this stand-in holds no licence";
		}
		if (!USER_ACTIONS.contains(action)) return "Unknown action: " + text(request, "Action");
		User user = users.get(text(request, "Username"));
		if (user == null) return "Unknown user: " + text(request, "Username");
		switch (action) {
		case "sessionstart": {
			String id = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
			sessions.put(id, new Session(user.name, newString(user)));
			user.delivery = "SINGLE";
			out.append(element("SessionID", id));
			return null;
		}
		case "login":
			return login(user, request, out);
		case "generateclaim": {
			String error = login(user, request, out);
			if (error == null) out.append(claim(user, request));
			return error;
		}
		case "generatessoclaim":
			out.append(claim(user, request));
			return null;
		case "checkpassword":
			return user.password.equals(text(request, "Password")) ? null : "Wrong password";
		case "changepassword":
			if (!user.password.equals(text(request, "Password"))) return "Wrong password";
			user.password = text(request, "NewPassword");
			return null;
		case "changepin":
			if (!user.password.equals(text(request, "Password")) || !otcRight(user, text(request, "OTC"))) return "Wrong password or OTC";
			user.pin = pin(text(request, "NewOTC"), user.string);
			user.string = null;
			return null;
		case "resetcode":
			sendCode(user, "Reset");
			return null;
		case "reset":
			if (!codeRight(user, "Reset", text(request, "ResetCode"))) return "Wrong reset code";
			user.locks = 0;
			if ("true".equals(text(request, "ResetPassword"))) user.password = "";
			return null;
		case "increaselock":
			user.locks++;
			return null;
		case "killsession":
			sessions.values().removeIf(session -> session.user.equals(user.name));
			return null;
		case "provisioncode":
			sendCode(user, "Provision");
			return null;
		case "getprovisionurl": {
			String code = digits(6);
			user.codes.put("Provision", code);
			out.append(element("ProvisionURL", "otp://provision/" + user.name + "?code=" + code));
			return null;
		}
		case "sendconfirmationcode":
			sendCode(user, "Confirmation");
			return null;
		case "validateconfirmationcode":
			return codeRight(user, "Confirmation", text(request, "ConfirmationCode")) ? null : "Wrong confirmation code";
		case "oathsync": {
			String otp1 = text(request, "OTP1"), otp2 = text(request, "OTP2");
			// OATH sync in this stub accepts any two different codes of six to eight digits and
			// holds no token secret, unlike an OATH server, which checks both codes against the
			// token's own one-time-password sequence.
			return isOtp(otp1) && isOtp(otp2) && !otp1.equals(otp2) ? null : "Token not in sync";
		}
		case "ocraverify":
			// OCRA verification in this stub checks only that the challenge is digits and the
			// response has six to eight digits, unlike OCRA, where the response must equal the
			// value computed from the challenge and the token's shared key.
			return String.valueOf(text(request, "OcraChallenge")).matches("\\d+") && isOtp(text(request, "OcraResponse"))
					? null : "Wrong OCRA response";
		case "getstringbylocal":
			if (String.valueOf(text(request, "Name")).isEmpty()) return "No third party named";
			user.delivery = "SINGLE";
			out.append(element("SecurityString", newString(user)));
			return null;
		default: // exists
			return null;
		}
	}

	private String login(User user, Element request, StringBuilder out) {
		String combined = text(request, "Combined");
		boolean right = combined != null
				? combined.startsWith(user.password) && otcRight(user, combined.substring(user.password.length()))
				: user.password.equals(text(request, "Password")) && otcRight(user, text(request, "OTC"));
		String error = user.locks >= LOCKED_AT ? "User locked" : right ? null : "Wrong password or OTC";
		audit.add(new Audit(user.name, new Timestamp(System.currentTimeMillis()), error == null ? LOGIN_PASSED : LOGIN_FAILED));
		if (error != null) {
			user.locks++;
			return error;
		}
		out.append(element("Channel", user.delivery));
		if (user.password.isEmpty()) out.append(element("Warning", "No password set"));
		user.string = null;
		return null;
	}

	private static String claim(User user, Element request) {
		return element("Claim", "user=" + user.name + ";endpoint=" + text(request, "ClaimEndpoint") + ";issued="
				+ System.currentTimeMillis());
	}

	private String admin(Element request) {
		StringBuilder out = new StringBuilder();
		String error = secret.equals(request.getAttribute("secret")) ? admin(firstChild(request), out) : "Wrong secret";
		return "<?xml version=\"1.0\" ?><AdminResponse><Result>"
				+ (error == null ? "PASS</Result>" + out : "FAIL</Result>" + element("Error", error)) + "</AdminResponse>";
	}

	/** Answers an AdminXML or HelpdeskXML operation: null when it passes, else the error. */
	private String admin(Element operation, StringBuilder out) {
		Element target = firstChild(operation);
		String name = target == null ? "" : target.getAttribute("name");
		User user = users.get(name);
		switch (operation.getTagName()) {
		case "Sync":
			return REPOSITORY.equals(target.getAttribute("repository")) ? null : "Unknown repository";
		case "Report": {
			int activity = Integer.parseInt(target.getAttribute("activityId"));
			Timestamp since = Timestamp.valueOf(target.getAttribute("since"));
			out.append("<Audit>");
			for (Audit entry : audit) {
				if (entry.activity == activity && !entry.time.before(since)) {
					out.append("<User name=\"" + escape(entry.user) + "\" timestamp=\"" + entry.time + "\" activity=\""
							+ ACTIVITIES[activity] + "\"/>");
				}
			}
			out.append("</Audit>");
			return null;
		}
		case "Create": {
			if (name.isEmpty() || user != null) return "User exists: " + name;
			user = new User(name);
			users.put(name, user);
			updateAttributes(user, target);
			for (Element group : children(target, "Group")) user.groups.add(group.getAttribute("name"));
			for (Element rights : children(target, "Rights")) {
				NamedNodeMap given = rights.getAttributes();
				for (int i = 0; i < given.getLength(); i++) {
					if ("true".equals(given.item(i).getNodeValue())) user.rights.add(given.item(i).getNodeName().toLowerCase());
				}
			}
			for (Element credentials : children(target, "Credentials")) user.pin = credentials.getAttribute("pin");
			return null;
		}
		case "Read":
		case "Update":
		case "Message":
			if (user == null) return "Unknown user: " + name;
			if (operation.getTagName().equals("Update")) {
				updateAttributes(user, target);
			} else if (operation.getTagName().equals("Message")) {
				for (Element alert : children(target, "Alert")) send(user.name, alert.getAttribute("text"));
			} else {
				out.append("<User name=\"" + escape(user.name) + "\"><Attributes>");
				user.attributes.forEach((key, value) -> out.append("<Attribute name=\"" + escape(key) + "\" value=\"" + escape(value) + "\"/>"));
				out.append("</Attributes><Groups>");
				user.groups.forEach(group -> out.append("<Group name=\"" + escape(group) + "\"/>"));
				out.append("</Groups><Rights");
				user.rights.forEach(right -> out.append(" " + right + "=\"true\""));
				out.append("/></User>");
			}
			return null;
		default:
			return "Unknown request: " + operation.getTagName();
		}
	}

	private static void updateAttributes(User user, Element userElement) {
		for (Element attribute : children(userElement, "Attribute")) {
			user.attributes.put(attribute.getAttribute("name"), attribute.getAttribute("value"));
		}
	}

	private void send(String user, String text) {
		messages.add(user + ": " + text);
		System.out.println("Message to " + user + ": " + text);
	}

	private void sendCode(User user, String kind) {
		String code = digits(6);
		user.codes.put(kind, code);
		send(user.name, kind + " code: " + code);
	}

	private static boolean codeRight(User user, String kind, String code) {
		return code != null && code.equals(user.codes.remove(kind));
	}

	private String digits(int count) {
		StringBuilder code = new StringBuilder();
		for (int i = 0; i < count; i++) code.append(random.nextInt(10));
		return code.toString();
	}

	/** A new security string for the user: the ten digits, shuffled. */
	private String newString(User user) {
		List<String> digits = new ArrayList<>(Arrays.asList("0123456789".split("")));
		Collections.shuffle(digits, random);
		user.string = String.join("", digits);
		return user.string;
	}

	/** The OTC of a PIN on a string: for each PIN digit d, the string's digit at position d (0 is 10). */
	private static String otc(String pin, String string) {
		StringBuilder otc = new StringBuilder();
		for (char digit : pin.toCharArray()) otc.append(string.charAt((digit - '0' + 9) % 10));
		return otc.toString();
	}

	/** The PIN that gives this OTC on the string. */
	private static String pin(String otc, String string) {
		StringBuilder pin = new StringBuilder();
		for (char digit : otc.toCharArray()) pin.append((string.indexOf(digit) + 1) % 10);
		return pin.toString();
	}

	private static boolean otcRight(User user, String otc) {
		return user.pin != null && user.string != null && otc(user.pin, user.string).equals(otc);
	}

	private static boolean isOtp(String value) {
		return value != null && value.matches("\\d{6,8}");
	}

	private static Element parse(byte[] body) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body))
				.getDocumentElement();
	}

	private static String text(Element parent, String tag) {
		NodeList found = parent.getElementsByTagName(tag);
		return found.getLength() == 0 ? null : found.item(0).getTextContent();
	}

	private static List<Element> children(Element parent, String tag) {
		List<Element> found = new ArrayList<>();
		NodeList nodes = parent.getElementsByTagName(tag);
		for (int i = 0; i < nodes.getLength(); i++) found.add((Element) nodes.item(i));
		return found;
	}

	private static Element firstChild(Element parent) {
		for (org.w3c.dom.Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) return (Element) node;
		}
		return null;
	}

	private static Map<String, String> form(String encoded) {
		Map<String, String> values = new HashMap<>();
		if (encoded == null) return values;
		for (String pair : encoded.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return values;
	}

	private static String escape(String value) {
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}

	private static String element(String name, String value) {
		return "<" + name + ">" + escape(value) + "</" + name + ">";
	}

	private static Reply xml(String body) {
		return new Reply("text/xml; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private static Reply text(String body) {
		return new Reply("text/plain; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
	}

	/** A PNG that shows the text. */
	private static Reply png(String text) throws IOException {
		if (text == null) return null;
		BufferedImage image = new BufferedImage(16 + 14 * text.length(), 32, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(Color.WHITE);
		graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
		graphics.setColor(Color.BLACK);
		graphics.drawString(text.replace("", " ").trim(), 8, 21);
		graphics.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return new Reply("image/png", out.toByteArray());
	}
}
