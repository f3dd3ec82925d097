/*
 * Part of the replacement server (stands in for the app's own server and for the Fitbit Web API, which
 * can't be had): the Fitbit link on the own host and the Fitbit API the import reads (servers.md
 * sections 5 and 9b).
 *
 * POST api/v2/fitbit/authorize answers the URL of a consent page; opening it (the browser does) links
 * the logged-in user's Fitbit data with the requested types and leads back to the app's deep link
 * ptracker://fitbit?status=1&enabled_types=... From then on the user JSON's fitbit_account_info hands
 * out {status: 1, access_token, enabled_types}; api/v2/fitbit/disable drops one type, disable/all the
 * link. The Fitbit API is served under <host>fitbit/ (where the app's FitbitWebServiceEngine reads it):
 * the time series of steps, distance and calories in (one value a day, "0" for days without data) and
 * the sleep and activity logs with their paging links, for the user whose Bearer token comes with the
 * request and only for the types that token was given.
 *
 * The data is what an operator, a test or a run stored for the user (a person's Fitbit records):
 *   POST /fitbit/logs  email=<account>&type=steps|distance|caloriesIn  &dateTime=yyyy-MM-dd&value=...
 *                      type=sleep       &dateOfSleep=&startTime=yyyy-MM-ddTHH:mm:ss.SSS&endTime=&minutesAsleep=
 *                      type=activities  &activityTypeId=&activityName=&startTime=&duration=<ms>&calories=
 * A time series value replaces the one of its day; a sleep or activity log is added with a new logId.
 */
package replacement;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class FitbitBackend {

    /** The types the app imports, as it names them; each one is a scope of the token. */
    static final List<String> TYPES = Arrays.asList("nutrition", "sleep", "exercise", "step");
    /** The most logs a page of a list gives. */
    static final int MAX_LIMIT = 100;

    /** The fields of each kind of record the operator stores, and the type (scope) that reads it. */
    private static final Map<String, List<String>> FIELDS = new LinkedHashMap<String, List<String>>();
    private static final Map<String, String> SCOPES = new LinkedHashMap<String, String>();
    private static final Set<String> NUMBERS = new LinkedHashSet<String>(Arrays.asList("logId", "minutesAsleep",
            "activityTypeId", "duration", "calories"));

    static {
        FIELDS.put("steps", Arrays.asList("dateTime", "value"));
        FIELDS.put("distance", Arrays.asList("dateTime", "value"));
        FIELDS.put("caloriesIn", Arrays.asList("dateTime", "value"));
        FIELDS.put("sleep", Arrays.asList("dateOfSleep", "startTime", "endTime", "minutesAsleep"));
        FIELDS.put("activities", Arrays.asList("activityTypeId", "activityName", "startTime", "duration", "calories"));
        SCOPES.put("steps", "step");
        SCOPES.put("distance", "step");
        SCOPES.put("caloriesIn", "nutrition");
        SCOPES.put("sleep", "sleep");
        SCOPES.put("activities", "exercise");
    }

    /** A user's linked Fitbit data. */
    static final class Link {
        final String accessToken = Store.randomHex(24);
        final Set<String> enabledTypes = new LinkedHashSet<String>();
    }

    /** An authorization the user asked for and has not yet given on the consent page. */
    static final class Pending {
        final int userId;
        final Set<String> types;

        Pending(int userId, Set<String> types) {
            this.userId = userId;
            this.types = types;
        }
    }

    private final Store store;
    private final Map<Integer, Link> links = new LinkedHashMap<Integer, Link>();
    private final Map<String, Pending> pending = new LinkedHashMap<String, Pending>();
    /** user id -> record kind -> records, each its fields as stored. */
    private final Map<Integer, Map<String, List<Map<String, String>>>> logs = new LinkedHashMap<Integer, Map<String, List<Map<String, String>>>>();

    public FitbitBackend(Store store) {
        this.store = store;
        store.addUserJsonPart(this::addAccountInfo);
    }

    public void register(Router router) {
        router.add("POST", "/api/v2/fitbit/authorize", this::authorize);
        router.add("GET", "/fitbit/oauth2/authorize", this::consent);
        router.add("POST", "/api/v2/fitbit/disable", this::disable);
        router.add("POST", "/api/v2/fitbit/disable/all", this::disableAll);
        router.add("POST", "/fitbit/logs", this::storeLog);
        router.add("GET", "/fitbit/1/user/-/foods/log/caloriesIn/date/{from}/{to}.json", request -> timeSeries(request, "caloriesIn", "foods-log-caloriesIn"));
        router.add("GET", "/fitbit/1/user/-/activities/{resource}/date/{from}/{to}.json", this::activityTimeSeries);
        router.add("GET", "/fitbit/1.2/user/-/sleep/list.json", request -> list(request, "sleep"));
        router.add("GET", "/fitbit/1/user/-/activities/list.json", request -> list(request, "activities"));
    }

    private void addAccountInfo(Store.User user, Map<String, Object> json) {
        synchronized (store) {
            Link link = links.get(user.id);
            json.put("fitbit_account_info", link == null ? Json.obj("status", 0)
                    : Json.obj("status", 1, "access_token", link.accessToken, "enabled_types", String.join(",", link.enabledTypes)));
        }
    }

    private static Set<String> types(String list) {
        Set<String> types = new LinkedHashSet<String>();
        for (String type : String.valueOf(list).split(",")) {
            if (TYPES.contains(type.trim())) {
                types.add(type.trim());
            }
        }
        return types;
    }

    // the link on the own host

    /** The consent page's URL for the requested types; without a login 401, which the app reads as "sign in". */
    private Reply authorize(Request request) {
        Store.User user = request.requireUser();
        Set<String> types = types(request.fields("fitbit").get("enabled_types"));
        if (types.isEmpty()) {
            return Reply.json(422, Json.obj("error", Json.obj("code", 422, "message", "No data type to import")));
        }
        String state = Store.randomHex(16);
        pending.put(state, new Pending(user.id, types));
        return Reply.json(200, Json.obj("url", request.baseUrl() + "fitbit/oauth2/authorize?state=" + state));
    }

    /** The consent: links the data and leads back to the app, with status 4 for an unknown or used request. */
    private Reply consent(Request request) {
        Pending asked = pending.remove(String.valueOf(request.param("state")));
        if (asked == null || store.user(asked.userId) == null) {
            return Reply.empty(302).header("Location", "ptracker://fitbit?status=4");
        }
        Link link = new Link();
        link.enabledTypes.addAll(asked.types);
        links.put(asked.userId, link);
        String enabled = String.join(",", link.enabledTypes);
        return Reply.empty(302).header("Location", "ptracker://fitbit?status=1&enabled_types=" + URLEncoder.encode(enabled, StandardCharsets.UTF_8));
    }

    private Reply disable(Request request) {
        Link link = links.get(request.requireUser().id);
        if (link == null) {
            return Reply.json(200, Json.obj("disable", false));
        }
        link.enabledTypes.removeAll(types(request.fields("fitbit").get("disabled_types")));
        return Reply.json(200, Json.obj("disable", true));
    }

    private Reply disableAll(Request request) {
        return Reply.json(200, Json.obj("disable", links.remove(request.requireUser().id) != null));
    }

    // the operator's records

    private Reply storeLog(Request request) {
        Store.User user = store.userByEmail(request.param("email"));
        String kind = request.param("type");
        if (user == null || !FIELDS.containsKey(kind)) {
            return Reply.json(404, Json.obj("error", Json.obj("code", 404, "message", "No such account or type")));
        }
        Map<String, String> record = new LinkedHashMap<String, String>();
        for (String field : FIELDS.get(kind)) {
            String value = request.param(field);
            if (value == null || value.trim().length() == 0 || (field.startsWith("date") || field.endsWith("Time")) && day(value) == null) {
                return Reply.json(422, Json.obj("error", Json.obj("code", 422, "message", "Missing or invalid " + field)));
            }
            record.put(field, value.trim());
        }
        List<Map<String, String>> records = logs.computeIfAbsent(user.id, id -> new LinkedHashMap<String, List<Map<String, String>>>())
                .computeIfAbsent(kind, k -> new ArrayList<Map<String, String>>());
        if (record.containsKey("value")) {
            records.removeIf(old -> old.get("dateTime").equals(record.get("dateTime")));
        } else {
            record.put("logId", String.valueOf(store.nextId()));
        }
        records.add(record);
        return Reply.json(201, Json.obj(kind, typed(record)));
    }

    /** The day a date or time ("yyyy-MM-dd...") starts with, or null. */
    private static LocalDate day(String text) {
        try {
            return text != null && text.length() >= 10 ? LocalDate.parse(text.substring(0, 10)) : null;
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static Map<String, Object> typed(Map<String, String> record) {
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, String> field : record.entrySet()) {
            Object value = field.getValue();
            if (NUMBERS.contains(field.getKey())) {
                try {
                    value = field.getValue().matches("-?\\d+") ? (Object) Long.valueOf(field.getValue()) : (Object) Double.valueOf(field.getValue());
                } catch (NumberFormatException e) {
                    value = field.getValue();
                }
            }
            json.put(field.getKey(), value);
        }
        return json;
    }

    private List<Map<String, String>> records(int userId, String kind) {
        Map<String, List<Map<String, String>>> kinds = logs.get(userId);
        List<Map<String, String>> records = kinds != null ? kinds.get(kind) : null;
        return records != null ? records : new ArrayList<Map<String, String>>();
    }

    // the Fitbit API

    private static Reply fitbitError(int status, String type, String message) {
        return Reply.json(status, Json.obj("errors", Arrays.asList(Json.obj("errorType", type, "message", message)), "success", false));
    }

    /** The user whose token comes in "Authorization: Bearer <token>", if it was given the kind's type. */
    private Store.User tokenUser(Request request, String kind) {
        String authorization = String.valueOf(request.header("Authorization"));
        for (Map.Entry<Integer, Link> entry : links.entrySet()) {
            if (authorization.equals("Bearer " + entry.getValue().accessToken)) {
                if (!entry.getValue().enabledTypes.contains(SCOPES.get(kind))) {
                    throw new Reply.Halt(fitbitError(403, "insufficient_scope", "The token was not given " + SCOPES.get(kind) + " data"));
                }
                Store.User user = store.user(entry.getKey());
                if (user != null) {
                    return user;
                }
            }
        }
        throw new Reply.Halt(fitbitError(401, "invalid_token", "Access token invalid: " + authorization));
    }

    private Reply activityTimeSeries(Request request) {
        String resource = request.pathParams.get("resource");
        // Only steps and distance are served, and any other resource gives 404 here; the Fitbit
        // Web API also serves others, such as calories, in this path.
        if (!resource.equals("steps") && !resource.equals("distance")) {
            return fitbitError(404, "not_found", "No such resource: " + resource);
        }
        return timeSeries(request, resource, "activities-" + resource);
    }

    /** One value a day from "from" to "to", both included. */
    private Reply timeSeries(Request request, String kind, String name) {
        Store.User user = tokenUser(request, kind);
        // Only a yyyy-MM-dd date passes here, so "today" gives 400 in this stub, while the Fitbit
        // Web API accepts "today" as a date in a time series path.
        LocalDate from = day(request.pathParams.get("from"));
        LocalDate to = day(request.pathParams.get("to"));
        if (from == null || to == null || to.isBefore(from)) {
            return fitbitError(400, "validation", "Invalid date range");
        }
        Map<String, String> values = new LinkedHashMap<String, String>();
        for (Map<String, String> record : records(user.id, kind)) {
            values.put(record.get("dateTime"), record.get("value"));
        }
        List<Object> series = new ArrayList<Object>();
        for (LocalDate date = from; !date.isAfter(to); date = date.plusDays(1)) {
            String value = values.get(date.toString());
            series.add(Json.obj("dateTime", date.toString(), "value", value != null ? value : "0"));
        }
        return Reply.json(200, Json.obj(name, series));
    }

    /** The logs from afterDate on, by start time, a page of limit from offset, with the links to the pages around it. */
    private Reply list(Request request, String kind) {
        Store.User user = tokenUser(request, kind);
        LocalDate after = day(request.param("afterDate"));
        int limit;
        int offset;
        try {
            limit = Integer.parseInt(String.valueOf(request.param("limit")));
            offset = request.param("offset") != null ? Integer.parseInt(request.param("offset")) : 0;
        } catch (NumberFormatException e) {
            return fitbitError(400, "validation", "limit and offset are numbers");
        }
        // Only afterDate with sort=asc passes, and any offset is paged. The Fitbit Web API also
        // takes beforeDate with sort=desc, and it accepts only offset 0.
        if (after == null || !"asc".equals(request.param("sort")) || limit < 1 || limit > MAX_LIMIT || offset < 0) {
            return fitbitError(400, "validation", "afterDate, sort=asc, limit up to " + MAX_LIMIT + " and offset are needed");
        }

        List<Map<String, String>> found = new ArrayList<Map<String, String>>();
        for (Map<String, String> record : records(user.id, kind)) {
            if (!day(record.containsKey("dateOfSleep") ? record.get("dateOfSleep") : record.get("startTime")).isBefore(after)) {
                found.add(record);
            }
        }
        found.sort(Comparator.comparing((Map<String, String> record) -> record.get("startTime")));
        List<Object> page = new ArrayList<Object>();
        for (int i = offset; i < found.size() && i < offset + limit; i++) {
            page.add(typed(found.get(i)));
        }

        String link = request.baseUrl() + request.path.substring(1) + "?afterDate=" + after + "&sort=asc&limit=" + limit + "&offset=";
        String next = offset + limit < found.size() ? link + (offset + limit) : "";
        String previous = offset > 0 ? link + Math.max(0, offset - limit) : "";
        return Reply.json(200, Json.obj(kind, page, "pagination", Json.obj("afterDate", after.toString(), "limit", limit,
                "next", next, "offset", offset, "previous", previous, "sort", "asc")));
    }
}
