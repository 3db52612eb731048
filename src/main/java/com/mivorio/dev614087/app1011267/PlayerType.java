package com.mivorio.dev614087.app1011267;

/** Whether remote tracks are played while streaming or once downloaded. */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
