package com.branera.amplifi.cloud.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.branera.amplifi.cloud.tones.Tone;
import com.branera.amplifi.cloud.tones.TonesResponse;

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
        return ("{\"meta\":{\"name\":\"" + name + "\",\"author\":\"" + author + "\"},\"deviceMidiId\":2097156,"
                + "\"hd\":true}").getBytes(Charset.forName("UTF-8"));
    }

    @Before
    public void setUp() {
        server = CloudServer.start();
        server.reset();
        server.addUser("bob", "secret", "bob@example.org");
        api = new CloudApiManager(RuntimeEnvironment.getApplication());
    }

    @Test
    public void anUploadedToneIsFoundRatedFavouritedAndDownloaded() throws Exception {
        String token = api.login("bob", "secret").getToken();
        long id = api.uploadTone(token, blob("Crunch Machine", "bob")).getId();

        List<Tone> found = api.getTones(token, "crunch", "2097156").getTones();
        assertEquals(1, found.size());
        assertEquals(id, found.get(0).getId());
        assertTrue(found.get(0).isHDTone());

        api.rateTone(token, id, 4);
        Tone rated = api.getTones(token, "Crunch", "2097156").getTones().get(0);
        assertEquals(4, rated.getUserRating());
        assertEquals(4f, rated.getRating(), 0f);
        api.clearRateTone(token, id);
        TonesResponse cleared = api.getTones(token, "Crunch", "2097156");
        assertFalse(cleared.getTones().get(0).hasUserRating());

        assertTrue(api.getMyTones(token, true).isEmpty());
        api.favouriteTone(token, id, null);
        assertEquals(id, api.getMyTones(token, true).get(0).getId());

        assertArrayEquals(blob("Crunch Machine", "bob"), api.getTone(token, id));
    }

    @Test
    public void getMyTonesPagesThroughMoreThanAHundredTones() {
        for (int i = 0; i < 150; i++) {
            server.addTone("bob", blob("Tone " + i, "bob"));
        }
        String token = api.login("bob", "secret").getToken();
        List<Tone> mine = api.getMyTones(token, false);
        assertEquals(150, mine.size());
        assertArrayEquals(blob("Tone 149", "bob"), mine.get(149).getPresetData());
    }
}
