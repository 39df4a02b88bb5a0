/*
 * A key function that maps every item to null, so items carry no explicit key.
 */
package com.zalneria.app.ui

internal object AreasScreenNoKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
