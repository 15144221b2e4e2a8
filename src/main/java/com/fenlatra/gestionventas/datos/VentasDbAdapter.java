/*
 * Keeps the sales data of the app in a local SQLite database named "ventas": the nested
 * DatabaseHelper builds eleven tables from fixed CREATE strings, and the outer adapter inserts,
 * updates, deletes and queries rows in them. A caller constructs the adapter with a Context and
 * must call open() before any data method, because mDb and mDbHelper are only assigned there, then
 * close() when finished. Table and column names are public constants shared with calling code, so
 * queries built elsewhere use the same spelling as the schema. Most fetch methods return a Cursor
 * already moved to its first row and leave closing it to the caller, while the count and scalar
 * helpers close their own cursors.
 */
package com.fenlatra.gestionventas.datos;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class VentasDbAdapter {

	/**
	 * Container name paired with the SP_KEY_ constants below and the SP_ACCESS_MODE value; no
	 * method in this class reads or writes them.
	 */
	public static final String SP_CONTENEDOR = "gestion_ventas";


	/**
	 * Key strings for values kept outside the database; they are plain constants here and are not
	 * tied to any table column.
	 */
	public static final String SP_KEY_CEDULA_VENDEDOR = "cedula_vendedor";
	public static final String SP_KEY_DIA_RUTA = "dia_ruta";
	public static final String SP_KEY_FECHA_PEDIDO = "fecha_pedido";
	public static final String SP_KEY_ESTADO_PEDIDO = "estado_pedido";
	public static final String SP_KEY_PRODUCTOS = "productos";
	public static final String SP_KEY_RECAUDOS = "recaudos";
	public static final String SP_KEY_ID_CLIENTE = "id_cliente";
	public static final String SP_KEY_NIT_CLIENTE = "nit_cliente";
	public static final String SP_KEY_LINEA = "linea";
	public static final String SP_KEY_RAZON_SOCIAL = "razon_social";
	public static final String SP_KEY_SUCURSAL_CLIENTE = "sucursal_cliente";
	public static final String SP_KEY_PRODUCTO_SELECT = "producto_select";
	public static final String SP_KEY_ESTADO = "estado";
	public static final String SP_KEY_NOVEDAD_PENDIENTE = "novedad_pendiente";
	public static final String SP_KEY_NOVEDAD_PEDIDO = "novedad_pedido";
	public static final String SP_KEY_TOTAL = "total";
	public static final String SP_KEY_SUBTOTAL = "subtotal";
	public static final String SP_KEY_CONSECUTIVO = "consecutivo";
	public static final String SP_KEY_DESCARGAR_INFO = "descargar_info";
	public static final String SP_KEY_BAR_CODE = "bar_code";
	public static final String SP_KEY_ID_EMPRESA = "id_empresa"; 
	public static final String SP_KEY_SUCURSAL = "sucursal";
	public static final String SP_KEY_IMPRESION = "impresion";
	public static final String SP_KEY_DCTO_PRODUCTO = "dcto_producto";
	public static final String SP_KEY_IDPEDIDO = "id_pedido";
	public static final String SP_KEY_IDPEDIDO_CAMBIO = "id_pedido_cambio";
	public static final String SP_KEY_IVA = "iva";
	public static final String SP_KEY_FACTOR_DESCUENTO = "factor_dcto";
	public static final String SP_KEY_MAX_DESCUENTO_PROD = "max_dcto_producto";
	public static final String SP_KEY_VALOR_REAL_DESCUENTO = "valor_real_dcto";

	/**
	 * Context.MODE_PRIVATE, so a store opened with this mode is readable only by this app.
	 */
	public static final int SP_ACCESS_MODE = Context.MODE_PRIVATE;
	

	/**
	 * SQLiteOpenHelper compares this number with the version stored in the database file, and a
	 * higher value here runs onUpgrade, which drops and recreates every table and loses all stored
	 * rows.
	 */
	private static final int DATABASE_VERSION = 18;

	/**
	 * Column names of the cartera table; each string must match DATABASE_CREATE_CARTERA exactly or
	 * inserts and queries using it fail.
	 */
	public static final String KEY_CARTERA_ESTADO = "estado";

	public static final String KEY_CARTERA_FACTURA = "factura";

	public static final String KEY_CARTERA_FECHAFACTURA = "fechafactura";

	public static final String KEY_CARTERA_FECHAVENCIMIENTO = "fechavencimiento";

	/**
	 * "_id" is the autoincrement primary key; Android's CursorAdapter classes require a column
	 * with this name in any cursor they bind.
	 */
	public static final String KEY_CARTERA_ID = "_id";

	public static final String KEY_CARTERA_IDEMPRESA = "idempresa";

	public static final String KEY_CARTERA_NIT = "nit";

	public static final String KEY_CARTERA_PROCESADO = "procesado";

	public static final String KEY_CARTERA_SUCURSAL = "sucursal";

	public static final String KEY_CARTERA_VALOR = "valor";

	public static final String KEY_CARTERA_VALORPAGAR = "valorpagar";

	/**
	 * Column names of the clientes table, matching DATABASE_CREATE_CLIENTES.
	 */
	public static final String KEY_CLIENTES_CONTACTO = "contacto";

	public static final String KEY_CLIENTES_CUPO = "cupo";

	/**
	 * Maps to the column "dia", not "diaruta"; the pedidos table uses "diaruta" for its own
	 * route-day column.
	 */
	public static final String KEY_CLIENTES_DIARUTA = "dia";

	public static final String KEY_CLIENTES_DIRECCION = "direccion";

	public static final String KEY_CLIENTES_DISPONIBLE = "disponible";

	public static final String KEY_CLIENTES_EMAIL = "email";

	public static final String KEY_CLIENTES_EMPRESA = "empresa";

	public static final String KEY_CLIENTES_ID = "_id";

	public static final String KEY_CLIENTES_NIT = "nit";

	public static final String KEY_CLIENTES_PROSPECTO = "prospecto";

	public static final String KEY_CLIENTES_RAZONSOCIAL = "razonsocial";

	public static final String KEY_CLIENTES_SUCURSAL = "sucursal";

	public static final String KEY_CLIENTES_TELEFONO = "telefono";

	/**
	 * Column names of the detalles table, whose rows are the lines of a pedido.
	 */
	public static final String KEY_DETALLES_CAMBIOS = "cambios";

	public static final String KEY_DETALLES_DCTO_PRODUCTO = "dcto_producto";

	public static final String KEY_DETALLES_CANTIDAD = "cantidad";

	/**
	 * Maps to the column "idpedido", which links a detail line to pedidos._id; every per-order
	 * query and delete in this class filters on it.
	 */
	public static final String KEY_DETALLES_CODIGO = "idpedido";

	public static final String KEY_DETALLES_DESCUENTO = "descuento";

	public static final String KEY_DETALLES_ID = "_id";

	public static final String KEY_DETALLES_IVA = "iva";

	public static final String KEY_DETALLES_NOMPRODUCTO = "nomproducto";

	public static final String KEY_DETALLES_NOVEDAD = "novedad";

	public static final String KEY_DETALLES_PRECIO = "precio";

	public static final String KEY_DETALLES_PRODUCTO = "producto";

	/**
	 * Column names of the gateway table, matching DATABASE_CREATE_GATEWAY.
	 */
	public static final String KEY_GATEWAY_GATEWAY1 = "gateway1";

	public static final String KEY_GATEWAY_GATEWAY2 = "gateway2";

	public static final String KEY_GATEWAY_ID = "_id";

	public static final String KEY_GATEWAY_IP_SERVER1 = "ipserver1";

	public static final String KEY_GATEWAY_IP_SERVER2 = "ipserver2";

	/**
	 * Column names of the global table; several of them share their spelling with gateway columns
	 * but belong to a different table.
	 */
	public static final String KEY_GLOBAL_CEDULAVENDEDOR = "cedulaVendedor";

	public static final String KEY_GLOBAL_GATEWAY1 = "gateway1";

	public static final String KEY_GLOBAL_GATEWAY2 = "gateway2";

	public static final String KEY_GLOBAL_ID = "_id";

	public static final String KEY_GLOBAL_IDEMRPESA = "idEmpresa";

	public static final String KEY_GLOBAL_IPSERVER1 = "ip_server1";

	public static final String KEY_GLOBAL_IPSERVER2 = "ip_server2";

	

	public static final String KEY_GLOBAL_RECAUDOS = "recaudos";

	public static final String KEY_GLOBAL_CONSECUTIVO = "consecutivo";

	public static final String KEY_GLOBAL_SUCURSAL = "sucursal";

	public static final String KEY_GLOBAL_LINEA = "linea";

	public static final String KEY_GLOBAL_DCTO_PRODUCTO = "dcto_producto";

	public static final String KEY_GLOBAL_IMPRESION = "impresion";

	public static final String KEY_GLOBAL_IP = "ip";

	public static final String KEY_GLOBAL_BARCODE = "barcode";

	public static final String KEY_GLOBAL_GPSEMPRESA = "gpsEmpresa";

	public static final String KEY_GLOBAL_USARGPS = "usar_gps";

	public static final String KEY_GLOBAL_PRECISIONGPS = "precision_gps";

	public static final String KEY_GLOBAL_DISTANCIAACTUALIZACIONGPS = "distancia_actualizacion_gps";

	/**
	 * Column names used with DATABASE_TABLE_INDICADORES; no method of this class reads or writes
	 * them.
	 */
	public static final String KEY_INDICADORES_DIA = "dia";

	public static final String KEY_INDICADORES_DIASEMANA = "diasemana";

	public static final String KEY_INDICADORES_ID = "_id";

	public static final String KEY_INDICADORES_NOPEDIDOS = "nopedidos";

	public static final String KEY_INDICADORES_PEDIDOS = "pedidos";

	public static final String KEY_INDICADORES_SEMANA = "semana";

	public static final String KEY_INDICADORES_VISITADOS = "visitados";

	public static final String KEY_INDICADORES_VISITAR = "visitar";

	/**
	 * Column names of the novedades table.
	 */
	public static final String KEY_NOVEDADES_CODIGO_NOVEDAD = "codigo_novedad";

	/**
	 * In novedades "_id" is a plain integer with no primary key, so createNovedad must supply the
	 * value and duplicate ids are stored without error.
	 */
	public static final String KEY_NOVEDADES_ID_NOVEDAD = "_id";

	public static final String KEY_NOVEDADES_NOMBRE_NOVEDAD = "nombre_novedad";

	public static final String KEY_NOVEDADES_PENDIENTE = "pendiente";

	public static final String KEY_NOVEDADES_TIPO_NOVEDAD = "tipo_novedad";

	/**
	 * Column names of the pedidos table, matching DATABASE_CREATE_PEDIDOS.
	 */
	public static final String KEY_PEDIDOS_CLIENTE = "cliente";

	/**
	 * The pedido's "_id" is the value that detail rows carry in their idpedido column.
	 */
	public static final String KEY_PEDIDOS_CODIGO = "_id";

	public static final String KEY_PEDIDOS_DIARUTA = "diaruta";

	public static final String KEY_PEDIDOS_EMPRESA = "empresa";

	public static final String KEY_PEDIDOS_FECHA = "fecha";

	public static final String KEY_PEDIDOS_FECHAGPS = "fechagps";

	public static final String KEY_PEDIDOS_LATITUD = "latitud";

	public static final String KEY_PEDIDOS_LONGITUD = "longitud";

	public static final String KEY_PEDIDOS_NOMCLIENTE = "nombre_cliente";

	public static final String KEY_PEDIDOS_NOVEDAD = "novedad";

	public static final String KEY_PEDIDOS_ENVIADO = "enviado";

	public static final String KEY_PEDIDOS_FECHAENTREGA = "fechaentrega";

	public static final String KEY_PEDIDOS_OBSERVACIONES = "observaciones";

	public static final String KEY_PEDIDOS_SUCURSAL = "sucursal";

	public static final String KEY_PEDIDOS_TOTAL = "total";

	public static final String KEY_PEDIDOS_SUBTOTAL = "subtotal";

	public static final String KEY_PEDIDOS_VENDEDOR = "vendedor";

	public static final String KEY_PEDIDOS_COMPLETO = "completo";

	/**
	 * Column names of the productos table.
	 */
	public static final String KEY_PRODUCTOS_CODIGO_LINEA = "codigo_linea";

	/**
	 * "cod" holds the product code, separate from the row's _id; inventory updates and
	 * getDescuentoMaxProd match on cod, while fetchProducto matches on _id.
	 */
	public static final String KEY_PRODUCTOS_CODIGO_PRODUCTO = "cod";

	public static final String KEY_PRODUCTOS_DCTO = "descuento";

	public static final String KEY_PRODUCTOS_EMBALAJE = "embalaje";

	public static final String KEY_PRODUCTOS_EMPRESA = "empresa";

	public static final String KEY_PRODUCTOS_ID = "_id";

	public static final String KEY_PRODUCTOS_INVENTARIO = "inventario";

	public static final String KEY_PRODUCTOS_IVA = "iva";

	public static final String KEY_PRODUCTOS_NOMBRE_LINEA = "nombre_linea";

	public static final String KEY_PRODUCTOS_NOMBRE_PRODUCTO = "nombre_producto";

	public static final String KEY_PRODUCTOS_PRECIO = "precio";


	/**
	 * Column names of the recaudo table, all text except completo.
	 */
	public static final String KEY_RECAUDO_BCHEQUE = "bcheque";

	public static final String KEY_RECAUDO_BCONSIGNACION = "bconsignacion";

	public static final String KEY_RECAUDO_BONOSBIG = "bonosbig";

	public static final String KEY_RECAUDO_BONOSSODEXO = "bonossodexo";

	public static final String KEY_RECAUDO_CEDULA = "cedula";

	public static final String KEY_RECAUDO_COMPLETO = "completo";

	public static final String KEY_RECAUDO_CONSECUTIVO = "consecutivo";

	public static final String KEY_RECAUDO_FACTURAS = "facturas";

	public static final String KEY_RECAUDO_FECHA = "fecha";

	public static final String KEY_RECAUDO_ID = "_id";

	public static final String KEY_RECAUDO_IDEMPRESA = "idempresa";

	public static final String KEY_RECAUDO_NCHEQUE = "ncheque";

	public static final String KEY_RECAUDO_NCONSIGNACION = "nconsignacion";

	public static final String KEY_RECAUDO_NIT = "nit";

	public static final String KEY_RECAUDO_SUCURSAL = "sucursal";

	public static final String KEY_RECAUDO_TRECAUDO = "trecaudo";

	public static final String KEY_RECAUDO_VCHEQUE = "vcheque";

	public static final String KEY_RECAUDO_VCONSIGNACION = "vconsignacion";

	public static final String KEY_RECAUDO_VEFECTIVO = "vefectivo";

	/**
	 * Column names of the visita table, all integer and not null.
	 */
	public static final String KEY_VISITA_DIA = "dia";

	public static final String KEY_VISITA_DIASEMANA = "diasemana";

	public static final String KEY_VISITA_ID = "_id";

	public static final String KEY_VISITA_NUMERO = "numero";

	public static final String KEY_VISITA_SEMANA = "semana";

	public static final String KEY_VISITA_TIPO = "tipo";

	/**
	 * Column names of the configuracion table.
	 */
	public static final String KEY_CONFIGURACION_ID = "_id";

	public static final String KEY_CONFIGURACION_MAC_IMPRESORA = "macimp";

	public static final String KEY_CONFIGURACION_PIN = "pin";


	/**
	 * Tag for every Log call in this class.
	 */
	private static final String TAG = "VentasDbAdapter";


	/**
	 * prospecto is declared boolean, which SQLite treats with numeric affinity; createCliente
	 * always writes it, so the 'false' default applies only to rows inserted by other means.
	 */
	private static final String DATABASE_CREATE_CLIENTES = "create table clientes "
			+ "(_id integer primary key autoincrement, "
			+ "empresa text not null, "
			+ "nit text, " 
			+ "sucursal text null, "
			+ "razonsocial text not null, "
			+ "contacto text not null, "
			+ "telefono text not null, " 
			+ "direccion text not null, "
			+ "email text not null, " 
			+ "cupo text not null, "
			+ "disponible integer, "
			+ "prospecto boolean default 'false' null, " 
			+ "dia integer);";
	/**
	 * valor and valorpagar are floats, while createCartera passes ints that SQLite stores
	 * unchanged as whole numbers.
	 */
	private static final String DATABASE_CREATE_CARTERA = "create table cartera "
			+ "(_id integer primary key autoincrement, "
			+ "idempresa integer not null, " 
			+ "nit text not null, "
			+ "sucursal text, " 
			+ "factura text not null, "
			+ "fechafactura text, " 
			+ "fechavencimiento text, "
			+ "valor float, "
			+ "valorpagar float, "
			+ "estado integer, "
			+ "procesado integer);";

	/**
	 * Every payment field is text, so amounts are stored as the strings given; completo is the
	 * only integer column.
	 */
	private static final String DATABASE_CREATE_RECAUDO = "create table recaudo "
			+ "(_id integer primary key autoincrement, "
			+ "idempresa text, "
			+ "cedula text, " 
			+ "nit text, " 
			+ "sucursal text, "
			+ "fecha text, " 
			+ "consecutivo text, "
			+ "trecaudo text, "
			+ "vefectivo text, "
			+ "vcheque text, "
			+ "ncheque text, " 
			+ "bcheque text, "
			+ "vconsignacion text, "
			+ "nconsignacion text, "
			+ "bconsignacion text, "
			+ "bonosbig text, "
			+ "bonossodexo text, "
			+ "facturas text, "
			+ "completo integer);";

	/**
	 * precio, iva and cantidad are text columns, so getIVA and getSubtotal rely on SQLite
	 * converting these strings to numbers inside their arithmetic; descuento and dcto_producto may
	 * be null.
	 */
	private static final String DATABASE_CREATE_DETALLES = "create table detalles "
			+ "(_id integer primary key autoincrement, "
			+ "idpedido integer, "
			+ "producto text not null, "
			+ "nomproducto text not null, "
			+ "precio text not null, " 
			+ "iva text not null, " 
			+ "descuento text, " 
			+ "dcto_producto text, "
			+ "cantidad text not null, " 
			+ "cambios text not null, " 
			+ "novedad text not null);";

	/**
	 * No primary key and no constraints: ids come from the caller, and inserting the same novedad
	 * twice leaves two rows.
	 */
	private static final String DATABASE_CREATE_NOVEDADES = "create table novedades "
			+ "(_id integer, " 
			+ " tipo_novedad integer, "
			+ "codigo_novedad text, " 
			+ "nombre_novedad text, " 
			+ "pendiente text);";

	/**
	 * Almost every column is not null, so createPedido must receive non-null strings for them;
	 * otherwise insert reports the failure by returning -1.
	 */
	private static final String DATABASE_CREATE_PEDIDOS = "create table pedidos "
			+ "(_id integer primary key autoincrement, "
			+ "empresa text not null, "
			+ "vendedor text not null, "
			+ "cliente text not null, " 
			+ "sucursal text null, " 
			+ "nombre_cliente text not null, "
			+ "total text not null, "
			+ "subtotal text not null, " 
			+ "latitud text not null, " 
			+ "longitud  text not null, "
			+ "fechagps  text not null, " 
			+ "fecha  text not null, " 
			+ "diaruta  text not null, "
			+ "novedad  text not null, " 
			+ "enviado  text not null, " 
			+ "fechaentrega  text not null, " 
			+ "observaciones  text not null, "
			+ "completo integer);";

	/**
	 * Numeric product data is integer; descuento is set to 0 by createProducto and to the given
	 * value by createProductoConDcto.
	 */
	private static final String DATABASE_CREATE_PRODUCTOS = "create table productos "
			+ "(_id integer primary key autoincrement, "
			+ "empresa text, "
			+ "cod text, " 
			+ "nombre_producto text not null, " 
			+ "codigo_linea integer, "
			+ "nombre_linea text, " 
			+ "precio integer, " 
			+ "embalaje integer, " 
			+ "inventario integer, "
			+ "iva integer, "
			+ "descuento integer);";

	/**
	 * Visit counters by day, weekday and week; no method of this class reads or writes this table.
	 */
	private static final String DATABASE_CREATE_VISITA = "create table visita "
			+ "(_id integer primary key autoincrement, "
			+ "dia integer not null, " 
			+ "diasemana integer not null, " 
			+ "semana integer not null, " 
			+ "numero integer not null, "
			+ "tipo integer not null);";

	/**
	 * Server addresses; getCountGateway reports how many rows exist.
	 */
	private static final String DATABASE_CREATE_GATEWAY = "create table gateway "
			+ "(_id integer primary key autoincrement, " 
			+ " gateway1 text, " 
			+ "gateway2 text, " 
			+ "ipserver1 text, " 
			+ "ipserver2 text);";

	/**
	 * Settings row: _id is a primary key without autoincrement, and getGPS and getValGlobal read
	 * only the first row returned, so the table is used as a single-row store.
	 */
	private static final String DATABASE_CREATE_GLOBAL = "create table global "
			+ "(_id integer primary key, " 
			+ " cedulaVendedor text, "
			+ "idEmpresa text, " 
			+ "gateway1 text, " 
			+ "gateway2 text, " 
			+ "ip_server1 text, " 
			+ "ip_server2 text, " 
			+ "recaudos text, " 
			+ "consecutivo text, "
			+ "sucursal text, " 
			+ "linea text, " 
			+ "dcto_producto integer, " 
			+ "impresion text, " + "barcode text, " + "gpsEmpresa integer, " 
			+ "usar_gps text, "
			+ "precision_gps text, " 
			+ "distancia_actualizacion_gps text, "
			+ "version text, " 
			+ "ip text);";

	/**
	 * Printer settings; getCountConfiguracion reports how many rows exist.
	 */
	private static final String DATABASE_CREATE_CONFIGURACION = "create table configuracion "
			+ "(_id integer primary key autoincrement, " 
			+ " macimp text, " 
			+ "pin text);";

	/**
	 * Table names used by the data methods; each must match the name in its CREATE string.
	 */
	public static final String DATABASE_TABLE_CLIENTES = "clientes";

	public static final String DATABASE_TABLE_PEDIDOS = "pedidos";

	public static final String DATABASE_TABLE_DETALLES = "detalles";

	public static final String DATABASE_TABLE_PRODUCTOS = "productos";

	public static final String DATABASE_TABLE_INDICADORES = "indicadores";

	public static final String DATABASE_TABLE_CARTERA = "cartera";

	public static final String DATABASE_TABLE_RECAUDO = "recaudo";

	public static final String DATABASE_TABLE_VISITA = "visita";

	public static final String DATABASE_TABLE_NOVEDADES = "novedades";

	public static final String DATABASE_TABLE_GATEWAY = "gateway";

	public static final String DATABASE_TABLE_GLOBAL = "global";

	/**
	 * File name of the database in the app's private database directory.
	 */
	private static final String DATABASE_NAME = "ventas";

	public static final String DATABASE_TABLE_CONFIGURACION = "configuracion";

	/**
	 * Context kept from the constructor and used by open() to build the helper.
	 */
	private final Context mCtx;

	/**
	 * SQLiteOpenHelper subclass: the first getWritableDatabase call runs onCreate when the file
	 * does not exist yet, and onUpgrade when the stored version is lower than DATABASE_VERSION.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		/**
		 * A null CursorFactory makes queries return the default SQLiteCursor.
		 */
		DatabaseHelper(Context context) {

			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Runs each CREATE statement with a log line before it; no table references another, so
		 * the order of creation does not matter.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {

			Log.d(TAG, "DATABASE_CREATE_CLIENTES:" + DATABASE_CREATE_CLIENTES);
			db.execSQL(DATABASE_CREATE_CLIENTES);
			Log.d(TAG, "DATABASE_CREATE_PEDIDOS:" + DATABASE_CREATE_PEDIDOS);
			db.execSQL(DATABASE_CREATE_PEDIDOS);
			Log.d(TAG, "DATABASE_CREATE_DETALLES:" + DATABASE_CREATE_DETALLES);
			db.execSQL(DATABASE_CREATE_DETALLES);
			Log.d(TAG,
					"DATABASE_CREATE_NOVEDADES:" + DATABASE_CREATE_NOVEDADES);
			db.execSQL(DATABASE_CREATE_NOVEDADES);
			Log.d(TAG, "DATABASE_CREATE_PRODUCTOS:" + DATABASE_CREATE_PRODUCTOS);
			db.execSQL(DATABASE_CREATE_PRODUCTOS);
			Log.d(TAG, "DATABASE_CREATE_CARTERA:" + DATABASE_CREATE_CARTERA);
			db.execSQL(DATABASE_CREATE_CARTERA);
			Log.d(TAG, "DATABASE_CREATE_RECAUDO:" + DATABASE_CREATE_RECAUDO);
			db.execSQL(DATABASE_CREATE_RECAUDO);
			Log.d(TAG, "DATABASE_CREATE_VISITA:" + DATABASE_CREATE_VISITA);
			db.execSQL(DATABASE_CREATE_VISITA);
			Log.d(TAG, "DATABASE_CREATE_GATEWAY:" + DATABASE_CREATE_GATEWAY);
			db.execSQL(DATABASE_CREATE_GATEWAY);
			Log.d(TAG, "DATABASE_CREATE_GLOBAL:" + DATABASE_CREATE_GLOBAL);
			db.execSQL(DATABASE_CREATE_GLOBAL);
			Log.d(TAG, "DATABASE_CREATE_CONFIGURACION:"
					+ DATABASE_CREATE_CONFIGURACION);
			db.execSQL(DATABASE_CREATE_CONFIGURACION);

			Log.d(TAG, "onCreate");
		}

		/**
		 * Ignores oldVersion and newVersion except for logging: every version change drops all
		 * tables and rebuilds them empty, so downloaded and unsent data is lost.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");

			Log.d(TAG, "onUpgrade1" );
			
			// IF EXISTS keeps the drops from failing when a table is absent in the old schema.
			db.execSQL("DROP TABLE IF EXISTS clientes");
			db.execSQL("DROP TABLE IF EXISTS productos");
			db.execSQL("DROP TABLE IF EXISTS novedades");
			db.execSQL("DROP TABLE IF EXISTS pedidos");
			db.execSQL("DROP TABLE IF EXISTS detalles");
			db.execSQL("DROP TABLE IF EXISTS cartera");
			db.execSQL("DROP TABLE IF EXISTS recaudo");
			db.execSQL("DROP TABLE IF EXISTS visita");

			Log.d(TAG, "DROP TABLE IF EXISTS gateway" );
			
			db.execSQL("DROP TABLE IF EXISTS gateway");

			Log.d(TAG, "DROP TABLE IF EXISTS global" );
			
			db.execSQL("DROP TABLE IF EXISTS global");

			Log.d(TAG, "DROP TABLE IF EXISTS configuracion" );
			
			db.execSQL("DROP TABLE IF EXISTS configuracion");

			Log.d(TAG, "onUpgrade1.5" );

			// Recreates the schema with the same statements a fresh install uses, so upgraded and
			// new databases end up identical.
			onCreate(db);

			Log.d(TAG, "onUpgrade2" );
		}
	}

	/**
	 * Null until open() runs; close() dereferences it.
	 */
	private DatabaseHelper mDbHelper;

	/**
	 * Writable handle obtained in open(); every data method uses it, so none of them work before
	 * open().
	 */
	private SQLiteDatabase mDb;

	/**
	 * Only stores the Context; the database is not touched until open().
	 */
	public VentasDbAdapter(Context ctx) {

		mCtx = ctx;
	}

	/**
	 * Closes the helper and with it the database handle; it must follow open() because mDbHelper
	 * is null until then.
	 */
	public void close() {

		mDbHelper.close();
	}

	
	
	/**
	 * Inserts one client row and returns its new _id, or -1 when the insert fails, for example
	 * when a not-null column such as razonsocial is null.
	 */
	public long createCliente(String empresa, String nit, String razonsocial,
			String contacto, String telefono, String direccion, String email,
			String cupo, int disponible, boolean prospecto, String sucursal,
			int diaruta) {

		ContentValues initialValues = new ContentValues();

		initialValues.put(KEY_CLIENTES_EMPRESA, empresa);
		initialValues.put(KEY_CLIENTES_NIT, nit);
		initialValues.put(KEY_CLIENTES_RAZONSOCIAL, razonsocial);
		initialValues.put(KEY_CLIENTES_CONTACTO, contacto);
		initialValues.put(KEY_CLIENTES_TELEFONO, telefono);
		initialValues.put(KEY_CLIENTES_DIRECCION, direccion);
		initialValues.put(KEY_CLIENTES_EMAIL, email);
		initialValues.put(KEY_CLIENTES_CUPO, cupo);
		initialValues.put(KEY_CLIENTES_DISPONIBLE, disponible);
		initialValues.put(KEY_CLIENTES_PROSPECTO, prospecto);
		initialValues.put(KEY_CLIENTES_SUCURSAL, sucursal);
		initialValues.put(KEY_CLIENTES_DIARUTA, diaruta);

		return mDb.insert(DATABASE_TABLE_CLIENTES, null, initialValues);
	}

	/**
	 * Changes prospecto for the client whose _id is idCliente and returns true only when a row was
	 * updated.
	 */
	public boolean updateProspecto(long idCliente, boolean prospecto) {

		ContentValues args = new ContentValues();

		args.put(KEY_CLIENTES_PROSPECTO, prospecto);

		return mDb.update(DATABASE_TABLE_CLIENTES, args,
				KEY_CLIENTES_ID + "=" + idCliente, null) > 0;

	}

	/**
	 * Inserts one invoice for a client and returns its _id; procesado always starts at 0.
	 */
	public long createCartera(int idEmpresa, String nit, String sucursal,
			String factura, String fechaFactura, String FechaVencimiento,
			int valor, int valorpagar, int estado) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_CARTERA_IDEMPRESA, idEmpresa);
		initialValues.put(KEY_CARTERA_NIT, nit);
		initialValues.put(KEY_CARTERA_SUCURSAL, sucursal);
		initialValues.put(KEY_CARTERA_FACTURA, factura);
		initialValues.put(KEY_CARTERA_FECHAFACTURA, fechaFactura);
		initialValues.put(KEY_CARTERA_FECHAVENCIMIENTO, FechaVencimiento);
		initialValues.put(KEY_CARTERA_VALOR, valor);
		initialValues.put(KEY_CARTERA_VALORPAGAR, valorpagar);
		initialValues.put(KEY_CARTERA_ESTADO, estado);
		initialValues.put(KEY_CARTERA_PROCESADO, 0);

		return mDb.insert(DATABASE_TABLE_CARTERA, null, initialValues);
	}

	/**
	 * Inserts a novedad with the caller's id as _id and returns the SQLite rowid of the new row.
	 */
	public long createNovedad(int id_novedad, int tipo_novedad,
			String codigo_novedad, String nombre_novedad, String pendiente) {

		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_NOVEDADES_ID_NOVEDAD, id_novedad);
		initialValues.put(KEY_NOVEDADES_TIPO_NOVEDAD, tipo_novedad);
		initialValues.put(KEY_NOVEDADES_CODIGO_NOVEDAD, codigo_novedad);
		initialValues.put(KEY_NOVEDADES_NOMBRE_NOVEDAD, nombre_novedad);
		initialValues.put(KEY_NOVEDADES_PENDIENTE, pendiente);

		return mDb.insert(DATABASE_TABLE_NOVEDADES, null, initialValues);
	}

	/**
	 * Inserts a detail line without descuento or dcto_producto, which stay null, and returns its
	 * _id.
	 */
	public long createPedidoDetalle(String idpedido, String producto,
			String nomproducto, String precio, String iva, String cantidad,
			String cambios, String novedad) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_DETALLES_CODIGO, idpedido);
		initialValues.put(KEY_DETALLES_PRODUCTO, producto);
		initialValues.put(KEY_DETALLES_NOMPRODUCTO, nomproducto);
		initialValues.put(KEY_DETALLES_PRECIO, precio);
		initialValues.put(KEY_DETALLES_IVA, iva);
		initialValues.put(KEY_DETALLES_CANTIDAD, cantidad);
		initialValues.put(KEY_DETALLES_CAMBIOS, cambios);
		initialValues.put(KEY_DETALLES_NOVEDAD, novedad);

		return mDb.insert(DATABASE_TABLE_DETALLES, null, initialValues);
	}

	/**
	 * Same insert as createPedidoDetalle, plus the total discount in descuento and the per-product
	 * discount in dcto_producto.
	 */
	public long createPedidoDetalleConDcto(String idpedido, String producto,
			String nomproducto, String precio, String iva,
			String descuentoTotal, String descuentoXProd, String cantidad,
			String cambios, String novedad) {
		
		// Logs every argument at verbose level before the insert.
		Log.v(TAG,"DEb3: createPedidoDetalleConDcto: "+ idpedido+ "-"+producto+"-"+nomproducto+"-"+ precio+"-"+iva+
				"-"+ descuentoTotal+"-"+ descuentoXProd+"-"+cantidad+"-"+ cambios+"-"+ novedad);
		
		
		
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_DETALLES_CODIGO, idpedido);
		initialValues.put(KEY_DETALLES_PRODUCTO, producto);
		initialValues.put(KEY_DETALLES_NOMPRODUCTO, nomproducto);
		initialValues.put(KEY_DETALLES_PRECIO, precio);
		initialValues.put(KEY_DETALLES_IVA, iva);
		initialValues.put(KEY_DETALLES_DESCUENTO, descuentoTotal);
		initialValues.put(KEY_DETALLES_DCTO_PRODUCTO, descuentoXProd);
		initialValues.put(KEY_DETALLES_CANTIDAD, cantidad);
		initialValues.put(KEY_DETALLES_CAMBIOS, cambios);
		initialValues.put(KEY_DETALLES_NOVEDAD, novedad);

		return mDb.insert(DATABASE_TABLE_DETALLES, null, initialValues);
	}

	/**
	 * Inserts a product with descuento 0, so getDescuentoMaxProd returns 0 for it.
	 */
	public long createProducto(String empresa, String codigo_producto,
			String nombre_producto, int codigo_linea, String nombre_linea,
			int precio, int embalaje, long inventario, int iva) {

		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_PRODUCTOS_EMPRESA, empresa);
		initialValues.put(KEY_PRODUCTOS_CODIGO_PRODUCTO, codigo_producto);
		initialValues.put(KEY_PRODUCTOS_NOMBRE_PRODUCTO, nombre_producto);
		initialValues.put(KEY_PRODUCTOS_CODIGO_LINEA, codigo_linea);
		initialValues.put(KEY_PRODUCTOS_NOMBRE_LINEA, nombre_linea);
		initialValues.put(KEY_PRODUCTOS_PRECIO, precio);
		initialValues.put(KEY_PRODUCTOS_EMBALAJE, embalaje);
		initialValues.put(KEY_PRODUCTOS_INVENTARIO, inventario);
		initialValues.put(KEY_PRODUCTOS_IVA, iva);
		initialValues.put(KEY_PRODUCTOS_DCTO, 0);

		return mDb.insert(DATABASE_TABLE_PRODUCTOS, null, initialValues);
	}


	/**
	 * Like createProducto but stores the given dcto, which getDescuentoMaxProd later reads back by
	 * cod.
	 */
	public long createProductoConDcto(String empresa, String codigo_producto,
			String nombre_producto, int codigo_linea, String nombre_linea,
			int precio, int embalaje, long inventario, int iva, int dcto) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_PRODUCTOS_EMPRESA, empresa);
		initialValues.put(KEY_PRODUCTOS_CODIGO_PRODUCTO, codigo_producto);
		initialValues.put(KEY_PRODUCTOS_NOMBRE_PRODUCTO, nombre_producto);
		initialValues.put(KEY_PRODUCTOS_CODIGO_LINEA, codigo_linea);
		initialValues.put(KEY_PRODUCTOS_NOMBRE_LINEA, nombre_linea);
		initialValues.put(KEY_PRODUCTOS_PRECIO, precio);
		initialValues.put(KEY_PRODUCTOS_EMBALAJE, embalaje);
		initialValues.put(KEY_PRODUCTOS_INVENTARIO, inventario);
		initialValues.put(KEY_PRODUCTOS_IVA, iva);
		initialValues.put(KEY_PRODUCTOS_DCTO, dcto);
		return mDb.insert(DATABASE_TABLE_PRODUCTOS, null, initialValues);
	}

	/**
	 * Subtracts cantidad from the stock of the product whose cod equals codigoProducto. For
	 * example, inventario 10 and cantidad 3 give 7, while cantidad -3 gives 13.
	 */
	public void updateInventario(String codigoProducto, int cantidad) {
		// The UPDATE goes through rawQuery, which only prepares the statement; moving the returned
		// cursor below is what makes SQLite run it.
		Cursor mCursor = null;
		try {
			// The parentheses around cantidad keep the SQL valid for negative values: cantidad -3
			// builds "inventario-(-3)".
			mCursor = mDb.rawQuery("UPDATE " + DATABASE_TABLE_PRODUCTOS
					+ " SET\tinventario = (" + KEY_PRODUCTOS_INVENTARIO + "-("
					+ cantidad + ")) WHERE " + KEY_PRODUCTOS_CODIGO_PRODUCTO + " = ?",
					new String[] { codigoProducto });
			if (mCursor != null) {
				mCursor.moveToFirst();
			}
		} finally {
			mCursor.close();
		}
	}

	/**
	 * Overwrites the stock instead of adjusting it: cantidad 5 sets inventario to 5 whatever it
	 * held before, on every row whose cod matches.
	 */
	public void updateInventario2(String codigoProducto, int cantidad) {
		Cursor mCursor = null;
		try {
			// The product code is bound as a parameter, while cantidad is an int appended to the
			// SQL text.
			mCursor = mDb.rawQuery("UPDATE " + DATABASE_TABLE_PRODUCTOS
					+ " " + " SET " + KEY_PRODUCTOS_INVENTARIO + " = "
					+ cantidad + " WHERE " + KEY_PRODUCTOS_CODIGO_PRODUCTO
					+ " = ?", new String[] { codigoProducto });
			if (mCursor != null) {
				mCursor.moveToFirst();
			}
		} finally {
			mCursor.close();
		}
	}

	/**
	 * Same arithmetic as updateInventario: inventario 10 with cantidad 2 becomes 8.
	 */
	public void updateInventario3(String codigoProducto, int cantidad) {
		Cursor mCursor = null;
		try {
			mCursor = mDb.rawQuery("UPDATE " + DATABASE_TABLE_PRODUCTOS
					+ " " + " SET " + KEY_PRODUCTOS_INVENTARIO + " = ("
					+ KEY_PRODUCTOS_INVENTARIO + "-(" + cantidad + ")) "
					+ " WHERE " + KEY_PRODUCTOS_CODIGO_PRODUCTO + " = ?",
					new String[] { codigoProducto });
			// Moving the cursor runs the prepared UPDATE, as in updateInventario.
			if (mCursor != null) {
				mCursor.moveToFirst();
			}
		} finally {
			mCursor.close();
		}
	}

	/**
	 * Puts back the stock taken by every detail line of the pedido by passing the negated cantidad
	 * to updateInventario. For example, a line with cantidad 4 adds 4 to inventario.
	 */
	public void updateCancelarInventario(long idPedido) {
		Cursor mCursor = null;
		try {
			// Reads every detail line of the pedido; the id is a long, so the concatenation
			// produces a numeric literal.
			mCursor = mDb.rawQuery("SELECT * FROM "
					+ VentasDbAdapter.DATABASE_TABLE_DETALLES + " WHERE "
					+ KEY_DETALLES_CODIGO + " =" + idPedido, null);

			// An order with no detail lines skips the loop and leaves inventario unchanged.
			if (mCursor != null && mCursor.moveToFirst()) {
				do {
					// Each line is reversed separately, so a product that appears on two lines
					// with cantidad 2 and 3 gets 5 back in total.
					updateInventario(mCursor.getString(mCursor
							.getColumnIndexOrThrow(KEY_DETALLES_PRODUCTO)),
							-mCursor.getInt(mCursor
									.getColumnIndexOrThrow(KEY_DETALLES_CANTIDAD)));
				} while (mCursor.moveToNext());
			}
		} finally {
			mCursor.close();
		}
	}

	/**
	 * Inserts one payment row with all values stored as text and returns its _id.
	 */
	public long createRecaudo(String idempresa, String cedula, String nit,
			String sucursal, String fecha, String consecutivo,
			String trecaudo, String vefectivo, String vcheque, String ncheque,
			String bcheque, String vconsignacion, String nconsignacion,
			String bconsignacion, String bonosbig, String bonossodexo,
			String facturas, int completo) {

		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_RECAUDO_IDEMPRESA, idempresa);
		initialValues.put(KEY_RECAUDO_CEDULA, cedula);
		initialValues.put(KEY_RECAUDO_NIT, nit);
		initialValues.put(KEY_RECAUDO_SUCURSAL, sucursal);
		initialValues.put(KEY_RECAUDO_FECHA, fecha);
		initialValues.put(KEY_RECAUDO_CONSECUTIVO, consecutivo);
		initialValues.put(KEY_RECAUDO_TRECAUDO, trecaudo);
		initialValues.put(KEY_RECAUDO_VEFECTIVO, vefectivo);
		initialValues.put(KEY_RECAUDO_VCHEQUE, vcheque);
		initialValues.put(KEY_RECAUDO_NCHEQUE, ncheque);
		initialValues.put(KEY_RECAUDO_BCHEQUE, bcheque);
		initialValues.put(KEY_RECAUDO_VCONSIGNACION, vconsignacion);
		initialValues.put(KEY_RECAUDO_NCONSIGNACION, nconsignacion);
		initialValues.put(KEY_RECAUDO_BCONSIGNACION, bconsignacion);
		initialValues.put(KEY_RECAUDO_BONOSBIG, bonosbig);
		initialValues.put(KEY_RECAUDO_BONOSSODEXO, bonossodexo);
		initialValues.put(KEY_RECAUDO_FACTURAS, facturas);
		// completo is stored as 1 for every row created here.
		initialValues.put(KEY_RECAUDO_COMPLETO, 1);

		return mDb.insert(DATABASE_TABLE_RECAUDO, null, initialValues);
	}

	/**
	 * Deletes the invoices of a client and returns true when at least one row was removed;
	 * sucursal must not be null because its length is read.
	 */
	public boolean deleteCartera(String nit, String sucursal) {

		// A non-empty sucursal limits the delete to that branch; an empty string deletes the
		// invoices of every branch of the nit.
		if (sucursal.length() > 0) {
			return mDb.delete(DATABASE_TABLE_CARTERA, KEY_CARTERA_NIT
					+ "=? and " + KEY_CARTERA_SUCURSAL + "=?",
					new String[] { nit, sucursal }) > 0;
		} else {
			return mDb.delete(DATABASE_TABLE_CARTERA, KEY_CARTERA_NIT + "=?",
					new String[] { nit }) > 0;
		}

	}

	/**
	 * Deletes all detail lines of one pedido; deletePedido removes only the pedidos row, so
	 * removing an order completely takes both calls.
	 */
	public boolean deletePedidoD(long idPedido) {

		return mDb.delete(DATABASE_TABLE_DETALLES, KEY_DETALLES_CODIGO + "="
				+ idPedido, null) > 0;
	}

	/**
	 * Deletes a single detail line by its own _id, not by pedido.
	 */
	public boolean deletePedidoDetalle(long iddetallepedido) {
		return mDb.delete(DATABASE_TABLE_DETALLES, KEY_DETALLES_ID + "="
				+ iddetallepedido, null) > 0;
	}

	/**
	 * Runs any SELECT passed in and returns its cursor on the first row; on an empty result the
	 * cursor is after the last row, and the caller must close it.
	 */
	public Cursor ejecutarQuerySelect(String query) {

		Cursor mCursor = mDb.rawQuery(query, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Returns every line of the pedido, including both discount columns, positioned on the first
	 * row.
	 */
	public Cursor fetchAllPedidoDetalle(long codigo) {

		Cursor mCursor = mDb.query(DATABASE_TABLE_DETALLES, new String[] {
				KEY_DETALLES_ID, KEY_DETALLES_CODIGO, KEY_DETALLES_PRODUCTO,
				KEY_DETALLES_NOMPRODUCTO, KEY_DETALLES_PRECIO,
				KEY_DETALLES_IVA, KEY_DETALLES_DESCUENTO,
				KEY_DETALLES_DCTO_PRODUCTO, KEY_DETALLES_CANTIDAD,
				KEY_DETALLES_CAMBIOS, KEY_DETALLES_NOVEDAD }, KEY_DETALLES_CODIGO
				+ "=" + codigo, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Returns a single line by its _id; unlike fetchAllPedidoDetalle the column list leaves out
	 * descuento.
	 */
	public Cursor fetchAllPedidoDetalleEsp(long iddetallepedido) {

		Cursor mCursor = mDb.query(DATABASE_TABLE_DETALLES, new String[] {
				KEY_DETALLES_ID, KEY_DETALLES_CODIGO, KEY_DETALLES_PRODUCTO,
				KEY_DETALLES_NOMPRODUCTO, KEY_DETALLES_PRECIO,
				KEY_DETALLES_IVA, KEY_DETALLES_CANTIDAD, KEY_DETALLES_CAMBIOS,
				KEY_DETALLES_NOVEDAD, KEY_DETALLES_DCTO_PRODUCTO },
				KEY_DETALLES_ID + "=" + iddetallepedido, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Returns all products unpositioned, unlike most fetches here, so the caller must move the
	 * cursor before reading.
	 */
	public Cursor fetchAllProductos() {

		return mDb.query(DATABASE_TABLE_PRODUCTOS, new String[] {
				KEY_PRODUCTOS_ID, KEY_PRODUCTOS_CODIGO_PRODUCTO,
				KEY_PRODUCTOS_NOMBRE_PRODUCTO, KEY_PRODUCTOS_CODIGO_LINEA,
				KEY_PRODUCTOS_NOMBRE_LINEA, KEY_PRODUCTOS_PRECIO,
				KEY_PRODUCTOS_EMBALAJE, KEY_PRODUCTOS_INVENTARIO,
				KEY_PRODUCTOS_IVA, KEY_PRODUCTOS_DCTO }, null, null, null,
				null, null);
	}

	/**
	 * Finds products whose name contains the text anywhere, because the bound value is wrapped in
	 * % signs; SQLite LIKE ignores case for ASCII letters, and the cursor is returned
	 * unpositioned.
	 */
	public Cursor fetchNombreProducto(String nombre_producto)
			throws SQLException {

		Cursor mCursor = mDb.query(true, DATABASE_TABLE_PRODUCTOS, new String[] {
				KEY_PRODUCTOS_ID, KEY_PRODUCTOS_CODIGO_PRODUCTO,
				KEY_PRODUCTOS_NOMBRE_PRODUCTO, KEY_PRODUCTOS_CODIGO_LINEA,
				KEY_PRODUCTOS_NOMBRE_LINEA, KEY_PRODUCTOS_PRECIO,
				KEY_PRODUCTOS_EMBALAJE, KEY_PRODUCTOS_INVENTARIO,
				KEY_PRODUCTOS_IVA, KEY_PRODUCTOS_DCTO },
				KEY_PRODUCTOS_NOMBRE_PRODUCTO + " like ?",
				new String[] { "%" + nombre_producto + "%" }, null, null, null, null);
		return mCursor;

	}

	/**
	 * Matches productos._id, not cod, and the column list omits _id; the text argument is bound,
	 * and SQLite's integer affinity makes "7" match row 7.
	 */
	public Cursor fetchProducto(String codigo_producto) throws SQLException {

		Cursor mCursor = mDb.query(true, DATABASE_TABLE_PRODUCTOS, new String[] {
				KEY_PRODUCTOS_CODIGO_PRODUCTO, KEY_PRODUCTOS_NOMBRE_PRODUCTO,
				KEY_PRODUCTOS_CODIGO_LINEA, KEY_PRODUCTOS_NOMBRE_LINEA,
				KEY_PRODUCTOS_PRECIO, KEY_PRODUCTOS_EMBALAJE,
				KEY_PRODUCTOS_INVENTARIO, KEY_PRODUCTOS_IVA,
				KEY_PRODUCTOS_DCTO },
				KEY_PRODUCTOS_ID + "=?", new String[] { codigo_producto },
				null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Returns the descuento of the product with that cod, 0 when no product matches, and the first
	 * row's value when several share the code.
	 */
	public int getDescuentoMaxProd(String codigo_producto) {

		int mDctosActual = 0;
		Cursor mCursor = mDb.rawQuery("SELECT " + KEY_PRODUCTOS_DCTO + " FROM "
				+ DATABASE_TABLE_PRODUCTOS + "  WHERE " + KEY_PRODUCTOS_CODIGO_PRODUCTO
				+ " = ?", new String[] { codigo_producto });
		if (mCursor != null) {
			// Only reads the value when a row exists, so an unknown code keeps the default 0.
			if (mCursor.moveToFirst())
				mDctosActual = mCursor.getInt(0);
			mCursor.close();
		}
		return mDctosActual;
	}

	/**
	 * Sums precio × cantidad × iva/100 over the pedido's lines; for example 1000 × 2 at iva 19
	 * gives 380, plus 500 × 1 at 19 gives 95, returning 475.
	 */
	public int getIVA(long codigo_pedido) {

		int mIva = 0;
		// Dividing by 100.0 forces real arithmetic, so 19/100 becomes 0.19 instead of the integer
		// 0; the bare precio, cantidad and iva columns come from one of the summed rows and only
		// feed the log lines.
		Cursor mCursor = mDb
				.rawQuery(
						"SELECT SUM(((detalles.precio * detalles.cantidad) * (detalles.iva/100.0))) as iva_calculado, detalles.precio, detalles.cantidad, detalles.iva FROM "
								+ VentasDbAdapter.DATABASE_TABLE_DETALLES
								+ " WHERE "
								+ VentasDbAdapter.DATABASE_TABLE_DETALLES
								+ "."
								+ VentasDbAdapter.KEY_DETALLES_CODIGO
								+ " = ?",
						new String[] { Long.toString(codigo_pedido) });

		if (mCursor != null) {
			mCursor.moveToFirst();

			// Logged values are truncated to int like the result itself.
			Log.i(TAG, "IVA CALCULADO " + mCursor.getInt(0));
			Log.i(TAG, "PRECIO " + mCursor.getInt(1));
			Log.i(TAG, "CANTIDAD " + mCursor.getInt(2));
			Log.i(TAG, "IVA " + mCursor.getInt(3));

			// getInt drops the fraction of the real sum, so 380.6 becomes 380; an order with no
			// lines sums to NULL, which getInt reads as 0.
			mIva = mCursor.getInt(0);
			mCursor.close();
		}
		return mIva;

	}

	/**
	 * Sums precio × cantidad over the pedido's lines before tax and discounts; for example 1000 ×
	 * 2 plus 500 × 3 gives 3500, and an order with no lines gives 0.
	 */
	public int getSubtotal(long codigo_pedido) {

		int mSubtotal = 0;
		Cursor mCursor = mDb
				.rawQuery(
						"SELECT SUM(detalles.precio * detalles.cantidad) FROM "
								+ VentasDbAdapter.DATABASE_TABLE_DETALLES
								+ " WHERE "
								+ VentasDbAdapter.DATABASE_TABLE_DETALLES
								+ "."
								+ VentasDbAdapter.KEY_DETALLES_CODIGO
								+ " = ?",
						new String[] { Long.toString(codigo_pedido) });

		if (mCursor != null) {
			mCursor.moveToFirst();
			mSubtotal = mCursor.getInt(0);
			mCursor.close();
		}
		return mSubtotal;

	}

	/**
	 * Reads usar_gps from the first global row as an int; the column is text, so getInt converts
	 * the stored string.
	 */
	public int getGPS() {

		int mGPS = 0;
		Cursor mCursor = mDb.rawQuery("SELECT " + KEY_GLOBAL_USARGPS + " FROM "
				+ VentasDbAdapter.DATABASE_TABLE_GLOBAL, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
			mGPS = mCursor.getInt(0);
			mCursor.close();
		}
		return mGPS;

	}

	
	
	/**
	 * Reads one column, named by campo and placed directly into the SQL, from the first global row
	 * and returns it as a string.
	 */
	public String getValGlobal(String campo){
		
		Cursor mCursor = mDb.rawQuery("SELECT "+campo+" FROM "
				+ VentasDbAdapter.DATABASE_TABLE_GLOBAL, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
			String valor = mCursor.getString(0);
			mCursor.close();
			return valor;
		
		}return "";
		
	}
	
	
	/**
	 * Deletes every row of the named table and returns true when at least one row was removed;
	 * SQLite does not reset AUTOINCREMENT counters on such a delete, so new ids continue from the
	 * old maximum.
	 */
	public boolean limpiarTabla(String tabla) {
		return mDb.delete(tabla, null, null) > 0;
	}

	/**
	 * Returns id, name and pendiente of each novedad of one type, positioned on the first row;
	 * tipo is text, but the integer affinity of tipo_novedad makes "1" match 1.
	 */
	public Cursor nombresNovedades(String tipo) {
		Cursor mCursor = mDb.rawQuery("SELECT "
				+ VentasDbAdapter.KEY_NOVEDADES_ID_NOVEDAD + ", "
				+ VentasDbAdapter.KEY_NOVEDADES_NOMBRE_NOVEDAD + ","
				+ VentasDbAdapter.KEY_NOVEDADES_PENDIENTE + " FROM "
				+ VentasDbAdapter.DATABASE_TABLE_NOVEDADES + " WHERE "
				+ VentasDbAdapter.KEY_NOVEDADES_TIPO_NOVEDAD + " = ?",
				new String[] { tipo });
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Must be called before any data method: getWritableDatabase creates or upgrades the schema
	 * through DatabaseHelper, and returning this lets a caller chain it after the constructor.
	 */
	public VentasDbAdapter open() throws SQLException {

		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	/**
	 * Changes precio, iva, cantidad, cambios and novedad of the line chosen by iddetallepedido;
	 * the codigo and producto arguments are not written, and the result is true only when a row
	 * was updated.
	 */
	public boolean updateDetalleProducto(long iddetallepedido, long codigo,
			String producto, String precio, String iva, String cantidad,
			String cambios, String novedad) {

		ContentValues args = new ContentValues();
		args.put(KEY_DETALLES_PRECIO, precio);
		args.put(KEY_DETALLES_IVA, iva);
		args.put(KEY_DETALLES_CANTIDAD, cantidad);
		args.put(KEY_DETALLES_CAMBIOS, cambios);
		args.put(KEY_DETALLES_NOVEDAD, novedad);
		return mDb.update(DATABASE_TABLE_DETALLES, args, KEY_DETALLES_ID + "="
				+ iddetallepedido, null) > 0;
	}

	/**
	 * Inserts the order header and returns its _id, the value its detail rows hold in idpedido; -1
	 * means a not-null column received null.
	 */
	public long createPedido(String empresa, String vendedor, String cliente,
			String sucursal, String nombre_cliente, String total,
			String subtotal, String latitud, String longitud, String fechagps,
			String fecha, String diaruta, String novedad, String enviado,
			String fechaentrega, String observaciones, int Completo) {

		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_PEDIDOS_EMPRESA, empresa);
		initialValues.put(KEY_PEDIDOS_VENDEDOR, vendedor);
		initialValues.put(KEY_PEDIDOS_CLIENTE, cliente);
		initialValues.put(KEY_PEDIDOS_SUCURSAL, sucursal);
		initialValues.put(KEY_PEDIDOS_NOMCLIENTE, nombre_cliente);
		initialValues.put(KEY_PEDIDOS_TOTAL, total);
		initialValues.put(KEY_PEDIDOS_SUBTOTAL, subtotal);
		initialValues.put(KEY_PEDIDOS_LATITUD, latitud);
		initialValues.put(KEY_PEDIDOS_LONGITUD, longitud);
		initialValues.put(KEY_PEDIDOS_FECHAGPS, fechagps);
		initialValues.put(KEY_PEDIDOS_FECHA, fecha);
		initialValues.put(KEY_PEDIDOS_DIARUTA, diaruta);
		initialValues.put(KEY_PEDIDOS_NOVEDAD, novedad);
		initialValues.put(KEY_PEDIDOS_ENVIADO, enviado);
		initialValues.put(KEY_PEDIDOS_FECHAENTREGA, fechaentrega);
		initialValues.put(KEY_PEDIDOS_OBSERVACIONES, observaciones);
		initialValues.put(KEY_PEDIDOS_COMPLETO, Completo);


		return mDb.insert(DATABASE_TABLE_PEDIDOS, null, initialValues);
	}

	/**
	 * Removes only the pedidos row; its detail lines remain until deletePedidoD runs.
	 */
	public boolean deletePedido(long codigo_pedido) {

		return mDb.delete(DATABASE_TABLE_PEDIDOS, KEY_PEDIDOS_CODIGO + "="
				+ codigo_pedido, null) > 0;
	}

	/**
	 * Sets enviado on the pedido whose _id is idPedido and returns true when a row was updated.
	 */
	public boolean updateEnviado(long idPedido, String enviado) {

		ContentValues args = new ContentValues();

		args.put(KEY_PEDIDOS_ENVIADO, enviado);

		return mDb.update(DATABASE_TABLE_PEDIDOS, args, KEY_PEDIDOS_CODIGO
				+ "=" + idPedido, null) > 0;
	}

	/**
	 * Writes a new disponible value for one client and returns true when that client exists.
	 */
	public boolean updateClienteDisponible(long idCliente, int disponible) {

		ContentValues args = new ContentValues();

		args.put(KEY_CLIENTES_DISPONIBLE, disponible);

		return mDb.update(VentasDbAdapter.DATABASE_TABLE_CLIENTES, args,
				KEY_CLIENTES_ID + "=" + idCliente, null) > 0;
	}

	/**
	 * Returns one client by _id, positioned on its row; empresa, prospecto and dia are not in the
	 * column list.
	 */
	public Cursor fetchClienteUno(long idCliente) throws SQLException {
		Cursor mCursor = mDb.query(true,
				VentasDbAdapter.DATABASE_TABLE_CLIENTES, new String[] {
						KEY_CLIENTES_ID, KEY_CLIENTES_NIT,
						KEY_CLIENTES_SUCURSAL, KEY_CLIENTES_RAZONSOCIAL,
						KEY_CLIENTES_CONTACTO, KEY_CLIENTES_TELEFONO,
						KEY_CLIENTES_DIRECCION, KEY_CLIENTES_EMAIL,
						KEY_CLIENTES_CUPO, KEY_CLIENTES_DISPONIBLE },
				KEY_CLIENTES_ID + "=" + idCliente, null, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Returns the number of rows in gateway.
	 */
	public int getCountGateway() {
		int cantidad = 0;
		Cursor mCursor = null;
		try {
			mCursor = mDb.rawQuery("SELECT COUNT(*) FROM "
					+ VentasDbAdapter.DATABASE_TABLE_GATEWAY, null);
			if (mCursor != null) {
				mCursor.moveToFirst();
				cantidad = mCursor.getInt(0);
			}
		} finally {
			mCursor.close();
		}
		return cantidad;
	}

	/**
	 * Returns the number of rows in configuracion.
	 */
	public int getCountConfiguracion() {
		int cantidad = 0;
		Cursor mCursor = null;
		try {
			mCursor = mDb.rawQuery("SELECT COUNT(*) FROM "
					+ VentasDbAdapter.DATABASE_TABLE_CONFIGURACION, null);
			if (mCursor != null) {
				mCursor.moveToFirst();
				cantidad = mCursor.getInt(0);
			}
		} finally {
			mCursor.close();
		}
		return cantidad;
	}

	/**
	 * Inserts arbitrary values into the named table; the ContentValues keys must be that table's
	 * column names, and the result is the new rowid or -1 on failure.
	 */
	public long ingresarDato(String Tabla, ContentValues initialValues) {
		return mDb.insert(Tabla, null, initialValues);
	}

	/**
	 * Counts the rows of any table; the name goes directly into the SQL text.
	 */
	public int getCount(String table) {
		int cantidad = 0;
		Cursor mCursor = null;
		try {
			mCursor = mDb.rawQuery("SELECT COUNT(*) FROM " + table, null);
			if (mCursor != null) {
				mCursor.moveToFirst();
				cantidad = mCursor.getInt(0);
			}
		} finally {
			mCursor.close();
		}
		return cantidad;
	}

	/**
	 * Returns one column of the row with the given _id as a string; table and field go directly
	 * into the SQL text, and result starts as "" and is replaced by the value read.
	 */
	public String getStringFieldTable(String table, String field, int id) {
		Cursor mCursor = null;
		String result="";
		try {
			mCursor = mDb.rawQuery("SELECT " + field + " FROM " + table+
					" WHERE _id=" +id, null);
			if (mCursor != null) {
				mCursor.moveToFirst();
				result = mCursor.getString(0);
			}
		} finally {
			mCursor.close();
		}
		return result;
	}
	
	
	
}
