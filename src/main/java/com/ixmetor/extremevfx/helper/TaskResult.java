package com.ixmetor.extremevfx.helper;

/**
 * Result of a download task; NONE stands for no error.
 */
public enum TaskResult {
    /**
     * Also covers a download that was stopped or cancelled before it ended.
     */
    NETWORK,
    UNZIP,
    NONE
}
