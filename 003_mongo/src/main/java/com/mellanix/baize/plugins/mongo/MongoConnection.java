/*
 * Executes text content against MongoDB by passing it to a MongoSyntaxEvaluator. The evaluator
 * gets a MongoContext carrying the caller's session, the client and a lazily started client
 * session. Evaluation errors never propagate from execute; they come back as a FAILED result.
 */
package com.mellanix.baize.plugins.mongo;

import com.mellanix.baize.core.entity.Connection;
import com.mellanix.baize.core.entity.ExecuteResult;
import com.mellanix.baize.core.entity.ExecuteResultUtils;
import com.mellanix.baize.core.plugin.ConnectionSession;
import com.mellanix.baize.plugins.mongo.syntax.MongoContext;
import com.mellanix.baize.plugins.mongo.syntax.MongoSyntaxEvaluator;
import com.mongodb.ClientSessionOptions;
import com.mongodb.client.ClientSession;
import com.mongodb.client.MongoClient;

/**
 * Wraps one MongoClient. Every execute runs in the one client session, which is closed with the
 * connection.
 */
public class MongoConnection implements Connection {

    private MongoClient mongoClient;

    private ClientSession clientSession;

    private final MongoSyntaxEvaluator evaluator = new MongoSyntaxEvaluator();

    public MongoConnection(MongoClient mongoClient) {
        this.mongoClient = mongoClient;
    }

    public MongoClient getMongoClient() {
        return mongoClient;
    }

    /**
     * Synchronized so two concurrent first calls cannot start two sessions; the ConnectionSession
     * argument does not affect which client session is returned.
     */
    private synchronized ClientSession getOrCreateSession(ConnectionSession session) {
        if (clientSession == null) {
            clientSession = mongoClient.startSession(ClientSessionOptions.builder().build());
        }
        return clientSession;
    }

    @Override
    public ExecuteResult execute(ConnectionSession session, String content) {
        try {
            return evaluator.eval(content, new MongoContext(session, content, mongoClient, getOrCreateSession(session)));
        } catch (Exception e) {
            // Any exception becomes a FAILED result that carries the exception's message.
            return ExecuteResultUtils.build(content, ExecuteResult.ExecuteState.FAILED, 0L, e.getMessage());
        }
    }

    private String transSyntaxErrorMsg(int errorAt, String errorMsg) {
        return String.format("Syntax error at: %s , %s", errorAt, errorMsg);
    }

    @Override
    public boolean isClosed() {
        try {
            // Probes the server on every call; any failure fetching the first database counts as
            // closed.
            mongoClient.listDatabases().first();
        } catch (Exception e) {
            return true;
        }
        return false;
    }

    @Override
    public void close() throws Exception {
        // The client session is closed before the client that started it.
        if (clientSession != null) {
            clientSession.close();
        }
        mongoClient.close();
    }
}
