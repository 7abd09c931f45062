/*
 * Stand-in for the Allerio message server (and, later, its helpers), for tests and tries: the real
 * server can't be had here. A Spring Boot application; tests start it in their own JVM with
 * start(), and main starts it alone. Port, environment flag and client-cache flag are the Boot
 * properties server.port, stub.env and stub.client-cache.
 */
package com.allerio.stub;

import java.util.Collections;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

@SpringBootApplication
public class StubServer {

    public static final int DEFAULT_PORT = 18480;

    private static ConfigurableApplicationContext context;

    public static void main(String[] args) {
        run(args);
    }

    /** Starts the stand-in once per JVM and returns its message server. */
    public static synchronized MessageServerStub start() {
        if (context == null) {
            run();
        }
        return context.getBean(MessageServerStub.class);
    }

    private static void run(String... args) {
        SpringApplication app = new SpringApplication(StubServer.class);
        app.setDefaultProperties(Collections.<String, Object>singletonMap("server.port", DEFAULT_PORT));
        context = app.run(args);
    }
}
