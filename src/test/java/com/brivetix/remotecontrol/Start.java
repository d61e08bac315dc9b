package com.brivetix.remotecontrol;

import org.junit.Test;

/** The start command (see README): RemoteActivity with the stand-in up, printing its home screen. */
public class Start extends AppTest {
    @Test public void homeScreen() {
        start();
        System.out.println(screen());
    }
}
