/*
 * Builds one message map at startup from the properties files named in an XML config and registers
 * it as the core.i18n bean that HaitContext.getI18N reads. The language and config path can be
 * replaced through their setters before the event fires.
 */
package com.altalix.framework.core.listener;

import com.altalix.framework.core.bean.Bean;
import com.altalix.framework.core.context.HaitContext;
import com.altalix.framework.core.util.XmlUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.dom4j.Element;

/**
 * 国际化初始化监听器，将国际化的配置解析到{@link HashMap#HashMap()}中
 * 
 */
public class I18NListener implements ServletContextListener {

	private String language = "en_US";
	private String config = "/WEB-INF/i18n/i18n-map-config.xml";
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void contextInitialized(ServletContextEvent contextEvent) {
		
		Element root = XmlUtil.readRootByXML(HaitContext.BASE_PATH + getConfig());
		List<Element> configs = XmlUtil.elements(root, "config");
		// The config path must contain a slash; resource files resolve against its directory, e.g.
		// the default gives /WEB-INF/i18n.
		String basePath = getConfig().substring(0, getConfig().lastIndexOf("/"));
		
		Map i18nMap = new HashMap();
		for (Element config : configs) {
			String resource = config.attributeValue("resource");
			if (resource == null || resource.length() == 0) {
				continue ;
			}
			
			// With language en_US, a resource "msg_%s.properties" becomes "msg_en_US.properties".
			resource = String.format(resource, getLanguage()); // 格式化文件
			
			Properties resourceProp = new Properties();
			String resourcePath = HaitContext.BASE_PATH + basePath + "/" + resource;
			InputStream resourceStream = null;
			try {
				resourceStream = new FileInputStream(resourcePath);
				resourceProp.load(resourceStream);
			} catch (IOException e) {
				HaitContext.getLogger().error(HaitContext.TAG_NAME, "格式化国际化文件[" + resource + "]发生异常:" + e);
				e.printStackTrace();
				// An unreadable file is logged and skipped; the finally block still closes the
				// stream.
				continue;
			} finally {
				if (resourceStream != null) {
					try {
						resourceStream.close();
					} catch (IOException e) {
						HaitContext.getLogger().error(HaitContext.TAG_NAME, "格式化国际化文件[" + resource + "]发生异常:" + e);
						e.printStackTrace();
					}
				}
			}
			
			// Keys from later files overwrite the same keys from earlier ones.
			for (Object key : resourceProp.keySet()) {
				Object value = resourceProp.get(key);
				i18nMap.put(key, value);
			}
		}
		
		Bean i18nBean = new Bean();
		i18nBean.setClassName(HashMap.class.getName());
		i18nBean.setId("core.i18n");
		i18nBean.setObject(i18nMap);
		i18nBean.setSingleton(true);
		
		// Registered under core.i18n, replacing any bean of that id loaded from the XML files.
		HaitContext.setBean(i18nBean.getId(), i18nBean);
	}

	@Override
	public void contextDestroyed(ServletContextEvent contextEvent) {
		
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getConfig() {
		return config;
	}

	public void setConfig(String config) {
		this.config = config;
	}

}
