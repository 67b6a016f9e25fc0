/*
 * Enumerates four clock face styles, each carrying a display label and caption.
 */
package com.tellanex.ambient.data

/** 时钟表盘风格：液态玻璃 / 极简 / 翻页 / 指针。 */
enum class ClockFace(val label: String, val caption: String) {
    LIQUID("液态玻璃", "光与折射"),
    MINIMAL("极简", "只留时间"),
    FLIP("翻页", "机械呼吸"),
    ANALOG("指针", "一圈一天"),
}
