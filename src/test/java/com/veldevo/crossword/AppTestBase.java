package com.veldevo.crossword;

import com.veldevo.server.GameServer;

import org.junit.After;
import org.junit.Before;

/** What the tests of the app share: the server stand-in reset before each test, the activity closed after it. */
public abstract class AppTestBase {
    protected GameServer server;
    protected AppDriver app;

    @Before
    public void resetServer() {
        server = AppDriver.server();
    }

    @After
    public void closeApp() {
        if (app != null) app.close();
    }
}
