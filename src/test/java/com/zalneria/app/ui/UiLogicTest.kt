package com.zalneria.app.ui

import android.app.DownloadManager
import com.zalneria.app.data.ActivityType
import com.zalneria.app.data.Geo
import com.zalneria.app.data.LatLon
import com.zalneria.app.data.Track
import com.zalneria.app.data.TrackPoint
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The track read-back, the map-download status lines and the formatters. */
class UiLogicTest {
    init { Locale.setDefault(Locale.US) }

    private fun pt(t: Long, lat: Double, alt: Double, seg: Int = 0, speed: Float = 2f) = TrackPoint(t, lat, 8.0, alt, speed, seg)

    @Test
    fun trackDataClockDistanceClimbAndPosition() {
        val pts = listOf(
            pt(0, 47.0, 100.0), pt(4000, 47.001, 104.0), pt(60_000, 47.002, 101.0, speed = 5f),
            pt(61_000, 47.003, 0.0, seg = 1), pt(63_000, 47.004, 110.0, seg = 1),
        )
        val d = TrackData(Track(1, ActivityType.WALKING, 0, 63_000, 0.0, 0, null), pts)
        assertEquals(listOf(0L, 4000L, 5000L, 6000L, 8000L), d.clock.toList())
        val step = Geo.distance(LatLon(47.0, 8.0), LatLon(47.001, 8.0))
        assertEquals(3 * step, d.cumDist.last(), 0.5)
        assertEquals(18.0, d.maxSpeedKmh, 1e-6)
        assertEquals(4.0 + 6.0, d.elevationGain, 1e-9)
        assertEquals(1, d.indexAt(4999))
        assertEquals(47.0015, d.positionAt(4500).lat, 1e-9)
        assertEquals(LatLon(47.004, 8.0), d.positionAt(99_000))
    }

    @Test
    fun mapDownloadStatusTexts() {
        assertEquals("Paused – waiting for Wi-Fi (file too big for mobile data)",
            MapDownloadInfo(DownloadManager.STATUS_PAUSED, DownloadManager.PAUSED_QUEUED_FOR_WIFI).statusText)
        assertEquals("Failed – not enough storage space",
            MapDownloadInfo(DownloadManager.STATUS_FAILED, DownloadManager.ERROR_INSUFFICIENT_SPACE).statusText)
        assertEquals("Failed – server error (HTTP 404)", MapDownloadInfo(DownloadManager.STATUS_FAILED, 404).statusText)
        assertEquals("Cancelled", MapDownloadInfo(MapDownloadInfo.STATUS_CANCELLED).statusText)
        val running = MapDownloadInfo(DownloadManager.STATUS_RUNNING, 0, 250, 1000, 50.0)
        assertEquals(25, running.percent)
        assertEquals(15L, running.etaSec)
        assertNull(MapDownloadInfo(DownloadManager.STATUS_RUNNING, 0, 250).percent)
    }

    @Test
    fun formatAndBytes() {
        assertEquals("999 m", Format.distance(999.9))
        assertEquals("1.50 km", Format.distance(1500.0))
        assertEquals("1:02:05", Format.duration(3_725_000))
        assertEquals("4:05", Format.duration(245_000))
        assertEquals("1h 5m", Format.hoursMinutes(3_959_999))
        assertEquals("10.0 km/h", Format.speedKmh(5000.0, 1_800_000))
        assertEquals("\u2013", Format.speedKmh(5000.0, 0))
        assertEquals("5:42 /km", Format.pace(5000.0, 1_710_000))
        assertEquals("\u2013", Format.pace(9.0, 1000))
        assertEquals("150 MB", Bytes.mbTotal(157_286_400))
        assertEquals("12.5 MB", Bytes.mbTotal(13_107_200))
        assertEquals("850 KB/s", Bytes.speed(870_400.0))
        assertEquals("2.0 MB/s", Bytes.speed(2_097_152.0))
        assertEquals("~2 min left", Bytes.eta(90))
        assertEquals("~2 h 15 min left", Bytes.eta(8100))
    }
}
