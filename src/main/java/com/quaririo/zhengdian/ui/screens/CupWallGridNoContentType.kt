package com.quaririo.zhengdian.ui.screens

/**
 * 与 `items(...)` 默认 `contentType` 等价：始终返回 null。
 */
private object CupWallGridNoContentType : Function1<Any?, Nothing?> {
    /**
     * Every cell shares one null type, so any cell may be reused for any other.
     */
    override fun invoke(item: Any?): Nothing? = null
}
