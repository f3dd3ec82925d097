/*
 * Part of the replacement server (stands in for the app's own server, which can't be had): the partner
 * ("companion", data share) API the app calls on its own host (servers.md section 4). A user invites a
 * partner by email; the server makes the partner's account with a temporary password and mails the
 * invitation; the partner logs in, sets a password and accepts or declines. The inviter then uploads
 * the shared data to S3 and posts it as a data item, which the partner reads as the latest item; both
 * sides write messages to each other, and each new message is pushed to the other side's private
 * channel on the realtime server (PusherBackend). The inviter may resend the invitation or disable
 * the sharing, after which the partner's account is marked disabled.
 *
 * The real server mails the invitation; here its text is a plain request that a test or a person makes:
 *   GET /companion_invitations/mail?email=<partner email>    the invitation mail with the password
 *
 * What the app reads of it comes with the user JSON of both accounts (login, users/me ...):
 * companion_status (the partner's: 1 invited, 2 accepted), companion_disabled, companion_info (the
 * other side: status, email, companion_name, shared_data_types), shared_data_types, and
 * companion_messages_unread_count.
 */
package replacement;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PartnerBackend {

    /** Error codes the invitation screen tells apart. */
    static final int INVALID_EMAIL = -1001;
    static final int HAS_ACCOUNT = -1002;
    static final int CANNOT_INVITE = -1003;
    /** The most messages one page gives. */
    static final int PAGE_SIZE = 20;

    /** An invitation, and once accepted the link between the two accounts. */
    static final class Invitation {
        final int inviterId;
        final int partnerId;
        final String temporaryPassword;
        /** 1 invited, 2 accepted. */
        int status = 1;
        /** Set when the inviter disables the sharing. */
        boolean disabled;
        String mail;

        Invitation(int inviterId, int partnerId, String temporaryPassword) {
            this.inviterId = inviterId;
            this.partnerId = partnerId;
            this.temporaryPassword = temporaryPassword;
        }
    }

    /** Shared data the inviter uploaded: the S3 object users/<uid>/companion_data/<name>.xml */
    static final class DataItem {
        final int id;
        final String name;
        final long size;
        final long createdAt;

        DataItem(int id, String name, long size, long createdAt) {
            this.id = id;
            this.name = name;
            this.size = size;
            this.createdAt = createdAt;
        }
    }

    static final class Message {
        final int id;
        final int fromId;
        final int toId;
        String content;
        /** The uuid of the three image sizes the app uploaded, or null. */
        final String mediaName;
        final long mediaSize;
        final long createdAt;
        long updatedAt;
        boolean read;

        Message(int id, int fromId, int toId, String content, String mediaName, long mediaSize, long createdAt) {
            this.id = id;
            this.fromId = fromId;
            this.toId = toId;
            this.content = content;
            this.mediaName = mediaName;
            this.mediaSize = mediaSize;
            this.createdAt = createdAt;
            this.updatedAt = createdAt;
        }
    }

    private final Store store;
    private final List<Invitation> invitations = new ArrayList<Invitation>();
    private final Map<Integer, List<DataItem>> dataItems = new LinkedHashMap<Integer, List<DataItem>>();
    private final List<Message> messages = new ArrayList<Message>();

    public PartnerBackend(Store store) {
        this.store = store;
        store.addUserJsonPart(this::addCompanionKeys);
    }

    public void register(Router router) {
        router.add("POST", "/api/v2/companion_invitations.json", this::invite);
        router.add("POST", "/api/v2/companion_invitations/accept.json", this::accept);
        router.add("POST", "/api/v2/companion_invitations/decline.json", this::decline);
        router.add("POST", "/api/v2/companion_invitations/resend.json", this::resend);
        router.add("GET", "/companion_invitations/mail", this::mail);
        router.add("POST", "/api/v2/companion/disable.json", this::disable);
        router.add("POST", "/api/v2/companion_data_items.json", this::addDataItem);
        router.add("GET", "/api/v2/companion_data_items/latest.json", this::latestDataItem);
        router.add("GET", "/api/v2/companion_messages.json", this::listMessages);
        router.add("POST", "/api/v2/companion_messages.json", this::addMessage);
        router.add("PUT", "/api/v2/companion_messages/{id}.json", this::editMessage);
        router.add("DELETE", "/api/v2/companion_messages/{id}.json", this::removeMessage);
    }

    // replies

    private static Reply error(int status, int code, String message) {
        return Reply.json(status, Json.obj("error", Json.obj("code", code, "message", message)));
    }

    /** The invitation the user sent, or the one they received, that is still in force; or null. */
    private Invitation linkOf(Store.User user) {
        for (int i = invitations.size() - 1; i >= 0; i--) {
            Invitation invitation = invitations.get(i);
            if (!invitation.disabled && (invitation.inviterId == user.id || invitation.partnerId == user.id)
                    && store.user(invitation.inviterId) != null && store.user(invitation.partnerId) != null) {
                return invitation;
            }
        }
        return null;
    }

    /** The invitation the user received last, in force or disabled; or null. */
    private Invitation receivedBy(Store.User user) {
        for (int i = invitations.size() - 1; i >= 0; i--) {
            if (invitations.get(i).partnerId == user.id) {
                return invitations.get(i);
            }
        }
        return null;
    }

    /** The companion keys of the user JSON, from the invitations the user sent or received. */
    private void addCompanionKeys(Store.User user, Map<String, Object> json) {
        synchronized (store) {
            Invitation link = linkOf(user);
            Invitation received = receivedBy(user);
            if (link != null && link.inviterId == user.id) {
                Store.User partner = store.user(link.partnerId);
                json.put("companion_status", 0);
                json.put("companion_info", Json.obj("status", link.status, "email", partner.email,
                        "companion_name", partner.profile.get("companion_name"), "shared_data_types", sharedDataTypes(user)));
            } else if (received != null) {
                Store.User inviter = store.user(received.inviterId);
                json.put("companion_status", received.status);
                json.put("companion_disabled", received != link);
                if (inviter != null) {
                    json.put("shared_data_types", sharedDataTypes(inviter));
                    json.put("companion_info", Json.obj("status", received.status, "email", inviter.email,
                            "companion_name", inviter.profile.get("companion_name"), "shared_data_types", sharedDataTypes(inviter)));
                }
            } else {
                json.put("companion_status", 0);
                json.put("companion_disabled", false);
                json.put("companion_info", Json.obj());
            }
            int unread = 0;
            for (Message message : messages) {
                if (message.toId == user.id && !message.read) {
                    unread++;
                }
            }
            json.put("companion_messages_unread_count", unread);
        }
    }

    private static String sharedDataTypes(Store.User inviter) {
        Object types = inviter.profile.get("shared_data_types");
        return types != null ? types.toString() : "";
    }

    // invitations

    /**
     * Makes the partner's account (activated by the invitation, with a temporary password to change
     * at the first login) and mails the invitation. The inviter's name for the partner and the shared
     * data types go into the inviter's profile, which users/me.json updates later.
     */
    private Reply invite(Request request) {
        Store.User inviter = request.requireUser();
        Map<String, String> fields = request.fields("companion_invitation");
        String email = fields.get("partner_email");
        if (email == null || !email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return error(422, INVALID_EMAIL, "The partner email is not valid");
        }
        if (store.userByEmail(email) != null) {
            return error(422, HAS_ACCOUNT, "The partner email belongs to an account already");
        }
        if (linkOf(inviter) != null || receivedBy(inviter) != null) {
            return error(422, CANNOT_INVITE, "This account shares data with a partner already");
        }

        String password = Store.randomHex(4);
        Store.User partner = store.addUser(email.trim(), password);
        partner.active = true;
        partner.profile.put("moderator", 0);
        partner.profile.put("can_moderate", false);
        partner.profile.put("ttc_mode", 0);
        partner.profile.put("pregnancy_mode", 0);
        partner.profile.put("joined_challenges", false);
        partner.profile.put("require_password_change", true);
        partner.profile.put("companion_name", fields.get("partner_name"));
        inviter.profile.put("companion_name", fields.get("user_name"));
        inviter.profile.put("shared_data_types", fields.get("shared_data_types") != null ? fields.get("shared_data_types") : "");

        Invitation invitation = new Invitation(inviter.id, partner.id, password);
        invitations.add(invitation);
        sendMail(invitation);
        Map<String, Object> json = AccountBackend.userJson(store, inviter);
        return Reply.json(201, Json.obj("companion_info", json.get("companion_info")));
    }

    private void sendMail(Invitation invitation) {
        Store.User inviter = store.user(invitation.inviterId);
        Store.User partner = store.user(invitation.partnerId);
        invitation.mail = "To: " + partner.email + "\n"
                + inviter.profile.get("companion_name") + " (" + inviter.email + ") shares their cycle data with you.\n"
                + "Log in to the app as a partner with the email " + partner.email + " and the password "
                + invitation.temporaryPassword + ", then choose your own password.\n";
    }

    /** The text of the last invitation mailed to the address. */
    private Reply mail(Request request) {
        Store.User partner = store.userByEmail(request.param("email"));
        Invitation invitation = partner != null ? receivedBy(partner) : null;
        if (invitation == null || invitation.mail == null) {
            return Reply.text(404, "No invitation was mailed to this address\n");
        }
        return Reply.text(200, invitation.mail);
    }

    /** The invitation the user received and has not answered yet; otherwise the request is answered 404. */
    private Invitation openInvitation(Store.User partner) {
        Invitation invitation = linkOf(partner);
        if (invitation == null || invitation.partnerId != partner.id || invitation.status != 1) {
            throw new Reply.Halt(error(404, 404, "No open invitation"));
        }
        return invitation;
    }

    private Reply accept(Request request) {
        Store.User partner = request.requireUser();
        Invitation invitation = openInvitation(partner);
        invitation.status = 2;
        return Reply.json(200, Json.obj("companion_status", invitation.status));
    }

    /** Ends the invitation; the partner's account stays as an account of its own. */
    private Reply decline(Request request) {
        Store.User partner = request.requireUser();
        invitations.remove(openInvitation(partner));
        return Reply.json(200, Json.obj("companion_status", 0));
    }

    private Reply resend(Request request) {
        Store.User inviter = request.requireUser();
        Invitation invitation = linkOf(inviter);
        if (invitation == null || invitation.inviterId != inviter.id || invitation.status != 1) {
            return error(404, 404, "No open invitation");
        }
        sendMail(invitation);
        return Reply.json(200, Json.obj("companion_info", AccountBackend.userJson(store, inviter).get("companion_info")));
    }

    /** The inviter stops sharing: the partner's account is disabled, the inviter shares nothing. */
    private Reply disable(Request request) {
        Store.User inviter = request.requireUser();
        Invitation invitation = linkOf(inviter);
        if (invitation == null || invitation.inviterId != inviter.id) {
            return error(404, 404, "No data is shared");
        }
        invitation.disabled = true;
        inviter.profile.put("shared_data_types", "");
        return Reply.json(200, Json.obj("companion_sharing_disabled", true));
    }

    // data items

    private Reply addDataItem(Request request) {
        Store.User inviter = request.requireUser();
        Invitation invitation = linkOf(inviter);
        if (invitation == null || invitation.inviterId != inviter.id) {
            return error(404, 404, "No data is shared");
        }
        Map<String, String> fields = request.fields("companion_data_item");
        String name = fields.get("name");
        if (name == null || name.length() == 0 || store.getObject(S3Backend.BUCKET, dataKey(inviter.id, name)) == null) {
            return error(422, 422, "The data item names no uploaded file");
        }
        long size;
        try {
            size = Long.parseLong(String.valueOf(fields.get("file_size")).trim());
        } catch (NumberFormatException e) {
            size = 0;
        }
        DataItem item = new DataItem(store.nextId(), name, size, System.currentTimeMillis());
        dataItems.computeIfAbsent(inviter.id, id -> new ArrayList<DataItem>()).add(item);
        return Reply.json(201, Json.obj("companion_data_item", Json.obj("id", item.id, "name", item.name,
                "file_size", item.size, "created_at", Store.iso(item.createdAt))));
    }

    /** The inviter's newest data item with the URL of its file; {} while there is none. */
    private Reply latestDataItem(Request request) {
        Store.User partner = request.requireUser();
        Invitation invitation = linkOf(partner);
        if (invitation == null || invitation.partnerId != partner.id || invitation.status != 2) {
            return error(404, 404, "No data is shared with this account");
        }
        List<DataItem> items = dataItems.get(invitation.inviterId);
        if (items == null || items.isEmpty()) {
            return Reply.json(200, Json.obj());
        }
        DataItem item = items.get(items.size() - 1);
        return Reply.json(200, Json.obj("id", item.id, "name", item.name, "file_size", item.size,
                "created_at", Store.iso(item.createdAt),
                "url", request.baseUrl() + S3Backend.BUCKET + "/" + dataKey(invitation.inviterId, item.name)));
    }

    private static String dataKey(int inviterId, String name) {
        return "users/" + inviterId + "/companion_data/" + name + ".xml";
    }

    // messages

    /** The link the user writes in; without one the request is answered 404. */
    private Invitation requireLink(Store.User user) {
        Invitation invitation = linkOf(user);
        if (invitation == null) {
            throw new Reply.Halt(error(404, 404, "No partner to write to"));
        }
        return invitation;
    }

    private List<Message> conversation(Invitation link) {
        List<Message> list = new ArrayList<Message>();
        for (Message message : messages) {
            if ((message.fromId == link.inviterId && message.toId == link.partnerId)
                    || (message.fromId == link.partnerId && message.toId == link.inviterId)) {
                list.add(message);
            }
        }
        return list;
    }

    /**
     * A page of the conversation, oldest first: with before_id the PAGE_SIZE messages before it, with
     * after_id all messages after it, else the newest PAGE_SIZE ("0" or "null" is no bound).
     * "previous" tells whether older messages than those given exist. The user's messages given are read.
     */
    private Reply listMessages(Request request) {
        Store.User user = request.requireUser();
        List<Message> all = conversation(requireLink(user));
        long beforeId = idParam(request.param("before_id"));
        long afterId = idParam(request.param("after_id"));

        List<Message> page = new ArrayList<Message>();
        for (Message message : all) {
            if ((beforeId <= 0 || message.id < beforeId) && message.id > afterId) {
                page.add(message);
            }
        }
        if (afterId <= 0 && page.size() > PAGE_SIZE) {
            page = page.subList(page.size() - PAGE_SIZE, page.size());
        }
        long oldest = page.isEmpty() ? afterId + 1 : page.get(0).id;
        boolean previous = false;
        for (Message message : all) {
            previous |= message.id < oldest;
        }

        List<Object> list = new ArrayList<Object>();
        for (Message message : page) {
            list.add(Json.obj("companion_message", messageJson(request, message)));
            if (message.toId == user.id) {
                message.read = true;
            }
        }
        return Reply.json(200, Json.obj("previous", previous, "companion_messages", list));
    }

    private static long idParam(String value) {
        try {
            return value != null ? Long.parseLong(value.trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Stores the message and pushes it to the other side's private channel, with the id of the message
     * before it (previous_id); the sender's reply carries the id of the other side's last message
     * (partner_last_companion_message_id), by which the app sees whether it missed any.
     */
    private Reply addMessage(Request request) {
        Store.User user = request.requireUser();
        Invitation link = requireLink(user);
        String content = request.fields("companion_message").get("content");
        Map<String, String> media = request.fields("media_item");
        String mediaName = media.get("name");
        if ((content == null || content.trim().length() == 0) && (mediaName == null || mediaName.length() == 0)) {
            return error(422, 422, "The message is empty");
        }

        List<Message> before = conversation(link);
        int toId = user.id == link.inviterId ? link.partnerId : link.inviterId;
        Message message = new Message(store.nextId(), user.id, toId, content != null ? content : "", mediaName,
                idParam(media.get("file_size")), System.currentTimeMillis());
        messages.add(message);

        long partnerLast = 0;
        for (Message earlier : before) {
            if (earlier.fromId == toId) {
                partnerLast = earlier.id;
            }
        }
        Map<String, Object> pushed = messageJson(request, message);
        pushed.put("previous_id", before.isEmpty() ? 0 : before.get(before.size() - 1).id);
        PusherBackend.trigger(store, "private-channel-user-" + toId, "companion-message-create", Json.obj("companion_message", pushed));

        Map<String, Object> json = messageJson(request, message);
        json.put("partner_last_companion_message_id", partnerLast);
        return Reply.json(201, Json.obj("companion_message", json));
    }

    /** The user's own message, by the id in the path; another's or none is answered 404. */
    private Message ownMessage(Request request, Store.User user) {
        for (Message message : messages) {
            if (String.valueOf(message.id).equals(request.pathParams.get("id")) && message.fromId == user.id) {
                return message;
            }
        }
        throw new Reply.Halt(error(404, 404, "No such message"));
    }

    private Reply editMessage(Request request) {
        Store.User user = request.requireUser();
        Message message = ownMessage(request, user);
        String content = request.fields("companion_message").get("content");
        if ((content == null || content.trim().length() == 0) && message.mediaName == null) {
            return error(422, 422, "The message is empty");
        }
        message.content = content != null ? content : "";
        message.updatedAt = System.currentTimeMillis();
        return Reply.json(200, Json.obj("companion_message", messageJson(request, message)));
    }

    private Reply removeMessage(Request request) {
        Store.User user = request.requireUser();
        Message message = ownMessage(request, user);
        messages.remove(message);
        return Reply.json(200, Json.obj("companion_message", Json.obj("id", message.id)));
    }

    private Map<String, Object> messageJson(Request request, Message message) {
        Map<String, Object> json = Json.obj("id", message.id, "content", message.content,
                "created_at", Store.iso(message.createdAt), "updated_at", Store.iso(message.updatedAt),
                "from_user_id", message.fromId, "to_user_id", message.toId,
                "from_user", userInfo(message.fromId), "to_user", userInfo(message.toId));
        if (message.mediaName != null) {
            // The three sizes the app uploaded to attachments/users/<uid>/images/<name>/
            String prefix = request.baseUrl() + S3Backend.BUCKET + "/attachments/users/" + message.fromId + "/images/" + message.mediaName + "/";
            json.put("media_item", Json.obj("name", message.mediaName, "file_size", message.mediaSize,
                    "small_url", prefix + "small", "medium_url", prefix + "medium", "large_url", prefix + "large"));
        }
        return json;
    }

    private Map<String, Object> userInfo(int userId) {
        Store.User user = store.user(userId);
        if (user == null) {
            return Json.obj("id", userId);
        }
        Map<String, Object> json = Json.obj("id", user.id, "email", user.email, "companion_name", user.profile.get("companion_name"));
        if (user.profile.get("companion_profile_thumbnail_url") != null) {
            json.put("companion_profile_thumbnail_url", user.profile.get("companion_profile_thumbnail_url"));
        }
        return json;
    }
}
