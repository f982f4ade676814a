// Stand-in for the streaming server's API (stubs/, see README): plain, in memory, no media.
package com.wowza.wms.amf;

/**
 * A packet of a stream; without media it carries nothing.
 */
public class AMFPacket {
}
