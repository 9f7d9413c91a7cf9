// Small working replacement of the OTP web service that Home asks for its codes (https://otp-service.example),
// which can't be had here. GET /web_otp?qrdata=... answers the current RFC 6238 TOTP of each entry that Home packs,
// as "name:code" pairs joined by "<br>". Start: OtpService PORT (it listens on 127.0.0.1).
package otpservice;

import com.sun.net.httpserver.HttpServer;

import org.apache.commons.codec.binary.Base32;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class OtpService {
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/web_otp", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            String qrdata = URLDecoder.decode(query.substring(query.indexOf("qrdata=") + 7), StandardCharsets.UTF_8);
            byte[] body = codes(qrdata, System.currentTimeMillis() / 30000).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    // Each entry ends in "(nl)"; its fields, split by "()", are label, account, secret, issuer and description
    static String codes(String qrdata, long step) {
        List<String> pairs = new ArrayList<>();
        for (String entry : qrdata.split("\\(nl\\)")) {
            String[] fields = entry.split("\\(\\)", -1);
            String name = fields[3].isEmpty() ? fields[1] : fields[3] + " (" + fields[1] + ")";
            pairs.add(name.replace(":", "") + ":" + totp(fields[2], step));
        }
        return String.join("<br>", pairs);
    }

    static String totp(String secret, long step) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(new Base32().decode(secret.toUpperCase()), "HmacSHA1"));
            byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
            int binary = ByteBuffer.wrap(hash, hash[19] & 0xf, 4).getInt() & 0x7fffffff;
            return String.format("%06d", binary % 1000000);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
    }
}
