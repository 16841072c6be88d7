/*
 * Reads the plugin version from WEB-INF/bb-manifest.xml and caches it in the HTTP session, so each
 * session parses the file at most once. get checks the session attribute first and calls load only
 * on a miss. load resolves the file's real path, parses it with DOM and takes the value attribute
 * of /manifest/plugin/version.
 */
package com.kaltura.bb.util;

import com.sun.org.apache.xpath.internal.XPathAPI;

import java.io.FileInputStream;

import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class BBLockVersion {
	private static final String KEY = "BBLockVersion";
	
	public synchronized static String get(HttpSession session) throws Exception{
		//get from session
		String res = (String) session.getAttribute( KEY );
		if ( res != null ) {
			return res;
		}
		//if not cached, get from file
		res = load( session );
		//save in session
		session.setAttribute( KEY, res );
		return res;
		
	}
	
	//load from plugin file version
	private static String load(HttpSession session) throws Exception {
		String path = session.getServletContext().getRealPath("WEB-INF/bb-manifest.xml");
		
		FileInputStream fis = null;
		try{
			fis = new FileInputStream( path );
			DocumentBuilder b = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document d = b.parse( fis );
			// If the manifest has no such node, version is null and getAttribute throws
			// NullPointerException, which propagates out of get without caching anything.
			Element version = (Element) XPathAPI.selectSingleNode(d, "/manifest/plugin/version");
			return version.getAttribute("value");
			
		}finally{
			if ( fis != null ) {
				fis.close();
			}
		}
	}
	
}
