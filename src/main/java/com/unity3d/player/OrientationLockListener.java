package com.unity3d.player;

/**
 * Implemented by the engine; told by L that the watched system setting changed.
 */
interface OrientationLockListener extends K
{
    void a(boolean selfChange);
}
