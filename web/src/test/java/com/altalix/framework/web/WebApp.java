/*
 * Starts the web application once per JVM and gives tests helpers to call it and to query its
 * database. The first server() call recreates hait_test from the shipped schema plus the test
 * schema, and creates hait_test_other with two tables. It then starts src/main/webapp under /hait
 * in Jetty with a test override descriptor. url() and get() address that server, and update() and
 * values() open their own JDBC connections to hait_test, with each call closing its connection.
 */
package com.altalix.framework.web;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Starts the web application once for all tests: a new database hait_test from the shipped schema
 * with the tests' tables, a second one hait_test_other for the source "other", then web.xml and the
 * shipped bean files (with the tests' beans) in an embedded Jetty against MariaDB and memcached.
 */
public class WebApp {

    /**
     * Created lazily and shared by every test class; server() is synchronized so only one caller
     * builds it.
     */
    private static Server server;

    public static synchronized Server server() throws Exception {
        // Databases are rebuilt only on the first call, so every later caller shares the same
        // state.
        if (server == null) {
            try (Connection conn = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "root", "");
                    Statement stmt = conn.createStatement()) {
                stmt.executeUpdate("DROP DATABASE IF EXISTS hait_test");
                // \b limits the rename to the whole word "hait", so the database name becomes
                // hait_test while longer words such as "hait_x" are left alone.
                run(stmt, read("src/main/sql/schema.sql").replaceAll("\\bhait\\b", "hait_test").split(";"));
                // Statements in the test schema are separated by ";;", so they may themselves
                // contain single semicolons.
                run(stmt, read("src/test/resources/test-schema.sql").split(";;"));
                run(stmt, "DROP DATABASE IF EXISTS hait_test_other", "CREATE DATABASE hait_test_other",
                        "CREATE TABLE hait_test_other.t_test_user (user_id BIGINT PRIMARY KEY)",
                        "CREATE TABLE hait_test_other.t_sys_c3p0_test_table (a CHAR(1))");
            }
            // Port 0 lets Jetty pick a free port; url() reads it back from the first connector.
            server = new Server(0);
            WebAppContext context = new WebAppContext("src/main/webapp", "/hait");
            // The override descriptor is applied on top of src/main/webapp's web.xml.
            context.setOverrideDescriptor("src/test/resources/override-web.xml");
            // Classes come from the test classpath first. This makes TestTask.RUNS in the
            // application the same static map the tests read.
            context.setParentLoaderPriority(true);
            server.setHandler(context);
            server.start();
        }
        return server;
    }

    private static String read(String file) throws Exception {
        return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
    }

    private static void run(Statement stmt, String... statements) throws Exception {
        for (String sql : statements) {
            // Blank fragments, such as the text after the final separator, are skipped.
            if (sql.trim().length() > 0) {
                stmt.executeUpdate(sql);
            }
        }
    }

    /** The URL of an action, e.g. url("init.do?type=hex"). */
    public static String url(String action) throws Exception {
        // Calls server(), so building a URL also starts the application if it is not running yet.
        return "http://127.0.0.1:" + ((ServerConnector) server().getConnectors()[0]).getLocalPort() + "/hait/" + action;
    }

    public static String get(String action) throws Exception {
        try (Scanner scanner = new Scanner(new URL(url(action)).openStream(), "UTF-8")) {
            // "\\A" matches only at the start of input, so next() returns the whole response body.
            return scanner.useDelimiter("\\A").next();
        }
    }

    private static Connection connect() throws Exception {
        // Connects to hait_test only; hait_test_other is reached only through the application.
        return DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/hait_test", "root", "");
    }

    public static int update(String sql) throws Exception {
        try (Connection conn = connect(); Statement stmt = conn.createStatement()) {
            // Returns the number of rows affected.
            return stmt.executeUpdate(sql);
        }
    }

    /** Every column of every row, in order. */
    public static List<String> values(String sql) throws Exception {
        List<String> values = new ArrayList<String>();
        try (Connection conn = connect(); Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                // Columns are appended row by row and are 1-based. Two rows of two columns give
                // four entries, and SQL NULL becomes null.
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    values.add(rs.getString(i));
                }
            }
        }
        return values;
    }
}
