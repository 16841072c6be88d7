/*
 * Fetches the portal extra-info record named KalturaConfig and returns its ExtraInfo, so settings
 * kept in that record can be read. load calls loadInfo and turns any exception from it into a
 * KalturaBbException.
 */
package com.kaltura.bb.settings;

import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.extension.Module;
import blackboard.portal.data.ExtraInfo;
import blackboard.portal.data.PortalExtraInfo;
import blackboard.portal.servlet.PortalUtil;

import com.norretro.common.KalturaBbException;

public class PreKAFSettingsLoader {


    /**
     * Returns the record's ExtraInfo. Every exception, checked or not, is replaced by a
     * KalturaBbException that carries only a message.
     */
    public static ExtraInfo load() throws KalturaBbException {

        try {
            PortalExtraInfo pei = loadInfo();
            return pei.getExtraInfo();
        } catch (Exception e) {
            throw new KalturaBbException("Loading old (pre KAF) configuration is failed");
        }
    }

    private static PortalExtraInfo loadInfo() throws PersistenceException {
        // The anonymous Id reports itself as unset, equals nothing, hashes to 0 and compares as 0,
        // so only its string forms identify it. The record is looked up with a null second
        // argument and the name KalturaConfig.
        return PortalUtil.loadPortalExtraInfo(new Id(new DataType(Module.class)) {

            @Override
            public boolean isSet() {
                return false;
            }

            @Override
            public boolean equals(Object object) {
                return false;
            }

            @Override
            public int compareTo(Id id) throws ClassCastException {
                return 0;
            }

            @Override
            public int hashCode() {
                return 0;
            }

            @Override
            public String toExternalString() {
                return "Kaltura bblock configuration";
            }

            @Override
            public String toString() {
                return "Kaltura bblock configuration - module id";
            }

            public void setContainer() {

            }
        }, null, "KalturaConfig");
    }
}
