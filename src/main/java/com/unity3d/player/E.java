/*
 * Three constants, each holding a fixed int code in a: -1, 0 and 1.
 */
package com.unity3d.player;

enum E
{
    Undefined(-1),
    Standard(0),
    OculusQuestOpenXR(1);

    final int a;

    private E(int value){
        this.a = value;
    }
}
