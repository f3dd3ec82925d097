/*
 * Part of the replacement server (stands in for the app's own web site, which can't be had): the web
 * pages of the web host <base>web (CommonUtils.getWebSocialUrlHost(), servers.md section 6) that the
 * app's Turbolinks and WebView screens open. Plain HTML pages built from the social forum's data
 * (Forum) and the accounts, with the links the app's WebViewClients act on: pages of the web host,
 * and ptracker:// links (sign_up, login_in, login_in_or_sign_up, resend_activation,
 * login_with_different_account, logout, hide_*_onboarding, invite_friends, join_patron,
 * open_push_settings, switch_to_moderator_account, switch_to_user_account).
 *
 * The pages know the user by the session cookie that authenticate.php sets when the app posts the
 * account's token to it (the WebView keeps its cookies apart from the app's). Pages about the user
 * (following, chats, abuse_report ...) answer 401 without one, unless the app says the account is
 * logged out (logged_out=1) or not activated (inactive=1): then they show the way in.
 *
 * The patron pages (join_patron_*.php, patron_member*.php) and the blog are the ones the defaults of
 * res/xml/remote_config_defaults.xml name; a patron member page shows the perks only to an account
 * whose recorded subscription (AccountBackend) is active, whatever the query says.
 */
package replacement;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WebPagesBackend {

    private static final Pattern LINK = Pattern.compile("\\[(\\w+)_Link:(\\d+)\\]");
    private static final int PAGE_SIZE = SocialBackend.PAGE_SIZE;

    private final Store store;
    private final Forum forum;

    public WebPagesBackend(Store store) {
        this.store = store;
        this.forum = Forum.of(store);
    }

    public void register(Router router) {
        // GET serves HEAD too: the app pings the host with a HEAD before the consent form
        router.add("GET", "/web", this::page);
        router.add("GET", "/web/", this::page);
        router.add("GET", "/web/{page}.php", this::page);
        router.add("POST", "/web/{page}.php", this::page);
    }

    private Reply page(Request request) {
        String name = request.pathParams.containsKey("page") ? request.pathParams.get("page") : "index";
        switch (name) {
            case "index":
                return index(request);
            case "menu":
                return menu(request);
            case "following":
                return following(request);
            case "group_menu":
                return groupMenu(request);
            case "group":
                return group(request);
            case "chats":
                return chats(request);
            case "more_menu":
                return moreMenu(request);
            case "settings":
                return settings(request);
            case "community-guidelines":
                return html(200, "Community guidelines", "<p>" + esc(forum.texts.get("community_guidelines")) + "</p>");
            case "post":
            case "answer":
            case "comment":
                return item(request, name);
            case "profile":
                return profile(request);
            case "abuse_report":
                return abuseReports(request);
            case "authenticate":
                return authenticate(request);
            case "switch_account":
                return switchAccount(request);
            case "login":
                return login(request);
            case "open_page":
                return openPage(request);
            case "show_invite_friends":
                return showInviteFriends(request);
            case "invite_friends":
                return inviteFriends(request);
            case "health_home":
                return healthHome(request);
            case "challenge":
                return challenge(request);
            case "consent":
                return consent(request);
            case "ptsocial_stats":
                return socialStats(request);
            case "blog":
                return blog(request);
            default:
                if (name.startsWith("join_patron")) {
                    return joinPatron(request, name);
                }
                if (name.startsWith("patron_member")) {
                    return patronMember(request);
                }
                return html(404, "Not found", "<p>There is no such page.</p>");
        }
    }

    // HTML

    static String esc(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String enc(String text) {
        try {
            return URLEncoder.encode(text != null ? text : "", "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String a(String href, String text) {
        return "<a href=\"" + esc(href) + "\">" + esc(text) + "</a>";
    }

    private static Reply html(int status, String title, String body) {
        return html(status, title, body, true);
    }

    private static Reply html(int status, String title, String body, boolean heading) {
        String page = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<title>" + esc(title) + "</title><style>body{font-family:sans-serif;margin:0;padding:8px;color:#333}"
                + "h1{font-size:1.2em}li{margin:6px 0}.box{border:1px solid #ccc;border-radius:6px;padding:8px;margin:8px 0}"
                + ".meta{color:#888;font-size:.85em}nav a{margin-right:12px}nav a.highlight{font-weight:bold}</style></head>\n"
                + "<body>" + (heading ? "<h1>" + esc(title) + "</h1>\n" : "") + body + "\n</body></html>\n";
        return Reply.bytes(status, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply redirect(String location) {
        return Reply.empty(302).header("Location", location);
    }

    /** The web host as the client reached it, without a trailing "/". */
    private static String web(Request request) {
        return request.baseUrl() + "web";
    }

    private String name(int userId) {
        Store.User user = store.user(userId);
        if (user == null) {
            return "Former member";
        }
        String first = user.profile.get("first_name") != null ? String.valueOf(user.profile.get("first_name")) : "";
        String last = user.profile.get("last_name") != null ? String.valueOf(user.profile.get("last_name")) : "";
        String name = (first + " " + last).trim();
        return name.length() > 0 ? name : "Member " + userId;
    }

    private String userLink(Request request, int userId) {
        return a(web(request) + "/profile.php?user_id=" + userId, name(userId));
    }

    /** The page of a post, or of an answer or comment of it. */
    private String itemUrl(Request request, Forum.Item item) {
        if (item.kind.equals("answer") || item.kind.equals("comment")) {
            return web(request) + "/" + item.kind + ".php?post_id=" + item.postId + "&" + item.kind + "_id=" + item.id;
        }
        return web(request) + "/post.php?post_id=" + item.postId;
    }

    /** A text with its "[Question_Link:12]" links shown as the linked item's text, a link to its page or not. */
    private String richText(Request request, String text, boolean anchors) {
        Matcher matcher = LINK.matcher(text);
        StringBuilder out = new StringBuilder();
        int last = 0;
        while (matcher.find()) {
            out.append(esc(text.substring(last, matcher.start())));
            Forum.Item linked = forum.item(Integer.parseInt(matcher.group(2)));
            if (linked == null || linked.deleted) {
                out.append(esc(matcher.group()));
            } else {
                out.append(anchors ? a(itemUrl(request, linked), linked.text) : esc(linked.text));
            }
            last = matcher.end();
        }
        return out.append(esc(text.substring(last))).toString();
    }

    private String itemHtml(Request request, Forum.Item item, boolean withLink) {
        Forum.Group group = forum.group(item.groupId);
        // A line that is a link itself shows the titles of the items its text links to
        String text = richText(request, item.text, !withLink);
        return "<li>" + (withLink ? "<a href=\"" + esc(itemUrl(request, item)) + "\">" + text + "</a>" : text)
                + "<div class=\"meta\">" + userLink(request, item.userId) + (group != null ? " in " + esc(group.name) : "")
                + " &middot; " + Store.iso(item.created) + " &middot; " + item.helpfulVotes() + " of " + item.votes.size()
                + " found this helpful" + (item.answered ? " &middot; answered" : "") + "</div></li>\n";
    }

    private String list(Request request, List<Forum.Item> items, String empty) {
        if (items.isEmpty()) {
            return "<p>" + esc(empty) + "</p>";
        }
        StringBuilder out = new StringBuilder("<ul>\n");
        for (Forum.Item item : items) {
            out.append(itemHtml(request, item, true));
        }
        return out.append("</ul>").toString();
    }

    /** The items older than max_date, a page of them, and a link to the next page when there is one. */
    private String pagedList(Request request, List<Forum.Item> items, String page, String empty) {
        long max = SocialBackend.maxDate(request);
        List<Forum.Item> shown = new ArrayList<Forum.Item>();
        boolean more = false;
        for (Forum.Item item : items) {
            if (item.created < max) {
                if (shown.size() == PAGE_SIZE) {
                    more = true;
                    break;
                }
                shown.add(item);
            }
        }
        String next = more ? "<p>" + a(web(request) + "/" + page + "?max_date=" + enc(SocialBackend.isoMillis(shown.get(shown.size() - 1).created)), "Older") + "</p>" : "";
        return list(request, shown, empty) + next;
    }

    private static boolean flag(Request request, String name) {
        return "1".equals(request.param(name));
    }

    /**
     * The way in for a logged-out or inactive account (the app's flags), or else the logged-in user,
     * or a 401 that makes the app authenticate again.
     */
    private Store.User userOrWayIn(Request request) {
        if (flag(request, "logged_out")) {
            throw new Reply.Halt(html(200, "Community", "<p>Join the community to ask questions, share tips and chat.</p><p>"
                    + a("ptracker://login_in_or_sign_up", "Log in or sign up") + "</p><p>" + a("ptracker://sign_up", "Sign up")
                    + " &middot; " + a("ptracker://login_in", "Log in") + "</p>"));
        }
        if (flag(request, "inactive")) {
            throw new Reply.Halt(html(200, "Activate your account", "<p>Open the link we mailed you to activate your account.</p><p>"
                    + a("ptracker://resend_activation", "Send the activation mail again") + "</p><p>"
                    + a("ptracker://login_with_different_account", "Use another account") + "</p>"));
        }
        Store.User user = request.user();
        if (user == null) {
            throw new Reply.Halt(html(401, "Please log in", "<p>" + a("ptracker://login_in", "Log in") + "</p>"));
        }
        return user;
    }

    private static String onboarding(Request request, String text, String hideLink) {
        return flag(request, "show_onboarding") ? "<div class=\"box\"><p>" + esc(text) + "</p><p>" + a(hideLink, "Got it") + "</p></div>\n" : "";
    }

    // the social pages

    private Reply index(Request request) {
        int viewerId = request.user() != null ? request.user().id : 0;
        String body = "<nav>" + a(web(request) + "/following.php", "Following") + a(web(request) + "/group_menu.php", "Groups")
                + a(web(request) + "/chats.php", "Chats") + "</nav>\n<h2>New posts</h2>\n"
                + pagedList(request, forum.items(item -> item.kind.equals("post") && forum.visible(item, viewerId)), "", "No posts yet.");
        return html(200, "Community", body);
    }

    /** The tab menu; a tab is highlighted while it has news the user has not seen. */
    private Reply menu(Request request) {
        Store.User user = request.user();
        String color = String.valueOf(request.param("color"));
        color = color.matches("[0-9A-Fa-f]{6}") ? color : "4A8000";
        boolean followingNews = false;
        boolean chatsNews = false;
        if (user != null) {
            Long seenFeed = forum.lastSeen.get(user.id + ":following");
            for (Forum.Item item : forum.feed(user.id)) {
                followingNews |= item.userId != user.id && (seenFeed == null || item.created > seenFeed);
            }
            Long seenChats = forum.lastSeen.get(user.id + ":chats");
            for (Forum.Item chat : forum.chats(user.id)) {
                Forum.Item last = forum.lastConversation(chat, user.id);
                chatsNews |= last.userId != user.id && (seenChats == null || last.created > seenChats);
            }
        }
        String web = web(request);
        StringBuilder nav = new StringBuilder("<nav style=\"background:#" + color + ";padding:8px\">");
        nav.append("<a id=\"tab_following\" class=\"").append(followingNews ? "highlight" : "").append("\" href=\"").append(web)
                .append("/following.php\">Following</a>");
        nav.append(a(web + "/group_menu.php", "Groups"));
        nav.append("<a id=\"tab_chats\" class=\"").append(chatsNews ? "highlight" : "").append("\" href=\"").append(web)
                .append("/chats.php\">Chats</a>");
        nav.append(a(web + "/more_menu.php", "More"));
        if (flag(request, "for_moderator")) {
            nav.append(a(web + "/abuse_report.php", "Reports")).append(a("ptracker://switch_to_user_account", "Leave moderation"));
        } else if (flag(request, "can_moderate")) {
            nav.append(a("ptracker://switch_to_moderator_account", "Moderate"));
        }
        nav.append("</nav>\n<script>\n// The app posts {to: \"menu_webview\", body: \"remove_highlight_<tab>_tab\"} once the tab is seen\n"
                + "function postMessage(message) {\n  var tab = /remove_highlight_(\\w+)_tab/.exec(String(message.body));\n"
                + "  var element = tab && document.getElementById('tab_' + (tab[1] == 'chat' ? 'chats' : tab[1]));\n"
                + "  if (element) { element.className = ''; }\n}\n</script>");
        return html(200, "Community", nav.toString(), false);
    }

    private Reply following(Request request) {
        Store.User user = userOrWayIn(request);
        forum.lastSeen.put(user.id + ":following", System.currentTimeMillis());
        String body = onboarding(request, "Following shows the new posts of your groups and the posts and answers of the people you follow.",
                "ptracker://hide_following_onboarding")
                + "<p>" + a("ptracker://invite_friends", "Invite friends") + "</p>\n"
                + pagedList(request, forum.feed(user.id), "following.php", "Join a group or follow someone to fill your feed.");
        return html(200, "Following", body);
    }

    private Reply groupMenu(Request request) {
        Store.User user = request.user();
        StringBuilder body = new StringBuilder(onboarding(request, "Join the groups you care about; their new posts show in Following.",
                "ptracker://hide_groups_onboarding"));
        for (Forum.Category category : forum.categories) {
            body.append("<h2>").append(esc(category.name)).append(category.premium ? " (patrons)" : "").append("</h2>\n<ul>\n");
            for (Forum.Group group : forum.groups) {
                if (group.categoryId == category.id) {
                    boolean joined = user != null && Forum.of(forum.joinedGroups, user.id).contains(group.id);
                    body.append("<li>").append(a(web(request) + "/group.php?group_id=" + group.id, group.name))
                            .append(joined ? " <span class=\"meta\">joined</span>" : "").append("</li>\n");
                }
            }
            body.append("</ul>\n");
        }
        return html(200, "Groups", body.toString());
    }

    private Reply group(Request request) {
        Forum.Group group = forum.group(intParam(request, "group_id"));
        if (group == null) {
            return html(404, "Not found", "<p>There is no such group.</p>");
        }
        int viewerId = request.user() != null ? request.user().id : 0;
        List<Forum.Item> posts = forum.items(item -> item.kind.equals("post") && item.groupId == group.id && forum.visible(item, viewerId));
        return html(200, group.name, pagedList(request, posts, "group.php?group_id=" + group.id, "No posts in this group yet."));
    }

    private Reply chats(Request request) {
        Store.User user = userOrWayIn(request);
        forum.lastSeen.put(user.id + ":chats", System.currentTimeMillis());
        StringBuilder body = new StringBuilder(onboarding(request, "Chats gathers the chats you joined on posts, answers and comments.",
                "ptracker://hide_chats_onboarding"));
        List<Forum.Item> chats = forum.chats(user.id);
        body.append(chats.isEmpty() ? "<p>You have no chats yet.</p>" : "<ul>\n");
        for (Forum.Item chat : chats) {
            Forum.Item last = forum.lastConversation(chat, user.id);
            body.append("<li>").append(a(itemUrl(request, chat), chat.text)).append("<div class=\"meta\">")
                    .append(esc(name(last.userId))).append(": ").append(esc(last.text)).append("</div></li>\n");
        }
        body.append(chats.isEmpty() ? "" : "</ul>");
        return html(200, "Chats", body.toString());
    }

    private Reply moreMenu(Request request) {
        Store.User user = userOrWayIn(request);
        String web = web(request);
        String body = "<ul>\n<li>" + a(web + "/profile.php?user_id=" + user.id, "My profile") + "</li>\n<li>"
                + a(web + "/settings.php", "Settings") + "</li>\n<li>" + a(web + "/community-guidelines.php", "Community guidelines")
                + "</li>\n<li>" + a(web + "/ptsocial_stats.php", "Community statistics") + "</li>\n<li>"
                + a("ptracker://invite_friends", "Invite friends") + "</li>\n<li>" + a("ptracker://logout", "Log out") + "</li>\n</ul>";
        return html(200, "More", body);
    }

    private Reply settings(Request request) {
        Store.User user = userOrWayIn(request);
        StringBuilder body = new StringBuilder("<ul>\n<li>").append(a("ptracker://open_push_settings", "Notification settings")).append("</li>\n");
        if (!SocialBackend.isPatron(user)) {
            body.append("<li>").append(a("ptracker://join_patron", "Become a patron")).append("</li>\n");
        }
        body.append("</ul>\n<h2>Blocked</h2>\n<ul>\n");
        for (int id : Forum.of(forum.blockedUsers, user.id)) {
            body.append("<li>").append(userLink(request, id)).append("</li>\n");
        }
        return html(200, "Settings", body.append("</ul>").toString());
    }

    private static int intParam(Request request, String name) {
        try {
            return Integer.parseInt(String.valueOf(request.param(name)).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A post with its answers or comments, or an answer or comment; each with its chat. */
    private Reply item(Request request, String kind) {
        int viewerId = request.user() != null ? request.user().id : 0;
        Forum.Item item = forum.item(kind, String.valueOf(request.param(kind + "_id")));
        if (item == null || !forum.visible(item, viewerId) || item.postId != intParam(request, "post_id")) {
            return html(404, "Not found", "<p>This post is not there any more.</p>");
        }
        Forum.Item post = forum.item(item.postId);
        StringBuilder body = new StringBuilder("<ul>\n").append(itemHtml(request, item, false)).append("</ul>\n");
        if (post.closed) {
            body.append("<p class=\"meta\">Closed. ").append(esc(post.closedReason)).append("</p>\n");
        }
        if (item.kind.equals("post")) {
            String replies = post.type == Forum.TIP ? "comment" : "answer";
            body.append("<h2>").append(post.type == Forum.TIP ? "Comments" : "Answers").append("</h2>\n")
                    .append(list(request, forum.replies(post, replies, viewerId), "None yet."));
        } else {
            body.append("<p>").append(a(itemUrl(request, post), "In reply to: " + post.text)).append("</p>\n");
        }
        List<Forum.Item> chat = forum.conversations(item, viewerId);
        body.append("<h2>Chat</h2>\n").append(chat.isEmpty() ? "<p>No chat yet.</p>" : "<ul>\n");
        for (int i = chat.size() - 1; i >= 0; i--) {
            body.append(itemHtml(request, chat.get(i), false));
        }
        body.append(chat.isEmpty() ? "" : "</ul>");
        return html(200, post.text, body.toString());
    }

    private Reply profile(Request request) {
        int userId = intParam(request, "user_id");
        Store.User user = store.user(userId);
        if (user == null) {
            return html(404, "Not found", "<p>There is no such member.</p>");
        }
        int viewerId = request.user() != null ? request.user().id : 0;
        Map<String, Object> counts = forum.counts(userId);
        StringBuilder body = new StringBuilder();
        for (String field : new String[] {"city", "state", "country"}) {
            if (user.profile.get(field) != null) {
                body.append(esc(String.valueOf(user.profile.get(field)))).append(" ");
            }
        }
        if (user.profile.get("biography") != null) {
            body.append("<p>").append(esc(String.valueOf(user.profile.get("biography")))).append("</p>\n");
        }
        body.append("<p class=\"meta\">").append(counts.get("public_posts_count")).append(" posts &middot; ")
                .append(counts.get("followers_count")).append(" followers &middot; ").append(counts.get("followings_count"))
                .append(" following</p>\n<h2>Posts</h2>\n");
        body.append(list(request, forum.items(item -> item.kind.equals("post") && item.userId == userId && forum.visible(item, viewerId)),
                "No posts yet."));
        return html(200, name(userId), body.toString());
    }

    /** The reports for moderators, newest first, in a moderating session. */
    private Reply abuseReports(Request request) {
        Store.User user = userOrWayIn(request);
        if (!SocialBackend.isModerator(user) || !forum.moderatorSessions.contains(request.cookie(Request.SESSION_COOKIE))) {
            return html(403, "Reports", "<p>This page is for moderators.</p>");
        }
        StringBuilder body = new StringBuilder(forum.reports.isEmpty() ? "<p>No reports.</p>" : "<ul>\n");
        for (int i = forum.reports.size() - 1; i >= 0; i--) {
            Forum.Report report = forum.reports.get(i);
            Forum.Item item = forum.item(report.itemId);
            body.append("<li>").append(a(itemUrl(request, item), item.text)).append("<div class=\"meta\">Reported by ")
                    .append(esc(name(report.userId))).append(" &middot; type ").append(report.abuseType)
                    .append(report.message != null ? " &middot; " + esc(report.message) : "").append(item.deleted ? " &middot; deleted" : "")
                    .append("</div></li>\n");
        }
        return html(200, "Reports", body.append(forum.reports.isEmpty() ? "" : "</ul>").toString());
    }

    // the app's requests: log the WebView in and out, switch to moderating, open a notification's page

    /**
     * The app posts the account's token here; a good one opens a web session (a moderating one with
     * for_moderator=1, for moderators) and is sent on to redirect_url, which the app takes as logged in.
     */
    private Reply authenticate(Request request) {
        Store.User user = store.userByToken(request.param("authentication_token"));
        if (user == null || !user.active) {
            return html(401, "Please log in", "<p>The account could not be authenticated.</p>");
        }
        boolean moderating = flag(request, "for_moderator");
        if (moderating && !SocialBackend.isModerator(user)) {
            return html(403, "Reports", "<p>This account does not moderate.</p>");
        }
        String session = store.newSession(user);
        if (moderating) {
            forum.moderatorSessions.add(session);
        }
        String next = request.param("redirect_url");
        next = next != null && next.startsWith(web(request) + "/") ? next : web(request) + "/following.php";
        return redirect(next).header("Set-Cookie", Request.SESSION_COOKIE + "=" + session + "; Path=/; HttpOnly");
    }

    private Reply switchAccount(Request request) {
        Store.User user = userOrWayIn(request);
        String session = request.cookie(Request.SESSION_COOKIE);
        if (flag(request, "for_moderator")) {
            if (!SocialBackend.isModerator(user)) {
                return html(403, "Reports", "<p>This account does not moderate.</p>");
            }
            forum.moderatorSessions.add(session);
            return redirect(web(request) + "/abuse_report.php");
        }
        forum.moderatorSessions.remove(session);
        return redirect(web(request) + "/following.php");
    }

    /** login.php?action=logout ends the web session; login.php shows the way in. */
    private Reply login(Request request) {
        if ("logout".equals(request.param("action"))) {
            String session = request.cookie(Request.SESSION_COOKIE);
            store.endSession(session);
            forum.moderatorSessions.remove(session);
            return html(200, "Logged out", "<p>You are logged out.</p><p>" + a("ptracker://login_in_or_sign_up", "Log in or sign up") + "</p>")
                    .header("Set-Cookie", Request.SESSION_COOKIE + "=; Path=/; HttpOnly; Max-Age=0");
        }
        return html(200, "Community", "<p>" + a("ptracker://login_in_or_sign_up", "Log in or sign up") + "</p>");
    }

    /** A notification's page: a profile, or a post (its answer or comment when the data names one). */
    private Reply openPage(Request request) {
        if ("profile".equals(request.param("type")) && store.user(intParam(request, "user_id")) != null) {
            return redirect(web(request) + "/profile.php?user_id=" + intParam(request, "user_id"));
        }
        Forum.Item post = forum.item("post", String.valueOf(request.param("post_id")));
        if (post == null) {
            return html(404, "Not found", "<p>This post is not there any more.</p>");
        }
        for (String kind : new String[] {"answer", "comment"}) {
            Forum.Item item = forum.item(kind, String.valueOf(request.param(kind + "_id")));
            if (item != null && item.postId == post.id) {
                return redirect(itemUrl(request, item));
            }
        }
        return redirect(itemUrl(request, post));
    }

    /** The app posts the contacts here; they are shown on invite_friends.php, where the app escapes the names. */
    private Reply showInviteFriends(Request request) {
        userOrWayIn(request);
        return redirect(web(request) + "/invite_friends.php?emails=" + enc(request.param("emails")) + "&first_names="
                + enc(request.param("first_names")) + "&last_names=" + enc(request.param("last_names")));
    }

    /** The contacts: members are linked to their profile, the others get an invitation mail. */
    private Reply inviteFriends(Request request) {
        userOrWayIn(request);
        String[] emails = String.valueOf(request.param("emails")).split(",", -1);
        String[] firstNames = String.valueOf(request.param("first_names")).split(",", -1);
        String[] lastNames = String.valueOf(request.param("last_names")).split(",", -1);
        StringBuilder body = new StringBuilder("<ul>\n");
        for (int i = 0; i < emails.length; i++) {
            String email = emails[i].trim();
            if (email.length() == 0) {
                continue;
            }
            String name = ((i < firstNames.length ? firstNames[i] : "") + " " + (i < lastNames.length ? lastNames[i] : "")).trim();
            Store.User member = store.userByEmail(email);
            body.append("<li>").append(esc(name.length() > 0 ? name : email)).append(" ");
            body.append(member != null ? userLink(request, member.id)
                    : a("mailto:" + email + "?subject=" + enc("Join me in the community").replace("+", "%20"), "Invite"));
            body.append("</li>\n");
        }
        return html(200, "Invite friends", body.append("</ul>").toString());
    }

    // health challenges

    private Reply healthHome(Request request) {
        Store.User user = userOrWayIn(request);
        StringBuilder body = new StringBuilder("<ul>\n");
        for (Forum.Challenge challenge : forum.challenges) {
            body.append("<li>").append(a(web(request) + "/challenge.php?challenge_id=" + challenge.id, challenge.title))
                    .append(challenge.members.contains(user.id) ? " <span class=\"meta\">joined</span>" : "").append("</li>\n");
        }
        return html(200, "Health challenges", body.append("</ul>").toString());
    }

    /** A challenge; a POST with join=1 joins it. */
    private Reply challenge(Request request) {
        Store.User user = userOrWayIn(request);
        Forum.Challenge challenge = null;
        for (Forum.Challenge each : forum.challenges) {
            challenge = each.id == intParam(request, "challenge_id") ? each : challenge;
        }
        if (challenge == null) {
            return html(404, "Not found", "<p>There is no such challenge.</p>");
        }
        if (request.method.equals("POST") && flag(request, "join")) {
            challenge.members.add(user.id);
            user.profile.put("joined_challenges", true);
        }
        String join = challenge.members.contains(user.id) ? "<p>You joined this challenge.</p>"
                : "<form method=\"post\" action=\"" + esc(web(request) + "/challenge.php?challenge_id=" + challenge.id)
                        + "\"><input type=\"hidden\" name=\"join\" value=\"1\"><button type=\"submit\">Join</button></form>";
        return html(200, challenge.title, "<p>" + esc(challenge.description) + "</p><p class=\"meta\">" + challenge.days + " days &middot; "
                + challenge.members.size() + " taking part</p>" + join);
    }

    // the other pages: ads consent, statistics, blog, patron

    /**
     * The ads consent form for the providers the app names; the answer is kept by the app, which acts
     * on the consent_yes, consent_no and dismiss_consent links.
     */
    private Reply consent(Request request) {
        String choice = String.valueOf(request.param("choice"));
        String web = web(request);
        if (choice.equals("consent_yes") || choice.equals("consent_no")) {
            return html(200, "Thank you", "<p>" + (choice.equals("consent_yes") ? "You will see ads picked for you."
                    : "You will see ads that are not personalised.") + "</p><p>" + a(web + "/consent.php?choice=dismiss_consent", "Close") + "</p>");
        }
        if (choice.equals("dismiss_consent")) {
            return html(200, "Thank you", "<p>Your choice is saved.</p>");
        }
        String[] names = String.valueOf(request.param("names")).split(",");
        String[] policies = String.valueOf(request.param("policy_urls")).split(",");
        StringBuilder body = new StringBuilder("<p>We and our ad partners use data to show you ads. Can we use your data to pick the ads you see?</p>\n<ul>\n");
        for (int i = 0; i < names.length; i++) {
            body.append("<li>").append(i < policies.length && policies[i].startsWith("http") ? a(policies[i], names[i]) : esc(names[i])).append("</li>\n");
        }
        body.append("</ul>\n<p>").append(a(web + "/consent.php?choice=consent_yes", "Yes, show me ads picked for me")).append("</p><p>")
                .append(a(web + "/consent.php?choice=consent_no", "No, show me ads that are not personalised")).append("</p>");
        return html(200, "Your data and ads", body.toString());
    }

    /** The community in numbers, and the user's own when the WebView is logged in. */
    private Reply socialStats(Request request) {
        List<Integer> members = new ArrayList<Integer>();
        int[] counts = new int[3];
        String[] kinds = {"post", "answer", "comment"};
        for (Forum.Item item : forum.items(item -> !item.deleted)) {
            members.remove(Integer.valueOf(item.userId));
            members.add(item.userId);
            for (int k = 0; k < kinds.length; k++) {
                counts[k] += item.kind.equals(kinds[k]) ? 1 : 0;
            }
        }
        StringBuilder body = new StringBuilder("<ul>\n<li>").append(forum.groups.size()).append(" groups</li>\n<li>")
                .append(members.size()).append(" members taking part</li>\n<li>").append(counts[0]).append(" posts</li>\n<li>")
                .append(counts[1]).append(" answers</li>\n<li>").append(counts[2]).append(" comments</li>\n</ul>\n");
        Store.User user = request.user();
        if (user != null) {
            Map<String, Object> mine = forum.counts(user.id);
            body.append("<p>You: ").append(mine.get("public_posts_count")).append(" posts, ").append(mine.get("followers_count"))
                    .append(" followers.</p>\n");
        }
        if (user == null || !SocialBackend.isPatron(user)) {
            body.append("<p>").append(a("ptracker://join_patron", "Become a patron to join the community")).append("</p>");
        }
        return html(200, "Community statistics", body.toString());
    }

    /** The community's tips as a blog: the list, or one tip with its comments (post_id). */
    private Reply blog(Request request) {
        Forum.Item tip = forum.item("post", String.valueOf(request.param("post_id")));
        if (tip != null && tip.type == Forum.TIP && forum.visible(tip, 0)) {
            return html(200, tip.text, "<p class=\"meta\">" + esc(name(tip.userId)) + " &middot; " + Store.iso(tip.created) + "</p>\n<h2>Comments</h2>\n"
                    + list(request, forum.replies(tip, "comment", 0), "No comments yet."));
        }
        StringBuilder body = new StringBuilder();
        List<Forum.Item> tips = forum.items(item -> item.kind.equals("post") && item.type == Forum.TIP && forum.visible(item, 0));
        body.append(tips.isEmpty() ? "<p>No articles yet.</p>" : "<ul>\n");
        for (Forum.Item each : tips.subList(0, Math.min(PAGE_SIZE, tips.size()))) {
            body.append("<li>").append(a(web(request) + "/blog.php?post_id=" + each.id, each.text)).append("<div class=\"meta\">")
                    .append(esc(name(each.userId))).append("</div></li>\n");
        }
        return html(200, "Blog", body.append(tips.isEmpty() ? "" : "</ul>").toString());
    }

    /**
     * A join page (join_patron_<place>.php): the products the app passes, each a link whose host is the
     * product id, which the app turns into a purchase; when it passes none (no SKU details), no plan.
     */
    private Reply joinPatron(Request request, String name) {
        String[] ids = Objects.toString(request.param("product_ids"), "").split(",");
        String[] prices = Objects.toString(request.param("formatted_prices"), "").split(",");
        String[] perMonth = Objects.toString(request.param("formatted_per_month_prices"), "").split(",");
        StringBuilder body = new StringBuilder("<p>Patrons use the app without ads, join the community and its premium groups.</p>\n");
        if (flag(request, "show_free_trial")) {
            body.append("<p>Start with a free trial.</p>\n");
        }
        body.append("<ul>\n");
        for (int i = 0; i < ids.length; i++) {
            if (ids[i].matches("[\\w.]+")) {
                String price = i < prices.length ? prices[i] : "";
                String month = i < perMonth.length && perMonth[i].length() > 0 ? " (" + perMonth[i] + " a month)" : "";
                body.append("<li>").append(a("http://" + ids[i] + "/", "Join for " + price + month)).append("</li>\n");
            }
        }
        String place = name.replaceFirst("^join_patron_?", "").replace('_', ' ');
        body.append("</ul>");
        return html(200, "Become a patron" + (place.length() > 0 ? " (" + place + ")" : ""), body.toString());
    }

    /** The perks, for an account whose recorded subscription is active (found by authentication_token). */
    private Reply patronMember(Request request) {
        Store.User user = store.userByToken(request.param("authentication_token"));
        if (user == null || !SocialBackend.isPatron(user)) {
            return html(200, "Patron perks", "<p>This page is for patrons.</p><p>"
                    + a(web(request) + "/join_patron_settings.php", "Become a patron") + "</p>");
        }
        Map<String, Object> info = AccountBackend.patronInfo(user);
        String expiry = String.valueOf(info.get("patron_subscription_expires_at")).replaceFirst("T.*", "");
        return html(200, "Patron perks", "<p>Thank you for being a patron, " + esc(name(user.id)) + ".</p>\n<ul>\n<li>No ads</li>\n"
                + "<li>The community and its premium groups: " + a(web(request) + "/group_menu.php", "Groups") + "</li>\n</ul>\n<p class=\"meta\">"
                + (Boolean.TRUE.equals(info.get("patron_subscription_cancelled_at_period_end")) ? "Ends on " : "Renews on ") + esc(expiry)
                + "</p>");
    }
}
