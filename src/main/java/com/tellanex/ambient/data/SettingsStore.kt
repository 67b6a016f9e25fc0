/*
 * Persists one settings object as a single JSON string in private shared preferences and exposes
 * it as a read-only state flow. Construction loads and parses the stored string, falling back to
 * defaults when it is absent or unparseable. Each change goes through update, which transforms the
 * current value, clamps it with coerce, publishes it to the flow and then writes the JSON back.
 * toJson and fromJson must use the same keys, so a field added to one needs the same key in the
 * other.
 */
package com.tellanex.ambient.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/** Tiny JSON-backed settings persistence. */
class SettingsStore(context: Context) {

    /**
     * All state lives under one key in this file, so every write replaces the whole settings
     * object rather than individual fields.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("luma.settings", Context.MODE_PRIVATE)

    /**
     * Property initialisers run in declaration order, so prefs must stay above this line; load
     * reads it synchronously while the store is being constructed.
     */
    private val _settings = MutableStateFlow(load())
    val settings: StateFlow<LumaSettings> = _settings.asStateFlow()

    fun update(transform: (LumaSettings) -> LumaSettings) {
        // Clamping happens before publishing, so observers and storage never see out-of-range
        // values; for example rainIntensity 1.4 becomes 1.0 and frameRate 45 becomes 30.
        val next = transform(_settings.value).coerce()
        _settings.value = next
        // The flow is updated first; apply schedules the disk write asynchronously, so the new
        // value is visible in memory before it is persisted.
        prefs.edit().putString(KEY, toJson(next).toString()).apply()
    }

    /**
     * Defaults still pass through coerce and are written back, replacing whatever JSON was stored.
     */
    fun reset() = update { LumaSettings() }

    /**
     * The id is stored as given; nothing here checks that a scene with that id exists.
     */
    fun setSelectedScene(id: String) = update { it.copy(selectedSceneId = id) }

    private fun load(): LumaSettings {
        // A missing key yields default settings without touching the parser.
        val raw = prefs.getString(KEY, null) ?: return LumaSettings()
        // Only a failure to parse the whole string resets everything. Loaded values skip coerce,
        // so they reach the flow exactly as stored until the next update.
        return runCatching { fromJson(JSONObject(raw)) }.getOrElse { LumaSettings() }
    }

    companion object {
        private const val KEY = "state"

        /**
         * Enums are stored by name and floats widened to Double so fromJson can read them back
         * with optString and optDouble.
         */
        fun toJson(s: LumaSettings): JSONObject = JSONObject().apply {
            put("selectedSceneId", s.selectedSceneId)
            put("clockFace", s.clockFace.name)
            put("showSeconds", s.showSeconds); put("use24Hour", s.use24Hour)
            put("showDate", s.showDate); put("showBattery", s.showBattery)
            put("showDayCount", s.showDayCount)
            put("glassTone", s.glassTone.name); put("glassIntensity", s.glassIntensity.toDouble())
            put("rainEnabled", s.rainEnabled); put("rainIntensity", s.rainIntensity.toDouble())
            put("rainWind", s.rainWind.toDouble()); put("rainBeads", s.rainBeads)
            put("rainLightning", s.rainLightning)
            put("depthEnabled", s.depthEnabled); put("depthStrength", s.depthStrength.toDouble())
            put("depthBlur", s.depthBlur.toDouble())
            put("keepAwake", s.keepAwake); put("screensaverEnabled", s.screensaverEnabled)
            put("screensaverMinutes", s.screensaverMinutes); put("screensaverShowRain", s.screensaverShowRain)
            put("aodEnabled", s.aodEnabled); put("aodMinutes", s.aodMinutes)
            put("aodShowRain", s.aodShowRain)
            put("screensaverDim", s.screensaverDim.toDouble()); put("aodDim", s.aodDim.toDouble())
            put("burnInProtection", s.burnInProtection)
            put("autoStart", s.autoStart); put("hideSystemBars", s.hideSystemBars)
            put("reduceMotion", s.reduceMotion); put("showHints", s.showHints)
            put("slideshowEnabled", s.slideshowEnabled); put("slideshowMinutes", s.slideshowMinutes)
            put("frameRate", s.frameRate)
        }

        /**
         * Each key falls back to its own default, so stored JSON that lacks newer keys still loads
         * with the rest of its values intact.
         */
        fun fromJson(o: JSONObject): LumaSettings = LumaSettings(
            selectedSceneId = o.optString("selectedSceneId", "builtin:vigil"),
            clockFace = o.optString("clockFace").toEnum(ClockFace.LIQUID),
            showSeconds = o.optBoolean("showSeconds", true),
            use24Hour = o.optBoolean("use24Hour", true),
            showDate = o.optBoolean("showDate", true),
            showBattery = o.optBoolean("showBattery", true),
            showDayCount = o.optBoolean("showDayCount", true),
            glassTone = o.optString("glassTone").toEnum(GlassTone.MIST),
            glassIntensity = o.optDouble("glassIntensity", 0.82).toFloat(),
            rainEnabled = o.optBoolean("rainEnabled", true),
            rainIntensity = o.optDouble("rainIntensity", 0.58).toFloat(),
            rainWind = o.optDouble("rainWind", 0.28).toFloat(),
            rainBeads = o.optBoolean("rainBeads", true),
            rainLightning = o.optBoolean("rainLightning", true),
            depthEnabled = o.optBoolean("depthEnabled", true),
            depthStrength = o.optDouble("depthStrength", 0.68).toFloat(),
            depthBlur = o.optDouble("depthBlur", 0.72).toFloat(),
            keepAwake = o.optBoolean("keepAwake", true),
            screensaverEnabled = o.optBoolean("screensaverEnabled", true),
            screensaverMinutes = o.optInt("screensaverMinutes", 2),
            screensaverShowRain = o.optBoolean("screensaverShowRain", true),
            aodEnabled = o.optBoolean("aodEnabled", true),
            aodMinutes = o.optInt("aodMinutes", 10),
            aodShowRain = o.optBoolean("aodShowRain", false),
            screensaverDim = o.optDouble("screensaverDim", 0.32).toFloat(),
            aodDim = o.optDouble("aodDim", 0.10).toFloat(),
            burnInProtection = o.optBoolean("burnInProtection", true),
            autoStart = o.optBoolean("autoStart", false),
            hideSystemBars = o.optBoolean("hideSystemBars", true),
            reduceMotion = o.optBoolean("reduceMotion", false),
            showHints = o.optBoolean("showHints", true),
            slideshowEnabled = o.optBoolean("slideshowEnabled", false),
            slideshowMinutes = o.optInt("slideshowMinutes", 5),
            frameRate = o.optInt("frameRate", 60),
        )

        /**
         * enumValueOf throws on a name the enum does not define; runCatching turns that into the
         * default, so an unknown stored clock face name loads as LIQUID.
         */
        private inline fun <reified T : Enum<T>> String.toEnum(default: T): T =
            runCatching { enumValueOf<T>(this) }.getOrDefault(default)
    }
}

/** Clamps values into their valid ranges; frame rate snaps to 60 or 30. */
internal fun LumaSettings.coerce(): LumaSettings = copy(
    glassIntensity = glassIntensity.coerceIn(0f, 1f),
    rainIntensity = rainIntensity.coerceIn(0f, 1f),
    rainWind = rainWind.coerceIn(0f, 1f),
    depthStrength = depthStrength.coerceIn(0f, 1f),
    depthBlur = depthBlur.coerceIn(0f, 1f),
    screensaverMinutes = screensaverMinutes.coerceIn(1, 120),
    aodMinutes = aodMinutes.coerceIn(1, 240),
    screensaverDim = screensaverDim.coerceIn(0.05f, 0.7f),
    aodDim = aodDim.coerceIn(0.02f, 0.5f),
    slideshowMinutes = slideshowMinutes.coerceIn(1, 120),
    frameRate = if (frameRate >= 60) 60 else 30,
)
