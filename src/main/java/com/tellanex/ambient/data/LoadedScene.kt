/*
 * Bundles a SceneItem with its image width, height and portrait-source flag.
 */
package com.tellanex.ambient.data

data class LoadedScene(
    val scene: SceneItem,
    val imageWidth: Int,
    val imageHeight: Int,
    val isPortraitSource: Boolean
)
