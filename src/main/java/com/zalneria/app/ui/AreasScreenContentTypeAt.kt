/*
 * Turns a per-item content-type function into an index-based one; index 2 yields
 * contentType(items[2]).
 */
package com.zalneria.app.ui

internal class AreasScreenContentTypeAt(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
