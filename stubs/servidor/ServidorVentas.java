/*
 * Stand-in for the app's back-end server (gateway, consultasandroid2.php, descargasandroid2.php),
 * for runs and tests on this machine. It is written from the app's own callers: every reply has
 * the format that the calling class parses. Data comes from a plain seed file (semilla.txt) and
 * whatever the app uploads is kept in memory for the life of the process.
 *
 * Run: java servidor.ServidorVentas <port> [seed path, default stubs/servidor/semilla.txt]
 * Point the app's gateway1 at 127.0.0.1:<port> (10.0.2.2:<port> from an emulator).
 */
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every read or change of the shared lists and maps happens under this object's monitor:
 * consultas, descargas and each accessor are synchronized. The four pool threads therefore serve
 * requests one at a time wherever state is involved. atender itself is not synchronized; it only
 * parses the query and writes the reply bytes.
 */
public class ServidorVentas {

    /**
     * atender matches these paths exactly against the raw, undecoded request path. Any other path
     * is answered with status 404 and the body "-1".
     */
    public static final String GATEWAY = "/ventas/gateway/gatewayAndroid.php";
    public static final String CONSULTAS = "/ventas/java/consultasandroid2.php";
    public static final String DESCARGAS = "/ventas/java/descargasandroid2.php";

    /** The app works in a fixed GMT-5 offset (Utilidades.getDate). */
    static final ZoneOffset ZONA = ZoneOffset.ofHours(-5);
    /** Week numbers as A40_TipoIndicador gets them: minimal 4 days; Sunday first, as on a es-CO device. */
    static final WeekFields SEMANAS = WeekFields.of(DayOfWeek.SUNDAY, 4);

    // ---- Read-only views handed to tests -------------------------------------------------------

    public record Cliente(String empresa, String cedula, String dia, String nit, String sucursal,
                          String razonSocial, String contacto, String telefono, String direccion,
                          String email, String cupo, int disponible, boolean prospecto) { }

    /**
     * precio is per unit and iva is a percentage: totals multiply by 1 + iva/100. dctoProducto is
     * a per-unit discount, so callers multiply it by cantidad.
     */
    public record Linea(String producto, int cantidad, int cambios, double precio, double iva,
                        String novedad, double dctoProducto) { }

    /**
     * fecha and fechaGps are stored with a space instead of '_'. fechaDe reads the calendar date
     * from fecha when orders are filtered by day or month.
     */
    public record Pedido(long id, String empresa, String cedula, String dia, String nit, String sucursal,
                         String novedad, String fecha, String latitud, String longitud, String fechaGps,
                         double descuento, double subtotal, double total, String observaciones,
                         List<Linea> lineas) { }

    public record Visita(long id, String empresa, String cedula, String dia, String novedad, String nit,
                         String sucursal, String fecha, String latitud, String longitud, String fechaGps) { }

    /**
     * valor is subtracted from the matching invoice's saldo when the collection arrives; tipo is
     * compared as the text "0".
     */
    public record Pago(String nit, String factura, double valor, String numero, String tipo) { }

    /**
     * campos is an unmodifiable copy of the whole decoded query, in arrival order, so every
     * parameter the app sent stays visible to tests.
     */
    public record Recaudo(String empresa, String cedula, String nit, String sucursal, String fecha,
                          String consecutivo, double total, Map<String, String> campos, List<Pago> facturas) { }

    // ---- Internal state -------------------------------------------------------------------------

    private static final class Empresa {
        /**
         * These fields are the seed columns in order. Apart from id, clave, cedula and vendedor,
         * they are only echoed back in the login JSON.
         */
        String id, clave, cedula, vendedor, recaudos, consecutivo, url, sucursal, dcto, linea, impresion, barcode;
        int usarGps;
    }

    /**
     * inventario is changed in place by mover. Orders take stock off with no floor, so it can fall
     * below zero.
     */
    private static final class Producto {
        String empresa, cod, nombre, nombreLinea;
        int linea, precio, embalaje, iva, descuento;
        long inventario;
    }

    /**
     * saldo is reduced in place by recibirRecaudo. The Factura is removed from cartera once it
     * counts as paid.
     */
    private static final class Factura {
        String empresa, nit, sucursal, numero, fecha, vence;
        double saldo;
    }

    /**
     * pendiente "S" marks a novelty that leaves the customer pending (see dejaPendiente); id is
     * matched against the novedad text the app uploads.
     */
    private record Novedad(String empresa, int id, int tipo, String codigo, String nombre, String pendiente) { }

    /**
     * This is the port that was asked for; with 0 the system chooses one, and puerto() reports the
     * bound port only while running.
     */
    private final int puertoPedido;
    /**
     * Keyed by company id. A later seed line with the same id replaces the earlier one while
     * keeping its first position.
     */
    private final Map<String, Empresa> empresas = new LinkedHashMap<>();
    private final Map<String, List<String>> rutas = new HashMap<>();          // empresa|cedula -> days
    private final Map<String, double[]> presupuestos = new HashMap<>();       // empresa|cedula -> {budget, prior sales}
    /**
     * Seeded customers come first, then prospects uploaded through opcion=7 (prospecto true),
     * which may also replace entries.
     */
    private final List<Cliente> clientes = new ArrayList<>();
    private final List<Novedad> novedades = new ArrayList<>();
    private final List<Producto> productos = new ArrayList<>();
    private final List<Factura> cartera = new ArrayList<>();
    /**
     * Keyed by id so that detallePedido and the idPedido replacement look orders up directly. A
     * replaced order keeps its place because put on an existing key does not move it.
     */
    private final Map<Long, Pedido> pedidos = new LinkedHashMap<>();
    private final List<Visita> visitas = new ArrayList<>();
    private final List<Recaudo> recaudos = new ArrayList<>();
    /**
     * Seeded orders draw from this counter first, so with two seeded orders the first upload gets
     * 5003.
     */
    private long siguienteId = 5001;   // one id space for orders and visits (both end up in pedidos.enviado)

    private HttpServer servidor;
    private ExecutorService hilos;
    /** When true each request and the start of its reply are written to stderr (set by main). */
    public volatile boolean registro;

    /**
     * The seed is loaded eagerly, before any socket exists. An unreadable file throws
     * UncheckedIOException and a bad line throws IllegalArgumentException naming that line.
     */
    public ServidorVentas(int puerto, String rutaSemilla) {
        this.puertoPedido = puerto;
        try {
            cargarSemilla(Files.readAllLines(Path.of(rutaSemilla), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) {
        if (args.length < 1) {
            System.err.println("usage: java servidor.ServidorVentas <port> [seed file]");
            System.exit(2);
        }
        // The port is parsed with Integer.parseInt, so a non-numeric argument ends the program
        // with NumberFormatException.
        ServidorVentas s = new ServidorVentas(Integer.parseInt(args[0]),
                args.length > 1 ? args[1] : "stubs/servidor/semilla.txt");
        s.registro = true;
        s.start();
        System.err.println("ServidorVentas on http://127.0.0.1:" + s.puerto() + GATEWAY);
    }

    /**
     * The server binds the loopback address only. A backlog of 0 means the system default, and one
     * context on "/" receives every path so that atender can answer unknown ones itself.
     */
    public synchronized void start() {
        try {
            servidor = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), puertoPedido), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Four threads accept connections, but handler work is serialized on the monitor, so at
        // most one request touches the data at a time.
        hilos = Executors.newFixedThreadPool(4);
        servidor.setExecutor(hilos);
        servidor.createContext("/", this::atender);
        servidor.start();
    }

    /**
     * stop(0) does not wait for exchanges in progress, and shutdownNow interrupts the pool
     * threads. Setting servidor to null makes a second stop do nothing and makes puerto() fall
     * back to the requested port.
     */
    public synchronized void stop() {
        if (servidor != null) {
            servidor.stop(0);
            hilos.shutdownNow();
            servidor = null;
        }
    }

    /** The port actually bound (useful when started with port 0). */
    public synchronized int puerto() {
        return servidor != null ? servidor.getAddress().getPort() : puertoPedido;
    }

    public synchronized List<Pedido> pedidos() { return List.copyOf(pedidos.values()); }

    public synchronized List<Visita> visitas() { return List.copyOf(visitas); }

    public synchronized List<Recaudo> recaudos() { return List.copyOf(recaudos); }

    public synchronized List<Cliente> clientes() { return List.copyOf(clientes); }

    /** Stock held for a product of a company, or null if there is no such product. */
    public synchronized Long inventario(String empresa, String cod) {
        // Returns the first product of the company with that code; boxing the long inventario
        // gives the Long result.
        Producto p = producto(empresa, cod);
        return p == null ? null : p.inventario;
    }

    /** Balance still owed on an invoice, or null once it is paid in full (or never existed). */
    public synchronized Double saldo(String empresa, String factura) {
        // Paid invoices were removed from cartera, so a paid invoice finds no match and yields
        // null. Only the first match is returned.
        for (Factura f : cartera) {
            if (f.empresa.equals(empresa) && f.numero.equals(factura)) return f.saldo;
        }
        return null;
    }

    // ---- HTTP -----------------------------------------------------------------------------------

    private void atender(HttpExchange ex) throws IOException {
        // The raw path is used undecoded, so the constants must match byte for byte. The raw query
        // goes through parsearConsulta's own lenient decoding.
        String ruta = ex.getRequestURI().getRawPath();
        String crudo = ex.getRequestURI().getRawQuery();
        Map<String, String> q = parsearConsulta(crudo);
        String r;
        try {
            switch (ruta) {
                case GATEWAY -> {
                    String h = ex.getRequestHeaders().getFirst("Host");
                    // A request without a Host header, such as plain HTTP/1.0, falls back to the
                    // loopback address and the bound port.
                    if (h == null || h.isBlank()) h = "127.0.0.1:" + puerto();
                    r = "OK+1;" + h + ";" + h + ";" + h + ";" + h;
                }
                case CONSULTAS -> r = consultas(q);
                case DESCARGAS -> r = descargas(q);
                default -> r = null;
            }
        } catch (RuntimeException e) {
            // Any runtime failure in a handler is printed and answered with "-1" and status 200.
            // That is the same body a handler returns when it rejects a request.
            e.printStackTrace();
            r = "-1";
        }
        if (registro) {
            // Replies longer than 160 characters are cut to 160 plus "..." in the log only; the
            // client still gets the full body.
            String v = r == null ? "404" : r.length() > 160 ? r.substring(0, 160) + "..." : r;
            System.err.println(ruta + (crudo == null ? "" : "?" + crudo) + "\n  -> " + v);
        }
        // Characters outside ISO-8859-1 become '?' here, because String.getBytes replaces
        // unmappable characters. An unknown path sends "-1" as its body.
        byte[] cuerpo = (r == null ? "-1" : r).getBytes(StandardCharsets.ISO_8859_1);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=ISO-8859-1");
        // Declaring the exact length sends a fixed-length body instead of chunked encoding.
        ex.sendResponseHeaders(r == null ? 404 : 200, cuerpo.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(cuerpo);
        }
    }

    /**
     * Splits on '&' and the first '=', decodes '%XX' leniently (a stray '%' stays) and keeps '+'. First value of a
     * key wins. Bytes are read as UTF-8 when they form valid UTF-8, else as ISO-8859-1.
     */
    static Map<String, String> parsearConsulta(String crudo) {
        // Insertion order is kept, and Recaudo.campos copies this map, so tests see the parameters
        // in the order they were sent.
        Map<String, String> m = new LinkedHashMap<>();
        if (crudo == null) return m;
        // For "a=1&&b&a=2&c=x=y" the result is {a=1, b="", c="x=y"}. The empty piece is skipped, b
        // has no '=' and gets "", the second a is ignored, and only the first '=' splits.
        for (String par : crudo.split("&")) {
            if (par.isEmpty()) continue;
            int i = par.indexOf('=');
            String k = decodificar(i < 0 ? par : par.substring(0, i));
            m.putIfAbsent(k, i < 0 ? "" : decodificar(par.substring(i + 1)));
        }
        return m;
    }

    /**
     * "%C3%B1" gives bytes C3 B1, which are valid UTF-8 and yield "ñ". A lone "%F1" gives one byte
     * that is not valid UTF-8, so the ISO-8859-1 fallback also yields "ñ". "50%" and "%zz" keep
     * their '%'.
     */
    static String decodificar(String s) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); ) {
            char c = s.charAt(i);
            // An escape is taken only when two more characters follow and both are hex digits;
            // otherwise the '%' is copied as an ordinary character.
            if (c == '%' && i + 2 < s.length()) {
                int h = Character.digit(s.charAt(i + 1), 16), l = Character.digit(s.charAt(i + 2), 16);
                if (h >= 0 && l >= 0) {
                    b.write(h * 16 + l);
                    i += 3;
                    continue;
                }
            }
            // '+' takes this path and stays '+'; it is never turned into a space.
            int cp = s.codePointAt(i);
            if (cp < 256) {
                b.write(cp);   // raw request-line bytes reach us as ISO-8859-1 chars: take them back as bytes
            } else {
                // Characters above 255, including surrogate pairs read whole by codePointAt, are
                // written as their UTF-8 bytes so that the UTF-8 decode below gives them back.
                byte[] u = new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8);
                b.write(u, 0, u.length);
            }
            i += Character.charCount(cp);
        }
        byte[] bytes = b.toByteArray();
        try {
            // newDecoder reports malformed input instead of substituting it, which is what makes
            // the fallback reachable. One bad byte sends the whole value through ISO-8859-1, so
            // valid multi-byte sequences in it come out as two or more Latin-1 characters.
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException e) {
            return new String(bytes, StandardCharsets.ISO_8859_1);
        }
    }

    /**
     * A missing opcion reads as "" through v and, like any unknown value, gets "-1".
     */
    protected synchronized String consultas(Map<String, String> q) {
        return switch (v(q, "opcion")) {
            case "6" -> login(q);
            case "2" -> diasRuta(q);
            default -> "-1";
        };
    }

    /**
     * Every download and upload option shares this one monitor, so an upload's stock and invoice
     * changes are never seen half done.
     */
    protected synchronized String descargas(Map<String, String> q) {
        return switch (v(q, "opcion")) {
            case "1" -> clientesDelDia(q);
            case "2" -> listaProductos(q);
            case "3" -> listaNovedades(q);
            case "4" -> carteraCliente(q);
            case "5" -> carteraRuta(q);
            case "7" -> recibirProspecto(q);
            case "10" -> recibirVisita(q);
            case "20" -> recibirRecaudo(q);
            case "23" -> puntosMapa(q);
            case "24" -> pedidosDelDia(q);
            case "25" -> detallePedido(q);
            case "26" -> indicadores(q);
            case "1111" -> recibirPedido(q);
            default -> "-1";
        };
    }

    // ---- Consultas ------------------------------------------------------------------------------

    /** opcion=6 (A01): -1 on a wrong company or password, else the JSON object A01 reads. */
    private String login(Map<String, String> q) {
        // Company id and password are compared exactly, with no trimming or case folding.
        Empresa e = empresas.get(v(q, "empresa"));
        if (e == null || !e.clave.equals(v(q, "clave"))) return "-1";
        // The next collection number is the seed value or one more than the highest consecutivo
        // uploaded for this company and its seed seller, whichever is larger. With seed 100 and
        // uploads 100 and 104 the result is 105; unparsable values count as 0.
        long cons = entero(e.consecutivo, 0);
        for (Recaudo r : recaudos) {
            if (r.empresa().equals(e.id) && r.cedula().equals(e.cedula)) cons = Math.max(cons, entero(r.consecutivo(), 0) + 1);
        }
        // String values go through json for escaping, while usargps is written as a bare number.
        return "{\"respuesta\":\"ok\",\"cedula\":" + json(e.cedula) + ",\"recaudos\":" + json(e.recaudos)
                + ",\"consecutivo\":" + json(String.valueOf(cons)) + ",\"url\":" + json(e.url)
                + ",\"sucursal\":" + json(e.sucursal) + ",\"dcto_producto\":" + json(e.dcto)
                + ",\"manejalinea\":" + json(e.linea) + ",\"impresion\":" + json(e.impresion)
                + ",\"barcode\":" + json(e.barcode) + ",\"usargps\":" + e.usarGps + "}";
    }

    /** opcion=2 on consultas (A02): the seller's route days, each ended by ';'. */
    private String diasRuta(Map<String, String> q) {
        // The days come back exactly as written in the seed, without diaNorm. The key is
        // "empresa|cedula", as for presupuestos.
        List<String> dias = rutas.get(v(q, "empresa") + "|" + v(q, "cedula"));
        if (dias == null || dias.isEmpty()) return "-1";
        StringBuilder sb = new StringBuilder();
        for (String d : dias) sb.append(d).append(';');
        return sb.toString();
    }

    // ---- Descargas ------------------------------------------------------------------------------

    /** opcion=1 (DescargarClientes): nit;sucursal;razonsocial;contacto;telefono;direccion;email;cupo;disponible&... */
    private String clientesDelDia(Map<String, String> q) {
        // Both sides are normalized, so a request for "01" matches seed customers on day "1".
        String emp = v(q, "empresa"), ced = v(q, "cedula"), dia = diaNorm(v(q, "dia"));
        // A missing or unparsable fecha means today in GMT-5.
        LocalDate fecha = fechaDe(v(q, "fecha"));
        if (fecha == null) fecha = hoy();
        StringBuilder sb = new StringBuilder();
        for (Cliente c : clientes) {
            if (!c.empresa().equals(emp) || !c.cedula().equals(ced) || !diaNorm(c.dia()).equals(dia)) continue;
            // A nonzero seed disponible always gives 1. Otherwise the customer gets 1 only if
            // visitadoEl finds a qualifying order or visit that date; for example seed 0 plus an
            // order today with a non-pending novelty gives 1.
            int disp = c.disponible() != 0 || visitadoEl(emp, c.nit(), c.sucursal(), fecha) ? 1 : 0;
            sb.append(campos(c.nit(), c.sucursal(), c.razonSocial(), c.contacto(), c.telefono(), c.direccion(),
                    c.email(), c.cupo(), String.valueOf(disp))).append('&');
        }
        // A seller with no customers that day gets "-1" rather than an empty body. Every other row
        // ends with '&'.
        return sb.length() == 0 ? "-1" : sb.toString();
    }

    /** A customer counts as visited on a date if it has an order or a visit whose novelty does not leave it pending. */
    private boolean visitadoEl(String emp, String nit, String suc, LocalDate fecha) {
        // The seller's cedula is not compared, so an order or visit by any seller of the company
        // marks the customer as visited.
        for (Pedido p : pedidos.values()) {
            if (p.empresa().equals(emp) && p.nit().equals(nit) && mismaSuc(p.sucursal(), suc)
                    && fecha.equals(fechaDe(p.fecha())) && !dejaPendiente(emp, p.novedad())) return true;
        }
        for (Visita x : visitas) {
            if (x.empresa().equals(emp) && x.nit().equals(nit) && mismaSuc(x.sucursal(), suc)
                    && fecha.equals(fechaDe(x.fecha())) && !dejaPendiente(emp, x.novedad())) return true;
        }
        return false;
    }

    private boolean dejaPendiente(String emp, String novedad) {
        for (Novedad n : novedades) {
            // The first novelty of the company whose id equals the trimmed code decides, and only
            // an exact "S" means pending. An unknown code counts as not pending, so the customer
            // is treated as visited.
            if (n.empresa().equals(emp) && String.valueOf(n.id()).equals(novedad.trim())) return "S".equals(n.pendiente());
        }
        return false;
    }

    /** opcion=2 on descargas (DescargarProductos): cod;nombre;linea;nombre_linea;precio;embalaje;inventario;iva;descuento&... */
    private String listaProductos(Map<String, String> q) {
        StringBuilder sb = new StringBuilder();
        for (Producto p : productos) {
            // Every product of the company is listed in seed order. The numeric fields print as
            // plain integers because they are stored as int and long.
            if (!p.empresa.equals(v(q, "empresa"))) continue;
            sb.append(campos(p.cod, p.nombre, String.valueOf(p.linea), p.nombreLinea, String.valueOf(p.precio),
                    String.valueOf(p.embalaje), String.valueOf(p.inventario), String.valueOf(p.iva),
                    String.valueOf(p.descuento))).append('&');
        }
        return sb.length() == 0 ? "-1" : sb.toString();
    }

    /** opcion=3 (DescargarNovedades): _id;tipo;codigo;nombre;pendiente&... (last piece dropped by the parser). */
    private String listaNovedades(Map<String, String> q) {
        StringBuilder sb = new StringBuilder();
        for (Novedad n : novedades) {
            // A novelty that belongs to another company is skipped.
            if (n.empresa().equals(v(q, "empresa"))) {
                sb.append(campos(String.valueOf(n.id()), String.valueOf(n.tipo()), n.codigo(), n.nombre(), n.pendiente())).append('&');
            }
        }
        return sb.length() == 0 ? "-1" : sb.toString();
    }

    /** opcion=4 (DescargarCartera, one customer): idempresa;nit;sucursal;factura;fecha;vence;valor&... */
    private String carteraCliente(Map<String, String> q) {
        // An empty sucursal lists the invoices of every branch of that nit; otherwise branches
        // match through mismaSuc.
        String emp = v(q, "empresa"), nit = v(q, "nit"), suc = v(q, "sucursal");
        StringBuilder sb = new StringBuilder();
        for (Factura f : cartera) {
            if (f.empresa.equals(emp) && f.nit.equals(nit) && (suc.isEmpty() || mismaSuc(f.sucursal, suc))) sb.append(factura(f));
        }
        return sb.length() == 0 ? "-1" : sb.toString();
    }

    /** opcion=5 (DescargarCartera, whole route day): invoices of the day's customers. */
    private String carteraRuta(Map<String, String> q) {
        String emp = v(q, "empresa"), ced = v(q, "cedula"), dia = diaNorm(v(q, "dia"));
        StringBuilder sb = new StringBuilder();
        // The outer loop runs over invoices, so rows follow cartera order. The break emits an
        // invoice only once even when the same customer appears twice on the route.
        for (Factura f : cartera) {
            if (!f.empresa.equals(emp)) continue;
            for (Cliente c : clientes) {
                if (c.empresa().equals(emp) && c.cedula().equals(ced) && diaNorm(c.dia()).equals(dia)
                        && c.nit().equals(f.nit) && mismaSuc(c.sucursal(), f.sucursal)) {
                    sb.append(factura(f));
                    break;
                }
            }
        }
        return sb.length() == 0 ? "-1" : sb.toString();
    }

    private static String factura(Factura f) {
        // The balance is rounded to a whole number: 1234.5 becomes "1235" and 999.4 becomes "999".
        return campos(f.empresa, f.nit, f.sucursal, f.numero, f.fecha, f.vence, String.valueOf(Math.round(f.saldo))) + "&";
    }

    /** opcion=23 (A07_Mapa): lat;lng;localizacion;cliente;contacto;fecha;vendedor& per visit/order of the seller that day. */
    private String puntosMapa(Map<String, String> q) {
        String emp = v(q, "empresa"), ced = v(q, "cedula");
        LocalDate fecha = fechaDe(v(q, "fecha"));
        if (fecha == null) fecha = hoy();
        Empresa e = empresas.get(emp);
        // The seller's name is used only when the cedula is the company's seed seller and the name
        // is not blank; any other seller is shown by cedula.
        String vendedor = e != null && e.cedula.equals(ced) && !e.vendedor.isEmpty() ? e.vendedor : ced;
        // Each point array holds fecha, latitude, longitude, nit and sucursal, in that order.
        List<String[]> puntos = new ArrayList<>();   // {fecha, lat, lng, nit, suc, tipo}
        for (Visita x : visitas) {
            if (x.empresa().equals(emp) && x.cedula().equals(ced) && fecha.equals(fechaDe(x.fecha()))) {
                puntos.add(new String[]{x.fecha(), x.latitud(), x.longitud(), x.nit(), x.sucursal()});
            }
        }
        for (Pedido p : pedidos.values()) {
            if (p.empresa().equals(emp) && p.cedula().equals(ced) && fecha.equals(fechaDe(p.fecha()))) {
                puntos.add(new String[]{p.fecha(), p.latitud(), p.longitud(), p.nit(), p.sucursal()});
            }
        }
        if (puntos.isEmpty()) return "-1";
        // Points are sorted by comparing the stored fecha texts; for zero-padded date-time strings
        // that is time order, with visits and orders interleaved.
        puntos.sort((a, b) -> a[0].compareTo(b[0]));
        StringBuilder sb = new StringBuilder();
        for (String[] p : puntos) {
            // cliente prefers the exact branch and otherwise takes the first customer with that
            // nit. With no customer at all the nit stands in for the name, and address and contact
            // stay blank.
            Cliente c = cliente(emp, p[3], p[4]);
            // coord turns a missing or malformed coordinate into "0.0" so that each row keeps
            // seven fields.
            sb.append(campos(coord(p[1]), coord(p[2]), c == null ? "" : c.direccion(),
                    c == null ? p[3] : c.razonSocial(), c == null ? "" : c.contacto(), p[0], vendedor)).append('&');
        }
        return sb.toString();
    }

    /**
     * opcion=24 (DescargarPedidos): the seller's orders of that date, 13 fields each:
     * id;novedad;vendedor;nit;sucursal;descuento;subtotal;fecha;total;lat;lng;fechagps;nombre_cliente&
     */
    private String pedidosDelDia(Map<String, String> q) {
        String emp = v(q, "empresa"), ced = v(q, "cedula");
        LocalDate fecha = fechaDe(v(q, "fecha"));
        if (fecha == null) fecha = hoy();
        StringBuilder sb = new StringBuilder();
        for (Pedido p : pedidos.values()) {
            // An order is kept only when company, seller and calendar date all match; the time
            // part of fecha is ignored.
            if (!p.empresa().equals(emp) || !p.cedula().equals(ced) || !fecha.equals(fechaDe(p.fecha()))) continue;
            Cliente c = cliente(emp, p.nit(), p.sucursal());
            // The vendedor field carries the cedula, and num prints the money values without ".0"
            // or an exponent.
            sb.append(campos(String.valueOf(p.id()), p.novedad(), p.cedula(), p.nit(), p.sucursal(), num(p.descuento()),
                    num(p.subtotal()), p.fecha(), num(p.total()), p.latitud(), p.longitud(), p.fechaGps(),
                    c == null ? p.nit() : c.razonSocial())).append('&');
        }
        return sb.length() == 0 ? "-1" : sb.toString();
    }

    /** opcion=25 (DescargarPedidos): cod;pedido;cantidad;precio;iva;cambios;novedad;nombre;descuento;dcto_producto&... */
    private String detallePedido(Map<String, String> q) {
        // The id goes through entero, so "5001.0" also finds order 5001; a missing or bad id
        // becomes -1, which no order has. An order of another company also gives "-1".
        Pedido p = pedidos.get(entero(v(q, "pedido"), -1));
        if (p == null || !p.empresa().equals(v(q, "empresa")) || p.lineas().isEmpty()) return "-1";
        StringBuilder sb = new StringBuilder();
        for (Linea l : p.lineas()) {
            Producto pr = producto(p.empresa(), l.producto());
            // The discount field is the per-unit discount times the quantity: 3 units at 150 give
            // 450. An unseeded product code stands in for its name.
            sb.append(campos(l.producto(), String.valueOf(p.id()), String.valueOf(l.cantidad()), num(l.precio()),
                    num(l.iva()), String.valueOf(l.cambios()), l.novedad(), pr == null ? l.producto() : pr.nombre,
                    num(l.dctoProducto() * l.cantidad()), num(l.dctoProducto()))).append('&');
        }
        return sb.toString();
    }

    /**
     * opcion=26 (DescargarIndicadores2, read by A40_TipoIndicador): six '&' blocks for the seller and the month of fecha.
     * 0: visited per day "dia,diasemana,semana,numero" rows joined by ';' (every day of the month, so the app's
     * local "UPDATE ... WHERE dia=today" finds its row); 1: planned customers per route weekday "diasemana,numero";
     * 2: orders per day; 3: no-sale visits per day; 4: budget; 5: the month's sales (order totals with IVA).
     * diasemana uses the route codes (1=Monday ... 7=Sunday) so blocks 0 and 1 join on it.
     */
    private String indicadores(Map<String, String> q) {
        String emp = v(q, "empresa"), ced = v(q, "cedula");
        // Either the company's seed seller or any cedula with a route for the company is accepted;
        // anyone else gets "-1".
        if (!vendedorValido(emp, ced)) return "-1";
        LocalDate f = fechaDe(v(q, "fecha"));
        if (f == null) f = hoy();
        // The arrays are indexed by day of month, 1 to n, and slot 0 is never used.
        YearMonth mes = YearMonth.from(f);
        int n = mes.lengthOfMonth();
        int[] visitados = new int[n + 1], conPedido = new int[n + 1], sinVenta = new int[n + 1];
        double ventas = 0;
        // Each visit counts as visited and as no sale. Orders below count as visited and as with
        // order, so a customer with both a visit and an order on one day counts twice in block 0.
        for (Visita x : visitas) {
            LocalDate d = fechaDe(x.fecha());
            if (x.empresa().equals(emp) && x.cedula().equals(ced) && d != null && YearMonth.from(d).equals(mes)) {
                visitados[d.getDayOfMonth()]++;
                sinVenta[d.getDayOfMonth()]++;
            }
        }
        for (Pedido p : pedidos.values()) {
            LocalDate d = fechaDe(p.fecha());
            if (p.empresa().equals(emp) && p.cedula().equals(ced) && d != null && YearMonth.from(d).equals(mes)) {
                visitados[d.getDayOfMonth()]++;
                conPedido[d.getDayOfMonth()]++;
                ventas += p.total();
            }
        }
        // A seller without a budget line gets zeros. The prior-sales figure is added only when the
        // requested month is the current one; for example {5000000, 1200000} plus orders worth
        // 300000.456 gives sales of 1500000.46.
        double[] pres = presupuestos.getOrDefault(emp + "|" + ced, new double[2]);
        if (mes.equals(YearMonth.from(hoy()))) ventas += pres[1];
        int[] planeados = new int[8];
        for (Cliente c : clientes) {
            // The customer's day goes through entero, so "01" counts as 1; values that cannot be
            // read or fall outside 1..7 are not counted.
            int d = (int) entero(c.dia(), 0);
            if (c.empresa().equals(emp) && c.cedula().equals(ced) && d >= 1 && d <= 7) planeados[d]++;
        }
        List<String> b1 = new ArrayList<>();
        // Block 1 always has seven rows, with 0 for a weekday that has no customers.
        for (int d = 1; d <= 7; d++) b1.add(d + "," + planeados[d]);
        // Sales are rounded to cents with Math.round(x * 100) / 100.0 before num formats them.
        return porDia(mes, visitados) + "&" + String.join(";", b1) + "&" + porDia(mes, conPedido) + "&"
                + porDia(mes, sinVenta) + "&" + num(pres[0]) + "&" + num(Math.round(ventas * 100) / 100.0);
    }

    /**
     * Each row is "day,weekday,week,count". The weekday comes from DayOfWeek.getValue, so Monday
     * is 1 and Sunday is 7; a Sunday that falls on the 3rd starts "3,7,". Days without activity
     * still get a row with 0.
     */
    private static String porDia(YearMonth mes, int[] numero) {
        List<String> filas = new ArrayList<>();
        for (int d = 1; d <= mes.lengthOfMonth(); d++) {
            LocalDate f = mes.atDay(d);
            filas.add(d + "," + f.getDayOfWeek().getValue() + "," + f.get(SEMANAS.weekOfWeekBasedYear()) + "," + numero[d]);
        }
        return String.join(";", filas);
    }

    // ---- Uploads --------------------------------------------------------------------------------

    /** opcion=7 (A08, HiloEnviarDatos, A01): the prospect becomes a customer of that seller and day; reply 1. */
    private String recibirProspecto(Map<String, String> q) {
        // The seller is read from the vendedor parameter, not cedula. A blank nit after trimming
        // or an unknown company gives "-1".
        String emp = v(q, "empresa"), ced = v(q, "vendedor"), nit = v(q, "nit").trim();
        if (!empresas.containsKey(emp) || nit.isEmpty()) return "-1";
        // A prospect starts with cupo "0" and disponible 0. Name, contact and address have '_'
        // turned into spaces, while telefono, email and sucursal are stored as sent.
        Cliente c = new Cliente(emp, ced, diaNorm(v(q, "diaruta")), nit, v(q, "sucursal"), texto(v(q, "nombre")),
                texto(v(q, "contacto")), v(q, "telefono"), texto(v(q, "direccion")), v(q, "email"), "0", 0, true);
        for (int i = 0; i < clientes.size(); i++) {
            Cliente o = clientes.get(i);
            // The match key is company, seller, normalized day, nit and branch; the same nit on
            // another day or for another seller becomes a separate customer.
            if (o.empresa().equals(emp) && o.cedula().equals(ced) && diaNorm(o.dia()).equals(c.dia())
                    && o.nit().equals(nit) && mismaSuc(o.sucursal(), c.sucursal())) {
                clientes.set(i, c);   // sent again (lost reply, or login resend): replace, don't duplicate
                return "1";
            }
        }
        clientes.add(c);
        return "1";
    }

    /** opcion=10 (HiloEnviarDatos, A01; built in A20): a no-sale visit; reply "+1,<id>". */
    private String recibirVisita(Map<String, String> q) {
        String emp = v(q, "empresa");
        if (!empresas.containsKey(emp)) return "-1";
        // This first Visita, with id 0, is built only to compare against the stored visits; the
        // stored copy gets a real id below.
        Visita x = new Visita(0, emp, v(q, "cedula"), v(q, "dia"), v(q, "novedad"), v(q, "nit"), v(q, "sucursal"),
                fechaTexto(v(q, "fecha")), v(q, "latitud"), v(q, "longitud"), fechaTexto(v(q, "fecha_gps")));
        // The key is company, seller, nit, branch and exact fecha text. Novelty and coordinates
        // are not compared, so a resend keeps whatever the first copy stored.
        for (Visita o : visitas) {   // same visit sent again after a lost reply: same id
            if (o.empresa().equals(emp) && o.cedula().equals(x.cedula()) && o.nit().equals(x.nit())
                    && mismaSuc(o.sucursal(), x.sucursal()) && o.fecha().equals(x.fecha())) return "+1," + o.id();
        }
        // Visits and orders draw ids from the same counter, so an id never names both an order and
        // a visit.
        long id = siguienteId++;
        visitas.add(new Visita(id, emp, x.cedula(), x.dia(), x.novedad(), x.nit(), x.sucursal(), x.fecha(),
                x.latitud(), x.longitud(), x.fechaGps()));
        return "+1," + id;
    }

    /**
     * opcion=1111: an order. productos = lines joined by ':', each idpedido;producto;cantidad;cambios;precio;iva;novedad[;dcto].
     * Two callers, told apart by the parameters: HiloEnviarDatos always sends observaciones= and descuento=
     * and reads "ok,<id>,<n>,<cod;stock;...>"; the login upload in A01 sends neither and reads "+1,<id>".
     * An idPedido naming a held order of the company (or the same customer+fecha sent again) replaces that order:
     * the old lines' stock is given back before the new lines are taken off.
     */
    private String recibirPedido(Map<String, String> q) {
        // Only the presence of the keys counts, so observaciones= with an empty value still
        // selects the long reply.
        boolean hilo = q.containsKey("observaciones") || q.containsKey("descuento");
        String emp = v(q, "empresa");
        List<Linea> lineas = new ArrayList<>();
        // The piece "0;P01;3;0;1000;19;1;50" becomes P01 with 3 units, 0 changes, price 1000, IVA
        // 19, novelty "1" and a unit discount of 50. The leading idpedido is ignored here, and
        // pieces with fewer than three fields or no code are dropped.
        for (String t : v(q, "productos").split(":")) {
            String[] c = t.split(";", -1);
            if (c.length < 3 || c[1].trim().isEmpty()) continue;
            // Quantities are rounded, so "2.6" becomes 3; an unparsable quantity or price becomes
            // 0.
            lineas.add(new Linea(c[1].trim(), (int) Math.round(dec(c[2], 0)), (int) Math.round(dec(at(c, 3), 0)),
                    dec(at(c, 4), 0), dec(at(c, 5), 0), at(c, 6), dec(at(c, 7), 0)));
        }
        // An unknown company or an order with no usable lines gets "-1" before any stock moves or
        // any id is taken.
        if (!empresas.containsKey(emp) || lineas.isEmpty()) return "-1";
        String ced = v(q, "cedula"), nit = v(q, "nit"), suc = v(q, "sucursal"), fecha = fechaTexto(v(q, "fecha"));

        // An idPedido that names another company's order is ignored, and the customer plus fecha
        // search below is tried instead.
        Pedido viejo = pedidos.get(entero(v(q, "idPedido"), -1));
        if (viejo != null && !viejo.empresa().equals(emp)) viejo = null;
        if (viejo == null) {
            // The loop does not break, so when several orders match, the last one in map order is
            // the one replaced.
            for (Pedido p : pedidos.values()) {
                if (p.empresa().equals(emp) && p.cedula().equals(ced) && p.nit().equals(nit)
                        && mismaSuc(p.sucursal(), suc) && p.fecha().equals(fecha)) viejo = p;
            }
        }
        Set<String> tocados = new LinkedHashSet<>();
        if (viejo != null) {
            // The old lines are given back before the new ones are taken off. With stock 10, an
            // old line of P01×5 and a new one of P01×3, stock goes 10 → 15 → 12, and P01 is
            // reported once.
            for (Linea l : viejo.lineas()) mover(emp, l.producto(), l.cantidad(), tocados);
        }
        double subtotal = 0, total = 0, descuento = 0;
        for (Linea l : lineas) {
            mover(emp, l.producto(), -l.cantidad(), tocados);
            subtotal += l.cantidad() * l.precio();
            // For 3 units at 1000 with IVA 19 and a unit discount of 50: subtotal 3000, total 3570
            // and discount 150.
            total += l.cantidad() * l.precio() * (1 + l.iva() / 100);
            descuento += l.cantidad() * l.dctoProducto();
        }
        // A replacement keeps the old id, and put then overwrites the entry in its existing
        // position.
        long id = viejo != null ? viejo.id() : siguienteId++;
        // Values the app sent for descuento, subtotal and total take precedence. The computed sums
        // are used only when a parameter is missing or unparsable.
        pedidos.put(id, new Pedido(id, emp, ced, v(q, "dia"), nit, suc, v(q, "novedad"), fecha, v(q, "latitud"),
                v(q, "longitud"), fechaTexto(v(q, "fecha_gps")), dec(v(q, "descuento"), descuento),
                dec(v(q, "subtotal"), subtotal), dec(v(q, "total"), total), texto(v(q, "observaciones")),
                List.copyOf(lineas)));
        if (!hilo) return "+1," + id;
        List<String> lista = new ArrayList<>();
        for (String cod : tocados) {
            lista.add(cod);
            // Only codes that mover found are in tocados, so producto never returns null here.
            lista.add(String.valueOf(producto(emp, cod).inventario));
        }
        // With two touched products the reply looks like "ok,5003,2,P01;12;P02;40": the id, the
        // count, then each code followed by its new stock.
        return "ok," + id + "," + tocados.size() + "," + String.join(";", lista);
    }

    private void mover(String emp, String cod, int cantidad, Set<String> tocados) {
        // An unknown product code changes nothing and is left out of tocados, so it is not
        // reported back to the app.
        Producto p = producto(emp, cod);
        if (p != null) {
            p.inventario += cantidad;
            tocados.add(cod);
        }
    }

    /**
     * opcion=20 (A32 via HiloEnviarDatos, A01): a collection. facturas = "nit,factura,valorpagar,n,tipo:" repeated
     * (tipo 0 = paid in full). Each amount is taken off the invoice; a paid invoice leaves the cartera. Reply 1.
     */
    private String recibirRecaudo(Map<String, String> q) {
        String emp = v(q, "empresa");
        if (!empresas.containsKey(emp)) return "-1";
        // The key includes consecutivo and the exact fecha text. A resend answers "1" without
        // taking the payments off a second time.
        for (Recaudo r : recaudos) {   // the same collection sent again after a lost reply: accept, apply once
            if (r.empresa().equals(emp) && r.cedula().equals(v(q, "cedula")) && r.nit().equals(v(q, "nit"))
                    && r.consecutivo().equals(v(q, "consecutivo")) && r.fecha().equals(fechaTexto(v(q, "fecha")))) return "1";
        }
        List<Pago> pagos = new ArrayList<>();
        // A trailing ':' leaves an empty piece, which the length check then skips.
        for (String t : v(q, "facturas").split(":")) {
            String[] c = t.split(",", -1);
            if (c.length < 3 || c[1].trim().isEmpty()) continue;
            Pago p = new Pago(c[0].trim(), c[1].trim(), dec(c[2], 0), at(c, 3), at(c, 4).trim());
            pagos.add(p);
            for (int i = 0; i < cartera.size(); i++) {
                Factura f = cartera.get(i);
                // Only the first invoice of the company with that number, and with that nit when
                // one is given, is charged. A payment that matches no invoice is still recorded in
                // the collection.
                if (f.empresa.equals(emp) && f.numero.equals(p.factura()) && (p.nit().isEmpty() || f.nit.equals(p.nit()))) {
                    f.saldo -= p.valor();
                    // Tipo "0" removes the invoice whatever balance is left; otherwise it goes
                    // once less than 0.5 remains, so 1000 paid with 999.6 is removed. Removing at
                    // i is safe only because the loop breaks right after.
                    if ("0".equals(p.tipo()) || f.saldo < 0.5) cartera.remove(i);
                    break;
                }
            }
        }
        // The stored total is trecaudo as sent (0 when unparsable), not the sum of the payments.
        recaudos.add(new Recaudo(emp, v(q, "cedula"), v(q, "nit"), v(q, "sucursal"), fechaTexto(v(q, "fecha")),
                v(q, "consecutivo"), dec(v(q, "trecaudo"), 0), Collections.unmodifiableMap(new LinkedHashMap<>(q)),
                List.copyOf(pagos)));
        return "1";
    }

    // ---- Seed -----------------------------------------------------------------------------------

    private void cargarSemilla(List<String> lineas) {
        // Lines before the first [section] header fall into section "", which the default case
        // rejects.
        String seccion = "";
        for (String cruda : lineas) {
            String l = cruda.strip();
            if (l.isEmpty() || l.startsWith("#")) continue;
            if (l.startsWith("[") && l.endsWith("]")) {
                seccion = l.substring(1, l.length() - 1).trim().toLowerCase();
                continue;
            }
            // Splitting with -1 keeps empty trailing columns. A line with too few columns raises
            // ArrayIndexOutOfBoundsException, which the catch below wraps with the offending line.
            String[] c = l.split("\\|", -1);
            for (int i = 0; i < c.length; i++) c[i] = c[i].trim();
            try {
                switch (seccion) {
                    case "empresas" -> {
                        Empresa e = new Empresa();
                        e.id = c[0]; e.clave = c[1]; e.cedula = c[2]; e.vendedor = c[3]; e.recaudos = c[4];
                        e.consecutivo = c[5]; e.url = c[6]; e.sucursal = c[7]; e.dcto = c[8]; e.linea = c[9];
                        e.impresion = c[10]; e.barcode = c[11]; e.usarGps = (int) entero(c[12], 0);
                        empresas.put(e.id, e);
                    }
                    // "1, 2 ,3" becomes [1, 2, 3], and a second line for the same company and
                    // seller replaces the first.
                    case "rutas" -> rutas.put(c[0] + "|" + c[1], List.of(c[2].split("\\s*,\\s*")));
                    // The prior-sales column is optional and defaults to 0.
                    case "presupuestos" -> presupuestos.put(c[0] + "|" + c[1], new double[]{dec(c[2], 0), dec(at(c, 3), 0)});
                    // Customers need twelve columns; seeded ones are never prospects.
                    case "clientes" -> clientes.add(new Cliente(c[0], c[1], c[2], c[3], c[4], c[5], c[6], c[7], c[8],
                            c[9], c[10], (int) entero(c[11], 0), false));
                    case "novedades" -> novedades.add(new Novedad(c[0], (int) entero(c[1], 0), (int) entero(c[2], 0), c[3], c[4], c[5]));
                    case "productos" -> {
                        Producto p = new Producto();
                        p.empresa = c[0]; p.cod = c[1]; p.nombre = c[2]; p.linea = (int) entero(c[3], 0); p.nombreLinea = c[4];
                        // embalaje defaults to 1 and the other numbers to 0 when a column cannot
                        // be read.
                        p.precio = (int) entero(c[5], 0); p.embalaje = (int) entero(c[6], 1); p.inventario = entero(c[7], 0);
                        p.iva = (int) entero(c[8], 0); p.descuento = (int) entero(at(c, 9), 0);
                        productos.add(p);
                    }
                    case "cartera" -> {
                        Factura f = new Factura();
                        f.empresa = c[0]; f.nit = c[1]; f.sucursal = c[2]; f.numero = c[3];
                        // Issue and due dates may be written relative to today, as "hoy" or
                        // "hoy-N".
                        f.fecha = fechaSemilla(c[4]); f.vence = fechaSemilla(c[5]); f.saldo = dec(c[6], 0);
                        cartera.add(f);
                    }
                    case "pedidos" -> {
                        List<Linea> ls = new ArrayList<>();
                        double sub = 0, tot = 0;
                        // Column 9 lists "code*quantity" items separated by ','; "P01*2,P02" gives
                        // two units of P01 and one of P02. Price and IVA come from products
                        // already loaded, so a product seeded later in the file counts at 0.
                        for (String t : c[9].split(",")) {
                            String[] x = t.split("\\*");
                            Producto p = producto(c[0], x[0].trim());
                            int cant = (int) entero(at(x, 1), 1);
                            double precio = p == null ? 0 : p.precio, iva = p == null ? 0 : p.iva;
                            ls.add(new Linea(x[0].trim(), cant, 0, precio, iva, c[6], 0));
                            sub += cant * precio;
                            tot += cant * precio * (1 + iva / 100);
                        }
                        long id = siguienteId++;
                        // Column 5 supplies both fecha and fechaGps, the discount is 0 and
                        // observaciones is empty.
                        pedidos.put(id, new Pedido(id, c[0], c[1], c[2], c[3], c[4], c[6], fechaSemilla(c[5]), c[7], c[8],
                                fechaSemilla(c[5]), 0, sub, tot, "", List.copyOf(ls)));
                    }
                    // An unknown section name fails the line, and the catch below rewraps it with
                    // the line text.
                    default -> throw new IllegalArgumentException("unknown section [" + seccion + "]");
                }
            } catch (RuntimeException ex) {
                throw new IllegalArgumentException("seed line not understood: " + cruda, ex);
            }
        }
    }

    /** "hoy" / "hoy-N" (optionally followed by a time) become today's date minus N days in GMT-5. */
    private static String fechaSemilla(String s) {
        // "hoy-3 08:15:00" becomes the ISO date three days before today in GMT-5, followed by "
        // 08:15:00". Text that does not start with "hoy" is returned unchanged.
        Matcher m = Pattern.compile("^hoy(?:-(\\d+))?(.*)$").matcher(s);
        if (!m.matches()) return s;
        return hoy().minusDays(m.group(1) == null ? 0 : Long.parseLong(m.group(1))) + m.group(2);
    }

    // ---- Helpers --------------------------------------------------------------------------------

    private Producto producto(String emp, String cod) {
        // This is a linear search each time; the first product with that company and code wins.
        for (Producto p : productos) if (p.empresa.equals(emp) && p.cod.equals(cod)) return p;
        return null;
    }

    /**
     * An exact branch match is returned at once. Otherwise the first customer of the company with
     * that nit is used, and null only when the nit is unknown.
     */
    private Cliente cliente(String emp, String nit, String suc) {
        Cliente hallado = null;
        for (Cliente c : clientes) {
            if (c.empresa().equals(emp) && c.nit().equals(nit)) {
                if (mismaSuc(c.sucursal(), suc)) return c;
                if (hallado == null) hallado = c;
            }
        }
        return hallado;
    }

    private boolean vendedorValido(String emp, String ced) {
        Empresa e = empresas.get(emp);
        return e != null && (e.cedula.equals(ced) || rutas.containsKey(emp + "|" + ced));
    }

    /**
     * A missing key reads as "", so callers can call equals and split without null checks.
     */
    private static String v(Map<String, String> q, String k) {
        String s = q.get(k);
        return s == null ? "" : s;
    }

    /**
     * Out-of-range indexes read as "", which lets optional trailing fields be omitted.
     */
    private static String at(String[] a, int i) { return i < a.length ? a[i] : ""; }

    /** Route day codes compare without leading zeros ("01" = "1"). */
    private static String diaNorm(String d) {
        // The lookahead keeps at least one character: "07" becomes "7" and "00" becomes "0".
        return d.trim().replaceFirst("^0+(?=.)", "");
    }

    /** Sucursales compare with '_' and ' ' taken as the same (the app swaps spaces for '_'). */
    private static boolean mismaSuc(String a, String b) {
        // "Sede Norte" and "Sede_Norte" compare equal; letter case still matters.
        return a.replace(' ', '_').trim().equals(b.replace(' ', '_').trim());
    }

    /** Dates arrive as yyyy-MM-dd_HH:mm:ss (seconds may be unpadded); they are kept with a space, as the app stores them. */
    private static String fechaTexto(String s) { return s.replace('_', ' ').trim(); }

    /**
     * Free text turns the '_' the app uses for spaces back into spaces and trims the ends.
     */
    private static String texto(String s) { return s.replace('_', ' ').trim(); }

    private static final Pattern ISO = Pattern.compile("(\\d{4})-(\\d{1,2})-(\\d{1,2})");
    /**
     * This pattern is tried only when no yyyy-m-d date is found, and it accepts '-' or '/' between
     * day, month and year.
     */
    private static final Pattern DMY = Pattern.compile("(\\d{1,2})[-/](\\d{1,2})[-/](\\d{4})");

    /** The calendar date at the start of any of the app's date strings, or null. */
    static LocalDate fechaDe(String s) {
        if (s == null) return null;
        try {
            Matcher m = ISO.matcher(s);
            // find takes the first match in the string. An impossible value such as month 13 makes
            // LocalDate.of throw, which gives null.
            if (m.find()) return LocalDate.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
            m = DMY.matcher(s);
            if (m.find()) return LocalDate.of(Integer.parseInt(m.group(3)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(1)));
        } catch (RuntimeException e) {
            return null;
        }
        return null;
    }

    static LocalDate hoy() { return LocalDate.now(ZONA); }

    private static long entero(String s, long def) {
        try {
            // Parsing goes through double and rounds: "12.6" gives 13 and "1e3" gives 1000. Blank
            // or non-numeric text gives def.
            return Math.round(Double.parseDouble(s.trim()));
        } catch (RuntimeException e) {
            return def;
        }
    }

    private static double dec(String s, double def) {
        try {
            // Surrounding spaces are trimmed first; a blank or non-numeric value gives def.
            return Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    /** Numbers without exponent or a useless ".0" (the app parses them with parseInt/parseDouble). */
    static String num(double d) {
        // Whole values such as 3570.0 print as "3570". Others print in plain decimal without
        // trailing zeros, so 12.50 becomes "12.5" and 1e20 becomes "100000000000000000000".
        if (d == Math.rint(d) && Math.abs(d) < 1e15) return Long.toString((long) d);
        return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
    }

    /** A coordinate the map can parseDouble; anything else becomes 0.0. */
    private static String coord(String s) {
        try {
            double d = Double.parseDouble(s.trim());
            // "4.6" stays "4.6", while "NaN", "Infinity" and blank text become "0.0".
            return Double.isFinite(d) ? Double.toString(d) : "0.0";
        } catch (RuntimeException e) {
            return "0.0";
        }
    }

    /** Joins fields with ';', blanking the separators the app splits on so a value cannot shift the fields. */
    private static String campos(String... f) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < f.length; i++) {
            if (i > 0) sb.append(';');
            // "A;B&C" becomes "A B C", and null fields become empty.
            sb.append(f[i] == null ? "" : f[i].replaceAll("[;&\\r\\n]", " "));
        }
        return sb.toString();
    }

    private static String json(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : (s == null ? "" : s).toCharArray()) {
            if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
            else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
            else sb.append(ch);
        }
        return sb.append('"').toString();
    }
}
