/*
 * Rotating plain-text log handler that keeps up to dateInter files of limit KB each, named
 * hait0.log, hait1.log and so on. dir is prefixed to the file name as is, so it needs a trailing
 * separator.
 */
package com.altalix.framework.core.log;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.SimpleFormatter;

/**
 * 日志文件处理器：在dir目录下按文本行写入日志文件，目录不存在时自动创建
 * limit为单个文件的大小（KB），dateInter为轮换保留的文件个数
 */
public class LoggerCore extends FileHandler {

	public LoggerCore(String dir, int limit, int dateInter, boolean append) throws IOException {
		super(createDir(dir) + "hait%g.log", limit * 1024, dateInter, append);
		setFormatter(new SimpleFormatter());
	}

	private static String createDir(String dir) {
		new File(dir).mkdirs();
		return dir;
	}
}
