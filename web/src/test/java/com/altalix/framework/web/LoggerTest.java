/*
 * Checks that Logger writes to target/logs/hait0.log and echoes to standard output, and that it
 * drops messages below the configured level. The level comes from the shared "core.loggerConfig"
 * map.
 */
package com.altalix.framework.web;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.altalix.framework.core.context.HaitContext;
import com.altalix.framework.core.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.Test;

/** Logger writes to the files under the configured fileUrl at the configured level, and echoes to standard output. */
public class LoggerTest {

    /**
     * Changes the level in the shared config, then clears Logger's private static "logger" field.
     * The next getLogger() call then builds a new logger that reads the new level.
     */
    private static void reload(Map config, String level) throws Exception {
        config.put("level", level);
        Field logger = Logger.class.getDeclaredField("logger");
        logger.setAccessible(true);
        logger.set(null, null);
    }

    @Test
    public void recordsAtTheConfiguredLevel() throws Exception {
        WebApp.server();
        // The nanoTime suffix ties assertions to this run, since the log file keeps lines from
        // earlier runs.
        String mark = "record " + System.nanoTime();
        Map config = (Map) HaitContext.getBean("core.loggerConfig").getInstance();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Captures everything echoed to standard output during the calls, with autoflush so
        // nothing stays buffered.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            Logger.getLogger().info("LOGTEST", "info " + mark);
            // Under "error", the following warn must be dropped and the error kept. The info line
            // above was written under the previous level.
            reload(config, "error");
            Logger.getLogger().warn("LOGTEST", "warn " + mark);
            Logger.getLogger().error("LOGTEST", "error " + mark);
        } finally {
            System.setOut(stdout);
            // Restored in finally so later tests log at info again even if an assertion fails.
            reload(config, "info");
        }
        String file = new String(Files.readAllBytes(Paths.get("target/logs/hait0.log")), StandardCharsets.UTF_8);
        String echoed = out.toString("UTF-8");
        // The file and the console echo must apply the same level filter.
        for (String text : new String[] {file, echoed}) {
            assertTrue(text.contains("[LOGTEST]:info " + mark));
            assertFalse(text.contains("[LOGTEST]:warn " + mark));
            assertTrue(text.contains("[LOGTEST]:error " + mark));
        }
    }
}
