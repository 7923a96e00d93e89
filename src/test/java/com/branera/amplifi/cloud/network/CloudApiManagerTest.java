/*
 * Checks that CloudApiManager.getMyTones returns every one of a user's tones when the server holds
 * more than a hundred, which needs more than one page. Each test resets the CloudServer and adds
 * the single user, so tones left from other tests do not count.
 */
package com.branera.amplifi.cloud.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.branera.amplifi.cloud.tones.Tone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.Charset;
import java.util.List;

import standin.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class CloudApiManagerTest {

    private CloudServer server;
    private CloudApiManager api;

    private static byte[] blob(String name, String author) {
        // Builds a minimal preset JSON holding a name and an author. Equal arguments give
        // byte-for-byte equal arrays, which the final assertion relies on.
        return ("{\"meta\":{\"name\":\"" + name + "\",\"author\":\"" + author + "\"},\"deviceMidiId\":2097156,"
                + "\"hd\":true}").getBytes(Charset.forName("UTF-8"));
    }

    @Before
    public void setUp() {
        server = CloudServer.start();
        // Clears whatever earlier tests left on the server that start() returns.
        server.reset();
        server.addUser("bob", "secret", "bob@example.org");
        api = new CloudApiManager(RuntimeEnvironment.getApplication());
    }

    @Test
    public void getMyTonesPagesThroughMoreThanAHundredTones() {
        // 150 tones is more than the hundred in the test name, so a single page cannot hold them
        // all.
        for (int i = 0; i < 150; i++) {
            server.addTone("bob", blob("Tone " + i, "bob"));
        }
        String token = api.login("bob", "secret").getToken();
        List<Tone> mine = api.getMyTones(token, false);
        assertEquals(150, mine.size());
        // Index 149 checks that the last tone added is last in the list and that its preset data
        // arrives unchanged.
        assertArrayEquals(blob("Tone 149", "bob"), mine.get(149).getPresetData());
    }
}
