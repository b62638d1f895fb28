package com.raldevan.paipan

import androidx.compose.runtime.Composable

// PLACEHOLDER: the owner replaces this file
@Composable internal fun BaziInputPage(state: AppState, secondaryPane: Boolean) {}
@Composable internal fun BaziResultPage(state: AppState, secondaryPane: Boolean) {}
@Composable internal fun BaziReversePage(state: AppState, secondaryPane: Boolean) {}
internal fun AppState.showBaziResult(returnPage: Page) { baziResultReturnPage = returnPage; tab = Tab.BAZI; page = Page.BAZI_RESULT }
@Composable internal fun LocateButtonContent(draft: BaziDraft?, state: AppState) {}
internal fun baziLocate(draft: BaziDraft?, state: AppState, context: android.content.Context, locationPermissionLauncher: androidx.activity.compose.ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>, cities: List<CityOption>) {}
@Composable internal fun ReverseGenderSegment(reverseState: ReversePaneState) {}
@Composable internal fun reversePillarCell(modifier: androidx.compose.ui.Modifier, label: String, value: String, selected: Boolean, onClick: () -> Unit) {}
