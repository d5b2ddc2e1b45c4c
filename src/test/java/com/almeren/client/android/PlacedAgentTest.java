package com.almeren.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;

import com.almeren.client.android.persistent.PlacedAgent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import panelserver.PanelServer;

@RunWith(RobolectricTestRunner.class)
public class PlacedAgentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private PanelServer server;

    @Before
    public void freshAgentAndServer() throws Exception {
        ReflectionHelpers.setStaticField(AgentDataManager.class, "instance", null);
        ReflectionHelpers.setStaticField(EulaManager.class, "instance", null);
        server = PanelServer.start(BuildConfig.SERVER_URL);
    }

    @After
    public void stopServer() {
        AgentDataManager.getInstance(app).closeDatabase();
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void registrationCreatesTheUserThenTheStoreKeepsData() throws Exception {
        assertTrue(PlacedAgent.registerUser(app).get());
        AgentDataManager agent = AgentDataManager.getInstance(app);
        assertTrue(agent.isRegistered());
        assertTrue(EulaManager.isConfirmed(app));
        assertEquals("pinkjelly-theme", agent.getAppKey());
        assertEquals(0, agent.getCreateAppUserFailureCount());
        String subject = agent.getLastCachedSubjectKey();
        assertTrue(server.hasAppUser(subject));
        assertNotNull(agent.getLastCachedRefreshToken());
        assertNotNull(agent.getLastCachedToken());
        assertTrue(server.devices.containsKey(subject));
        assertEquals(subject, app.getSharedPreferences("placed_device_prefs", Context.MODE_PRIVATE).getString("primary_id", null));
        assertTrue(app.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).getLong("LAST_CACHED_USER_ID", 0) >= 1000);

        agent.insertEvent(new EventData("open", 1L, null));
        android.database.Cursor events = agent.query(android.net.Uri.parse("content://placed/event"), null, null, null, null);
        assertEquals(1, events.getCount());
        events.close();
    }

    @Test
    public void serverDownOrNoAppKeyLeavesTheAppUnregistered() throws Exception {
        server.stop();
        server = null;
        assertFalse(PlacedAgent.registerUser(app).get());
        AgentDataManager agent = AgentDataManager.getInstance(app);
        assertFalse(agent.isRegistered());
        assertEquals(1, agent.getCreateAppUserFailureCount());

        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.remove(PlacedAgent.APP_KEY_META_DATA);
        assertFalse(PlacedAgent.registerUser(app).get());
        assertFalse(agent.isRegistered());
        assertEquals(2, agent.getCreateAppUserFailureCount());
    }
}
