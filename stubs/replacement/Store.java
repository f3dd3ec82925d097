/*
 * Part of the replacement server (stands in for the app's own server, which can't be had): everything
 * it keeps, in memory, for as long as it runs: accounts, sessions, backups, registered devices,
 * patron subscriptions, the stored S3 objects and the S3 credentials handed out. The backends of other
 * parts of the server keep their own data in their own classes, and may add keys to a user's JSON
 * through addUserJsonPart.
 */
package replacement;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.BiConsumer;

public final class Store {

    /** One account. */
    public static final class User {
        public final int id;
        public String email;
        public String password;
        /** Named "token" in the user JSON; the patron subscription and Pusher auth send it back. */
        public final String token;
        /** Set by the activation link. */
        public boolean active;
        public final long createdAt;
        /** The user[...] fields the app sent, and the ones the server keeps; all go into the user JSON. */
        public final Map<String, Object> profile = new LinkedHashMap<String, Object>();
        /** The device of the last login (device_id, device_model, device_os, utc_offset). */
        public final Map<String, String> device = new LinkedHashMap<String, String>();
        public Subscription subscription;
        /** Set by a password reset or email change request; the link in the mail needs it. */
        public boolean passwordResetRequested;
        public boolean emailChangeRequested;

        User(int id, String email, String password, String token, long createdAt) {
            this.id = id;
            this.email = email;
            this.password = password;
            this.token = token;
            this.createdAt = createdAt;
        }
    }

    /** A backup the app uploaded to S3 and then posted. */
    public static final class Backup {
        public final int id;
        public final int userId;
        /** The uuid of the S3 object users/<uid>/backups/<name>.xml */
        public final String name;
        public final long size;
        public final String deviceName;
        public final long createdAt;

        Backup(int id, int userId, String name, long size, String deviceName, long createdAt) {
            this.id = id;
            this.userId = userId;
            this.name = name;
            this.size = size;
            this.deviceName = deviceName;
            this.createdAt = createdAt;
        }
    }

    /** A device registered for push messages. */
    public static final class RemoteDevice {
        public final int id;
        public final int userId;
        public final String token;
        public final String appId;
        public final String operatingSystem;
        public final String environment;

        RemoteDevice(int id, int userId, String token, String appId, String operatingSystem, String environment) {
            this.id = id;
            this.userId = userId;
            this.token = token;
            this.appId = appId;
            this.operatingSystem = operatingSystem;
            this.environment = environment;
        }
    }

    /** A patron subscription, recorded when a purchase is posted to api/v2/patron/subscribe.json */
    public static final class Subscription {
        public String platform;
        public String productId;
        public String purchaseToken;
        public String orderId;
        public String packageName;
        public long createdAt;
        public long expiresAt;
        public boolean cancelledAtPeriodEnd;
    }

    /** An object put into a bucket. */
    public static final class StoredObject {
        public final byte[] data;
        public final String contentType;
        /** The quoted hex MD5 of the data, as S3 gives it. */
        public final String etag;
        public final long lastModified;

        public StoredObject(byte[] data, String contentType, String etag, long lastModified) {
            this.data = data;
            this.contentType = contentType;
            this.etag = etag;
            this.lastModified = lastModified;
        }
    }

    /** Temporary S3 credentials handed out to a logged-in user. */
    public static final class Credentials {
        public final String accessKeyId;
        public final String secretAccessKey;
        public final String sessionToken;
        public final int userId;
        public final long expiresAt;

        Credentials(String accessKeyId, String secretAccessKey, String sessionToken, int userId, long expiresAt) {
            this.accessKeyId = accessKeyId;
            this.secretAccessKey = secretAccessKey;
            this.sessionToken = sessionToken;
            this.userId = userId;
            this.expiresAt = expiresAt;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    private int lastId;
    private final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
    private final Map<String, Integer> sessions = new LinkedHashMap<String, Integer>();
    private final List<Backup> backups = new ArrayList<Backup>();
    private final List<RemoteDevice> remoteDevices = new ArrayList<RemoteDevice>();
    private final Map<String, StoredObject> objects = new LinkedHashMap<String, StoredObject>();
    private final Map<String, Credentials> credentials = new LinkedHashMap<String, Credentials>();
    private final List<BiConsumer<User, Map<String, Object>>> userJsonParts = new ArrayList<BiConsumer<User, Map<String, Object>>>();

    public synchronized int nextId() {
        return ++lastId;
    }

    /** Random hex of the given number of bytes. */
    public static String randomHex(int bytes) {
        byte[] data = new byte[bytes];
        RANDOM.nextBytes(data);
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** A time as the app parses it: "2020-01-02T03:04:05Z". */
    public static String iso(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    // accounts

    public synchronized User addUser(String email, String password) {
        User user = new User(nextId(), email, password, randomHex(20), System.currentTimeMillis());
        users.put(user.id, user);
        return user;
    }

    public synchronized User user(int id) {
        return users.get(id);
    }

    /** The account with this email, in any case, or null. */
    public synchronized User userByEmail(String email) {
        if (email != null) {
            for (User user : users.values()) {
                if (user.email.equalsIgnoreCase(email.trim())) {
                    return user;
                }
            }
        }
        return null;
    }

    public synchronized User userByToken(String token) {
        if (token != null) {
            for (User user : users.values()) {
                if (user.token.equals(token)) {
                    return user;
                }
            }
        }
        return null;
    }

    /** Removes the account with its sessions, backups, devices and credentials. */
    public synchronized void removeUser(User user) {
        users.remove(user.id);
        sessions.values().removeIf(id -> id == user.id);
        backups.removeIf(b -> b.userId == user.id);
        remoteDevices.removeIf(d -> d.userId == user.id);
        credentials.values().removeIf(c -> c.userId == user.id);
    }

    /** Registers keys that every user JSON of the server gets (e.g. companion or social data). */
    public synchronized void addUserJsonPart(BiConsumer<User, Map<String, Object>> part) {
        userJsonParts.add(part);
    }

    synchronized List<BiConsumer<User, Map<String, Object>>> userJsonParts() {
        return new ArrayList<BiConsumer<User, Map<String, Object>>>(userJsonParts);
    }

    // sessions

    public synchronized String newSession(User user) {
        String id = randomHex(24);
        sessions.put(id, user.id);
        return id;
    }

    public synchronized User sessionUser(String sessionId) {
        Integer userId = sessionId != null ? sessions.get(sessionId) : null;
        return userId != null ? users.get(userId) : null;
    }

    public synchronized void endSession(String sessionId) {
        if (sessionId != null) {
            sessions.remove(sessionId);
        }
    }

    // backups

    public synchronized Backup addBackup(User user, String name, long size, String deviceName) {
        Backup backup = new Backup(nextId(), user.id, name, size, deviceName, System.currentTimeMillis());
        backups.add(backup);
        return backup;
    }

    /** The user's backups, newest first. */
    public synchronized List<Backup> backupsOf(User user) {
        List<Backup> list = new ArrayList<Backup>();
        for (Backup backup : backups) {
            if (backup.userId == user.id) {
                list.add(0, backup);
            }
        }
        return list;
    }

    // remote devices

    public synchronized RemoteDevice addRemoteDevice(User user, String token, String appId, String operatingSystem, String environment) {
        RemoteDevice device = new RemoteDevice(nextId(), user.id, token, appId, operatingSystem, environment);
        remoteDevices.add(device);
        return device;
    }

    public synchronized List<RemoteDevice> remoteDevicesOf(User user) {
        List<RemoteDevice> list = new ArrayList<RemoteDevice>();
        for (RemoteDevice device : remoteDevices) {
            if (device.userId == user.id) {
                list.add(device);
            }
        }
        return list;
    }

    public synchronized void removeRemoteDevice(RemoteDevice device) {
        remoteDevices.remove(device);
    }

    // S3 objects and credentials

    public synchronized void putObject(String bucket, String key, StoredObject object) {
        objects.put(bucket + "/" + key, object);
    }

    public synchronized StoredObject getObject(String bucket, String key) {
        return objects.get(bucket + "/" + key);
    }

    public synchronized Credentials newCredentials(User user, long expiresAt) {
        Credentials issued = new Credentials("ASIA" + randomHex(8).toUpperCase(), randomHex(20), randomHex(32), user.id, expiresAt);
        credentials.put(issued.accessKeyId, issued);
        return issued;
    }

    public synchronized Credentials credentials(String accessKeyId) {
        return accessKeyId != null ? credentials.get(accessKeyId) : null;
    }
}
