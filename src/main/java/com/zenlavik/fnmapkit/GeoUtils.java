package com.zenlavik.fnmapkit;

/**
 * The distance helpers of MapUtils under the other name callers use.
 */
public class GeoUtils extends MapUtils {
}
