package com.tellanex.ambient.data

/** 一张照片对应的全部深度资产 */
data class DepthAssets(
    val foregroundPath: String,   // 透明前景 PNG
    val backgroundPath: String,   // 完整背景 JPG
    val maskPath: String?,        // mask 预览 PNG
    val meta: DepthMeta,
)
