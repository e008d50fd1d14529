/*
 * Runs the API end to end: start generates key material, launches the server through Main.start on
 * free ports with an in-memory database, and builds a client holding the authorized certificate.
 * Helpers build JSON requests, set the UserId header, check status codes, insert subjects through
 * Jdbi and poll card actions until they leave RUNNING. All tests share one server and database, so
 * each creates its own subjects and requests.
 */
package org.obleria.pkiapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.obleria.pkidm.PKIDMContext;

/** Starts the server through Main with key material made by keys.sh, and calls it over real connections */
class ApiTest {
	static Path keys;
	static Server server;
	static String https, http;
	static HttpClient client;

	static void run(String... command) throws Exception {
		// A command exiting with anything but 0 fails the setup; inheritIO puts its output in the
		// test log.
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
	}

	static int freePort() throws Exception {
		// Binding port 0 lets the system pick a free port, whose number is read before the socket
		// is closed and the port handed to the server.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@BeforeAll
	static void start() throws Exception {
		keys = Files.createTempDirectory("keys");
		// keys.sh must leave server.p12, server.crt, trust.p12 and client.p12 in the directory,
		// since the setup and client() open them by those names.
		run("sh", "keys.sh", keys.toString());
		String store = keys + "/other.p12";
		// A second key pair, other, is added to the trust store, so its certificate passes the TLS
		// trust check and only the filter can refuse it, as filterLetsOnlyListedClientsThrough
		// expects.
		run("keytool", "-genkeypair", "-keyalg", "EC", "-alias", "other", "-dname", "CN=other", "-keystore", store, "-storepass", "changeit");
		run("keytool", "-exportcert", "-alias", "other", "-keystore", store, "-storepass", "changeit", "-file", keys + "/other.crt");
		run("keytool", "-importcert", "-noprompt", "-alias", "other", "-file", keys + "/other.crt", "-keystore", keys + "/trust.p12", "-storepass", "changeit");

		Properties settings = new Properties();
		// The packaged settings supply the rest, including the authorized clients and hsm.paths,
		// which must list /dev/hsm0 for the registration tests to complete.
		settings.load(Main.class.getResourceAsStream("/pkiapi.properties"));
		settings.setProperty("keystore.path", keys + "/server.p12");
		settings.setProperty("truststore.path", keys + "/trust.p12");
		// DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive between connections; without it
		// the schema would be lost once the handle that created it closed.
		settings.setProperty("jdbc.url", "jdbc:h2:mem:api;DB_CLOSE_DELAY=-1");
		int httpsPort = freePort(), httpPort = freePort();
		settings.setProperty("https.port", "" + httpsPort);
		settings.setProperty("http.port", "" + httpPort);
		server = Main.start(settings);
		https = "https://localhost:" + httpsPort;
		http = "http://localhost:" + httpPort;
		client = client("client.p12");
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	static HttpClient client(String keyStore) throws Exception {
		// The client trusts only the server certificate; with a null keyStore it gets no key
		// managers and offers no client certificate.
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null);
		trust.setCertificateEntry("server", CertificateFactory.getInstance("X.509").generateCertificate(Files.newInputStream(keys.resolve("server.crt"))));
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
		tmf.init(trust);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX");
		kmf.init(keyStore == null ? null : KeyStore.getInstance(keys.resolve(keyStore).toFile(), "changeit".toCharArray()), "changeit".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyStore == null ? null : kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		// The cookie manager keeps cookies the server sets, so later calls from the same client
		// send them back.
		return HttpClient.newBuilder().sslContext(context).cookieHandler(new CookieManager()).build();
	}

	/** Calls as user 7, or as the subject whose tokens the URL names */
	static HttpResponse<String> call(HttpClient client, String url, String method, String body) throws Exception {
		// The user is the number after /subject/, so /subject/42/token/3 gives 42; any other URL
		// is called as user 7.
		String user = url.contains("/subject/") ? url.replaceAll(".*/subject/(\\d+).*", "$1") : "7";
		HttpRequest request = HttpRequest.newBuilder(URI.create(url)).header("UserId", user).header("Content-Type", "application/json")
				.method(method, body == null ? BodyPublishers.noBody() : BodyPublishers.ofString(body)).build();
		return client.send(request, BodyHandlers.ofString());
	}

	static JsonNode json(int status, String path, String method, String body) throws Exception {
		HttpResponse<String> response = call(client, https + path, method, body);
		// The body is the failure message, so an unexpected status shows the server's answer.
		assertEquals(status, response.statusCode(), response.body());
		return new ObjectMapper().readTree(response.body());
	}

	static int status(String path, String method, String body) throws Exception {
		return call(client, https + path, method, body).statusCode();
	}

	static JsonNode get(String path) throws Exception {
		return json(200, path, "GET", null);
	}

	static JsonNode post(String path, String body) throws Exception {
		return json(200, path, "POST", body);
	}

	static long subject(String type) {
		// Inserts the subject row straight through Jdbi and returns its generated id.
		return PKIDMContext.getJDBI().withHandle(h -> h.createUpdate("INSERT INTO subject (type) VALUES (:type)").bind("type", type)
				.executeAndReturnGeneratedKeys("id").mapTo(Long.class).one());
	}

	static long request(long subject) throws Exception {
		// Creation must answer 201 with the new id in srId.
		return json(201, "/sr", "POST", "{\"process\":\"TokenRegistration\",\"recipientId\":" + subject + "}").get("srId").asLong();
	}

	static String action(long sr, String action, String path) throws Exception {
		// action(5, "save", "/dev/hsm9") posts {"action":"save","args":{"path":"/dev/hsm9"}}; a
		// null path sends no args.
		String args = path == null ? "" : ",\"args\":{\"path\":\"" + path + "\"}";
		return post("/sr/" + sr + "/action", "{\"action\":\"" + action + "\"" + args + "}").get("message").asText();
	}

	/** Registers the HSM at the path for the request and answers the card action's status once it has ended */
	static JsonNode register(long sr, String path) throws Exception {
		action(sr, "register", path);
		JsonNode status = get("/sr/" + sr + "/action");
		// Polls at most 100 times, 50 ms apart, about five seconds, while the message reads
		// RUNNING; the last status is returned even if it still does.
		for (int i = 0; i < 100 && status.get("message").asText().equals("RUNNING"); i++) {
			Thread.sleep(50);
			status = get("/sr/" + sr + "/action");
		}
		return status;
	}

	/** A subject with a token registered at the stand-in HSM: the token's URL */
	static String token() throws Exception {
		long subject = subject("person");
		long sr = request(subject);
		assertEquals("COMPLETED", register(sr, "/dev/hsm0").get("message").asText());
		// The token list of a new subject holds only this token, so its first entry gives the id.
		return "/subject/" + subject + "/token/" + get("/subject/" + subject + "/token").get("tokenList").get(0).get("id").asLong();
	}

	@Test
	void filterLetsOnlyListedClientsThrough() throws Exception {
		// Four cases: plain HTTP, TLS without a client certificate, a trusted but unlisted
		// certificate, and the listed certificate, which alone gets a list.
		HttpResponse<String> plain = call(client, http + "/sr", "GET", null);
		assertEquals(403, plain.statusCode());
		assertTrue(plain.body().contains("Must use TLS"));
		HttpResponse<String> anonymous = call(client(null), https + "/sr", "GET", null);
		assertEquals(403, anonymous.statusCode());
		assertTrue(anonymous.body().contains("No client certificate"));
		HttpResponse<String> other = call(client("other.p12"), https + "/sr", "GET", null);
		assertEquals(403, other.statusCode());
		assertTrue(other.body().contains("not in list of allowed clients"));
		assertTrue(get("/sr").isArray());
	}

	@Test
	void listAndCount() throws Exception {
		long sr = request(subject("person"));
		// Sorting by id descending with limit 1 must return only the request just made, which has
		// the highest id.
		JsonNode list = get("/sr?sort_by=id:desc&limit=1");
		assertEquals(sr, list.get(0).get("id").asLong());
		assertEquals(1, list.size());
		// Without filters the count equals the full list length; an unknown filter field must give
		// 400.
		assertEquals(get("/sr").size(), get("/sr/count").asLong());
		assertEquals(0, get("/sr/count?process=EQ:Other").asLong());
		assertEquals(400, status("/sr/count?unknown=EQ:1", "GET", null));
	}

	@Test
	void involvedWithFilter() throws Exception {
		long subject = subject("person");
		long sr = request(subject);
		// User 7 created the request, so it counts as involved, and the recipient filter narrows
		// the list to it.
		JsonNode list = get("/sr/involved?recipientId=EQ:" + subject);
		assertEquals(1, list.size());
		assertEquals(sr, list.get(0).get("id").asLong());
		assertEquals(1, get("/sr/involved/count?recipientId=EQ:" + subject).asLong());
		// Sent without call so it goes out as user 8, who is expected to count none of them.
		HttpResponse<String> stranger = client.send(HttpRequest.newBuilder(URI.create(https + "/sr/involved/count?recipientId=EQ:" + subject)).header("UserId", "8").build(), BodyHandlers.ofString());
		assertEquals("0", stranger.body());
	}

	@Test
	void createAndShow() throws Exception {
		long subject = subject("person");
		HttpResponse<String> created = call(client, https + "/sr", "POST", "{\"process\":\"TokenRegistration\",\"recipientId\":" + subject + "}");
		assertEquals(201, created.statusCode());
		// The Location header of the 201 answer points at the new request.
		JsonNode sr = get(URI.create(created.headers().firstValue("Location").get()).getPath());
		assertEquals("new", sr.get("state").asText());
		// No originator was sent, so it comes from the UserId header, 7.
		assertEquals(7, sr.get("originatorId").asLong());
		assertEquals(subject, sr.get("recipientId").asLong());
		assertTrue(sr.get("content").isObject());
	}

	@Test
	void form() throws Exception {
		JsonNode sr = get("/sr/" + request(subject("person")) + "/form");
		// In state new both actions are offered, in that order.
		assertEquals("[\"save\",\"register\"]", sr.get("actions").toString());
		assertEquals("path", sr.get("form").get(0).get("fields").get(0).get("name").asText());
	}

	@Test
	void actionWithFormInputIsSaved() throws Exception {
		long sr = request(subject("person"));
		// Save with a path arg stores it in content, and the form then shows it as the field
		// value.
		assertEquals("COMPLETED", action(sr, "save", "/dev/hsm9"));
		assertEquals("/dev/hsm9", get("/sr/" + sr).get("content").get("path").asText());
		assertEquals("/dev/hsm9", get("/sr/" + sr + "/form").get("form").get(0).get("fields").get(0).get("value").asText());
	}

	@Test
	void cardActionRegistersToken() throws Exception {
		long subject = subject("person");
		long sr = request(subject);
		// The detail carries the device id the HSM reports.
		assertEquals("Token UTSTANDIN00001 registered", register(sr, "/dev/hsm0").get("detail").asText());
		JsonNode shown = get("/sr/" + sr + "/form");
		assertEquals("registered", shown.get("state").asText());
		// Registration leaves the state registered with no actions, and the token row points back
		// to the request.
		assertEquals(0, shown.get("actions").size());
		assertEquals(sr, get("/subject/" + subject + "/token").get("tokenList").get(0).get("serviceRequestId").asLong());
	}

	@Test
	void tokenListAndToken() throws Exception {
		String token = token();
		// Cutting the last path segment from the token URL gives the subject's token list.
		JsonNode list = get(token.substring(0, token.lastIndexOf('/'))).get("tokenList");
		assertEquals(1, list.size());
		assertEquals(2, list.get(0).get("pkaStatus").get("totalNumberOfPublicKeys").asInt());
		JsonNode one = get(token);
		assertEquals("/dev/hsm0", one.get("path").asText());
		assertEquals("NOTVERIFIED", one.get("pinStatus").asText());
		assertEquals(2, one.get("keyDomains").size());
	}

	@Test
	void tokenActions() throws Exception {
		String token = token();
		JsonNode challenge = post(token, "{\"action\":\"pkaChallenge\"}");
		assertEquals(16, challenge.get("pkaChallenge").asText().length());
		assertEquals("UTSTANDIN00001", challenge.get("deviceId").asText());
		JsonNode status = post(token, "{\"action\":\"externalAuthenticate\",\"args\":{\"chr\":\"UTPKA00002\",\"signature\":\"0A0B\"}}");
		assertEquals(1, status.get("numberOfAuthenticatedPublicKeys").asInt());
		// After logout the token reports no authenticated keys again.
		assertEquals(200, status(token, "POST", "{\"action\":\"logout\"}"));
		assertEquals(0, get(token).get("pkaStatus").get("numberOfAuthenticatedPublicKeys").asInt());
	}

	@Test
	void creationIsRefusedForUnknownSubjectsAndProcesses() throws Exception {
		// 9999 is expected to match no subject, robot has no registered factory and Other no
		// registered process, so all three are refused with 400.
		assertTrue(json(400, "/sr", "POST", "{\"process\":\"TokenRegistration\",\"recipientId\":9999}").get("detail").asText().contains("not a known subject"));
		json(400, "/sr", "POST", "{\"process\":\"TokenRegistration\",\"recipientId\":" + subject("robot") + "}");
		json(400, "/sr", "POST", "{\"process\":\"Other\",\"recipientId\":" + subject("person") + "}");
	}

	@Test
	void formValidationAndActionsNotPossible() throws Exception {
		long sr = request(subject("person"));
		// An empty path fails the required field check.
		JsonNode invalid = post("/sr/" + sr + "/action", "{\"action\":\"save\",\"args\":{\"path\":\"\"}}");
		assertEquals("Input field validation", invalid.get("detail").asText());
		// delete is never offered, and after registration save no longer is, so both report
		// FAILED.
		assertEquals("FAILED", action(sr, "delete", null));
		register(sr, "/dev/hsm0");
		assertEquals("FAILED", action(sr, "save", "/dev/hsm0"));
	}

	@Test
	void hsmNotOnline() throws Exception {
		long sr = request(subject("person"));
		// /dev/none has no provider, so the card action fails and the state stays new.
		JsonNode status = register(sr, "/dev/none");
		assertEquals("FAILED", status.get("message").asText());
		assertEquals("new", get("/sr/" + sr).get("state").asText());
		// A new client carries none of the first client's cookies and gets 404 for the same action
		// status.
		assertEquals(404, call(client("client.p12"), https + "/sr/" + sr + "/action", "GET", null).statusCode());
	}

	@Test
	void tokensOfOtherSubjectsAndUnknownKeys() throws Exception {
		String token = token();
		// tokenId keeps its leading slash.
		String tokenId = token.substring(token.lastIndexOf('/'));
		// The token id under another subject gives 404, and the token list of a robot subject 415.
		assertEquals(404, status("/subject/" + subject("person") + "/token" + tokenId, "GET", null));
		assertEquals(415, status("/subject/" + subject("robot") + "/token", "GET", null));
		// The right token URL called as a different user also gives 404.
		assertEquals(404, client.send(HttpRequest.newBuilder(URI.create(https + token)).header("UserId", "" + subject("person")).build(), BodyHandlers.discarding()).statusCode());
		// externalAuthenticate with chr UTPKA00009 instead of UTPKA00002 must answer 500.
		assertEquals(500, status(token, "POST", "{\"action\":\"externalAuthenticate\",\"args\":{\"chr\":\"UTPKA00009\",\"signature\":\"0A0B\"}}"));
	}
}
