/*
 * Checks HttpUtil's GET and POST results and CookieUtil's add, get and remove against an embedded
 * Jetty server on 127.0.0.1. start() runs once before the tests: it makes a fresh self-signed key
 * pair, sets it as the JVM trust store, and opens one plain and one TLS connector. The tests then
 * call the server either through HttpUtil or through raw connections from open(). The handler
 * echoes the request method and parameter, or calls the cookie utilities, depending on the path.
 */
package com.altalix.framework.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.altalix.framework.core.util.CookieUtil;
import com.altalix.framework.core.util.HttpUtil;
import com.altalix.framework.data.bean.DaoResult;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Scanner;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.util.IO;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.junit.BeforeClass;
import org.junit.Test;

/** HttpUtil and CookieUtil against a server on 127.0.0.1, over http and https with a self-signed certificate. */
public class HttpTest {

    /**
     * Base URLs of the two connectors, set only after the server has started and its ports are
     * known.
     */
    private static String http;
    private static String https;

    @BeforeClass
    public static void start() throws Exception {
        // keytool exits with an error if the alias already exists, so a keystore left by an
        // earlier run is deleted first.
        File keystore = new File("target/test-keystore.p12");
        keystore.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "test",
                "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", keystore.getPath(), "-storepass", "secret").inheritIO().start();
        // A nonzero exit status means no usable keystore, so setup stops here.
        assertEquals(0, keytool.waitFor());
        // The generated keystore also serves as the JVM-wide trust store. These properties must be
        // set before the default SSL context is first created for the self-signed certificate to
        // be accepted.
        System.setProperty("javax.net.ssl.trustStore", keystore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");

        Server server = new Server();
        SslContextFactory.Server ssl = new SslContextFactory.Server();
        ssl.setKeyStorePath(keystore.getAbsolutePath());
        ssl.setKeyStorePassword("secret");
        // No port is set, so each connector binds a free port; the port is read back with
        // getLocalPort() after start().
        ServerConnector plain = new ServerConnector(server);
        ServerConnector secure = new ServerConnector(server, ssl);
        plain.setHost("127.0.0.1");
        secure.setHost("127.0.0.1");
        server.addConnector(plain);
        server.addConnector(secure);
        server.setHandler(new AbstractHandler() {
            @Override
            public void handle(String target, Request base, HttpServletRequest request, HttpServletResponse response) throws IOException {
                // Marks the request as handled so Jetty does not answer it with 404.
                base.setHandled(true);
                response.setCharacterEncoding("UTF-8");
                if ("/cookie/add".equals(target)) {
                    CookieUtil.addCookie("Name", request.getParameter("value"), 60, response);
                } else if ("/cookie/remove".equals(target)) {
                    CookieUtil.removeCookie("Name", response);
                } else if ("/cookie/get".equals(target)) {
                    // The lookup uses "NAME" while the cookie is set as "Name" and sent as "name",
                    // so this only works if getCookie ignores case. A null result is written as
                    // "null".
                    response.getWriter().write(String.valueOf(CookieUtil.getCookie("NAME", request)));
                } else {
                    String q = request.getParameter("q");
                    // Echoes "  METHOD:value\n", where the value is q or else the raw body.
                    // Because the assertions expect no spaces or newline, they check that HttpUtil
                    // trims the response.
                    response.getWriter().write("  " + request.getMethod() + ":" + (q != null ? q : IO.toString(request.getInputStream(), "UTF-8")) + "\n");
                }
            }
        });
        server.start();
        http = "http://127.0.0.1:" + plain.getLocalPort();
        https = "https://127.0.0.1:" + secure.getLocalPort();
    }

    @Test
    public void getAndPostOverHttpAndHttps() {
        // "a+b" is form-decoded by the server, so the echo is "a b".
        assertEquals("GET:a b", HttpUtil.get(http + "/echo?q=a+b").getMessage());
        assertEquals("GET:safe", HttpUtil.get(https + "/echo?q=safe").getMessage());
        // A non-ASCII value sent as a form parameter over https must come back unchanged, which
        // checks UTF-8 on both sides.
        assertEquals("POST:\u4e2d\u6587", HttpUtil.post(https + "/echo", Collections.singletonMap("q", "\u4e2d\u6587")).getMessage());
        // A string body has no q parameter, so the handler echoes the raw JSON. Flag 1 marks
        // success.
        DaoResult body = HttpUtil.post(http + "/echo", "{\"k\":1}");
        assertEquals(1, body.getFlag());
        assertEquals("POST:{\"k\":1}", body.getMessage());
    }

    @Test
    public void refusedConnectionIsAFailure() {
        // Nothing is expected to listen on port 1, so the connection is refused. HttpUtil reports
        // this as flag -1 with a fixed message prefix instead of throwing.
        DaoResult refused = HttpUtil.get("http://127.0.0.1:1/");
        assertEquals(-1, refused.getFlag());
        assertTrue(refused.getMessage().startsWith("\u8bbf\u95eehttp\u53d1\u751f\u5f02\u5e38"));
    }

    /**
     * Bypasses HttpUtil so the tests can read Set-Cookie headers and send their own Cookie header.
     */
    private static HttpURLConnection open(String path, String cookie) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(http + path).openConnection();
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        return connection;
    }

    @Test
    public void cookiesAreEncodedOnceFoundIgnoringCaseAndRemoved() throws Exception {
        // The query carries "a%20b c". The expected Set-Cookie value "a+b+c" shows that the
        // already-encoded space and the plain space both end up as "+", not as "%2520b+c".
        // getHeaderField opens the connection implicitly.
        String added = open("/cookie/add?value=" + URLEncoder.encode("a%20b c", "UTF-8"), null).getHeaderField("Set-Cookie");
        assertTrue(added, added.startsWith("Name=a+b+c;") && added.contains("Max-Age=60") && added.contains("Path=/"));
        // Sending "name=a+b+c" must read back as "a b c", so the value is decoded once and the
        // name matched regardless of case.
        try (Scanner got = new Scanner(open("/cookie/get", "name=a+b+c").getInputStream(), "UTF-8")) {
            assertEquals("a b c", got.nextLine());
        }
        String removed = open("/cookie/remove", null).getHeaderField("Set-Cookie");
        // Removal writes an empty value with Max-Age=0, which tells the browser to drop the
        // cookie.
        assertTrue(removed, removed.startsWith("Name=;") && removed.contains("Max-Age=0"));
    }
}
