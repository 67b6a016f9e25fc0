/*
 * Holds one scene entry as an immutable value whose asset and file fields may be null.
 */
package com.tellanex.ambient.data

data class SceneItem(
    val id: String,
    val title: String,
    val subtitle: String,
    val kind: SceneKind,
    val assetName: String? = null,
    val filePath: String? = null,
    val createdAt: Long = 0L,
) {
    /**
     * Recomputed from kind on each read, so it is never stored separately.
     */
    val isUser: Boolean get() = kind == SceneKind.USER
}
