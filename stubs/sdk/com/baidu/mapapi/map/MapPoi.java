// Stand-in for the Baidu map SDK's MapPoi: a point of interest on the map (this renderer shows none).
package com.baidu.mapapi.map;

public class MapPoi {
}
