/*
 * Suspending callable that passes the portrait flag fixed at construction to its callback, without
 * ever suspending.
 */
package com.tellanex.ambient.ui

import kotlinx.coroutines.CoroutineScope

internal class PortraitReporter(
    private val onPortraitDetermined: (Boolean) -> Unit,
    private val portrait: Boolean
) {
    suspend operator fun invoke(coroutineScope: CoroutineScope) {
        onPortraitDetermined(portrait)
    }
}
