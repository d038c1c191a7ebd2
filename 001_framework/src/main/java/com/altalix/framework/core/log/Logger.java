/*
 * Sends log messages to a JDK logging logger that writes through a LoggerCore file handler, and,
 * depending on the configured level, to standard output as well. getLogger creates the single
 * instance on first use. Its constructor reads the "core.loggerConfig" bean from HaitContext to
 * choose the level, the log directory under HaitContext.BASE_PATH, and the limit and dateInter
 * values passed to LoggerCore. info, warn and error all format the text through sendMessage, so
 * every call is offered to the file logger, and the text is echoed to the console only when the
 * configured level admits that severity.
 */
package com.altalix.framework.core.log;

import com.altalix.framework.core.bean.Bean;
import com.altalix.framework.core.context.HaitContext;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;

/**
 * 日志工具，采用单例模式，不允许外部直接过行实例化
 * 本类实现输出可选择的内容的功能
 * 同时采用同步模式获取实例
 */
public class Logger {

    private Logger() throws Exception {
        Bean loggerConfigBean = HaitContext.getBean("core.loggerConfig");
        Map logMap;
        // Without the config bean an empty map is used, so each key below takes its default.
        if (loggerConfigBean != null) {
            logMap = (Map) loggerConfigBean.getInstance();
        } else {
            logMap = new HashMap();
        }
        fileLogger = java.util.logging.Logger.getLogger("com.altalix.framework.log.service");
        String level = logMap.get("level") == null ? null : logMap.get("level").toString();
        String fileUrl = logMap.get("fileUrl").toString();
        // limit defaults to 4000 and dateInter to 5 when absent; a present but non-numeric value
        // throws NumberFormatException out of the constructor.
        int limit = logMap.get("limit") == null ? 4000 : Integer.parseInt(logMap.get("limit").toString());
        int dateInter = logMap.get("dateInter") == null ? 5 : Integer.parseInt(logMap.get("dateInter").toString());
        // Matching is case-sensitive: "warn" gives WARNING, "error" gives SEVERE, and null, "info"
        // or any other text such as "WARN" gives INFO.
        if (level == null || level.equals("info")) {
            fileLogger.setLevel(Level.INFO);
        } else if (level.equals("warn")) {
            fileLogger.setLevel(Level.WARNING);
        } else if (level.equals("error")) {
            fileLogger.setLevel(Level.SEVERE);
        } else {
            fileLogger.setLevel(Level.INFO);
        }
        // The named JDK logger is shared across the JVM, so handlers left from an earlier setup
        // are closed and removed to avoid writing each record twice.
        Handler[] hs = fileLogger.getHandlers();
        for (Handler h : hs) {
            h.close();
            fileLogger.removeHandler(h);
        }
        try {
            LoggerCore fh = new LoggerCore(HaitContext.BASE_PATH + fileUrl + "/", limit, dateInter, true);
            fh.setEncoding("UTF-8");
            // Turning off parent handlers keeps records from also reaching the root console
            // handler, since console output is printed separately.
            fileLogger.setUseParentHandlers(false);
            fileLogger.addHandler(fh);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    private static java.util.logging.Logger fileLogger;
    private static Logger logger;

    /**
     * Synchronized so concurrent first calls build only one instance; if construction fails, null
     * is returned and the next call tries again.
     */
    public static synchronized Logger getLogger() {
        if (logger == null) {
            try {
                logger = new Logger();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return logger;
    }

    /**
     * 这个类属于常规信息打印，仅仅用于显示一下进度流水记录
     */
    public void info(String tagName, String message) {
        String finalMessage = sendMessage(Level.INFO, tagName, message);
        // The console echo depends only on the configured level; the file logger applies its own
        // level filter inside sendMessage.
        if (fileLogger.getLevel() == Level.INFO) {
            System.out.println(finalMessage);
        }
    }

    /**
     * 这个类属于警告类，一般用于记录警告性错误信息
     */
    public void warn(String tagName, String message) {
        String finalMessage = sendMessage(Level.WARNING, tagName, message);
        if (fileLogger.getLevel() == Level.INFO || fileLogger.getLevel() == Level.WARNING) {
            System.out.println(finalMessage);
        }
    }
    /**
     * 这个类属于错误类，主要是程序处理过程中，有可能导致程序运行出现错误的信息，需要特别关注的信息
     */
    public void error(String tagName, String message) {
        String finalMessage = sendMessage(Level.SEVERE, tagName, message);
        // An error is echoed under every one of the three levels the constructor can set.
        if (fileLogger.getLevel() == Level.INFO || fileLogger.getLevel() == Level.WARNING || fileLogger.getLevel() == Level.SEVERE) {
            System.out.println(finalMessage);
        }
    }

    /**
     * Formats "[tag]:message", so tag "DB" with message "ok" gives "[DB]:ok". It logs that text at
     * the given level and returns it for console printing.
     */
    private String sendMessage(Level level, String tagName, String message) {
        String finalMessage = "[" + tagName + "]:" + message;
        fileLogger.log(level, finalMessage);
        return finalMessage;
    }
}
