/*
 * Exercises MainActivity's AndroidKopru and AndroidTTS JavaScript interfaces under Robolectric.
 * The areas covered are saving files through MediaStore with the open and share dialog, keeping
 * the screen orientation, picking a Drive document and then reading and writing it, printing
 * through a separate WebView, text-to-speech return codes, and widget data. Each test gets a new
 * activity and bridge from baslat. Background bridge work is settled by cevap, which the other
 * test class of the package also uses.
 */
package tr.edu.zalrivia.isg;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.util.Base64;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/* Sayfanın AndroidKopru ve AndroidTTS ile yaptığı işler (6, 7, 8, 10, 11, 12) */
@RunWith(RobolectricTestRunner.class)
public class KopruTest {

    MainActivity a;
    MainActivity.Kopru k;

    @Before
    public void baslat() throws Exception {
        // The cache is cleared before the activity is built, because FileProvider URIs made during
        // the test must map to this test's cache directory.
        MainActivityTest.fileProviderOnbelleginiTemizle();
        a = MainActivityTest.baslat(new Intent());
        k = (MainActivity.Kopru) shadowOf(a.webView).getJavascriptInterface("AndroidKopru");
    }

    /* Sıradaki Drive/bilgisayar işleri biter, cevap ana iş parçacığında sayfaya verilir */
    static String cevap(MainActivity a) throws Exception {
        // Waiting on an empty task submitted after the bridge's work assumes the executor runs
        // tasks in submission order. The main looper is then idled so that the callback posted
        // back to the main thread has been evaluated before the last script is read.
        a.executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(a.webView).getLastEvaluatedJavascript();
    }

    @Test
    public void kaydet_temizAdlaYazar_acPaylas_hatadaUyari() throws Exception {
        ShadowContentResolver cr = shadowOf(a.getContentResolver());

        byte[] veri = "[{\"m\":\"ş\"}]".getBytes(StandardCharsets.UTF_8);
        // The name "rapor 1/2:a.json" shows that the slash and the colon become underscores while
        // the space is kept. The data arrives as Base64 without line breaks.
        k.kaydet("rapor 1/2:a.json", "application/json", Base64.encodeToString(veri, Base64.NO_WRAP));
        ContentValues cv = cr.getInsertStatements().get(0).getContentValues();
        assertEquals("rapor 1_2_a.json", cv.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("Download/" + a.getString(R.string.app_name), cv.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));

        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Dosya kaydedildi", shadowOf(d).getTitle());
        // The positive button starts a chooser whose EXTRA_INTENT holds the ACTION_VIEW intent for
        // the saved file.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent ac = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, ac.getAction());
        Uri u = ac.getData();
        // Reading the URI back proves that the bytes written equal the decoded input.
        try (InputStream in = a.getContentResolver().openInputStream(u)) { assertArrayEquals(veri, in.readAllBytes()); }
        // The neutral button shares the same URI through ACTION_SEND.
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent paylas = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, paylas.getAction());
        assertEquals(u, paylas.getParcelableExtra(Intent.EXTRA_STREAM));

        // An empty MIME type with the one-character Base64 input "A" makes the save fail. The
        // toast appears only after the main looper runs, so the failure is reported on the main
        // thread.
        k.kaydet("x.pdf", "", "A");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Dosya kaydedilemedi"));
    }

    @Test
    public void yon_saklanirUygulanir_yeniAcilistaDa() {
        // "dikey" maps to SENSOR_PORTRAIT and is also stored, so a second activity built
        // afterwards applies it during startup.
        k.yon("dikey");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, a.getRequestedOrientation());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT,
                MainActivityTest.baslat(new Intent()).getRequestedOrientation());
    }

    @Test
    public void drive_kurulmadan_secilince_yazOku() throws Exception {
        // Before any document is chosen, driveOku answers with a null result and the "not set up"
        // error, and driveDurum reports bagli false.
        k.driveOku("1");
        assertEquals("window.__driveCevap&&window.__driveCevap(\"1\",null,\"Drive eşitlemesi kurulmadı\")", cevap(a));
        assertFalse(new JSONObject(k.driveDurum()).getBoolean("bagli"));

        // The file is created under cache/kamera because the "tr.edu.zalrivia.isg.dosya" authority
        // serves that folder. Its content URI is what the picker result returns below.
        File f = new File(a.getCacheDir(), "kamera/isg_esitleme.json");
        f.getParentFile().mkdirs();
        f.createNewFile();
        Uri u = FileProvider.getUriForFile(a, "tr.edu.zalrivia.isg.dosya", f);
        k.driveSec();
        // driveSec first shows a dialog, and only its positive button starts ACTION_OPEN_DOCUMENT
        // with request code DRIVE_AC.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        var sec = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MainActivity.DRIVE_AC, sec.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, sec.intent.getAction());
        // A RESULT_OK carrying the URI connects Drive. The status name is then "Google Drive / "
        // plus the file name, and the page is told through __driveSecildi.
        shadowOf(a).receiveResult(sec.intent, Activity.RESULT_OK, new Intent().setData(u));
        JSONObject durum = new JSONObject(k.driveDurum());
        assertTrue(durum.getBoolean("bagli"));
        assertEquals("Google Drive / isg_esitleme.json", durum.getString("ad"));
        assertEquals("window.__driveSecildi&&window.__driveSecildi()", shadowOf(a.webView).getLastEvaluatedJavascript());

        // The value holds escaped quotes. On reading, the bridge escapes it once more as a
        // JavaScript string literal, which gives the doubled backslashes expected in the next
        // assertion.
        k.driveYaz("2", "[{\"m\":\"\\\"ğ\\\"\"}]");
        assertEquals("window.__driveCevap&&window.__driveCevap(\"2\",\"ok\",null)", cevap(a));
        k.driveOku("3");
        assertEquals("window.__driveCevap&&window.__driveCevap(\"3\",\"[{\\\"m\\\":\\\"\\\\\\\"ğ\\\\\\\"\\\"}]\",null)", cevap(a));
    }

    /* Sistemin yazdırma hizmeti yerine: gelen işi kaydeder */
    @Implements(PrintManager.class)
    public static class YaziciGolgesi {
        /**
         * The fields are static because Robolectric creates the shadow instance itself. The test
         * resets ad before printing.
         */
        static String ad;
        static PrintAttributes nitelik;
        /**
         * Returns null instead of a PrintJob; the test reads only the job name and the attributes.
         */
        @Implementation
        protected PrintJob print(String is, PrintDocumentAdapter belge, PrintAttributes n) { ad = is; nitelik = n; return null; }
    }

    @Test
    @Config(shadows = YaziciGolgesi.class)
    public void yazdir_varlikAdresindenYukler_sayfaBitinceA4Yazdirir() {
        YaziciGolgesi.ad = null;
        // The HTML loads in yaziciGorunum with a base URL under assets/web/app/, so relative links
        // resolve to the app assets. The job name "  Rapor " is trimmed to "Rapor".
        k.yazdir("<p>x</p>", "  Rapor ");
        var y = shadowOf(a.yaziciGorunum).getLastLoadDataWithBaseURL();
        assertEquals("https://appassets.androidplatform.net/assets/web/app/", y.baseUrl);
        assertEquals("<p>x</p>", y.data);
        // Nothing is printed until the page has finished loading. onPageFinished then starts the
        // job with A4 paper.
        assertNull(YaziciGolgesi.ad);
        shadowOf(a.yaziciGorunum).getWebViewClient().onPageFinished(a.yaziciGorunum, y.baseUrl);
        assertEquals("Rapor", YaziciGolgesi.ad);
        assertEquals(PrintAttributes.MediaSize.ISO_A4, YaziciGolgesi.nitelik.getMediaSize());
    }

    @Test
    public void sesliOkuma_turkceVarsa0_yoksa2_motorYoksa3() {
        MainActivity.Ses s = (MainActivity.Ses) shadowOf(a.webView).getJavascriptInterface("AndroidTTS");
        shadowOf(a.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The engine started, but no Turkish locale is available yet, so speak returns -2.
        assertEquals(-2, s.speak("merhaba"));

        ShadowTextToSpeech.addLanguageAvailability(new Locale("tr", "TR"));
        // A new activity and interface are taken after tr-TR availability has been registered.
        a = MainActivityTest.baslat(new Intent());
        s = (MainActivity.Ses) shadowOf(a.webView).getJavascriptInterface("AndroidTTS");
        shadowOf(a.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(0, s.speak("merhaba"));
        assertEquals("merhaba", shadowOf(a.tts).getLastSpokenText());
        // isSpeaking is true after speak and false after stop.
        assertTrue(s.isSpeaking());
        s.stop();
        assertTrue(shadowOf(a.tts).isStopped());
        assertFalse(s.isSpeaking());

        shadowOf(a.tts).getOnInitListener().onInit(TextToSpeech.ERROR);
        // An engine that fails to start makes speak return -3.
        assertEquals(-3, s.speak("merhaba"));
    }

    @Test
    public void widget_saklanir_paketeYayinlanir_fazlaUzunAtilir() {
        // The JSON is stored under "veri" in the "widget" preferences, and WIDGET_GUNCELLE is
        // broadcast only to the app's own package.
        k.widget("{\"adet\":1}");
        assertEquals("{\"adet\":1}", a.getSharedPreferences("widget", Activity.MODE_PRIVATE).getString("veri", null));
        var y = shadowOf(a.getApplication()).getBroadcastIntents();
        assertEquals("tr.edu.zalrivia.isg.WIDGET_GUNCELLE", y.get(0).getAction());
        assertEquals("tr.edu.zalrivia.isg", y.get(0).getPackage());

        // A value of 400001 characters is rejected: the earlier value stays and no second
        // broadcast is sent.
        k.widget("x".repeat(400001));
        assertEquals("{\"adet\":1}", a.getSharedPreferences("widget", Activity.MODE_PRIVATE).getString("veri", null));
        assertEquals(1, shadowOf(a.getApplication()).getBroadcastIntents().size());
    }
}
