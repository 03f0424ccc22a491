package com.mellanix.baize.plugins;

import com.mellanix.baize.common.exception.ServiceException;
import com.mellanix.baize.common.util.CollectionUtils;
import com.mellanix.baize.core.entity.ColumnTypeDef;
import com.mellanix.baize.core.entity.ExecuteResult;
import com.mellanix.baize.core.entity.ExecuteResultUtils;
import com.mellanix.baize.core.jdbc.JdbcConnection;
import com.mellanix.baize.core.jdbc.JdbcUtils;
import com.mellanix.baize.core.plugin.ConnectErrorCode;
import com.mellanix.baize.core.plugin.ConnectionSession;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MysqlJdbcConnection extends JdbcConnection {
    private static final Logger log = LoggerFactory.getLogger(MysqlJdbcConnection.class);

    public MysqlJdbcConnection(Connection connection) {
        super(connection);
        // Profiling is switched on once per connection. If it fails, the constructor throws
        // ServiceException with CONNECTION_GET_ERROR, so no instance exists without profiling.
        // enable profiling so each executed statement can report its profile
        try (PreparedStatement profilingPs = connection.prepareStatement("SET PROFILING = 1")) {
            profilingPs.execute();
        } catch (SQLException e) {
            throw new ServiceException(ConnectErrorCode.CONNECTION_GET_ERROR, e);
        }
    }

    @Override
    public ExecuteResult execute(ConnectionSession session, String sql) {
        ExecuteResult result = super.execute(session, sql);
        // SHOW PROFILES runs after the base execute. A SQLException here is only logged, so the
        // query result is still returned without a profile.
        try (PreparedStatement  profilesPs = getConnection().prepareStatement("SHOW PROFILES");) {
            profilesPs.execute();
            List<Map<String, Object>> profiles = JdbcUtils.parseResultSet(profilesPs.getResultSet());
            if (CollectionUtils.isNotEmpty(profiles)) {
                // The last profile row is taken as the statement that super.execute just ran.
                Map<String, Object> lastProfile = profiles.get(profiles.size() - 1);
                Object queryId = lastProfile.get("Query_ID");
                result.getProfiles().put("Profile",  queryProfile(queryId.toString()));
            }
        } catch (SQLException e) {
            log.error("query profile error", e);
        }
        return result;
    }

    @Override
    protected List<ColumnTypeDef> getColumnTypeDefs() {
        return MysqlConstant.COL_TYPE_DEFS;
    }

    /**
     * The Query_ID value is appended straight into the statement text. A SQLException here goes to
     * the catch in execute, which logs it and returns the result without a profile.
     */
    private ExecuteResult.QueryProfileTable queryProfile(String queryId) throws SQLException {
        try (PreparedStatement profilePs =  getConnection().prepareStatement(" SHOW PROFILE FOR QUERY " + queryId);){
            profilePs.execute();
            List<Map<String, String>> profile = JdbcUtils.parseStringValueResultSet(profilePs.getResultSet());
            // The result set is read twice: once for the row values as strings, then for the
            // column names.
            return ExecuteResultUtils.buildProfile( JdbcUtils.parseResultSetColumnNames(profilePs.getResultSet()), profile);
        }
    }
}
