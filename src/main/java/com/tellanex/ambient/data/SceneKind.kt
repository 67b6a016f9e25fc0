/*
 * Two categories a scene can belong to; only USER makes SceneItem.isUser true.
 */
package com.tellanex.ambient.data

enum class SceneKind { BUILTIN, USER }
