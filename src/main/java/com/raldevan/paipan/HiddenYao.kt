package com.raldevan.paipan

/** 卦中伏神。 */
internal data class HiddenYao(val qin: String, val branch: String, val wuXing: String)
