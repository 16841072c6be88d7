/*
 * Collects launch fields in one sorted map, where later adds overwrite earlier keys.
 * prepareParameters drops any old signature, adds the oauth fields, signs the sorted, encoded
 * pairs with secret + "&" as key, and returns the live map, so later adds change what was
 * returned.
 */
package blackboard.platform.blti;

import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.platform.context.ContextManagerFactory;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Stand-in for the Learn API: builds an LTI 1.1 launch. Every add puts into one live parameter map, which
 * prepareParameters signs (OAuth 1.0, HMAC-SHA1) and returns. */
public class BasicLTILauncher {
    public enum IdTypeToSend {
        BATCH_UID, COURSE_ID
    }

    private final String url;
    private final String consumerKey;
    private final String secret;
    private final Map<String, String> parameters = new TreeMap<>();

    public BasicLTILauncher(String url, String consumerKey, String secret, String resourceLinkId) {
        this.url = url;
        this.consumerKey = consumerKey;
        this.secret = secret;
        parameters.put("resource_link_id", resourceLinkId);
        parameters.put("lti_message_type", "basic-lti-launch-request");
        parameters.put("lti_version", "LTI-1p0");
    }

    public void addResourceLinkInformation(String title, String description) {
        parameters.put("resource_link_title", title);
        parameters.put("resource_link_description", description);
    }

    public void addUserInformation(User user, CourseMembership membership, boolean includeRoles, boolean includeName,
                                   boolean includeEmail, boolean includeCustomFields) {
        parameters.put("user_id", user.getId().toExternalString());
        if (includeRoles && membership != null) {
            parameters.put("roles", membership.getRole().getLtiRole());
        }
        if (includeName) {
            parameters.put("lis_person_name_given", String.valueOf(user.getGivenName()));
            parameters.put("lis_person_name_family", String.valueOf(user.getFamilyName()));
            parameters.put("lis_person_name_full", user.getGivenName() + " " + user.getFamilyName());
        }
        if (includeEmail && user.getEmailAddress() != null) {
            parameters.put("lis_person_contact_email_primary", user.getEmailAddress());
        }
    }

    public void addLaunchPresentationInformation(Map<String, String> presentation) {
        parameters.putAll(presentation);
    }

    /** Each key becomes custom_ + the key lower-cased, with every non-alphanumeric character as '_'. */
    public void addCustomToolParameters(Map<String, String> custom) {
        for (Map.Entry<String, String> entry : custom.entrySet()) {
            parameters.put("custom_" + entry.getKey().toLowerCase().replaceAll("[^a-z0-9]", "_"), entry.getValue());
        }
    }

    /** The context's course: its batch uid (or course id) as context_id, title and course id. */
    public void addCurrentCourseInformation(IdTypeToSend idType) {
        Course course = ContextManagerFactory.getInstance().getContext().getCourse();
        if (course != null) {
            parameters.put("context_id", idType == IdTypeToSend.BATCH_UID ? course.getBatchUid() : course.getCourseId());
            parameters.put("context_title", course.getTitle());
            parameters.put("context_label", course.getCourseId());
        }
    }

    public void addGradingInformation(String outcomeServiceUrl, String sourcedId) {
        parameters.put("lis_outcome_service_url", outcomeServiceUrl);
        parameters.put("lis_result_sourcedid", sourcedId);
    }

    /** (Re)computes the oauth_* fields over the map and returns the map itself. */
    public Map<String, String> prepareParameters() {
        parameters.remove("oauth_signature");
        parameters.put("oauth_consumer_key", String.valueOf(consumerKey));
        parameters.put("oauth_signature_method", "HMAC-SHA1");
        // Timestamp and nonce are new on each call, so two calls give different signatures.
        parameters.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        parameters.put("oauth_nonce", UUID.randomUUID().toString().replace("-", ""));
        parameters.put("oauth_version", "1.0");
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            sb.append(sb.length() == 0 ? "" : "&").append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
        }
        String baseString = "POST&" + encode(url) + "&" + encode(sb.toString());
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec((secret + "&").getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            parameters.put("oauth_signature", Base64.getEncoder().encodeToString(mac.doFinal(baseString.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            throw new IllegalStateException("Unable to sign the launch", e);
        }
        return parameters;
    }

    /**
     * Percent-encodes as OAuth 1.0 asks: a space as %20, * as %2A, and ~ left as it is.
     */
    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }
}
