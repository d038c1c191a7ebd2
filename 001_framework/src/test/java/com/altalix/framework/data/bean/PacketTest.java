/*
 * Checks that Request reads the same structure from XML and from JSON. Also checks that Response
 * and DaoResult write XML and JSON that read back with their flags, messages, totals and items.
 * Along the way it pins how null, "null" and "undefined" values come out on each path.
 */
package com.altalix.framework.data.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.altalix.framework.core.util.XmlUtil;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.dom4j.Element;
import org.junit.Test;

/** Request and Response packets in XML and JSON. */
public class PacketTest {

    @Test
    public void requestsParseFromXmlAndJson() {
        // The texts null and undefined in request fields must become null values, while their keys
        // stay in the map.
        String xml = "<requests><global><transaction>true</transaction></global>"
                + "<request><funcId>f1</funcId><a>null</a><b>undefined</b></request></requests>";
        Request request = Request.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        assertEquals("true", request.getGlobal().get("transaction"));
        Map first = request.getRequests().get(0);
        assertEquals("f1", first.get("funcId"));
        assertTrue(first.containsKey("a") && first.containsKey("b"));
        assertNull(first.get("a"));
        assertNull(first.get("b"));

        // On the JSON path, a JSON null in global becomes an empty string, while the string
        // undefined in a request still becomes null.
        Request json = Request.parseJSON("{\"global\":{\"transaction\":null},\"requests\":[{\"funcId\":\"f2\",\"a\":\"undefined\"}]}");
        assertEquals("", json.getGlobal().get("transaction"));
        assertEquals("f2", json.getRequests().get(0).get("funcId"));
        assertNull(json.getRequests().get(0).get("a"));
    }

    @Test
    public void responsesWriteAndReadBack() {
        Map item = new HashMap();
        item.put("name", "a");
        // This null item value must come out as empty element text in XML and as an empty string
        // after the JSON round trip.
        item.put("empty", null);
        List items = new ArrayList();
        items.add(item);
        DaoResult result = new DaoResult(1, "ok");
        result.setItems(items);
        result.setTotal(5);
        result.setLength(1);
        Response response = new Response(1, "success");
        response.getResults().add(result);
        // A second, failing result lets the read-back check that results keep their order and a
        // failure keeps its message.
        response.getResults().add(new DaoResult(-1, "failed"));

        // The XML is parsed back and checked by element, under the root's global and response
        // children.
        Element root = XmlUtil.readRootByInputStream(new ByteArrayInputStream(response.asXML().getBytes(StandardCharsets.UTF_8)));
        assertEquals("success", root.element("global").elementText("message"));
        Element xmlResult = XmlUtil.elements(root, "response").get(0);
        assertEquals("5", xmlResult.elementText("total"));
        assertEquals("a", xmlResult.element("items").element("item").elementText("name"));
        assertEquals("", xmlResult.element("items").element("item").elementText("empty"));

        Response back = Response.parseJsonToResponse(JSON.parseObject(response.asJSON()));
        assertEquals(1, back.getFlag());
        assertEquals("success", back.getMessage());
        DaoResult backResult = back.getResults().get(0);
        assertEquals(5, backResult.getTotal());
        assertEquals("a", ((Map) backResult.getItems().get(0)).get("name"));
        assertEquals("", ((Map) backResult.getItems().get(0)).get("empty"));
        assertEquals("failed", back.getResults().get(1).getMessage());
        // A result with no items still round-trips its negative flag.
        assertEquals(-1, DaoResult.parseJsonToDaoResult(JSON.parseObject(new DaoResult(-1, "x").asJSON())).getFlag());

        Map tagged = new HashMap();
        tagged.put("tags", new ArrayList(Arrays.asList("a", 2)));
        Map sorted = new TreeMap();
        sorted.put("k", "v");
        // Items of mixed kinds: a HashMap holding a list with a string and a number, a TreeMap,
        // and a bare string.
        result.setItems(new ArrayList(Arrays.asList(tagged, sorted, "text")));
        assertEquals("[{\"tags\":[\"a\",2]},{\"k\":\"v\"},\"text\"]", JSON.parseObject(result.asJSON()).getString("items"));
        // The parsed items must equal the originals element by element, so 2 has to come back as a
        // number and the bare string as a string.
        assertEquals(result.getItems(), DaoResult.parseJsonToDaoResult(JSON.parseObject(result.asJSON())).getItems());
    }
}
