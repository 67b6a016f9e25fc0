package com.tellanex.ambient.data

/**
 * 导入进度。
 *
 * @param current  已完成的工作步骤
 * @param total    工作步骤总数
 * @param label    当前正在做的事
 * @param done     是否完成
 * @param error    错误信息
 */
data class ImportProgress(
    val current: Int = 0,
    val total: Int = 0,
    val label: String = "",
    val done: Boolean = false,
    val error: String? = null,
)
