/*
 * Part of the replacement server (stands in for the app's own server, which can't be had): the social
 * forum API the app's SocialWebServiceManager calls on its own host (servers.md section 3), over the
 * data of Forum. The replies have the shapes SocialHttpClient parses by request name: bare arrays for
 * the group, category, user and FAQ lists, {"post"|"answer"|"comment": ...} for single items, and an
 * object for the rest (handed to the app as add_data), paged as {next, next_date, <list>: [...]}; the
 * status codes are the ones each call accepts (201 for creating, voting, following a post or a chat,
 * reporting and marking, 200 for the others).
 *
 * The logged-in user is the one of the session cookie; reads of groups, posts and texts work without
 * one, everything else answers 401. Writing in a premium group takes an active patron subscription.
 *
 * At start it also publishes, as an operator would (S3Backend), the social service descriptors the
 * app reads from S3: <bucket>-social-service/service_desc_for_android_<lite|deluxe>.json with the
 * service version SERVICE_VERSION, and <bucket>-status/service_status.json saying the service is up.
 *
 * The one request of the operator's (the real server has an admin for it):
 *   GET /users/moderator?email=...        lets the account moderate (abuse reports, moderator pages)
 * The FAQs and texts read here (none until then) are published through ContentBackend's /cms/<kind>.
 */
package replacement;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Function;
import java.util.function.ToLongFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SocialBackend {

    /** Items on one page of a feed or list. */
    static final int PAGE_SIZE = 20;
    /** Items on one page of the related posts search. */
    static final int SEARCH_PAGE_SIZE = 10;
    /** The version of the social service the server runs, which the app compares with its own. */
    static final int SERVICE_VERSION = 7;
    /** "[Question_Link:12]" in a text links to another item (SocialFeed.getLinkStringFromFeed). */
    private static final Pattern LINK = Pattern.compile("\\[(\\w+_Link):(\\d+)\\]");
    private static final List<String> PARENT_TYPES = Arrays.asList("posts", "answers", "comments");

    private final Store store;
    private final Forum forum;

    public SocialBackend(Store store) {
        this.store = store;
        this.forum = Forum.of(store);
        store.addUserJsonPart((user, json) -> json.putAll(forum.counts(user.id)));
        for (String edition : new String[] {"lite", "deluxe"}) {
            publish(S3Backend.BUCKET + "-social-service", "service_desc_for_android_" + edition + ".json",
                    Json.obj("social_service_description", Json.obj("version", String.valueOf(SERVICE_VERSION))));
        }
        publish(S3Backend.BUCKET + "-status", "service_status.json", Json.obj("service_status", Json.obj("status", "0")));
    }

    private void publish(String bucket, String key, Object json) {
        S3Backend.putObject(store, bucket, key, Json.write(json).getBytes(StandardCharsets.UTF_8), "application/json");
    }

    public void register(Router router) {
        // feeds and users
        router.add("GET", "/users/my_feed.json", this::myFeed);
        router.add("GET", "/users/chat_feed.json", this::chatFeed);
        router.add("DELETE", "/users/remove_chat_feed.json", this::removeChatFeed);
        router.add("GET", "/users/notifications.json", this::notifications);
        router.add("GET", "/users/helpful_feed.json", this::helpfulFeed);
        router.add("GET", "/users/blocked_users.json", this::blockedUsers);
        router.add("GET", "/users/moderator", this::makeModerator);
        router.add("GET", "/users/{uid}/all_answers.json", this::userItems);
        router.add("GET", "/users/{uid}/following.json", r -> userList(Forum.of(forum.followedUsers, userParam(r).id)));
        router.add("GET", "/users/{uid}/followers.json", r -> userList(forum.followers(userParam(r).id)));
        router.add("GET", "/users/{uid}/profile.json", r -> Reply.json(200, Json.obj("user", userJson(userParam(r).id))));
        router.add("GET", "/users/{uid}/relationship.json", this::relationship);
        router.add("POST", "/users/{uid}/follow.json", r -> relate(r, forum.followedUsers, true));
        router.add("POST", "/users/{uid}/unfollow.json", r -> relate(r, forum.followedUsers, false));
        router.add("POST", "/users/{uid}/block.json", r -> relate(r, forum.blockedUsers, true));
        router.add("POST", "/users/{uid}/unblock.json", r -> relate(r, forum.blockedUsers, false));
        router.add("GET", "/api/v2/users/{uid}/conversations.json", this::userConversations);

        // groups and categories
        router.add("GET", "/api/v2/groups/mine.json", r -> groupList(r, Forum.of(forum.joinedGroups, r.requireUser().id)));
        router.add("GET", "/api/v2/groups/blocked.json", r -> groupList(r, Forum.of(forum.blockedGroups, r.requireUser().id)));
        router.add("GET", "/api/v2/groups/ttc_category_groups.json", this::ttcGroups);
        router.add("GET", "/api/v2/group_categories.json", r -> categoryList("1".equals(r.param("include_premium")), false));
        router.add("GET", "/api/v2/group_categories/premium.json", r -> categoryList(true, true));
        router.add("GET", "/api/v2/group_categories/{id}/groups.json", this::categoryGroups);
        router.add("POST", "/api/v2/groups/{id}/join.json", r -> groupRelation(r, forum.joinedGroups, true));
        router.add("POST", "/api/v2/groups/{id}/leave.json", r -> groupRelation(r, forum.joinedGroups, false));
        router.add("POST", "/api/v2/groups/{id}/block.json", r -> groupRelation(r, forum.blockedGroups, true));
        router.add("POST", "/api/v2/groups/{id}/unblock.json", r -> groupRelation(r, forum.blockedGroups, false));

        // posts, answers, comments
        router.add("GET", "/api/v2/groups/{gid}/posts.json", this::groupPosts);
        router.add("POST", "/api/v2/groups/{gid}/posts.json", this::addPost);
        router.add("PUT", "/api/v2/groups/{gid}/posts/{pid}.json", r -> edit(r, "post", r.pathParams.get("pid")));
        router.add("DELETE", "/api/v2/groups/{gid}/posts/{pid}.json", r -> delete(r, "post", r.pathParams.get("pid")));
        router.add("GET", "/api/v2/groups/{gid}/posts/related.json", this::related);
        router.add("GET", "/api/v2/posts/community_guidelines.json", r -> text("guideline", "community_guidelines"));
        router.add("GET", "/api/v2/posts/{id}.json", r -> single(r, "post"));
        router.add("GET", "/api/v2/answers/{id}.json", r -> single(r, "answer"));
        router.add("GET", "/api/v2/comments/{id}.json", r -> single(r, "comment"));
        router.add("GET", "/api/v2/posts/{id}/answers.json", this::answers);
        router.add("GET", "/api/v2/posts/{id}/comments.json", this::comments);
        router.add("POST", "/api/v2/posts/{id}/answers.json", r -> reply(r, "answer"));
        router.add("POST", "/api/v2/posts/{id}/comments.json", r -> reply(r, "comment"));
        router.add("PUT", "/api/v2/posts/{pid}/answers/{id}.json", r -> edit(r, "answer", r.pathParams.get("id")));
        router.add("DELETE", "/api/v2/posts/{pid}/answers/{id}.json", r -> delete(r, "answer", r.pathParams.get("id")));
        router.add("PUT", "/api/v2/posts/{pid}/comments/{id}.json", r -> edit(r, "comment", r.pathParams.get("id")));
        router.add("DELETE", "/api/v2/posts/{pid}/comments/{id}.json", r -> delete(r, "comment", r.pathParams.get("id")));
        router.add("POST", "/api/v2/posts/{id}/follow_post.json", r -> followPost(r, true));
        router.add("POST", "/api/v2/posts/{id}/unfollow_post.json", r -> followPost(r, false));
        router.add("GET", "/api/v2/posts/{id}/follow_status.json", r -> Reply.json(200, Json.obj("follow_status",
                Forum.of(forum.followedPosts, r.requireUser().id).contains(find(r, "post", r.pathParams.get("id")).id) ? 1 : 0)));
        router.add("POST", "/api/v2/answers/{id}/choose_as_best_answer.json", r -> bestAnswer(r, true));
        router.add("POST", "/api/v2/answers/{id}/remove_as_best_answer.json", r -> bestAnswer(r, false));

        // chats (conversations) of posts, answers and comments; votes, reports, marks
        router.add("GET", "/api/v2/{type}/{id}/conversations.json", this::conversations);
        router.add("POST", "/api/v2/{type}/{id}/conversations.json", this::addConversation);
        router.add("PUT", "/api/v2/{type}/{pid}/conversations/{id}.json", r -> edit(r, "conversation", r.pathParams.get("id")));
        router.add("DELETE", "/api/v2/{type}/{pid}/conversations/{id}.json", r -> delete(r, "conversation", r.pathParams.get("id")));
        router.add("POST", "/api/v2/{type}/{id}/follow.json", r -> joinChat(r, true, 201));
        router.add("POST", "/api/v2/{type}/{id}/join.json", r -> joinChat(r, true, 200));
        router.add("POST", "/api/v2/{type}/{id}/leave.json", r -> joinChat(r, false, 200));
        router.add("GET", "/api/v2/{type}/{id}/blocked_users.json", this::itemBlockedUsers);
        router.add("GET", "/api/v2/{type}/{id}/allowed_users.json", this::allowedUsers);
        router.add("POST", "/api/v2/{type}/{id}/abuse_reports.json", this::report);
        router.add("POST", "/api/v2/{type}/{id}/up_vote.json", r -> vote(r, 1));
        router.add("POST", "/api/v2/{type}/{id}/down_vote.json", r -> vote(r, -1));
        router.add("POST", "/api/v2/{type}/{id}/mark_answered.json", r -> mark(r, true));
        router.add("POST", "/api/v2/{type}/{id}/mark_unanswered.json", r -> mark(r, false));

        // texts
        router.add("GET", "/closed_posts_faq.json", r -> text("closed_posts_faq", "closed_posts_faq"));
        router.add("GET", "/api/v2/question_faq.json", r -> text("question_faq", "question_faq"));
        router.add("GET", "/api/v2/club_ttc_premium_faq.json", r -> text("club_ttc_premium_faq", "club_ttc_premium_faq"));
        router.add("GET", "/api/v2/club_ttc_premium_posts_faq.json", r -> text("club_ttc_premium_posts_faq", "club_ttc_premium_posts_faq"));
        router.add("GET", "/api/v2/faqs.json", this::faqs);
    }

    // replies and lookups

    static Reply error(int status, String message) {
        return Reply.json(status, Json.obj("error", Json.obj("code", status, "message", message)));
    }

    private static int viewer(Request request) {
        Store.User user = request.user();
        return user != null ? user.id : 0;
    }

    /** The item of the path's {type} ("posts", "answers", "comments", "conversations") and {id}. */
    private Forum.Item typed(Request request, List<String> types) {
        String type = request.pathParams.get("type");
        if (!types.contains(type)) {
            throw new Reply.Halt(error(404, "Not found"));
        }
        return find(request, type.substring(0, type.length() - 1), request.pathParams.get("id"));
    }

    /** The item the viewer may see, or a 404 reply. */
    Forum.Item find(Request request, String kind, String id) {
        Forum.Item item = forum.item(kind, id);
        if (item == null || !forum.visible(item, viewer(request))) {
            throw new Reply.Halt(error(404, "No such " + kind));
        }
        return item;
    }

    private Store.User userParam(Request request) {
        try {
            Store.User user = store.user(Integer.parseInt(request.pathParams.get("uid")));
            if (user != null) {
                return user;
            }
        } catch (NumberFormatException e) {
            // answered below
        }
        throw new Reply.Halt(error(404, "No such user"));
    }

    private Forum.Group groupParam(Request request, String name) {
        try {
            Forum.Group group = forum.group(Integer.parseInt(request.pathParams.get(name)));
            if (group != null) {
                return group;
            }
        } catch (NumberFormatException e) {
            // answered below
        }
        throw new Reply.Halt(error(404, "No such group"));
    }

    static boolean isModerator(Store.User user) {
        return user != null && Boolean.TRUE.equals(user.profile.get("can_moderate"));
    }

    static boolean isPatron(Store.User user) {
        return Integer.valueOf(1).equals(AccountBackend.patronInfo(user).get("patron_subscription_status"));
    }

    /** Writing in a premium group takes an active patron subscription. */
    private void checkCanWrite(Store.User user, int groupId) {
        Forum.Group group = forum.group(groupId);
        if (group != null && group.premium && !isPatron(user)) {
            throw new Reply.Halt(error(403, "This group is for patrons"));
        }
    }

    /** A text form field, which must not be blank. */
    private static String required(Request request, String name) {
        String value = request.param(name);
        if (value == null || value.trim().length() == 0) {
            throw new Reply.Halt(error(422, name + " can't be blank"));
        }
        return value.trim();
    }

    private static int intParam(Request request, String name, int otherwise) {
        try {
            return Integer.parseInt(request.param(name).trim());
        } catch (RuntimeException e) {
            return otherwise;
        }
    }

    // JSON of the forum's things, as the app's containers read them

    /** A time with milliseconds, the paging cursor next_date (given back as max_date). */
    static String isoMillis(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(millis);
    }

    /** max_date as sent back, with or without milliseconds; none (or unreadable) is the end of time. */
    static long maxDate(Request request) {
        String text = request.param("max_date");
        for (String pattern : new String[] {"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'"}) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return text != null ? format.parse(text.trim()).getTime() : Long.MAX_VALUE;
            } catch (ParseException e) {
                // try the next form
            }
        }
        return Long.MAX_VALUE;
    }

    private static final String[] PUBLIC_FIELDS = {"first_name", "last_name", "city", "state", "country", "biography",
        "gender", "moderator", "show_age", "profile_thumbnail_url", "profile_196_image_url", "profile_640_image_url",
        "twitter_username", "pinterest_username", "instagram_username", "tumblr_username", "blog_url"};

    /**
     * What others see of a user: the public profile fields (the age only when shown), the counts, and
     * the mean quality score of what she wrote.
     */
    Map<String, Object> userJson(int userId) {
        Map<String, Object> json = Json.obj("id", userId);
        Store.User user = store.user(userId);
        if (user != null) {
            for (String field : PUBLIC_FIELDS) {
                if (user.profile.get(field) != null) {
                    json.put(field, user.profile.get(field));
                }
            }
            if (Boolean.TRUE.equals(user.profile.get("show_age")) && user.profile.get("age") != null) {
                json.put("age", user.profile.get("age"));
            }
            json.putAll(forum.counts(userId));
            List<Forum.Item> written = forum.items(item -> item.userId == userId && !item.deleted);
            double score = 0;
            for (Forum.Item item : written) {
                score += item.qualityScore();
            }
            json.put("quality_score", written.isEmpty() ? 1.0 : score / written.size());
        }
        return json;
    }

    Map<String, Object> groupJson(Forum.Group group) {
        return Json.obj("id", group.id, "name", group.name, "group_category_id", group.categoryId, "premium", group.premium,
                "application_open", false, "post_settings", group.postSettings);
    }

    private static Map<String, Object> categoryJson(Forum.Category category) {
        return Json.obj("id", category.id, "name", category.name, "premium", category.premium);
    }

    /** The three sizes S3ImageUploader put under attachments/users/<uid>/images/<name>/, or {}. */
    private static Map<String, Object> mediaJson(Request request, Forum.Item item) {
        if (item.mediaName == null) {
            return Json.obj();
        }
        String base = request.baseUrl() + S3Backend.BUCKET + "/attachments/users/" + item.userId + "/images/" + item.mediaName + "/";
        return Json.obj("small_url", base + "small", "medium_url", base + "medium", "large_url", base + "large");
    }

    /** "Question_Link:12" to the linked item's text, for each link in the text. */
    Map<String, Object> linksJson(String text) {
        Map<String, Object> links = new LinkedHashMap<String, Object>();
        Matcher matcher = LINK.matcher(text);
        while (matcher.find()) {
            Forum.Item linked = forum.item(Integer.parseInt(matcher.group(2)));
            if (linked != null && !linked.deleted) {
                String linkedText = linked.text.length() > 60 ? linked.text.substring(0, 57) + "..." : linked.text;
                links.put(matcher.group(1) + ":" + matcher.group(2), linkedText);
            }
        }
        return links;
    }

    /** A post, answer, comment or conversation as SocialPost, SocialAnswer ... read it. */
    Map<String, Object> itemJson(Request request, Forum.Item item) {
        Forum.Item post = forum.item(item.postId);
        Forum.Group group = forum.group(item.groupId);
        Map<String, Object> json = Json.obj("id", item.id, "user_id", item.userId, "user", userJson(item.userId));
        if (item.kind.equals("post")) {
            json.put("group_id", item.groupId);
            json.put("title", item.text);
            json.put("post_type", item.type);
            json.put("best_answer_id", item.bestAnswerId);
            json.put("answers_count", forum.replies(item, "answer", viewer(request)).size());
            json.put("comments_count", forum.replies(item, "comment", viewer(request)).size());
        } else {
            json.put("post_id", item.postId);
            json.put("content", item.text);
        }
        if (item.kind.equals("answer")) {
            json.put("answer_type", item.type);
            json.put("chosen_best_answer", item.chosenBest);
            json.put("is_suggestion", false);
        }
        if (item.kind.equals("conversation")) {
            json.put("question_id", item.postId);
            json.put("answer_id", item.parentKind.equals("answers") ? item.parentId : null);
            json.put("comment_id", item.parentKind.equals("comments") ? item.parentId : null);
            json.put("locked_score", false);
            json.put("private_conversations_count", 0);
        } else {
            json.put("answered", item.answered);
        }
        json.put("created_at", Store.iso(item.created));
        json.put("updated_at", Store.iso(item.updated));
        json.put("ranked_at", Store.iso(item.created));
        json.put("votes_count", item.votes.size());
        json.put("helpful_votes_count", item.helpfulVotes());
        json.put("quality_score", item.qualityScore());
        json.put("bumped_down_alot", item.qualityScore() < 0);
        json.put("closed", post.closed);
        json.put("closed_reason", post.closedReason);
        json.put("deleted", item.deleted);
        json.put("premium", group != null && group.premium);
        json.put("openness", 0);
        json.put("abuse_reports_count", item.abuseReports);
        json.put("included_links", linksJson(item.text));
        json.put("media_item", mediaJson(request, item));
        return json;
    }

    /** The feed's content type of an item (SocialFeed): 1 question, 2 survey, 3 tip, 7 survey-style question, 0 answer ... */
    int contentType(Forum.Item item) {
        switch (item.kind) {
            case "post":
                return new int[] {1, 2, 3, 7}[Math.max(0, Math.min(3, item.type))];
            case "answer":
                return forum.item(item.postId).type == Forum.SURVEY_STYLE_QUESTION ? 8 : 0;
            case "comment":
                return 4;
            default:
                return 6;
        }
    }

    /** A flat feed item (SocialFeed): source_id is the post, target_id the item itself. */
    Map<String, Object> feedJson(Request request, Forum.Item item, Forum.Item latest) {
        Forum.Item post = forum.item(item.postId);
        Forum.Group group = forum.group(item.groupId);
        return Json.obj("content_type", contentType(item), "source_id", item.postId, "target_id", item.id,
                "from", userJson(latest.userId), "group", group != null ? groupJson(group) : null, "title", post.text,
                "message", latest.text, "created_at", Store.iso(item.created), "updated_at", Store.iso(latest.updated),
                "ranked_at", Store.iso(latest.created), "media_item", mediaJson(request, latest),
                "included_links", linksJson(latest.text), "age_group", 0, "quality_score", latest.qualityScore());
    }

    /**
     * One page of a list sorted newest first by the given time: the items older than max_date, as
     * {next, next_date, <key>: [...]}; next_date is the time of the page's last item.
     */
    static <T> Map<String, Object> page(Request request, List<T> items, ToLongFunction<T> time, String key, Function<T, Object> json) {
        long max = maxDate(request);
        List<Object> list = new ArrayList<Object>();
        long last = System.currentTimeMillis();
        boolean more = false;
        for (T item : items) {
            if (time.applyAsLong(item) >= max) {
                continue;
            }
            if (list.size() == PAGE_SIZE) {
                more = true;
                break;
            }
            list.add(json.apply(item));
            last = time.applyAsLong(item);
        }
        return Json.obj("next", more ? 1 : 0, "next_date", isoMillis(last), key, list);
    }

    // feeds

    private Reply myFeed(Request request) {
        int userId = request.requireUser().id;
        int maxType = intParam(request, "max_content_type", 9);
        List<Forum.Item> feed = new ArrayList<Forum.Item>();
        for (Forum.Item item : forum.feed(userId)) {
            if (contentType(item) <= maxType) {
                feed.add(item);
            }
        }
        return Reply.json(200, page(request, feed, item -> item.created, "feed_items", item -> feedJson(request, item, item)));
    }

    /** The joined chats, each shown with its latest conversation. */
    private Reply chatFeed(Request request) {
        int userId = request.requireUser().id;
        forum.lastSeen.put(userId + ":chats", System.currentTimeMillis());
        return Reply.json(200, page(request, forum.chats(userId), chat -> forum.lastConversation(chat, userId).created,
                "feed_items", chat -> feedJson(request, chat, forum.lastConversation(chat, userId))));
    }

    private Reply removeChatFeed(Request request) {
        int userId = request.requireUser().id;
        Forum.of(forum.joinedChats, userId).remove(intParam(request, "content_id", 0));
        return Reply.empty(200);
    }

    /** The conversations in joined chats that came since the user last read the chat, by chat. */
    private Reply notifications(Request request) {
        int userId = request.requireUser().id;
        Map<String, Object> unread = Json.obj("posts", Json.obj(), "answers", Json.obj(), "comments", Json.obj());
        for (int id : Forum.of(forum.joinedChats, userId)) {
            Forum.Item chat = forum.item(id);
            if (chat == null || !forum.visible(chat, userId)) {
                continue;
            }
            Long seen = forum.lastSeen.get(userId + ":" + id);
            int count = 0;
            for (Forum.Item conversation : forum.conversations(chat, userId)) {
                if (conversation.userId != userId && (seen == null || conversation.created > seen)) {
                    count++;
                }
            }
            if (count > 0) {
                @SuppressWarnings("unchecked")
                Map<String, Object> byKind = (Map<String, Object>) unread.get(chat.kind + "s");
                byKind.put(String.valueOf(id), count);
            }
        }
        return Reply.json(200, Json.obj("notifications", Json.obj("unread_conversations", unread)));
    }

    /** The posts, answers and comments found helpful, most helpful first, by category name. */
    private Reply helpfulFeed(Request request) {
        int viewerId = viewer(request);
        List<Forum.Item> helpful = forum.items(item -> !item.kind.equals("conversation") && item.helpfulVotes() > 0
                && forum.visible(item, viewerId));
        helpful.sort(Comparator.comparingInt((Forum.Item item) -> item.helpfulVotes()).reversed());
        Map<String, Object> byCategory = new LinkedHashMap<String, Object>();
        for (Forum.Item item : helpful) {
            Forum.Group group = forum.group(item.groupId);
            Forum.Category category = group != null ? forum.category(group.categoryId) : null;
            if (category != null) {
                @SuppressWarnings("unchecked")
                List<Object> list = (List<Object>) byCategory.computeIfAbsent(category.name, name -> new ArrayList<Object>());
                if (list.size() < PAGE_SIZE) {
                    list.add(feedJson(request, item, item));
                }
            }
        }
        return Reply.json(200, byCategory);
    }

    private Reply userItems(Request request) {
        int userId = userParam(request).id;
        int viewerId = viewer(request);
        List<Forum.Item> items = forum.items(item -> item.userId == userId && !item.kind.equals("conversation")
                && forum.visible(item, viewerId));
        return Reply.json(200, page(request, items, item -> item.created, "feed_items", item -> feedJson(request, item, item)));
    }

    private Reply userConversations(Request request) {
        int userId = userParam(request).id;
        int viewerId = viewer(request);
        List<Forum.Item> items = forum.items(item -> item.userId == userId && item.kind.equals("conversation")
                && forum.visible(item, viewerId));
        return Reply.json(200, page(request, items, item -> item.created, "conversations",
                item -> Json.obj("conversation", itemJson(request, item))));
    }

    // users

    private Reply userList(Iterable<Integer> userIds) {
        List<Object> users = new ArrayList<Object>();
        for (int id : userIds) {
            if (store.user(id) != null) {
                users.add(Json.obj("user", userJson(id)));
            }
        }
        return Reply.json(200, users);
    }

    private Reply blockedUsers(Request request) {
        return userList(Forum.of(forum.blockedUsers, request.requireUser().id));
    }

    private Reply relationship(Request request) {
        int userId = request.requireUser().id;
        int otherId = userParam(request).id;
        return Reply.json(200, Json.obj("following", Forum.of(forum.followedUsers, userId).contains(otherId),
                "blocking", Forum.of(forum.blockedUsers, userId).contains(otherId),
                "blocked", Forum.of(forum.blockedUsers, otherId).contains(userId)));
    }

    /** Follows, unfollows, blocks or unblocks a user; blocking also ends following both ways. */
    private Reply relate(Request request, Map<Integer, Set<Integer>> relation, boolean add) {
        Store.User user = request.requireUser();
        Store.User other = userParam(request);
        if (other.id == user.id) {
            return error(422, "That is you");
        }
        if (add && relation == forum.followedUsers && forum.blockedBetween(user.id, other.id)) {
            return error(403, "Blocked");
        }
        if (add) {
            Forum.of(relation, user.id).add(other.id);
        } else {
            Forum.of(relation, user.id).remove(other.id);
        }
        if (add && relation == forum.blockedUsers) {
            Forum.of(forum.followedUsers, user.id).remove(other.id);
            Forum.of(forum.followedUsers, other.id).remove(user.id);
        }
        return Reply.json(200, Json.obj("user", userJson(other.id)));
    }

    /** The operator's request that lets an account moderate. */
    private Reply makeModerator(Request request) {
        Store.User user = store.userByEmail(request.param("email"));
        if (user == null) {
            return Reply.text(404, "No account for this email\n");
        }
        user.profile.put("can_moderate", true);
        user.profile.put("moderator", 1);
        return Reply.text(200, "The account " + user.email + " can moderate\n");
    }

    // groups

    private boolean listed(Request request, Forum.Group group) {
        Object postTypes = group.postSettings.get("post_types_group");
        return !(postTypes instanceof Integer) || (Integer) postTypes <= intParam(request, "max_post_types_group", 9);
    }

    private Reply groupList(Request request, Iterable<Integer> groupIds) {
        List<Object> list = new ArrayList<Object>();
        for (int id : groupIds) {
            Forum.Group group = forum.group(id);
            if (group != null && listed(request, group)) {
                list.add(Json.obj("group", groupJson(group)));
            }
        }
        return Reply.json(200, list);
    }

    private Reply categoryGroups(Request request) {
        Forum.Category category = null;
        try {
            category = forum.category(Integer.parseInt(request.pathParams.get("id")));
        } catch (NumberFormatException e) {
            // answered below
        }
        if (category == null) {
            return error(404, "No such category");
        }
        List<Integer> ids = new ArrayList<Integer>();
        for (Forum.Group group : forum.groups) {
            if (group.categoryId == category.id) {
                ids.add(group.id);
            }
        }
        return groupList(request, ids);
    }

    private Reply categoryList(boolean withPremium, boolean onlyPremium) {
        List<Object> list = new ArrayList<Object>();
        for (Forum.Category category : forum.categories) {
            if ((withPremium || !category.premium) && (!onlyPremium || category.premium)) {
                list.add(Json.obj("group_category", categoryJson(category)));
            }
        }
        return Reply.json(200, list);
    }

    /** The groups of the TTC categories; the first one that is not premium is the default. */
    private Reply ttcGroups(Request request) {
        List<Object> list = new ArrayList<Object>();
        Forum.Group first = null;
        for (Forum.Group group : forum.groups) {
            Forum.Category category = forum.category(group.categoryId);
            if (category != null && category.ttc && listed(request, group)) {
                list.add(Json.obj("group", groupJson(group)));
                first = first == null && !group.premium ? group : first;
            }
        }
        if (first == null) {
            return error(404, "No TTC group");
        }
        return Reply.json(200, Json.obj("default_group", Json.obj("group", groupJson(first)), "groups", list));
    }

    private Reply groupRelation(Request request, Map<Integer, Set<Integer>> relation, boolean add) {
        Store.User user = request.requireUser();
        Forum.Group group = groupParam(request, "id");
        if (add) {
            Forum.of(relation, user.id).add(group.id);
        } else {
            Forum.of(relation, user.id).remove(group.id);
        }
        if (add && relation == forum.blockedGroups) {
            Forum.of(forum.joinedGroups, user.id).remove(group.id);
        }
        return Reply.json(200, Json.obj("group", groupJson(group)));
    }

    // posts, answers, comments

    private Reply groupPosts(Request request) {
        Forum.Group group = groupParam(request, "gid");
        int viewerId = viewer(request);
        List<Forum.Item> posts = forum.items(item -> item.kind.equals("post") && item.groupId == group.id
                && forum.visible(item, viewerId));
        return Reply.json(200, page(request, posts, item -> item.created, "posts", item -> Json.obj("post", itemJson(request, item))));
    }

    private Reply addPost(Request request) {
        Store.User user = request.requireUser();
        Forum.Group group = groupParam(request, "gid");
        checkCanWrite(user, group.id);
        String title = required(request, "post[title]");
        int type = intParam(request, "post[post_type]", Forum.QUESTION);
        if (type < Forum.QUESTION || type > Forum.SURVEY_STYLE_QUESTION) {
            return error(422, "Unknown post type");
        }
        Forum.Item post = forum.add("post", user, group.id, 0, null, 0, title, type, request.param("media_item[name]"));
        return Reply.json(201, Json.obj("post", itemJson(request, post)));
    }

    /** Answers a question or comments a tip. */
    private Reply reply(Request request, String kind) {
        Store.User user = request.requireUser();
        Forum.Item post = find(request, "post", request.pathParams.get("id"));
        checkCanWrite(user, post.groupId);
        String content = required(request, kind + "[content]");
        if (post.closed) {
            return error(422, "The post is closed");
        }
        int type = kind.equals("answer") && post.type == Forum.SURVEY_STYLE_QUESTION ? 1 : 0;
        Forum.Item item = forum.add(kind, user, post.groupId, post.id, null, 0, content, type, request.param("media_item[name]"));
        return Reply.json(201, Json.obj(kind, itemJson(request, item)));
    }

    private Reply single(Request request, String kind) {
        return Reply.json(200, Json.obj(kind, itemJson(request, find(request, kind, request.pathParams.get("id")))));
    }

    /** The answers, most helpful first, paged by helpful votes and date (max_helpful_votes_count, max_date). */
    private Reply answers(Request request) {
        Forum.Item post = find(request, "post", request.pathParams.get("id"));
        List<Forum.Item> answers = forum.replies(post, "answer", viewer(request));
        answers.sort(Comparator.comparingInt(Forum.Item::helpfulVotes).reversed()
                .thenComparing(Comparator.comparingLong((Forum.Item item) -> item.created).reversed()));
        long maxDate = maxDate(request);
        int maxHelpful = maxDate == Long.MAX_VALUE ? Integer.MAX_VALUE : intParam(request, "max_helpful_votes_count", Integer.MAX_VALUE);
        List<Object> list = new ArrayList<Object>();
        Forum.Item last = null;
        boolean more = false;
        for (Forum.Item answer : answers) {
            if (answer.helpfulVotes() > maxHelpful || (answer.helpfulVotes() == maxHelpful && answer.created >= maxDate)) {
                continue;
            }
            if (list.size() == PAGE_SIZE) {
                more = true;
                break;
            }
            list.add(Json.obj("answer", itemJson(request, answer)));
            last = answer;
        }
        return Reply.json(200, Json.obj("next", more ? 1 : 0,
                "next_date", isoMillis(last != null ? last.created : System.currentTimeMillis()),
                "next_helpful_votes_count", last != null ? last.helpfulVotes() : 0, "answers", list));
    }

    private Reply comments(Request request) {
        Forum.Item post = find(request, "post", request.pathParams.get("id"));
        return Reply.json(200, page(request, forum.replies(post, "comment", viewer(request)), item -> item.created, "comments",
                item -> Json.obj("comment", itemJson(request, item))));
    }

    /** The item's author or a moderator may change it. */
    private Forum.Item owned(Request request, String kind, String id) {
        Store.User user = request.requireUser();
        Forum.Item item = find(request, kind, id);
        if (item.userId != user.id && !isModerator(user)) {
            throw new Reply.Halt(error(403, "Not yours"));
        }
        return item;
    }

    private Reply edit(Request request, String kind, String id) {
        Forum.Item item = owned(request, kind, id);
        if (kind.equals("post")) {
            item.text = required(request, "post[title]");
            item.type = intParam(request, "post[post_type]", item.type);
        } else {
            item.text = required(request, kind + "[content]");
        }
        item.updated = forum.tick();
        return Reply.json(200, Json.obj(kind, itemJson(request, item)));
    }

    private Reply delete(Request request, String kind, String id) {
        owned(request, kind, id).deleted = true;
        return Reply.empty(200);
    }

    private Reply followPost(Request request, boolean follow) {
        Store.User user = request.requireUser();
        Forum.Item post = find(request, "post", request.pathParams.get("id"));
        if (follow) {
            Forum.of(forum.followedPosts, user.id).add(post.id);
        } else {
            Forum.of(forum.followedPosts, user.id).remove(post.id);
        }
        return Reply.empty(201);
    }

    /** The post's author chooses (or unchooses) the best answer. */
    private Reply bestAnswer(Request request, boolean choose) {
        Store.User user = request.requireUser();
        Forum.Item answer = find(request, "answer", request.pathParams.get("id"));
        Forum.Item post = forum.item(answer.postId);
        if (post.userId != user.id && !isModerator(user)) {
            return error(403, "Only the author of the post chooses its best answer");
        }
        Forum.Item previous = forum.item(post.bestAnswerId);
        if (choose && previous != null) {
            previous.chosenBest = false;
        }
        answer.chosenBest = choose;
        post.bestAnswerId = choose ? answer.id : 0;
        return Reply.json(201, Json.obj("answer", itemJson(request, answer)));
    }

    /** Related posts, answers and comments: those with the most words of the query first. */
    private Reply related(Request request) {
        Forum.Group group = groupParam(request, "gid");
        boolean allGroups = "1".equals(request.param("all_groups"));
        int maxPostType = intParam(request, "max_post_type", Forum.SURVEY_STYLE_QUESTION);
        int maxAnswerType = intParam(request, "max_answer_type", 1);
        int viewerId = viewer(request);
        List<String> words = new ArrayList<String>();
        for (String word : String.valueOf(request.param("query")).toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (word.length() > 1 && !words.contains(word)) {
                words.add(word);
            }
        }
        List<Forum.Item> found = forum.items(item -> !item.kind.equals("conversation") && forum.visible(item, viewerId)
                && (allGroups || item.groupId == group.id)
                && !(item.kind.equals("post") && item.type > maxPostType) && !(item.kind.equals("answer") && item.type > maxAnswerType)
                && matches(item.text, words) > 0);
        found.sort(Comparator.comparingInt((Forum.Item item) -> matches(item.text, words)).reversed());
        int page = Math.max(1, intParam(request, "page", 1));
        int from = Math.min(found.size(), (page - 1) * SEARCH_PAGE_SIZE);
        int to = Math.min(found.size(), from + SEARCH_PAGE_SIZE);
        List<Object> items = new ArrayList<Object>();
        Map<String, Object> highlights = new LinkedHashMap<String, Object>();
        for (Forum.Item item : found.subList(from, to)) {
            items.add(Json.obj(item.kind, itemJson(request, item)));
            highlights.put(String.valueOf(item.id), highlight(item.text, words));
        }
        return Reply.json(200, Json.obj("items", items, "total_results", found.size(),
                "next_page", to < found.size() ? page + 1 : 0, "highlights", highlights));
    }

    private static int matches(String text, List<String> words) {
        String lower = text.toLowerCase(Locale.ROOT);
        int count = 0;
        for (String word : words) {
            count += lower.contains(word) ? 1 : 0;
        }
        return count;
    }

    /** The text with each word of the query marked <em>...</em>, as the app's highlighting reads it. */
    private static String highlight(String text, List<String> words) {
        if (words.isEmpty()) {
            return text;
        }
        StringBuilder alternatives = new StringBuilder();
        for (String word : words) {
            alternatives.append(alternatives.length() > 0 ? "|" : "").append(Pattern.quote(word));
        }
        return Pattern.compile(alternatives.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(text).replaceAll("<em>$0</em>");
    }

    // chats, votes, reports, marks

    /** The chat of a post, answer or comment, oldest first; reading it marks it read. */
    private Reply conversations(Request request) {
        Forum.Item parent = typed(request, PARENT_TYPES);
        int viewerId = viewer(request);
        List<Forum.Item> conversations = forum.conversations(parent, viewerId);
        List<Object> list = new ArrayList<Object>();
        for (int i = conversations.size() - 1; i >= 0; i--) {
            list.add(Json.obj("conversation", itemJson(request, conversations.get(i))));
        }
        if (viewerId != 0) {
            forum.lastSeen.put(viewerId + ":" + parent.id, System.currentTimeMillis());
        }
        return Reply.json(200, Json.obj("next", 0, "next_date", isoMillis(System.currentTimeMillis()), "conversations", list));
    }

    /** A new chat message; its writer and the author of the item chatted about are in the chat. */
    private Reply addConversation(Request request) {
        Store.User user = request.requireUser();
        Forum.Item parent = typed(request, PARENT_TYPES);
        checkCanWrite(user, parent.groupId);
        String content = required(request, "conversation[content]");
        Forum.Item post = forum.item(parent.postId);
        if (post.closed) {
            return error(422, "The post is closed");
        }
        if (forum.blockedBetween(user.id, parent.userId)) {
            return error(403, "Blocked");
        }
        Forum.Item conversation = forum.add("conversation", user, parent.groupId, parent.postId, parent.kind + "s", parent.id,
                content, 0, request.param("media_item[name]"));
        Forum.of(forum.joinedChats, user.id).add(parent.id);
        Forum.of(forum.joinedChats, parent.userId).add(parent.id);
        // the chat screens open on this item listen on its public channel
        PusherBackend.trigger(store, "channel-" + parent.kind + "-" + parent.id, "conversation-create",
                Json.obj("conversation", itemJson(request, conversation)));
        return Reply.json(201, Json.obj("conversation", itemJson(request, conversation)));
    }

    private Reply joinChat(Request request, boolean join, int status) {
        Store.User user = request.requireUser();
        Forum.Item parent = typed(request, PARENT_TYPES);
        if (join) {
            Forum.of(forum.joinedChats, user.id).add(parent.id);
        } else {
            Forum.of(forum.joinedChats, user.id).remove(parent.id);
        }
        return Reply.empty(status);
    }

    /** The users kept out of the item's chat: those its author blocked and those who blocked its author. */
    private Reply itemBlockedUsers(Request request) {
        Forum.Item item = typed(request, PARENT_TYPES);
        List<String> ids = new ArrayList<String>();
        for (Map.Entry<Integer, Set<Integer>> entry : forum.blockedUsers.entrySet()) {
            if (entry.getKey() == item.userId) {
                for (int id : entry.getValue()) {
                    ids.add(String.valueOf(id));
                }
            } else if (entry.getValue().contains(item.userId)) {
                ids.add(String.valueOf(entry.getKey()));
            }
        }
        return Reply.json(200, Json.obj("blocked_users", ids));
    }

    /** The users taking part in an answer's or comment's chat: the post's author, the item's, the chat's writers. */
    private Reply allowedUsers(Request request) {
        Forum.Item item = typed(request, Arrays.asList("answers", "comments"));
        List<String> ids = new ArrayList<String>();
        ids.add(String.valueOf(forum.item(item.postId).userId));
        for (Forum.Item taking : forum.conversations(item, 0)) {
            ids.add(String.valueOf(taking.userId));
        }
        ids.add(String.valueOf(item.userId));
        return Reply.json(200, Json.obj("allowed_users", new ArrayList<String>(new LinkedHashSet<String>(ids))));
    }

    private Reply report(Request request) {
        Store.User user = request.requireUser();
        Forum.Item item = typed(request, Arrays.asList("posts", "answers", "comments", "conversations"));
        int abuseType = intParam(request, "abuse_report[abuse_type]", -1);
        if (abuseType < 0) {
            return error(422, "abuse_report[abuse_type] is missing");
        }
        for (Forum.Report report : forum.reports) {
            if (report.itemId == item.id && report.userId == user.id) {
                return Reply.empty(201);
            }
        }
        forum.reports.add(new Forum.Report(item.id, user.id, abuseType, request.param("abuse_report[message]"), forum.tick()));
        item.abuseReports++;
        return Reply.empty(201);
    }

    /** A helpful (1) or unhelpful (-1) vote; a user's second vote replaces her first. */
    private Reply vote(Request request, int vote) {
        Store.User user = request.requireUser();
        Forum.Item item = typed(request, Arrays.asList("posts", "answers", "comments", "conversations"));
        item.votes.put(user.id, vote);
        return Reply.json(201, Json.obj(item.kind, itemJson(request, item)));
    }

    /** The post's author (or a moderator) marks the post, or an answer or comment of it, answered. */
    private Reply mark(Request request, boolean answered) {
        Store.User user = request.requireUser();
        Forum.Item item = typed(request, PARENT_TYPES);
        if (forum.item(item.postId).userId != user.id && item.userId != user.id && !isModerator(user)) {
            return error(403, "Only the author marks it answered");
        }
        item.answered = answered;
        Map<String, Object> json = Json.obj(item.kind, itemJson(request, item));
        // The app reads mark_unanswered through its default branch, which wants a "response" object
        return Reply.json(201, answered ? json : Json.obj("response", json));
    }

    // texts

    /** The text the operator published, or an object with no body (read as "") when none was. */
    private Reply text(String key, String name) {
        String body = forum.texts.get(name);
        return Reply.json(200, Json.obj(key, body != null ? Json.obj("body", body) : Json.obj()));
    }

    /** The FAQs in the language asked for, or in English when there are none in it (none published: []). */
    private Reply faqs(Request request) {
        String language = String.valueOf(request.param("language")).toLowerCase(Locale.ROOT);
        List<String[]> faqs = forum.faqs.get(language.length() >= 2 ? language.substring(0, 2) : language);
        List<Object> list = new ArrayList<Object>();
        for (String[] faq : faqs != null ? faqs : forum.faqs.getOrDefault("en", new ArrayList<String[]>())) {
            list.add(Json.obj("faq", Json.obj("question", faq[0], "answer", faq[1])));
        }
        return Reply.json(200, list);
    }
}
