package com.tellanex.ambient.data

/** 深度提取的质量判定 */
data class DepthMeta(
    val confidence: Float,        // 综合置信度
    val faceFound: Boolean,       // 是否检测到人脸
    val subjectArea: Float,       // 主体占画面比例
    val focusX: Float,            // 主体焦点中心
    val focusY: Float,
    val analyzedAt: Long,
    val sourceWidth: Int,
    val sourceHeight: Int,
    val version: Int = 1,
    val mlUsed: Boolean = false,
)
