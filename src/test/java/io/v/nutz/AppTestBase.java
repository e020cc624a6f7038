/*
 * Test base shared by the HTTP tests. A one-time setup rebuilds the database and boots the app in
 * a background thread. Helpers then drive the app like a browser and read or write the database
 * directly over JDBC. Client keeps cookies, so the session made by login carries through later
 * calls, and post and upload fail the test on any status but 200. Tests sign in through login or
 * admin and use query, count and exec to check rows that the screens do not show.
 */
package io.v.nutz;

import java.io.ByteArrayOutputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTPClient;
import org.junit.BeforeClass;
import org.nutz.boot.NbApp;
import org.nutz.json.Json;
import org.nutz.lang.random.R;
import org.nutz.lang.util.NutMap;

import static org.junit.Assert.assertEquals;

/**
 * Starts the app once per test run against a fresh jdh_test database (schema + seed), on port 18080,
 * and offers signed-in HTTP clients that call it the way the pages do (form posts, multipart uploads).
 */
public abstract class AppTestBase {

    /**
     * Server URL without a database; the test database name is appended per connection.
     */
    protected static final String DB = "jdbc:mariadb://127.0.0.1:3306/";
    /** Database and port of this run; -Dtest.db / -Dtest.port let runs in parallel keep apart. */
    protected static final String TEST_DB = System.getProperty("test.db", "jdh_test");
    protected static final String BASE = "http://127.0.0.1:" + System.getProperty("test.port", "18080");
    protected static final String ADMIN_ID = "admin000000000000000000000000001";
    /**
     * Role id the delegate tests pass for formal delegates; confirmation in qrmd also sets it.
     */
    protected static final String ZSDB = "1427083503b74aa0885d104419b33170";
    /**
     * Static, so it spans every test class of this base in the same JVM; startApp is synchronized,
     * so two classes starting together still boot the app once.
     */
    private static boolean started;

    @BeforeClass
    public static synchronized void startApp() throws Exception {
        if (started) {
            return;
        }
        // allowMultiQueries lets each SQL file run as one execute call holding many statements.
        try (Connection conn = DriverManager.getConnection(DB + "?user=jdh&password=jdh&allowMultiQueries=true");
             Statement st = conn.createStatement()) {
            // Dropping first means every run starts from the schema and seed alone, whatever
            // earlier runs left behind.
            st.execute("DROP DATABASE IF EXISTS " + TEST_DB);
            st.execute("CREATE DATABASE " + TEST_DB + " DEFAULT CHARACTER SET utf8mb4");
            st.execute("USE " + TEST_DB);
            st.execute(new String(Files.readAllBytes(Paths.get("src/main/resources/db/schema.sql")), StandardCharsets.UTF_8));
            st.execute(new String(Files.readAllBytes(Paths.get("src/main/resources/db/seed.sql")), StandardCharsets.UTF_8));
        }
        // Set before the app thread starts, so configuration read at boot sees the test database
        // and port.
        System.setProperty("jdbc.url", DB + TEST_DB + "?useMysqlMetadata=true&characterEncoding=utf8");
        System.setProperty("jetty.port", System.getProperty("test.port", "18080"));
        Thread app = new Thread(() -> new NbApp(MainLauncher.class).run());
        // Daemon thread, so the running server does not keep the JVM alive once the tests finish.
        app.setDaemon(true);
        app.start();
        // Polls / up to 120 times, 500 ms apart, which gives the boot about a minute; connection
        // errors only mean the app is not up yet.
        for (int i = 0; i < 120; i++) {
            try {
                if (HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(BASE + "/")).build(),
                        HttpResponse.BodyHandlers.discarding()).statusCode() == 200) {
                    started = true;
                    return;
                }
            } catch (Exception e) {
                // not up yet
            }
            Thread.sleep(500);
        }
        throw new IllegalStateException("app did not start");
    }

    /** A signed-in browser session. */
    protected static Client login(String loginname, String password) throws Exception {
        Client c = new Client();
        NutMap re = c.post("/platform/login/doLogin", "loginname", loginname, "password", password);
        // The login action answers code 0 on success; anything else fails the test at once.
        assertEquals("sign-in of " + loginname, 0, re.getInt("code"));
        return c;
    }

    protected static Client admin() throws Exception {
        return login("admin", "jdh@2026");
    }

    /** Rows of a query on the test database, for checks the HTTP answers do not show. */
    protected static List<NutMap> query(String sql, Object... params) throws Exception {
        // Each call opens its own connection, so reads see whatever the app has committed.
        try (Connection conn = DriverManager.getConnection(DB + TEST_DB + "?user=jdh&password=jdh");
             PreparedStatement ps = prepare(conn, sql, params)) {
            List<NutMap> rows = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Columns go in select order under their labels, and NutMap keeps insertion
                    // order, so values() can be compared to a list, as the tests do.
                    NutMap row = new NutMap();
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                        row.put(rs.getMetaData().getColumnLabel(i), rs.getObject(i));
                    }
                    rows.add(row);
                }
            }
            return rows;
        }
    }

    /** An insert, update or delete on the test database, for rows no screen writes. */
    protected static void exec(String sql, Object... params) throws Exception {
        try (Connection conn = DriverManager.getConnection(DB + TEST_DB + "?user=jdh&password=jdh");
             PreparedStatement ps = prepare(conn, sql, params)) {
            ps.executeUpdate();
        }
    }

    private static PreparedStatement prepare(Connection conn, String sql, Object... params) throws Exception {
        PreparedStatement ps = conn.prepareStatement(sql);
        // JDBC parameters are 1-based: params[0] binds the first ?.
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }

    protected static int count(String sql, Object... params) throws Exception {
        // Reads the first column of the first row; it is meant for SELECT count(*), which returns
        // one row even when nothing matches.
        return ((Number) query(sql, params).get(0).values().iterator().next()).intValue();
    }

    /** Whether a file stands on the FTP server. */
    protected static boolean ftpHas(String path) throws Exception {
        FTPClient ftp = new FTPClient();
        // Local FTP server on port 2121; passive mode has the client open the data connections.
        ftp.connect("127.0.0.1", 2121);
        try {
            ftp.login("jdh", "jdh");
            ftp.enterLocalPassiveMode();
            // True only when the listing for the path holds exactly one entry.
            return ftp.listFiles(path).length == 1;
        } finally {
            ftp.disconnect();
        }
    }

    /** Id of seeded teacher tNNN (1-8), or 9 for the union administrator gh001. */
    protected static String userId(int n) {
        // n is appended as decimal digits; for example, 9 gives the prefix followed by 9, the id
        // of gh001.
        return "user000000000000000000000000000" + n;
    }

    protected static String uid() {
        return R.UU32();
    }

    public static class Client {
        /**
         * The cookie manager keeps the session cookie, which is how one login covers every later
         * call made with this Client.
         */
        private final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

        public HttpResponse<byte[]> send(HttpRequest.Builder request) throws Exception {
            return http.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
        }

        /** Form post of name/value pairs; answers the JSON body. */
        public NutMap post(String path, Object... pairs) throws Exception {
            return json(postRaw(path, pairs));
        }

        public HttpResponse<byte[]> postRaw(String path, Object... pairs) throws Exception {
            StringBuilder form = new StringBuilder();
            // pairs alternate name and value, and an odd count throws at pairs[i + 1]. Values go
            // through String.valueOf, so true is sent as the text true and null as null.
            for (int i = 0; i < pairs.length; i += 2) {
                if (form.length() > 0) {
                    form.append('&');
                }
                // Example: ("q", "t 1") becomes q=t+1.
                form.append(URLEncoder.encode(String.valueOf(pairs[i]), StandardCharsets.UTF_8)).append('=')
                        .append(URLEncoder.encode(String.valueOf(pairs[i + 1]), StandardCharsets.UTF_8));
            }
            return send(HttpRequest.newBuilder(URI.create(BASE + path))
                    .header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                    .POST(HttpRequest.BodyPublishers.ofString(form.toString())));
        }

        public HttpResponse<byte[]> get(String path) throws Exception {
            return send(HttpRequest.newBuilder(URI.create(BASE + path)));
        }

        /** Multipart post: pairs are field name and value; a byte[] value goes as a file named after the field. */
        public NutMap upload(String path, Object... pairs) throws Exception {
            // The random suffix makes a clash between the boundary and the content of a part
            // unlikely.
            String boundary = "----jdh" + R.UU32();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (int i = 0; i < pairs.length; i += 2) {
                String name = String.valueOf(pairs[i]);
                body.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
                // A FilePart value is sent as a file part with FilePart.name as its file name; any
                // other value is written as text.
                if (pairs[i + 1] instanceof FilePart) {
                    FilePart f = (FilePart) pairs[i + 1];
                    body.write(("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + f.name + "\"\r\n"
                            + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    body.write(f.data);
                } else {
                    body.write(("Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n" + pairs[i + 1])
                            .getBytes(StandardCharsets.UTF_8));
                }
                // Each part ends with CRLF before the next boundary, and the closing boundary
                // carries a trailing --.
                body.write("\r\n".getBytes(StandardCharsets.UTF_8));
            }
            body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            return json(send(HttpRequest.newBuilder(URI.create(BASE + path))
                    .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                    .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()))));
        }

        private static NutMap json(HttpResponse<byte[]> resp) {
            String text = new String(resp.body(), StandardCharsets.UTF_8);
            // Any status but 200 fails the test, with the body text in the message.
            if (resp.statusCode() != 200) {
                throw new AssertionError("HTTP " + resp.statusCode() + ": " + text);
            }
            Object re = Json.fromJson(text);
            // A top-level JSON array or scalar is wrapped under the key list, so callers always
            // get a NutMap back.
            return re instanceof NutMap ? (NutMap) re : new NutMap("list", re);
        }
    }

    /**
     * A file to upload: the name it is sent under and its bytes.
     */
    public static class FilePart {
        final String name;
        final byte[] data;

        public FilePart(String name, byte[] data) {
            this.name = name;
            this.data = data;
        }
    }
}
