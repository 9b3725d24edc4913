/*
 * Tests the bridge's pcYaz and pcOku calls against an HTTP server started as a separate Java
 * process on a loopback port, with access code "k 1". The server is started once for the whole
 * class, and the first line it prints gives the address. Each call builds a fresh activity, drives
 * it through the AndroidKopru interface, and returns the JavaScript callback that the activity
 * evaluates. Because of that, the data shared between a write and a later read lives only in the
 * server.
 */
package tr.edu.zalrivia.isg;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/* Bilgisayar bağlantısı (iş 9): stubs/ içindeki sunucuya pcOku / pcYaz */
@RunWith(RobolectricTestRunner.class)
public class BilgisayarBaglantisiTest {

    static Process sunucu;
    static String adres;

    @BeforeClass
    public static void sunucuyuBaslat() throws Exception {
        // Port 0 lets the system choose a free port, and the java launcher runs the .java source
        // directly. The code "k 1" contains a space, which is why the test URLs send it as %20.
        sunucu = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/BilgisayarSunucusu.java", "0", "k 1").redirectErrorStream(true).start();
        // Only the first output line is read, and the read blocks until it arrives, so the tests
        // start only after the server has printed its listening address.
        String satir = new BufferedReader(new InputStreamReader(sunucu.getInputStream())).readLine();
        adres = "http://" + satir.substring(satir.indexOf("127.0.0.1"));
    }

    @AfterClass
    public static void sunucuyuDurdur() { sunucu.destroy(); }

    static String cagir(java.util.function.Consumer<MainActivity.Kopru> c) throws Exception {
        MainActivity a = MainActivityTest.baslat(new Intent());
        c.accept((MainActivity.Kopru) shadowOf(a.webView).getJavascriptInterface("AndroidKopru"));
        return KopruTest.cevap(a);
    }

    @Test
    public void yazilanOkunur() throws Exception {
        // The server compares the decoded query, so "kod=k%201" matches the code "k 1".
        String url = adres + "/kayitlar?kod=k%201";
        assertEquals("window.__driveCevap&&window.__driveCevap(\"y\",\"ok\",null)",
                cagir(k -> k.pcYaz("y", url, "[{\"m\":\"ç\"}]")));
        // The stored body comes back as a JavaScript string literal, so its inner quotes are
        // escaped, and the "ç" survives the UTF-8 round trip.
        assertEquals("window.__driveCevap&&window.__driveCevap(\"o\",\"[{\\\"m\\\":\\\"ç\\\"}]\",null)",
                cagir(k -> k.pcOku("o", url)));
    }

    @Test
    public void yanlisKod_bosHata_kapaliBaglanti() throws Exception {
        // A wrong code gets the server's 403, which the bridge reports as "Bağlantı kodu yanlış".
        // The 404 for an unknown path is passed on as a status number.
        assertEquals("window.__driveCevap&&window.__driveCevap(\"1\",null,\"Bağlantı kodu yanlış\")",
                cagir(k -> k.pcOku("1", adres + "/kayitlar?kod=x")));
        assertEquals("window.__driveCevap&&window.__driveCevap(\"2\",null,\"Bilgisayar yanıtı: 404\")",
                cagir(k -> k.pcOku("2", adres + "/yok")));
        int bos;
        // The socket is opened on port 0 and closed at once, which leaves a port that was just
        // free and now has no listener, so the connection fails.
        try (ServerSocket s = new ServerSocket(0)) { bos = s.getLocalPort(); }
        assertTrue(cagir(k -> k.pcOku("3", "http://127.0.0.1:" + bos + "/kayitlar"))
                .contains("Bilgisayara ulaşılamadı"));
    }
}
