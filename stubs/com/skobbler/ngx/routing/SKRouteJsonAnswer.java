// Stand-in for the Skobbler map SDK (not served): a server-side route answer (only a callback parameter type here).
package com.skobbler.ngx.routing;

public class SKRouteJsonAnswer {
}
