/*
 * Part of the replacement server (stands in for the app's own server, which can't be had): the account
 * and backup API the app calls on its own host (servers.md section 2). Sign up, log in (the outcome
 * is in response.status of a 200 reply, and a session cookie is set), profile, password and email,
 * registered devices, backups, patron subscription, email lookup.
 *
 * The real server mails links for the steps a person takes outside the app; here they are plain
 * requests that a test or a person makes:
 *   GET /users/activate?email=...                           activates a new account
 *   GET /password_resets/update?email=...&password=...      sets the password after a reset request
 *   GET /email_changes/confirm?email=...&new_email=...      changes the email after a change request
 * An account that is not activated within ACTIVATION_DAYS of sign-up is removed at its next login.
 */
package replacement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

public final class AccountBackend {

    /** Days a new account has to be activated in. */
    public static final int ACTIVATION_DAYS = 30;
    /** The shortest password; the app's own forms ask for at least 4 characters. */
    static final int MIN_PASSWORD_LENGTH = 4;

    /** user[...] fields the app may not set through a form. */
    private static final Set<String> SERVER_FIELDS = new HashSet<String>(Arrays.asList("id", "email", "token", "password",
            "password_confirmation", "created_at", "moderator", "can_moderate", "companion_status", "companion_disabled",
            "require_password_change", "joined_challenges", "backups_count", "remote_devices", "patron_info", "device_model",
            "device_os"));
    private static final Set<String> INTEGER_FIELDS = new HashSet<String>(Arrays.asList("age", "birth_month", "birth_day",
            "gender", "ttc_mode", "pregnancy_mode"));
    private static final Set<String> BOOLEAN_FIELDS = new HashSet<String>(Arrays.asList("show_age"));

    private final Store store;

    public AccountBackend(Store store) {
        this.store = store;
    }

    public void register(Router router) {
        router.add("POST", "/sessions.json", this::login);
        router.add("GET", "/logout.json", this::logout);
        router.add("POST", "/users.json", this::signUp);
        router.add("GET", "/users/activate", this::activate);
        router.add("POST", "/users/send_activation.json", this::sendActivation);
        router.add("POST", "/users/email_lookup.json", this::emailLookup);
        router.add("PUT", "/users/me.json", this::updateProfile);
        router.add("GET", "/users/my_profile.json", this::myProfile);
        router.add("GET", "/users/health_challenge_notifications.json", this::healthChallengeNotifications);
        router.add("POST", "/users/change_password.json", this::changePassword);
        router.add("DELETE", "/users/remove.json", this::remove);
        router.add("POST", "/password_resets.json", this::requestPasswordReset);
        router.add("GET", "/password_resets/update", this::resetPassword);
        router.add("POST", "/email_changes.json", this::requestEmailChange);
        router.add("GET", "/email_changes/confirm", this::changeEmail);
        router.add("POST", "/api/v2/remote_devices.json", this::addRemoteDevice);
        router.add("DELETE", "/api/v2/remote_devices/{id}.json", this::removeRemoteDevice);
        router.add("GET", "/backups.json", this::listBackups);
        router.add("GET", "/backups/{id}.json", this::backup);
        router.add("POST", "/backups.json", this::addBackup);
        router.add("POST", "/api/v2/patron/subscribe.json", this::subscribe);
    }

    // replies

    /** {"response": inner} in a 200 reply; the outcome the app reads is inner's "status". */
    public static Reply response(Map<String, Object> inner) {
        return Reply.json(200, Json.obj("response", inner));
    }

    private static Reply link(int status, String text) {
        return Reply.text(status, text + "\n");
    }

    private static String sessionCookie(String value, boolean expire) {
        return Request.SESSION_COOKIE + "=" + value + "; Path=/; HttpOnly" + (expire ? "; Max-Age=0" : "");
    }

    /**
     * The user as the app reads it (container/UserProfile): id, email, token, the profile fields,
     * backups_count, remote_devices, patron_info, and what the other backends add.
     */
    public static Map<String, Object> userJson(Store store, Store.User user) {
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("id", user.id);
        json.put("email", user.email);
        json.put("token", user.token);
        json.put("created_at", Store.iso(user.createdAt));
        json.putAll(user.profile);
        json.put("backups_count", store.backupsOf(user).size());
        List<Object> devices = new ArrayList<Object>();
        for (Store.RemoteDevice device : store.remoteDevicesOf(user)) {
            devices.add(Json.obj("remote_device", remoteDeviceJson(device)));
        }
        json.put("remote_devices", devices);
        json.put("patron_info", patronInfo(user));
        for (BiConsumer<Store.User, Map<String, Object>> part : store.userJsonParts()) {
            part.accept(user, json);
        }
        return json;
    }

    /** The patron state the server decides from the recorded subscription: 0 none, 1 active, 2 expired. */
    public static Map<String, Object> patronInfo(Store.User user) {
        Store.Subscription subscription = user.subscription;
        if (subscription == null) {
            return Json.obj("patron_subscription_status", 0, "patron_subscription_android_free_trial_used", false);
        }
        int status = System.currentTimeMillis() < subscription.expiresAt ? 1 : 2;
        return Json.obj("patron_subscription_status", status,
                "patron_subscription_android_free_trial_used", "android".equals(subscription.platform),
                "patron_subscription_expires_at", Store.iso(subscription.expiresAt),
                "patron_subscription_created_at", Store.iso(subscription.createdAt),
                "patron_subscription_platform", subscription.platform,
                "patron_subscription_cancelled_at_period_end", subscription.cancelledAtPeriodEnd);
    }

    private static Map<String, Object> remoteDeviceJson(Store.RemoteDevice device) {
        return Json.obj("id", device.id, "token", device.token, "app_id", device.appId,
                "operating_system", device.operatingSystem, "environment", device.environment);
    }

    private static Map<String, Object> backupJson(Store.Backup backup) {
        return Json.obj("id", backup.id, "name", backup.name, "created_at", Store.iso(backup.createdAt),
                "device_name", backup.deviceName, "item_file_size", backup.size);
    }

    /** The URL the backup's XML is read from: the S3 object users/<uid>/backups/<name>.xml */
    public static String backupUrl(Request request, Store.Backup backup) {
        return request.baseUrl() + S3Backend.BUCKET + "/users/" + backup.userId + "/backups/" + backup.name + ".xml";
    }

    private static int daysLeftBeforeExpiry(Store.User user) {
        long days = (System.currentTimeMillis() - user.createdAt) / (24L * 60 * 60 * 1000);
        return (int) Math.max(0, ACTIVATION_DAYS - days);
    }

    private static boolean isValidEmail(String email) {
        return email != null && email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    /** Stores the user[...] fields the app may set, numbers and flags typed as the app reads them. */
    private static void applyProfile(Store.User user, Map<String, String> fields) {
        for (Map.Entry<String, String> field : fields.entrySet()) {
            String name = field.getKey();
            String value = field.getValue();
            if (SERVER_FIELDS.contains(name)) {
                continue;
            }
            if (INTEGER_FIELDS.contains(name)) {
                try {
                    user.profile.put(name, Integer.parseInt(value.trim()));
                } catch (NumberFormatException e) {
                    user.profile.remove(name);
                }
            } else if (BOOLEAN_FIELDS.contains(name)) {
                user.profile.put(name, value.trim().equals("true") || value.trim().equals("1"));
            } else {
                user.profile.put(name, value);
            }
        }
    }

    // sign up, activation, login

    private Reply signUp(Request request) {
        Map<String, String> fields = request.fields("user");
        String email = fields.get("email");
        String password = fields.get("password");
        String confirmation = fields.get("password_confirmation");

        Map<String, Object> errors = new LinkedHashMap<String, Object>();
        if (!isValidEmail(email)) {
            errors.put("email", Arrays.asList("is invalid"));
        } else if (store.userByEmail(email) != null) {
            errors.put("email", Arrays.asList("has already been taken"));
        }
        if (password == null || password.length() < MIN_PASSWORD_LENGTH) {
            errors.put("password", Arrays.asList("is too short (minimum is " + MIN_PASSWORD_LENGTH + " characters)"));
        }
        if (confirmation == null || confirmation.length() == 0) {
            errors.put("password_confirmation", Arrays.asList("can't be blank"));
        } else if (!confirmation.equals(password)) {
            errors.put("password_confirmation", Arrays.asList("doesn't match Password"));
        }
        if (!errors.isEmpty()) {
            // The app parses "error" as a JSON text of its own
            return response(Json.obj("status", 422, "error", Json.write(errors)));
        }

        Store.User user = store.addUser(email.trim(), password);
        user.profile.put("moderator", 0);
        user.profile.put("can_moderate", false);
        user.profile.put("companion_status", 0);
        user.profile.put("companion_disabled", false);
        user.profile.put("ttc_mode", 0);
        user.profile.put("pregnancy_mode", 0);
        user.profile.put("joined_challenges", false);
        applyProfile(user, fields);
        for (String name : new String[] {"device_model", "device_os"}) {
            if (fields.get(name) != null) {
                user.device.put(name, fields.get(name));
            }
        }
        if (request.param("device_id") != null) {
            user.device.put("device_id", request.param("device_id"));
        }
        return response(Json.obj("status", 200, "id", user.id, "email", user.email));
    }

    /** The link of the activation mail. */
    private Reply activate(Request request) {
        Store.User user = store.userByEmail(request.param("email"));
        if (user == null) {
            return link(404, "No account for this email");
        }
        if (user.active) {
            return link(200, "The account " + user.email + " is already activated");
        }
        user.active = true;
        return link(200, "The account " + user.email + " is activated");
    }

    private Reply sendActivation(Request request) {
        Store.User user = store.userByEmail(request.param("email"));
        if (user == null) {
            return response(Json.obj("status", 404, "error_message", "Invalid Email"));
        }
        if (user.active) {
            return response(Json.obj("status", 422, "error_message", "The account is already activated"));
        }
        return response(Json.obj("status", 200, "email", user.email));
    }

    private Reply emailLookup(Request request) {
        return response(Json.obj("status", store.userByEmail(request.param("email")) != null ? 1 : 0));
    }

    private Reply login(Request request) {
        Store.User user = store.userByEmail(request.param("email"));
        if (user != null && !user.active && daysLeftBeforeExpiry(user) <= 0) {
            store.removeUser(user);
            user = null;
        }
        if (user == null) {
            return response(Json.obj("status", 401, "error_message", "Invalid Email"));
        }
        if (!user.password.equals(request.param("password"))) {
            return response(Json.obj("status", 401, "error_message", "Invalid Password"));
        }
        if (!user.active) {
            return response(Json.obj("status", 403, "days_left_before_expiry", daysLeftBeforeExpiry(user)));
        }

        for (String name : new String[] {"device_id", "device_model", "device_os", "utc_offset"}) {
            if (request.param(name) != null) {
                user.device.put(name, request.param(name));
            }
        }
        Map<String, Object> inner = Json.obj("status", 200);
        inner.putAll(userJson(store, user));
        return response(inner).header("Set-Cookie", sessionCookie(store.newSession(user), false));
    }

    private Reply logout(Request request) {
        store.endSession(request.cookie(Request.SESSION_COOKIE));
        return response(Json.obj("status", 200)).header("Set-Cookie", sessionCookie("", true));
    }

    // profile

    private Reply updateProfile(Request request) {
        Store.User user = request.requireUser();
        applyProfile(user, request.fields("user"));

        // A photo part: user[photo] or user[companion_photo]; the one picture serves all three sizes
        for (Request.Part part : request.parts.values()) {
            if (part.filename == null) {
                continue;
            }
            String prefix = part.name.equals("user[photo]") ? "profile" : part.name.equals("user[companion_photo]") ? "companion_profile" : null;
            if (prefix != null) {
                String key = "users/" + user.id + "/" + prefix + "/" + Store.randomHex(16) + ".jpg";
                S3Backend.putObject(store, S3Backend.BUCKET, key, part.data, "image/jpeg");
                String url = request.baseUrl() + S3Backend.BUCKET + "/" + key;
                user.profile.put(prefix + "_thumbnail_url", url);
                user.profile.put(prefix + "_196_image_url", url);
                user.profile.put(prefix + "_640_image_url", url);
            }
        }

        Map<String, Object> inner = Json.obj("status", 200);
        inner.putAll(userJson(store, user));
        return response(inner);
    }

    private Reply myProfile(Request request) {
        return Reply.json(200, Json.obj("user", userJson(store, request.requireUser())));
    }

    private Reply healthChallengeNotifications(Request request) {
        Store.User user = request.requireUser();
        Object count = user.profile.get("challenges_needed_actions_count");
        return Reply.json(200, Json.obj("challenges_needed_actions_count", count != null ? count : 0,
                "joined_challenges", user.profile.get("joined_challenges")));
    }

    // password, email, removal

    private Reply changePassword(Request request) {
        Store.User user = request.requireUser();
        String password = request.fields("user").get("password");
        if (password == null || password.length() < MIN_PASSWORD_LENGTH) {
            return Reply.json(422, Json.obj("error", Json.obj("code", 422, "message", "The password is too short")));
        }
        user.password = password;
        user.profile.put("require_password_change", false);
        return Reply.json(200, userJson(store, user));
    }

    private Reply requestPasswordReset(Request request) {
        Store.User user = store.userByEmail(request.param("email"));
        if (user == null) {
            return response(Json.obj("status", 401, "error_message", "Invalid Email"));
        }
        user.passwordResetRequested = true;
        return response(Json.obj("status", 200, "email", user.email));
    }

    /** The link of the password reset mail. */
    private Reply resetPassword(Request request) {
        Store.User user = store.userByEmail(request.param("email"));
        if (user == null || !user.passwordResetRequested) {
            return link(404, "No password reset was asked for this email");
        }
        String password = request.param("password");
        if (password == null || password.length() < MIN_PASSWORD_LENGTH) {
            return link(422, "The password must be at least " + MIN_PASSWORD_LENGTH + " characters long");
        }
        user.password = password;
        user.passwordResetRequested = false;
        return link(200, "The password of " + user.email + " is changed");
    }

    private Reply requestEmailChange(Request request) {
        Store.User user = request.requireUser();
        user.emailChangeRequested = true;
        return response(Json.obj("status", 200, "email", user.email));
    }

    /** The link of the email change mail. */
    private Reply changeEmail(Request request) {
        Store.User user = store.userByEmail(request.param("email"));
        if (user == null || !user.emailChangeRequested) {
            return link(404, "No email change was asked for this email");
        }
        String newEmail = request.param("new_email");
        if (!isValidEmail(newEmail)) {
            return link(422, "The new email is not valid");
        }
        if (store.userByEmail(newEmail) != null) {
            return link(422, "The new email belongs to an account already");
        }
        user.email = newEmail.trim();
        user.emailChangeRequested = false;
        return link(200, "The email is changed to " + user.email);
    }

    private Reply remove(Request request) {
        Store.User user = request.requireUser();
        store.removeUser(user);
        return response(Json.obj("status", 200)).header("Set-Cookie", sessionCookie("", true));
    }

    // remote devices

    private Reply addRemoteDevice(Request request) {
        Store.User user = request.requireUser();
        Map<String, String> fields = request.fields("remote_device");
        String token = fields.get("token");
        String appId = fields.get("app_id");
        if (token == null || token.length() == 0) {
            return Reply.json(422, Json.obj("error", Json.obj("code", 422, "message", "The token is missing")));
        }
        for (Store.RemoteDevice device : store.remoteDevicesOf(user)) {
            if (device.token.equals(token) && String.valueOf(device.appId).equals(String.valueOf(appId))) {
                return Reply.json(200, Json.obj("remote_device", remoteDeviceJson(device)));
            }
        }
        Store.RemoteDevice device = store.addRemoteDevice(user, token, appId, fields.get("operating_system"), fields.get("environment"));
        return Reply.json(201, Json.obj("remote_device", remoteDeviceJson(device)));
    }

    private Reply removeRemoteDevice(Request request) {
        Store.User user = request.requireUser();
        for (Store.RemoteDevice device : store.remoteDevicesOf(user)) {
            if (String.valueOf(device.id).equals(request.pathParams.get("id"))) {
                store.removeRemoteDevice(device);
                return Reply.json(200, Json.obj("remote_device", remoteDeviceJson(device)));
            }
        }
        return Reply.json(404, Json.obj("error", Json.obj("code", 404, "message", "No such device")));
    }

    // backups

    private Reply listBackups(Request request) {
        Store.User user = request.requireUser();
        List<Store.Backup> backups = store.backupsOf(user);
        if ("1".equals(request.param("count15")) && backups.size() > 15) {
            backups = backups.subList(0, 15);
        }
        List<Object> items = new ArrayList<Object>();
        for (Store.Backup backup : backups) {
            items.add(Json.obj("backup", backupJson(backup)));
        }
        return response(Json.obj("status", 200, "items", items));
    }

    /** One backup by id, or the newest with "latest", and the URL of its XML. */
    private Reply backup(Request request) {
        Store.User user = request.requireUser();
        String id = request.pathParams.get("id");
        for (Store.Backup backup : store.backupsOf(user)) {
            if (id.equals("latest") || id.equals(String.valueOf(backup.id))) {
                return response(Json.obj("status", 200, "url", backupUrl(request, backup), "backup", backupJson(backup)));
            }
        }
        return Reply.json(404, Json.obj("response", Json.obj("status", 404, "error_message", "No such backup")));
    }

    private Reply addBackup(Request request) {
        Store.User user = request.requireUser();
        Map<String, String> fields = request.fields("backup");
        String name = fields.get("name");
        if (name == null || name.length() == 0) {
            return Reply.json(422, Json.obj("response", Json.obj("status", 422, "error_message", "The backup name is missing")));
        }
        long size;
        try {
            size = Long.parseLong(String.valueOf(fields.get("item_file_size")).trim());
        } catch (NumberFormatException e) {
            size = 0;
        }
        Store.Backup backup = store.addBackup(user, name, size, fields.get("device_name"));
        return Reply.json(201, Json.obj("response", Json.obj("status", 201, "item", Json.obj("backup", backupJson(backup)))));
    }

    // patron

    /**
     * Records the posted purchase as the user's subscription (a monthly or yearly term from now, by the
     * product id; the same purchase token again keeps its term) and answers the patron state.
     */
    private Reply subscribe(Request request) {
        Store.User user = request.requireUser();
        if (!user.token.equals(request.param("token"))) {
            return Reply.json(200, Json.obj("success", false, "error_message", "Invalid token"));
        }
        Map<String, String> fields = request.fields("subscription");
        String purchaseToken = fields.get("purchase_token");
        String productId = fields.get("product_id");
        if (purchaseToken == null || purchaseToken.length() == 0 || productId == null || productId.length() == 0) {
            return Reply.json(200, Json.obj("success", false, "error_message", "Invalid purchase"));
        }

        Store.Subscription subscription = user.subscription;
        if (subscription == null || !purchaseToken.equals(subscription.purchaseToken)) {
            subscription = new Store.Subscription();
            subscription.createdAt = System.currentTimeMillis();
            Calendar expiry = Calendar.getInstance();
            expiry.setTimeInMillis(subscription.createdAt);
            expiry.add(productId.contains("year") ? Calendar.YEAR : Calendar.MONTH, 1);
            subscription.expiresAt = expiry.getTimeInMillis();
            subscription.purchaseToken = purchaseToken;
            user.subscription = subscription;
        }
        subscription.platform = fields.get("platform");
        subscription.productId = productId;
        subscription.orderId = fields.get("order_id");
        subscription.packageName = fields.get("package_name");
        return Reply.json(200, Json.obj("success", true, "data", Json.obj("patron_info", patronInfo(user))));
    }
}
