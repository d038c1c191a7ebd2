/*
 * Holds the outcome of a call as a top-level flag and message, a string map of global values and a
 * list of DaoResult entries, and turns it into XML or JSON or rebuilds it from JSON. asXML writes
 * the flag and message fields into the global map before emitting it, so calling it changes that
 * map. asJSON emits only flag and message as the global part and ignores other global keys.
 * parseJsonToResponse reads a "global" object and an optional "responses" array, and builds each
 * entry through DaoResult.parseJsonToDaoResult.
 */
package com.altalix.framework.data.bean;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.altalix.framework.core.context.HaitContext;
import com.altalix.framework.core.util.XmlUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Response映射对象 <responses><global><response><items><item>
 */
public class Response {

    public Response() {
    }

    /**
     * Looks up the message text for the flag code through HaitContext; unlike the two-argument
     * constructor, it leaves the global map empty.
     */
    public Response(long flag) {
        this.flag = flag;
        message = HaitContext.getMessageByCode(flag);
    }

    /**
     * Also copies flag and message into the global map, the flag as a decimal string, so -1
     * becomes "-1".
     */
    public Response(long flag, String message) {
        this.flag = flag;
        this.message = message;
        getGlobal().put("flag", flag + "");
        getGlobal().put("message", message);
    }

    public String asXML() {
        Element responses = DocumentHelper.createElement("responses");
        Element global = DocumentHelper.createElement("global");
        // Flag and message overwrite any "flag" or "message" keys already in the global map, so
        // the emitted global agrees with the fields; a null message becomes empty text.
        this.global.put("flag", this.flag + "");
        this.global.put("message", this.message != null ? this.message : "");
        for (String name : this.global.keySet()) {
            Element globalEle = DocumentHelper.createElement(name);
            globalEle.setText(this.global.get(name));
            global.add(globalEle);
        }
        responses.add(global);
        for (DaoResult result : results) {
            Element response = DocumentHelper.createElement("response");
            response.add(XmlUtil.createElement("flag", result.getFlag()));
            response.add(XmlUtil.createElement("message", result.getMessage()));
            //对于无items属性的节点，不在返回
            if (null != result.getItems()) {
                response.add(XmlUtil.createElement("total", result.getTotal()));
                response.add(XmlUtil.createElement("length", result.getLength()));
                Element items = DocumentHelper.createElement("items");
                for (int i = 0; i < result.getItems().size(); i++) {
                    Element item = DocumentHelper.createElement("item");
                    // Each item is cast to a map whose keys, via toString, become child element
                    // names and whose null values become empty text.
                    Map<Object, Object> itemMap = (Map<Object, Object>) result.getItems().get(i);
                    for (Object itemKey : itemMap.keySet()) {
                        String itemValue = itemMap.get(itemKey) == null ? "" : itemMap.get(itemKey).toString();
                        item.add(XmlUtil.createElement(itemKey.toString(), itemValue));
                    }
                    items.add(item);
                }
                response.add(items);
            }
            responses.add(response);
        }
        return responses.asXML();
    }


    public String asJSON() {
        JSONObject responses = new JSONObject();
        JSONObject global = new JSONObject();
        global.put("flag", getFlag());
        global.put("message", getMessage());
        responses.put("global", global);
        JSONArray daoResults = new JSONArray();
        for (DaoResult result : results) {
            JSONObject daoResult = new JSONObject();
            daoResult.put("flag", result.getFlag());
            daoResult.put("message", result.getMessage());
            // Unlike asXML, a null or empty items list leaves out total, length and items
            // altogether; the entry itself is added in both branches.
            if (result.getItems() != null && result.getItems().size() != 0) {
                daoResult.put("total", result.getTotal());
                daoResult.put("length", result.getLength());
                JSONArray itemsJson = DaoResult.parseArrayToJson(result.getItems());
                daoResult.put("items", itemsJson);
                daoResults.add(daoResult);
            } else {
                daoResults.add(daoResult);
            }

        }
        responses.put("responses", daoResults);
        return responses.toJSONString();
    }

    public static Response parseJsonToResponse(JSONObject json) {
        Response response = new Response();
        // A null input yields an empty response with flag 0, null message and no results.
        if (json == null) {
            return response;
        }
        // The input must carry a "global" object with an integer "flag", since both are
        // dereferenced without a check; the flag is read as an int and stored as a long.
        JSONObject global = json.getJSONObject("global");
        response.setFlag(global.getInteger("flag").intValue());

        response.setMessage(global.getString("message"));
        // The whole global object, flag and message included, replaces the global map after
        // conversion by DaoResult.parseJsonToMap.
        Map globalMap = DaoResult.parseJsonToMap(global);
        response.setGlobal(globalMap);
        if (json.get("responses") != null) {
            JSONArray array = json.getJSONArray("responses");
            for (int i = 0; i < array.size(); i++) {
                JSONObject result = array.getJSONObject(i);
                DaoResult daoResult = DaoResult.parseJsonToDaoResult(result);
                response.getResults().add(daoResult);
            }
        }
        return response;
    }

    /**
     * 全局标示对象对应的Key-Value
     */
    private Map<String, String> global = new HashMap<String, String>();

    /**
     * 内容权威标识
     */
    private long flag;

    /**
     * 信息提示
     */
    private String message;

    /**
     * DAO结果对象集合
     */
    private List<DaoResult> results = new ArrayList<DaoResult>();


    public Map<String, String> getGlobal() {
        return global;
    }

    /**
     * Replaces the map itself, so a caller passing its own map will later see asXML write flag and
     * message into it.
     */
    public void setGlobal(Map<String, String> global) {
        this.global = global;
    }

    /**
     * Writes only into the global map; the flag and message fields stay unchanged, and asXML later
     * overwrites these keys with the field values.
     */
    public void setGlobal(long flag, String message) {
        global.put("flag", flag + "");
        global.put("message", message);
    }


    public List<DaoResult> getResults() {
        return results;
    }

    public void setResults(List<DaoResult> results) {
        this.results = results;
    }

    public long getFlag() {
        return flag;
    }

    public void setFlag(long flag) {
        this.flag = flag;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
