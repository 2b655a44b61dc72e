// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves: the game only
// declares a field of this type.
package com.nokia.mid.ui;

/**
 * This stub declares no methods, unlike Nokia's DirectGraphics, which declares drawing methods.
 */
public interface DirectGraphics {
}
