/*
 * Builds a server-relative URL for the LtiMashupPlay endpoint from the current request.
 */
package com.kaltura.bb.util;

import javax.servlet.http.HttpServletRequest;

public class MashupHelper {

    public static String getIframeSourceUrl(HttpServletRequest request)
    {
        StringBuilder iframeSourceUrl = new StringBuilder();
        String url = BBUtil.getContext(request).getRequestUrl();
        int endIndex = url.indexOf("/jsp/");
        endIndex = endIndex == -1 ? url.lastIndexOf("/") : endIndex;
        url = url.substring(url.indexOf("/webapps/"), endIndex);
        iframeSourceUrl.append(url).append("/LtiMashupPlay?").append(request.getQueryString());
        return iframeSourceUrl.toString();
    }
}
