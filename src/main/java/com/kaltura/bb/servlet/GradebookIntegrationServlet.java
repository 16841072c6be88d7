/*
 * Receives a signed grade callback and writes it into the Blackboard gradebook. The base64
 * signature parameter carries a signature, a sourced id that names the course membership and
 * gradable item, a grade between 0 and 1, an expiry in unix seconds and a random value. The grade
 * is scaled to the item's points and the signature is recomputed with the admin secret from
 * settings. Only a matching, unexpired request records a completed attempt. Lookup, security and
 * persistence failures answer 500, and the attempt manager is found through reflection.
 */
package com.kaltura.bb.servlet;

import blackboard.data.course.CourseMembership;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.AttemptManager;
import blackboard.platform.gradebook2.AttemptStatus;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradableItemManager;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.platform.security.authentication.BbSecurityException;

import com.norretro.common.KalturaBbException;
import com.kaltura.bb.settings.Settings;
import com.kaltura.bb.settings.SettingsPersister;
import com.kaltura.bb.util.BBUtil;
import com.kaltura.bb.util.KLog;
import com.kaltura.bb.util.MediaSpaceSSOHelper;

import java.io.IOException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.Calendar;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;

public class GradebookIntegrationServlet extends HttpServlet
{
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		BBUtil.printRequest(request);

		// The decoded layout is "signature|sourcedId;grade;expiry;random". A missing parameter or
		// too few fields throws here, before any lookup.
		String decodedSig = new String(Base64.decodeBase64(request.getParameter("signature").getBytes()));

		String signatureAndSourcedId = decodedSig.split(";")[0];
		KLog.debug("GradebookIntegrationServlet.doPost() - signatureAndSourcedId = " + signatureAndSourcedId);
		String signature = signatureAndSourcedId.split("\\|")[0];
		KLog.debug("GradebookIntegrationServlet.doPost() - signature = " + signature);
		String sourcedId = signatureAndSourcedId.split("\\|")[1];
		KLog.debug("GradebookIntegrationServlet.doPost() - sourcedId = " + sourcedId);
		String grade = decodedSig.split(";")[1];
		// The grade is read as a fraction, so 0.85 becomes 85.0 here.
		double score = Double.parseDouble(grade) * 100;
		KLog.debug("GradebookIntegrationServlet.doPost() - grade = " + grade);
		String expiryTime = decodedSig.split(";")[2];
		KLog.debug("GradebookIntegrationServlet.doPost() - expiryTime = " + expiryTime);
		String randomNum = decodedSig.split(";")[3];
		KLog.debug("GradebookIntegrationServlet.doPost() - randomNum = " + randomNum);

		// remove prefix info from sourcedid
		String giId = sourcedId.substring(4).split("gi")[1];
		KLog.debug("GradebookIntegrationServlet.doPost() - giId = " + giId);

		GradableItemManager giManager = GradebookManagerFactory.getGradableItemManagerWithoutSecurityCheck();
		try
		{
			// The item is looked up without a security check and before the signature is verified,
			// so an unknown item id already yields 500.
			GradableItem gradebookItem = giManager.getGradebookItem(Id.toId(GradableItem.DATA_TYPE, giId));
			// handle possible points...
			score = (score * gradebookItem.getPoints()) / 100;
			KLog.debug("GradebookIntegrationServlet.doPost() - score after possible points = " + score);
		}
		catch (KeyNotFoundException e)
		{
			KLog.debug("GradebookIntegrationServlet.doPost() - EXCEPTION - " + e.getMessage());
			e.printStackTrace();
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		}
		catch (BbSecurityException e)
		{
			KLog.debug("GradebookIntegrationServlet.doPost() - EXCEPTION - " + e.getMessage());
			e.printStackTrace();
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		}


		String membershipId = sourcedId.substring(4).split("gi")[0];
		KLog.debug("GradebookIntegrationServlet.doPost() - membershipId = " + membershipId);

		try
		{
			Settings settings = SettingsPersister.load(request.getSession());
			String secret = settings.getEndpoint().getAdminSecret();
			// The string is rebuilt from the original text fields rather than the parsed score, so
			// the grade text must match the sender's exactly.
			String strToEncode = sourcedId + ";" + grade + ";" + expiryTime + ";" + randomNum;
			KLog.debug("GradebookIntegrationServlet.doPost() - strToEncode - " + strToEncode);
			String signedData =  MediaSpaceSSOHelper.sha1(strToEncode, secret.getBytes());
			KLog.debug("GradebookIntegrationServlet.doPost() - signedData - " + signedData);

			// All three conditions must hold. A mismatch or a past expiry skips the update, and
			// the request still completes without an error status.
			if (signedData != null
					&& MessageDigest.isEqual(signature.getBytes("UTF-8"), signedData.getBytes("UTF-8"))
					&& !isExpired(expiryTime))
			{
				AttemptDetail attempt = new AttemptDetail();

				attempt.setAttemptDate(Calendar.getInstance());
				attempt.setStatus(AttemptStatus.COMPLETED);
				// The grade text and the numeric score both hold the scaled points value.
				attempt.setGrade(String.valueOf(score));
				attempt.setScore(score);

				AttemptManager attemptManager = getAttemptManager();
				// The attempt is keyed by ids generated from the membership and item parsed out of
				// the sourced id; the last argument is passed as null.
				long att = attemptManager.updateAttemptGrade(attempt,
						Id.generateId(CourseMembership.DATA_TYPE, membershipId),
						Id.generateId(GradableItem.DATA_TYPE, giId),
						null);
				KLog.debug("GradebookIntegrationServlet.doGet() - ATTEMPT - " + att);
			}

		}
		catch (KalturaBbException e)
		{
			e.printStackTrace();
			KLog.debug("GradebookIntegrationServlet.doPost() - KalturaBbException - " + e.getMessage());
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		}
		catch (BbSecurityException e)
		{
			e.printStackTrace();
			KLog.debug("GradebookIntegrationServlet.doPost() - BbSecurityException - " + e.getMessage());
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		}
		catch (PersistenceException e)
		{
			e.printStackTrace();
			KLog.debug("GradebookIntegrationServlet.doPost() - PersistenceException - " + e.getMessage());
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		}

		response.setContentType("text/html");
	}

	/**
	 * Returns true when the given expiry time (unix seconds) lies in the past.
	 */
	private boolean isExpired(String expiryTime)
	{
		try
		{
			long expiry = Long.parseLong(expiryTime.trim());
			// The comparison is in whole seconds: an expiry of 1000 is expired at 1001 but not at
			// 1000.
			return expiry < System.currentTimeMillis() / 1000L;
		}
		catch (NumberFormatException e)
		{
			KLog.debug("GradebookIntegrationServlet.isExpired() - non numeric expiryTime - " + expiryTime);
			// A non-numeric expiry is treated as not expired.
			return false;
		}
	}

	/**
	 * Returns the AttemptManager, looked up through reflection since the
	 * available factory method differs between Blackboard versions.
	 */
	private AttemptManager getAttemptManager() throws KalturaBbException
	{
		Method method;
		try
		{
			// prefer the variant without security check
			method = GradebookManagerFactory.class.getMethod("getAttemptManagerWithoutSecurityCheck");
		}
		catch (final NoSuchMethodException ex)
		{
			try
			{
				// fall back to the plain accessor
				method = GradebookManagerFactory.class.getMethod("getAttemptManager");
			}
			catch (final NoSuchMethodException innerEx)
			{
				// When neither factory method exists, the caller's catch for this exception
				// answers 500.
				throw new KalturaBbException("GradebookIntegrationServlet.getAttemptManager() - unable to get attempt manager");
			}
		}
		try
		{
			// The cast sits inside the try, so a wrong return type is wrapped the same way as a
			// failed invocation.
			return (AttemptManager) method.invoke(GradebookManagerFactory.class);
		}
		catch (final Exception ex)
		{
			throw new KalturaBbException("GradebookIntegrationServlet.getAttemptManager() - unable to invoke getAttemptManager method");
		}
	}
}
