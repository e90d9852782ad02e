/*
 * Stand-in for Google's Distance Matrix web service, which these machines cannot reach; not the real
 * service. It answers GET /maps/api/distancematrix/json for one origin and one destination
 * ("lat,lng" each) on 127.0.0.1: the distance is the great-circle (haversine) distance in metres, and
 * the duration is that distance driven at a fixed average speed of 40 km/h.
 * Run: java stubs/DistanceMatrixServer.java [port], port 8090 by default.
 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DistanceMatrixServer {

	static final double SPEED_METRES_PER_SECOND = 40 / 3.6;
	static final double EARTH_RADIUS_METRES = 6371000;

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		// The key, mode and arrival time are ignored, and only one origin and destination are
		// read, unlike Google's service, which checks the key and takes several points.
		server.createContext("/maps/api/distancematrix/json", exchange -> {
			Map<String, String> query = new HashMap<>();
			for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
			}
			String[] origin = query.get("origins").split(",");
			String[] destination = query.get("destinations").split(",");
			long metres = Math.round(haversine(Double.parseDouble(origin[0]), Double.parseDouble(origin[1]),
					Double.parseDouble(destination[0]), Double.parseDouble(destination[1])));
			long seconds = Math.round(metres / SPEED_METRES_PER_SECOND);
			String body = String.format(Locale.ROOT, "{\"status\": \"OK\", \"origin_addresses\": [\"%s\"],"
					+ " \"destination_addresses\": [\"%s\"], \"rows\": [{\"elements\": [{\"status\": \"OK\","
					+ " \"distance\": {\"value\": %d, \"text\": \"%.1f km\"},"
					+ " \"duration\": {\"value\": %d, \"text\": \"%d mins\"}}]}]}",
					query.get("origins"), query.get("destinations"), metres, metres / 1000.0, seconds,
					Math.round(seconds / 60.0));
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		System.out.println("Distance Matrix stand-in on http://127.0.0.1:" + port);
	}

	static double haversine(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * EARTH_RADIUS_METRES * Math.asin(Math.sqrt(a));
	}
}
