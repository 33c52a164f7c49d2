/*
 * Hosts a web app in a full-screen WebView and gives its pages a native text-to-speech bridge.
 * Pages call the bridge methods, which are moved onto the main thread, pick a voice language and
 * feed a one-item queue. An utterance listener drains that queue as each utterance ends. On the
 * two course hosts named in the code, a script is injected after each page load. It watches
 * subtitles, translates them, shows them in an overlay and reads them aloud through the same
 * bridge. TTS setup is asynchronous, so speech requests made before it finishes wait in the queue
 * until onInit drains it.
 */
package cloud.alralix.app

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The Activity owns the WebView, the progress bar and the TextToSpeech engine, and it is also the
 * engine's init listener, so onInit runs on this instance.
 */
class MainActivity : Activity(), TextToSpeech.OnInitListener {

    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar

    // ── TTS nativo ────────────────────────────────────────────
    private var tts: TextToSpeech? = null
    /**
     * Stays false until onInit reports success, and processQueue speaks nothing while it is false,
     * so a failed engine init means the bridge never speaks.
     */
    private val ttsReady = AtomicBoolean(false)
    /**
     * Only touched inside main-thread code: posted bridge calls, posted listener callbacks and
     * onInit. Because speak clears it before adding, it holds at most one pending text.
     */
    private val ttsQueue = mutableListOf<String>()
    /**
     * Set by the utterance listener and read directly by isSpeaking on the JavaScript bridge
     * thread, which is why it is atomic rather than a plain Boolean.
     */
    private val ttsSpeaking = AtomicBoolean(false)
    private val mainHandler = Handler(Looper.getMainLooper())

    companion object {
        // Replaces the page only when a main-frame load fails. Its dark background matches the
        // frame colour, so the switch does not flash.
        private const val ERROR_PAGE = """<html><body style="background:#080810;color:#fff;font-family:system-ui;display:flex;align-items:center;justify-content:center;height:100vh;flex-direction:column">
<div style="font-size:48px">📡</div>
<h2 style="color:#6366f1">Sin conexión</h2>
<p style="color:rgba(255,255,255,0.4)">Verifica tu conexión a internet</p>
</body></html>"""
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Layout: WebView + barra de progreso
        val frame = FrameLayout(this).apply {
            // Same colour as the error page and the injected overlay background, so the screen
            // stays dark before the first page paints.
            setBackgroundColor(0xFF080810.toInt())
        }

        // A horizontal determinate bar with max 100 matches the 0 to 100 range that
        // onProgressChanged reports.
        progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            isIndeterminate = false
            max = 100
            // The height of 6 is in raw pixels, because LayoutParams does not convert dp.
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                6
            )
            progressTintList = ColorStateList.valueOf(0xFF6366F1.toInt())
        }

        webView = WebView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        }

        frame.addView(webView)
        // Added after the WebView so that it draws on top of it as a thin strip along the top
        // edge.
        frame.addView(progressBar)
        setContentView(frame)

        // Inicializar TTS nativo
        tts = TextToSpeech(this, this)

        setupWebView()
        // setupWebView must run before this load, otherwise the first page would load without the
        // bridge and the clients.
        webView.loadUrl("https://app.narrator-app.example")
    }

    // ── TTS init callback ─────────────────────────────────────
    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            // If the es-ES voice data is missing or unsupported, this falls back to generic
            // Spanish. The second result is not checked, so the engine keeps whatever voice it
            // ends up with.
            val result = tts?.setLanguage(Locale("es", "ES"))
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                tts?.setLanguage(Locale("es"))
            }
            tts?.setSpeechRate(1.0f)
            tts?.setPitch(1.0f)

            // This listener is what keeps the queue moving. Every finished or failed utterance
            // clears the speaking flag and schedules the next item.
            tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) {
                    ttsSpeaking.set(true)
                }
                override fun onDone(utteranceId: String?) {
                    ttsSpeaking.set(false)
                    // Posted rather than called directly, so ttsQueue is only touched on the main
                    // thread.
                    mainHandler.post { processQueue() }
                }
                override fun onError(utteranceId: String?) {
                    ttsSpeaking.set(false)
                    mainHandler.post { processQueue() }
                }
            })
            ttsReady.set(true)
            // Speaks any text that the page sent before the engine was ready.
            processQueue()
        }
    }

    /**
     * Speaks the head of the queue only when the engine is ready, nothing is currently speaking
     * and something is waiting. Example: a speak request arrives mid-utterance, so it returns
     * early, and onDone then posts a call that speaks the waiting text.
     */
    private fun processQueue() {
        if (!ttsReady.get() || ttsSpeaking.get() || ttsQueue.isEmpty()) return
        val text = ttsQueue.removeAt(0)
        // The id only has to be non-null for the listener callbacks to fire. Its value is never
        // compared anywhere.
        val utteranceId = "a3b_${System.currentTimeMillis()}"
        @Suppress("DEPRECATION")
        tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId)
    }

    // ── Interfaz JavaScript ↔ Android ─────────────────────────
    inner class A3BTTSBridge {

        @JavascriptInterface
        fun speak(text: String, lang: String) {
            // Bridge methods are invoked on the WebView's own JavaScript thread, so the work is
            // posted to the main thread where the queue lives.
            mainHandler.post {
                if (text.isBlank()) return@post
                // Only the first two letters of the language tag are used, lower-cased. Example:
                // "PT-pt" becomes "pt" and maps to Brazilian Portuguese, while "en-US" becomes
                // "en", has no case and falls back to es-ES.
                val locale = when (lang.lowercase().take(2)) {
                    "es" -> Locale("es", "ES")
                    "fr" -> Locale("fr", "FR")
                    "de" -> Locale("de", "DE")
                    "pt" -> Locale("pt", "BR")
                    "it" -> Locale("it", "IT")
                    "ja" -> Locale.JAPANESE
                    "zh" -> Locale.CHINESE
                    "ko" -> Locale.KOREAN
                    else -> Locale("es", "ES")
                }
                // Setting the language here also changes it for the utterance already playing, if
                // any.
                tts?.setLanguage(locale)
                // The newest text replaces anything still waiting, so stale subtitles are dropped.
                // If speech is in progress, the new text waits for onDone instead of interrupting.
                ttsQueue.clear()
                ttsQueue.add(text)
                processQueue()
            }
        }

        @JavascriptInterface
        fun stop() {
            mainHandler.post {
                // The speaking flag is cleared directly, so a following speak is not held back
                // while the flag waits for a callback.
                tts?.stop()
                ttsQueue.clear()
                ttsSpeaking.set(false)
            }
        }

        @JavascriptInterface
        fun setRate(rate: Float) {
            // Rate and pitch are engine-wide settings that apply to the next utterance, and 1.0 is
            // the normal value set in onInit.
            mainHandler.post { tts?.setSpeechRate(rate) }
        }

        @JavascriptInterface
        fun setPitch(pitch: Float) {
            mainHandler.post { tts?.setPitch(pitch) }
        }

        @JavascriptInterface
        fun isSpeaking(): Boolean = ttsSpeaking.get()

        @JavascriptInterface
        fun log(msg: String) {
            // Lets injected scripts write to logcat under the A3BVoice tag.
            Log.d("A3BVoice", msg)
        }
    }

    private fun setupWebView() {
        webView.apply {
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                databaseEnabled = true
                loadWithOverviewMode = true
                useWideViewPort = true
                setSupportZoom(false)
                builtInZoomControls = false
                displayZoomControls = false
                mediaPlaybackRequiresUserGesture = false
                allowFileAccess = true
                javaScriptCanOpenWindowsAutomatically = true
                mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                cacheMode = WebSettings.LOAD_DEFAULT
                // Removes the Mobile token and rewrites the Android token. Example: "Linux;
                // Android 14; ... Mobile Safari" becomes "Linux; Android_A3BVoice 14; ... Safari".
                userAgentString = userAgentString
                    .replace("Mobile", "")
                    .replace("Android", "Android_A3BVoice")
            }

            // Interfaz JavaScript para TTS nativo
            addJavascriptInterface(A3BTTSBridge(), "A3BNative")

            webViewClient = object : WebViewClient() {
                // Fires on every finished load. Re-running the injection is harmless because the
                // script checks its own window flag and returns early.
                override fun onPageFinished(view: WebView, url: String) {
                    progressBar.visibility = View.GONE
                    // Plain substring tests on the full URL, so a matching text anywhere in the
                    // path or query also triggers the injection.
                    if (url.contains("coursera.org") || url.contains("datacamp.com")) {
                        injectNarratorScript(view)
                    }
                }

                // URLs whose text contains none of the three host strings go to the system via
                // ACTION_VIEW, and returning true keeps them out of the WebView. If no app can
                // open one, the exception is swallowed and nothing happens.
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    val url = request.url.toString()
                    val isInternal = url.contains("narrator-app.example")
                        || url.contains("coursera.org")
                        || url.contains("datacamp.com")
                    return if (!isInternal) {
                        try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (e: ActivityNotFoundException) {}
                        true
                    } else false
                }

                override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                    // Failures of images, scripts and other subresources are ignored. Only a
                    // failed top-level document swaps in the offline page.
                    if (request.isForMainFrame) view.loadDataWithBaseURL(null, ERROR_PAGE, "text/html", "UTF-8", null)
                }
            }

            webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(view: WebView, newProgress: Int) {
                    progressBar.progress = newProgress
                    // Shows the bar again on each new load and hides it once progress reaches 100.
                    progressBar.visibility = if (newProgress < 100) View.VISIBLE else View.GONE
                }

                override fun onPermissionRequest(request: PermissionRequest) {
                    // Matching origins get every resource they ask for, such as the microphone or
                    // camera, while all other origins are refused.
                    if (isInternalOrigin(request.origin)) {
                        request.grant(request.resources)
                    } else {
                        request.deny()
                    }
                }
            }
        }
    }

    private fun isInternalOrigin(origin: Uri?): Boolean {
        val host = origin?.host?.lowercase() ?: return false
        return listOf("narrator-app.example", "coursera.org", "datacamp.com")
            .any { host == it || host.endsWith(".$it") }
    }

    // ── Inyección del narrador en Coursera / DataCamp ──────
    private fun injectNarratorScript(view: WebView) {
        // The script sets a window flag first so it runs once per page, then wraps the bridge in
        // window functions and loads the enabled flag and target language from localStorage. A
        // MutationObserver debounces DOM changes by 220 ms, then takes the first subtitle selector
        // that has new text of at least 3 characters. That text is translated through the app API
        // when a token is stored, else through a public translation endpoint, else left as it is.
        // Results are cached per text and language, shown in an overlay and spoken. A round button
        // toggles narration and saves the flag.
        val script = """
(function() {
    if (window._a3b_android_injected) return;
    window._a3b_android_injected = true;
    
    // Override Web Speech API with native Android TTS
    window._a3b_use_native_tts = true;
    
    // Bridge functions
    window.A3B_speak = function(text, lang) {
        try { A3BNative.speak(text, lang || 'es'); } catch(e) {}
    };
    window.A3B_stop = function() {
        try { A3BNative.stop(); } catch(e) {}
    };
    window.A3B_setRate = function(rate) {
        try { A3BNative.setRate(parseFloat(rate)); } catch(e) {}
    };
    
    // Subtitle selectors
    const SELECTORS = [
        '.rc-SubtitleText',
        '[class*="SubtitleText"]',
        '[class*="subtitle-text"]',
        '[class*="subtitles-display"]',
        '.rc-VideoSubtitle',
        '[data-e2e="subtitle-text"]',
        '.vjs-text-track-cue',
        '.vjs-text-track-cue span',
        '.caption-text',
        '[class*="transcript-item-body"]',
        '[class*="dc-subtitle"]',
        '[class*="video-subtitle"]',
        '.subtitle-text',
    ];
    
    let lastText = '';
    let isEnabled = false;
    let targetLang = 'es';
    let apiBase = 'https://api.narrator-app.example';
    
    // Load settings from localStorage
    try {
        const settings = JSON.parse(localStorage.getItem('a3b_settings') || '{}');
        isEnabled = settings.enabled ?? false;
        targetLang = settings.targetLang ?? 'es';
    } catch(e) {}
    
    // Translation cache
    const cache = new Map();
    
    async function translateText(text, lang) {
        const key = text + '|' + lang;
        if (cache.has(key)) return cache.get(key);
        
        try {
            // Try A3B API first (for PRO users)
            const token = localStorage.getItem('a3b_token');
            if (token) {
                const r = await fetch(apiBase + '/api/translate', {
                    method: 'POST',
                    headers: { 
                        'Content-Type': 'application/json',
                        'Authorization': 'Bearer ' + token
                    },
                    body: JSON.stringify({ text, targetLang: lang, context: '' })
                });
                if (r.ok) {
                    const d = await r.json();
                    const translated = d.translation || text;
                    cache.set(key, translated);
                    return translated;
                }
            }
        } catch(e) {}
        
        // Fallback: Google Translate public
        try {
            const url = 'https://translate.googleapis.com/translate_a/single?client=gtx&sl=en&tl=' + lang + '&dt=t&q=' + encodeURIComponent(text);
            const r = await fetch(url);
            const d = await r.json();
            const translated = d[0]?.map(x => x[0]).join('') || text;
            cache.set(key, translated);
            return translated;
        } catch(e) {}
        
        return text;
    }
    
    // Show overlay
    function showOverlay(original, translated) {
        let overlay = document.getElementById('a3b-android-overlay');
        if (!overlay) {
            overlay = document.createElement('div');
            overlay.id = 'a3b-android-overlay';
            overlay.style.cssText = `
                position: fixed;
                bottom: 80px;
                left: 50%;
                transform: translateX(-50%);
                background: rgba(8,8,16,0.92);
                border: 1px solid rgba(99,102,241,0.5);
                border-radius: 12px;
                padding: 10px 16px;
                z-index: 999999;
                max-width: 90vw;
                text-align: center;
                backdrop-filter: blur(8px);
                box-shadow: 0 0 20px rgba(99,102,241,0.3);
            `;
            document.body.appendChild(overlay);
        }
        const p1 = document.createElement('div');
        p1.style.cssText = 'color:rgba(255,255,255,0.45);font-size:11px;margin-bottom:4px;font-family:system-ui';
        p1.textContent = original;
        const p2 = document.createElement('div');
        p2.style.cssText = 'color:#fff;font-size:14px;font-weight:600;font-family:system-ui';
        p2.textContent = translated;
        overlay.innerHTML = '';
        overlay.appendChild(p1);
        overlay.appendChild(p2);
    }
    
    // Main observer
    let debounceTimer = null;
    const observer = new MutationObserver(() => {
        if (!isEnabled) return;
        clearTimeout(debounceTimer);
        debounceTimer = setTimeout(async () => {
            for (const sel of SELECTORS) {
                const el = document.querySelector(sel);
                if (el && el.textContent.trim()) {
                    const text = el.textContent.trim();
                    if (text === lastText || text.length < 3) continue;
                    lastText = text;
                    
                    const translated = await translateText(text, targetLang);
                    showOverlay(text, translated);
                    window.A3B_speak(translated, targetLang);
                    break;
                }
            }
        }, 220);
    });
    
    observer.observe(document.body, {
        childList: true, subtree: true, 
        characterData: true, attributes: false
    });
    
    // Control panel
    function createPanel() {
        const btn = document.createElement('button');
        btn.id = 'a3b-android-btn';
        btn.style.cssText = `
            position: fixed;
            bottom: 20px;
            right: 16px;
            width: 52px;
            height: 52px;
            border-radius: 50%;
            background: linear-gradient(135deg, #6366f1, #8b5cf6);
            border: none;
            color: white;
            font-size: 22px;
            cursor: pointer;
            z-index: 999999;
            box-shadow: 0 4px 20px rgba(99,102,241,0.5);
            display: flex;
            align-items: center;
            justify-content: center;
        `;
        btn.textContent = isEnabled ? '🔊' : '🔇';
        btn.onclick = () => {
            isEnabled = !isEnabled;
            btn.textContent = isEnabled ? '🔊' : '🔇';
            btn.style.background = isEnabled 
                ? 'linear-gradient(135deg, #6366f1, #8b5cf6)'
                : 'rgba(255,255,255,0.1)';
            if (!isEnabled) {
                window.A3B_stop();
                const ov = document.getElementById('a3b-android-overlay');
                if (ov) ov.remove();
            }
            try {
                const s = JSON.parse(localStorage.getItem('a3b_settings') || '{}');
                s.enabled = isEnabled;
                localStorage.setItem('a3b_settings', JSON.stringify(s));
            } catch(e) {}
        };
        document.body.appendChild(btn);
    }
    
    // Wait for DOM ready
    if (document.readyState === 'complete') {
        createPanel();
    } else {
        window.addEventListener('load', createPanel);
    }
    
    A3BNative.log('A3B Voice Android injected successfully on: ' + location.hostname);
})();
        """.trimIndent()

        // The null callback means the script's return value is ignored. The script runs in the
        // context of the page that just finished loading.
        view.evaluateJavascript(script, null)
    }

    override fun onBackPressed() {
        // Walks back through the WebView history first and leaves the Activity only when there is
        // no earlier page.
        if (webView.canGoBack()) webView.goBack()
        else super.onBackPressed()
    }

    override fun onDestroy() {
        // The engine is stopped and shut down before the WebView is destroyed, so no speech
        // continues or binds to the service after the Activity is gone.
        tts?.stop()
        tts?.shutdown()
        webView.destroy()
        super.onDestroy()
    }
}
