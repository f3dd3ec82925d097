package com.solberix.tracker.ttc.other;

import org.json.JSONArray;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;

/**
 * Robolectric's WebView runs no JavaScript: this runs what a "javascript:" URL of the app holds in the page scripts
 * of src/main/assets/ttc with node (src/test/js/page.js), and hands the calls the page made to its Android interface
 * to the app's interface object, as the WebView would.
 */
public final class TTCPage {

    private TTCPage() {
    }

    /**
     * @param scripts the page scripts, e.g. "ttc.js,ttc_chart.js"
     * @param code    "javascript:" URLs the app loaded, in order (or script text standing for what the user does)
     * @return the calls the page made, each [name, arguments...]
     */
    public static JSONArray run(String scripts, String... code) throws Exception {
        StringBuilder script = new StringBuilder();
        for (String part : code) {
            // Node evaluates plain script, so the URL scheme is stripped; ";\n" keeps consecutive
            // calls apart.
            script.append(part.startsWith("javascript:") ? part.substring("javascript:".length()) : part).append(";\n");
        }
        // stderr goes to a file so it cannot fill a pipe and stall node, and its text becomes the
        // failure message.
        File errors = File.createTempFile("ttc-page", ".txt");
        Process node = new ProcessBuilder("node", "src/test/js/page.js", scripts)
                .redirectError(errors).start();
        // Closing stdin tells node the script is complete.
        try (OutputStream in = node.getOutputStream()) {
            in.write(script.toString().getBytes(StandardCharsets.UTF_8));
        }
        // stdout is read fully before waitFor, so node is never blocked on a full output pipe.
        String out = new String(node.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(new String(Files.readAllBytes(errors.toPath()), StandardCharsets.UTF_8), 0, node.waitFor());
        return new JSONArray(out);
    }

    public static void deliver(WebViewJavaScriptInterface bridge, JSONArray calls) throws Exception {
        for (int i = 0; i < calls.length(); i++) {
            JSONArray call = calls.getJSONArray(i);
            // Element 0 is the call's name and the rest are its arguments; any other name fails
            // the test.
            switch (call.getString(0)) {
                case "set_ovulations":
                    bridge.set_ovulations(call.getString(1));
                    break;
                case "set_chart_images_count":
                    bridge.set_chart_images_count(call.getString(1));
                    break;
                case "set_chart_image":
                    bridge.set_chart_image(call.getString(1));
                    break;
                case "chart_loaded":
                    bridge.chart_loaded();
                    break;
                case "left_end_of_chart_reached":
                    bridge.left_end_of_chart_reached(call.getString(1), call.getString(2));
                    break;
                case "right_end_of_chart_reached":
                    bridge.right_end_of_chart_reached(call.getString(1), call.getString(2));
                    break;
                default:
                    throw new AssertionError("unknown call " + call);
            }
        }
    }

    /** @return the names of the calls, in order */
    public static String names(JSONArray calls) throws Exception {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < calls.length(); i++) {
            // Names are joined with bare commas, e.g. "chart_loaded,set_chart_images_count".
            names.append(i > 0 ? "," : "").append(calls.getJSONArray(i).getString(0));
        }
        return names.toString();
    }
}
