/*
 * Serves a fake catalog API from a JDK HttpServer on a free local port and points ApiClient at it
 * before each test. After each test the previous base URL is restored. The test checks how
 * getStream filters, orders and labels the play-info streams when only the mobile play-info
 * endpoint answers.
 */
package com.cylevex.app.data

import android.app.Application
import com.cylevex.app.data.remote.ApiClient
import com.cylevex.app.data.repository.MovieRepository
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The stream-order rule that the watch job rests on, through getStream against a catalog API
 * served here (the web play hosts are not served, so the mobile play-info answers). A plain
 * Application keeps ClickSubApp from pushing the stored base URL over the one set here.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MovieRepositoryStreamTest {
    private lateinit var server: HttpServer
    /**
     * Saved so that stopCatalog can put back whatever base URL the other tests expect.
     */
    private var previousBaseUrl = ""

    @Before
    fun startCatalog() {
        // Port 0 lets the system choose a free port, which is then read back from server.address.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Each context answers every request on its path with a fixed JSON body and status 200.
        fun serve(path: String, body: String) = server.createContext(path) { ex ->
            val bytes = body.toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            // The length sent is the byte count of the body, not its character count.
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        // subjectType 1 marks the subject as a movie, so no season or episode is involved in the
        // lookup.
        serve("/wefeed-mobile-bff/subject-api/get", """{"data":{"subjectType":1,"title":"Order"}}""")
        // Only ids 1, 2 and 6 appear in the expected result below, so the other three entries must
        // be dropped.
        serve(
            "/wefeed-mobile-bff/subject-api/play-info/v2",
            """
            {"data":{"streams":[
              {"id":"1","url":"https://cdn.test/a_h265.mp4","resolutions":"1080"},
              {"id":"2","url":"https://cdn.test/b/index.m3u8","resolutions":"720"},
              {"id":"3","url":"https://cdn.test/notice.mp4"},
              {"id":"4","url":"https://macdn.aoneroom.com/other/clip.mp4"},
              {"id":"5","url":"https://cdn.test/1c7de0bd3393702d9191801f15f88f8d.mp4"},
              {"id":"6","url":"https://cdn.test/c.mp4","resolutions":"480"}
            ]}}
            """
        )
        server.start()
        previousBaseUrl = ApiClient.baseUrl
        // The URL ends in a slash so the API paths above can be appended to it.
        ApiClient.setBaseUrl("http://127.0.0.1:${server.address.port}/")
    }

    @After
    fun stopCatalog() {
        // The old URL is restored before the server stops.
        ApiClient.setBaseUrl(previousBaseUrl)
        server.stop(0)
    }

    @Test
    fun getStream_putsMp4BeforeHlsAndH265LastAndDropsTrapClips() = runBlocking {
        // The contexts match by path alone, so this made-up id receives the bodies served above.
        val res = MovieRepository().getStream("order-rule-subject", 0, 0).getOrThrow()
        // The order is not by resolution. The plain mp4 (480) comes first, the HLS playlist (720)
        // next, and the h265 file (1080) last.
        assertEquals(
            listOf("https://cdn.test/c.mp4", "https://cdn.test/b/index.m3u8", "https://cdn.test/a_h265.mp4"),
            res.streams.map { it.url }
        )
        // Each quality is the entry's resolutions value with "p" appended.
        assertEquals(listOf("480p", "720p", "1080p"), res.streams.map { it.quality })
        // The format follows the URL. The .m3u8 entry is hls, and the h265 file still counts as
        // mp4.
        assertEquals(listOf("mp4", "hls", "mp4"), res.streams.map { it.format })
    }
}
