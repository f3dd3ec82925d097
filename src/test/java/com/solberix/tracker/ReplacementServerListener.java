package com.solberix.tracker;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

import java.net.URI;

import replacement.ReplacementServer;

/**
 * Starts the replacement server once for the whole test run, outside Robolectric's sandboxes, on the
 * port of the tracker.host setting that the pom gives the test JVM. The app's classes read that
 * setting (some of them once, when they load), so every test class talks to this one server.
 */
public class ReplacementServerListener extends RunListener {

    private ReplacementServer server;

    @Override
    public void testRunStarted(Description description) throws Exception {
        // The app's classes read host and port from the same tracker.host setting, so only the
        // port is needed here to meet them.
        server = ReplacementServer.start(URI.create(System.getProperty("tracker.host")).getPort());
    }

    @Override
    public void testRunFinished(Result result) {
        // This runs once after the last test class, so the server outlives every Robolectric
        // sandbox.
        server.stop();
    }
}
