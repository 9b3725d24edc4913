/* Yerine geçen (stand-in): bilgisayardaki programın HTTP sunucusu yerine, yalnızca 127.0.0.1'de.
   Uygulamanın bilgisayar bağlantısı (pcOku / pcYaz) bununla denenir.
   Başlatma: java stubs/BilgisayarSunucusu.java <port> <bağlantı kodu>
   /kayitlar?kod=<kod>: GET son yazılan JSON'u, POST gövdeyi saklayıp "ok" döner; kod yanlışsa 403,
   başka yol 404. */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class BilgisayarSunucusu {

    static byte[] kayitlar = new byte[0];

    public static void main(String[] a) throws Exception {
        String kod = a[1];
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(a[0])), 0);
        s.createContext("/", x -> {
            try (x) {
                if (!"/kayitlar".equals(x.getRequestURI().getPath())) { cevap(x, 404, new byte[0]); return; }
                if (!("kod=" + kod).equals(x.getRequestURI().getQuery())) { cevap(x, 403, new byte[0]); return; }
                // Varsayılan yürütücü istekleri tek iş parçacığında sırayla işler
                if ("POST".equals(x.getRequestMethod())) {
                    kayitlar = x.getRequestBody().readAllBytes();
                    cevap(x, 200, "ok".getBytes(StandardCharsets.UTF_8));
                } else cevap(x, 200, kayitlar);
            }
        });
        s.start();
        System.out.println("Dinleniyor: 127.0.0.1:" + s.getAddress().getPort());
    }

    static void cevap(HttpExchange x, int durum, byte[] govde) throws java.io.IOException {
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(durum, govde.length == 0 ? -1 : govde.length);
        if (govde.length > 0) x.getResponseBody().write(govde);
    }
}
