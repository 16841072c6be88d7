/*
 * Prepares a browser-side LTI launch for a Blackboard user and signs it with OAuth 1.0 HMAC-SHA1.
 * launch sets the context and plugin parameters, calls addRolesAndSign for the final parameter
 * map, and passes that map with the target URL to ltiLauncher.jsp as request attributes.
 * addRolesAndSign builds the roles string from the system, institution and course role mappings,
 * base64-encodes the listed values, then signs the sorted parameters. Every method is static, and
 * no state is kept between calls.
 */
package com.kaltura.bb.server2serverLTI;

import blackboard.base.BbList;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.role.PortalRole;
import blackboard.data.user.User;
import blackboard.persist.PersistenceException;
import blackboard.persist.role.PortalRoleDbLoader;
import blackboard.platform.blti.BasicLTILauncher;
import blackboard.platform.security.DomainManagerFactory;
import blackboard.platform.security.SystemRole;

import com.norretro.common.KalturaBbException;
import com.kaltura.bb.settings.RolesMapping;
import com.kaltura.bb.settings.RolesMapping.LtiRole;
import com.kaltura.bb.settings.Settings;
import com.kaltura.bb.settings.Settings.ContextIdType;
import com.kaltura.bb.util.BBUtil;
import com.kaltura.bb.util.KLog;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class KalturaLtiLauncher {

    public static final String ROLE_PREFIX_INSTITUTION = "urn:lti:role:ims/lis/";
    /**
     * Added once, after all mapped roles, when the admin flag is set and the system role
     * identifier matches.
     */
    public static final String ROLE_SYSTEM_ADMIN = "urn:lti:sysrole:ims/lis/Administrator";

    /**
     * Keys whose values are replaced by base64. The list is also sent comma-joined as
     * lti_b64_encoded_data, and keys absent from the map are skipped.
     */
    private static final String[] keysOfB64values = {"user_id", "legacy_BB_user_id", "context_title", "context_label",
            "lis_person_name_family", "lis_person_name_full", "lis_person_name_given", "custom_publishdata"};


    /**
     * user must be non-null; courseMembership and course may be null, which leaves out course
     * roles and the course-id context.
     */
    public static void launch(BasicLTILauncher launcher,
                              Settings settings,
                              String url,
                              User user,
                              CourseMembership courseMembership,
                              HttpServletRequest request,
                              HttpServletResponse response,
                              Course course)
            throws Exception {

        // Overrides context_id only when settings select COURSE_ID and a course is given;
        // otherwise the launcher's own value stays.
        if (settings.getContextIdType() == ContextIdType.COURSE_ID && null != course) {
            launcher.prepareParameters().put("context_id", course.getCourseId());
        }
        Map<String, String> launchParameters = new HashMap<>();
        // Added before addRolesAndSign prepares and signs the parameters.
        launchParameters.put("b2_plugin_version", BBUtil.getB2Version());
        launcher.addCustomToolParameters(launchParameters);

        KLog.debug("com.kaltura.bb.server2serverLTI.KalturaLtiLauncher.launch");
        KLog.debug("url = " + url);
        KLog.debug("user.getUserName() = " + user.getUserName());
        if (courseMembership != null){
            KLog.debug("courseMembership.getRole().getFieldName() = " + courseMembership.getRole().getFieldName());
        }

        request.setAttribute("params",
                addRolesAndSign(launcher, settings, url, user, courseMembership)
        );

        // pass URL to JSP
        request.setAttribute("url", settings.getEndpoint().getUrl() + url);

        // Set before the include, since the JSP writes into this response.
        response.setContentType("text/html");
        response.setCharacterEncoding("UTF-8");
        request.getRequestDispatcher("/jsp/ltiLauncher.jsp").include(request, response);
    }

    /**
     * Appends prefix, enum name and a comma for each entry mapped to true, in map iteration order.
     * For example, a true key named X gives urn:lti:role:ims/lis/X, and callers must drop the
     * final comma.
     */
    public static void concatenateRoles(StringBuilder result, Map<LtiRole, Boolean> ltiRoles) {
        for (Map.Entry<LtiRole, Boolean> entry : ltiRoles.entrySet()) {
            if (entry.getValue()) {
                result.append(ROLE_PREFIX_INSTITUTION).append(entry.getKey().name()).append(",");
            }
        }
    }

    /**
     * Changes and returns the launcher's map: roles and legacy_BB_user_id are added, the listed
     * values are encoded, and oauth_signature is put last.
     */
    private static Map<String, String> addRolesAndSign(BasicLTILauncher launcher,
                                                       Settings settings,
                                                       String url,
                                                       User user,
                                                       CourseMembership courseMembership) throws Exception {

        KLog.debug("com.kaltura.bb.server2serverLTI.KalturaLtiLauncher.addRolesAndSign");
        Map<String, String> launchParameters = launcher.prepareParameters();
        launchParameters.put("roles", createNewRolesString(user,courseMembership, settings));
        launchParameters.put("legacy_BB_user_id", user.getUserName());

        List<Entry<String, String>> paramsList = new ArrayList<>();
        StringBuilder keysBuilder = new StringBuilder();
        for (String keyOfB64value : keysOfB64values) {
            keysBuilder.append(keyOfB64value+",");
        }

        // Drops the trailing comma left by the loop; the key array is non-empty, so there is
        // always one to remove.
        keysBuilder.setLength(keysBuilder.length()-1);
        launchParameters.put("lti_b64_encoded_data", keysBuilder.toString());
        // Encoding comes before the base string is built, so the signature covers the values as
        // they are sent.
        encodeAllNeededValues(launchParameters);
        // OAuth signs every parameter except oauth_signature itself.
        for (Entry<String, String> entry : launchParameters.entrySet()) {
            if (!entry.getKey().equals("oauth_signature")) {
                paramsList.add(entry);
            }
        }

        // Sort
        Collections.sort(paramsList, new Comparator<Entry<String, String>>() {
            @Override
            public int compare(Entry<String, String> o1, Entry<String, String> o2) {
                // OAuth needs the parameters sorted. String.compareTo orders by UTF-16 code unit,
                // and keys are unique, so values never decide the order.
                return o1.getKey().compareTo(o2.getKey());
            }
        });
        StringBuilder sb = new StringBuilder();
        for (Entry<String, String> entry : paramsList) {
            // URLEncoder gives + for a space and leaves * as is, so both are rewritten to %20 and
            // %2A; for example, a b* becomes a%20b%2A, while a literal + was already %2B. Keys are
            // not encoded.
            sb.append(entry.getKey()).append("=").append(
                    URLEncoder.encode(entry.getValue(), "UTF-8").replace("+", "%20").replace("*", "%2A")
            ).append("&");
        }

        // delete last '&'
        sb.delete(sb.length() - 1, sb.length());

        // The parameter string is encoded a second time, so a=1&b=2 becomes a%3D1%26b%3D2. The URL
        // part uses the same endpoint URL plus path as the url attribute.
        String baseString = "POST&" + URLEncoder.encode((settings.getEndpoint().getUrl() + url), "UTF-8") + "&" + URLEncoder.encode(sb.toString(), "UTF-8");

        KLog.debug("baseString = " + baseString);

        // The key is the admin secret plus &, with no token secret, as OAuth 1.0 does when there
        // is no token.
        String sig = hmacSha1(baseString, settings.getEndpoint().getAdminSecret() + "&");
        KLog.debug("sig = " + sig);
        launchParameters.put("oauth_signature", sig);

        return launchParameters;
    }

    /**
     * Overwrites each listed key that is present, in place; listed keys not in the map are not
     * added.
     */
    private static void encodeAllNeededValues(Map<String, String> launchParameters) {
        for (int i = 0; i < keysOfB64values.length; i++) {
            String keyOfB64value = keysOfB64values[i];
            if (launchParameters.containsKey(keyOfB64value)) {
                String encodedValue = b64EncodeUrlSafe(launchParameters.get(keyOfB64value));
                launchParameters.put(keyOfB64value, encodedValue );
            }
        }
    }

    /**
     * Base64 of a 20-byte HMAC-SHA1, so the result is always 28 characters ending in one =; the
     * key is read as UTF-8.
     */
    public static String hmacSha1(String value, String key) throws Exception {

        byte[] keyBytes = key.getBytes("UTF-8");
        SecretKeySpec signingKey = new SecretKeySpec(keyBytes, "HmacSHA1");

        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(signingKey);

        byte[] rawHmac = mac.doFinal(value.getBytes());

        return Base64.getEncoder().encodeToString(rawHmac).replace("\r", "").replace("\n", "");
    }

    /**
     * Order is system, institution, course (only with a membership), then the admin URN;
     * duplicates are kept. With no mapped role, the result is an empty string.
     */
    private static String createNewRolesString(User user, CourseMembership courseMembership, Settings settings) throws KalturaBbException, PersistenceException {
        RolesMapping rolesMapping = settings.getRolesMapping();
        StringBuilder result = new StringBuilder();
        handleSystemRoles(result, rolesMapping, user);
        handleInstitutionRoles(result, user, rolesMapping);

        if (courseMembership != null){
            handleCourseRoles(result, rolesMapping, courseMembership);
        }

        if (rolesMapping.isSendAdministratorRole() && user.getSystemRole() != null && user.getSystemRole().getIdentifier().equals(RolesMapping.ADMIN_SYSTEM_ROLE_IDENTIFIER)){
            result.append(ROLE_SYSTEM_ADMIN).append(",");
        }
        // The guard avoids deleting from an empty builder; for example, A,B, becomes A,B.
        if (result.length() > 0) {
            result.delete(result.length() - 1, result.length());
        }
        KLog.debug("createNewRolesString : ");
        KLog.debug(result.toString());
        return result.toString();
    }

    /**
     * Does nothing unless system roles are enabled and user is non-null. The primary role is
     * mapped by identifier; then, if enabled, each default-domain role found by user name is
     * mapped too, except the one equal to the primary.
     */
    private static void handleSystemRoles(StringBuilder result, RolesMapping rolesMapping, User user) throws PersistenceException {
        if (rolesMapping.isSendSystemRoles() && user != null){

            User.SystemRole primeSystemRole = user.getSystemRole();

            Map<String, Map<LtiRole, Boolean>> systemRoleMapping = rolesMapping.getSystemRoleMapping();

            if (primeSystemRole != null) {
                KLog.debug("Sending primary to KAF system role : ");
                KLog.debug(primeSystemRole.getIdentifier());
                Map<LtiRole, Boolean> ltiRoles = systemRoleMapping.get(primeSystemRole.getIdentifier());
                if (ltiRoles != null) {
                    concatenateRoles(result, ltiRoles);
                } else {
                    KLog.debug("prime role not mapped to anything");
                }
            } else {
                KLog.debug("Primary role is NULL");
            }

            KLog.debug(Boolean.toString(rolesMapping.isApplaySystemRolesToSeconderyRoles()));
            if (rolesMapping.isApplaySystemRolesToSeconderyRoles()) {

                List<SystemRole> secondarySystemRoles = DomainManagerFactory.getInstance().getDefaultDomainRolesForUser(user.getUserName());

                for (SystemRole systemRole : secondarySystemRoles){
                    // Exclude the prime role that was already sent
                    if (primeSystemRole != null && primeSystemRole.getIdentifier().equalsIgnoreCase(systemRole.getIdentifier())) {
                        continue;
                    }
                    KLog.debug("Sending secondary to KAF system role : ");
                    KLog.debug(systemRole.getIdentifier());
                    // The map lookup is exact-case, unlike the case-insensitive check against the
                    // primary role; unmapped roles add nothing.
                    Map<LtiRole, Boolean> ltiRoles = systemRoleMapping.get(systemRole.getIdentifier());

                    if (ltiRoles != null) {
                        concatenateRoles(result, ltiRoles);
                    }
                }
            }
        }
    }

    /**
     * Maps the membership's course role identifier; an unmapped role adds nothing.
     */
    private static void handleCourseRoles(StringBuilder result, RolesMapping rolesMapping, CourseMembership courseMembership) {
        Map<LtiRole, Boolean> ltiRoles = rolesMapping.getCourseRoleMapping().get(courseMembership.getRole().getIdentifier());
        if (ltiRoles != null) {
            concatenateRoles(result, ltiRoles);
        }
    }

    /**
     * The primary portal role is mapped by role ID, then each secondary role if enabled; the two
     * results are not checked against each other.
     */
    private static void handleInstitutionRoles(StringBuilder result, User user, RolesMapping rolesMapping) throws PersistenceException {
        KLog.debug("in handleInstitutionRoles");
        PortalRole portalRole = PortalRoleDbLoader.Default.getInstance().loadPrimaryRoleByUserId(user.getId());
        Map<LtiRole, Boolean> ltiRoles = rolesMapping.getInstitutionRoleMapping().get(portalRole.getRoleID());
        if (ltiRoles != null) {
            concatenateRoles(result, ltiRoles);
        }

        if (rolesMapping.isApplaySecondaryRole()) {
            BbList<PortalRole> portalRoles = PortalRoleDbLoader.Default.getInstance().loadSecondaryRolesByUserId(user.getId());
            KLog.debug("KalturaLtiLauncher.handleInstitutionRoles - secondary roles(" + portalRoles.size() + ")");
            for (PortalRole pRole : portalRoles) {
                ltiRoles = rolesMapping.getInstitutionRoleMapping().get(pRole.getRoleID());
                KLog.debug("KalturaLtiLauncher.handleInstitutionRoles - role("+pRole.getRoleID()+") ("+pRole.getRoleName()+") lti roles (" + ((ltiRoles != null) ? ltiRoles.size(): "none") + ")");
                if (ltiRoles != null) {
                    concatenateRoles(result, ltiRoles);
                }
            }
        }
    }

    private static StringBuilder removeLastEqualsChar(StringBuilder sb) {
        // delete last '=' if exist
        if (sb.length() > 0 && sb.charAt(sb.length()-1) == '=') {
            sb.deleteCharAt(sb.length()-1);
        }
        return sb;
    }

    /**
     * Standard Base64 of the UTF-8 bytes with one trailing = removed: ab gives YWI= and then YWI,
     * but a gives YQ== and then YQ=.
     */
    private static String b64EncodeUrlSafe(String str) {
        StringBuilder encodedBuilder = new StringBuilder().append(Base64.getEncoder().encodeToString(str.getBytes(StandardCharsets.UTF_8)));
        encodedBuilder = removeLastEqualsChar(encodedBuilder);
        return encodedBuilder.toString();
    }
}
