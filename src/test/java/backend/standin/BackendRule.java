/*
 * A JUnit rule that starts a BackendServer before each test and stops it afterwards; server()
 * returns the running instance between those two points.
 */
package backend.standin;

import org.junit.rules.ExternalResource;

/**
 * Runs the backend stand-in for each test: {@code @Rule public BackendRule backend = new BackendRule();}
 * As a method rule it starts inside Robolectric's sandbox, after its TLS providers are in place.
 */
public class BackendRule extends ExternalResource {
    private BackendServer server;

    @Override
    protected void before() throws Throwable {
        server = BackendServer.start();
    }

    @Override
    protected void after() {
        server.stop();
    }

    public BackendServer server() {
        return server;
    }
}
