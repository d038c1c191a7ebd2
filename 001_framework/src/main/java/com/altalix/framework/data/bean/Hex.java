/*
 * Holds one data-operation definition parsed from an XML element. It keeps the element's id, type
 * and full attribute map, the attribute maps of its param and out children, and an ordered list of
 * the pieces inside its sql child. parse fills the object from an element. The static helpers turn
 * a query-style string into a map, and a parameter map into a short log string.
 */
package com.altalix.framework.data.bean;

import com.altalix.framework.core.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Node;

public class Hex {

    private String id;
    private String type;
    /**
     * All attributes of the defining element, id and type included; parse replaces this map with a
     * new one.
     */
    private Map property = new HashMap();
    private List<Map> paramList = new ArrayList<Map>();
    private List<Map> outList = new ArrayList<Map>();
    /**
     * One map per kept node of the sql element, in document order. Each map has a text key and,
     * for text, element and CDATA nodes, a type key.
     */
    private List<Map> sqlConfigList = new ArrayList<Map>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Map getProperty() {
        return property;
    }

    public void setProperty(Map property) {
        this.property = property;
    }

    public static Map parseParams(String params) {

        Map paramsMap = new HashMap();

        if (params == null || params.length() == 0) {
            return paramsMap;
        }

        // Splitting "a=1&b=x=y&c" gives a=1, b=x=y and c mapped to an empty string. A repeated
        // name keeps its last value.
        String[] paramList = params.split("&");

        for (String param : paramList) {
            // 只按第一个=拆分，值中可以包含=
            String[] pair = param.split("=", 2);
            paramsMap.put(pair[0], (pair.length == 1) ? "" : pair[1]);
        }

        return paramsMap;
    }

    public List<Map> getParamList() {
        return paramList;
    }

    public void setParamList(List<Map> paramList) {
        this.paramList = paramList;
    }

    public List<Map> getOutList() {
        return outList;
    }

    public void setOutList(List<Map> outList) {
        this.outList = outList;
    }

    public List<Map> getSqlConfigList() {
        return sqlConfigList;
    }

    public void setSqlConfigList(List<Map> sqlConfigList) {
        this.sqlConfigList = sqlConfigList;
    }

    public static String paramsToString(Map param) {

        StringBuffer resultMsg = new StringBuffer();

        // 轮询param中的值
        Object[] keys = param.keySet().toArray();

        for (int i = 0; i < keys.length; i++) {

            String key = (String) keys[i];

            // Any key containing session. anywhere in it is left out.
            if (key.indexOf("session.") >= 0) {
                continue;
            }

            String value = (param.get(key)) != null ? param.get(key).toString() : "";

            // 只截取前20
            if (value != null && value.length() > 20) {
                value = value.substring(0, 20) + "...";
            }

            resultMsg.append(key + ":[" + value + "],");
        }

        StringUtil.deleteLastComma(resultMsg);

        return resultMsg.toString();
    }

    // 解析元素属性
    public void parse(Element element) {

        // 将id,type 和其他property设置进hex的对象中
        Map propertyMap = initElementAttrsToMap(element);
        setId((String) propertyMap.get("id"));
        setType((String) propertyMap.get("type"));
        setProperty(propertyMap);// 所有属性都放到property里
        // 解析param
        List<Element> paramList = element.elements("param");
        // param and out maps are appended to the existing lists, so calling parse twice on one
        // object accumulates entries.
        for (int j = 0; j < paramList.size(); j++) {
            Map attrMap = initElementAttrsToMap(paramList.get(j));
            getParamList().add(attrMap);
        }
        // 解析out
        List<Element> outList = element.elements("out");
        for (int j = 0; j < outList.size(); j++) {
            Map attrMap = initElementAttrsToMap(outList.get(j));
            getOutList().add(attrMap);
        }
        // 解析sql
        Element sqlElement = element.element("sql");
        if (sqlElement == null) {
            return;
        }

        // Every child node of sql is walked, not just elements, so text, nested tags and CDATA
        // keep their order. Whitespace-only text is dropped.
        for (int i = 0; i != sqlElement.nodeCount(); i++) {
            Node node = sqlElement.node(i);
            Map config = new HashMap();
            if (node.getNodeType() == Node.TEXT_NODE) {
                // 如果text中没有内容  直接过滤掉
                if(node.getText().trim().length()==0){
                    continue;
                }
                config.put("type", "text");
            } else if (node.getNodeType() == Node.ELEMENT_NODE) {
                // The lower-cased tag name becomes the type, and attributes are copied after it.
                // An attribute named type therefore replaces the tag name, and one named text is
                // replaced by the node text.
                config.put("type", node.getName().toLowerCase());
                Element curElement = (Element) node;
                for (int j = 0; j != curElement.attributeCount(); j++) {
                    Attribute attr = curElement.attribute(j);
                    config.put(attr.getName(), attr.getText());
                }
            } else if (node.getNodeType() == Node.CDATA_SECTION_NODE) {
                // Nodes of other kinds, such as comments, still get an entry, holding only the
                // text key.
                config.put("type", "cdata");
            }
            config.put("text", node.getText());
            getSqlConfigList().add(config);
        }
    }

    private Map initElementAttrsToMap(Element element) {
        Map map = new HashMap();
        for (int i = 0; i < element.attributes().size(); i++) {
            Attribute attribute = element.attributes().get(i);
            String attrName = attribute.getName();
            String attrValue = attribute.getValue();
            map.put(attrName, attrValue);
        }
        return map;
    }

}
