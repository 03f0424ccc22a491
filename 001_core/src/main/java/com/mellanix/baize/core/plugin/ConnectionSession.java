package com.mellanix.baize.core.plugin;

import com.mellanix.baize.common.util.IdUtils;
import lombok.Data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A query session: the pool keeps one connection per session id.
 */
@Data
public class ConnectionSession {

    private String id;

    /**
     * Path of the database the session works in.
     */
    private List<String> schemas = new ArrayList<>();

    /**
     * Extra connection properties.
     */
    private Map<String, String> properties = new HashMap<>();

    /**
     * Rows fetched per batch.
     */
    private int fetchDataBatchSize = 1000;

    /**
     * A session with a fresh unique id.
     */
    public static ConnectionSession create() {
        ConnectionSession session = new ConnectionSession();
        session.setId(IdUtils.generateUuid());
        return session;
    }

    /**
     * A session with a fresh unique id and a copy of the given schemas.
     */
    public static ConnectionSession create(List<String> schemas) {
        ConnectionSession session = create();
        if (schemas != null) {
            session.setSchemas(new ArrayList<>(schemas));
        }
        return session;
    }
}
