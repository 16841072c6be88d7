/*
 * In a course context, rewrites the bodies of Kaltura items among the current content's available
 * children and returns HTML script blocks for the top frame. Bodies that carry course_id or
 * content_id values have those values renamed and replaced with template variables; their ids are
 * collected for a browser-side pass. Older Kaltura bodies with no course_id get one appended to
 * their links instead. The returned string puts the iframe-height listener first and the
 * helper-function definitions second, then the calls to those helpers, so each called function is
 * defined before its call runs.
 */
package com.kaltura.bb.util;

import blackboard.base.FormattedText;
import blackboard.data.content.Content;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.servlet.renderinghook.RenderingHook;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class JspTopFrameStartHookHandler implements RenderingHook
{
    @Override
    public String getKey()
    {
        // The returned key names the rendering hook point whose output getContent supplies.
        return "jsp.topFrame.start";
    }

    @Override
    public String getContent()
    {
        Context context = ContextManagerFactory.getInstance().getContext();
        // Returning an empty string injects no scripts. The check also guards the later
        // getCourseId().toExternalString() calls, which would fail on a null course id.
        if(null == context.getCourseId())
        {
            // not in a course context - nothing to add
            KLog.debug("JspTopFrameStartHookHandler - Context doesn't contains courseId");
            return "";
        }

        // External ids of the items whose tokens were replaced. They are sent to the browser as a
        // JSON array so the page can patch the matching rendered iframes.
        List<String> contentIdsToReplace = new ArrayList<>();
        ContentDbLoader contentLoader;
        try
        {
            contentLoader = ContentDbLoader.Default.getInstance();
            List<Content> contentList = contentLoader.loadAvailableChildren(context.getContentId(), context.getUserId(), false);
            for (Content content : contentList)
            {
                String contentBody = content.getBody().getText();
                // Stays null when neither rewrite applies, which means the item's body is left
                // alone.
                String newContentBody = null;

                // Replacement tokens
                if (shouldReplaceParams(content))
                {
                    contentIdsToReplace.add(content.getId().toExternalString());

                    newContentBody = replaceTokens(contentBody);
                }

                // Old content without course_id
                if (shouldAddCourseIdToOldContent(content))
                {
                    // Both tests pass when a body has content_id=_ but no course_id. In that case
                    // this result replaces the token-replaced body, because it is built from the
                    // original contentBody, while the item's id stays in contentIdsToReplace.
                    newContentBody = addCourseIdToContent(contentBody);
                }

                if (newContentBody != null)
                {
                    KLog.debug("Rendering hook: going to replace content main body with replacement tokens.");
                    KLog.debug("Before:");
                    KLog.debug(contentBody);

                    KLog.debug("After:");
                    KLog.debug(newContentBody);

                    // Sets the rewritten HTML on the loaded Content object.
                    content.setBody(FormattedText.toFormattedText(newContentBody));

                    KLog.debug("Rendering hook: going to save content ID: " + content.getId().toExternalString() + "to database");
                }
            }
        } catch (PersistenceException ex) {

            // A load failure is only logged. The scripts are still returned, with whatever ids
            // were gathered before the failure.
            KLog.debug("PersistenceException: " + ex.getMessage());
        }

        // For example, ids ["_123_1"] and course "_45_1" add
        // replaceKalturaIframeTokens(["_123_1"], '_45_1'). When the list is empty, no replace call
        // is emitted, but addCourseIdIfMissing always runs.
        return   fixIframeHeight() + replaceIframeTokens() +
                 "<script type='text/javascript'>addCourseIdIfMissing('" + context.getCourseId().toExternalString() + "')</script>" +
                 (contentIdsToReplace.size() > 0 ? "<script type='text/javascript'>replaceKalturaIframeTokens(" + new Gson().toJson(contentIdsToReplace) + ", '" + context.getCourseId().toExternalString() + "')</script>" : "");
    }

    private boolean shouldReplaceParams(Content content)
    {
        String contentBody = content.getBody().getText();

        // Matches course_id or content_id followed by a raw "=" or an encoded "%3D" and then an
        // underscore, so both "course_id=_12_1" and "content_id%3D_7_1" count. The pattern is
        // compiled again on each call.
        Pattern regexPattern = Pattern.compile("(course_id(=|%3D)_|content_id(=|%3D)_)");
        Matcher matcher = regexPattern.matcher(contentBody);

        // Both conditions are required: the body must mention "osv-kaltura" and hold at least one
        // such parameter.
        return contentBody.contains("osv-kaltura") &&
               matcher.find();
    }

    private boolean shouldAddCourseIdToOldContent(Content content)
    {
        String contentBody = content.getBody().getText();

        // Old Kaltura content is a body with one of the two player wrapper markers and no
        // "course_id" text anywhere, including encoded forms.
        return contentBody.contains("osv-kaltura") &&
              (contentBody.contains("viewContent1_Iframe" ) || contentBody.contains("LtiMashupPlayIframeWrapper")) &&
                !contentBody.contains("course_id");
    }

    private String addCourseIdToContent(String contentBody)
    {
        // Jsoup.parse wraps the fragment in html, head and body elements, so the returned string
        // is a whole document, not the original fragment.
        Document contentHtml = Jsoup.parse(contentBody);

        // This reads the href of the first a.lb link that has one. The select below then writes that
        // value to every a.lb link. With no such link the value is empty and no link changes.
        String url = contentHtml.select("a.lb").attr("href");

        // The course parameter is appended with "&" whatever the URL holds. For example, "x?a=1"
        // becomes "x?a=1&course_id=" followed by the course template variable.
        String urlWithCourseId = url + "&course_id=" + BBUtil.COURSE_ID_PK_TEMPLATE_VAR;

        contentHtml.select("a.lb").attr("href", urlWithCourseId);

        return contentHtml.toString();
    }

    private String replaceTokens(String contentBody)
    {
        // Jsoup.parse turns the body into a document so its first iframe or a.lb link can be read
        // and rewritten.
        Document contentHtml = Jsoup.parse(contentBody);

        String url = extractUrl(contentHtml);

        if (url == null)
        {
            // When the body has no iframe and no a.lb link, the original string is returned
            // unparsed and unchanged.
            return contentBody;
        }

        // Renames every existing course_id and content_id, raw or encoded, so the parameters
        // appended next are the only ones with those names. For example, "p?course_id=_5_1&x=2"
        // becomes "p?course_id_old=_5_1&x=2&course_id=<course var>&content_id=<content var>".
        url = url.replaceAll("course_id(=|%3D)", "course_id_old$1").replaceAll("content_id(=|%3D)", "content_id_old$1");

        url = url + "&course_id=" + BBUtil.COURSE_ID_PK_TEMPLATE_VAR + "&content_id=" + BBUtil.CONTENT_ID_PK_TEMPLATE_VAR;

        return replaceUrl(contentHtml, url);
    }

    private String replaceUrl(Document documentHtml, String newUrl)
    {
        // For case that there is iframe
        documentHtml.select("iframe").attr("src", newUrl);

        // For case that we have link to iframe instead of iframe
        documentHtml.select("a.lb").attr("href", newUrl);

        return documentHtml.toString();
    }

    /**
     * An iframe takes precedence: a.lb links are looked at only when the body has no iframe.
     * Returns null when neither exists.
     */
    private String extractUrl(Document document)
    {
        // For case that there is iframe
        Element element = document.selectFirst("iframe");

        if (element != null) { return element.attr("src"); }

        // For case that we have link to iframe instead of iframe
        element = document.selectFirst("a.lb");
        if (element != null) { return element.attr("href"); }

        return null;
    }

    private String fixIframeHeight()
    {
        // Returns a script that listens for window messages whose data has messageType
        // "kms-transcript" and an entryId. For each .liItem element, or each #announcementList li
        // when there are no .liItem elements, it sets the first inner iframe and that iframe's
        // parent to 800px high if the iframe's src contains the entryId. Any error is written to
        // the browser console, not rethrown.
        return "<script type='text/javascript'>var resizeIframeListener = window.addEventListener('message', function(e) {\n" +
                "    try {\n" +
                "        var postMessageData = e.data;\n" +
                "        if (postMessageData.messageType === \"kms-transcript\" && postMessageData.entryId !== undefined) {\n" +
                "            var items = Array.from(document.querySelectorAll(\".liItem\"));\n" +
                "            if (items.length === 0) {" +
                "                items = Array.from(document.querySelectorAll(\"#announcementList li\"));\n" +
                "            }" +
                "            items.forEach(function(item) {\n" +
                "                var iframe = item.getElementsByTagName(\"iframe\")[0];\n" +
                "                if (iframe !== undefined && iframe.getAttribute(\"src\").indexOf(postMessageData.entryId) >= 0) {\n" +
                "                    iframe.style.height = \"800px\";\n" +
                "                    iframe.parentElement.style.height = \"800px\";\n" +
                "                }\n" +
                "            });\n" +
                "        }\n" +
                "    }\n" +
                "    catch(ex) {\n" +
                "        console.error(\"encountered error in kms communication\", ex);\n" +
                "    }\n" +
                "});</script>";
    }
    /**
     * The script only defines things, the polyfill and two top-level functions, and calls nothing
     * itself. getContent emits it before the scripts that call those functions by name.
     */
    private String replaceIframeTokens()
    {
        // Polyfills Array.prototype.includes for browsers without it, which the id filter relies
        // on. The replacement function takes the id after the first ":" of each
        // "contentListItem..." element. It acts only when exactly one inner iframe src contains
        // "osv-kaltura", and renames only the first occurrence of each old parameter.
        // addCourseIdIfMissing appends course_id to links and iframes whose URL lacks
        // "course_id=", and sets it to this course where it names another.
        return "<script type='text/javascript'> if (!Array.prototype.includes) {\n" +
                        "    Object.defineProperty(Array.prototype, 'includes', {\n" +
                        "        value: function(searchElement, fromIndex) {\n" +
                        "            var o = Object(this);\n" +
                        "            var len = o.length >>> 0;\n" +
                        "            if (len === 0) {\n" +
                        "                return false;\n" +
                        "            }\n" +
                        "            var n = fromIndex | 0;\n" +
                        "            var k = Math.max(n >= 0 ? n : len - Math.abs(n), 0);\n" +
                        "\n" +
                        "            function sameValueZero(x, y) {\n" +
                        "                return x === y || (typeof x === 'number' && typeof y === 'number' && isNaN(x) && isNaN(y));\n" +
                        "            }\n" +
                        "\n" +
                        "            while (k < len) {\n" +
                        "                if (sameValueZero(o[k], searchElement)) {\n" +
                        "                    return true;\n" +
                        "                }\n" +
                        "                k++;\n" +
                        "            }\n" +
                        "\n" +
                        "            return false;\n" +
                        "        }\n" +
                        "    });\n" +
                        "}\n" +
                        "\n" +
                        "/** this function IS used. see com/kaltura/bb/util/JspTopFrameStartHookHandler.java:48 **/\n" +
                        "var replaceKalturaIframeTokens = function(contentIdsToReplace, courseId) {\n" +
                        "    var contentItems = Array.prototype.slice.call(document.querySelectorAll('[id^=\"contentListItem\"]'));\n" +
                        "    contentItems = contentItems.filter(function(contentItem) {\n" +
                        "        var contentId = contentItem.id.split(':')[1];\n" +
                        "        return contentIdsToReplace.includes(contentId);\n" +
                        "    });\n" +
                        "\n" +
                        "    contentItems.forEach(function(contentItem) {\n" +
                        "        var contentId = contentItem.id.split(':')[1];\n" +
                        "        var innerIframes = Array.prototype.slice.call(contentItem.querySelectorAll('iframe'));\n" +
                        "        var kalturaIframe = innerIframes.filter(function(iframeElement) {\n" +
                        "            return iframeElement.src.indexOf('osv-kaltura') !== -1;\n" +
                        "        });\n" +
                        "\n" +
                        "        if(kalturaIframe.length !== 1) {\n" +
                        "            return;\n" +
                        "        }\n" +
                        "\n" +
                        "        var kalturaIframeElement = kalturaIframe[0],\n" +
                        "            iframeSrc = kalturaIframeElement.src;\n" +
                        "\n" +
                        "        iframeSrc = iframeSrc\n" +
                        "            .replace('course_id=', 'course_id_old=')\n" +
                        "            .replace('course_id%3D', 'course_id_old%3D')\n" +
                        "            .replace('content_id=', 'content_id_old=')\n" +
                        "            .replace('content_id%3D', 'content_id_old%3D');\n" +
                        "        iframeSrc += '&course_id=' + courseId + '&content_id=' + contentId;\n" +
                        "\n" +
                        "        kalturaIframeElement.src = iframeSrc;\n" +
                        "    });\n" +
                        "};\n" +
                        "\n" +
                        "var addCourseIdIfMissing = function (courseId) {\n" +
                        "    var items = Array.from(document.querySelectorAll(\"a[href*='viewContent1_Iframe']\"));\n" +
                        "    items = items.concat(Array.from(document.querySelectorAll(\"a[href*='LtiMashupPlayIframeWrapper']\")));\n" +
                        "    items = items.concat(Array.from(document.querySelectorAll(\"iframe[src*='LtiMashupPlayIframeWrapper']\")));\n" +
                        "    items.forEach(function(videoLink) {\n" +
                        "        var isIframe = (videoLink.tagName === 'IFRAME'); \n" +
                        "        var videoHref = isIframe ? videoLink.src : videoLink.href;\n" +
                        "        var hrefParts = videoHref.split('&');\n" +
                        "        var wrongCourseId = null;\n" +
                        "        hrefParts.forEach(function(part){\n" +
                        "           part = part.split('=');\n" +
                        "           if (part.length > 1 && part[0] === 'course_id') {\n" +
                        "               if (part[1] !== courseId) { wrongCourseId = part[1]; }" +
                        "           }\n" +
                        "        });\n" +
                        "        if (wrongCourseId !== null) {\n" +
                        "            videoHref = videoHref.replace('course_id=' + wrongCourseId, 'course_id=' + courseId);\n" +
                        "            if (isIframe) {videoLink.src = videoHref}\n" +
                        "            else {videoLink.href = videoHref;}\n" +
                        "        }\n" +
                        "        if (videoHref !== undefined && videoHref.indexOf(\"course_id=\") === -1) {\n" +
                        "            videoHref += \"&course_id=\" + courseId;\n" +
                        "            if (isIframe) {videoLink.src = videoHref}\n" +
                        "            else {videoLink.href = videoHref;}\n" +
                        "        }\n" +
                        "    });\n" +
                        "};</script>";
    }
}
