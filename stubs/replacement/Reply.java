/*
 * Part of the replacement server (stands in for the app's own server, which can't be had): one HTTP
 * reply, its status, headers and body. A handler returns one, or throws Halt to answer at once
 * (e.g. 401 when no one is logged in).
 */
package replacement;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class Reply {

    final int status;
    final String contentType;
    final byte[] body;
    final List<String[]> headers = new ArrayList<String[]>();

    private Reply(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    public static Reply json(int status, Object value) {
        return new Reply(status, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    public static Reply text(int status, String text) {
        return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    public static Reply bytes(int status, String contentType, byte[] body) {
        return new Reply(status, contentType, body);
    }

    /** A reply with no body at all. */
    public static Reply empty(int status) {
        return new Reply(status, null, new byte[0]);
    }

    public Reply header(String name, String value) {
        headers.add(new String[] {name, value});
        return this;
    }

    /** Answers the request at once with the given reply. */
    public static class Halt extends RuntimeException {
        private static final long serialVersionUID = 1L;

        final Reply reply;

        public Halt(Reply reply) {
            super(null, null, false, false);
            this.reply = reply;
        }
    }
}
