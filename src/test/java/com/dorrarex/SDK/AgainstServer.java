/*
 * Base class whose @Before and @After start a new server for each test and stop it afterwards
 * through SdkHost.
 */
package com.dorrarex.SDK;

import org.junit.After;
import org.junit.Before;

/**
 * Runs each test against a fresh ad server stand-in on loopback.
 */
public abstract class AgainstServer {

    @Before
    public void startServer() throws Exception {
        SdkHost.startServer();
    }

    @After
    public void stopServer() {
        SdkHost.server.stop();
    }
}
