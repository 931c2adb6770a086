package com.unity3d.player;

/**
 * What M hands to L; the engine's is an OrientationLockListener.
 */
interface K
{
}
