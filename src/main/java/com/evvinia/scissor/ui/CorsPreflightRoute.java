/*
 * Answers CORS preflight requests by echoing back the headers and method the browser asks for,
 * adds Authorization to the allowed headers so later Basic-authenticated calls are permitted,
 * allows credentials, and always replies with the text OK.
 */
package com.evvinia.scissor.ui;

import com.evvinia.common.NotObfuscated;

import spark.Request;
import spark.Response;
import spark.Route;

public class CorsPreflightRoute implements NotObfuscated, Route
{
	@Override
	public Object handle( Request request, Response response ) throws Exception
	{
		String cors;
		
		if ( ( cors = request.headers( "Access-Control-Request-Headers" ) ) != null )
		{
		    response.header( "Access-Control-Allow-Headers", cors + ", Authorization" );
		}

		if ( ( cors = request.headers( "Access-Control-Request-Method" ) ) != null )
		{
		    response.header( "Access-Control-Allow-Methods", cors );

		}
		
		response.header( "Access-Control-Allow-Credentials", "true" );

		return "OK"; 
	}
}
