/*
 * Names CPU features; NOTSUPPORTED is every CpuArch constant's initial feature.
 */
package com.ixmetor.extremevfx.constants;

public enum CpuFeature
{
	ARM,
	NEON,
	VFPV3,
	VFP,
	NO,
	ATOM,
	PROC32,
	NOTSUPPORTED
}
