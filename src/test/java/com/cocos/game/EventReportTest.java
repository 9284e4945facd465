/*
 * Tests EventReport against the real PostHog SDK, with its host set through the posthog.host
 * property to a local ingestion server. Each test starts a new server on a free port, sets the
 * property and initialises with key phc_test. Assertions wait until the expected event has been
 * flushed and received. tearDown resets EventReport's user and identity, closes the SDK's
 * singleton and stops the server, so the next test's init starts clean.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.posthog.PostHog;

import ingestion.PostHogIngestion;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Analytics through the real PostHog SDK, pointed at the ingestion stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EventReportTest {

    private PostHogIngestion server;

    @Before
    public void setUp() throws Exception {
        server = new PostHogIngestion();
        // Set before init, because the server's port changes with every test.
        System.setProperty("posthog.host", server.host());
        EventReport.init("phc_test");
    }

    @After
    public void tearDown() {
        // Clears the business user that a test set, and PostHog's identity, for the next test.
        EventReport.reset();
        PostHog.Companion.close();
        server.stop();
    }

    /** Flushes until an event of that name reaches the server for distinctId (any when null). */
    static PostHogIngestion.Event await(PostHogIngestion server, String name, String distinctId)
            throws InterruptedException {
        // Up to 100 rounds of 100 ms, about ten seconds. Each round flushes because the SDK queues
        // events rather than sending each one at once.
        for (int i = 0; i < 100; i++) {
            for (PostHogIngestion.Event event : server.events()) {
                if (event.name.equals(name) && (distinctId == null || event.distinctId.equals(distinctId))) {
                    return event;
                }
            }
            EventReport.flushPostHog();
            Thread.sleep(100);
        }
        throw new AssertionError(name + " for " + distinctId + " never reached the server");
    }

    /**
     * This sees only what has arrived so far, so it means something only after an await has
     * flushed the queue that earlier events were in.
     */
    private boolean received(String name) {
        return server.events().stream().anyMatch(event -> event.name.equals(name));
    }

    @Test
    public void captureSendsPropertiesButNotAnEmptyNameOrBadJson() throws Exception {
        // An empty name is dropped, whatever its properties.
        EventReport.captureEvent("", "{\"level\":1}");
        // Properties that aren't valid JSON drop the whole event, rather than sending it without
        // properties.
        EventReport.captureEvent("x", "{bad");
        EventReport.captureEvent("level_up", "{\"level\":3,\"mode\":\"hard\"}");

        PostHogIngestion.Event event = await(server, "level_up", null);
        assertEquals("phc_test", event.apiKey);
        assertEquals(3, event.properties.get("level").getAsInt());
        assertEquals("hard", event.properties.get("mode").getAsString());
        // These are checked after level_up arrived. The two rejected calls came first, so they
        // would have been flushed with it or earlier.
        assertFalse(received("x"));
        assertFalse(received(""));
    }

    @Test
    public void logEventSendsBothForms() throws Exception {
        EventReport.logEvent("shop_open", "{\"tab\":\"gems\"}");
        // The long form takes a distinct id, properties, $set, $set_once, $groups and a timestamp
        // in epoch milliseconds, each JSON object landing under its own key.
        EventReport.logEvent("purchase", "buyer-7", "{\"price\":5}", "{\"vip\":true}",
                "{\"first_buy\":\"gems\"}", "{\"guild\":\"g1\"}", 1700000000000L);

        assertEquals("gems", await(server, "shop_open", null).properties.get("tab").getAsString());
        PostHogIngestion.Event purchase = await(server, "purchase", "buyer-7");
        assertEquals(5, purchase.properties.get("price").getAsInt());
        assertTrue(purchase.properties.getAsJsonObject("$set").get("vip").getAsBoolean());
        assertEquals("gems", purchase.properties.getAsJsonObject("$set_once").get("first_buy").getAsString());
        assertEquals("g1", purchase.properties.getAsJsonObject("$groups").get("guild").getAsString());
        // startsWith leaves the fractional seconds and zone suffix of the ISO timestamp unchecked.
        assertTrue(purchase.timestamp, purchase.timestamp.startsWith("2023-11-14T22:13:20"));
    }

    @Test
    public void identifyUserMergesCallerValuesOverDefaults() throws Exception {
        String anonymous = EventReport.getDistinctId();
        // An empty user id is ignored, and the anonymous distinct id stays.
        EventReport.identifyUser("", "{}", "{}");
        assertEquals(anonymous, EventReport.getDistinctId());

        EventReport.identifyUser("u42", "{\"vip\":true,\"channel\":\"mine\"}", "{\"src\":\"ad\"}");

        assertEquals("u42", EventReport.getDistinctId());
        JsonObject properties = await(server, "$identify", "u42").properties;
        JsonObject set = properties.getAsJsonObject("$set");
        JsonObject setOnce = properties.getAsJsonObject("$set_once");
        assertTrue(set.get("vip").getAsBoolean());
        // The caller's channel replaces the default, which identifyDeviceUsesTheInstallUuid shows
        // as "official".
        assertEquals("mine", set.get("channel").getAsString());
        // device_id is always added to $set from the install's UUID.
        assertEquals(DeviceUuid.getUuid().toString(), set.get("device_id").getAsString());
        // $set_once keeps the default first_channel and adds the caller's src.
        assertEquals("official", setOnce.get("first_channel").getAsString());
        assertEquals("ad", setOnce.get("src").getAsString());
    }

    @Test
    public void identifyDeviceUsesTheInstallUuid() throws Exception {
        // Malformed JSON leaves the user unset, so the device is still identified.
        EventReport.identifyUser("u1", "{bad", null);
        String uuid = DeviceUuid.getUuid().toString();
        EventReport.identifyDeviceAsync();

        JsonObject set = await(server, "$identify", uuid).properties.getAsJsonObject("$set");
        assertEquals(uuid, set.get("device_id").getAsString());
        assertEquals("official", set.get("channel").getAsString());
        // Reading the UUID again returns the same value, so the device identify didn't replace it.
        assertEquals(uuid, DeviceUuid.getUuid().toString());
    }

    @Test
    public void deviceWaitsForResetWhileAUserIsSetAndAliasNamesTheUser() throws Exception {
        EventReport.identifyUser("u42", null, null);
        // With a user set, the device identify has to wait. The sleep gives it time to send if it
        // wrongly didn't.
        EventReport.identifyDeviceAsync();
        Thread.sleep(500);
        EventReport.alias("u43");
        // The alias event is sent under the current user, u42, naming the new id.
        assertEquals("u43", await(server, "$create_alias", "u42").properties.get("alias").getAsString());
        String uuid = DeviceUuid.getUuid().toString();
        // Checked after the await's flush, so a device identify sent during the sleep would have
        // arrived by now.
        assertFalse(server.events().stream().anyMatch(event -> event.distinctId.equals(uuid)));

        EventReport.reset();
        String anonymous = EventReport.getDistinctId();
        assertNotNull(anonymous);
        // reset clears the user and gives a new anonymous id, which frees the waiting device
        // identify.
        assertNotEquals("u42", anonymous);

        EventReport.identifyDeviceAsync();
        await(server, "$identify", uuid);
    }
}
