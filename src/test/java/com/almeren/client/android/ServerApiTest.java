package com.almeren.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

import panelserver.PanelServer;

@RunWith(RobolectricTestRunner.class)
public class ServerApiTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private PanelServer server;
    private AgentDataManager agent;
    private Credentials device;

    @Before
    public void appUserOnTheServer() throws Exception {
        server = PanelServer.start(BuildConfig.SERVER_URL);
        ReflectionHelpers.setStaticField(AgentDataManager.class, "instance", null);
        agent = AgentDataManager.getInstance(app);
        agent.setAppKey("app-key");
        device = agent.getStoredCredentials();
        agent.setLastCachedSubjectKey(device.getPrimaryId());
        assertTrue(new ServerApi(agent).createAppUser("app-key", device.getPrimaryId(),
                agent.getLastCachedSubjectPassword(), "1.0", device));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void createAppUserConflictsAndBadRequests() throws Exception {
        assertTrue(server.hasAppUser(device.getPrimaryId()));
        ServerApi withoutSession = new ServerApi(agent);
        withoutSession.clearSession();
        assertFalse("409 without a session", withoutSession.createAppUser("app-key", device.getPrimaryId(), "key", "1.0", device));
        ServerApi api = new ServerApi(agent);
        assertTrue("409 with a session", api.createAppUser("app-key", device.getPrimaryId(), "key", "1.0", device));
        assertFalse("409 without tokens", new ServerApi(agent, false).createAppUser("app-key", device.getPrimaryId(), "key", "1.0", device));
        assertFalse("400", api.createAppUser("app-key", "other", "", "1.0", device));
    }

    @Test
    public void sessionCalls() throws Exception {
        ServerApi api = new ServerApi(agent);
        assertTrue(api.attachDevice(device));
        assertTrue(server.devices.get(device.getPrimaryId()).contains(device.getPrimaryId()));
        assertTrue(api.fetchUser().getId() >= 1000);

        assertNotNull("204 gives the default", api.getClientConfig());
        server.setClientConfig("{\"syncIntervalSec\":60}");
        assertNotNull("200 gives the body's", api.getClientConfig());

        assertTrue(api.syncData("{\"event\":[1]}", true));
        assertTrue(api.syncData("{\"event\":[2]}", false));
        assertEquals("{\"event\":[1]}", server.syncs.get(0));
        assertTrue(server.syncsGzipped.get(0));
        assertFalse(server.syncsGzipped.get(1));

        assertTrue(api.syncDemographics(new Demographics(PlacedTypes.Gender.FEMALE)));
        assertEquals("{\"gender\":\"FEMALE\"}", server.demographics.get(device.getPrimaryId()));

        assertTrue(api.syncImpression(BuildConfig.SERVER_URL + "impression", "partner", "d1", "random_id",
                42, 1000, "c1", "view", "1"));
        assertTrue(server.impressions.get(0).contains("payload_user_id=42"));
    }

    @Test
    public void tokenFlow() throws Exception {
        assertTrue(new ServerApi(agent).attachDevice(device));
        String refresh = agent.getLastCachedRefreshToken();
        String access = agent.getLastCachedToken();
        assertNotNull(refresh);
        assertNotNull(access);

        DefaultTokenRefresher reloaded = new DefaultTokenRefresher(agent);
        assertEquals(TokenFormatter.formatRefreshToken(refresh), reloaded.getAccessToken());
        assertEquals(TokenFormatter.formatAccessToken(access), reloaded.getAuthorization());
        assertTrue("a new instance reuses the stored tokens", new ServerApi(agent).attachDevice(device));
        assertEquals(access, agent.getLastCachedToken());

        server.expireAccessTokens();
        assertTrue("a 401 challenge is answered with a new PTOK", new ServerApi(agent).attachDevice(device));
        assertNotEquals(access, agent.getLastCachedToken());
        assertEquals(refresh, agent.getLastCachedRefreshToken());
    }

    @Test
    public void refusedRefreshGivesFalse() throws Exception {
        agent.setLastCachedSubjectPassword("wrong");
        assertFalse(new ServerApi(agent).attachDevice(device));
        assertEquals(null, agent.getLastCachedRefreshToken());
        assertThrows("a 401 without a body", IOException.class, () -> new ServerApi(agent).fetchUser());
    }
}
