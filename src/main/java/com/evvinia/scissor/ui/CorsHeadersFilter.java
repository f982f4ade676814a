package com.evvinia.scissor.ui;

import com.evvinia.common.NotObfuscated;

import spark.Filter;
import spark.Request;
import spark.Response;

/**
 * Gives every answer the CORS origin header. CorsPreflightRoute allows credentials, so the
 * calling origin is named instead of "*" when the request sends one.
 */
public class CorsHeadersFilter implements NotObfuscated, Filter
{
	@Override
	public void handle( Request request, Response response ) throws Exception
	{
		String origin = request.headers( "Origin" );

		response.header( "Access-Control-Allow-Origin", origin != null ? origin : "*" );
	}
}
