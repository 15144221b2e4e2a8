/*
 * Stand-in for the Bluetooth gateway device (the PC that carries the app's requests when the
 * connection type is BLUETOOTH), for runs and tests on this machine. It answers one RFCOMM
 * connection as A11_ListaDispositivos and util.SocketBluetooth expect; every frame ends with
 * "EOF\r\n". "Configuracion Cliente" is answered "Servicio OK"; any other frame is a full http URL,
 * which it fetches (from the stand-in server) and answers with the body. Then it reads the app's
 * "Respuesta OK". The host hands it the two ends of each connection the app opens.
 */
package servidor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;

public class PasarelaBluetooth {

    static final String EOF = "EOF\r\n";

    /** Serves one connection: desdeApp carries what the app writes, haciaApp what it reads. */
    public static void atender(InputStream desdeApp, OutputStream haciaApp) throws IOException {
        String pedido = leer(desdeApp);
        byte[] respuesta = pedido.equals("Configuracion Cliente")
                ? "Servicio OK".getBytes(StandardCharsets.UTF_8) : traer(pedido);
        haciaApp.write(respuesta);
        haciaApp.write(EOF.getBytes(StandardCharsets.UTF_8));
        haciaApp.flush();
        leer(desdeApp);
    }

    /** One frame without its terminator, or what came before the stream ended. */
    static String leer(InputStream in) throws IOException {
        ByteArrayOutputStream trama = new ByteArrayOutputStream();
        int b;
        while (!trama.toString(StandardCharsets.ISO_8859_1).endsWith(EOF) && (b = in.read()) != -1) {
            trama.write(b);
        }
        String texto = trama.toString(StandardCharsets.UTF_8);
        return texto.endsWith(EOF) ? texto.substring(0, texto.length() - EOF.length()) : texto;
    }

    /**
     * The body the URL answers, read as the app's HTTP path reads it (ISO-8859-1) and sent in the
     * charset the app decodes Bluetooth replies with (UTF-8); "-2", the app's own no-connection
     * code, when it cannot be fetched.
     */
    static byte[] traer(String url) {
        try (InputStream in = URI.create(url).toURL().openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1).getBytes(StandardCharsets.UTF_8);
        } catch (IOException | IllegalArgumentException e) {
            return "-2".getBytes(StandardCharsets.UTF_8);
        }
    }
}
