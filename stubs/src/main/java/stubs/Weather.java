/*
 * Stands in for the weather service PressureTask asks for the sea-level pressure:
 *   GET https://fcc-weather-api.glitch.me/api/current?lat=<lat>&lon=<lon>
 *   -> {"coord":{"lat","lon"}, "main":{"pressure"}, "name"}
 * The pressure is that of the station nearest to the coordinates asked, from data/weather-stations.json.
 */
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

class Weather implements StandIns.StandIn {

    static final String HOST = "fcc-weather-api.glitch.me";

    @Override
    public String name() {
        return "weather";
    }

    @Override
    public boolean serves(String host) {
        return HOST.equals(host);
    }

    @Override
    public void handle(HttpExchange ex, String host) throws IOException {
        Map<String, String> q = StandIns.query(ex);
        if (!ex.getRequestMethod().equals("GET") || !ex.getRequestURI().getPath().equals("/api/current")) {
            StandIns.record(name(), ex, host, 404, null);
            StandIns.reply(ex, 404, "text/plain", "Not found");
            return;
        }
        double lat;
        double lon;
        try {
            lat = Double.parseDouble(q.get("lat"));
            lon = Double.parseDouble(q.get("lon"));
        } catch (NullPointerException | NumberFormatException e) {
            StandIns.record(name(), ex, host, 400, null);
            StandIns.replyJson(ex, 400, StandIns.JSON.createObjectNode().put("error", "Please specify lat and lon"));
            return;
        }
        JsonNode nearest = null;
        double best = Double.MAX_VALUE;
        for (JsonNode station : StandIns.data("weather-stations.json").path("stations")) {
            double dLat = Math.toRadians(station.path("lat").asDouble() - lat);
            double dLon = Math.toRadians(station.path("lon").asDouble() - lon) * Math.cos(Math.toRadians(lat));
            double distance = dLat * dLat + dLon * dLon;
            if (distance < best) {
                best = distance;
                nearest = station;
            }
        }
        if (nearest == null) {
            StandIns.record(name(), ex, host, 404, "no stations in data/weather-stations.json");
            StandIns.replyJson(ex, 404, StandIns.JSON.createObjectNode().put("error", "no station"));
            return;
        }
        // The answer holds only coord, main.pressure and name, with the pressure taken from the
        // nearest station in data/weather-stations.json; the real service answers with live
        // readings and more fields, such as main.temp.
        ObjectNode answer = StandIns.JSON.createObjectNode();
        answer.putObject("coord").put("lon", lon).put("lat", lat);
        answer.putObject("main").put("pressure", nearest.path("pressure").asDouble());
        answer.put("name", nearest.path("name").asText());
        StandIns.record(name(), ex, host, 200, "station " + nearest.path("name").asText());
        StandIns.replyJson(ex, 200, answer);
    }
}
