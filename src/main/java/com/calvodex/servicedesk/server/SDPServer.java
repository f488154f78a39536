package com.calvodex.servicedesk.server;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.io.File;
import java.sql.Connection;
import java.util.logging.Logger;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.startup.Tomcat;

/**
 * Starts the server: creates the database from schema.sql when it is empty, loads the entity
 * definitions and serves /api/v3/* on embedded Tomcat at the port of the system property
 * sdp.port (default 8080).
 */
public class SDPServer {

    private static final Logger LOGGER = Logger.getLogger(SDPServer.class.getName());

    private Tomcat tomcat;

    /** Starts and returns the running server (port 0 picks a free port). */
    public static SDPServer start(int port) throws Exception {
        // Opening a connection first means a database failure ends start() with an exception
        // before any port is opened; the connection is closed at once.
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            LOGGER.info("Database ready: " + connection.getMetaData().getURL());
        }
        // Calling getEntities here makes entity loading happen at startup rather than on the first
        // request.
        LOGGER.info(Entity.getEntities().size() + " entities loaded");
        SDPServer server = new SDPServer();
        server.tomcat = new Tomcat();
        // The working folder is per port, so all servers started with port 0 share "sdp-tomcat-0".
        File base = new File(System.getProperty("java.io.tmpdir"), "sdp-tomcat-" + port);
        base.mkdirs();
        server.tomcat.setBaseDir(base.getAbsolutePath());
        server.tomcat.setPort(port);
        // In embedded Tomcat the default HTTP connector is created only when getConnector() is
        // called, so without this line nothing would listen.
        server.tomcat.getConnector();
        Context context = server.tomcat.addContext("", base.getAbsolutePath());
        Tomcat.addServlet(context, "v3api", new V3APIServlet());
        context.addServletMappingDecoded("/api/v3/*", "v3api");
        server.tomcat.start();
        LOGGER.info("Listening on port " + server.getPort());
        return server;
    }

    public int getPort() {
        // Returns the port actually bound, which with port 0 is the free port the system chose.
        return tomcat.getConnector().getLocalPort();
    }

    public void stop() throws LifecycleException {
        tomcat.stop();
        tomcat.destroy();
    }

    public static void main(String[] args) throws Exception {
        SDPServer server = start(Integer.getInteger("sdp.port", 8080));
        // Blocks the main thread until Tomcat receives its shutdown command.
        server.tomcat.getServer().await();
    }
}
