/*
 * Runs hex definitions through the DataContext of the started program and checks the effects with
 * direct SQL through WebApp. It covers inserts with value transforms and defaults, guarded updates
 * and deletes, query filters and order, paging, configured SQL and the query cache. It also covers
 * the cache API, transactions over JDBC and over functions, procedures, sequence ids, loaded
 * parameters and dictionaries, and error flags. Each test writes rows in its own user_id range
 * with its own status or name prefix, so filters see only that test's rows whatever order JUnit
 * runs the tests in.
 */
package com.altalix.framework.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.altalix.framework.cache.bean.Cache;
import com.altalix.framework.cache.context.CacheContext;
import com.altalix.framework.core.util.EnDeUtil;
import com.altalix.framework.data.bean.DaoResult;
import com.altalix.framework.data.context.DataContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

/** Every kind of hex through DataContext, as the started program joins it, on MariaDB and memcached. */
public class DataContextTest {

    /**
     * Fetched once after the server starts and shared by every test.
     */
    private static DataContext data;

    @BeforeClass
    public static void start() throws Exception {
        WebApp.server();
        data = DataContext.getContext();
    }

    /**
     * Builds a map from key, value pairs. A null value stays as a key mapped to null, which the
     * query tests use to ask for SQL NULL.
     */
    private static Map params(Object... pairs) {
        Map params = new HashMap();
        for (int i = 0; i < pairs.length; i += 2) {
            params.put(pairs[i], pairs[i + 1]);
        }
        return params;
    }

    /** A row written directly: id, name, age, status (null for SQL NULL). */
    private static void row(int id, String name, int age, String status) throws Exception {
        // Builds the insert as SQL text. Single quotes in name are doubled (a'b becomes 'a''b'), a
        // null status becomes NULL, and dept_id is always 7.
        WebApp.update("insert into t_test_user (user_id, user_name, age, status, dept_id) values (" + id + ", '"
                + name.replace("'", "''") + "', " + age + ", " + (status == null ? "null" : "'" + status + "'") + ", 7)");
    }

    /**
     * Keeps item order, so assertions on the names also check row order.
     */
    private static List<Object> names(List<Map> items) {
        return items.stream().map(item -> item.get("user_name")).collect(Collectors.toList());
    }

    private static List<Object> query(Object... pairs) {
        Map params = params(pairs);
        // Every call of this helper runs operate query_all on hex_test_user with the given
        // filters.
        params.put("operate", "query_all");
        return names(data.doHexByIdToList("hex_test_user", params));
    }

    private static Map insert(String id, String name) {
        // dept_code D7 is the code that the insert test shows being stored as dept_id 7.
        return params("funcId", "hex_test_user_insert", "user_id", id, "user_name", name, "dept_code", "D7");
    }

    @Test
    public void insertTransformsParamsAndFillsDefaults() throws Exception {
        // visits is past int range, pwd and pwd_md5 get the same plain text, and nick holds
        // U+1F600 as a surrogate pair.
        Map params = params("user_name", "ins-1", "age", "30", "visits", "12345678901", "height", "1.75", "score", "88.5",
                "pwd", "secret", "pwd_md5", "secret", "nick", "hi \uD83D\uDE00", "dept_code", "D7");
        // The bound login_name is what later appears in the creator column.
        data.bindUser(params, params("login_name", "admin"));
        assertEquals(1, data.doHexById("hex_test_user_insert", params).getFlag());

        // values returns every selected value as a string, row by row, with null for SQL NULL.
        List<String> row = WebApp.values("select user_id, pwd, pwd_md5, nick, dept_id, creator, status from t_test_user where user_name = 'ins-1'");
        // The generated user_id carries the same 100 prefix that getSequenceId shows.
        assertTrue(row.get(0).startsWith("100"));
        // pwd is stored encrypted under the default EnDeUtil key.
        assertEquals("secret", new EnDeUtil().decrypt(row.get(1)));
        // pwd_md5 is stored as a fixed hex digest rather than the plain text.
        assertEquals("5ebe2294ecd0e0f08eab7690d2a6ee69", row.get(2));
        // nick is stored in the [emoji:hex] form and dept_id is resolved from D7. creator comes
        // from the bound user, and status is filled with active although no status was given.
        assertEquals(Arrays.asList("hi [emoji:1f600]", "7", "admin", "active"), row.subList(3, 7));
        // Reading back through hex_test_user turns the stored form into the emoji again.
        assertEquals("hi \uD83D\uDE00", data.doHexByIdToMap("hex_test_user", params("operate", "query_all", "user_id", row.get(0))).get("nick"));

        // A non-numeric age fails the insert and leaves no row behind.
        assertEquals(-10200009, data.doHexById("hex_test_user_insert", params("user_name", "ins-2", "age", "x", "dept_code", "D7")).getFlag());
        assertEquals(0, WebApp.values("select 1 from t_test_user where user_name = 'ins-2'").size());

        // Without dept_code the insert still succeeds and dept_id stays NULL.
        // hex_test_other_source writes user 884 only into the hait_test_other schema, not the
        // default one.
        assertEquals(1, data.doHexById("hex_test_user_insert", params("user_id", "883", "user_name", "no-dept")).getFlag());
        assertEquals(1, data.doHexById("hex_test_other_source", params("user_id", "884")).getFlag());
        assertEquals(Arrays.asList("1", "0"), WebApp.values("select count(*) from hait_test_other.t_test_user where user_id = 884"
                + " union all select count(*) from t_test_user where user_id = 884"));
        assertEquals(Arrays.asList((String) null), WebApp.values("select dept_id from t_test_user where user_id = 883"));
    }

    @Test
    public void updateNeedsPrimaryValues() throws Exception {
        row(801, "upd-a", 1, "new");
        row(802, "upd-b", 1, "new");
        // A comma list in the key field updates every listed row.
        assertEquals(1, data.doHexById("hex_test_user", params("operate", "update", "user_id", "801,802", "status", "done")).getFlag());
        assertEquals(Arrays.asList("done", "done"), WebApp.values("select status from t_test_user where user_id in (801, 802)"));

        // An update without user_id is refused and changes nothing.
        assertEquals(-10200009, data.doHexById("hex_test_user", params("operate", "update", "status", "lost")).getFlag());
        assertEquals(0, WebApp.values("select 1 from t_test_user where status = 'lost'").size());
    }

    @Test
    public void boundValuesKeepQuotesAndBackslashes() throws Exception {
        // The Java literal holds one backslash, so the stored text is It's a\b.
        String text = "It's a\\b";
        assertEquals(1, data.doHexById("hex_test_user_insert", params("user_id", "881", "user_name", text, "pwd", text,
                "pwd_md5", text, "nick", text, "dept_code", "D7")).getFlag());
        // pwd_md5 = md5(user_name) gives 1 in SQL, so the stored digest matches the database's md5
        // of the same text, quote and backslash included.
        List<String> row = WebApp.values("select user_name, pwd_md5 = md5(user_name), nick, pwd from t_test_user where user_id = 881");
        assertEquals(Arrays.asList(text, "1", text), row.subList(0, 3));
        assertEquals(text, new EnDeUtil().decrypt(row.get(3)));

        // A quote and a trailing backslash in an update value must be stored and read back
        // unchanged.
        assertEquals(1, data.doHexById("hex_test_user", params("operate", "update", "user_id", "881", "user_name", "O'Neil\\")).getFlag());
        assertEquals(Arrays.asList("O'Neil\\"), query("user_id", "881"));
    }

    @Test
    public void updateWritesTheForeignSubSelect() throws Exception {
        row(891, "fk", 1, "fk");
        // dept_code D8 ends up as dept_id 8 through the hex's sub-select.
        assertEquals(1, data.doHexById("hex_test_user_dept", params("user_id", "891", "dept_code", "D8")).getFlag());
        assertEquals(Arrays.asList("8"), WebApp.values("select dept_id from t_test_user where user_id = 891"));
    }

    @Test
    public void deleteNeedsACondition() throws Exception {
        row(811, "del-a", 1, "gone");
        // A delete with no condition is refused and the row stays.
        assertEquals(-10200009, data.doHexById("hex_test_user", params("operate", "delete")).getFlag());
        assertEquals(1, WebApp.values("select 1 from t_test_user where user_id = 811").size());
        assertEquals(1, data.doHexById("hex_test_user", params("operate", "delete", "user_id", "811")).getFlag());
        assertEquals(0, WebApp.values("select 1 from t_test_user where user_id = 811").size());
    }

    @Test
    public void queryWhereRulesOutFieldsAndOrder() throws Exception {
        row(821, "q-ann", 20, "qa");
        row(822, "q-bob", 30, "qa");
        row(823, "q-cid", 40, null);
        row(824, "x-dan", 50, "qa");
        // Row 822 loses its department here; the dept_name check at the end of this test relies on
        // that.
        WebApp.update("update t_test_user set dept_id = null where user_id = 822");

        // user_name q- matches q-ann and q-bob but not x-dan, and status qa leaves out q-cid.
        assertEquals(Arrays.asList("q-ann", "q-bob"), query("user_name", "q-", "status", "qa"));
        // age_start 25 and age_end 45 keep ages 30 and 40 and drop 20 and 50.
        assertEquals(Arrays.asList("q-bob", "q-cid"), query("user_name", "q-", "age_start", "25", "age_end", "45"));
        assertEquals(Arrays.asList("q-ann", "q-cid"), query("user_id", "821,823"));
        // A status key mapped to null selects the rows whose status is NULL.
        assertEquals(Arrays.asList("q-cid"), query("user_name", "q-", "status", null));
        // Ordering by user_id desc gives 824, 822, 821; with no name filter, x-dan is included.
        assertEquals(Arrays.asList("x-dan", "q-bob", "q-ann"), query("status", "qa", "table_order_by", "user_id desc"));
        // rand() as table_order_by is refused with the error flag.
        assertEquals(-10200009, data.doHexById("hex_test_user", params("operate", "query_all", "table_order_by", "rand()")).getFlag());

        row(825, "O'Hara", 1, "qr");
        row(826, "O'Neil", 1, "qr");
        WebApp.update("update t_test_user set creator = 'd''Arcy' where user_id in (825, 826)");
        // Rows 825 and 826 share the bound creator, so only the name range decides. The 825 name
        // sorts between O'A and O'M; the 826 name sorts after O'M.
        Map range = params("user_name_start", "O'A", "user_name_end", "O'M");
        data.bindUser(range, params("login_name", "d'Arcy"));
        assertEquals(Arrays.asList("O'Hara"), names(data.doHexByIdToList("hex_test_user_range", range)));

        // Row 821 has dept 7 and gets its dept_name. Row 822, with no department, is still
        // returned, with a null dept_name.
        List<Map> items = data.doHexByIdToList("hex_test_user", params("operate", "query_all", "user_id", "821,822"));
        assertEquals("Sales", items.get(0).get("dept_name"));
        assertNull(items.get(1).get("dept_name"));
    }

    @Test
    public void pagedQueriesGiveThePageAndTheTotal() throws Exception {
        for (int i = 1; i <= 5; i++) {
            row(830 + i, "p-" + i, i, "pg");
        }
        // start is a zero-based row offset and limit is the page size. start 1 skips p-1 and gives
        // p-2 and p-3, while total counts all 5 matching rows.
        DaoResult page = data.doHexById("hex_test_user", params("operate", "query", "status", "pg", "start", "1", "limit", "2"));
        assertEquals(Arrays.asList("p-2", "p-3"), names(page.getItems()));
        assertEquals(5, page.getTotal());

        // Configured SQL pages the same way: start 3 with limit 2 gives p-4 and p-5, and the total
        // is still 5.
        DaoResult sqlPage = data.doHexById("hex_test_user_sql", params("status", "pg", "start", "3", "limit", "2"));
        assertEquals(Arrays.asList("p-4", "p-5"), names(sqlPage.getItems()));
        assertEquals(5, sqlPage.getTotal());
    }

    @Test
    public void configuredSqlKeepsTheTrueIfParts() throws Exception {
        row(841, "O'Brien", 1, "cf");
        row(842, "cf-b", 1, "cf");
        List<Map> both = data.doHexByIdToList("hex_test_user_sql", params("status", "cf"));
        assertEquals(Arrays.asList("O'Brien", "cf-b"), names(both));
        // Each item has exactly two entries.
        assertEquals(2, both.get(0).size());
        // Conditions apply only for the params given. A user_name picks one row, and age 2 matches
        // neither row because both have age 1.
        assertEquals(Arrays.asList("O'Brien"), names(data.doHexByIdToList("hex_test_user_sql", params("status", "cf", "user_name", "O'Brien"))));
        assertEquals(Arrays.asList(), names(data.doHexByIdToList("hex_test_user_sql", params("status", "cf", "age", "2"))));
        WebApp.update("update t_test_user set creator = 'd''Arcy' where user_id = 842");
        Map byCreator = params("status", "cf");
        // The bound login adds a creator condition that only row 842 meets.
        data.bindUser(byCreator, params("login_name", "d'Arcy"));
        assertEquals(Arrays.asList("cf-b"), names(data.doHexByIdToList("hex_test_user_sql", byCreator)));

        // The configured update changes only the row named by user_name, leaving row 841 at cf.
        assertEquals(1, data.doHexById("hex_test_user_sql_update", params("status", "cf2", "user_name", "cf-b")).getFlag());
        assertEquals(Arrays.asList("cf", "cf2"), WebApp.values("select status from t_test_user where user_id in (841, 842) order by user_id"));

        // A hex with a malformed if part fails with the error flag instead of running.
        assertEquals(-10200009, data.doHexById("hex_test_bad_if", params("status", "x")).getFlag());
    }

    @Test
    public void queryCacheAnswersUntilTheTimeout() throws Exception {
        row(851, "cache", 1, "before");
        // The first read goes to the database and sees the status before.
        assertEquals("before", data.doHexByIdToMap("hex_test_user_cached", params("user_id", "851")).get("status"));
        // Caching is asked for through request params on hex_test_user, with a timeout of 2.
        Map byParam = params("operate", "query_all", "user_id", "851", "query_by_cache", "1", "cache_timeout", "2");
        // Each call gets its own copy of byParam, so both calls send the same params.
        assertEquals(Arrays.asList("cache"), names(data.doHexByIdToList("hex_test_user", new HashMap(byParam))));
        WebApp.update("update t_test_user set status = 'after', user_name = 'changed' where user_id = 851");
        // After the row has changed, the cached answer still has flag 1, message success and the
        // old status.
        DaoResult cached = data.doHexById("hex_test_user_cached", params("user_id", "851"));
        assertEquals(1, cached.getFlag());
        assertEquals("success", cached.getMessage());
        assertEquals("before", ((Map) cached.getItems().get(0)).get("status"));
        assertEquals(Arrays.asList("cache"), names(data.doHexByIdToList("hex_test_user", new HashMap(byParam))));
        // After 5 s the cached hex reads the database again and sees the status after.
        Thread.sleep(5000);
        assertEquals("after", data.doHexByIdToMap("hex_test_user_cached", params("user_id", "851")).get("status"));

        // The nanoTime value gives params that no earlier call used, so this request cannot be
        // answered from the cache.
        Map once = params("operate", "query_all", "user_id", "851", "query_by_cache", "1", "run", String.valueOf(System.nanoTime()));
        // With the dept table renamed away the query fails; finally renames it back even if the
        // assert fails.
        WebApp.update("rename table t_test_dept to t_test_dept_gone");
        try {
            assertEquals(-10200009, data.doHexById("hex_test_user", new HashMap(once)).getFlag());
        } finally {
            WebApp.update("rename table t_test_dept_gone to t_test_dept");
        }
        // The same params now succeed, so the failed result was not kept in the cache.
        assertEquals(1, data.doHexById("hex_test_user", new HashMap(once)).getFlag());

        String id = "test-api-" + System.nanoTime();
        // getCache with a timeout creates the cache and getCache with only the id finds it. After
        // delete, the lookup gives null.
        Cache cache = CacheContext.getContext().getCache(id, 30);
        assertTrue(cache.put("key", "value"));
        assertEquals("value", CacheContext.getContext().getCache(id).get("key"));
        assertTrue(cache.delete());
        assertNull(CacheContext.getContext().getCache(id));

        CacheContext.getContext().getCache(id + "-shared", 30);
        Map<String, Boolean> written = new ConcurrentHashMap<String, Boolean>();
        List<Thread> writers = new ArrayList<Thread>();
        // 8 threads put 10 keys each, 80 in all, into one shared cache, recording what each put
        // returned.
        for (int i = 0; i < 8; i++) {
            String writer = "w" + i;
            writers.add(new Thread(() -> {
                for (int j = 0; j < 10; j++) {
                    written.put(writer + j, CacheContext.getContext().getCache(id + "-shared").put(writer + j, "x"));
                }
            }));
        }
        writers.forEach(Thread::start);
        for (Thread writer : writers) {
            writer.join();
        }
        Map stored = CacheContext.getContext().getCache(id + "-shared").getCache();
        assertTrue(written.containsValue(true));
        // Every key whose put returned true must be stored, and every key whose put returned false
        // must be absent.
        written.forEach((key, put) -> assertEquals(key, put, stored.containsKey(key)));
    }

    @Test
    public void jdbcTransactionsCommitOrRollBackTogether() throws Exception {
        // Both inserts commit together in one JDBC transaction.
        assertEquals(1, data.doHexsByTransaction(null, Arrays.asList(insert("861", "tx-a"), insert("862", "tx-b"))).getFlag());
        assertEquals(Arrays.asList("tx-a", "tx-b"), WebApp.values("select user_name from t_test_user where user_id in (861, 862) order by user_id"));

        // Reusing user_id 861 fails the second insert, and the first insert, 863, is rolled back.
        assertEquals(-10200010, data.doHexsByTransaction(null, Arrays.asList(insert("863", "tx-c"), insert("861", "tx-dup"))).getFlag());
        assertEquals(0, WebApp.values("select 1 from t_test_user where user_id = 863").size());

        // Each of these fails with its own flag and writes nothing: mixing in another source,
        // mixing in a function, a request without funcId, or transaction false.
        assertEquals(-1, data.doHexsByTransaction(null, Arrays.asList(insert("864", "x"), params("funcId", "hex_test_other_source"))).getFlag());
        assertEquals(-10200007, data.doHexsByTransaction(null, Arrays.asList(insert("864", "x"), params("funcId", "hex_test_function"))).getFlag());
        assertEquals(-10200005, data.doHexsByTransaction(null, Arrays.asList(insert("864", "x"), params("name", "x"))).getFlag());
        assertEquals(-10200004, data.doHexsByTransaction(params("transaction", "false"), Arrays.asList(insert("864", "x"))).getFlag());
        assertEquals(0, WebApp.values("select 1 from t_test_user where user_id = 864").size());

        // hex_test_user with no operate fails inside the transaction, and 865 is rolled back.
        assertEquals(-10200010, data.doHexsByTransaction(null, Arrays.asList(insert("865", "tx-e"), params("funcId", "hex_test_user"))).getFlag());
        assertEquals(0, WebApp.values("select 1 from t_test_user where user_id = 865").size());
    }

    @Test
    public void functionTransactionsRollBackWhatRan() {
        // ROLLED_BACK is static, so each part of this test clears it first.
        TestFunction.ROLLED_BACK.clear();
        List<Map> requests = new ArrayList<Map>(Arrays.asList(params("funcId", "hex_test_function", "name", "f1"),
                params("funcId", "hex_test_function_bean", "name", "f2"),
                params("funcId", "hex_test_function", "name", "f3", "fail", "1")));
        // f3 fails, so f1 and f2 are rolled back in the order they ran; f3 itself is not.
        assertEquals(-10200010, data.doHexsByTransaction(null, requests).getFlag());
        assertEquals(Arrays.asList("f1", "f2"), TestFunction.ROLLED_BACK);

        TestFunction.ROLLED_BACK.clear();
        requests = new ArrayList<Map>(Arrays.asList(params("funcId", "hex_test_function", "name", "f1"),
                params("funcId", "hex_test_function", "name", "f1"), params("funcId", "hex_test_function", "name", "f3", "fail", "1")));
        // The same name run twice is rolled back twice; the rollbacks are not merged.
        assertEquals(-10200010, data.doHexsByTransaction(null, requests).getFlag());
        assertEquals(Arrays.asList("f1", "f1"), TestFunction.ROLLED_BACK);
    }

    @Test
    public void functionsByClassOrBean() {
        // A function named by class and one named by bean both answer done plus the given name.
        assertEquals("done a", data.doHexById("hex_test_function", params("name", "a")).getMessage());
        assertEquals("done b", data.doHexById("hex_test_function_bean", params("name", "b")).getMessage());
        DaoResult missing = data.doHexById("hex_test_function_missing", params());
        // A missing function class gives this flag and a message naming the class.
        assertEquals(-10300016, missing.getFlag());
        assertEquals("The function class [com.altalix.framework.web.NoSuchFunction] was not found.", missing.getMessage());
    }

    @Test
    public void procedureGivesOutValuesThenRows() throws Exception {
        row(871, "pr-a", 1, "proc");
        row(872, "pr-b", 1, "proc");
        List<Map> items = data.doHexByIdToList("hex_test_proc", params("status", "proc"));
        // The first item holds the procedure's out values as strings; the result rows follow it.
        assertEquals(params("total", "2", "label", "status proc"), items.get(0));
        assertEquals(Arrays.asList("pr-a", "pr-b"), names(items.subList(1, items.size())));
        // A missing procedure gives the error flag.
        assertEquals(-10200009, data.doHexById("hex_test_proc_missing", params()).getFlag());
    }

    @Test
    public void sequenceIdsAreUniqueAndMarked() {
        long first = data.getSequenceId();
        // Ids increase and start with 100, and a prefix is upper-cased ahead of the id.
        assertTrue(data.getSequenceId() > first);
        assertTrue(String.valueOf(first).startsWith("100"));
        assertTrue(data.getSequenceId("ab").startsWith("AB100"));
    }

    @Test
    public void systemParamsAndDictionariesLoadedAtStart() {
        assertEquals("demo", DataContext.getSystemParam("test.site"));
        // test_sex has 2 items, and code 2 maps to Female.
        assertEquals(2, DataContext.getDict("test_sex").size());
        assertEquals("Female", DataContext.getDict("test_sex", "2"));
    }

    @Test
    public void unknownHexAndTypeWithoutDao() {
        DaoResult unknown = data.doHexById("hex_none", params());
        // An unknown hex id and a hex whose type has no dao each give their own flag and message.
        assertEquals(-10200001, unknown.getFlag());
        assertEquals("The hex was not found.", unknown.getMessage());
        DaoResult noDao = data.doHexById("hex_test_no_dao", params());
        assertEquals(-10200003, noDao.getFlag());
        assertEquals("The hex [hex_test_no_dao] has the type [ftp], which has no dao.", noDao.getMessage());
    }
}
