/*
 * Stand-in for a MongoDB server, for local runs and tests: an in-memory mongo-java-server
 * (memory backend) that speaks MongoDB's wire protocol. Its hello/isMaster reply also carries
 * logicalSessionTimeoutMinutes, because the MongoDB plugin passes a client session on every call.
 * Start: java -cp "stubs/target/baize-stubs-1.0.0.jar:stubs/target/lib/*" com.mellanix.baize.stubs.MongoStandIn 127.0.0.1 27017
 * Tests call MongoStandIn.start(host, port) in-process and shutdownNow() the returned server.
 */
package com.mellanix.baize.stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;
import io.netty.channel.Channel;

public class MongoStandIn {

    /**
     * Starts the stand-in on host and port (0 picks a free port, see getLocalAddress()).
     */
    public static MongoServer start(String host, int port) {
        MongoServer server = new MongoServer(new SessionMemoryBackend());
        server.bind(host, port);
        return server;
    }

    /**
     * Arguments: host (default 127.0.0.1) and port (default 27017); runs until killed.
     */
    public static void main(String[] args) {
        String host = args.length > 0 ? args[0] : "127.0.0.1";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 27017;
        MongoServer server = start(host, port);
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdownNow));
        System.out.println("MongoDB stand-in listening on " + server.getLocalAddress());
    }

    /**
     * Memory backend that advertises session support.
     */
    static class SessionMemoryBackend extends MemoryBackend {
        @Override
        public Document handleCommand(Channel channel, String database, String command, Document query) {
            Document reply = super.handleCommand(channel, database, command, query);
            if (command.equalsIgnoreCase("hello") || command.equalsIgnoreCase("isMaster")) {
                reply.put("logicalSessionTimeoutMinutes", 30);
            }
            return reply;
        }
    }
}
