/*
 * Performs a server-to-server LTI call. launch prefixes the endpoint URL and builds a
 * BasicLTILauncher identified by the endpoint's partner id, its admin secret and the administrator
 * user. It then adds the caller's custom parameters, posts the prepared parameters as a
 * URL-encoded form, and parses the response body with Jackson into the requested class. Each call
 * creates its own launcher and connection, and the instance holds no state.
 */
package com.kaltura.bb.server2serverLTI;

import blackboard.data.user.User;
import blackboard.persist.PersistenceException;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.blti.BasicLTILauncher;

import com.norretro.common.KalturaBbException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.kaltura.bb.settings.Endpoint;
import com.kaltura.bb.util.KLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class Launcher {

    /**
     * In milliseconds, used for both the connect and read timeouts, so each may wait up to two
     * minutes.
     */
    public static final int TIMEOUT = 120000;

    public <T> T launch(String url,
                        Endpoint endpoint,
                        Map<String, String> customParameters,
                        Class<T> responseClass) throws IOException, KalturaBbException, PersistenceException {

        // From here on, url is the full address; the same value is given to the launcher and used
        // for the POST.
        url = endpoint.getUrl() + url;

        BasicLTILauncher launcher = createLauncher(url, endpoint);



        // Must run before prepareParameters, which produces the map that is posted.
        launcher.addCustomToolParameters(customParameters);
        Map<String, String> launchParameters = launcher.prepareParameters();

        String response = sendFormData(url, createFormData(launchParameters));

        KLog.debug("Launcher.launch - raw response (" + response + ")");

        // The whole body, newlines included, is parsed as JSON; a body that does not fit
        // responseClass makes Jackson throw, which surfaces as the declared IOException.
        return new ObjectMapper()
                .readValue(response, responseClass);
    }

    private BasicLTILauncher createLauncher(String url, Endpoint endpoint) throws KalturaBbException, UnsupportedEncodingException, PersistenceException {
        BasicLTILauncher launcher = new BasicLTILauncher(
                url, //url
                endpoint.getPartnerId(), //consumerKey
                endpoint.getAdminSecret(), //secret
                "12345" //resourceId
        );

        launcher.addResourceLinkInformation(
                "Title",   //title
                "Description"   //description
        );

        // The launch carries the account named administrator, with roles, name, enrollment and
        // custom fields, and no course membership.
        User user = UserDbLoader.Default.getInstance().loadByUserName("administrator");

        launcher.addUserInformation(
                user,
                null,   //courseMembership
                true,   //includeRoles
                true,  //includeName
                true,  //includeErollment
                true //includeCustomFields
        );
        return launcher;
    }

    private String sendFormData(String url, byte[] bytes) throws IOException {
        KLog.debug("Launcher.sendFormData - url (" + url + ")");
        HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
        urlConnection.setRequestMethod("POST");
        urlConnection.setConnectTimeout(TIMEOUT);
        urlConnection.setReadTimeout(TIMEOUT);
        urlConnection.setRequestProperty("Content-Length",  String.valueOf(bytes.length));
        urlConnection.setRequestProperty("Content-Type",    "application/x-www-form-urlencoded");
        urlConnection.setDoOutput(true);
        OutputStream os = urlConnection.getOutputStream();
        os.write(bytes);
        // For an HTTP error status, getInputStream throws IOException, so only successful
        // responses are read. Reading uses the platform default charset and appends a newline
        // after each line.
        InputStream inputStream= urlConnection.getInputStream();
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader br = new BufferedReader(inputStreamReader);
        StringBuilder response = new StringBuilder();
        String s;
        while ((s = br.readLine()) != null) {
            response.append(s).append("\n");
        }
        return response.toString();
    }

    private byte[] createFormData(Map<String, String> launchParameters) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : launchParameters.entrySet()) {
            sb.append(entry.getKey()).append("=")
                    .append(URLEncoder.encode(entry.getValue(), "UTF-8"))
                    .append("&");
        }

        // Removes the trailing &; with an empty map this would throw
        // StringIndexOutOfBoundsException. Entries keep map iteration order, keys are not encoded,
        // and values use form encoding with + for spaces.
        String formData = sb.deleteCharAt(sb.length()-1).toString();
        KLog.debug("Launcher.createFormData - signature ("+launchParameters.get("oauth_signature")+")");
        KLog.debug("Launcher.createFormData - form data ("+formData+")");
        return formData.getBytes("UTF-8");
    }
}
