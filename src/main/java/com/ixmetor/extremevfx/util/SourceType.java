/*
 * Kinds of media source; only CONTENT lets resolveUri produce a URI.
 */
package com.ixmetor.extremevfx.util;

public enum SourceType {
	CONTENT,
	FILE
}
