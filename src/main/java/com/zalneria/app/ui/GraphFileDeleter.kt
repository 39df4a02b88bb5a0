/*
 * Deletes the graph file, returning true only if the deletion succeeded.
 */
package com.zalneria.app.ui

import java.io.File

class GraphFileDeleter(
    private val graphFile: File,
) {
    suspend operator fun invoke(): Boolean = graphFile.delete()
}
