package com.almeren.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EulaManagerTest {

    @Test
    public void acceptThenConfirmThenReset() {
        ReflectionHelpers.setStaticField(AgentDataManager.class, "instance", null);
        ReflectionHelpers.setStaticField(EulaManager.class, "instance", null);
        EulaManager eula = EulaManager.getInstance(RuntimeEnvironment.getApplication());
        assertEquals(EulaManager.OptInStatus.NOT_ACCEPTED, eula.getStatus());

        eula.accept(1000, "1.0");
        assertTrue(eula.isAcceptedNotConfirmed());
        eula.accept(2000, "2.0");
        assertEquals("a second accept is ignored", "1.0", eula.getVersion());

        eula.confirm("1.1");
        assertTrue(EulaManager.isConfirmed(RuntimeEnvironment.getApplication()));
        assertEquals("1.1", eula.getVersion());

        eula.reset();
        assertEquals(EulaManager.OptInStatus.NOT_ACCEPTED, eula.getStatus());
        assertFalse(eula.isConfirmed());
        assertNull(eula.getVersion());
    }
}
