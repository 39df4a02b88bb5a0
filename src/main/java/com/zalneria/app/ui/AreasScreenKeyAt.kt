/*
 * Adapts a per-item key function to an index: key(items[i]).
 */
package com.zalneria.app.ui

internal class AreasScreenKeyAt(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(i: Int): Any = key(items[i])!!
}
