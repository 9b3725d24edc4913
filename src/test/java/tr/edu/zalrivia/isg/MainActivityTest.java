/*
 * Checks how MainActivity starts and wires its WebView. Covered are launcher resolution, loading
 * the main page and serving it from assets, both bridges, the stored orientation and status bar
 * colour, and the "sayfa" extra on a cold start, on a new intent and after a restore. It also
 * covers the back key, link routing, and the file chooser with its camera option. The helpers
 * baslat, istek and the FileProvider cache reset are shared with the other test classes of the
 * package.
 */
package tr.edu.zalrivia.isg;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/* Açılış, sayfa isteği, geri, bağlantılar ve dosya seçimi (işler 1-5) */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void fileProviderOnbellegi() throws Exception { fileProviderOnbelleginiTemizle(); }

    static void fileProviderOnbelleginiTemizle() throws Exception {
        // FileProvider kökleri statik önbellekte kalır; her testin önbellek klasörü yenidir
        Field f = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so reflection needs setAccessible, and get(null) reads
        // it without an instance.
        f.setAccessible(true);
        ((Map<?, ?>) f.get(null)).clear();
    }

    /**
     * Builds a minimal main-frame GET request with a gesture and no headers, which is enough for
     * shouldInterceptRequest and shouldOverrideUrlLoading.
     */
    static WebResourceRequest istek(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * setup() takes the activity through create, start and resume, so the WebView is already
     * loaded when it is returned.
     */
    static MainActivity baslat(Intent i) {
        return Robolectric.buildActivity(MainActivity.class, i).setup().get();
    }

    @Test
    public void acilis_anaSayfayiYukler_kopruleriEkler_yonuUygular() throws Exception {
        // commit writes synchronously, so "yatay" is stored before the activity reads it at
        // startup.
        RuntimeEnvironment.getApplication().getSharedPreferences("ayar", Activity.MODE_PRIVATE)
                .edit().putString("yon", "yatay").commit();
        Intent baslatici = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("tr.edu.zalrivia.isg");
        // The manifest must resolve the launcher intent for this package to MainActivity.
        assertEquals(MainActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(baslatici, 0).activityInfo.name);
        MainActivity a = baslat(baslatici);
        ShadowWebView w = shadowOf(a.webView);
        assertEquals(MainActivity.ANA, w.getLastLoadedUrl());
        assertTrue(w.getJavascriptInterface("AndroidKopru") instanceof MainActivity.Kopru);
        assertTrue(w.getJavascriptInterface("AndroidTTS") instanceof MainActivity.Ses);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());
        assertEquals(0xff0f172a, a.getWindow().getStatusBarColor());

        // The client answers a request for ANA itself, and the response must match
        // assets/web/index.html byte for byte.
        WebResourceResponse r = w.getWebViewClient().shouldInterceptRequest(a.webView, istek(MainActivity.ANA));
        assertNotNull(r);
        try (InputStream gelen = r.getData(); InputStream dosya = a.getAssets().open("web/index.html")) {
            assertArrayEquals(dosya.readAllBytes(), gelen.readAllBytes());
        }
    }

    @Test
    public void sayfaIstegi_soguk_acik_veGeriYuklenen() {
        // On a cold start the extra is appended to ANA as "?sayfa=…". A path with "../" is
        // dropped, and plain ANA is loaded.
        Intent i = new Intent().putExtra("sayfa", "app/rapor.html");
        assertEquals(MainActivity.ANA + "?sayfa=app/rapor.html", shadowOf(baslat(i).webView).getLastLoadedUrl());
        assertEquals(MainActivity.ANA,
                shadowOf(baslat(new Intent().putExtra("sayfa", "../x.html")).webView).getLastLoadedUrl());

        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // When the activity is already running, a new intent does not reload the page; it calls
        // window.__sayfaAc through evaluateJavascript.
        c.newIntent(new Intent().putExtra("sayfa", "app/rapor.html"));
        assertEquals("window.__sayfaAc&&window.__sayfaAc('app/rapor.html')",
                shadowOf(c.get().webView).getLastEvaluatedJavascript());
        // A "javascript:" path is refused, so the last evaluated script stays the previous one.
        c.get().sayfaAc("javascript:alert(1)");
        assertEquals("window.__sayfaAc&&window.__sayfaAc('app/rapor.html')",
                shadowOf(c.get().webView).getLastEvaluatedJavascript());

        // Geri yüklenen sayfa sonra yüklenir: istek sayfa bitince açılır
        MainActivity geri = Robolectric.buildActivity(MainActivity.class, i).setup(new Bundle()).get();
        // When state is restored, nothing is evaluated until the page finishes loading.
        assertNull(shadowOf(geri.webView).getLastEvaluatedJavascript());
        shadowOf(geri.webView).getWebViewClient().onPageFinished(geri.webView, MainActivity.ANA);
        assertEquals("window.__sayfaAc&&window.__sayfaAc('app/rapor.html')",
                shadowOf(geri.webView).getLastEvaluatedJavascript());
    }

    @Test
    public void geriTusu_gecmisVarsaGeri_yoksaKapanir() {
        MainActivity a = baslat(new Intent());
        // With history, back calls goBack and the activity keeps running; without history it
        // finishes.
        shadowOf(a.webView).setCanGoBack(true);
        a.onBackPressed();
        assertEquals(1, shadowOf(a.webView).getGoBackInvocations());
        assertFalse(a.isFinishing());
        shadowOf(a.webView).setCanGoBack(false);
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void baglantilar_disariGider_icerikIcerdeKalir() {
        MainActivity a = baslat(new Intent());
        WebView v = a.webView;
        var c = shadowOf(v).getWebViewClient();
        assertFalse(c.shouldOverrideUrlLoading(v, istek("https://" + MainActivity.KOK + "/assets/web/app/rapor.html")));
        assertFalse(c.shouldOverrideUrlLoading(v, istek("data:text/html,x")));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(c.shouldOverrideUrlLoading(v, istek("https://example.org/belge")));
        Intent disari = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, disari.getAction());
        assertEquals("https://example.org/belge", disari.getDataString());
    }

    /**
     * Builds chooser parameters with one accept type. createIntent returns null, and the activity
     * still starts a chooser of its own.
     */
    static WebChromeClient.FileChooserParams secim(String tur, int mod) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return mod; }
            public String[] getAcceptTypes() { return new String[]{tur}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    @Test
    public void dosyaSecimi_fotografKamerayla_digerGenel_iptalNull() {
        MainActivity a = baslat(new Intent());
        WebChromeClient k = shadowOf(a.webView).getWebChromeClient();
        // The one-element arrays let the lambdas record the last value passed to the callback and
        // how many times it was called.
        Uri[][] cevap = new Uri[1][];
        int[] sayi = {0};

        assertTrue(k.onShowFileChooser(a.webView, v -> { cevap[0] = v; sayi[0]++; },
                secim("image/*", WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE)));
        ShadowActivity.IntentForResult f = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MainActivity.DOSYA_SEC, f.requestCode);
        Intent sec = f.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", sec.getType());
        assertTrue(sec.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Intent kam = (Intent) f.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, kam.getAction());
        Uri cikti = kam.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(cikti.toString().startsWith("content://tr.edu.zalrivia.isg.dosya/kamera/foto_"));
        // Kamera sonucu veri getirmez: hazırlanan dosya döner
        shadowOf(a).receiveResult(f.intent, Activity.RESULT_OK, null);
        // The callback gets the prepared camera URI as a one-element array.
        assertArrayEquals(new Uri[]{cikti}, cevap[0]);

        k.onShowFileChooser(a.webView, v -> { cevap[0] = v; sayi[0]++; },
                secim("*/*", WebChromeClient.FileChooserParams.MODE_OPEN));
        f = shadowOf(a).getNextStartedActivityForResult();
        sec = f.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("*/*", sec.getType());
        // A type other than images adds no camera intent.
        assertNull(f.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS));
        shadowOf(a).receiveResult(f.intent, Activity.RESULT_CANCELED, null);
        // Cancelling passes null, and the callback has run exactly once per chooser, two times in
        // all.
        assertNull(cevap[0]);
        assertEquals(2, sayi[0]);
    }
}
