package com.calvonia.adplugin;

/**
 * which game engine calls the plug-in, and so how results go back to it
 */
public enum CallType {
    CALLTYPE_CALLBYCOCOS2DX,
    CALLTYPE_CALLBYUNITY
}
