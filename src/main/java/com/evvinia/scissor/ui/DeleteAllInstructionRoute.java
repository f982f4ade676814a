/*
 * Accepts a request to clear queued cut instructions by putting a marker instruction, flagged as a
 * remove-all request, on the given queue, then replies 200 with removed set to true.
 */
package com.evvinia.scissor.ui;

import com.evvinia.common.NotObfuscated;
import com.evvinia.scissor.Instruction;
import com.wowza.wms.logging.WMSLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.log4j.Logger;

import spark.Request;
import spark.Response;
import spark.Route;

public class DeleteAllInstructionRoute implements NotObfuscated, Route {

	/**
	 * The WMSLogger is stored in a log4j Logger field, which compiles only because WMSLogger is a
	 * subtype of it.
	 */
	public DeleteAllInstructionRoute( ConcurrentLinkedQueue<Instruction> queue, WMSLogger logger )
	{
		this.queue = queue;
		this.logger = logger;
	}
	
	private ConcurrentLinkedQueue<Instruction> queue;
	private final Logger logger;

	@Override
	public Object handle( Request request, Response response ) throws Exception
	{
		logger.info( "Request received to remove all queued instructions" );
		
		Instruction instruction = new Instruction();
		instruction.setRemoveAllRequest( true );
		queue.add( instruction );
		response.status( 200 );
		
		Map<String,Object> result = new HashMap<>();
		result.put( "removed", true );
		
		return result;
	}
}
