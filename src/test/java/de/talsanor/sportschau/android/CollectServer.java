/*
 * Runs an https MockWebServer for analytics requests and reads back what arrived, as "path body"
 * strings in arrival order. The constructor must run before the code under test connects, because
 * it replaces the default socket factory of HttpsURLConnection for the whole JVM with one that
 * trusts only this server's certificate.
 */
package de.talsanor.sportschau.android;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * A local collect server for the analytics events, over https as the Piano SDK reaches a collect domain: a
 * certificate for localhost, trusted by this JVM's https connections.
 */
public final class CollectServer implements AutoCloseable {
    public final MockWebServer server = new MockWebServer();

    public CollectServer() throws Exception {
        // The certificate names the canonical host of localhost, so it matches the host name that
        // domain() hands out.
        String host = InetAddress.getByName("localhost").getCanonicalHostName();
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName(host).build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        HttpsURLConnection.setDefaultSSLSocketFactory(
                new HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
        // Up to 100 requests get an empty default response; each test here needs far fewer.
        for (int i = 0; i < 100; i++) server.enqueue(new MockResponse());
        server.start();
    }

    /** "host:port", the collect domain as the app's configuration gives it (without a scheme). */
    public String domain() {
        return server.getHostName() + ":" + server.getPort();
    }

    /** The events that arrived within the wait, as "path body". */
    public List<String> received(int count) throws InterruptedException {
        List<String> requests = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // takeRequest returns null after five seconds without a request; the loop then stops,
            // so the list can be shorter than count.
            RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
            if (request == null) break;
            requests.add(request.getPath() + " " + request.getBody().readUtf8());
        }
        return requests;
    }

    /** Whether anything (more) arrived within a short wait. */
    public boolean quiet() throws InterruptedException {
        // A request that arrives during this wait is taken off the queue and no longer shows up in
        // received.
        return server.takeRequest(500, TimeUnit.MILLISECONDS) == null;
    }

    @Override
    public void close() throws Exception {
        server.shutdown();
    }
}
