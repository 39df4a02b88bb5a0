/*
 * Lists the two map source choices, automatic and offline.
 */
package com.zalneria.app.ui

enum class MapSource { AUTO, OFFLINE }
