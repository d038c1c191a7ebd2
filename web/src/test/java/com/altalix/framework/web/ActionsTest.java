/*
 * Starts the web application once and inserts a system parameter, a dictionary and a dictionary
 * item. It then calls init.do, getDicts.do, getDictByCode.do, getSystemParamByCode.do and an
 * unregistered action over HTTP. Most checks read the flag and message from global, or from the
 * first entry in responses.
 */
package com.altalix.framework.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileNotFoundException;

import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/** Each action of the started web application over HTTP. */
public class ActionsTest {

    @BeforeClass
    public static void rows() throws Exception {
        // These rows are inserted after the server has started. The test that reads them calls
        // init.do for sys_dict and sys_param first.
        WebApp.server();
        WebApp.update("insert into t_sys_param values ('test.http', 'over http')");
        WebApp.update("insert into t_sys_dict values (901, 'test_color', 'Color')");
        WebApp.update("insert into t_sys_dict_item values (901, 'r', 'Red')");
    }

    private static JSONObject global(String action) throws Exception {
        return JSON.parseObject(WebApp.get(action)).getJSONObject("global");
    }

    private static JSONObject result(String action) throws Exception {
        return JSON.parseObject(WebApp.get(action)).getJSONArray("responses").getJSONObject(0);
    }

    @Test
    public void initReloadsEachTypeAndRefusesAnother() throws Exception {
        assertEquals(1, global("init.do?type=hex").getIntValue("flag"));
        assertEquals(1, global("init.do?type=sys_param").getIntValue("flag"));
        assertEquals(1, global("init.do?type=sys_dict").getIntValue("flag"));
        JSONObject unknown = global("init.do?type=other");
        // An unsupported type answers with this flag and message in global rather than with an
        // HTTP error.
        assertEquals(-10200011, unknown.getIntValue("flag"));
        assertEquals("Unknown init type: use hex, sys_param or sys_dict.", unknown.getString("message"));
    }

    @Test
    public void dictionariesAndParametersAfterReload() throws Exception {
        WebApp.get("init.do?type=sys_dict");
        WebApp.get("init.do?type=sys_param");
        // getDicts.do returns dictionaries keyed by dict code at the top level, not under global
        // or responses.
        assertEquals("Red", JSON.parseObject(WebApp.get("getDicts.do")).getJSONArray("test_color").getJSONObject(0).getString("item_name"));

        JSONObject dict = result("getDictByCode.do?dict_code=test_color");
        assertEquals(1, dict.getIntValue("flag"));
        assertEquals("r", dict.getJSONArray("items").getJSONObject(0).getString("item_val"));
        // An empty dict_code fails with flag -1, while an unknown code still succeeds with flag 1.
        assertEquals(-1, result("getDictByCode.do?dict_code=").getIntValue("flag"));
        assertEquals(1, result("getDictByCode.do?dict_code=test_none").getIntValue("flag"));

        assertEquals("over http", result("getSystemParamByCode.do?param_code=test.http").getJSONArray("items").getJSONObject(0).getString("param_value"));
        // An unknown param_code still yields one item, with an empty param_value.
        assertEquals("", result("getSystemParamByCode.do?param_code=test.none").getJSONArray("items").getJSONObject(0).getString("param_value"));
    }

    @Test
    public void unknownActionIsNotFound() throws Exception {
        try {
            WebApp.get("none.do");
            // Reached only if the request for none.do did not fail.
            assertTrue("expected 404", false);
        } catch (FileNotFoundException e) {
            // HttpURLConnection reports 404 this way
        }
    }
}
