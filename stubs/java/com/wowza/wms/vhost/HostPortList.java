// Stand-in for the streaming server's API (stubs/, see README): plain, in memory, no media.
package com.wowza.wms.vhost;

import java.util.ArrayList;

public class HostPortList extends ArrayList<HostPort> {
}
