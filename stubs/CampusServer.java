// Stand-in for the campus server, which can't be had here: serves the JSON files beside it and
// records check-ins, refusing a repeat of the same person and class. Run from the project's root.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CampusServer {

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", args.length > 0 ? Integer.parseInt(args[0]) : 18123), 0);
		for (String name : new String[]{"startup", "locations", "pocketguide"}) {
			server.createContext("/" + name, exchange -> send(exchange, 200, Files.readAllBytes(Path.of("stubs", name + ".json"))));
		}
		Set<String> checkIns = ConcurrentHashMap.newKeySet();
		server.createContext("/checkin", exchange -> {
			Matcher m = Pattern.compile("\"(personId|eventRef)\":\"([^\"]*)\"").matcher(new String(exchange.getRequestBody().readAllBytes()));
			String key = "";
			while (m.find()) {
				key += m.group(1) + "=" + m.group(2) + " ";
			}
			boolean recorded = checkIns.add(key);
			System.out.println("check-in " + key + (recorded ? "recorded" : "refused as a repeat"));
			send(exchange, recorded ? 200 : 409, new byte[0]);
		});
		server.start();
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
