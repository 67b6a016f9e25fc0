/*
 * Declares the app's Application subclass, which adds no behavior of its own.
 */
package com.tellanex.ambient

import android.app.Application

class LumaApplication : Application()
