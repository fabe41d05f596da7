// Stand-in for the Google Calendar server (Calendar API v3): the service cannot be had here. A small
// HTTP server on 127.0.0.1 at a free port, serving GET calendar/v3/calendars/primary/events from
// the events a run gives it, for the diary import's real Calendar client.
package standin.calendar;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.EventDateTime;
import com.google.api.services.calendar.model.Events;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * The primary calendar of the signed-in user, holding the events given with addEvent. A list
 * request needs a bearer token and honours timeMin (exclusive bound of an event's end), timeMax
 * (exclusive bound of its start), singleEvents (recurring events expanded into their instances),
 * orderBy (startTime, which needs singleEvents, or updated) and maxResults (default 250, at most
 * 2500). All-day dates are days of the calendar's time zone, this machine's. Recurrence: one
 * RRULE with FREQ (DAILY, WEEKLY, MONTHLY or YEARLY), INTERVAL, COUNT and UNTIL.
 */
public final class CalendarServer implements Closeable {

    private static final String PATH = "/calendar/v3/calendars/";
    private static final int MAX_INSTANCES = 1000;

    private final HttpServer server;
    private final TimeZone zone = TimeZone.getDefault();
    private final List<Event> events = new ArrayList<>();

    private CalendarServer(HttpServer server) {
        this.server = server;
    }

    /** Starts a server on 127.0.0.1 at a free port. */
    public static CalendarServer start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        CalendarServer calendar = new CalendarServer(http);
        http.createContext(PATH, calendar::handle);
        http.start();
        return calendar;
    }

    /** The root URL of the API, to be given to the client in place of Calendar.DEFAULT_ROOT_URL. */
    public String getRootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Adds an event (id, start and end set) to the primary calendar. */
    public synchronized void addEvent(Event event) {
        events.add(event);
    }

    /** Adds the events of a Calendar v3 events list in JSON ({"items": [...]}), such as a run's data file. */
    public void addEvents(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            for (Event event : JacksonFactory.getDefaultInstance().fromInputStream(in, StandardCharsets.UTF_8, Events.class).getItems()) {
                addEvent(event);
            }
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String resource = exchange.getRequestURI().getPath().substring(PATH.length());
            if (!"GET".equals(exchange.getRequestMethod())) {
                sendError(exchange, 405, "Method not allowed");
            } else if (!"primary/events".equals(resource)) {
                sendError(exchange, 404, "Not Found");
            } else if (!String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).startsWith("Bearer ")) {
                sendError(exchange, 401, "Login Required");
            } else {
                list(exchange, query(exchange.getRequestURI().getRawQuery()));
            }
        } catch (RuntimeException e) {
            sendError(exchange, 400, "Bad Request: " + e.getMessage());
        } finally {
            exchange.close();
        }
    }

    private void list(HttpExchange exchange, Map<String, String> query) throws IOException {
        Long timeMin = query.containsKey("timeMin") ? DateTime.parseRfc3339(query.get("timeMin")).getValue() : null;
        Long timeMax = query.containsKey("timeMax") ? DateTime.parseRfc3339(query.get("timeMax")).getValue() : null;
        boolean singleEvents = Boolean.parseBoolean(query.get("singleEvents"));
        String orderBy = query.get("orderBy");
        int maxResults = Math.min(Integer.parseInt(query.getOrDefault("maxResults", "250")), 2500);
        if ("startTime".equals(orderBy) && !singleEvents) {
            sendError(exchange, 400, "The requested ordering is not available for the particular query.");
            return;
        }
        List<Event> found = new ArrayList<>();
        for (Event event : snapshot()) {
            List<Event> instances = instances(event, timeMax);
            if (singleEvents) {
                for (Event instance : instances) {
                    if (inRange(instance, timeMin, timeMax)) {
                        found.add(instance);
                    }
                }
            } else if (instances.stream().anyMatch(instance -> inRange(instance, timeMin, timeMax))) {
                found.add(event);
            }
        }
        if ("startTime".equals(orderBy)) {
            found.sort(Comparator.comparingLong(event -> instant(event.getStart())));
        } else if ("updated".equals(orderBy)) {
            found.sort(Comparator.comparingLong(event -> event.getUpdated() == null ? 0 : event.getUpdated().getValue()));
        } else if (orderBy != null) {
            sendError(exchange, 400, "Invalid value for orderBy: " + orderBy);
            return;
        }
        Events result = new Events().setKind("calendar#events").setSummary("primary").setTimeZone(zone.getID())
                .setItems(found.subList(0, Math.min(maxResults, found.size())));
        send(exchange, 200, result);
    }

    private synchronized List<Event> snapshot() {
        return new ArrayList<>(events);
    }

    private boolean inRange(Event event, Long timeMin, Long timeMax) {
        return (timeMin == null || instant(event.getEnd()) > timeMin)
                && (timeMax == null || instant(event.getStart()) < timeMax);
    }

    /**
     * The event itself, or, for a recurring one, its instances up to COUNT, UNTIL or timeMax, each
     * with its own id (the event's id and its start) and recurringEventId.
     */
    private List<Event> instances(Event event, Long timeMax) {
        if (event.getRecurrence() == null || event.getRecurrence().isEmpty()) {
            return Collections.singletonList(event);
        }
        Map<String, String> rule = new HashMap<>();
        for (String part : event.getRecurrence().get(0).replaceFirst("^RRULE:", "").split(";")) {
            rule.put(part.split("=")[0], part.split("=")[1]);
        }
        int field = fieldOf(rule.get("FREQ"));
        int interval = Integer.parseInt(rule.getOrDefault("INTERVAL", "1"));
        int count = Integer.parseInt(rule.getOrDefault("COUNT", String.valueOf(MAX_INSTANCES)));
        long until = rule.containsKey("UNTIL") ? parseUntil(rule.get("UNTIL")) : Long.MAX_VALUE;
        long start = instant(event.getStart());
        long length = instant(event.getEnd()) - start;
        boolean allDay = event.getStart().getDateTime() == null;
        List<Event> instances = new ArrayList<>();
        Calendar at = Calendar.getInstance(zone);
        at.setTimeInMillis(start);
        for (int i = 0; i < Math.min(count, MAX_INSTANCES); i++) {
            long from = at.getTimeInMillis();
            if (from > until || (timeMax != null && from >= timeMax)) {
                break;
            }
            Event instance = event.clone().setRecurrence(null).setRecurringEventId(event.getId())
                    .setStart(at(from, allDay)).setEnd(at(from + length, allDay)).setOriginalStartTime(at(from, allDay));
            instances.add(instance.setId(event.getId() + "_" + basic(from, allDay)));
            at.setTimeInMillis(start);
            at.add(field, interval * (i + 1));
        }
        return instances;
    }

    private static int fieldOf(String freq) {
        switch (freq) {
            case "DAILY": return Calendar.DAY_OF_YEAR;
            case "WEEKLY": return Calendar.WEEK_OF_YEAR;
            case "MONTHLY": return Calendar.MONTH;
            case "YEARLY": return Calendar.YEAR;
            default: throw new IllegalArgumentException("unsupported recurrence frequency " + freq);
        }
    }

    private long parseUntil(String until) {
        String rfc = until.substring(0, 4) + "-" + until.substring(4, 6) + "-" + until.substring(6, 8)
                + (until.length() > 8 ? "T" + until.substring(9, 11) + ":" + until.substring(11, 13) + ":"
                + until.substring(13, 15) + "Z" : "");
        DateTime dateTime = DateTime.parseRfc3339(rfc);
        return dateTime.isDateOnly() ? startOfDay(dateTime) : dateTime.getValue();
    }

    /** The instant an event's start or end stands for: an all-day date starts at its midnight here. */
    private long instant(EventDateTime time) {
        return time.getDateTime() != null ? time.getDateTime().getValue() : startOfDay(time.getDate());
    }

    private long startOfDay(DateTime date) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis(date.getValue());
        Calendar local = Calendar.getInstance(zone);
        local.clear();
        local.set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH));
        return local.getTimeInMillis();
    }

    private EventDateTime at(long millis, boolean allDay) {
        if (!allDay) {
            return new EventDateTime().setDateTime(new DateTime(new java.util.Date(millis), zone));
        }
        Calendar local = Calendar.getInstance(zone);
        local.setTimeInMillis(millis);
        return new EventDateTime().setDate(new DateTime(String.format("%04d-%02d-%02d",
                local.get(Calendar.YEAR), local.get(Calendar.MONTH) + 1, local.get(Calendar.DAY_OF_MONTH))));
    }

    private String basic(long millis, boolean allDay) {
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat(allDay ? "yyyyMMdd" : "yyyyMMdd'T'HHmmss'Z'");
        format.setTimeZone(allDay ? zone : TimeZone.getTimeZone("UTC"));
        return format.format(new java.util.Date(millis));
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8");
                query.put(name, equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static void sendError(HttpExchange exchange, int code, String message) throws IOException {
        GenericJson error = new GenericJson();
        error.set("code", code);
        error.set("message", message);
        GenericJson body = new GenericJson();
        body.set("error", error);
        send(exchange, code, body);
    }

    private static void send(HttpExchange exchange, int code, GenericJson body) throws IOException {
        byte[] bytes = JacksonFactory.getDefaultInstance().toString(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
