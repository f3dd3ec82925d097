/*
 * Part of the replacement server (stands in for the app's own server and for AWS S3, which can't be
 * had): the time check, the temporary S3 credentials the app's AmazonClientManager asks for, and the
 * S3 objects (servers.md sections 7 and 9a).
 *
 * Objects are addressed path-style, /<bucket>/<key>, as the app's S3 client is pointed at the host
 * setting. A PUT stores the body (the SDK's aws-chunked body is unwrapped) and answers the ETag the
 * SDK checks (the quoted MD5 of the data); a GET gives the object back. A signed PUT must carry
 * credentials handed out here that have not expired, and a time within 15 minutes of the server's;
 * a PUT without an Authorization header is the operator's, e.g. publishing a descriptor file
 * (exercise_list/info.json, service_status.json ...): curl -T file <host><bucket>/<key>
 */
package replacement;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class S3Backend {

    /** The bucket of the app's uploads (CommonUtils.getBucket()), where the server keeps photos too. */
    public static final String BUCKET = "ptracker";
    /** The most a request's time may differ from the server's. */
    static final long MAX_SKEW = 15 * 60 * 1000L;
    /** How long handed-out credentials last. */
    static final long CREDENTIALS_LIFETIME = 60 * 60 * 1000L;

    private final Store store;

    public S3Backend(Store store) {
        this.store = store;
    }

    public void register(Router router) {
        router.add("GET", "/timecheck", this::timeCheck);
        router.add("GET", "/aws_credentials.json", this::credentials);
        router.add("PUT", "/{bucket}/{key*}", this::putObject);
        router.add("GET", "/{bucket}/{key*}", this::getObject);
    }

    /** Stores an object as a PUT would. */
    public static Store.StoredObject putObject(Store store, String bucket, String key, byte[] data, String contentType) {
        Store.StoredObject object = new Store.StoredObject(data, contentType, "\"" + md5Hex(data) + "\"", System.currentTimeMillis());
        store.putObject(bucket, key, object);
        return object;
    }

    /** The time in the form of an HTTP Date header. */
    public static String httpDate(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(millis));
    }

    /** HEAD (or GET) timecheck: the server's time in the Date header is all the app reads. */
    private Reply timeCheck(Request request) {
        return Reply.empty(200).header("Date", httpDate(System.currentTimeMillis()));
    }

    /**
     * Credentials for the logged-in user's uploads. The app sends its clock, corrected by the offset it
     * knows, as timestamp; one too far from the server's time is refused with 408, after which the app
     * fetches the time check and asks again.
     */
    private Reply credentials(Request request) {
        Store.User user = request.requireUser();
        long now = System.currentTimeMillis();
        Date timestamp = parse("yyyy-MM-dd'T'HH:mm:ss'Z'", request.param("timestamp"));
        if (timestamp == null || Math.abs(now - timestamp.getTime()) > MAX_SKEW) {
            return Reply.json(408, Json.obj("response", Json.obj("status", 408, "error_message", "The device time is too far from the server time")));
        }
        Store.Credentials issued = store.newCredentials(user, now + CREDENTIALS_LIFETIME);
        return AccountBackend.response(Json.obj("status", 200, "access_key_id", issued.accessKeyId,
                "secret_access_key", issued.secretAccessKey, "session_token", issued.sessionToken,
                "expiration", Store.iso(issued.expiresAt)));
    }

    private Reply putObject(Request request) {
        String bucket = request.pathParams.get("bucket");
        String key = request.pathParams.get("key");
        String authorization = request.header("Authorization");
        // S3 refuses a PUT without credentials with 403 AccessDenied unless the bucket allows
        // anonymous writes; here such a PUT is stored unchecked.
        if (authorization != null) {
            // The signature is never verified, where S3 would answer SignatureDoesNotMatch; only
            // the key id, the token, the expiry and the request time are checked.
            Store.Credentials credentials = store.credentials(accessKeyId(authorization));
            if (credentials == null) {
                return error(403, "InvalidAccessKeyId", "The AWS Access Key Id you provided does not exist in our records.", key);
            }
            String sessionToken = request.header("x-amz-security-token");
            if (sessionToken != null && !sessionToken.equals(credentials.sessionToken)) {
                return error(400, "InvalidToken", "The provided token is malformed or otherwise invalid.", key);
            }
            if (credentials.expiresAt < System.currentTimeMillis()) {
                return error(400, "ExpiredToken", "The provided token has expired.", key);
            }
            Date requestTime = request.header("x-amz-date") != null ? parse("yyyyMMdd'T'HHmmss'Z'", request.header("x-amz-date"))
                    : parse("EEE, dd MMM yyyy HH:mm:ss zzz", request.header("Date"));
            if (requestTime == null || Math.abs(System.currentTimeMillis() - requestTime.getTime()) > MAX_SKEW) {
                return error(403, "RequestTimeTooSkewed", "The difference between the request time and the current time is too large.", key);
            }
        }

        byte[] data = request.body;
        String sha256 = request.header("x-amz-content-sha256");
        String encoding = request.header("Content-Encoding");
        if ((sha256 != null && sha256.startsWith("STREAMING-")) || (encoding != null && encoding.contains("aws-chunked"))) {
            // The chunk signatures are skipped, not verified as S3 does.
            data = unchunk(data);
        }
        String contentType = request.header("Content-Type");
        Store.StoredObject object = putObject(store, bucket, key, data, contentType != null ? contentType : "application/octet-stream");
        return Reply.empty(200).header("ETag", object.etag);
    }

    private Reply getObject(Request request) {
        // Unlike S3, a GET asks for no credentials and never checks that the bucket exists.
        Store.StoredObject object = store.getObject(request.pathParams.get("bucket"), request.pathParams.get("key"));
        if (object == null) {
            return error(404, "NoSuchKey", "The specified key does not exist.", request.pathParams.get("key"));
        }
        return Reply.bytes(200, object.contentType, object.data)
                .header("ETag", object.etag)
                .header("Last-Modified", httpDate(object.lastModified));
    }

    /** The error body S3 gives, whose Code the SDK reads. */
    private static Reply error(int status, String code, String message, String key) {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + message
                + "</Message><Key>" + (key != null ? key.replace("&", "&amp;").replace("<", "&lt;") : "")
                + "</Key><RequestId>" + Store.randomHex(8).toUpperCase() + "</RequestId></Error>";
        return Reply.bytes(status, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    /** The key id of "AWS4-HMAC-SHA256 Credential=<id>/<date>/..." or "AWS <id>:<signature>". */
    private static String accessKeyId(String authorization) {
        int credential = authorization.indexOf("Credential=");
        if (credential >= 0) {
            int end = authorization.indexOf('/', credential);
            return end > 0 ? authorization.substring(credential + "Credential=".length(), end) : null;
        }
        if (authorization.startsWith("AWS ")) {
            int colon = authorization.indexOf(':');
            return colon > 0 ? authorization.substring(4, colon).trim() : null;
        }
        return null;
    }

    /** The data of an aws-chunked body: "<hex size>;chunk-signature=...\r\n<data>\r\n" ... up to size 0. */
    private static byte[] unchunk(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int position = 0;
        while (position < body.length) {
            int lineEnd = position;
            while (lineEnd + 1 < body.length && !(body[lineEnd] == '\r' && body[lineEnd + 1] == '\n')) {
                lineEnd++;
            }
            String line = new String(body, position, lineEnd - position, StandardCharsets.ISO_8859_1);
            int semicolon = line.indexOf(';');
            int size = Integer.parseInt((semicolon >= 0 ? line.substring(0, semicolon) : line).trim(), 16);
            if (size == 0) {
                break;
            }
            int start = lineEnd + 2;
            out.write(body, start, Math.min(size, body.length - start));
            position = start + size + 2;
        }
        return out.toByteArray();
    }

    private static String md5Hex(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Date parse(String pattern, String text) {
        if (text == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
