/*
 * Logs a user into the UI from a JSON body with username and password fields, checked against a
 * fixed credential list. On a match it creates the session if needed, stores the username under
 * the same attribute the Basic auth filter sets, and replies OK. Otherwise it replies 403 with an
 * error message.
 */
package com.evvinia.scissor.ui;

import com.google.gson.Gson;
import com.evvinia.common.HasApplication;
import com.evvinia.common.NotObfuscated;
import com.evvinia.common.ScissorSettings;
import com.wowza.wms.logging.WMSLogger;

import java.util.List;
import java.util.Map;

import spark.Request;
import spark.Response;
import spark.Route;
import spark.Session;

public class LoginRoute implements NotObfuscated, Route {
	private final HasApplication hasApplication;
	private final WMSLogger logger;
	private final List<UserCredentials> logins;
	
	public LoginRoute(HasApplication hasApplication, WMSLogger logger, List<UserCredentials> logins)
	{
		this.hasApplication = hasApplication;
		this.logger = logger;
		this.logins = logins;
	}

	@Override
	public Object handle(Request request, Response response) throws Exception
	{
		String body = request.body();
		Map<String, Object> map = new Gson().fromJson(body, Map.class);
		// String.valueOf turns a missing field into the text "null", which is then compared like
		// any other value.
		String username = String.valueOf(map.get("username"));
		String password = String.valueOf(map.get("password"));
		
		if(this.logins.contains(new UserCredentials(username, password)))
		{
			Session session = request.session(true);
			session.attribute("username", username);
			logger.info("User " + username + " logged in on the UI");
			return "OK";
		}
		else
		{
			logger.info("Could not log in user " + username + " on the UI");
			response.status(403);
			return ScissorSettings.singletonMap("errorMessage", "Invalid username or password");
		}
	}
}
