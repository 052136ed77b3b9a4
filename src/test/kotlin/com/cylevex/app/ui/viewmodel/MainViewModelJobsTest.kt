/*
 * Runs MainViewModel against the local stub servers under Robolectric and checks the work it
 * starts on its own when created: restoring a saved session, dropping a token the server rejects,
 * applying the server config, showing and remembering a dismissed popup, reporting presence and
 * downloading an update. Before each test, the preferences point at the freshly started stub base
 * URL with no saved auth. View models are built through per-test ViewModelStores so the After step
 * can clear them. State is then polled with waitUntil, which pumps the main looper, since the view
 * model's coroutines only move on when that looper is idled.
 */
package com.cylevex.app.ui.viewmodel

import android.content.Intent
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.cylevex.app.ClickSubApp
import com.cylevex.app.data.remote.ClickSubShopClient
import com.cylevex.app.util.AppUpdateState
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.ShopStandIn
import stubs.StubFiles
import stubs.StubServers

/** MainViewModel's own jobs against the stubs: session restore and revocation, config, popups, presence, self-update. */
@RunWith(RobolectricTestRunner::class)
class MainViewModelJobsTest {
    /**
     * These are getters rather than stored values, so the application and its preferences are
     * looked up again at each use.
     */
    private val app get() = ApplicationProvider.getApplicationContext<ClickSubApp>()
    private val prefs get() = app.preferences
    /**
     * Every store made by newViewModel, kept so clearViewModels can clear it after the test.
     */
    private val stores = mutableListOf<ViewModelStore>()

    @Before
    fun startStubs() {
        // The stubs start and the app is pointed at them before any view model exists, with saved
        // auth cleared, so each test starts signed out unless it saves a session itself.
        val base = StubServers.start()
        runBlocking { prefs.setBaseUrl(base); prefs.clearClickSubAuth() }
    }

    /**
     * Clearing a ViewModelStore calls onCleared on its view models, which cancels their
     * viewModelScope work before the next test.
     */
    @After
    fun clearViewModels() = stores.forEach { it.clear() }

    private fun newViewModel(): MainViewModel {
        // Building through ViewModelProvider with the AndroidViewModelFactory passes the
        // application, as the app would, and the store is recorded for cleanup.
        val store = ViewModelStore().also { stores += it }
        return ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory.getInstance(app))[MainViewModel::class.java]
    }

    /** Runs the main looper (the view model's dispatcher) until [done], advancing its clock by [step] each pass. */
    private fun waitUntil(step: Duration = Duration.ZERO, done: () -> Boolean) {
        // A wall-clock limit of 30 s, so a condition that never holds fails with "timed out"
        // instead of hanging the run.
        val deadline = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            // With the default step of zero, idleFor only runs tasks already due; a positive step
            // moves the looper's fake clock on so delayed work fires. The sleep gives the stub
            // servers' real threads time to answer between passes.
            shadowOf(Looper.getMainLooper()).idleFor(step)
            Thread.sleep(50)
        }
    }

    /**
     * The config sync is taken as done once updateUrl is non-blank; tests wait for this before
     * acting, so the start-up sync has already run.
     */
    private fun MainViewModel.awaitConfig() = waitUntil { accountState.value.config.updateUrl.isNotBlank() }

    /**
     * Creates an account on the stub shop server with a client of its own, outside any view model,
     * and returns its token and user.
     */
    private fun register(email: String) =
        runBlocking { ClickSubShopClient().register("Member", "", email, "secret") }

    @Test
    fun storedSessionIsRestoredAndServerConfigApplied() {
        val auth = register("restore@test.example")
        // The session is saved before the view model exists, so only its start-up restore can put
        // it into state.
        runBlocking { prefs.saveClickSubSession(token = auth.token, user = auth.user) }
        val vm = newViewModel()
        vm.awaitConfig()
        val state = vm.accountState.value
        assertEquals(auth.token, state.authToken)
        assertEquals("restore@test.example", state.user?.email)
        assertNull(state.statusMessage)
        // Both config values come from the stub server's response, which shows the sync was
        // applied.
        assertEquals("https://service.example/files/clicksub-2.1.0.apk", state.config.updateUrl)
        assertEquals(3, state.config.latestVersionCode)
    }

    @Test
    fun storedTokenTheServerNoLongerKnowsIsCleared() {
        val auth = register("revoked@test.example")
        // A token the stub never issued, paired with a real user, so the server rejects the
        // restored session.
        runBlocking { prefs.saveClickSubSession(token = "revoked-token", user = auth.user) }
        val vm = newViewModel()
        // statusMessage is the signal to wait on: it stays null on a good restore, as the test
        // above checks.
        waitUntil { vm.accountState.value.statusMessage != null }
        val state = vm.accountState.value
        assertTrue(state.statusMessage!!.startsWith("Session expired"))
        assertNull(state.user)
        assertEquals("", state.authToken)
        // Not only the in-memory state but also the stored token and user are cleared.
        assertEquals("", runBlocking { prefs.clickSubTokenFlow.first() })
        assertNull(runBlocking { prefs.clickSubUserFlow.first() })
    }

    @Test
    fun serverPopupShowsAndStaysDismissed() {
        val vm = newViewModel()
        // The wait also covers the time the view model takes to fetch the stub's popup with id
        // "welcome".
        waitUntil { vm.activePopup.value != null }
        val popup = vm.activePopup.value!!
        assertEquals("welcome", popup.id)
        vm.dismissPopup(popup)
        // The wait needs both the popup hidden and the dismissal written, so the next view model
        // reads the stored id.
        waitUntil { vm.activePopup.value == null && runBlocking { prefs.dismissedPopupsFlow.first() }.isNotEmpty() }

        // A later start checks the popups again (after its config sync) and keeps it hidden.
        val again = newViewModel()
        again.awaitConfig()
        // No event signals "no popup", so 40 passes of idling and 50 ms sleeps give the popup
        // check time to run before asserting it stayed hidden.
        repeat(40) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        assertNull(again.activePopup.value)
    }

    @Test
    fun presenceReportsTheCurrentScreen() {
        val vm = newViewModel()
        vm.awaitConfig()
        vm.updatePresenceScreen("live_tv")
        waitUntil(Duration.ofSeconds(5)) { "live_tv" in ShopStandIn.presenceScreens }
    }

    @Test
    fun selfUpdateDownloadsTheApkAndStartsTheInstaller() {
        val vm = newViewModel()
        vm.awaitConfig()
        // Lets the package manager report that installs may be requested, so the update goes on to
        // the installer.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        vm.startInAppUpdate(app)
        // The wait accepts either end state, so a failed download stops it too; the cast below
        // then fails if the state is Error.
        waitUntil { vm.updateState.value.let { it is AppUpdateState.ReadyToInstall || it is AppUpdateState.Error } }
        val ready = vm.updateState.value as AppUpdateState.ReadyToInstall
        // The saved file must hold exactly the stub APK's byte count.
        assertEquals(StubFiles.apk.size.toLong(), ready.file.length())
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The installer gets a content URI under the app's FileProvider authority, with read
        // permission granted on it.
        assertEquals("com.cylevex.app.fileprovider", intent.data?.authority)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }
}
