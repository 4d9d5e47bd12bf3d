/*
 * Checks the results screens and TestResultRepository under Robolectric: the local and cloud
 * lists, the detail screen, the upload flow with its error exits, sync, deletion and clearing, and
 * the notifications screen. Fragments are hosted in a bare FragmentActivity by show, and rows
 * reads each list's BAC texts after forcing a layout. Tests that touch the web service open a
 * signed-in AppSession and keep it in session so tearDown can stop it; the local-only tests leave
 * it null. Uploads are driven straight through the repository's flow and collected with toList, so
 * the emitted UploadStates can be compared in order.
 */
package io.renrador.bacmeter

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import io.renrador.bacmeter.data.model.BacTestResult
import io.renrador.bacmeter.data.model.UnsyncedUploadState
import io.renrador.bacmeter.data.model.UploadState
import io.renrador.bacmeter.data.repository.TestResultRepository
import io.renrador.bacmeter.ui.notifications.NotificationsFragment
import io.renrador.bacmeter.ui.results.CloudResultsFragment
import io.renrador.bacmeter.ui.results.LocalResultsFragment
import io.renrador.bacmeter.ui.results.ResultDetailActivity
import java.io.File
import java.util.Date
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ResultsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val repository = TestResultRepository(app)
    private var session: AppSession? = null

    @After
    fun tearDown() {
        session?.close()
    }

    /**
     * Writes two bytes under filesDir and returns the path; the size 2 asserted on the service
     * after an upload comes from here.
     */
    private fun video(name: String) = File(app.filesDir, name).apply { writeBytes(byteArrayOf(7, 7)) }.path

    private fun <F : Fragment> show(fragment: F): Pair<androidx.fragment.app.FragmentActivity, F> {
        val host = Robolectric.buildActivity(androidx.fragment.app.FragmentActivity::class.java).setup().get()
        // commitNow attaches the fragment synchronously, so its view exists when this returns;
        // data it loads afterwards still needs a wait.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return host to fragment
    }

    private fun rows(view: View, id: Int): List<String> {
        val list = view.findViewById<RecyclerView>(id)
        // RecyclerView creates its row views only during layout, so the list is measured and laid
        // out by hand. The 4000-pixel height leaves room for every row these tests create, and the
        // texts come back in display order.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 4000)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.text_bac_value).text.toString() }
    }

    @Test
    fun localTabListsNewestFirstOrEmptyState() {
        // This fragment is shown before anything is saved, so it must show the empty-state text.
        val (_, empty) = show(LocalResultsFragment())
        Waits.idle(100)
        assertEquals(View.VISIBLE, empty.requireView().findViewById<View>(R.id.text_no_results).visibility)

        runBlocking {
            // The 0.12 result has the later timestamp and is expected first in the list.
            repository.saveTestResult(BacTestResult(bacValue = 0.01f, timestamp = Date(1000)))
            repository.saveTestResult(BacTestResult(bacValue = 0.12f, timestamp = Date(2000)))
        }
        val (_, fragment) = show(LocalResultsFragment())
        // The second fragment is a new instance, so it loads both saved results from the start;
        // rows are read only once its list has an adapter.
        Waits.until("rows") { fragment.requireView().findViewById<RecyclerView>(R.id.recycler_local_results).adapter != null }
        assertEquals(listOf("0.12", "0.01"), rows(fragment.requireView(), R.id.recycler_local_results))
    }

    @Test
    fun cloudTabListsServiceResultsRefreshesAndShowsErrorsAsEmpty() {
        session = AppSession.signedIn()
        // Uploading through the repository puts the result on the session's web service before the
        // cloud tab is opened.
        runBlocking { repository.uploadTestResult(BacTestResult(bacValue = 0.03f, videoPath = video("a.mp4"))).toList() }
        val (_, fragment) = show(CloudResultsFragment())
        Waits.until("cloud rows") { fragment.requireView().findViewById<RecyclerView>(R.id.recycler_cloud_results).adapter != null }
        assertEquals(listOf("0.03"), rows(fragment.requireView(), R.id.recycler_cloud_results))

        runBlocking { repository.uploadTestResult(BacTestResult(bacValue = 0.07f, videoPath = video("b.mp4"))).toList() }
        val refresh = fragment.requireView().findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.swipe_refresh_layout)
        refresh.isRefreshing = true
        // Setting isRefreshing does not call the refresh listener, so the private mListener is
        // read by reflection and invoked as a swipe would. The list must then show both uploads,
        // newest first.
        val listener = androidx.swiperefreshlayout.widget.SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(refresh) as androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener
        listener.onRefresh()
        Waits.until("refreshed") { !refresh.isRefreshing }
        assertEquals(listOf("0.07", "0.03"), rows(fragment.requireView(), R.id.recycler_cloud_results))

        // With the service stopped, a newly shown cloud tab gets a failed request and is expected
        // to show the empty-state text.
        session!!.stub.stop()
        val (_, failing) = show(CloudResultsFragment())
        Waits.until("empty state") { failing.requireView().findViewById<View>(R.id.text_no_results).visibility == View.VISIBLE }
    }

    @Test
    fun detailShowsLocalAndCloudResultsAndClosesWithoutId() {
        session = AppSession.signedIn()
        val path = video("detail.mp4")
        val local = BacTestResult(bacValue = 0.1f, videoPath = path, deviceSerialNumber = "SN-1")
        runBlocking { repository.saveTestResult(local) }

        // The detail screen is opened through the result_id and is_cloud_result extras, here with
        // the id of the locally saved result.
        val intent = Intent(app, ResultDetailActivity::class.java).putExtra("result_id", local.id).putExtra("is_cloud_result", false)
        val detail = Robolectric.buildActivity(ResultDetailActivity::class.java, intent).setup().get()
        Waits.until("local detail") { detail.findViewById<TextView>(R.id.text_id).text.toString() == local.id }
        // BAC is shown with two decimals, so 0.1f reads 0.10.
        assertEquals("0.10", detail.findViewById<TextView>(R.id.text_bac_value).text.toString())
        assertEquals("SN-1", detail.findViewById<TextView>(R.id.text_serial).text.toString())
        val play = detail.findViewById<View>(R.id.btn_play)
        assertEquals(View.VISIBLE, play.visibility)
        // A local result with a video offers play, and clicking it shows the video view.
        play.performClick()
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.video_view).visibility)

        // The same file is uploaded as a second result. The Completed state carries the service's
        // id, and the cloud detail is opened with that id.
        val saved = runBlocking { repository.uploadTestResult(BacTestResult(bacValue = 0.02f, videoPath = path, deviceSerialNumber = "SN-2")).toList() }
        val cloudId = (saved.last() as UploadState.Completed).result.id.toString()
        val cloud = Robolectric.buildActivity(ResultDetailActivity::class.java,
            Intent(app, ResultDetailActivity::class.java).putExtra("result_id", cloudId).putExtra("is_cloud_result", true)).setup().get()
        Waits.until("cloud detail") { cloud.findViewById<TextView>(R.id.text_id).text.toString() == cloudId }
        assertEquals("SN-2", cloud.findViewById<TextView>(R.id.text_serial).text.toString())
        // A cloud result gets no play button.
        assertEquals(View.GONE, cloud.findViewById<View>(R.id.btn_play).visibility)

        // Started with no extras: the activity finishes itself during setup and shows the error
        // toast.
        val none = Robolectric.buildActivity(ResultDetailActivity::class.java).setup().get()
        assertTrue(none.isFinishing)
        assertEquals("Error: No result ID provided", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun uploadRunsItsThreeStepsAndStopsAtEachError() {
        session = AppSession.signedIn()
        val result = BacTestResult(bacValue = 0.04f, videoPath = video("up.mp4"), deviceSerialNumber = "SN-9")
        runBlocking { repository.saveTestResult(result) }
        // Collecting the whole flow gives the states in order. The last one, Completed, carries
        // the saved result and is checked separately.
        val states = runBlocking { repository.uploadTestResult(result).toList() }
        assertEquals(
            listOf(UploadState.Preparing, UploadState.RequestingSignedUrl, UploadState.UploadingVideo(0), UploadState.UploadingVideo(100), UploadState.SavingResult),
            states.dropLast(1)
        )
        val saved = (states.last() as UploadState.Completed).result
        assertEquals("SN-9", saved.serialNumber)
        // The service holds the two bytes written by video under the path it returned.
        assertEquals(2, session!!.stub.upload(saved.videoPath!!).size)
        assertTrue(runBlocking { repository.getTestResultById(result.id) }!!.isUploaded)

        // Runs a whole upload and casts its last state to Error, so a flow that ends any other way
        // fails with a ClassCastException.
        fun lastError(r: BacTestResult) = (runBlocking { repository.uploadTestResult(r).toList() }.last() as UploadState.Error).message
        // Each check stops at a different point: no video path, a path with no file, and an
        // extension in capitals, which is rejected.
        assertEquals("No video file to upload", lastError(BacTestResult(bacValue = 0f)))
        assertTrue(lastError(BacTestResult(bacValue = 0f, videoPath = "/missing.mp4")).startsWith("Video file does not exist"))
        assertTrue(lastError(BacTestResult(bacValue = 0f, videoPath = video("clip.MP4"))).startsWith("Unsupported file extension"))
        // A token the service does not know makes the signed-URL request fail. Stopping the
        // service then turns the same call into a network error.
        io.renrador.bacmeter.data.storage.TokenManager(app).saveAuthToken("revoked")
        assertTrue(lastError(result).startsWith("Failed to get signed URL"))
        session!!.stub.stop()
        assertTrue(lastError(result).startsWith("Network error requesting signed URL"))

        // a save that the service answers with success=false leaves the result to a later sync
        val refused = BacTestResult(bacValue = 0.08f, videoPath = video("refused.mp4"))
        runBlocking { repository.saveTestResult(refused) }
        val refusing = refusingService()
        try {
            // pointAt resets the client singleton to the refusing server's port, and a fresh
            // repository is built after the switch.
            AppSession.pointAt("http://127.0.0.1:${refusing.address.port}/")
            val states = runBlocking { TestResultRepository(app).uploadTestResult(refused).toList() }
            // The message of the refused save comes through as the Error, and the local result
            // stays not uploaded.
            assertEquals(UploadState.Error("Result refused"), states.last())
            assertFalse(runBlocking { repository.getTestResultById(refused.id) }!!.isUploaded)
        } finally {
            // stop(0) shuts the server down without waiting for open exchanges.
            refusing.stop(0)
        }
    }

    /** A service that takes the video, then answers the save with HTTP 200 and success=false. */
    private fun refusingService() = com.sun.net.httpserver.HttpServer.create(java.net.InetSocketAddress("127.0.0.1", 0), 0).apply {
        // One context on / handles every path. The port 0 given at creation let the system pick a
        // free port, which is read back from address.
        createContext("/") { exchange ->
            exchange.requestBody.readAllBytes()
            // The signed URL points back at this same server, so the video PUT lands here too and
            // gets the empty answer of the else branch.
            val upload = "http://127.0.0.1:${address.port}/uploads/v.mp4"
            val body = when (exchange.requestURI.path) {
                "/api/test-results/upload-url" -> """{"success":true,"data":{"upload_url":"$upload","method":"PUT","expires_at":"","file_path":"v.mp4","video_path":"v.mp4","headers":{}}}"""
                "/api/test-results" -> """{"success":false,"message":"Result refused"}"""
                else -> ""
            }.toByteArray()
            // A length of -1 tells HttpServer there is no body, which is how the PUT is answered;
            // otherwise the exact byte count is sent.
            exchange.sendResponseHeaders(200, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

    @Test
    fun syncDeleteAndClearWithoutAScreen() {
        session = AppSession.signedIn()
        val withVideo = BacTestResult(bacValue = 0.05f, videoPath = video("s.mp4"))
        val withoutVideo = BacTestResult(bacValue = 0.06f)
        runBlocking {
            repository.saveTestResult(withVideo)
            repository.saveTestResult(withoutVideo)
            repository.saveTestResult(BacTestResult(bacValue = 0.07f, isUploaded = true))
        }
        // Of the three stored results, one is already uploaded, so sync starts with two and ends
        // with SyncComplete(1, 1): one of the two has a video and the other has none.
        val states = runBlocking { repository.syncUnsyncedResults().toList() }
        assertEquals(UnsyncedUploadState.StartSync(2), states.first())
        assertEquals(UnsyncedUploadState.SyncComplete(1, 1), states.last())
        // With the result without a video deleted, nothing is left to sync, so the first sync
        // marked the one with a video as uploaded.
        assertEquals(listOf(UnsyncedUploadState.NoResultsToSync), runBlocking {
            repository.deleteTestResult(withoutVideo.id)
            repository.syncUnsyncedResults().toList()
        })

        // Deleting an unknown id reports false. Deleting a known one reports true and leaves only
        // the result saved as already uploaded.
        assertFalse(runBlocking { repository.deleteTestResult("unknown") })
        assertTrue(runBlocking { repository.deleteTestResult(withVideo.id) })
        assertEquals(1, runBlocking { repository.getTestResults() }.size)
        runBlocking { repository.clearAllTestResults() }
        assertTrue(runBlocking { repository.getTestResults() }.isEmpty())
    }

    @Test
    fun notificationsScreenShowsItsText() {
        val (_, fragment) = show(NotificationsFragment())
        Waits.idle(10)
        assertEquals("This is notifications Fragment", fragment.requireView().findViewById<TextView>(R.id.text_notifications).text.toString())
    }
}
