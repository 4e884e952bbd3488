package com.zenlavik.fnmapkit;

/**
 * The projection of a MapController under the name some callers use: what getProjection()
 * returns.
 */
public abstract class FNProjection extends AbstractProjection {
}
