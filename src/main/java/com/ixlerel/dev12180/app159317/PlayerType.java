package com.ixlerel.dev12180.app159317;

/** How the screen's player plays its tracks. */
public enum PlayerType {
    STREAM
}
