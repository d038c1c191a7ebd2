/*
 * Boots the framework when the web application starts by reading each bean XML file listed in the
 * contextConfigLocation init parameter and registering its beans in HaitContext. The files are
 * walked three times: first to register every bean and map action beans to URLs in
 * DispatcherServlet, then to fill properties, then to instantiate singletons, so a ref may name a
 * bean declared later or in another file. Finally the optional core.listener bean receives the
 * start and stop events.
 */
package com.altalix.framework.core.listener;

import com.altalix.framework.core.bean.Bean;
import com.altalix.framework.core.context.HaitContext;
import com.altalix.framework.core.servlet.DispatcherServlet;
import com.altalix.framework.core.util.XmlUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.dom4j.Element;

@SuppressWarnings({"unchecked", "rawtypes"})
public class ContextLoaderListener implements ServletContextListener {

    @Override
    public void contextInitialized(ServletContextEvent contextEvent) {

        ServletContext context = contextEvent.getServletContext();
        HaitContext.BASE_PATH = context.getRealPath("/");
        HaitContext.SERVER_MARK = contextEvent.getServletContext().getInitParameter("server_mark");
        // An absent or empty server_mark init parameter defaults to "100".
        HaitContext.SERVER_MARK = (HaitContext.SERVER_MARK != null && HaitContext.SERVER_MARK.length() > 0) ? HaitContext.SERVER_MARK : "100";
        HaitContext.WEB_SITE = context.getInitParameter("weiSiteName");
        String configLocation = context.getInitParameter("contextConfigLocation");
        // Tabs are stripped and each remaining line names one file relative to the web root, so a
        // tab-indented two-line value gives two paths.
        String[] locations = configLocation.replaceAll("\t", "").split("\n");
        for (String location : locations) {
            Element beans = XmlUtil.readRootByXML(HaitContext.BASE_PATH + location);
            List<Element> list = XmlUtil.elements(beans, "bean");
            for (Element bean : list) {
                String beanId = bean.attributeValue("id");
                String beanClassName = bean.attributeValue("class");
                // A missing type attribute means a plain bean.
                String beanType = bean.attributeValue("type") != null ? bean.attributeValue("type") : "bean";
                String beanSingleton = bean.attributeValue("singleton");
                Bean haitBean = new Bean();
                haitBean.setId(beanId);
                haitBean.setClassName(beanClassName);
                haitBean.setType(beanType);

                // Plain beans default to singleton and actions to non-singleton; any other type
                // leaves the singleton flag untouched.
                if ("bean".equals(beanType)) {
                    haitBean.setSingleton(beanSingleton != null ? Boolean.parseBoolean(beanSingleton) : true);
                } else if ("action".equals(beanType)) {
                    haitBean.setSingleton(beanSingleton != null ? Boolean.parseBoolean(beanSingleton) : false);
                }

                // The alias "map" is normalised to java.util.HashMap, and map beans are forced to
                // singleton whatever the singleton attribute says.
                if ("java.util.HashMap".equals(haitBean.getClassName()) || "map".equals(haitBean.getClassName())) {
                    haitBean.setClassName("java.util.HashMap");
                    haitBean.setSingleton(true);
                }
                haitBean.getAttribute().putAll(XmlUtil.getAttribute(bean));

                // A later bean with the same id replaces the earlier one.
                HaitContext.setBean(beanId, haitBean);

                if ("action".equals(beanType)) {
                    // Action beans need an "action" attribute; the URL is the site name plus that
                    // value with double slashes collapsed, e.g. "/shop/" and "/login.do" give
                    // "/shop/login.do".
                    String actionName = HaitContext.WEB_SITE + haitBean.getAttribute().get("action").toString();
                    actionName = actionName.replaceAll("//", "/");
                    DispatcherServlet.addAction(actionName, haitBean);
                }
            }
        }

        // Runs only after every file is registered, so property refs resolve regardless of
        // declaration order.
        for (String location : locations) {
            Element beans = XmlUtil.readRootByXML(HaitContext.BASE_PATH + location);
            List<Element> list = XmlUtil.elements(beans, "bean");
            for (Element bean : list) {
                String beanId = bean.attributeValue("id");
                // With duplicate ids, the properties of every element with that id land on the
                // last registered bean.
                Bean haitBean = HaitContext.getBean(beanId);
                List<Element> propertys = XmlUtil.elements(bean, "property");
                for (Element property : propertys) {
                    String propertyName = property.attributeValue("name");
                    Object propertyValue = getPropertyValue(property);
                    haitBean.getProperty().put(propertyName, propertyValue);
                }
            }
        }

        for (String location : locations) {
            Element beans = XmlUtil.readRootByXML(HaitContext.BASE_PATH + location);
            List<Element> list = XmlUtil.elements(beans, "bean");
            for (Element bean : list) {
                String beanId = bean.attributeValue("id");
                Bean haitBean = HaitContext.getBean(beanId);
                // Singletons are created only now, after all property maps are complete.
                if (haitBean.isSingleton())
                    haitBean.getInstance();
            }
        }

        HaitContext.getLogger().info(HaitContext.TAG_NAME, "核心框架初始化完成");

        // 调动核心框架的初始化监听器
        Bean listenerBean = HaitContext.getBean("core.listener");
        // The core.listener bean is optional; without it startup ends here.
        if (listenerBean == null) {
            return;
        }
        HaitContextListener listener = (HaitContextListener) listenerBean.getInstance();
        listener.contextInitialized(contextEvent);
    }

    @Override
    public void contextDestroyed(ServletContextEvent contextEvent) {
        // Shutdown mirrors startup: when no core.listener bean exists, nothing is called or
        // logged.
        Bean listenerBean = HaitContext.getBean("core.listener");
        if (listenerBean == null) {
            return;
        }
        HaitContextListener listener = (HaitContextListener) listenerBean.getInstance();
        listener.contextDestroyed(contextEvent);
        HaitContext.getLogger().info(HaitContext.TAG_NAME, "核心框架关闭完成");
    }

    /**
     * 获取bean的属性对应的实例化对象
     *
     */
    private Object getPropertyValue(Element property) {
        // Resolves one property or entry element: a ref alone gives the registered Bean object
        // (null if unknown), a non-empty value alone gives the string, and otherwise a nested list
        // or map is built recursively; list wins over map, and any other mix, such as both ref and
        // value or an empty value, yields null.
        Object result = null;
        String value = property.attributeValue("value");
        String ref = property.attributeValue("ref");
        if (value == null && ref != null && ref.length() > 0) // ref属性依赖注入
        {
            result = HaitContext.getBean(ref);
        } else if (ref == null && value != null && value.length() > 0) // 非数据类型，字符串
        {
            result = value;
        } else if (ref == null && value == null && property.element("list") != null) // 集合依赖注入
        {
            List<Element> entrys = XmlUtil.elements(property.element("list"), "entry");
            List entryList = new ArrayList();
            for (int i = 0; i < entrys.size(); i++) {
                Element entry = entrys.get(i);
                Object entryValue = getPropertyValue(entry);
                entryList.add(entryValue);
            }
            result = entryList;
        } else if (ref == null && value == null && property.element("map") != null) {
            List<Element> entrys = XmlUtil.elements(property.element("map"), "entry");
            Map entryMap = new HashMap();
            for (int i = 0; i < entrys.size(); i++) {
                Element entry = entrys.get(i);
                // Map keys come from each entry's name attribute; a repeated name keeps the last
                // value.
                String entryName = entry.attributeValue("name");
                Object entryValue = getPropertyValue(entry);
                entryMap.put(entryName, entryValue);
            }
            result = entryMap;
        }
        return result;
    }

}
