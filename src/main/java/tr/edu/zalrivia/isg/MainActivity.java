/*
 * Runs the app as one full-screen WebView that shows web pages bundled in the APK, served through
 * WebViewAssetLoader under the fixed https host in KOK. The page reaches native code through two
 * JavaScript objects: AndroidKopru (widget data, file saving, screen orientation, a cloud-document
 * sync file, HTTP calls to a computer on the LAN, printing) and AndroidTTS (device speech). Drive
 * and LAN work runs on one single-thread executor, and each result goes back to the page through
 * window.__driveCevap, keyed by the caller's id. The SharedPreferences "ayar" hold the orientation
 * ("yon") and the chosen document URI ("drive"). dosyaGeri and kameraUri carry a pending
 * file-chooser request from Krom to onActivityResult.
 */
package tr.edu.zalrivia.isg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Base64;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.webkit.WebViewAssetLoader;
import androidx.webkit.WebViewClientCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Requests to this host are answered from APK assets by yukleyici, and Istemci keeps
     * navigation to it inside the WebView; ANA maps to the asset file web/index.html.
     */
    static final String KOK = "appassets.androidplatform.net";
    static final String ANA = "https://" + KOK + "/assets/web/index.html";
    /**
     * Request codes let onActivityResult tell the file chooser apart from the two Drive document
     * pickers, so the three values must stay distinct.
     */
    static final int DOSYA_SEC = 41;
    static final int DRIVE_AC = 42, DRIVE_OLUSTUR = 43;

    WebView webView;
    /**
     * Shared by the main WebView client and the print view, so both resolve asset URLs the same
     * way.
     */
    WebViewAssetLoader yukleyici;
    /**
     * Pending WebView file-chooser callback; it must be answered exactly once, with URIs or null,
     * and is cleared after answering.
     */
    ValueCallback<Uri[]> dosyaGeri;
    /**
     * Output target of the camera intent, used only when the chooser result carries neither
     * ClipData nor data.
     */
    Uri kameraUri;
    SharedPreferences ayar;
    /**
     * One worker thread, so Drive reads and writes and LAN requests run one at a time in the order
     * the page issued them.
     */
    final ExecutorService executor = Executors.newSingleThreadExecutor();

    WebView yaziciGorunum;
    /* Geri yüklenen sayfa yüklenince açılacak istek */
    String bekleyenSayfa;

    /* Durum kodları: -9 = hazırlanıyor, -1 dil verisi eksik, -2 dil desteklenmiyor, -3 motor yok, 0 hazır */
    TextToSpeech tts;
    /**
     * Volatile because the TTS init callback and the JavaScript bridge thread both touch these
     * flags; -1 and -2 are the platform's LANG_MISSING_DATA and LANG_NOT_SUPPORTED values, stored
     * as returned.
     */
    volatile int sesDurum = -9;
    /**
     * Set before speak() is called, so isSpeaking reports true even before onStart arrives.
     */
    volatile boolean konusuyor = false;

    @Override
    protected void onCreate(Bundle kayit) {
        super.onCreate(kayit);
        ayar = getSharedPreferences("ayar", MODE_PRIVATE);
        // Orientation is applied before the view is built, from the value the page saved through
        // Kopru.yon.
        yonUygula(ayar.getString("yon", "otomatik"));

        getWindow().setStatusBarColor(Color.parseColor("#0f172a"));

        webView = new WebView(this);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        setContentView(webView);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        // Lets the page start audio or video without a user tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setTextZoom(100);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);      /* sıkışırsa iki parmakla yakınlaş */
        settings.setDisplayZoomControls(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        // Maps the /assets/ path prefix on the default asset host to files under the APK's assets
        // folder; it must exist before the first load, because Istemci calls it for every request.
        yukleyici = new WebViewAssetLoader.Builder()
                .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
                .build();
        webView.setWebViewClient(new Istemci());
        webView.setWebChromeClient(new Krom());
        // Both bridge objects are registered before any page loads, because interfaces added to a
        // WebView only appear in pages loaded afterwards.
        webView.addJavascriptInterface(new Kopru(), "AndroidKopru");
        // Engine set-up starts before AndroidTTS is exposed, so tts is non-null whenever Ses runs.
        sesHazirla();
        webView.addJavascriptInterface(new Ses(), "AndroidTTS");

        // The print override is injected at document start into frames of any origin ("*"); on
        // WebViews without this feature, window.print keeps its default behaviour.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT))
            WebViewCompat.addDocumentStartJavaScript(webView, YAZDIR_JS, Collections.singleton("*"));

        String ilkSayfa = getIntent() == null ? null : getIntent().getStringExtra("sayfa");
        // After a restart the WebView history is restored instead of reloaded. A requested page is
        // then opened through the page's __sayfaAc once the restored page has finished loading,
        // not through the query string.
        if (kayit != null) {
            webView.restoreState(kayit);
            bekleyenSayfa = ilkSayfa;
        } else {
            // Only values like "app/rapor.html" (lowercase letters only) are passed on, giving ANA
            // + "?sayfa=app/rapor.html"; anything else, or no extra, loads plain ANA.
            webView.loadUrl(ilkSayfa != null && ilkSayfa.matches("app/[a-z]+\\.html")
                    ? ANA + "?sayfa=" + ilkSayfa : ANA);
        }
    }

    /* Widget veya başka bir yerden "şu sayfayı aç" geldi. Açık örnekte ise getirir. */
    @Override
    protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        // Replacing the stored intent makes later getIntent() calls see the new extra.
        setIntent(i);
        String sayfa = i == null ? null : i.getStringExtra("sayfa");
        if (sayfa != null) sayfaAc(sayfa);
    }

    void sayfaAc(String sayfa) {
        // The regex allows only lowercase letters, so the value cannot contain a quote that would
        // break the JavaScript string; the && guard skips the call if the page has not defined
        // __sayfaAc yet.
        if (webView != null && sayfa.matches("app/[a-z]+\\.html"))
            webView.evaluateJavascript("window.__sayfaAc&&window.__sayfaAc('" + sayfa + "')", null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView history that onCreate hands back to restoreState.
        webView.saveState(outState);
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first and only leaves the activity when there is nothing
        // to go back to.
        if (webView.canGoBack()) webView.goBack();
        else super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Stops any speech and releases the engine; exceptions here are ignored so the rest of
        // onDestroy still runs.
        if (tts != null) { try { tts.stop(); tts.shutdown(); } catch (Exception ignored) { } }
        super.onDestroy();
    }

    /* ===== Sesli okuma: cihazın kendi Türkçe sesi ===== */
    void sesHazirla() {
        // Initialisation finishes asynchronously; until this listener runs, sesDurum stays -9 and
        // Ses.speak waits.
        tts = new TextToSpeech(getApplicationContext(), durum -> {
            if (durum != TextToSpeech.SUCCESS) { sesDurum = -3; return; }
            int r = tts.setLanguage(new Locale("tr", "TR"));
            // Any other setLanguage result, such as LANG_AVAILABLE (0) or LANG_COUNTRY_AVAILABLE
            // (1), is stored as 0, meaning ready.
            sesDurum = (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) ? r : 0;
            // Default rate slightly below normal (1.0); the page can change it later through
            // Ses.hiz.
            tts.setSpeechRate(0.95f);
            // Every end path (done, error, stop) clears konusuyor, so the flag cannot stay true
            // after an utterance ends.
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override public void onStart(String id) { konusuyor = true; }
                @Override public void onDone(String id) { konusuyor = false; }
                @Override public void onError(String id) { konusuyor = false; }
                @Override public void onStop(String id, boolean kesildi) { konusuyor = false; }
            });
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Writes cookies to persistent storage each time the activity leaves the foreground.
        CookieManager.getInstance().flush();
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onActivityResult(int istek, int sonuc, Intent veri) {
        super.onActivityResult(istek, sonuc, veri);
        // Drive picker results are routed first, because they do not depend on a pending
        // dosyaGeri.
        if (istek == DRIVE_AC || istek == DRIVE_OLUSTUR) { driveSecildi(sonuc, veri); return; }
        if (istek != DOSYA_SEC || dosyaGeri == null) return;
        Uri[] secilen = null;
        if (sonuc == RESULT_OK) {
            List<Uri> l = new ArrayList<>();
            // Several picks arrive as ClipData and a single pick as getData(); a camera capture
            // returns neither, so kameraUri is used as the fallback.
            if (veri != null && veri.getClipData() != null) {
                for (int i = 0; i < veri.getClipData().getItemCount(); i++)
                    l.add(veri.getClipData().getItemAt(i).getUri());
            } else if (veri != null && veri.getData() != null) {
                l.add(veri.getData());
            } else if (kameraUri != null) {
                l.add(kameraUri);   /* kamerayla çekilen fotoğraf */
            }
            // A cancelled or empty result leaves secilen null, which tells the page that nothing
            // was chosen.
            if (!l.isEmpty()) secilen = l.toArray(new Uri[0]);
        }
        dosyaGeri.onReceiveValue(secilen);
        dosyaGeri = null;
    }

    void yonUygula(String y) {
        // Only "yatay" and "dikey" lock the screen; any other value, including the default
        // "otomatik", unlocks it.
        if ("yatay".equals(y)) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        else if ("dikey".equals(y)) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /* ===== Bilgisayar senkronu: Google Drive'daki tek bir dosyaya eşitleme =====
       Kullanıcının seçtiği dosyaya kalıcı izin alınır; kayıt/okuma doğrudan bu dosyaya yapılır. */

    Uri driveUri() {
        // Stored by driveSecildi and removed by the "Eşitlemeyi kapat" button; null means sync is
        // not set up.
        String s = ayar.getString("drive", null);
        return s != null ? Uri.parse(s) : null;
    }

    String dosyaAdi(Uri u) {
        // Reads the provider's display name; a null or empty cursor, or any exception, falls back
        // to the default sync file name resource.
        try (Cursor c = getContentResolver().query(u, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst()) return c.getString(0);
        } catch (Exception ignored) { }
        return getString(R.string.esitleme_dosyasi);
    }

    /* Bilgisayardaki programın HTTP sunucusuna istek; yanıt veya hata web tarafına döner. */
    void pcIstek(String id, String adres, String govde) {
        HttpURLConnection c = null;
        try {
            // NO_PROXY sends the request straight to the LAN address even when a system proxy is
            // set.
            c = (HttpURLConnection) new URL(adres).openConnection(java.net.Proxy.NO_PROXY);
            // Connection attempts fail after 6 s; a single read may wait up to 60 s.
            c.setConnectTimeout(6000);
            c.setReadTimeout(60000);
            c.setUseCaches(false);
            // A null body leaves a GET; otherwise a JSON POST whose length is counted in UTF-8
            // bytes, so "ğ" counts as 2, not 1.
            if (govde != null) {
                byte[] b = govde.getBytes(StandardCharsets.UTF_8);
                c.setRequestMethod("POST"); c.setDoOutput(true);
                c.setFixedLengthStreamingMode(b.length);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream o = c.getOutputStream()) { o.write(b); }
            }
            int kod = c.getResponseCode();
            // Status codes of 400 and above are read from the error stream, which can be null and
            // then gives an empty body.
            InputStream in = kod < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream i = in) { byte[] t = new byte[65536]; int n; while ((n = i.read(t)) > 0) b.write(t, 0, n); }
            }
            String yanit = new String(b.toByteArray(), StandardCharsets.UTF_8);
            // 403 always maps to the wrong-code message; any other error status returns the body,
            // or for an empty body text such as "Bilgisayar yanıtı: 500".
            if (kod == 403) jsCevap(id, null, "Bağlantı kodu yanlış");
            else if (kod >= 400) jsCevap(id, null, yanit.isEmpty() ? "Bilgisayar yanıtı: " + kod : yanit);
            else jsCevap(id, yanit, null);
        } catch (SocketTimeoutException | ConnectException | NoRouteToHostException e) {
            jsCevap(id, null, "Bilgisayara ulaşılamadı — aynı Wi-Fi ağında ve İSG 2026 açık mı?");
        } catch (Exception e) {
            jsCevap(id, null, "Bilgisayarla bağlantı kurulamadı (" + e.getMessage() + ")");
        } finally { if (c != null) c.disconnect(); }
    }

    /* Drive/bilgisayar işleminin sonucunu web tarafındaki bekleyen çağrıya iletir. */
    void jsCevap(String id, String metin, String hata) {
        // JSONObject.quote wraps and escapes each value, so any text embeds as a string literal;
        // jsCevap("7","ok",null) yields window.__driveCevap&&window.__driveCevap("7","ok",null).
        String js = "window.__driveCevap&&window.__driveCevap(" + JSONObject.quote(id)
                + "," + (metin == null ? "null" : JSONObject.quote(metin))
                + "," + (hata == null ? "null" : JSONObject.quote(hata)) + ")";
        // Callers run on the executor, but evaluateJavascript has to run on the UI thread.
        runOnUiThread(() -> webView.evaluateJavascript(js, null));
    }

    void driveSecPenceresi() {
        String dosya = getString(R.string.esitleme_dosyasi);
        Uri u = driveUri();
        AlertDialog.Builder b = new AlertDialog.Builder(this)
            .setTitle("Bulut eşitlemesi (Google Drive / Yandex Disk)")
            .setMessage("Kayıtlar buluttaki tek bir dosyada birleşir; bilgisayardaki program da aynı dosyayı kullanır.\n\n"
                + "Bilgisayarda Drive'ı bağladıysanız: “Dosyayı seç” deyip dosya seçicide Google Drive (Drive'ım) veya Yandex Disk → " + getString(R.string.klasor) + " → " + dosya + " dosyasını seçin.\n\n"
                + "Henüz bilgisayarda kurulmadıysa: “Yeni oluştur” ile dosyayı Drive'da oluşturun."
                + (u != null ? "\n\nŞu an bağlı: " + dosyaAdi(u) : ""))
            .setPositiveButton("Dosyayı seç", (d, i) -> {
                // Asks for read, write and persistable grants, which driveSecildi needs for
                // takePersistableUriPermission.
                Intent in = new Intent(Intent.ACTION_OPEN_DOCUMENT); in.addCategory(Intent.CATEGORY_OPENABLE);
                in.setType("*/*");
                in.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                try { startActivityForResult(in, DRIVE_AC); }
                catch (Exception e) { Toast.makeText(this, "Dosya seçici açılamadı", Toast.LENGTH_LONG).show(); }
            })
            .setNeutralButton("Yeni oluştur", (d, i) -> {
                // Creates a new JSON document with the default sync file name as its suggested
                // title.
                Intent in = new Intent(Intent.ACTION_CREATE_DOCUMENT); in.addCategory(Intent.CATEGORY_OPENABLE);
                in.setType("application/json"); in.putExtra(Intent.EXTRA_TITLE, dosya);
                in.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                try { startActivityForResult(in, DRIVE_OLUSTUR); }
                catch (Exception e) { Toast.makeText(this, "Dosya seçici açılamadı", Toast.LENGTH_LONG).show(); }
            });
        // The disconnect button appears only when a URI is stored; it releases the grant, drops
        // the setting, then tells the page.
        if (u != null) b.setNegativeButton("Eşitlemeyi kapat", (d, i) -> {
            try { getContentResolver().releasePersistableUriPermission(u, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION); } catch (Exception ignored) { }
            ayar.edit().remove("drive").apply();
            webView.evaluateJavascript("window.__driveSecildi&&window.__driveSecildi()", null);
        });
        b.show();
    }

    void driveSecildi(int sonuc, Intent veri) {
        // A cancelled picker or a result without a URI leaves the current setting unchanged.
        if (sonuc != RESULT_OK || veri == null || veri.getData() == null) return;
        Uri u = veri.getData();
        /* KALICI izin — verilmezse sonraki açılışta dosya okunamaz */
        try { getContentResolver().takePersistableUriPermission(u, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION); }
        catch (Exception e) { Toast.makeText(this, "Dosyaya kalıcı erişim izni alınamadı; Drive uygulamasında dosyayı yeniden seçin.", Toast.LENGTH_LONG).show(); }
        ayar.edit().putString("drive", u.toString()).apply();
        Toast.makeText(this, "Drive eşitlemesi bağlandı: " + dosyaAdi(u), Toast.LENGTH_LONG).show();
        // Tells the page to refresh, for example by calling driveDurum again.
        webView.evaluateJavascript("window.__driveSecildi&&window.__driveSecildi()", null);
    }

    /* ===== Aç / Paylaş: indirilen belgeleri kaydet ve ilgili uygulamaya gönder ===== */

    void dosyaKaydet(String ad, String tur, String b64) {
        try {
            // Base64 input that cannot be decoded throws, and the catch below shows it as a toast.
            byte[] b = Base64.decode(b64, Base64.DEFAULT);
            // Characters reserved in file names become underscores, e.g. "Rapor 1/2.pdf" becomes
            // "Rapor 1_2.pdf".
            String guvenli = ad.replaceAll("[\\\\/:*?\"<>|]", "_");
            if (tur == null || tur.isEmpty()) tur = "application/octet-stream";
            final String t = tur;
            final String klasor = getString(R.string.app_name);
            final Uri u;
            // From Android Q the file goes through MediaStore into Downloads/<app name>; older
            // versions write to the app's own external Downloads folder and expose it through the
            // ".dosya" FileProvider authority.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.MediaColumns.DISPLAY_NAME, guvenli);
                cv.put(MediaStore.MediaColumns.MIME_TYPE, t);
                cv.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/" + klasor);
                u = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                // A null insert result is turned into an exception so it reaches the same toast
                // path.
                if (u == null) throw new Exception("İndirilenler klasörüne yazılamadı");
                try (OutputStream o = getContentResolver().openOutputStream(u)) { o.write(b); }
            } else {
                File kl = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "");
                kl.mkdirs();
                File f = new File(kl, guvenli);
                try (OutputStream o = new FileOutputStream(f)) { o.write(b); }
                u = FileProvider.getUriForFile(this, getPackageName() + ".dosya", f);
            }
            // u and t are final so the Open and Share button lambdas can capture them.
            new AlertDialog.Builder(this)
                .setTitle("Dosya kaydedildi")
                .setMessage(guvenli + "\n\nKonum: İndirilenler / " + klasor)
                .setPositiveButton("Aç", (d, i) -> ac(u, t, false))
                .setNeutralButton("Paylaş", (d, i) -> ac(u, t, true))
                .setNegativeButton("Tamam", null)
                .show();
        } catch (Exception e) {
            Toast.makeText(this, "Dosya kaydedilemedi: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    void ac(Uri u, String tur, boolean paylas) {
        try {
            Intent i;
            if (paylas) {
                i = new Intent(Intent.ACTION_SEND);
                i.setType(tur);
                i.putExtra(Intent.EXTRA_STREAM, u);
            } else {
                i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(u, tur);
            }
            // The receiving app gets read access to the URI; the chooser lets the user pick which
            // app.
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(i, paylas ? "Paylaş" : "Aç"));
        } catch (Exception e) {
            Toast.makeText(this, "Bu dosyayı açacak uygulama bulunamadı (Word, Excel veya WPS Office gerekebilir).", Toast.LENGTH_LONG).show();
        }
    }

    /* HTML'i cihazın yazıcı sürücüsüyle sistemin yazdırma ekranında aç. Yerel dosya erişimi kapalı
       olduğu için önce asset alıcısıyla yüklenir, sayfa hazır olunca yazdırılır. */
    void yazdirHtml(String html, String baslik) {
        // Each print request builds a fresh off-screen view and replaces the previous reference.
        yaziciGorunum = new WebView(this);
        // Scripts in the copied HTML do not run in the print view; it only lays out the page.
        yaziciGorunum.getSettings().setJavaScriptEnabled(false);
        yaziciGorunum.setWebViewClient(new WebViewClientCompat() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
                // Relative asset links in the printed HTML load through the same asset loader as
                // the main view.
                return yukleyici.shouldInterceptRequest(r.getUrl());
            }
            @Override
            public void onPageFinished(WebView v, String url) {
                // Printing starts only once the page has loaded, with A4 as the default paper; a
                // blank title falls back to the app name.
                PrintManager pm = (PrintManager) getSystemService(PRINT_SERVICE);
                String ad = (baslik == null || baslik.trim().isEmpty()) ? getString(R.string.app_name) : baslik.trim();
                pm.print(ad, v.createPrintDocumentAdapter(ad), new PrintAttributes.Builder()
                        .setMediaSize(PrintAttributes.MediaSize.ISO_A4).build());
            }
        });
        yaziciGorunum.loadDataWithBaseURL(
                "https://" + KOK + "/assets/web/app/", html, "text/html", "UTF-8", null);
    }

    class Istemci extends WebViewClientCompat {
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
            // Returns null for URLs outside the asset paths, so those load normally.
            return yukleyici.shouldInterceptRequest(r.getUrl());
        }
        @Override
        public void onPageFinished(WebView v, String url) {
            // A page queued by onCreate after a restore is opened once, on the first finished
            // load, then cleared.
            if (bekleyenSayfa != null) { sayfaAc(bekleyenSayfa); bekleyenSayfa = null; }
        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
            Uri u = r.getUrl();
            // The asset host and blob, data and about URLs stay in the WebView; every other URL
            // goes to an external app, and if none can open it the load is still blocked.
            if (KOK.equals(u.getHost())) return false;
            String sc = u.getScheme();
            if ("blob".equals(sc) || "data".equals(sc) || "about".equals(sc)) return false;
            try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (Exception ignored) { }
            return true;
        }
    }

    class Krom extends WebChromeClient {
        @Override
        public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> geri, FileChooserParams p) {
            // Answers a chooser request still pending with null before taking the new one, so no
            // callback is left unanswered.
            if (dosyaGeri != null) dosyaGeri.onReceiveValue(null);
            dosyaGeri = geri;

            /* Yalnızca resim türleri istenirse fotoğraf seçme ve kamera ile çekme sunulur */
            boolean resim = false;
            String[] turler = p.getAcceptTypes();
            if (turler != null && turler.length > 0) {
                resim = true;
                for (String t : turler) if (t == null || !t.trim().startsWith("image")) { resim = false; break; }
            }

            /* Foto seçme (galeri + dosyalar) */
            Intent sec = new Intent(Intent.ACTION_GET_CONTENT);
            sec.addCategory(Intent.CATEGORY_OPENABLE);
            sec.setType(resim ? "image/*" : "*/*");
            if (p.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE)
                sec.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

            Intent secici = Intent.createChooser(sec, resim ? "Fotoğraf seçin veya çekin" : "Dosya seçin");

            /* Fotoğraf istendiyse aynı sistem seçicisine "kameradan çek" seçeneği ilave edilir.
               Çekilen fotoğraf uygulamaya ait önbelleğe yazılır. */
            kameraUri = null;
            if (resim) {
                try {
                    File kl = new File(getCacheDir(), "kamera"); kl.mkdirs();
                    // The timestamp gives each capture its own file name in the cache folder
                    // "kamera".
                    File f = new File(kl, "foto_" + System.currentTimeMillis() + ".jpg");
                    kameraUri = FileProvider.getUriForFile(MainActivity.this, getPackageName() + ".dosya", f);
                    Intent kam = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    kam.putExtra(MediaStore.EXTRA_OUTPUT, kameraUri);
                    kam.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    secici.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{kam});  /* seçicinin en üstünde "Kamera" */
                } catch (Exception e) { kameraUri = null; }
            }
            // Returning true promises the callback will be answered in onActivityResult; if no
            // activity can handle the chooser, it is answered with null here instead.
            try { startActivityForResult(secici, DOSYA_SEC); return true; }
            catch (ActivityNotFoundException e) { dosyaGeri.onReceiveValue(null); dosyaGeri = null; return false; }
        }
    }

    /* Web sayfasından gelen çağrılar: paylaşım dosyası kaydı, ekran yönü, Drive eşitlemesi,
       bilgisayar bağlantısı ve yazdırma. Kopru nesnesi WebView'den ayrı iş parçacığından çağrılabilir. */
    class Kopru {
        @JavascriptInterface
        public void widget(String json) {           /* özet verisini widget için yerelde sakla */
            // Null input or more than 400000 characters is dropped without saving.
            if (json == null || json.length() > 400000) return;
            getSharedPreferences("widget", MODE_PRIVATE).edit().putString("veri", json).apply();
            Intent i = new Intent("tr.edu.zalrivia.isg.WIDGET_GUNCELLE");
            // The package restriction keeps the update broadcast inside this app.
            i.setPackage(getPackageName());
            sendBroadcast(i);
        }
        @JavascriptInterface
        public void kaydet(String ad, String tur, String b64) {
            // Bridge methods run on a background thread, while dialogs and toasts need the UI
            // thread.
            runOnUiThread(() -> dosyaKaydet(ad, tur, b64));
        }
        @JavascriptInterface
        public void yon(String y) {
            // The choice is saved first, so onCreate applies the same orientation on the next
            // launch.
            runOnUiThread(() -> { ayar.edit().putString("yon", y).apply(); yonUygula(y); });
        }

        @JavascriptInterface
        public String driveDurum() {
            // Answers synchronously on the bridge thread, e.g. {"bagli":true,"ad":"Google Drive /
            // isg.json"}, or {"bagli":false,"ad":""} when no URI is stored.
            Uri u = driveUri();
            try { JSONObject o = new JSONObject();
                o.put("bagli", u != null);
                o.put("ad", u == null ? "" : "Google Drive / " + dosyaAdi(u));
                return o.toString(); } catch (Exception e) { return "{\"bagli\":false}"; }
        }

        @JavascriptInterface
        public void driveSec() { runOnUiThread(MainActivity.this::driveSecPenceresi); }

        @JavascriptInterface
        public void driveOku(String id) {
            // The URI is read when the call arrives, while the file read itself waits its turn on
            // the executor behind earlier writes.
            Uri u = driveUri();
            executor.execute(() -> { if (u == null) { jsCevap(id, null, "Drive eşitlemesi kurulmadı"); return; }
                try (InputStream in = getContentResolver().openInputStream(u)) {
                    ByteArrayOutputStream b = new ByteArrayOutputStream(); byte[] t = new byte[65536]; int n;
                    while ((n = in.read(t)) > 0) b.write(t, 0, n);
                    jsCevap(id, new String(b.toByteArray(), StandardCharsets.UTF_8), null);
                } catch (SecurityException e) { jsCevap(id, null, "Drive dosyasına erişim izni kalktı; Drive düğmesinden dosyayı yeniden seçin");
                } catch (Exception e) { jsCevap(id, null, "Drive dosyası okunamadı (" + e.getMessage() + ")"); } });
        }

        @JavascriptInterface
        public void driveYaz(String id, String metin) {
            Uri u = driveUri();
            executor.execute(() -> { if (u == null) { jsCevap(id, null, "Drive eşitlemesi kurulmadı"); return; }
                byte[] b = metin.getBytes(StandardCharsets.UTF_8);
                OutputStream o;
                // "wt" truncates so that shorter content leaves no old tail; providers that reject
                // it get plain "w" instead.
                try { o = getContentResolver().openOutputStream(u, "wt"); }
                catch (Exception e) {
                    try { o = getContentResolver().openOutputStream(u, "w"); }
                    catch (Exception e2) { jsCevap(id, null, "Drive dosyasına yazılamadı (" + e2.getMessage() + ")"); return; } }
                try (OutputStream oo = o) { oo.write(b); oo.flush(); }
                catch (Exception e) { jsCevap(id, null, "Drive dosyasına yazılamadı (" + e.getMessage() + ")"); return; }
                // "ok" is sent only after the stream has been written, flushed and closed without
                // error.
                jsCevap(id, "ok", null); });
        }

        /* Bilgisayar bağlantısı (LAN): bilgisayardaki programa okuma/yazma isteği */
        @JavascriptInterface
        public void pcOku(String id, String adres) {
            // Reads send a GET and writes a JSON POST; both share the executor with Drive work, so
            // all of them run in call order.
            executor.execute(() -> pcIstek(id, adres, null));
        }
        @JavascriptInterface
        public void pcYaz(String id, String adres, String metin) {
            executor.execute(() -> pcIstek(id, adres, metin));
        }

        /* HTML'i cihazın yazıcısıyla yazdır (PDF'e de basılabilir) */
        @JavascriptInterface
        public void yazdir(String html, String baslik) {
            runOnUiThread(() -> yazdirHtml(html, baslik));
        }
    }

    /* Cihazın kendi Türkçe ses motoru: metni okur, bittiğini döndürür ve durdurabilir. */
    class Ses {
        @JavascriptInterface
        public int speak(String metin) {
            // Waits up to 30 × 100 ms = 3 s for engine set-up; if it is still -9 after that, it
            // reports -3.
            int i = 0;
            while (i < 30 && sesDurum == -9) {
                try { Thread.sleep(100); } catch (InterruptedException e) { break; }
                i++;
            }
            if (sesDurum != 0) return sesDurum == -9 ? -3 : sesDurum;
            konusuyor = true;
            // QUEUE_FLUSH cuts off anything still playing; a utterance id that differs on each
            // call makes the progress listener fire for this utterance.
            int r = tts.speak(metin == null ? "" : metin, TextToSpeech.QUEUE_FLUSH, null, "o" + System.nanoTime());
            // If the engine refuses the request, the flag is reset so isSpeaking does not stay
            // true.
            if (r != TextToSpeech.SUCCESS) { konusuyor = false; return -3; }
            return 0;
        }
        @JavascriptInterface
        public void hiz(float h) { if (tts != null && h > 0.1f && h <= 4f) tts.setSpeechRate(h); }
        @JavascriptInterface
        public boolean isSpeaking() { return konusuyor || (tts != null && tts.isSpeaking()); }
        @JavascriptInterface
        public void stop() { konusuyor = false; if (tts != null) tts.stop(); }
    }

    /**
     * Replaces window.print with a call that sends the whole current document, with a doctype
     * added, and its title (or 'Belge') to AndroidKopru.yazdir; errors are caught so page scripts
     * keep running.
     */
    static final String YAZDIR_JS = "(function(){try{window.print=function(){try{"
            + "AndroidKopru.yazdir('<!doctype html>'+document.documentElement.outerHTML,document.title||'Belge');"
            + "}catch(e){}};}catch(e){}})();";
}
