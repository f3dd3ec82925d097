/*
 * Part of the replacement server (stands in for the app's own server, which can't be had): picks the
 * handler for a request by its method and path. A pattern is a path in which "{name}" stands for
 * a part of one path segment (e.g. "/backups/{id}.json") and a final "{name*}" for the rest of the
 * path; the values go into Request.pathParams, URL-decoded. Patterns without placeholders are tried
 * first, then those with fewer placeholders, the "{name*}" ones last; registering the same method and
 * pattern again replaces the earlier handler. Besides its own method, a route answers HEAD for GET
 * (without the body), and GET for POST, since the app's POSTs with no body (setDoOutput, then connect
 * without writing) go out as GET on a desktop JVM.
 */
package replacement;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Router {

    /** Answers one request. */
    public interface Handler {
        Reply handle(Request request) throws IOException;
    }

    private static final class Route {
        final String method;
        final String pattern;
        final Pattern regex;
        final List<String> names = new ArrayList<String>();
        final boolean rest;
        final Handler handler;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.pattern = pattern;
            this.handler = handler;
            StringBuilder regexText = new StringBuilder();
            Matcher m = Pattern.compile("\\{(\\w+)(\\*?)\\}").matcher(pattern);
            int last = 0;
            boolean hasRest = false;
            while (m.find()) {
                regexText.append(Pattern.quote(pattern.substring(last, m.start())));
                names.add(m.group(1));
                if (m.group(2).length() > 0) {
                    regexText.append("(.+)");
                    hasRest = true;
                } else {
                    regexText.append("([^/]+?)");
                }
                last = m.end();
            }
            regexText.append(Pattern.quote(pattern.substring(last)));
            this.regex = Pattern.compile(regexText.toString());
            this.rest = hasRest;
        }
    }

    private final List<Route> routes = new ArrayList<Route>();

    public synchronized void add(String method, String pattern, Handler handler) {
        for (int i = 0; i < routes.size(); i++) {
            if (routes.get(i).method.equals(method) && routes.get(i).pattern.equals(pattern)) {
                routes.remove(i);
                break;
            }
        }
        routes.add(new Route(method, pattern, handler));
        routes.sort(Comparator.comparing((Route r) -> r.rest).thenComparing(r -> r.names.size()));
    }

    /** The handler for the request, with its path values filled in, or null. */
    synchronized Handler find(Request request) {
        for (boolean rest : new boolean[] {false, true}) {
            Handler handler = find(request, rest, request.method);
            if (handler == null && request.method.equals("HEAD")) {
                handler = find(request, rest, "GET");
            }
            if (handler == null && request.method.equals("GET")) {
                handler = find(request, rest, "POST");
            }
            if (handler != null) {
                return handler;
            }
        }
        return null;
    }

    private Handler find(Request request, boolean rest, String method) {
        for (Route route : routes) {
            if (route.rest != rest || !route.method.equals(method)) {
                continue;
            }
            Matcher m = route.regex.matcher(request.path);
            if (m.matches()) {
                for (int i = 0; i < route.names.size(); i++) {
                    request.pathParams.put(route.names.get(i), URLDecoder.decode(m.group(i + 1).replace("+", "%2B"), StandardCharsets.UTF_8));
                }
                return route.handler;
            }
        }
        return null;
    }
}
