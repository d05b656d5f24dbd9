/*
 * Stand-in for Salesforce's OAuth 2.0 login server, which can't be reached here (a sign-in
 * service, not rebuilt). It serves the refresh-token flow only, POST /services/oauth2/token,
 * on localhost, for the one client id, client secret and refresh token it is started with.
 *
 * Run: java stubs/SalesforceLoginStub.java PORT CLIENTID CLIENTSECRET REFRESHTOKEN
 * (PORT 0: any free port). The tests start it with start().
 */
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.sun.net.httpserver.HttpServer;

/**
 * Login server stand-in.
 */
public class SalesforceLoginStub {

	/**
	 * Start the stand-in from the command line.
	 *
	 * @param args PORT CLIENTID CLIENTSECRET REFRESHTOKEN
	 * @throws IOException Thrown if the port can't be bound.
	 */
	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2], args[3]);
		System.out.println("Login stand-in at http://localhost:"+server.getAddress().getPort());
	}

	/**
	 * Start the stand-in.
	 *
	 * @param port Port on localhost, 0 for any free port.
	 * @param client_id Client Id it accepts.
	 * @param client_secret Client Secret it accepts.
	 * @param refresh_token Refresh token it accepts.
	 * @return The running server.
	 * @throws IOException Thrown if the port can't be bound.
	 */
	public static HttpServer start(int port, String client_id, String client_secret,
			String refresh_token) throws IOException {

		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/services/oauth2/token", exchange -> {

			// Read the form body.
			Map<String, String> form = new HashMap<>();
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			for (String pair : body.split("&")) {
				String[] field = pair.split("=", 2);
				form.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8),
					field.length > 1 ? URLDecoder.decode(field[1], StandardCharsets.UTF_8) : "");
			}

			int status = 400;
			String json;
			if (!client_id.equals(form.get("client_id")) || !client_secret.equals(form.get("client_secret"))) {
				json = "{\"error\":\"invalid_client\",\"error_description\":\"invalid client credentials\"}";
			}
			else if (!"refresh_token".equals(form.get("grant_type"))) {
				json = "{\"error\":\"unsupported_grant_type\",\"error_description\":\"grant type not supported\"}";
			}
			else if (!refresh_token.equals(form.get("refresh_token"))) {
				json = "{\"error\":\"invalid_grant\",\"error_description\":\"expired access/refresh token\"}";
			}
			else {
				// Salesforce's real answer also carries id, token_type, issued_at and signature,
				// and the org's instance URL; this one sends only access_token and its own
				// address.
				status = 200;
				json = "{\"access_token\":\""+UUID.randomUUID()+"\",\"instance_url\":\"http://localhost:"+
					exchange.getLocalAddress().getPort()+"\"}";
			}

			byte[] answer = json.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(status, answer.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(answer);
			}
		});
		server.start();
		return server;
	}
}
