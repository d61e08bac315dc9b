package com.brivetix.remotecontrol;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SavedComputersTest extends AppTest {
    @Test public void tilesAndHolderFromTheService() throws Exception {
        activated();
        vendor.pc("0123456789abcdef", "secret", "Office PC", true);
        vendor.savedComputer(DEVICE, "s1", 1, "Office PC", "0123456789abcdef", "ready", true);
        awaitText("Ada Lovelace");
        click("↻");
        awaitText("Office PC\n• Ready");
        System.out.println(screen());
    }
}
