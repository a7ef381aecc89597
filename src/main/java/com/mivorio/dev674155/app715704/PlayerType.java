package com.mivorio.dev674155.app715704;

/**
 * How the pages play remote tracks: STREAM plays them from the network.
 */
public enum PlayerType {
    STREAM
}
