package com.solberix.tracker.utils;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.s3.AmazonS3Client;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The uploaders' S3 client: credentials are asked of the own host only when none are kept, a
 * refusal leaves no client and tells why, and credentials S3 rejects are asked for again. The own
 * host is a small server of this test on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class AmazonClientManagerTest {

    private HttpServer host;
    private String runHost;
    private int vendingStatus;
    private final List<String> requests = new ArrayList<String>();

    @Before
    public void startTheHost() throws IOException {
        // Port 0 lets the system pick a free port on the loopback address; the real port goes into
        // tracker.host below.
        host = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        host.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                requests.add(exchange.getRequestURI().toString());
                // Every request gets the same credentials body, but it is sent only when
                // vendingStatus is 200.
                byte[] body = ("{\"response\":{\"access_key_id\":\"AK\",\"secret_access_key\":\"SK\","
                        + "\"session_token\":\"TOKEN\",\"expiration\":\"2099-01-01T00:00:00Z\"}}").getBytes("UTF-8");
                if (vendingStatus == 200) {
                    exchange.sendResponseHeaders(200, body.length);
                    exchange.getResponseBody().write(body);
                } else {
                    // A length of -1 sends the status with no body.
                    exchange.sendResponseHeaders(vendingStatus, -1);
                }
                exchange.close();
            }
        });
        host.start();
        // Kept so stopTheHost can put back the value the run had.
        runHost = System.getProperty("tracker.host");
        System.setProperty("tracker.host", "http://localhost:" + host.getAddress().getPort() + "/");
    }

    @After
    public void stopTheHost() {
        System.setProperty("tracker.host", runHost);
        host.stop(0);
    }

    @Test
    public void credentialsAreAskedForOnlyWhenNoneAreKept() {
        AmazonClientManager manager = ApplicationPeriodTrackerLite.getAmazonClientMgr();
        // The manager comes from a static getter, so credentials kept by an earlier test would
        // skip the request counted below.
        manager.clearCredentials();

        // A device clock far from the server's: refused with 408, no client.
        vendingStatus = 408;
        // The offset is in milliseconds: -3600 * 1000 puts the clock one hour behind.
        manager.setTimeOffset(-3600 * 1000);
        assertNull(manager.s3());
        assertEquals(408, manager.getValidateResponse().getResponseCode());
        assertEquals(1, requests.size());
        assertTrue(requests.get(0).startsWith("/aws_credentials.json?timestamp="));

        vendingStatus = 200;
        manager.setTimeOffset(0);
        AmazonS3Client client = manager.s3();
        assertNotNull(client);
        assertEquals(200, manager.getValidateResponse().getResponseCode());
        // The kept client is returned again without a new request, so the count stays at 2.
        assertSame(client, manager.s3());
        assertEquals(2, requests.size());

        // An error that is not about the credentials keeps them.
        AmazonServiceException slowDown = new AmazonServiceException("slow down");
        slowDown.setErrorCode("SlowDown");
        manager.wipeCredentialsOnAuthError(slowDown);
        assertSame(client, manager.s3());
        assertEquals(2, requests.size());

        AmazonServiceException expired = new AmazonServiceException("expired");
        expired.setErrorCode("ExpiredToken");
        manager.wipeCredentialsOnAuthError(expired);
        assertNotSame(client, manager.s3());
        assertEquals(3, requests.size());

        // Leaves no credentials kept for the next test using the static manager.
        manager.clearCredentials();
    }
}
