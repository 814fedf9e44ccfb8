/*
 * Checks which URL MainActivity loads from a launch link, how its WebViewClient keeps in-app links
 * and sends others to outside apps, and that the WebView history survives a restart and is walked
 * by back. launch builds an explicit ACTION_VIEW intent with an optional link. web takes the
 * WebView as the content view's first child.
 */
package `in`.lanbevel.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The web app opens, keeps its history and sends foreign links out. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun launch(link: String?): ActivityController<MainActivity> {
        val i = Intent(Intent.ACTION_VIEW).setClassName("in.lanbevel.app", MainActivity::class.java.name)
        // With a null link the intent has no data and the activity opens its home page.
        link?.let { i.data = Uri.parse(it) }
        return Robolectric.buildActivity(MainActivity::class.java, i).setup()
    }

    private val ActivityController<MainActivity>.web: WebView
        get() = get().findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as WebView

    @Test fun opensHomeOrOurLinkAndSendsOtherHostsOut() {
        assertEquals("https://lanbevel.in/app", shadowOf(launch(null).web).lastLoadedUrl)
        // An https link on a subdomain loads unchanged.
        assertEquals("https://m.lanbevel.in/t/1", shadowOf(launch("https://m.lanbevel.in/t/1").web).lastLoadedUrl)
        // Another host and the http scheme both fall back to the home page.
        assertEquals("https://lanbevel.in/app", shadowOf(launch("https://evil.example/x").web).lastLoadedUrl)
        assertEquals("https://lanbevel.in/app", shadowOf(launch("http://lanbevel.in/x").web).lastLoadedUrl)

        val c = launch(null)
        // Only getUrl matters to the client's decision. The other members just fill out the
        // interface.
        fun req(u: String) = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(u)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val client = shadowOf(c.web).webViewClient
        // false leaves the link to the WebView. true means the app handled it by starting an
        // activity, checked next.
        assertEquals(false, client.shouldOverrideUrlLoading(c.web, req("https://a.lanbevel.in/x")))
        assertEquals(true, client.shouldOverrideUrlLoading(c.web, req("https://maps.example/x")))
        val out = shadowOf(c.get()).nextStartedActivity
        assertEquals("https://maps.example/x", out.dataString)
        // The outside link leaves as a browsable intent carrying the same URL.
        assertTrue(out.hasCategory(Intent.CATEGORY_BROWSABLE))

        // a foreign link to the running app leaves the page in place
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://evil.example/y")))
        // The new intent's foreign link loads nothing, so the last URL is still home.
        assertEquals("https://lanbevel.in/app", shadowOf(c.web).lastLoadedUrl)
    }

    @Test fun historySurvivesRestartAndBackWalksIt() {
        val c = launch(null)
        // the page commits each load to the WebView's history
        shadowOf(c.web).pushEntryToHistory("https://lanbevel.in/app")
        c.web.loadUrl("https://lanbevel.in/app/trips")
        shadowOf(c.web).pushEntryToHistory("https://lanbevel.in/app/trips")
        val state = Bundle()
        // Only the saved Bundle survives the full teardown, so the restored history comes from it.
        c.saveInstanceState(state).pause().stop().destroy()
        val again = Robolectric.buildActivity(MainActivity::class.java).setup(state)
        assertEquals("https://lanbevel.in/app/trips", again.web.url)
        // The first back steps back through the history and the activity stays open. With no
        // history left, the second back finishes it.
        again.get().onBackPressed()
        assertEquals("https://lanbevel.in/app", again.web.url)
        assertTrue(!again.get().isFinishing)
        again.get().onBackPressed()
        assertTrue(again.get().isFinishing)
    }
}
