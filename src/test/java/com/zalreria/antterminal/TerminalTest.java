package com.zalreria.antterminal;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A test of the app in Robolectric: the server stand-in is up and each test has a fresh process. */
@RunWith(RobolectricTestRunner.class)
public abstract class TerminalTest {

    @BeforeClass
    public static void server() throws Exception {
        TerminalHost.startServer();
    }

    @Before
    public void freshApp() throws Exception {
        TerminalHost.freshProcess();
    }
}
