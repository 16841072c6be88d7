/*
 * Checks that settings loaded with nothing stored carry defaults, and that values changed and
 * persisted come back on the next load.
 */
package com.kaltura.bb.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.persist.Store;

import org.junit.jupiter.api.Test;

class SettingsPersisterTest {

    @Test
    void freshLoadGivesDefaultsAndPersistedChangesComeBack() throws Exception {
        // The Store maps are static and shared by every test in the JVM; clearing the extra infos
        // makes load see no stored settings.
        Store.EXTRA_INFOS.clear();
        Settings defaults = SettingsPersister.load();
        assertEquals("", defaults.getEndpoint().getUrl());
        assertTrue(defaults.isDontCopyStudentsMedia());
        assertEquals(Settings.ContextIdType.BATCH_UID_AND_COURSE_ID, defaults.getContextIdType());
        // P is the identifier of the stub's instructor course role.
        assertTrue(defaults.getRolesMapping().getCourseRoleMapping().get("P").get(RolesMapping.LtiRole.Instructor));

        defaults.getEndpoint().setUrl("http://localhost/kaf");
        defaults.getEndpoint().setPartnerId("123");
        defaults.setDontCopyStudentsMedia(false);
        defaults.setContextIdType(Settings.ContextIdType.COURSE_ID);
        defaults.getRolesMapping().setSendSystemRoles(true);
        SettingsPersister.persist(defaults);

        Settings loaded = SettingsPersister.load();
        assertEquals("http://localhost/kaf", loaded.getEndpoint().getUrl());
        assertEquals("123", loaded.getEndpoint().getPartnerId());
        assertFalse(loaded.isDontCopyStudentsMedia());
        assertEquals(Settings.ContextIdType.COURSE_ID, loaded.getContextIdType());
        assertTrue(loaded.getRolesMapping().isSendSystemRoles());
        // A value the test never set still comes back after persist and load.
        assertEquals("400x285", loaded.getMashConfigForLegacy().get("playerSize"));
    }
}
