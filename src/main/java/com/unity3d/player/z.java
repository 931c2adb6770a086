package com.unity3d.player;

/**
 * Hears that I's dialog was cancelled.
 */
interface z
{
    void a();
}
