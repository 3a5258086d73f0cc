/*
 * Stand-in for the native player's callback interface (see TBMPlayer): the player reports each
 * status through it.
 */
package com.alivc.player;

public interface IPlayingHandler {
    int onStatus(int what, int arg0, int arg1, String customData);
}
