/*
 * Runs a background loop that uploads locally stored sales data to a server with HTTP GET requests
 * and then marks or deletes the rows that were sent. Each pass of run calls enviarProspectos,
 * enviarVisitas, enviarPedidos and enviarRecaudos in that order, then sleeps ten seconds, until
 * pararHilo clears the volatile continuar flag. Each method reads pending rows through
 * VentasDbAdapter and builds a query-string URL from A01_MainActivity.instance.IP and DESCARGAS.
 * It sends the URL with Conexion.get and updates the local database from the reply text. Route
 * day, order id, company and seller come from the "gestion_ventas" shared preferences, read
 * through InternalStorage.
 */
package com.fenlatra.gestionventas.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.fenlatra.gestionventas.A01_MainActivity;
import com.fenlatra.gestionventas.datos.VentasDbAdapter;

/**
 * Extends Thread, so start() runs the upload loop away from the caller's thread.
 */
public class HiloEnviarDatos extends Thread {
	private static String TAG = "HiloEnviarDatos";
	/**
	 * Volatile so that a pararHilo call from another thread is seen by run. The flag is checked
	 * only at the top of each pass, so a stop takes effect after the current pass and its sleep.
	 */
	private volatile boolean continuar;
	private Context context;
	public InternalStorage internalStorage;

	public HiloEnviarDatos(Context ct) {
		setName("HiloEnviarDatos");
		context = ct;
		continuar = true;
		internalStorage = new InternalStorage(context);
	}


	/**
	 * Sends each completed, unsent order that has detail rows as opcion 1111, one request per
	 * order. Its detail rows are joined into productos, and subtotal, total and descuento are
	 * summed from them. On an "ok" reply the returned stock counts are written back and the order
	 * is updated with the reply's second field. Any other reply ends the method, leaving the
	 * remaining orders for the next pass.
	 */
	private void enviarPedidos() {

		Log.i(TAG, "Función enviarPedidos");

		Cursor cPedidos = null;
		try {
			Log.d("HiloDatos", "enviarPedidos");
			VentasDbAdapter dbVentas = new VentasDbAdapter(context);
			dbVentas.open();
			// The subquery keeps only orders with at least one detail row. Orders with none are
			// picked up by the same filter in enviarVisitas.
			cPedidos = dbVentas
					.ejecutarQuerySelect("SELECT * FROM pedidos WHERE _id in" +
							" (SELECT idpedido FROM detalles) AND enviado = 0 AND completo = 1");
			// Open and close wrap each database call, so no connection is held across the network
			// requests below.
			dbVentas.close();
			if (cPedidos.moveToFirst()) {
				do {
					String productos = "";
					double subtotal = 0,
							total = 0,
							descuento = 0;
					dbVentas.open();
					Cursor cDetalles = dbVentas
							.fetchAllPedidoDetalle(cPedidos.getLong(cPedidos
									.getColumnIndexOrThrow("_id")));
					dbVentas.close();
					if (cDetalles.moveToFirst()) {
						do {
							// Each detail row adds
							// idpedido;producto;cantidad;cambios;precio;iva;novedad;dcto_producto
							// followed by ':'. For example, two rows give "a;…:b;…:", and the
							// trailing ':' is trimmed further down.
							productos = productos
									+ cDetalles
									.getString(cDetalles
											.getColumnIndexOrThrow("idpedido"))
									+ ";"
									+ cDetalles
									.getString(cDetalles
											.getColumnIndexOrThrow("producto"))
									+ ";"
									+ cDetalles
									.getString(cDetalles
											.getColumnIndexOrThrow("cantidad"))
									+ ";"
									+ cDetalles
									.getString(cDetalles
											.getColumnIndexOrThrow("cambios"))
									+ ";"
									+ cDetalles
									.getString(cDetalles
											.getColumnIndexOrThrow("precio"))
									+ ";"
									+ cDetalles
									.getString(cDetalles
											.getColumnIndexOrThrow("iva"))
									+ ";"
									+ cDetalles
									.getString(cDetalles
											.getColumnIndexOrThrow("novedad"))
									+ ";"
									+ cDetalles
									.getString(cDetalles
											.getColumnIndexOrThrow("dcto_producto"))
									+ ":";

							// Subtotal sums cantidad × precio, so 3 units at 1000 add 3000.
							subtotal = subtotal
									+ (cDetalles
									.getInt(cDetalles
											.getColumnIndexOrThrow("cantidad")) * cDetalles
									.getDouble(cDetalles
											.getColumnIndexOrThrow("precio")));
							// Total adds iva as a percentage on top: 3 units at 1000 with iva 19
							// add 3000 × 1.19 = 3570.
							total = total
									+ (cDetalles
									.getInt(cDetalles
											.getColumnIndexOrThrow("cantidad"))
									* cDetalles
									.getDouble(cDetalles
											.getColumnIndexOrThrow("precio")) * (1 + (cDetalles
									.getDouble(cDetalles
											.getColumnIndexOrThrow("iva")) / 100)));
							// Per-row descuento is read as an int from a column that is not part
							// of productos, and is summed separately.
							descuento = descuento
									+ cDetalles
									.getInt(cDetalles
											.getColumnIndexOrThrow("descuento"));

						} while (cDetalles.moveToNext());
						Log.d("HiloDatos", productos);
					}
					cDetalles.close();

					// Quita el separador final de la lista de productos
					try {
						// When there are no detail rows productos is empty, so substring gets a
						// start of -1 and throws. The empty catch absorbs this and productos stays
						// "".
						if (productos.substring(productos.length() - 1,
								productos.length()).equals(":")) {
							productos = productos.substring(0,
									productos.length() - 1);
						}
					} catch (Exception e) {
					}

					String fecha = cPedidos.getString(cPedidos.getColumnIndex("fecha"));
					// A value such as "d t" becomes "d_t".
					fecha = fecha.replace(' ', '_');

					// Read from preferences, which return "NoValue" when the key is unset. A
					// stored "0" is replaced by a fixed marker string before it is sent.
					final String idPedido = internalStorage.getInfoCompartido("gestion_ventas", "id_pedido_cambio");
					Log.d("HiloDatos", "idPedido: " + idPedido);

					String enviarIdPedido;

					if (idPedido.equals("0"))
						enviarIdPedido = "errro";
					else
						enviarIdPedido = idPedido;

					dbVentas.open();
					dbVentas.close();

					// Spaces in fecha and sucursal are already underscores here, and url.replace below
					// replaces any that remain in the full URL.
					String url = A01_MainActivity.instance.IP
									+ A01_MainActivity.instance.DESCARGAS
									+ "?opcion="
									+ "1111"
									+ "&empresa="
									+ cPedidos.getString(cPedidos
									.getColumnIndex("empresa"))
									+ "&cedula="
									+ cPedidos.getString(cPedidos
									.getColumnIndex("vendedor"))
									+ "&dia="
									+ internalStorage.getInfoCompartido(
									"gestion_ventas", "dia_ruta")
									+ "&productos="
									+ productos
									+ "&novedad="
									+ cPedidos.getString(cPedidos
									.getColumnIndex("novedad"))
									+ "&nit="
									+ cPedidos.getString(cPedidos
									.getColumnIndex("cliente"))
									+ "&sucursal="
									+ cPedidos.getString(
									cPedidos.getColumnIndexOrThrow("sucursal")).replace(' ', '_')
									+ "&descuento=" + descuento
									+ "&subtotal=" + subtotal + "&total="
									+ total + "&fecha=" + fecha
									+ "&latitud="
									+ cPedidos.getString(cPedidos
									.getColumnIndexOrThrow("latitud"))
									+ "&longitud="
									+ cPedidos.getString(cPedidos
									.getColumnIndexOrThrow("longitud"))
									+ "&fecha_gps="
									+ cPedidos.getString(cPedidos
									.getColumnIndexOrThrow("fechagps"))
									+ "&idPedido="
									+ enviarIdPedido
									+ "&observaciones="
									// Spaces stay for the "_" below; '&', '#' and the like are encoded.
									+ Uri.encode(cPedidos.getString(cPedidos.getColumnIndexOrThrow("observaciones")), " ");

					Log.d("HiloDatos", url);

					Conexion con = new Conexion();
					url = url.replace(" ", "_");
					Log.d(
							"%%%%%%%%%%%%%%%%%%%%%%%%%%%HiloDatos-URL", url);
					// Once all spaces are removed, the reply is read as comma-separated fields:
					// field 0 is the status, field 1 is stored with updateEnviado, field 2 is a
					// product count and field 3 is the stock list.
					String response = con.get(url);
					Log.d("HiloDatos", response);
					response = response.replaceAll(" ", "");

					String[] arrRespuesta = response.split(",");
					Log.i("HiloDatos arrRespuesta", arrRespuesta[0] + "");

					if (!arrRespuesta[0].equals("ok")) {
						Log.d("HiloDatos",
								"Pedido. Problema generado en BD del servidor.");
						// Returning here skips every remaining order in this pass; the finally
						// still closes the cursor, and run goes on to enviarRecaudos.
						return;
					} else {
						Log.d("HiloDatos", "Length Response." + response.length());

						// This is outside the try, so a reply with fewer than three fields or a
						// non-numeric count throws out of enviarPedidos and out of run.
						int cantidadDeProductos = Integer.parseInt(arrRespuesta[2]);

						try {
							String productosConInventario = arrRespuesta[3];

							// The list alternates product and stock, so with a count of 2,
							// "A;5;B;0" sets A to 5 and B to 0. A short list or a bad number is
							// caught and logged, the updates already made are kept, and the order
							// is still updated below.
							String[] array = productosConInventario.split(";");
							for (int i = 0; i < cantidadDeProductos; i++) {
								Log.i("HiloDatos", "Producto " + array[2 * i] + "Inventario " + array[2 * i + 1]);

								dbVentas.open();
								dbVentas.updateInventario2(array[2 * i], Integer.parseInt(array[2 * i + 1]));
								dbVentas.close();
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}


						Log.d("HiloDatos",
								"Pedido. Enviado OK:" + response);
						dbVentas.open();
						// Stores reply field 1 against the order's _id.
						dbVentas.updateEnviado(cPedidos.getLong(cPedidos
								.getColumnIndexOrThrow("_id")), arrRespuesta[1]);
						dbVentas.close();
					}

				} while (cPedidos.moveToNext());
			}
		} finally {
			cPedidos.close();
		}
	}

	/**
	 * Sends each client flagged prospecto = 1 as opcion 7, taking company, seller and route day
	 * from preferences rather than from the row. Free-text fields go through ValidarCaracteres,
	 * and the phone and nit go through Uri.encode. A trimmed reply of "1" clears the prospect
	 * flag; any other reply leaves the row for the next pass, and the loop moves on to the next
	 * client.
	 */
	private void enviarProspectos() {
		VentasDbAdapter dbVentas = new VentasDbAdapter(context);
		dbVentas.open();
		Cursor cVentas = dbVentas
				.ejecutarQuerySelect("SELECT * FROM clientes WHERE prospecto = 1");
		dbVentas.close();
		Log.d("MainActivity", "Prospectos:" + cVentas.getCount());
		if (cVentas.moveToFirst()) {
			do {
				String url;
				// NOMBRE# DIRECCION# TELEFONO# CONTACTO# NIT# SUCURSAL# EMAIL
				url = A01_MainActivity.instance.IP
						+ A01_MainActivity.instance.DESCARGAS
						+ "?opcion="
						+ "7"
						+ "&empresa="
						+ internalStorage.getInfoCompartido("gestion_ventas",
								"id_empresa")
						+ "&vendedor="
						+ internalStorage.getInfoCompartido("gestion_ventas",
								"cedula_vendedor")
						+ "&diaruta="
						+ internalStorage.getInfoCompartido("gestion_ventas",
								"dia_ruta")
						+ "&nombre="
						+ A01_MainActivity.instance.ValidarCaracteres(cVentas
								.getString(cVentas
										.getColumnIndexOrThrow("razonsocial")))
						+ "&direccion="
						+ A01_MainActivity.instance.ValidarCaracteres(cVentas
								.getString(cVentas
										.getColumnIndexOrThrow("direccion")))
						+ "&telefono="
						+ Uri.encode(cVentas.getString(cVentas
								.getColumnIndexOrThrow("telefono")))
						+ "&contacto="
						+ A01_MainActivity.instance.ValidarCaracteres(cVentas
								.getString(cVentas
										.getColumnIndexOrThrow("contacto")))
						+ "&nit="
						+ Uri.encode(cVentas.getString(cVentas.getColumnIndexOrThrow("nit")))
						+ "&sucursal="
						+ A01_MainActivity.instance.ValidarCaracteres(cVentas
								.getString(cVentas
										.getColumnIndexOrThrow("sucursal")))
						+ "&email="
						+ A01_MainActivity.instance.ValidarCaracteres(cVentas
								.getString(cVentas.getColumnIndexOrThrow("email")));
				// The preference defaults to "NoValue", so parseInt throws when it is unset. When
				// it is 1, a second, unfiltered sucursal parameter is appended after the one
				// above.
				if (Integer.parseInt(internalStorage.getInfoCompartido(
						"gestion_ventas", "sucursal")) == 1) {
					url = url
							+ "&sucursal="
							+ cVentas.getString(cVentas
									.getColumnIndexOrThrow("sucursal"));
				}

				Log.d("MainActivity", url);
				Conexion con = new Conexion();
				url = url.replace(" ", "_");
				Log.d(
						"%%%%%%%%%%%%%%%%%%%%%%%%%%%HiloDatos-URL-prospectos",
						url);
				String response = con.get(url);
				Log.d("MainActivity", response);
				if (response.trim().equals("1")) {
					dbVentas.open();
					dbVentas.updateProspecto(
							cVentas.getInt(cVentas.getColumnIndexOrThrow("_id")),
							false);
					dbVentas.close();

					Log.d("MainActivity", "Servidor");
				}
			} while (cVentas.moveToNext());
		}
		cVentas.close();
	}

	/**
	 * Sends every completed collection row as opcion 20, with its payment amounts, references and
	 * invoice list. A trimmed reply of "1" or "-1" removes the row locally; any other reply is
	 * logged and the row stays for the next pass. A failed row does not stop the loop, so every
	 * row gets a request in each pass.
	 */
	private void enviarRecaudos() {
		VentasDbAdapter dbVentas = new VentasDbAdapter(context);
		Cursor cRecaudos = null;
		try {
			dbVentas.open();
			cRecaudos = dbVentas
					.ejecutarQuerySelect("SELECT * FROM recaudo WHERE completo = 1");
			dbVentas.close();
			Log.d("MainActivity", "Recaudos:" + cRecaudos.getCount());
			if (cRecaudos.moveToFirst()) {
				do {

					Log.d(TAG,
							"/////////facturas:"
									+ cRecaudos.getString(cRecaudos
											.getColumnIndexOrThrow("_id")));
					String url;
					url = A01_MainActivity.instance.IP
							+ A01_MainActivity.instance.DESCARGAS
							+ "?opcion="
							+ "20"
							+ "&empresa="
							+ cRecaudos.getString(cRecaudos
									.getColumnIndexOrThrow("idempresa"))
							+ "&cedula="
							+ cRecaudos.getString(cRecaudos
									.getColumnIndexOrThrow("cedula"))
							+ "&nit="
							+ cRecaudos.getString(cRecaudos
									.getColumnIndexOrThrow("nit"))
							+ "&sucursal="
							+ cRecaudos.getString(cRecaudos
									.getColumnIndexOrThrow("sucursal"))
							+ "&fecha="
							+ cRecaudos.getString(cRecaudos
									.getColumnIndexOrThrow("fecha"))
							+ "&consecutivo="
							+ cRecaudos.getString(cRecaudos
									.getColumnIndexOrThrow("consecutivo"))
							+ "&trecaudo="
							+ cRecaudos.getString(cRecaudos
									.getColumnIndexOrThrow("trecaudo"))
							+ "&vefectivo="
							+ cRecaudos.getString(cRecaudos
									.getColumnIndexOrThrow("vefectivo"))
							+ "&vcheque="
							+ cRecaudos.getString(cRecaudos
									.getColumnIndexOrThrow("vcheque"))
							+ "&ncheque="
							+ cRecaudos.getString(cRecaudos
									.getColumnIndexOrThrow("ncheque"))
							+ "&bcheque="
							+ cRecaudos.getString(cRecaudos
									.getColumnIndexOrThrow("bcheque"))
							+ "&vconsignacion="
							+ cRecaudos.getString(cRecaudos
									.getColumnIndexOrThrow("vconsignacion"))
							+ "&nconsignacion="
							+ cRecaudos.getString(cRecaudos
									.getColumnIndexOrThrow("nconsignacion"))
							+ "&bconsignacion="
							+ cRecaudos.getString(cRecaudos
									.getColumnIndexOrThrow("bconsignacion"))
							+ "&bonosbig="
							+ cRecaudos.getString(cRecaudos
									.getColumnIndexOrThrow("bonosbig"))
							+ "&bonossodexo="
							+ cRecaudos.getString(cRecaudos
									.getColumnIndexOrThrow("bonossodexo"))
							+ "&facturas="
							+ cRecaudos.getString(cRecaudos
									.getColumnIndexOrThrow("facturas"));

					Log.d(TAG, url);
					Conexion con = new Conexion();
					// Spaces anywhere in the URL, including inside field values such as bank
					// names, become underscores.
					url = url.replace(" ", "_");
					Log.d(
							"%%%%%%%%%%%%%%%%%%%%%%%%%%%HiloDatos-URL-recaudos",
							url);
					String response = con.get(url);
					response = response.trim();
					Log.d(TAG, response);
					if (response.equals("1") || response.equals("-1")) {
						Log.d(TAG,
								">>>>>>>>>>>>>>>>>>>>>>>>>>>>>Se hizo conexion exitosa:"
										+ response);
						dbVentas.open();
						// Both accepted replies lead here, so a "-1" reply removes the row just as
						// "1" does.
						dbVentas.ejecutarQuerySelect("DELETE FROM recaudo WHERE _id ="
								+ cRecaudos.getString(cRecaudos
										.getColumnIndexOrThrow("_id")));
						dbVentas.close();

					} else {
						Log.d(TAG,
								">>>>>>>>>>>>>>>>>>>>>>>>>>>>>ERROR EN CONEXION:"
										+ response);
					}

				} while (cRecaudos.moveToNext());
			}
		} finally {
			cRecaudos.close();
		}
	}

	/**
	 * Sends each completed, unsent order with no detail rows as a visit (opcion 10). It carries
	 * the novelty, client, date and GPS fields, but no products or totals. The reply must begin
	 * with "+1" once spaces are removed; any other reply returns at once and leaves the later
	 * visits until the next pass.
	 */
	private void enviarVisitas() {
		Cursor cVisitas = null;
		Log.d("HiloDatos", "enviarVisitas");
		VentasDbAdapter mDbPedidos = new VentasDbAdapter(this.context);
		mDbPedidos.open();
		try {
			cVisitas = mDbPedidos.ejecutarQuerySelect("SELECT * FROM pedidos WHERE _id not in (SELECT idpedido FROM detalles) AND enviado = 0 AND completo = 1");

			mDbPedidos.close();

			if (cVisitas.moveToFirst()) {
				do {
					String fecha = cVisitas.getString(cVisitas
							.getColumnIndexOrThrow("fecha"));
					fecha = fecha.replace(' ', '_');
					String url = A01_MainActivity.instance.IP
							+ A01_MainActivity.instance.DESCARGAS
							+ "?opcion="
							+ "10"
							+ "&empresa="
							+ cVisitas.getString(cVisitas
									.getColumnIndexOrThrow("empresa"))
							+ "&cedula="
							+ cVisitas.getString(cVisitas
									.getColumnIndexOrThrow("vendedor"))
							+ "&dia="
							+ internalStorage.getInfoCompartido("gestion_ventas", "dia_ruta")
							+ "&novedad="
							+ cVisitas.getString(cVisitas
									.getColumnIndexOrThrow("novedad"))
							+ "&nit="
							+ cVisitas.getString(cVisitas
									.getColumnIndexOrThrow("cliente"))
							+ "&sucursal="
							+ cVisitas.getString(cVisitas
									.getColumnIndexOrThrow("sucursal"))
							+ "&fecha="
							+ fecha
							+ "&latitud="
							+ cVisitas.getString(cVisitas
									.getColumnIndexOrThrow("latitud"))
							+ "&longitud="
							+ cVisitas.getString(cVisitas
									.getColumnIndexOrThrow("longitud"))
							+ "&fecha_gps="
							+ cVisitas.getString(cVisitas
									.getColumnIndexOrThrow("fechagps"));

					Log.d("HiloDatos", "Visita: " + url);

					Conexion con = new Conexion();
					url = url.replace(" ", "_");
					Log.d(
							"%%%%%%%%%%%%%%%%%%%%%%%%%%%HiloDatos-URL-visitas",
							url);
					String response = con.get(url);
					Log.d("HiloDatos", "Visita" + response);

					response = response.replaceAll(" ", "");

					String respuesta1 = "";
					// A reply shorter than two characters leaves respuesta1 empty, which fails the
					// "+1" check below.
					if (response.length() >= 2) {
						respuesta1 = response.substring(0, 2);
						Log.d("HiloDatos", respuesta1);
					}

					if (!respuesta1.equals("+1")) {
						Log.d("HiloDatos",
								"Visita Problema generado en BD del servidor.");
						return;
					} else {
						Log.d("HiloDatos", "Vista Enviado OK.");
						mDbPedidos.open();
						try {
							// substring(3) skips "+1" and one separator, so "+1,45" stores "45". A
							// reply of exactly "+1" throws here, and the empty catch leaves the
							// row unmarked.
							mDbPedidos.updateEnviado(cVisitas.getLong(cVisitas
									.getColumnIndexOrThrow("_id")), response
									.substring(3, response.length()));
						} catch (Exception e) {
		
						}

						mDbPedidos.close();
					}

				} while (cVisitas.moveToNext());
			}
		} finally {
			cVisitas.close();
		}
	}

	/**
	 * Only clears the flag; a pass in progress or the sleep is not interrupted.
	 */
	public void pararHilo() {
		continuar = false;
	}

	@Override
	public void run() {
		Log.d("HiloDatos", "RUN");
		// No call in the pass is wrapped in a catch, so an exception from any upload leaves run
		// and ends the loop.
		while (continuar) {
			Log.d("HiloDatos", "execute...");
			enviarProspectos();
			enviarVisitas();
			enviarPedidos();
			enviarRecaudos();
			try {
				// Pauses 10000 ms between passes. An interrupt is only logged, and the loop
				// continues if continuar is still true.
				sleep(10000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
