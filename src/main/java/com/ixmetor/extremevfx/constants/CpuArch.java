/*
 * Lists CPU architectures; every constant starts with NOTSUPPORTED as its feature, which
 * setFeature can replace later.
 */
package com.ixmetor.extremevfx.constants;

public enum CpuArch
{
	ARMV5(CpuFeature.NOTSUPPORTED),
	ARMV7(CpuFeature.NOTSUPPORTED),
	ARMV6(CpuFeature.NOTSUPPORTED),
	X86INTEL(CpuFeature.NOTSUPPORTED),
	MIPS(CpuFeature.NOTSUPPORTED),
	NOTSUPPORTED(CpuFeature.NOTSUPPORTED);

	private CpuFeature feature;
	
	private CpuArch(CpuFeature cpuFeature)
	{
		this.feature = cpuFeature;
	}

	public CpuFeature getFeature()
	{
		return feature;
	}

	/**
	 * Changes the shared enum constant, so the new value is seen process-wide.
	 */
	public void setFeature(CpuFeature feature)
	{
		this.feature = feature;
	}
}
