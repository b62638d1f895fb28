package com.raldevan.paipan

import androidx.compose.runtime.Composable

// PLACEHOLDER: the owner replaces this file
@Composable internal fun LiurenPage(state: AppState, secondaryPane: Boolean) {}
internal val AppState.liurenDay: String get() = ""
