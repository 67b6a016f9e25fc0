/*
 * Keeps the ambient screen's UI state and screen mode, and runs scene loading, depth analysis,
 * importing and idle timing. A selection comes from the user-scene collector, selectScene or
 * ensureLoaded and goes into loadScene. loadScene decodes the bitmap on IO and builds a glass
 * backdrop, then either reuses cached depth layers or hands off to startDepthAnalysis. The shared
 * loadGeneration counter and the selectedScene and depthKey checks inside each _ui.update drop
 * results from work that a newer request has replaced. loadJob and depthJob are cancelled before
 * new work starts. Screen mode comes separately from the time since lastInteraction, compared with
 * the settings' delays.
 */
package com.tellanex.ambient

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import android.os.SystemClock
import androidx.compose.ui.graphics.asImageBitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.tellanex.ambient.data.DepthStore
import com.tellanex.ambient.data.ImportProgress
import com.tellanex.ambient.data.LumaSettings
import com.tellanex.ambient.data.SceneItem
import com.tellanex.ambient.data.SceneKind
import com.tellanex.ambient.data.SceneRepository
import com.tellanex.ambient.data.ScreenMode
import com.tellanex.ambient.data.SettingsStore
import com.tellanex.ambient.depth.DepthAnalyzer
import com.tellanex.ambient.util.BitmapUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Scene id used as the default selection when no current or saved selection matches, and by
 * resetAll.
 */
private const val VigilSceneId = "builtin:vigil"

class LumaViewModel(application: Application) : AndroidViewModel(application) {
    val settingsStore = SettingsStore(application)
    val settings: StateFlow<LumaSettings> = settingsStore.settings

    private val scenes = SceneRepository(application)
    private val _ui = MutableStateFlow(LumaUiState())
    val ui: StateFlow<LumaUiState> = _ui.asStateFlow()

    private val _mode = MutableStateFlow(ScreenMode.ACTIVE)
    val mode: StateFlow<ScreenMode> = _mode.asStateFlow()

    /**
     * Last successfully decoded full-size source, kept so depth analysis can run again without
     * decoding, and set to null when a load fails.
     */
    private var currentSource: Bitmap? = null
    /**
     * Together with loadedPortrait, records the latest load request; ensureLoaded compares them to
     * skip repeat loads, and setting this to null makes the next ensureLoaded reload.
     */
    private var loadedSceneId: String? = null
    private var loadedPortrait: Boolean? = null
    /**
     * Every loadScene increments this; a load coroutine that sees a different value after a
     * suspension point has been replaced and discards its bitmaps.
     */
    private var loadGeneration = 0
    private var loadJob: Job? = null
    private var depthJob: Job? = null
    /**
     * Monotonic elapsedRealtime timestamp, so wall-clock changes do not affect the idle delays
     * checked in evaluateMode.
     */
    private var lastInteraction = SystemClock.elapsedRealtime()

    init {
        viewModelScope.launch {
            scenes.userScenes.collect { userScenes ->
                _ui.update { state ->
                    val merged = scenes.builtinScenes + userScenes
                    // Keeps the current scene if its id still exists, picking up the refreshed
                    // item; otherwise it tries the saved id, then the default id, then the first
                    // scene. The result is null only when the merged list is empty, and no load is
                    // started here.
                    val selected = state.selectedScene?.let { current -> merged.firstOrNull { it.id == current.id } }
                        ?: merged.firstOrNull { it.id == settings.value.selectedSceneId }
                        ?: merged.firstOrNull { it.id == VigilSceneId }
                        ?: merged.firstOrNull()
                    state.copy(scenes = merged, selectedScene = selected)
                }
            }
        }
    }

    /**
     * Handles three cases, and does nothing when no scene is selected. If this scene and
     * orientation are loaded and finished, it only restarts depth analysis when depth is on but
     * not ready, not running, and keyed to this orientation. If this scene is still loading, it
     * restarts only on an orientation change. Anything else triggers a fresh load.
     */
    fun ensureLoaded(portrait: Boolean, depthEnabled: Boolean) {
        val scene = _ui.value.selectedScene ?: return
        val snapshot = _ui.value
        if (
            loadedSceneId == scene.id &&
            loadedPortrait == portrait &&
            snapshot.image != null &&
            !snapshot.loading
        ) {
            if (
                depthEnabled &&
                !snapshot.depthReady &&
                !snapshot.depthLoading &&
                snapshot.depthKey == depthKey(scene, portrait)
            ) {
                // currentSource may be null here, and startDepthAnalysis then returns without
                // doing anything.
                startDepthAnalysis(scene = scene, portrait = portrait, source = currentSource)
            }
            return
        }
        if (snapshot.loading && loadedSceneId == scene.id) {
            if (loadedPortrait != portrait) loadScene(scene, portrait, depthEnabled)
            return
        }
        loadScene(scene, portrait, depthEnabled)
    }

    /**
     * Clears loadedSceneId after saving the choice so a later ensureLoaded cannot treat the scene
     * as already loaded; the orientation comes from the state of the last load.
     */
    fun selectScene(scene: SceneItem) {
        settingsStore.setSelectedScene(scene.id)
        _ui.update { it.copy(selectedScene = scene) }
        loadedSceneId = null
        loadScene(scene, _ui.value.portrait, settings.value.depthEnabled)
    }

    fun updateSettings(transform: (LumaSettings) -> LumaSettings) {
        settingsStore.update(transform)
        // Reads settings.value after the update; turning depth off cancels a running analysis and
        // clears its loading flag, but any loaded layers stay in state.
        if (!settings.value.depthEnabled) {
            depthJob?.cancel()
            _ui.update { it.copy(depthLoading = false) }
        }
    }

    /**
     * Cancels earlier load and depth work, then resets the depth fields; image and glassBackdrop
     * are not cleared, so the previous picture stays visible until the new one is published.
     */
    private fun loadScene(scene: SceneItem, portrait: Boolean, depthEnabled: Boolean) {
        loadJob?.cancel()
        depthJob?.cancel()
        val generation = ++loadGeneration
        loadedSceneId = scene.id
        loadedPortrait = portrait
        _ui.update {
            it.copy(
                selectedScene = scene,
                foreground = null,
                background = null,
                depthMeta = null,
                depthLoading = false,
                depthReady = false,
                depthKey = depthKey(scene, portrait),
                loading = true,
                loadError = null,
                portrait = portrait
            )
        }
        loadJob = viewModelScope.launch {
            val bitmap = withContext(Dispatchers.IO) {
                scenes.loadBitmap(scene, portrait, maxSize = 2560)
            }
            // A newer loadScene started while decoding, so this bitmap is recycled and the
            // coroutine stops.
            if (generation != loadGeneration) {
                bitmap?.recycle()
                return@launch
            }
            // A null bitmap means the read failed; image and backdrop are cleared and an error
            // message is set.
            if (bitmap == null) {
                currentSource = null
                _ui.update {
                    it.copy(
                        loading = false,
                        loadError = "图片读取失败，请重新选择",
                        image = null,
                        glassBackdrop = null
                    )
                }
                return@launch
            }
            currentSource = bitmap
            val glass = withContext(Dispatchers.Default) {
                BitmapUtils.makeGlassBackdrop(bitmap, targetLongEdge = 760)
            }
            // Replaced while the backdrop was being built; the backdrop is recycled.
            if (generation != loadGeneration) {
                glass.recycle()
                return@launch
            }
            val key = depthKey(scene, portrait)
            val cachedRaw = withContext(Dispatchers.IO) {
                DepthStore.load(getApplication(), key)
            }
            // Cached depth layers only apply when they were made from a source of the same size
            val cachedAssets = cachedRaw?.takeIf { assets ->
                assets.meta.sourceWidth == bitmap.width && assets.meta.sourceHeight == bitmap.height
            }
            // A cache entry whose source size does not match is deleted, so the analysis below
            // replaces it.
            if (cachedRaw != null && cachedAssets == null) {
                withContext(Dispatchers.IO) { DepthStore.delete(getApplication(), key) }
            }
            val cachedBitmaps = if (cachedAssets == null) {
                null
            } else {
                withContext(Dispatchers.IO) {
                    // If either layer fails to decode, the pair becomes null and the code falls
                    // back to a fresh analysis.
                    runCatching {
                        BitmapUtils.decodeFile(cachedAssets.foregroundPath, 2200) to
                            BitmapUtils.decodeFile(cachedAssets.backgroundPath, 1400)
                    }.getOrNull()
                }
            }
            _ui.update {
                // A scene change during the suspensions above leaves the state untouched.
                if (it.selectedScene?.id != scene.id) return@update it
                it.copy(
                    image = bitmap.asImageBitmap(),
                    foreground = cachedBitmaps?.first?.asImageBitmap(),
                    background = cachedBitmaps?.second?.asImageBitmap(),
                    glassBackdrop = glass.asImageBitmap(),
                    depthMeta = cachedAssets?.meta,
                    depthReady = cachedBitmaps != null,
                    depthLoading = depthEnabled && cachedBitmaps == null,
                    depthKey = key,
                    loading = false
                )
            }
            if (depthEnabled && cachedBitmaps == null) {
                startDepthAnalysis(scene, portrait, bitmap)
            }
        }
    }

    /**
     * Returns silently for a null source. It does not cancel a previous depthJob itself; loadScene
     * and reanalyzeDepth cancel first, and ensureLoaded checks depthLoading.
     */
    private fun startDepthAnalysis(scene: SceneItem, portrait: Boolean, source: Bitmap?) {
        val src = source ?: return
        val key = depthKey(scene, portrait)
        _ui.update { it.copy(depthLoading = true, depthKey = key) }
        depthJob = viewModelScope.launch {
            // Any exception from the analyzer is treated as "no result" and reported as a message
            // instead of crashing the coroutine; a cancelled analysis stops here without a word.
            val result = runCatching { DepthAnalyzer.analyze(getApplication(), src) }.getOrNull()
            // runCatching also catches CancellationException, so this check is what stops a
            // cancelled job instead of reporting it as a failure.
            ensureActive()
            if (result == null) {
                _ui.update {
                    if (it.selectedScene?.id != scene.id) return@update it
                    it.copy(
                        depthLoading = false,
                        depthReady = false,
                        message = "这张图片的景深识别没有完成，可换一张主体更清晰的照片"
                    )
                }
                return@launch
            }
            // A null result from save is treated as a cache failure, but the in-memory layers are
            // still shown.
            val saved = withContext(Dispatchers.IO) {
                DepthStore.save(
                    getApplication(),
                    key = key,
                    foreground = result.foreground,
                    background = result.background,
                    maskPreview = result.maskPreview,
                    meta = result.meta
                )
            }
            _ui.update {
                // The depthKey check keeps layers made for one orientation from being published
                // after the orientation has changed.
                if (it.selectedScene?.id != scene.id || it.depthKey != key) return@update it
                it.copy(
                    foreground = result.foreground.asImageBitmap(),
                    background = result.background.asImageBitmap(),
                    depthMeta = result.meta,
                    depthLoading = false,
                    depthReady = true
                )
            }
            if (saved == null) {
                _ui.update { it.copy(message = "景深缓存保存失败，本次仍可使用") }
            }
        }
    }

    /**
     * Needs a selected scene and a decoded source. The cache delete runs in a separate coroutine
     * that is not awaited; the state is cleared and depthLoading set before the new analysis
     * starts.
     */
    fun reanalyzeDepth() {
        val scene = _ui.value.selectedScene ?: return
        val portrait = _ui.value.portrait
        val source = currentSource ?: return
        val key = depthKey(scene, portrait)
        depthJob?.cancel()
        depthJob = null
        viewModelScope.launch(Dispatchers.IO) {
            DepthStore.delete(getApplication(), key)
        }
        _ui.update {
            it.copy(
                foreground = null,
                background = null,
                depthMeta = null,
                depthReady = false,
                depthLoading = true
            )
        }
        startDepthAnalysis(scene, portrait, source)
    }

    /**
     * The repository's callback reports progress into state. On success the first imported scene
     * is selected, and the progress is cleared after 1600 ms.
     */
    fun importUris(uris: List<Uri>) {
        if (uris.isEmpty()) return
        viewModelScope.launch {
            _ui.update { it.copy(importing = ImportProgress(0, uris.size, "正在导入图片", false)) }
            val imported = scenes.importUris(uris) { done, total, label ->
                _ui.update {
                    it.copy(importing = ImportProgress(done, total, label))
                }
            }
            // An empty result covers both all imports failing and no usable images.
            if (imported.isEmpty()) {
                _ui.update {
                    it.copy(
                        importing = ImportProgress(),
                        message = "没有导入成功，请检查图片格式"
                    )
                }
                return@launch
            }
            _ui.update {
                it.copy(
                    importing = ImportProgress(uris.size, uris.size, "导入完成", true),
                    message = "已添加 ${imported.size} 张图片"
                )
            }
            selectScene(imported.first())
            delay(1600)
            _ui.update { it.copy(importing = ImportProgress()) }
        }
    }

    /**
     * Only user scenes can be deleted. If the deleted scene was selected, selection moves to the
     * first built-in scene in the current list.
     */
    fun deleteScene(scene: SceneItem) {
        if (scene.kind != SceneKind.USER) return
        viewModelScope.launch {
            val deleted = scenes.deleteScene(scene)
            if (deleted) {
                val replacement = _ui.value.scenes.firstOrNull { it.kind == SceneKind.BUILTIN }
                if (_ui.value.selectedScene?.id == scene.id && replacement != null) {
                    settingsStore.setSelectedScene(replacement.id)
                    loadedSceneId = null
                    selectScene(replacement)
                }
                _ui.update { it.copy(message = "已移除「${scene.title}」") }
            }
        }
    }

    fun clearMessage() = _ui.update { it.copy(message = null) }

    /**
     * Resets stored settings, then selects the default scene, falling back to the first built-in
     * one. If neither exists, only loadedSceneId is cleared so the next ensureLoaded reloads.
     */
    fun resetAll() {
        settingsStore.reset()
        val defaultScene = _ui.value.scenes.firstOrNull { it.id == VigilSceneId }
            ?: _ui.value.scenes.firstOrNull { it.kind == SceneKind.BUILTIN }
        if (defaultScene != null) selectScene(defaultScene)
        else loadedSceneId = null
        _ui.update { it.copy(message = "已恢复默认设置") }
    }

    fun onUserInteraction() {
        lastInteraction = SystemClock.elapsedRealtime()
        if (_mode.value != ScreenMode.ACTIVE) _mode.value = ScreenMode.ACTIVE
    }

    fun forceActive() = onUserInteraction()

    /**
     * An open overlay or an import counts as continuous interaction. Otherwise AOD is checked
     * before screensaver, so AOD wins when both are enabled and both delays have passed. For
     * example, with a screensaver delay of 60000 and an AOD delay of 300000, 120 s idle gives
     * SCREENSAVER and 300 s gives AOD.
     */
    fun evaluateMode(overlayOpen: Boolean, importing: Boolean) {
        val now = SystemClock.elapsedRealtime()
        if (overlayOpen || importing) {
            lastInteraction = now
            if (_mode.value != ScreenMode.ACTIVE) _mode.value = ScreenMode.ACTIVE
            return
        }
        val s = settings.value
        val elapsed = now - lastInteraction
        val nextMode = when {
            s.aodEnabled && elapsed >= s.aodDelayMs -> ScreenMode.AOD
            s.screensaverEnabled && elapsed >= s.screensaverDelayMs -> ScreenMode.SCREENSAVER
            else -> ScreenMode.ACTIVE
        }
        if (_mode.value != nextMode) _mode.value = nextMode
    }

    /**
     * Built-in scenes get one key per orientation, so "builtin:vigil" in portrait becomes
     * "builtin:vigil@port". A user scene uses its id for both orientations and shares one cache
     * entry, which loadScene still checks against the source size.
     */
    fun depthKey(scene: SceneItem, portrait: Boolean): String =
        if (scene.kind == SceneKind.BUILTIN) {
            "${scene.id}@${if (portrait) "port" else "land"}"
        } else {
            scene.id
        }
}
