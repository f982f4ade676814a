// Stand-in for the streaming server's API (stubs/, see README): plain, in memory, no media.
package com.wowza.wms.client;

public interface IClient {
}
