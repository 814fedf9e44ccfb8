package `in`.lanbevel.app

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun open(link: String?): WebView {
        val i = Intent(Intent.ACTION_VIEW).setClassName("in.lanbevel.app", MainActivity::class.java.name)
        link?.let { i.data = Uri.parse(it) }
        val a = Robolectric.buildActivity(MainActivity::class.java, i).setup().get()
        return a.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as WebView
    }

    @Test fun opensHomeOrOurLink() {
        assertEquals("https://lanbevel.in/app", shadowOf(open(null)).lastLoadedUrl)
        assertEquals("https://m.lanbevel.in/t/1", shadowOf(open("https://m.lanbevel.in/t/1")).lastLoadedUrl)
        assertEquals("https://lanbevel.in/app", shadowOf(open("https://evil.example/x")).lastLoadedUrl)
    }
}
