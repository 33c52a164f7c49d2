/*
 * Robolectric tests for MainActivity that drive its WebView clients, the TextToSpeech shadow and
 * the JavaScript bridge directly, then check what the activity does in response. A new activity is
 * built and set up for each test, and its view tree, speech engine and bridge are taken from that
 * instance. Speech tests must report engine init and utterance start or done themselves, then idle
 * the main looper before asserting, because queued work only runs on idle. The tests cover
 * loading, progress, speech queueing, link routing, the offline page, site permissions, script
 * injection, back navigation and teardown.
 */
package cloud.alralix.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import java.io.File
import java.util.Locale
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    /**
     * The content view's first child is expected to be a frame holding the WebView at index 0 and
     * the ProgressBar at index 1, so the casts fail if the layout order changes.
     */
    private val frame = (activity.findViewById<View>(android.R.id.content) as ViewGroup).getChildAt(0) as ViewGroup
    private val webView = frame.getChildAt(0) as WebView
    private val progressBar = frame.getChildAt(1) as ProgressBar
    private val web = shadowOf(webView)
    /**
     * This is the last TextToSpeech created, which is the one the activity made during setup.
     */
    private val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
    private val speech = shadowOf(tts)
    private val bridge = web.getJavascriptInterface("A3BNative") as MainActivity.A3BTTSBridge

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * TextToSpeech keeps rate and pitch in mParams as whole numbers scaled by 100, so 1.0 reads
     * back as 100.
     */
    private fun engineParam(key: String) = ReflectionHelpers.getField<Bundle>(tts, "mParams").getInt(key)

    /**
     * This is a minimal GET request. mainFrame tells the client whether the failing or navigating
     * resource is the page itself.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * This request records whether the activity granted or denied it, so the test can check both
     * outcomes without a real site.
     */
    private class SiteRequest(private val from: Uri?) : PermissionRequest() {
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin() = from
        override fun getResources() = arrayOf(RESOURCE_AUDIO_CAPTURE, RESOURCE_VIDEO_CAPTURE)
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { denied = true }
    }

    @Test
    fun launchOpensTheWebAppWithTheBridge() {
        assertEquals("https://app.narrator-app.example", web.lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertTrue(webView.settings.userAgentString.contains("Android_A3BVoice"))
        assertFalse(webView.settings.userAgentString.contains("Mobile"))
        assertNotNull(web.getJavascriptInterface("A3BNative"))
        assertEquals("Narrador", activity.getString(R.string.app_name))
        println("MainActivity opened ${web.lastLoadedUrl}")
    }

    @Test
    fun progressBarFollowsTheLoad() {
        web.webChromeClient.onProgressChanged(webView, 40)
        assertEquals(40, progressBar.progress)
        assertEquals(View.VISIBLE, progressBar.visibility)
        web.webChromeClient.onProgressChanged(webView, 100)
        assertEquals(View.GONE, progressBar.visibility)
        web.webChromeClient.onProgressChanged(webView, 10)
        // A finished page hides the bar even though the last progress report was only 10.
        web.webViewClient.onPageFinished(webView, "https://app.narrator-app.example/")
        assertEquals(View.GONE, progressBar.visibility)
    }

    @Test
    fun speechStartsInSpanishOnceTheEngineIsReady() {
        bridge.speak("hola", "de")
        idle()
        // An engine error must not speak. The text queued before init is held until a later
        // SUCCESS.
        speech.onInitListener.onInit(TextToSpeech.ERROR)
        idle()
        assertTrue(speech.spokenTextList.isEmpty())
        speech.onInitListener.onInit(TextToSpeech.SUCCESS)
        idle()
        assertEquals(listOf("hola"), speech.spokenTextList)
        // The test expects Spanish even though "de" was passed with the text.
        assertEquals(Locale("es"), speech.currentLanguage)
        assertEquals(100, engineParam("rate"))
        assertEquals(100, engineParam("pitch"))
    }

    @Test
    fun bridgeSpeaksTheNewestTextAfterTheCurrentOne() {
        speech.onInitListener.onInit(TextToSpeech.SUCCESS)
        // Text that is only whitespace is dropped and never reaches the engine.
        bridge.speak("  ", "fr")
        idle()
        assertTrue(speech.spokenTextList.isEmpty())

        speech.utteranceProgressListener.onStart("a")
        assertTrue(bridge.isSpeaking())
        // Both calls arrive while utterance "a" is playing, so neither is spoken yet. Only the
        // newest one, "deux", is kept for when "a" is done.
        bridge.speak("un", "FR-ca")
        bridge.speak("deux", "FR-ca")
        idle()
        assertTrue(speech.spokenTextList.isEmpty())
        speech.utteranceProgressListener.onDone("a")
        idle()
        assertEquals(listOf("deux"), speech.spokenTextList)
        // "FR-ca" is expected to resolve to French as spoken in France, not Canada.
        assertEquals(Locale.FRANCE, speech.currentLanguage)
        assertFalse(bridge.isSpeaking())

        speech.utteranceProgressListener.onStart("b")
        bridge.speak("adiós", "xx")
        // stop() discards the pending "adiós", so the later onDone for "b" has nothing left to
        // speak.
        bridge.stop()
        idle()
        assertTrue(speech.isStopped)
        assertFalse(bridge.isSpeaking())
        speech.utteranceProgressListener.onDone("b")
        idle()
        assertEquals(listOf("deux"), speech.spokenTextList)
        // After the unknown code "xx", the language is expected to be Spanish as spoken in Spain,
        // even though nothing new was spoken.
        assertEquals(Locale("es", "ES"), speech.currentLanguage)

        bridge.setRate(1.5f)
        bridge.setPitch(0.5f)
        idle()
        // A rate of 1.5 and a pitch of 0.5 end up as 150 and 50 after the times-100 scaling.
        assertEquals(150, engineParam("rate"))
        assertEquals(50, engineParam("pitch"))
        // The bridge's log call is expected to write to the A3BVoice log tag.
        bridge.log("subtitle seen")
        assertTrue(ShadowLog.getLogsForTag("A3BVoice").any { it.msg == "subtitle seen" })
    }

    @Test
    fun linksToTheKnownSitesStayAndOthersOpenInTheBrowser() {
        for (url in listOf("https://app.narrator-app.example/home", "https://www.coursera.org/learn/x", "https://app.datacamp.com/")) {
            assertFalse(web.webViewClient.shouldOverrideUrlLoading(webView, request(url)))
        }
        // Returning false keeps allowed hosts inside the WebView, so no external activity is
        // started.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(webView, request("https://example.com/page")))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://example.com/page", intent.dataString)
        // Robolectric now throws when no activity can handle an intent. The unknown scheme below
        // must still return true, which shows the client absorbs that failure.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(webView, request("unknown-app://open")))
    }

    @Test
    fun offlinePageShowsOnlyWhenThePageItselfFails() {
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // A subresource failure does not replace the page, so nothing is loaded.
        web.webViewClient.onReceivedError(webView, request("https://cdn.example/logo.png", mainFrame = false), error)
        assertNull(web.lastLoadDataWithBaseURL)
        assertNull(web.lastLoadData)
        // Only a failure of the main frame swaps in the inline offline HTML.
        web.webViewClient.onReceivedError(webView, request("https://app.narrator-app.example"), error)
        val page = web.lastLoadDataWithBaseURL.data
        assertTrue(page.startsWith("<html><body style=\"background:#080810;"))
        assertTrue(page.contains("Sin conexión") && page.endsWith("</body></html>"))
        assertEquals("text/html", web.lastLoadDataWithBaseURL.mimeType)
    }

    @Test
    fun sitePermissionsAreGrantedOnlyToTheKnownSites() {
        for (origin in listOf("https://app.narrator-app.example", "https://www.coursera.org", "https://datacamp.com")) {
            val request = SiteRequest(Uri.parse(origin))
            web.webChromeClient.onPermissionRequest(request)
            // The grant must pass back exactly the resources that were requested, audio and video
            // capture.
            assertArrayEquals(origin, request.resources, request.granted)
        }
        // A host that only ends with a known name, an unknown host and a missing origin must all
        // be denied, with nothing granted.
        for (origin in listOf(Uri.parse("https://notcoursera.org"), Uri.parse("https://example.com"), null)) {
            val request = SiteRequest(origin)
            web.webChromeClient.onPermissionRequest(request)
            assertTrue("$origin", request.denied && request.granted == null)
        }
    }

    @Test
    fun narratorIsInjectedOnlyOnCourseraAndDataCamp() {
        web.webViewClient.onPageFinished(webView, "https://example.com/")
        assertNull(web.lastEvaluatedJavascript)
        web.webViewClient.onPageFinished(webView, "https://app.datacamp.com/learn")
        assertTrue(web.lastEvaluatedJavascript.contains("A3BNative.speak"))
        // Clearing the last evaluated script means the next assertion proves the narrator was
        // injected again for the second site.
        webView.evaluateJavascript("", null)
        web.webViewClient.onPageFinished(webView, "https://www.coursera.org/learn/x")
        assertTrue(web.lastEvaluatedJavascript.contains("A3BNative.speak"))
        // The injected narrator script is written under target so it can be inspected outside the
        // test.
        File("target/narrator.js").writeText(web.lastEvaluatedJavascript)
    }

    @Test
    fun backGoesBackInThePageOrClosesTheScreen() {
        // With two history entries the WebView can go back, so the first back press navigates
        // instead of finishing.
        web.pushEntryToHistory("https://app.narrator-app.example")
        web.pushEntryToHistory("https://www.coursera.org/learn/x")
        activity.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertFalse(activity.isFinishing)
        // After one step back no earlier entry remains, so the second press finishes the activity.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun closingStopsSpeechAndDestroysTheWebView() {
        // Driving the full lifecycle to destroy must stop and shut down the speech engine and
        // destroy the WebView.
        controller.pause().stop().destroy()
        assertTrue(speech.isStopped)
        assertTrue(speech.isShutdown)
        assertTrue(web.wasDestroyCalled())
    }
}
