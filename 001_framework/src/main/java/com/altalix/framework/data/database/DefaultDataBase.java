/*
 * Manages one connection pool per named data source and offers query, update, transaction and
 * cleanup helpers to subclasses. The pools live in one static map shared by every instance, filled
 * lazily the first time getConnection sees a source name. Most helpers come in pairs. The form
 * without a connection borrows one from the default pool, delegates and closes it. The form taking
 * a connection closes only its own statement and result set, so a caller can run several calls
 * inside one transaction. The query and update helpers log a SQLException before rethrowing it,
 * while close and the transaction helpers log it and carry on.
 */
package com.altalix.framework.data.database;

import com.altalix.framework.core.context.HaitContext;
import com.altalix.framework.core.util.EnDeUtil;
import com.altalix.framework.data.context.DataContext;
import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.beans.PropertyVetoException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DefaultDataBase {

    /**
     * Keyed by source name; a ConcurrentHashMap, so getConnection can read it without holding the
     * init lock.
     */
    private static Map<String, ComboPooledDataSource> dataSourceMap = new ConcurrentHashMap<String, ComboPooledDataSource>();

    /**
     * 初始化数据源
     */
    private static synchronized void init(String source) {

        // getConnection checks the map before calling, but two threads can both find it empty;
        // rechecking here under the class lock lets only the first create a pool.
        if (dataSourceMap.get(source) != null) {
            return;
        }

        ComboPooledDataSource dataSource = new ComboPooledDataSource();

        // Settings come from the bean named "dao.dataSource." plus the source, for example
        // dao.dataSource.default.
        Map<String, String> dataConfig = (Map) HaitContext.getBean("dao.dataSource." + source).getInstance();

        try {
            dataSource.setDriverClass(dataConfig.get("driverClass"));
        } catch (PropertyVetoException e) {
            // A bad driver class is only logged; the pool is still configured and registered.
            HaitContext.getLogger().error(DataContext.TAG_NAME, "\u6267\u884cinit\u65b9\u6cd5\u53d1\u751f\u5f02\u5e38\uff1a" + e);
        }
        dataSource.setJdbcUrl(dataConfig.get("jdbcUrl"));

        // 归还连接时测试是否可用
        dataSource.setTestConnectionOnCheckin(true);

        // 每次取连接时，都测试是否可用
        dataSource.setTestConnectionOnCheckout(true);

        dataSource.setAutomaticTestTable("t_sys_c3p0_test_table");

        // User and password are stored encrypted and decrypted before use; when user is present,
        // password must be present too, or its toString call fails.
        if (dataConfig.get("user") != null) {
            EnDeUtil enDeUtil = new EnDeUtil("YOUR_DATABASE_KEY");
            dataSource.setUser(enDeUtil.decrypt(dataConfig.get("user").toString()));
            dataSource.setPassword(enDeUtil.decrypt(dataConfig.get("password").toString()));
        }

        // maxPoolSize acts as the switch for both sizes, so minPoolSize must be set whenever
        // maxPoolSize is.
        if (dataConfig.get("maxPoolSize") != null) {
            dataSource.setMinPoolSize(Integer.parseInt(dataConfig.get("minPoolSize")));
            dataSource.setMaxPoolSize(Integer.parseInt(dataConfig.get("maxPoolSize")));
        }

        // Registered last, so readers of the map never get a pool before its settings are applied.
        dataSourceMap.put(source, dataSource);

    }

    /**
     * 获取连接
     */
    protected Connection getConnection(String source) throws SQLException {

        // Null and empty names both map to the "default" pool.
        if (source == null || source.length() == 0) {
            source = "default";
        }

        if (dataSourceMap.get(source) == null) {
            init(source);
        }

        ComboPooledDataSource dataSource = dataSourceMap.get(source);

        Connection connection = null;

        try {
            connection = dataSource.getConnection();
        } catch (SQLException e) {
            HaitContext.getLogger().error(DataContext.TAG_NAME, "\u6267\u884cgetConnection\u65b9\u6cd5\u53d1\u751f\u5f02\u5e38\uff1a" + e);
            // The failure is logged here and still rethrown, so callers see it too.
            throw e;
        }
        return connection;
    }

    /**
     * 获取连接
     */
    protected Connection getConnection() throws SQLException {
        return getConnection("default");
    }

    /**
     * 查询Int
     */
    protected int queryForInt(String sql) throws SQLException {
        Connection conn = getConnection();
        // Stays -1 when the query returns no row.
        int resultInt = -1;

        try {
            resultInt = queryForInt(sql, conn);
        } catch (Exception e) {
            HaitContext.getLogger().error(DataContext.TAG_NAME, "\u6267\u884cqueryForInt\u65b9\u6cd5\u53d1\u751f\u5f02\u5e38\uff1a" + e);
            throw e;
        } finally {
            // Only the borrowed connection is closed here; the inner call has already closed its
            // statement and result set.
            close(conn, null, null);
        }
        return resultInt;

    }

    /**
     * 查询Int
     */
    protected int queryForInt(String sql, Connection conn) throws SQLException {
        // A null connection falls back to the form that borrows and closes its own.
        if (conn == null) {
            return queryForInt(sql);
        }

        int resultInt = -1;
        Statement stmt = null;
        ResultSet rs = null;

        try {
            stmt = conn.createStatement();
            rs = stmt.executeQuery(sql);

            // Only the first column of the first row is read; further rows are ignored.
            if (rs.next()) {
                resultInt = rs.getInt(1);
            }

        } catch (SQLException e) {
            HaitContext.getLogger().error(DataContext.TAG_NAME, "\u6267\u884cqueryForInt\u65b9\u6cd5\u53d1\u751f\u5f02\u5e38\uff1a" + e);
            throw e;
        } finally {
            // The connection is left open for the caller.
            close(null, stmt, rs);
        }
        return resultInt;

    }

    /**
     * 查询Int PreparedStatement
     */
    protected int queryForInt(String psql, String[] data, Connection conn) throws SQLException {
        // The caller keeps ownership of the connection.
        int resultInt = -1;
        // This form has no null-connection fallback, so conn must be an open connection.
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            ps = conn.prepareStatement(psql);
            for (int i = 0; i < data.length; i++) {
                // Values bind as strings to positions 1..n in array order, so data must hold
                // exactly one entry per placeholder.
                ps.setString(i + 1, data[i]);
            }
            rs = ps.executeQuery();

            if (rs.next()) {
                resultInt = rs.getInt(1);
            }

        } catch (SQLException e) {
            HaitContext.getLogger().error(DataContext.TAG_NAME, "\u6267\u884cqueryForInt\u65b9\u6cd5\u53d1\u751f\u5f02\u5e38\uff1a" + e);
            throw e;
        } finally {
            close(null, ps, rs);
        }
        return resultInt;
    }

    /**
     * 查询String
     */
    protected String queryForString(String sql) throws SQLException {
        Connection conn = getConnection();
        String resultString = null;

        try {
            resultString = queryForString(sql, conn);
        } catch (Exception e) {
            HaitContext.getLogger().error(DataContext.TAG_NAME, "\u6267\u884cqueryForString\u65b9\u6cd5\u53d1\u751f\u5f02\u5e38\uff1a" + e);
            throw e;
        } finally {
            close(conn, null, null);
        }
        return resultString;

    }

    /**
     * 查询String
     */
    protected String queryForString(String sql, Connection conn) throws SQLException {
        if (conn == null) {
            return queryForString(sql);
        }

        // No row gives an empty string, while a row whose first column is SQL NULL gives null.
        String resultString = "";
        Statement stmt = null;
        ResultSet rs = null;

        try {
            stmt = conn.createStatement();
            rs = stmt.executeQuery(sql);

            if (rs.next()) {
                resultString = rs.getString(1);
            }

        } catch (SQLException e) {
            HaitContext.getLogger().error(DataContext.TAG_NAME, "\u6267\u884cqueryForString\u65b9\u6cd5\u53d1\u751f\u5f02\u5e38\uff1a" + e);
            throw e;
        } finally {
            close(null, stmt, rs);
        }
        return resultString;

    }

    /**
     * 查询List
     */
    protected List<Map> queryForList(String sql) throws SQLException {
        Connection conn = getConnection();
        List<Map> resultList = null;

        try {
            resultList = queryForList(sql, conn);
        } catch (Exception e) {
            HaitContext.getLogger().error(DataContext.TAG_NAME, "\u6267\u884cqueryForList\u65b9\u6cd5\u53d1\u751f\u5f02\u5e38\uff1a" + e);
            throw e;
        } finally {
            close(conn, null, null);
        }
        return resultList;

    }

    /**
     * 查询List
     */
    protected List<Map> queryForList(String sql, Connection conn) throws SQLException {
        if (conn == null) {
            return queryForList(sql);
        }

        List<Map> resultList = null;
        Statement stmt = null;
        ResultSet rs = null;

        try {
            stmt = conn.createStatement();
            rs = stmt.executeQuery(sql);
            // The list is empty, not null, when no row matches.
            resultList = parseResultToList(rs);

        } catch (SQLException e) {
            HaitContext.getLogger().error(DataContext.TAG_NAME, "\u6267\u884cqueryForList\u65b9\u6cd5\u53d1\u751f\u5f02\u5e38\uff1a" + e);
            throw e;
        } finally {
            close(null, stmt, rs);
        }
        return resultList;
    }

    /**
     * 查询List PreparedStatement
     */
    protected List<Map> queryForList(String psql, String[] data, Connection conn) throws SQLException {
        // The caller keeps ownership of the connection.
        List<Map> resultList = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            ps = conn.prepareStatement(psql);
            // Same positional string binding as queryForInt: the first array entry fills the first
            // "?".
            for (int i = 0; i < data.length; i++) {
                ps.setString(i + 1, data[i]);
            }
            rs = ps.executeQuery();
            resultList = parseResultToList(rs);

        } catch (SQLException e) {
            HaitContext.getLogger().error(DataContext.TAG_NAME, "\u6267\u884cqueryForList\u65b9\u6cd5\u53d1\u751f\u5f02\u5e38\uff1a" + e);
            throw e;
        } finally {
            close(null, ps, rs);
        }
        return resultList;
    }

    /**
     * 查询Map
     */
    protected Map queryForMap(String sql) throws SQLException {
        Connection conn = getConnection();
        Map resultMap = null;

        try {
            resultMap = queryForMap(sql, conn);
        } catch (Exception e) {
            HaitContext.getLogger().error(DataContext.TAG_NAME, "\u6267\u884cqueryForMap\u65b9\u6cd5\u53d1\u751f\u5f02\u5e38\uff1a" + e);
            throw e;
        } finally {
            close(conn, null, null);
        }
        return resultMap;

    }

    /**
     * 查询Map
     */
    protected Map queryForMap(String sql, Connection conn) throws SQLException {
        if (conn == null) {
            return queryForMap(sql);
        }

        Map resultMap = null;
        Statement stmt = null;
        ResultSet rs = null;

        try {
            stmt = conn.createStatement();
            rs = stmt.executeQuery(sql);

            // Only the first row is mapped; with no row the result stays null.
            if (rs.next()) {
                int columnCount = rs.getMetaData().getColumnCount();
                resultMap = new HashMap();

                for (int i = 1; i <= columnCount; i++) {
                    // Keys use the column name, whereas parseResultToList uses the column label,
                    // so an aliased column gets different keys in the two methods.
                    String columnName = rs.getMetaData().getColumnName(i);
                    String columnValue = rs.getString(columnName);

                    // Timestamps are cut to 19 characters, which for the usual yyyy-mm-dd
                    // hh:mm:ss.f text form drops the fractional seconds.
                    if (rs.getObject(columnName) instanceof Timestamp) {
                        columnValue = columnValue.substring(0, 19);
                    }
                    resultMap.put(columnName, columnValue);
                }
            }

        } catch (SQLException e) {
            HaitContext.getLogger().error(DataContext.TAG_NAME, "\u6267\u884cqueryForMap\u65b9\u6cd5\u53d1\u751f\u5f02\u5e38\uff1a" + e);
            throw e;
        } finally {
            close(null, stmt, rs);
        }
        return resultMap;
    }

    /**
     * 操作数据库
     */
    protected int update(String sql) throws SQLException {
        Connection conn = getConnection();
        int resultInt = -1;

        try {
            // A failure rethrows, so a caller only ever receives the row count from executeUpdate.
            resultInt = update(sql, conn);
        } catch (Exception e) {
            resultInt = -1;
            HaitContext.getLogger().error(DataContext.TAG_NAME, "\u6267\u884cupdate\u65b9\u6cd5\u53d1\u751f\u5f02\u5e38\uff1a" + e);
            throw e;
        } finally {
            close(conn, null, null);
        }
        return resultInt;
    }

    /**
     * 操作数据库
     */
    protected int update(String sql, Connection conn) throws SQLException {
        if (conn == null) {
            return update(sql);
        }

        int resultInt = -1;
        Statement stmt = null;

        try {
            stmt = conn.createStatement();
            // Returns the number of rows the statement changed.
            resultInt = stmt.executeUpdate(sql);
        } catch (SQLException e) {
            resultInt = -1;
            HaitContext.getLogger().error(DataContext.TAG_NAME, "\u6267\u884cupdate\u65b9\u6cd5\u53d1\u751f\u5f02\u5e38\uff1a" + e);
            throw e;
        } finally {
            close(null, stmt, null);
        }
        return resultInt;
    }

    /**
     * 操作数据库 PreparedStatement
     */
    protected int update(String psql, String[] data) throws SQLException {
        Connection conn = getConnection();
        int resultInt = -1;

        try {
            resultInt = update(psql, data, conn);
        } catch (Exception e) {
            resultInt = -1;
            HaitContext.getLogger().error(DataContext.TAG_NAME, "\u6267\u884cupdate\u65b9\u6cd5\u53d1\u751f\u5f02\u5e38\uff1a" + e);
            throw e;
        } finally {
            close(conn, null, null);
        }
        return resultInt;
    }

    /**
     * 操作数据库 PreparedStatement
     */
    protected int update(String psql, String[] data, Connection conn) throws SQLException {

        // A null connection routes to the two-argument form, which borrows and closes a default
        // connection.
        if (conn == null) {
            return update(psql, data);
        }

        int resultInt = -1;
        PreparedStatement ps = null;

        try {
            ps = conn.prepareStatement(psql);
            for (int i = 0; i < data.length; i++) {
                // Values bind as strings in array order; data needs one entry per placeholder.
                ps.setString(i + 1, data[i]);
            }
            resultInt = ps.executeUpdate();
        } catch (SQLException e) {
            resultInt = -1;
            HaitContext.getLogger().error(DataContext.TAG_NAME, "\u6267\u884cupdate\u65b9\u6cd5\u53d1\u751f\u5f02\u5e38\uff1a" + e);
            throw e;
        } finally {
            close(null, ps, null);
        }
        return resultInt;
    }

    /**
     * 资源释放
     */
    protected void close(Connection conn, Statement stmt, ResultSet rs) {
        // Closes the result set, then the statement, then the connection; null arguments are
        // skipped, which is how the connection-taking helpers leave the caller's connection open.
        // For a pooled connection, close hands it back to the pool.
        try {
            if (rs != null) {
                rs.close();
            }

            if (stmt != null) {
                stmt.close();
            }

            if (conn != null) {
                conn.close();
            }

        } catch (Exception e) {
            // Close errors are logged, not thrown, so cleanup in a finally block cannot replace
            // the exception that is already propagating.
            HaitContext.getLogger().error(DataContext.TAG_NAME, "\u6267\u884cclose\u65b9\u6cd5\u53d1\u751f\u5f02\u5e38\uff1a" + e);
        }
    }

    /**
     * 回滚语句
     */
    protected void rollback(Connection conn) {
        try {
            // Errors are logged and swallowed, so callers get no signal that the rollback failed.
            conn.rollback();
        } catch (SQLException e) {
            HaitContext.getLogger().error(DataContext.TAG_NAME, "\u6267\u884crollback\u65b9\u6cd5\u53d1\u751f\u5f02\u5e38\uff1a" + e);
        }
    }

    /**
     * 开始事务
     */
    protected void startTransaction(Connection conn) {
        try {
            // Turns off auto-commit so that later statements on this connection form one
            // transaction until rollback or endTransaction.
            conn.setAutoCommit(false);
        } catch (SQLException e) {
            HaitContext.getLogger().error(DataContext.TAG_NAME, "\u6267\u884cstartTransaction\u65b9\u6cd5\u53d1\u751f\u5f02\u5e38\uff1a" + e);
        }
    }

    /**
     * 结束事务
     */
    protected void endTransaction(Connection conn) {
        try {
            // Under JDBC, switching auto-commit back on commits any pending work, so this call
            // also serves as the commit.
            conn.setAutoCommit(true);
        } catch (SQLException e) {
            HaitContext.getLogger().error(DataContext.TAG_NAME, "\u6267\u884cendTransaction\u65b9\u6cd5\u53d1\u751f\u5f02\u5e38\uff1a" + e);
        }
    }

    /**
     * 转换List
     */
    protected List<Map> parseResultToList(ResultSet rs) throws SQLException {
        List<Map> resultList = new ArrayList<Map>();

        // Reads every row from the cursor's current position onward; rows a caller has already
        // advanced past are not included.
        while (rs.next()) {
            int columnCount = rs.getMetaData().getColumnCount();
            Map columnMap = new HashMap();
            for (int i = 1; i <= columnCount; i++) {
                // The label is used, so SQL aliases become the map keys; every value is fetched as
                // a string.
                String columnName = rs.getMetaData().getColumnLabel(i);
                String columnValue = rs.getString(columnName);
                if (rs.getObject(columnName) instanceof Timestamp) {
                    columnValue = columnValue.substring(0, 19);
                }
                columnMap.put(columnName, columnValue);
            }
            resultList.add(columnMap);
        }

        return resultList;

    }

}
