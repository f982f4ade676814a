/*
 * Accepts cut instructions as JSON, either one object or an array, and appends each to the given
 * queue in order. The reply identifies what was queued by hash code: one instruction gives a bare
 * number, and several give a list. Malformed JSON, or a body holding no instruction, is answered
 * with 400 and the parser's message.
 */
package com.evvinia.scissor.ui;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.evvinia.common.NotObfuscated;
import com.evvinia.scissor.Instruction;
import com.wowza.wms.logging.WMSLogger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

import spark.Request;
import spark.Response;
import spark.Route;

public class InstructionRoute implements NotObfuscated, Route
{

	public InstructionRoute( ConcurrentLinkedQueue<Instruction> queue, WMSLogger logger )
	{
		this.queue = queue;
		this.logger = logger;
	}
	
	private ConcurrentLinkedQueue<Instruction> queue;
	private final Logger logger;
	
	
	@Override
	public Object handle( Request request, Response response )
			throws Exception
	{
		// Parsing goes through the Gson built by Instruction.builder(), which is created anew for
		// each request.
		Gson gson = Instruction.builder().create();
		
		try
		{
			String body = request.body().trim();
			
			logger.info( "Incoming request payload is: " + body );
			
			Instruction[] instructions;
			// The shape is chosen by the first and last characters of the trimmed body: "[{...}]"
			// is read as an array, and anything else as one object.
			if ( body.startsWith( "[" ) && body.endsWith( "]" ) )
			{
				instructions = gson.fromJson( body, Instruction[].class );
			}
			else
			{
				instructions = new Instruction[] { gson.fromJson( body, Instruction.class ) };
				// An empty body, or a literal null, parses to no instruction.
				if ( instructions[0] == null )
				{
					throw new JsonSyntaxException( "No instruction in the request body" );
				}
			}
			
			for ( int i = 0; i < instructions.length; i++ )
			{
				instructions[i].getEnd(); // result unused; evaluated before queueing
				instructions[i].getDuration(); // likewise, so a run does not change its equality
				logger.info( "Accepting cut instruction " + instructions[i] );
				queue.add( instructions[i] );
			}
			
			// An array of one element also returns a bare hash code, so callers can't tell it from
			// a single object; an empty array queues nothing and returns an empty list.
			if ( instructions.length == 1 )
			{
				return instructions[0].hashCode();
			}
			
			return Arrays.stream(instructions).map( instruction -> instruction.hashCode() ).collect( Collectors.toList() );
		}
		catch ( JsonSyntaxException e )
		{
			logger.error( "Error parsing incoming instruction: " + e.getMessage(), e );
			response.status( 400 );
			
			Map<String,Object> result = new HashMap<>();
			result.put( "errorMessage", e.getMessage() );
			return result;
		}
	}
}
