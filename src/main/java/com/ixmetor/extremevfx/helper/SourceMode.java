package com.ixmetor.extremevfx.helper;

/**
 * Source kinds; NONE stands for no mode.
 */
public enum SourceMode {
    NETWORK,
    UNZIP,
    NONE
}
