package com.raldevan.paipan

import androidx.compose.runtime.Composable

// PLACEHOLDER: the owner replaces this file
@Composable internal fun LiuYaoInputPage(state: AppState, secondaryPane: Boolean) {}
@Composable internal fun LiuYaoResultPage(state: AppState, secondaryPane: Boolean) {}
@Composable internal fun MethodButtonText(methodNames: List<String>, draft: LiuYaoDraft, inputFontScale: Float) {}
@Composable internal fun DropdownMenuItems(methodNames: List<String>, draft: LiuYaoDraft, inputFontScale: Float, onDone: () -> Unit) {}
@Composable internal fun TextButtonLabel(inputFontScale: Float) {}
@Composable internal fun CoinLines(draft: LiuYaoDraft) {}
