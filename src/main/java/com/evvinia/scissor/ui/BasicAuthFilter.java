/*
 * Guards requests under the given path with HTTP Basic authentication against a fixed credential
 * list. OPTIONS requests pass unchecked, so CORS preflights need no credentials. A request without
 * a matching pair is halted with 401 and a Basic challenge, and a match stores the username in the
 * session under the same attribute the UI login sets.
 */
package com.evvinia.scissor.ui;

import java.util.Base64;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import spark.FilterImpl;
import spark.Request;
import spark.Response;
import spark.Session;
import spark.Spark;

public final class BasicAuthFilter extends FilterImpl
{
	/**
	 * Compared through UserCredentials.equals, so both username and password must match exactly.
	 */
	private List<UserCredentials> credentials;
	
	public BasicAuthFilter(final String path, final List<UserCredentials> credentials)
	{
		super(path, "*");// request accept type is not relevant
		this.credentials = credentials;
	}

	@Override
	public final void handle(final Request request, final Response response)
	{
		if (! request.requestMethod().equals("OPTIONS"))
		{
			final String authHeader = request.headers("Authorization");
			final String base64Credentials = StringUtils.substringAfter(authHeader, "Basic");
			byte[] decoded;
			try
			{
				decoded = base64Credentials != null ? Base64.getDecoder().decode(base64Credentials.trim()) : null;
			}
			catch (IllegalArgumentException e)
			{
				// Text that is not Base64 carries no credentials either.
				decoded = null;
			}
			// StringUtils.split drops empty parts, so a password that contains a colon, or an
			// empty user or password, gives a count other than two and is refused.
			final String[] basicCredentials = StringUtils.split(decoded != null ? new String(decoded) : null, ":");
			if ((basicCredentials == null) || (basicCredentials.length != 2) || ! this.credentials.contains(new UserCredentials(basicCredentials[0], basicCredentials[1])))
			{
				response.header("WWW-Authenticate", "Basic");
				Spark.halt(401);
			}
			else if(basicCredentials != null && basicCredentials.length == 2)
			{
				Session session = request.session(true);
				session.attribute("username", basicCredentials[0]);
			}
		}
	}
}
