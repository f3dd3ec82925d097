/*
 * Part of the replacement server (stands in for the app's own server, which can't be had): the social
 * forum's data, in memory: group categories and groups, posts with their answers, comments and chat
 * conversations, votes, group memberships, follows, blocks, joined chats, abuse reports, the forum's
 * texts (community guidelines and FAQs) and the health challenges of the web pages. The forum API
 * (SocialBackend) and the web pages (WebPagesBackend) read and change the same data, kept once for
 * each Store (Forum.of).
 *
 * Seed: a new server has no operator to make groups, and a new install can post nowhere without one,
 * so the constructor makes, through the same methods the API uses, the categories and groups of
 * SEED_GROUPS. The texts, the FAQs and the challenges are the operator's: they start empty and come
 * through ContentBackend's POST /cms/<kind> (publish). Nothing else is made up: posts, answers,
 * comments, conversations, votes, follows and reports exist only once someone sends them.
 */
package replacement;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Predicate;

public final class Forum {

    /** Post types as the app numbers them (SocialPost). */
    static final int QUESTION = 0, SURVEY = 1, TIP = 2, SURVEY_STYLE_QUESTION = 3;

    /** Category, premium, TTC, then its groups; a group name ending in "*" takes survey-style questions. */
    private static final String[][] SEED_GROUPS = {
        {"Periods & Cycles", "0", "0", "Period Questions", "Irregular Cycles", "PMS & Cramps"},
        {"Trying to Conceive", "0", "1", "Trying to Conceive", "Ovulation & Fertility*", "Two Week Wait"},
        {"Pregnancy", "0", "0", "First Trimester", "Second Trimester", "Third Trimester"},
        {"Health & Lifestyle", "0", "0", "Birth Control", "Fitness & Nutrition", "Tips & Tricks"},
        {"Club TTC Premium", "1", "1", "Club TTC Premium"},
    };

    private static final Map<Store, Forum> FORUMS = new WeakHashMap<Store, Forum>();

    /** The forum of a server's store, made (with its seed) on first use. */
    public static Forum of(Store store) {
        synchronized (FORUMS) {
            Forum forum = FORUMS.get(store);
            if (forum == null) {
                forum = new Forum(store);
                FORUMS.put(store, forum);
            }
            return forum;
        }
    }

    static final class Category {
        final int id;
        final String name;
        final boolean premium;
        /** The TTC categories' groups are the ones of api/v2/groups/ttc_category_groups.json */
        final boolean ttc;

        Category(int id, String name, boolean premium, boolean ttc) {
            this.id = id;
            this.name = name;
            this.premium = premium;
            this.ttc = ttc;
        }
    }

    static final class Group {
        final int id;
        final int categoryId;
        final String name;
        final boolean premium;
        /** The group's settings as the app reads them (SocialPostSettings). */
        final Map<String, Object> postSettings = new LinkedHashMap<String, Object>();

        Group(int id, int categoryId, String name, boolean premium) {
            this.id = id;
            this.categoryId = categoryId;
            this.name = name;
            this.premium = premium;
        }
    }

    /** A post, answer, comment or chat conversation. */
    static final class Item {
        final int id;
        /** "post", "answer", "comment" or "conversation". */
        final String kind;
        final int userId;
        final int groupId;
        /** The post it belongs to; a post's own id for a post. */
        final int postId;
        /** A conversation's parent: "posts", "answers" or "comments", and its id. */
        final String parentKind;
        final int parentId;
        /** A post's title, the content of the others. */
        String text;
        /** post_type of a post, answer_type of an answer. */
        int type;
        final long created;
        long updated;
        /** Media uploaded to S3 under attachments/users/<uid>/images/<mediaName>/ */
        final String mediaName;
        boolean answered;
        boolean closed;
        String closedReason = "";
        boolean deleted;
        int bestAnswerId;
        boolean chosenBest;
        int abuseReports;
        /** Each voter's vote: 1 helpful, -1 not. */
        final Map<Integer, Integer> votes = new LinkedHashMap<Integer, Integer>();

        Item(int id, String kind, int userId, int groupId, int postId, String parentKind, int parentId, String text,
                int type, long created, String mediaName) {
            this.id = id;
            this.kind = kind;
            this.userId = userId;
            this.groupId = groupId;
            this.postId = postId;
            this.parentKind = parentKind;
            this.parentId = parentId;
            this.text = text;
            this.type = type;
            this.created = created;
            this.updated = created;
            this.mediaName = mediaName;
        }

        int helpfulVotes() {
            int count = 0;
            for (int vote : votes.values()) {
                count += vote > 0 ? 1 : 0;
            }
            return count;
        }

        /** 1 to start with, one more for each helpful vote and one less for each other one. */
        double qualityScore() {
            return 1 + 2 * helpfulVotes() - votes.size();
        }
    }

    static final class Report {
        final int itemId;
        final int userId;
        final int abuseType;
        final String message;
        final long created;

        Report(int itemId, int userId, int abuseType, String message, long created) {
            this.itemId = itemId;
            this.userId = userId;
            this.abuseType = abuseType;
            this.message = message;
            this.created = created;
        }
    }

    static final class Challenge {
        final int id;
        final String title;
        final String description;
        final int days;
        final Set<Integer> members = new LinkedHashSet<Integer>();

        Challenge(int id, String title, String description, int days) {
            this.id = id;
            this.title = title;
            this.description = description;
            this.days = days;
        }
    }

    private final Store store;
    private long lastTime;
    final List<Category> categories = new ArrayList<Category>();
    final List<Group> groups = new ArrayList<Group>();
    private final Map<Integer, Item> items = new LinkedHashMap<Integer, Item>();
    final List<Report> reports = new ArrayList<Report>();
    final List<Challenge> challenges = new ArrayList<Challenge>();
    /** Texts by name (community_guidelines, closed_posts_faq, question_faq, club_ttc_premium_faq ...). */
    final Map<String, String> texts = new LinkedHashMap<String, String>();
    /** Question and answer pairs by language. */
    final Map<String, List<String[]>> faqs = new LinkedHashMap<String, List<String[]>>();

    /** User id to the ids they hold: joined groups, blocked groups, followed users, blocked users ... */
    final Map<Integer, Set<Integer>> joinedGroups = new LinkedHashMap<Integer, Set<Integer>>();
    final Map<Integer, Set<Integer>> blockedGroups = new LinkedHashMap<Integer, Set<Integer>>();
    final Map<Integer, Set<Integer>> followedUsers = new LinkedHashMap<Integer, Set<Integer>>();
    final Map<Integer, Set<Integer>> blockedUsers = new LinkedHashMap<Integer, Set<Integer>>();
    final Map<Integer, Set<Integer>> followedPosts = new LinkedHashMap<Integer, Set<Integer>>();
    /** The posts, answers and comments whose chat a user joined. */
    final Map<Integer, Set<Integer>> joinedChats = new LinkedHashMap<Integer, Set<Integer>>();
    /** "<user>:<item>" (or "<user>:following", "<user>:chats") to the time the user last saw it. */
    final Map<String, Long> lastSeen = new LinkedHashMap<String, Long>();
    /** The web sessions opened for moderating (authenticate.php with for_moderator=1). */
    final Set<String> moderatorSessions = new LinkedHashSet<String>();

    private Forum(Store store) {
        this.store = store;
        for (String[] seed : SEED_GROUPS) {
            Category category = addCategory(seed[0], seed[1].equals("1"), seed[2].equals("1"));
            for (int i = 3; i < seed.length; i++) {
                boolean surveyStyle = seed[i].endsWith("*");
                addGroup(category, surveyStyle ? seed[i].substring(0, seed[i].length() - 1) : seed[i], surveyStyle ? 1 : 0);
            }
        }
    }

    /** What the operator published (ContentBackend): an FAQ, a health challenge, or a text by its name. */
    void publish(String kind, Map<String, Object> item) {
        if (kind.equals("faq")) {
            Object language = item.containsKey("language") ? item.get("language") : "en";
            faqs.computeIfAbsent(language.toString().toLowerCase(Locale.ROOT), l -> new ArrayList<String[]>())
                    .add(new String[] {(String) item.get("question"), (String) item.get("answer")});
        } else if (kind.equals("health_challenge")) {
            challenges.add(new Challenge((Integer) item.get("id"), (String) item.get("title"), (String) item.get("description"),
                    (Integer) item.get("days")));
        } else {
            texts.put(kind, (String) item.get("body"));
        }
    }

    /** The time of a new item: now, but always later than the one before, so paging by date never ties. */
    synchronized long tick() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    Category addCategory(String name, boolean premium, boolean ttc) {
        Category category = new Category(store.nextId(), name, premium, ttc);
        categories.add(category);
        return category;
    }

    Group addGroup(Category category, String name, int postTypesGroup) {
        Group group = new Group(store.nextId(), category.id, name, category.premium);
        group.postSettings.put("post_types_group", postTypesGroup);
        group.postSettings.put("question_openness", 0);
        group.postSettings.put("survey_openness", 0);
        group.postSettings.put("survey_style_question_openness", 0);
        group.postSettings.put("tip_openness", 0);
        group.postSettings.put("max_posts_per_day", 10);
        groups.add(group);
        return group;
    }

    Category category(int id) {
        for (Category category : categories) {
            if (category.id == id) {
                return category;
            }
        }
        return null;
    }

    Group group(int id) {
        for (Group group : groups) {
            if (group.id == id) {
                return group;
            }
        }
        return null;
    }

    Item add(String kind, Store.User user, int groupId, int postId, String parentKind, int parentId, String text, int type,
            String mediaName) {
        int id = store.nextId();
        Item item = new Item(id, kind, user.id, groupId, kind.equals("post") ? id : postId, parentKind, parentId, text, type,
                tick(), mediaName);
        items.put(id, item);
        return item;
    }

    /** The item of that kind with the id (a number in text), deleted or not, or null. */
    Item item(String kind, String id) {
        try {
            Item item = items.get(Integer.valueOf(id));
            return item != null && item.kind.equals(kind) ? item : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    Item item(int id) {
        return items.get(id);
    }

    /** The items that pass the test, newest first. */
    List<Item> items(Predicate<Item> test) {
        List<Item> list = new ArrayList<Item>();
        for (Item item : items.values()) {
            if (test.test(item)) {
                list.add(item);
            }
        }
        list.sort(Comparator.comparingLong((Item item) -> item.created).reversed());
        return list;
    }

    /** The ids a user holds in one of the relation maps (a live set). */
    static Set<Integer> of(Map<Integer, Set<Integer>> relation, int userId) {
        return relation.computeIfAbsent(userId, id -> new LinkedHashSet<Integer>());
    }

    /** Whether one of the two users blocked the other. */
    boolean blockedBetween(int userId, int otherId) {
        return of(blockedUsers, userId).contains(otherId) || of(blockedUsers, otherId).contains(userId);
    }

    /** Whether the viewer (0 = nobody logged in) may see the item: not deleted, not behind a block. */
    boolean visible(Item item, int viewerId) {
        Item post = items.get(item.postId);
        if (item.deleted || post == null || post.deleted) {
            return false;
        }
        return viewerId == 0 || (!blockedBetween(viewerId, item.userId) && !of(blockedGroups, viewerId).contains(item.groupId));
    }

    /**
     * The user's Following feed, newest first: the posts of the groups she joined, and the posts,
     * answers and comments of the people she follows, her own, and those on posts she wrote or follows.
     */
    List<Item> feed(int userId) {
        Set<Integer> joined = of(joinedGroups, userId);
        Set<Integer> followed = of(followedUsers, userId);
        Set<Integer> posts = of(followedPosts, userId);
        return items(item -> !item.kind.equals("conversation") && visible(item, userId)
                && (item.userId == userId || followed.contains(item.userId)
                        || (item.kind.equals("post") ? joined.contains(item.groupId)
                                : posts.contains(item.postId) || items.get(item.postId).userId == userId)));
    }

    /** The chats the user joined that have conversations, the one with the latest conversation first. */
    List<Item> chats(int userId) {
        List<Item> chats = new ArrayList<Item>();
        for (int id : of(joinedChats, userId)) {
            Item item = items.get(id);
            if (item != null && visible(item, userId) && lastConversation(item, userId) != null) {
                chats.add(item);
            }
        }
        chats.sort(Comparator.comparingLong((Item item) -> lastConversation(item, userId).created).reversed());
        return chats;
    }

    /** The conversations of a post, answer or comment that the viewer may see, newest first. */
    List<Item> conversations(Item parent, int viewerId) {
        String parentKind = parent.kind + "s";
        return items(item -> item.kind.equals("conversation") && item.parentKind.equals(parentKind)
                && item.parentId == parent.id && visible(item, viewerId));
    }

    Item lastConversation(Item parent, int viewerId) {
        List<Item> conversations = conversations(parent, viewerId);
        return conversations.isEmpty() ? null : conversations.get(0);
    }

    /** The answers or comments of a post that the viewer may see, newest first. */
    List<Item> replies(Item post, String kind, int viewerId) {
        return items(item -> item.kind.equals(kind) && item.postId == post.id && visible(item, viewerId));
    }

    /** The users who follow the user. */
    List<Integer> followers(int userId) {
        List<Integer> followers = new ArrayList<Integer>();
        for (Map.Entry<Integer, Set<Integer>> entry : followedUsers.entrySet()) {
            if (entry.getValue().contains(userId)) {
                followers.add(entry.getKey());
            }
        }
        return followers;
    }

    int count(String kind, int userId) {
        return items(item -> item.kind.equals(kind) && item.userId == userId && !item.deleted).size();
    }

    /** The social counts of a user, as the user JSON carries them. */
    Map<String, Object> counts(int userId) {
        return Json.obj("followings_count", of(followedUsers, userId).size(), "followers_count", followers(userId).size(),
                "public_posts_count", count("post", userId), "conversations_count", count("conversation", userId));
    }
}
