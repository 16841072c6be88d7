/*
 * Loads and saves the Settings object, keeping it as JSON in a portal extra-info record and
 * caching it in the Blackboard session. load first tries the session copy, then the record, and
 * falls back to fresh defaults, then writes the result into the session. persist serializes the
 * settings back into the record, reaching it through loadInfo and getExtraInfo, which
 * getSettingsAsJsonString also uses. Two helpers read a version attribute out of bb-manifest.xml,
 * one from the classpath and one from a fixed file path, with external entities turned off before
 * parsing.
 */
package com.kaltura.bb.settings;

import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.extension.Module;
import blackboard.platform.session.BbSession;
import blackboard.portal.data.ExtraInfo;
import blackboard.portal.data.PortalExtraInfo;
import blackboard.portal.servlet.PortalUtil;

import com.norretro.common.KalturaBbException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.kaltura.bb.util.KLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SettingsPersister {
    /**
     * CONFIGURATION_KEY names the JSON value inside the extra-info record. With the prefix added,
     * it is also the session key that writeSettingsToSession uses, while getSettingsFromSession
     * reads the prefixed SETTINGS_SESSION_KEY.
     */
    private static final String SETTINGS_SESSION_KEY = "settings_session_key";
    private static final String CONFIGURATION_KEY = "json_sue";
    private static final String KALTURA_GLOBAL_SESSION_KEY_PREFIX = "osv.kaltura.";

    /**
     * Loads without an HttpSession. The helpers take the Blackboard session from the current
     * context in either case.
     */
    public static Settings load() throws KalturaBbException {
        return load(null);
    }

    /**
     * Returns the session copy when there is one. Otherwise it reads the record, or builds
     * defaults when the record holds no value, caches the result in the session and returns it.
     * The session argument is passed on, but the helpers look up the Blackboard session from the
     * current context instead. Any failure, including those from the helpers, is logged and
     * rethrown as a KalturaBbException.
     */
    public static Settings load(HttpSession session) throws KalturaBbException {
        try {
            Settings settings = getSettingsFromSession(session);
            if (settings == null) {
                String json = getSettingsAsJsonString();
                // A null value means nothing has been saved yet, so defaults are built instead of
                // parsing.
                settings = (json == null) ? new Settings().initDefaults() : new ObjectMapper().readValue(json, Settings.class);
                // This call is required on the JSON path, because that map is never read from
                // JSON. On the defaults path it rebuilds the map that initDefaults already made.
                settings.initMashConfigForLegacy();
                writeSettingsToSession(settings, session);
            }
            return settings;
        } catch (Exception ex) {
            KLog.logException("Unable to load settings", ex);
            throw new KalturaBbException("Settings load failed", ex);
        }
    }

    // Turns off external entity and DTD resolution where the parser supports it
    private static void disableExternalEntities(DocumentBuilderFactory factory) {
        // Each feature is set separately, so a parser that rejects one still gets the others. A
        // rejected feature name is only logged.
        String[] features = {
                "http://xml.org/sax/features/external-general-entities",
                "http://xml.org/sax/features/external-parameter-entities",
                "http://apache.org/xml/features/nonvalidating/load-external-dtd"
        };
        for (String feature : features) {
            try {
                factory.setFeature(feature, false);
            } catch (ParserConfigurationException e) {
                KLog.debug("SettingsPersister - unsupported parser feature - " + feature);
            }
        }
        // These two are plain factory setters, so they apply whichever of the features above
        // succeeded.
        factory.setXIncludeAware(false);
        factory.setExpandEntityReferences(false);
    }

    /**
     * Reads the version from the bb-manifest.xml found on the classpath relative to this class,
     * locating it by DOM position rather than by tag name. Parser, SAX and I/O errors are logged
     * and give null. Other exceptions, such as one raised by a missing node, reach the caller.
     */
    public static String loadB2Version() {
        try {
            InputStream is = SettingsPersister.class.getResourceAsStream("../../../../../bb-manifest.xml");

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            disableExternalEntities(factory);
            DocumentBuilder builder = factory.newDocumentBuilder();
            InputSource inputSource = new InputSource(is);
            Document doc = builder.parse(inputSource);
            KLog.debug("SettingsPersister.loadB2Version() - doc - " + doc);
            doc.getDocumentElement().normalize();

            Node item = null;
            // Positions count every child node, including whitespace text and comments. This takes
            // the root's child at index 1, then that node's child at index 9, or at index 11 when
            // index 9 is a comment, and returns the first attribute value. Any change to the
            // manifest's layout shifts these positions.
            NodeList childNodes = doc.getDocumentElement().getChildNodes().item(1).getChildNodes();
            String nodeName = childNodes.item(9).getNodeName();

            if (nodeName.equalsIgnoreCase("#comment")) {
                item = childNodes.item(11);
            } else {
                item = childNodes.item(9);
            }


            return item.getAttributes().item(0).getNodeValue();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            KLog.debug("SettingsPersister.loadB2Version() - ParserConfigurationException - " + e.getMessage());
        } catch (SAXException e) {
            KLog.debug("SettingsPersister.loadB2Version() - SAXException - " + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            KLog.debug("SettingsPersister.loadB2Version() - IOException - " + e.getMessage());
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Reads the value attribute of the first version element in the manifest at a fixed absolute
     * file path. Returns null when there is no version element or when parsing fails with one of
     * the caught exceptions.
     */
    public static String loadB3Version() {
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        disableExternalEntities(dbFactory);
        DocumentBuilder dBuilder;
        try {
            dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(new File("C:\\GitWS\\Blackboard-BuildingBlock\\WebContent\\WEB-INF\\bb-manifest.xml"));

            NodeList versionElements = doc.getDocumentElement().getElementsByTagName("version");

            if(null != versionElements && versionElements.getLength() > 0) {
                return versionElements.item(0).getAttributes().getNamedItem("value").getTextContent();
            }

        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            KLog.debug("SettingsPersister.loadB2Version() - ParserConfigurationException - " + e.getMessage());
        } catch (SAXException e) {
            KLog.debug("SettingsPersister.loadB2Version() - SAXException - " + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            KLog.debug("SettingsPersister.loadB2Version() - IOException - " + e.getMessage());
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Serializes the whole Settings through its getters into JSON, stores it under
     * CONFIGURATION_KEY in the record and saves the record. The session copy is left as it was.
     * Any failure becomes a KalturaBbException that carries the cause.
     */
    public static void persist(Settings settings) throws KalturaBbException {
        try {
            StringWriter sw = new StringWriter();
            new ObjectMapper().writeValue(sw, settings);

            String json = sw.toString();

            KLog.debug("Saving configuration");

            PortalExtraInfo pei = loadInfo();

            ExtraInfo ei = getExtraInfo(pei);
            ei.setValue(CONFIGURATION_KEY, json);
            PortalUtil.savePortalExtraInfo(pei);
        } catch (Exception ex) {
            KLog.debug("SettingsPersister.getSettingsAsJsonString() - Settings persist failed");
            throw new KalturaBbException("Settings persist failed", ex);
        }
    }

    /**
     * Uses the same anonymous-Id lookup as the pre-KAF loader: an Id that is never set, equals
     * nothing and hashes to 0. Its string forms and the record name are all osv-kaltura-KAF.
     */
    private static PortalExtraInfo loadInfo() throws PersistenceException {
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
                return "osv-kaltura-KAF";
            }

            @Override
            public String toString() {
                return "osv-kaltura-KAF";
            }

            public void setContainer() {

            }
        }, null, "osv-kaltura-KAF");

    }

    /**
     * When the current context has no Blackboard session, nothing is cached and no error is
     * raised. The HttpSession argument is not read.
     */
    private static void writeSettingsToSession(Settings settings, HttpSession session) throws KalturaBbException {
        try {
            BbSession bbSession = ContextManagerFactory.getInstance().getContext().getSession();
            if (bbSession != null) {
                String sessionData = new ObjectMapper().writeValueAsString(settings);
                bbSession.setGlobalKey(KALTURA_GLOBAL_SESSION_KEY_PREFIX + CONFIGURATION_KEY, sessionData);
            }
        } catch (Exception ex) {
            KLog.logException("Unable to write settings to session", ex);
            throw new KalturaBbException("Unable to write settings to session", ex);
        }
    }

    /**
     * Returns the JSON stored under CONFIGURATION_KEY in the record. A null result makes load
     * build default settings.
     */
    private static String getSettingsAsJsonString() throws KalturaBbException {
        try {
            PortalExtraInfo pei = loadInfo();
            ExtraInfo ei = getExtraInfo(pei);
            return ei.getValue(CONFIGURATION_KEY);
        } catch (Exception ex) {
            KLog.logException("Unable to get settings", ex);
            KLog.debug("SettingsPersister.getSettingsAsJsonString() - Unable to get settings from the database");
            throw new KalturaBbException("Unable to get settings from the database", ex);
        }
    }

    /**
     * Returns null when there is no Blackboard session or the key is unset, which sends load to
     * the database. A value that is present but cannot be parsed throws.
     */
    private static Settings getSettingsFromSession(HttpSession session) throws KalturaBbException {
        try {
            BbSession bbSession = ContextManagerFactory.getInstance().getContext().getSession();
            if (bbSession != null && bbSession.getGlobalKey(KALTURA_GLOBAL_SESSION_KEY_PREFIX + SETTINGS_SESSION_KEY) != null) {
                String sessionData = bbSession.getGlobalKey(KALTURA_GLOBAL_SESSION_KEY_PREFIX + SETTINGS_SESSION_KEY);
                return new ObjectMapper().readValue(sessionData, Settings.class);
            }
            return null;
        } catch (Exception ex) {
            KLog.logException("Unable to get settings from session", ex);
            throw new KalturaBbException("Unable to get settings from session", ex);
        }
    }

    /**
     * Returns the record's ExtraInfo after setting that same object back on the record. Values set
     * on it therefore belong to the ExtraInfo that pei holds when it is saved.
     */
    private static ExtraInfo getExtraInfo(PortalExtraInfo pei) throws PersistenceException {
        ExtraInfo ei = pei.getExtraInfo();
        pei.setExtraInfo(ei);
        return ei;
    }

    /**
     * Prints the version read by loadB3Version to standard output.
     */
    public static void main(String[] args) {

        System.out.printf(SettingsPersister.loadB3Version());
    }
}
