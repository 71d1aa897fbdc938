package com.dormeno.player

/**
 * One shared instance for any (Boolean) -> Unit parameter whose value isn't needed.
 */
private object IgnoreBoolean : (Boolean) -> Unit {
    // Callback that ignores its argument.
    override fun invoke(value: Boolean) = Unit
}
