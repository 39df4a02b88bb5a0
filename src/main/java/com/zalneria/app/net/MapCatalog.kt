/*
 * Finds Mapsforge `.map` downloads by scraping the HTML of directory listing pages, then narrows
 * them down to the files that cover a point. findForCountry turns a country name into folder hints
 * and walks listing pages through list to collect file entries. withBBoxes then reads each file's
 * header with a ranged request through readBBox and attaches a bbox. suggest filters by whether
 * that bbox holds the center, so it depends on withBBoxes having run first: an entry without a
 * bbox never counts as containing the point. The object keeps no mutable state, only compiled
 * regexes and the alias table.
 */
package com.zalneria.app.net

import com.zalneria.app.data.BBox
import com.zalneria.app.data.LatLon
import java.io.DataInputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** Browses the Mapsforge download listing under [ROOT] to find `.map` files. */
object MapCatalog {
    const val ROOT = "https://download.mapsforge.org/maps/v5/"

    /**
     * Builds lowercase, hyphen-joined ASCII keys for comparing country and file names: NFD plus
     * mark stripping turns "Türkiye" into "turkiye", and each run of other characters becomes one
     * hyphen, so " New  Zealand " gives "new-zealand".
     */
    fun slug(s: String): String {
        val n = Normalizer.normalize(s.trim().lowercase(Locale.ROOT), Normalizer.Form.NFD)
        return n.replace(Regex("\\p{M}+"), "").replace(Regex("[^a-z0-9]+"), "-").trim('-')
    }

    /** Country spelling → Mapsforge folder name hints. */
    private val aliases: Map<String, List<String>> = mapOf(
        "united states" to listOf("us", "united-states"),
        "united states of america" to listOf("us"),
        "usa" to listOf("us"),
        "united kingdom" to listOf("great-britain", "united-kingdom"),
        "uk" to listOf("great-britain", "united-kingdom"),
        "england" to listOf("great-britain", "united-kingdom"),
        "scotland" to listOf("great-britain", "united-kingdom"),
        "wales" to listOf("great-britain", "united-kingdom"),
        "czechia" to listOf("czech-republic"),
        "russia" to listOf("russia"),
        "the netherlands" to listOf("netherlands"),
        "south korea" to listOf("south-korea"),
        "korea" to listOf("south-korea"),
        "turkiye" to listOf("turkey"),
        "uae" to listOf("gcc-states"),
        "united arab emirates" to listOf("gcc-states"),
        "saudi arabia" to listOf("gcc-states"),
        "qatar" to listOf("gcc-states"),
        "kuwait" to listOf("gcc-states"),
        "bahrain" to listOf("gcc-states"),
        "oman" to listOf("gcc-states"),
        "palestine" to listOf("israel-and-palestine"),
        "israel" to listOf("israel-and-palestine"),
    )

    /** Lists one directory of the download browser. */
    @Throws(IOException::class)
    fun list(dirUrl: String): List<CatalogEntry> {
        val html = Http.getText(dirUrl)
        val base = if (dirUrl.endsWith("/")) dirUrl else "$dirUrl/"
        // Group 1 is the href and group 3 is the size column; the date group is dropped.
        val rows = rowRegex.findAll(html).map { it.groupValues[1] to it.groupValues[3] }.toList()
        // Plain <a href> scrape as a fallback when no table rows match.
        val pairs = if (rows.isEmpty()) hrefRegex.findAll(html).map { it.groupValues[1] to "" }.toList()
        else rows
        // Absolute hrefs are kept as they are, root-relative ones get the site host, and all
        // others are appended to base.
        return pairs.mapNotNull { (href, size) ->
            val abs = when {
                href.startsWith("http") -> href
                href.startsWith("/") -> "https://download.mapsforge.org$href"
                else -> base + href
            }
            // Drops links outside the current directory, such as a parent link, as well as the
            // directory itself, so only children remain.
            if (!abs.startsWith(base) || abs == base) return@mapNotNull null
            val rel = abs.removePrefix(base)
            val isDir = rel.endsWith("/")
            if (!isDir && !rel.endsWith(".map")) return@mapNotNull null
            // The name is the path relative to base, e.g. "europe/" or "germany.map"; a size of
            // "-" becomes empty.
            CatalogEntry(rel, abs, if (size == "-") "" else size, isDir)
        }.distinctBy { it.url }
    }

    // Directory listing rows: link, then a date column, then a size column.
    private val rowRegex = Regex(
        "<a href=\"([^\"?]+)\">[^<]*</a>\\s*</td>\\s*<td[^>]*>([^<]*)</td>\\s*<td[^>]*>\\s*([^<]*?)\\s*</td>",
        RegexOption.IGNORE_CASE,
    )
    private val hrefRegex = Regex("<a href=\"([^\"?]+)\">", RegexOption.IGNORE_CASE)

    /**
     * Finds the `.map` files for a country: matches the slug/aliases against top-level
     * folders (→ their files are hits) or their children (files, or subfolders whose
     * files are taken). Exact name matches are sorted first, then by name; "world/" is skipped.
     */
    @Throws(IOException::class)
    fun findForCountry(country: String, onStatus: (String) -> Unit = {}): List<CatalogEntry> {
        // Hints join the alias list for the input's slug, its hyphens read as spaces, with the slug
        // itself, so "UK" yields great-britain, united-kingdom and uk, and "Türkiye" turkey.
        val hints = (aliases[slug(country).replace('-', ' ')].orEmpty() + slug(country)).distinct()
        onStatus("Looking up map files…")
        val top = list(ROOT).filter { it.isDir && it.name != "world/" }
        val files = mutableListOf<CatalogEntry>()
        for (dir in top) {
            onStatus("Searching ${dir.title}…")
            // A folder that fails to list is treated as empty instead of aborting the whole
            // search.
            val children = runCatching { list(dir.url) }.getOrDefault(emptyList())
            if (dir.name.removeSuffix("/") in hints) {
                files += children.filter { !it.isDir } // whole-country folder
                continue
            }
            // child files or subfolders named after the country
            for (c in children) {
                if (c.name.removeSuffix("/").removeSuffix(".map") in hints) {
                    if (c.isDir) {
                        val sub = runCatching { list(c.url) }.getOrDefault(emptyList())
                        files += sub.filter { !it.isDir }
                    } else files += c
                }
            }
            // The search stops at the first top-level folder that produced any file, so later
            // folders are never listed.
            if (files.isNotEmpty()) break
        }
        // false sorts before true, so files whose base name is exactly a hint come first, then the
        // rest alphabetically.
        return files.sortedWith(compareBy({ it.name.removeSuffix(".map") !in hints }, { it.name }))
    }

    /**
     * Reads the first 60 bytes of the map (via an HTTP range request) and takes the bbox
     * from the four ints at offset 44, after checking the 20-byte magic.
     */
    fun readBBox(url: String): BBox? = runCatching {
        // Asks only for the 60 header bytes; readFully throws if fewer arrive, and runCatching
        // turns that into null.
        val c = Http.open(url, timeoutMs = 15000, range = "bytes=0-59")
        try {
            val buf = ByteArray(60)
            DataInputStream(c.inputStream).use { it.readFully(buf) }
            val magic = String(buf, 0, 20, Charsets.US_ASCII)
            if (magic != "mapsforge binary OSM") return@runCatching null
            // Reads four big-endian ints from bytes 44 to 59 and divides each by one million
            // before passing them to BBox in file order.
            val b = ByteBuffer.wrap(buf, 44, 16)
            BBox(b.int / 1e6, b.int / 1e6, b.int / 1e6, b.int / 1e6)
        } finally {
            c.disconnect()
        }
    }.getOrNull()

    /** Fills in bboxes in parallel; entries whose lookup fails are kept unchanged. */
    fun withBBoxes(entries: List<CatalogEntry>): List<CatalogEntry> {
        if (entries.isEmpty()) return entries
        // Six workers fetch headers concurrently; shutdownNow in finally interrupts any task still
        // running after a timeout.
        val pool = Executors.newFixedThreadPool(6)
        try {
            val futures = entries.map { e ->
                pool.submit(Callable { if (e.isDir) e else e.copy(bbox = readBBox(e.url)) })
            }
            // Futures are awaited one after another, each for up to 30 seconds; a failed or
            // timed-out lookup yields null, and the entry at the same index is returned unchanged,
            // so output order and size match the input.
            return futures.map { f -> runCatching { f.get(30, TimeUnit.SECONDS) }.getOrNull() }
                .mapIndexedNotNull { i, r -> r ?: entries[i] }
        } finally {
            pool.shutdownNow()
        }
    }

    /**
     * Picks the `.map` files containing the center point, preferring name matches and
     * then the finer file (smaller bbox); falls back to name matches alone.
     */
    fun suggest(entries: List<CatalogEntry>, center: LatLon, regionNames: List<String>): List<CatalogEntry> {
        // Blank slugs are removed so empty region names cannot match anything.
        val slugs = regionNames.map(::slug).filter { it.isNotBlank() }.toSet()
        val files = entries.filter { !it.isDir }
        val containing = files.filter { it.bbox?.contains(center) == true }
        if (containing.isEmpty()) return files.filter { nameMatch(slugs, it) }
        // Name matches rank first, then the smallest bbox area, so a region file covering the
        // point ranks above a country file that covers it too; bbox is never null here because
        // containing only keeps entries with a bbox.
        return containing.sortedWith(compareBy({ !nameMatch(slugs, it) }, { it.bbox!!.area() }))
    }

    /**
     * Compares the slug of the last path segment with ".map" removed.
     */
    private fun nameMatch(slugs: Set<String>, e: CatalogEntry) =
        slug(e.name.removeSuffix(".map").substringAfterLast('/')) in slugs

    /**
     * Product of the latitude and longitude spans, used only to order candidates.
     */
    private fun BBox.area() = (north - south) * (east - west)
}
