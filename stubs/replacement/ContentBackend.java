/*
 * Part of the replacement server (stands in for the app's own server, which can't be had): the other
 * calls on the own host (servers.md section 5): the pregnancy articles (FAQs, the article of a week,
 * the recent day articles), the email campaigns a user subscribes to, TTC enrolment, the TTC guide,
 * the TTC about video, the custom exercise requests, and the heartbeat of the social screen; and the
 * publishing of the operator's texts, its own and the social forum's (Forum).
 *
 * The texts are what an operator published; until then the lists are empty (the week and day articles
 * answer the literal {} the app reads as "none"). The operator publishes with a form post:
 *   POST /cms/<kind>  pregnancy_faq           title, body
 *                     pregnancy_week_article  week, title, body, medium_url (optional)
 *                     pregnancy_day_article   day, title, body, section, subtitle (optional)
 *                     ttc_guide               subject, body
 *                     ttc_about_video         about_video_url
 *                     email_campaign          title
 *                     and the forum's (Forum):
 *                     faq                     question, answer, language (optional, two letters; en)
 *                     health_challenge        title, description, days
 *                     community_guidelines, closed_posts_faq, question_faq, club_ttc_premium_faq,
 *                     club_ttc_premium_posts_faq                 body
 * A week or day article replaces the one of its week or day; a video or a forum text replaces the
 * earlier one. The forum's kinds are handed to the forum, whose reads answer them. TTC
 * enrolment turns on has_enabled_ttc in the ttc_info of the user (or of the device, for a device
 * without an account); the premium status stays unsubscribed, as no purchase of it is served.
 */
package replacement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ContentBackend {

    /** The day articles answered for until_day=N are those of days N-RECENT_DAYS+1 to N. */
    static final int RECENT_DAYS = 7;

    /** The fields each kind of text needs (the optional ones are kept when sent). */
    private static final Map<String, List<String>> KINDS = new LinkedHashMap<String, List<String>>();
    private static final Set<String> OPTIONAL = new LinkedHashSet<String>(Arrays.asList("medium_url", "section", "subtitle", "language"));
    /** The kinds the social forum keeps (Forum.publish). */
    private static final Set<String> FORUM_KINDS = new LinkedHashSet<String>(Arrays.asList("faq", "health_challenge",
            "community_guidelines", "closed_posts_faq", "question_faq", "club_ttc_premium_faq", "club_ttc_premium_posts_faq"));
    private static final Set<String> NUMBERS = new LinkedHashSet<String>(Arrays.asList("week", "day", "days"));
    /** Kinds of which one, the last published, is in force (per week or day for the articles). */
    private static final Map<String, String> REPLACED_BY = new LinkedHashMap<String, String>();

    static {
        KINDS.put("pregnancy_faq", Arrays.asList("title", "body"));
        KINDS.put("pregnancy_week_article", Arrays.asList("week", "title", "body", "medium_url"));
        KINDS.put("pregnancy_day_article", Arrays.asList("day", "title", "body", "section", "subtitle"));
        KINDS.put("ttc_guide", Arrays.asList("subject", "body"));
        KINDS.put("ttc_about_video", Arrays.asList("about_video_url"));
        KINDS.put("email_campaign", Arrays.asList("title"));
        KINDS.put("faq", Arrays.asList("question", "answer", "language"));
        KINDS.put("health_challenge", Arrays.asList("title", "description", "days"));
        for (String text : FORUM_KINDS) {
            KINDS.putIfAbsent(text, Arrays.asList("body"));
        }
        REPLACED_BY.put("pregnancy_week_article", "week");
        REPLACED_BY.put("pregnancy_day_article", "day");
        REPLACED_BY.put("ttc_about_video", "");
    }

    private final Store store;
    /** kind -> published items, oldest first. */
    private final Map<String, List<Map<String, Object>>> published = new LinkedHashMap<String, List<Map<String, Object>>>();
    /** user id -> campaign id -> subscribed; a campaign not in the map is subscribed. */
    private final Map<Integer, Map<Integer, Boolean>> subscriptions = new LinkedHashMap<Integer, Map<Integer, Boolean>>();
    /** The users and the devices (by device id) enrolled in TTC. */
    private final Set<Integer> ttcUsers = new LinkedHashSet<Integer>();
    private final Set<String> ttcDevices = new LinkedHashSet<String>();
    private final List<Map<String, Object>> exerciseRequests = new ArrayList<Map<String, Object>>();
    /** user id -> time of the last heartbeat. */
    private final Map<Integer, Long> lastSeen = new LinkedHashMap<Integer, Long>();

    public ContentBackend(Store store) {
        this.store = store;
        store.addUserJsonPart((user, json) -> {
            synchronized (store) {
                json.put("ttc_info", ttcInfo(ttcUsers.contains(user.id) || ttcDevices.contains(user.device.get("device_id"))));
            }
        });
    }

    public void register(Router router) {
        router.add("POST", "/cms/{kind}", this::publish);
        router.add("GET", "/api/v2/pregnancy_faqs.json", request -> Reply.json(200, wrapped("pregnancy_faq", "cms_article")));
        router.add("GET", "/api/v2/pregnancy_week_article.json", this::weekArticle);
        router.add("GET", "/api/v2/recent_pregnancy_day_articles.json", this::dayArticles);
        router.add("GET", "/api/v2/email_campaigns/preferences.json", this::campaigns);
        router.add("POST", "/api/v2/email_campaigns/{id}/subscribe", request -> subscribe(request, true));
        router.add("POST", "/api/v2/email_campaigns/{id}/unsubscribe", request -> subscribe(request, false));
        router.add("POST", "/api/v2/ttc/enroll.json", this::enrollTtc);
        router.add("GET", "/api/v2/ttc/guide.json", request -> Reply.json(200, wrapped("ttc_guide", "guide")));
        router.add("GET", "/api/v2/ttc/about_video_url.json", this::aboutVideo);
        router.add("POST", "/api/v2/custom_exercise_requests.json", this::requestExercise);
        router.add("POST", "/heartbeat", this::heartbeat);
    }

    private List<Map<String, Object>> items(String kind) {
        List<Map<String, Object>> items = published.get(kind);
        return items != null ? items : new ArrayList<Map<String, Object>>();
    }

    /** The items of the kind, each as {key: item}. */
    private List<Object> wrapped(String kind, String key) {
        List<Object> list = new ArrayList<Object>();
        for (Map<String, Object> item : items(kind)) {
            list.add(Json.obj(key, item));
        }
        return list;
    }

    private static int number(String value) {
        try {
            return value != null ? Integer.parseInt(value.trim()) : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // publishing

    private Reply publish(Request request) {
        String kind = request.pathParams.get("kind");
        if (!KINDS.containsKey(kind)) {
            return Reply.json(404, Json.obj("error", Json.obj("code", 404, "message", "No such kind: " + kind)));
        }
        Map<String, Object> item = Json.obj("id", store.nextId());
        for (String field : KINDS.get(kind)) {
            String value = request.param(field);
            if ((value == null || value.trim().length() == 0) && !OPTIONAL.contains(field)
                    || NUMBERS.contains(field) && number(value) < 0) {
                return Reply.json(422, Json.obj("error", Json.obj("code", 422, "message", "Missing or invalid " + field)));
            }
            if (value != null) {
                item.put(field, NUMBERS.contains(field) ? (Object) number(value) : value);
            }
        }
        item.put("created_at", Store.iso(System.currentTimeMillis()));
        if (FORUM_KINDS.contains(kind)) {
            Forum.of(store).publish(kind, item);
            return Reply.json(201, Json.obj(kind, item));
        }
        List<Map<String, Object>> items = published.computeIfAbsent(kind, k -> new ArrayList<Map<String, Object>>());
        String replacedBy = REPLACED_BY.get(kind);
        if (replacedBy != null) {
            items.removeIf(old -> replacedBy.length() == 0 || old.get(replacedBy).equals(item.get(replacedBy)));
        }
        items.add(item);
        return Reply.json(201, Json.obj(kind, item));
    }

    // pregnancy

    private Reply weekArticle(Request request) {
        int week = number(request.param("week"));
        for (Map<String, Object> article : items("pregnancy_week_article")) {
            if (article.get("week").equals(week)) {
                return Reply.json(200, Json.obj("cms_article", article));
            }
        }
        return Reply.json(200, Json.obj());
    }

    /** The articles of the last RECENT_DAYS days up to until_day, the latest first. */
    private Reply dayArticles(Request request) {
        int until = number(request.param("until_day"));
        List<Map<String, Object>> recent = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> article : items("pregnancy_day_article")) {
            int day = (Integer) article.get("day");
            if (day <= until && day > until - RECENT_DAYS) {
                recent.add(article);
            }
        }
        if (recent.isEmpty()) {
            return Reply.json(200, Json.obj());
        }
        recent.sort((a, b) -> (Integer) b.get("day") - (Integer) a.get("day"));
        List<Object> list = new ArrayList<Object>();
        for (Map<String, Object> article : recent) {
            list.add(Json.obj("cms_article", article));
        }
        return Reply.json(200, list);
    }

    // email campaigns

    private Map<String, Object> campaignJson(Store.User user, Map<String, Object> campaign) {
        Map<Integer, Boolean> choices = subscriptions.get(user.id);
        Boolean subscribed = choices != null ? choices.get((Integer) campaign.get("id")) : null;
        return Json.obj("id", campaign.get("id"), "title", campaign.get("title"), "subscribed", subscribed == null || subscribed);
    }

    private Reply campaigns(Request request) {
        Store.User user = request.requireUser();
        List<Object> list = new ArrayList<Object>();
        for (Map<String, Object> campaign : items("email_campaign")) {
            list.add(Json.obj("email_campaign", campaignJson(user, campaign)));
        }
        return Reply.json(200, list);
    }

    private Reply subscribe(Request request, boolean subscribed) {
        Store.User user = request.requireUser();
        int id = number(request.pathParams.get("id"));
        for (Map<String, Object> campaign : items("email_campaign")) {
            if (campaign.get("id").equals(id)) {
                subscriptions.computeIfAbsent(user.id, u -> new LinkedHashMap<Integer, Boolean>()).put(id, subscribed);
                return Reply.json(200, Json.obj("email_campaign", campaignJson(user, campaign)));
            }
        }
        return Reply.json(404, Json.obj("error", Json.obj("code", 404, "message", "No such campaign")));
    }

    // TTC

    private static Map<String, Object> ttcInfo(boolean enrolled) {
        return Json.obj("has_enabled_ttc", enrolled, "ttc_premium_status", 0, "ttc_premium_expires_at", "",
                "ttc_premium_transaction_identifier", "", "ttc_premium_purchase_token", "");
    }

    /** Enrols the logged-in user, or else the device the form names. */
    private Reply enrollTtc(Request request) {
        Store.User user = request.user();
        String deviceId = request.param("device_id");
        if (user != null) {
            ttcUsers.add(user.id);
        } else if (deviceId != null && deviceId.trim().length() > 0) {
            ttcDevices.add(deviceId.trim());
        } else {
            return Reply.json(422, Json.obj("error", Json.obj("code", 422, "message", "No account or device to enrol")));
        }
        return Reply.json(200, Json.obj("ttc_info", ttcInfo(true)));
    }

    private Reply aboutVideo(Request request) {
        List<Map<String, Object>> videos = items("ttc_about_video");
        if (videos.isEmpty()) {
            return Reply.json(404, Json.obj("error", Json.obj("code", 404, "message", "No video is published")));
        }
        return Reply.json(200, Json.obj("about_video_url", videos.get(0).get("about_video_url")));
    }

    // the rest

    private Reply requestExercise(Request request) {
        Store.User user = request.user();
        Map<String, String> fields = request.fields("custom_exercise_request");
        String name = fields.get("name");
        if (name == null || name.trim().length() == 0) {
            return Reply.json(422, Json.obj("error", Json.obj("code", 422, "message", "The exercise needs a name")));
        }
        Map<String, Object> exercise = Json.obj("id", store.nextId(), "name", name.trim(), "met", fields.get("met"),
                "met_note", fields.get("met_note"), "user_id", user != null ? user.id : null,
                "created_at", Store.iso(System.currentTimeMillis()));
        exerciseRequests.add(exercise);
        return Reply.json(201, Json.obj("custom_exercise_request", exercise));
    }

    private Reply heartbeat(Request request) {
        lastSeen.put(request.requireUser().id, System.currentTimeMillis());
        return Reply.json(200, Json.obj());
    }
}
