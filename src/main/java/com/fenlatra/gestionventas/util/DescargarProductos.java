/*
 * Downloads the product list for the stored company, seller and route day from a server and
 * rewrites the local productos table with it. A public entry point records the message flag and
 * the next state. When A01_MainActivity.instance.hiloResultado is true, it starts a download
 * thread that locks the object in hiloCorre, counts the company's existing rows, and either skips
 * the download or fetches the list. The reply is split on '&' into records, and a second thread
 * splits each record on ';' and stores it. The visible path reports progress and errors as message
 * codes 0–7 to a Handler built in the constructor. The "transparent" pair of threads does the same
 * work without sending any messages.
 */
package com.fenlatra.gestionventas.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;

import com.fenlatra.gestionventas.A01_MainActivity;
import com.fenlatra.gestionventas.datos.VentasDbAdapter;

import java.util.Vector;

public class DescargarProductos {
	
	private Context context;
	/**
	 * Trimmed server reply. "-2" and "-1" are treated as failure codes, and any other text as the
	 * product list.
	 */
	private String response="";
	private VentasDbAdapter dbVentas;
	
	/**
	 * Records split from response on '&'. A download thread writes this, and a store thread
	 * started afterwards reads it.
	 */
	private Vector<String> productos;
	
	/**
	 * Replaced by messages 0 and 1. Messages 2 to 7 act on whichever dialog is current, so message
	 * 0 or 1 must have been handled first.
	 */
	private ProgressDialog dialogo;
	/**
	 * A Handler built with no Looper argument binds to the constructing thread's looper, so the
	 * constructor must run on the UI thread for background threads' messages to show dialogs.
	 */
	private Handler handler;
	/**
	 * With 1, message 3 shows the completion alert. With 0, a company that already has product
	 * rows is not downloaded again.
	 */
	private int mostrarMsg;
	
	private String TAG = "DescargarProductos";
	
	/**
	 * Written into A01_MainActivity.instance.hiloCorre when the work ends, so the caller can
	 * follow the state change.
	 */
	private String siguienteEstado = "";
	/**
	 * Number of records to store: the split size minus one, capped at maxProductos. It is also the
	 * progress bar maximum.
	 */
	private int cantProductos = 0;
	
	/**
	 * Last alert shown by mostrarDialog. The key and button listeners dismiss it through this
	 * field.
	 */
	private AlertDialog dialogMensajes;
	
	private String tituloError;
	private String textoError;
	
	private static final int DIALOGO_ERROR1 = 0;
	private static final int DIALOGO_MAXPRODUCTOS = 1;

	/**
	 * Supplies id_empresa, cedula_vendedor and dia_ruta from the "gestion_ventas" store, used in
	 * the count query, the URL and each saved row.
	 */
	public InternalStorage internalStorage;
	
	public DescargarProductos(Context ctx){
		context = ctx;    	
    	dbVentas = new VentasDbAdapter(context);
    	
    	internalStorage = new InternalStorage(context);
    	
    	//Switch para mostrar en pantalla cuando se descarga un producto
    	handler = new Handler() {
            public void handleMessage(Message msg) {
            	switch(msg.what){
            	// Mostrar mensaje de descarga de productos
            	case 0:
            		// Spinner shown while the server request runs. It is closed by message 4, 5, 6
            		// or 7.
            		dialogo = new ProgressDialog(context);
            		dialogo.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            		dialogo.setMessage("Descargando productos del servidor. Por favor espere...");
            		dialogo.setCancelable(false);
            		dialogo.show();
            		break;
            		
            	// Preparar barra de progreso: establecer el numero maximo de productos
            	case 1:
            		// Opens a new determinate bar whose maximum is the already capped
            		// cantProductos. The spinner was dismissed by message 6 or 7 before the store
            		// thread sends this.
            		Log.d("DescargaProductos", "setMax:"+cantProductos);
            		dialogo = new ProgressDialog(context);
                    dialogo.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    dialogo.setMessage("Cargando Productos...");
                    dialogo.setCancelable(false);
                    dialogo.setMax(cantProductos);
            		dialogo.show();
            		break;
            		
            	// Incrementar en uno la barra de progreso
            	case 2:
            		// Sent once per record, including records that failed to parse, so the bar
            		// reaches its maximum.
            		dialogo.incrementProgressBy(1);
            		break;
            		
            	// Cerrar el dialogo y mostrar mensaje de que se descargaron los productos
            	case 3:
            		// Closes the progress bar. The success alert appears only when mostrarMsg is
            		// 1.
            		dialogo.dismiss();
            		
            		if (mostrarMsg == 1) {
            			tituloError = "Productos descargados";
            			textoError = "Lista de productos descargada.";
            			mostrarDialog(DIALOGO_ERROR1);
            		}
            		break;
            		
            	// Error por conexion
            	case 4:
            		// Connection failure: the spinner from message 0 is closed before the alert.
            		dialogo.dismiss();
            		
            		tituloError = "ERROR en conexión";
        			textoError = "No es posible conectar con servidor. No se puede descargar productos.";
            		mostrarDialog(DIALOGO_ERROR1);
            		break;
            		
            	// Error: no hay informacion de productos
            	case 5:
            		// Server reported no product data for the request.
            		dialogo.dismiss();
            		
            		tituloError = "ERROR";
        			textoError = "No hay información de productos.";
            		mostrarDialog(DIALOGO_ERROR1);
            		break;
            		
            	// Too many products. The alert's OK or PAGE_UP handler starts the storing, so
            	// hiloCorre is not advanced until that store thread finishes.
            	case 6:
            		dialogo.dismiss();
            		mostrarDialog(DIALOGO_MAXPRODUCTOS);
	            	break;
	            	
            	// Only closes the spinner, because the store thread opens its own bar with message
            	// 1.
            	case 7:
            		dialogo.dismiss();
            		break;
            	}
            }
    	};
	}

	/**
	 * Builds and shows one of two alerts. DIALOGO_ERROR1 reads tituloError and textoError, which
	 * the handler sets just before the call.
	 */
	@SuppressWarnings("deprecation")
	private void mostrarDialog(int id) {
		switch(id){
		case DIALOGO_ERROR1:
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
			alertDialog.setTitle(tituloError);
			alertDialog.setMessage(textoError);
			alertDialog.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});

			alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			    @Override
			    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			         // PAGE_UP on key down closes the alert. Returning false lets the key continue
			         // to normal handling.
			         if(keyCode == KeyEvent.KEYCODE_PAGE_UP && event.getAction() == KeyEvent.ACTION_DOWN){
			        	dialogMensajes.dismiss();
			         }
					return false;
				}
			});

			dialogMensajes = alertDialog.create();
			dialogMensajes.show();
			break;
			
		// Confirmation path: clearing the productos table and starting AlmacenarMenThread stores
		// only the first cantProductos records, which were capped already.
		case DIALOGO_MAXPRODUCTOS:
			AlertDialog.Builder alertMaxProductos = new AlertDialog.Builder(context);
			alertMaxProductos.setCancelable(false);
			alertMaxProductos.setTitle("Alerta");
			alertMaxProductos.setMessage("Existen más productos de los que la aplicación soporta. Se " +
					"descargarán los primeros "+A01_MainActivity.instance.maxProductos+" productos.");
			alertMaxProductos.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dbVentas.open();
					dbVentas.limpiarTabla("productos");
					dbVentas.close();
					
					dialogMensajes.dismiss();
					
					AlmacenarMenThread almacenarMenThread = new AlmacenarMenThread();
		        	almacenarMenThread.start();
				}
			});

			alertMaxProductos.setOnKeyListener(new DialogInterface.OnKeyListener() {
			    @Override
			    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			         // PAGE_UP on key down does the same as pressing OK.
			         if(keyCode == KeyEvent.KEYCODE_PAGE_UP && event.getAction() == KeyEvent.ACTION_DOWN){
			        	dialogMensajes.dismiss();
			        	dbVentas.open();
						dbVentas.limpiarTabla("productos");
						dbVentas.close();
						
						AlmacenarMenThread almacenarMenThread = new AlmacenarMenThread();
			        	almacenarMenThread.start();
			         }
					return false;
				}
			});

			dialogMensajes = alertMaxProductos.create();
			dialogMensajes.show();
			
			break;
		}
	}
	
	/**
	 * Metodo utilizado para llamar al thread que descarga los productos
	 * 
	 * @param mostrar			int			Indica si el dialogo con los mensajes debe ser mostrado
	 * @param siguiente		String		Indica el estado al que se pasa cuando el hilo termine de ejecutarse.
	 */
	public void descargaProductos(int mostrar , String siguiente){
		// Both fields are set before the thread starts so it reads this call's values. When
		// hiloResultado is false, nothing starts and hiloCorre is left unchanged.
		mostrarMsg = mostrar;
		siguienteEstado = siguiente;
		Log.d("DescargarProductos", "antes de lanzar el hilo"+A01_MainActivity.instance.hiloResultado);

		/*Si la variable es falso hubieron problemas con la conexión*/
		if(A01_MainActivity.instance.hiloResultado){
			ProgressThread progressThread = new ProgressThread();		
			progressThread.start();
		}
		
	}
	
	/**
	 * Metodo utilizado para llamar al thread que descarga los productos de manera transparente
	 * 
	 * @param mostrar			int			Indica si los productos se descargan aunque ya existan
	 * @param siguiente		String		Indica el estado al que se pasa cuando el hilo termine de ejecutarse.
	 */
	public void descargaProductosTransparent(int mostrar, String siguiente){
		// Same preconditions as descargaProductos, but the started threads send no handler
		// messages, so no dialog appears.
		mostrarMsg = mostrar;
		siguienteEstado = siguiente;
		Log.d("DescargarProductos", "antes de lanzar el hilo"+A01_MainActivity.instance.hiloResultado);
		
		/*Si la variable es falso hubieron problemas con la conexión*/
		if(A01_MainActivity.instance.hiloResultado){
			ProgressThreadTransparent progressThread = new ProgressThreadTransparent();		
			progressThread.start();
		}
		
	}
	
	// Thread utilizado para descargar la lista de productos del dia
	// dependiendo de la ruta
	private class ProgressThread extends Thread{
		
		/**
		 * Download with UI feedback: a spinner, then either an error alert, the max-products
		 * alert, or the storing thread with its bar.
		 */
		public ProgressThread(){
			setName("VENTASADR.DescargarProductos");
		}

		@Override
		public void run() {
			
    		// Locks the object currently held in hiloCorre. Reassigning hiloCorre inside the block
    		// does not change the monitor held, so a later thread locks the new object and does
    		// not wait on this one.
    		synchronized (A01_MainActivity.instance.hiloCorre){
	    		// The flag is checked again because it can change between the call and the thread
	    		// running.
	    		if(A01_MainActivity.instance.hiloResultado){
	    			/*Si ya hay productos de la empresa y no se muestran mensajes no se vuelve a descargar*/
	    			int longProductos=0;
	    			Cursor cProductos = null;
	    			try {
		    			dbVentas.open();
		    			cProductos = dbVentas.ejecutarQuerySelect(
		    					"SELECT count(*) FROM productos where empresa='"+
		    							internalStorage.getInfoCompartido("gestion_ventas", "id_empresa") + "'");
		    			dbVentas.close();
		    		
						longProductos = cProductos.getInt(0);
	    			}
	    			
	    			finally {
	    				cProductos.close();
	    			}

	    			// Skip case: for example, mostrarMsg 0 with 120 rows for the company moves
	    			// straight to the next state without contacting the server.
	    			if(mostrarMsg==0 && longProductos > 0){
	    				A01_MainActivity.instance.hiloCorre = siguienteEstado;
	    			}
	    			else{
			    		handler.sendEmptyMessage(0);
				    	
				    	// Endpoint is IP plus DESCARGAS with opcion=2 and the company, seller and
				    	// day values appended as they are stored.
				    	String url = A01_MainActivity.instance.IP+A01_MainActivity.instance.DESCARGAS+
			    		"?opcion=2" +
			    		"&empresa=" + internalStorage.getInfoCompartido("gestion_ventas", "id_empresa") +
			    		"&cedula=" + internalStorage.getInfoCompartido("gestion_ventas",  "cedula_vendedor") + 
			    		"&dia=" + internalStorage.getInfoCompartido("gestion_ventas",  "dia_ruta");
				    	Log.d("DescargarProductos", url);
				    	Conexion con = new Conexion();
						response = con.get(url).trim();
						Log.d("DescargarProductos", response);

						// After either failure code, hiloResultado is false, so later calls to
						// descargaProductos start no thread until something sets it back.
						if (response.equals("-2")){
							handler.sendEmptyMessage(4);
							A01_MainActivity.instance.hiloResultado = false;
							
							//Cambiar estado actual
							A01_MainActivity.instance.hiloCorre = siguienteEstado;					
						} else if (response.equals("-1")) {
							// "-1": the server has no product information, shown as message 5.
							handler.sendEmptyMessage(5);
							A01_MainActivity.instance.hiloResultado = false;
							
							//Cambiar estado actual
							A01_MainActivity.instance.hiloCorre = siguienteEstado;
						} else {
							// Old rows are removed before any new record is stored, so a record
							// that later fails to parse is lost from the table.
							dbVentas.open();
							dbVentas.limpiarTabla("productos");
							dbVentas.close();
							productos = new StringVector(response,'&');
							// The last element of the split is not counted. For example, 11
							// elements give 10 records. With maxProductos 500 and 600 records, 500
							// are stored.
							cantProductos = productos.size()-1;
							
							//Hay mas productos de los que la app soporta
							if (cantProductos > A01_MainActivity.instance.maxProductos) {
								// Capped count shown through message 6. Storing waits for the user
								// to confirm.
								cantProductos = A01_MainActivity.instance.maxProductos;
								handler.sendEmptyMessage(6);
								
							} else {
								// Within the limit: close the spinner and store right away.
								handler.sendEmptyMessage(7);
								AlmacenarMenThread almacenarMenThread = new AlmacenarMenThread();
					        	almacenarMenThread.start();
							}
						}
	    			}
	    		}
    		}
		}
    }
	
	// Thread utilizado para descargar la lista de productos del dia
	// dependiendo de la ruta de manera transparente para el vendedor
	private class ProgressThreadTransparent extends Thread{
		
		public ProgressThreadTransparent(){
			// Same flow as ProgressThread with no handler messages. Failures only clear
			// hiloResultado and advance hiloCorre.
			setName("VENTASADR.DescargarProductosTransparente");
		}

		@Override
		public void run() {
			
    		synchronized (A01_MainActivity.instance.hiloCorre){
	    		if(A01_MainActivity.instance.hiloResultado){
	    			/*Si ya hay productos de la empresa y no se muestran mensajes no se vuelve a descargar*/
	    			int longProductos=0;
	    			Cursor cProductos = null;
	    			try {
		    			dbVentas.open();
		    			cProductos = dbVentas.ejecutarQuerySelect(
		    					"SELECT count(*) FROM productos where empresa='"+
		    					internalStorage.getInfoCompartido("gestion_ventas", "id_empresa") + "'");
		    			dbVentas.close();
		    		
						longProductos = cProductos.getInt(0);
	    			}
	    			finally {
	    				cProductos.close();
	    			}
	    			
	    			// Same skip rule as the visible download: no messages requested and rows
	    			// already present.
	    			if(mostrarMsg==0 && longProductos > 0){
	    				A01_MainActivity.instance.hiloCorre = siguienteEstado;
	    			}
	    			else{
				    	String url = A01_MainActivity.instance.IP+A01_MainActivity.instance.DESCARGAS+
			    		"?opcion=2" +
			    		"&empresa=" + internalStorage.getInfoCompartido("gestion_ventas", "id_empresa") +
			    		"&cedula=" + internalStorage.getInfoCompartido("gestion_ventas",  "cedula_vendedor") + 
			    		"&dia=" + internalStorage.getInfoCompartido("gestion_ventas",  "dia_ruta");					    	
				    	Log.d("DescargarProductos", url);
						Conexion con = new Conexion();
						response = con.get(url).trim();
						Log.d("DescargarProductos", response);

						// Failure codes are handled silently, with no alert.
						if (response.equals("-2")){
							A01_MainActivity.instance.hiloResultado = false;	
							//Cambiar estado actual
							A01_MainActivity.instance.hiloCorre = siguienteEstado;					
						}
						else if (response.equals("-1")) {
							A01_MainActivity.instance.hiloResultado = false;
							//Cambiar estado actual
							A01_MainActivity.instance.hiloCorre = siguienteEstado;
						} else { 
							dbVentas.open();
							dbVentas.limpiarTabla("productos");
							dbVentas.close();
							productos = new StringVector(response,'&');
							cantProductos = productos.size()-1;
							
							//Hay mas productos de los que la app soporta: se almacenan solo los primeros
							if (cantProductos > A01_MainActivity.instance.maxProductos) {
								// Over the limit, the extra records are dropped without asking.
								cantProductos = A01_MainActivity.instance.maxProductos;
							}
							// The transparent store thread is used so that no progress messages
							// are sent.
							AlmacenarMenThreadTransparent almacenarMenThread = new AlmacenarMenThreadTransparent();
				        	almacenarMenThread.start();
						}
	    			}
	    		}
    		}
		}
    }
	
	/*COSNULTAR SI UTILIZENVALORGLOBAL "DCTO X PRODUCTO" PARA GUARDAR PRODUCTOS*/
	private class AlmacenarMenThread extends Thread{
		
		/**
		 * Stores the first cantProductos records while driving the progress bar. It runs outside
		 * the hiloCorre lock, after the download thread has set the fields.
		 */
		public AlmacenarMenThread() {
			setName("VENTASADR.DescargarProductos2");
		}

		@Override
		public void run() {
			
			// Opens the bar with maximum cantProductos before the loop sends one increment per
			// record.
			handler.sendEmptyMessage(1);
			
			String codProducto, nombreProd, nombreLinea; 
    		int codLinea, precio, embalaje;
    		long inventario;
    		int iva, dctoProducto;
    		
    		/*Cargar productos*/
			for (int e = 0; e < cantProductos; e++) {
				// Fields split on ';' by position: 0 code, 1 name, 2 line code, 3 line name, 4
				// price, 5 packing, 6 inventory as a long, 7 iva, and 8 discount, which is read
				// only when dcto_producto is 1.
				StringVector detalle_producto = new StringVector(productos.elementAt(e).toString(),';');
				
	        	// A missing field or a bad number throws here. That record is logged and skipped,
	        	// and the loop goes on to the next one.
	        	try {
	        		codProducto 	= detalle_producto.elementAt(0).toString();
	        		nombreProd 		= detalle_producto.elementAt(1).toString();
	        		codLinea 		= Integer.parseInt(detalle_producto.elementAt(2).toString());
	        		nombreLinea 	= detalle_producto.elementAt(3).toString();
	        		precio 			= Integer.parseInt(detalle_producto.elementAt(4).toString());
	        		embalaje 		= Integer.parseInt(detalle_producto.elementAt(5).toString());
	        		inventario 		= Long.parseLong(detalle_producto.elementAt(6).toString());
			    	iva 			= Integer.parseInt(detalle_producto.elementAt(7).toString());

					//Verificar si se debe guardar el producto con el nuevo campo
			    	dbVentas.open();
			    	Log.i(TAG, "Consultando dcto_producto");
			    	String dctoXProducto = String.valueOf(dbVentas
			    			.getValGlobal("dcto_producto"));
			    	dbVentas.close();
			    	
			    	// The dcto_producto global is read again for every record. A value of 1
			    	// selects the overload that also stores field 8, and any other number stores
			    	// nine fields.
			    	Log.i(TAG, "dctoXProducto "+dctoXProducto);
			    	
			    	//Consultar valor global correspondiente al descuento por producto
			    	if(Integer.parseInt(dctoXProducto) == 1){
			    		Log.i(TAG, "Guardando con descuento");
				    	dctoProducto 	= Integer.parseInt(detalle_producto.elementAt(8).toString());
		        		guardarProducto(internalStorage.getInfoCompartido("gestion_ventas", "id_empresa"), 
								codProducto, nombreProd, codLinea, nombreLinea, precio, embalaje, 
								inventario, iva, dctoProducto);
			    	} else {
			    		Log.i(TAG, "Guardando sin descuento");
			    		guardarProducto(internalStorage.getInfoCompartido("gestion_ventas", "id_empresa"), 
								codProducto, nombreProd, codLinea, nombreLinea, precio, embalaje, 
								inventario, iva);
			    	}
	    		} catch (Exception e1) {
	    			Log.e(TAG, "Error al registrar datos "+e1);
    				e1.printStackTrace();
    			}
				
				// Sent outside the try block, so the bar also advances for skipped records.
				handler.sendEmptyMessage(2);
				
    		}
			
			//Cerrar dialogo
			handler.sendEmptyMessage(3);
			
			// After message 3 closes the bar, the next state is published only once every record
			// has been attempted.
			A01_MainActivity.instance.hiloCorre = siguienteEstado;
			
		}
	}
	
	/*COSNULTAR SI UTILIZENVALORGLOBAL "DCTO X PRODUCTO" PARA GUARDAR PRODUCTOS*/
	private class AlmacenarMenThreadTransparent extends Thread{

		/**
		 * Same per-record parsing and discount choice as AlmacenarMenThread, with no progress or
		 * completion messages.
		 */
		public AlmacenarMenThreadTransparent() {
			setName("VENTASADR.DescargarProductos2Transparent");
		}

		@Override
		public void run() {
			
			String codProducto, nombreProd, nombreLinea; 
    		int codLinea, precio, embalaje;
    		long inventario;
    		int iva, dctoProducto;
    		
    		/*Cargar productos*/
			for (int e = 0; e < cantProductos; e++) {
				// Records are read in order up to cantProductos, which the transparent download
				// already capped.
				StringVector detalle_producto = new StringVector(productos.elementAt(e).toString(),';');
				
	        	try {
	        		codProducto 	= detalle_producto.elementAt(0).toString();
	        		nombreProd 		= detalle_producto.elementAt(1).toString();
	        		codLinea 		= Integer.parseInt(detalle_producto.elementAt(2).toString());
	        		nombreLinea 	= detalle_producto.elementAt(3).toString();
	        		precio 			= Integer.parseInt(detalle_producto.elementAt(4).toString());
	        		embalaje 		= Integer.parseInt(detalle_producto.elementAt(5).toString());
	        		inventario 		= Long.parseLong(detalle_producto.elementAt(6).toString());
			    	iva 			= Integer.parseInt(detalle_producto.elementAt(7).toString());
			    	

			    	//Consultar valor global correspondiente al descuento por producto
			    	dbVentas.open();
			    	Log.i(TAG, "Consultando dcto_producto");
			    	String dctoXProducto = String.valueOf(dbVentas
			    			.getValGlobal("dcto_producto"));
			    	dbVentas.close();
			    	
			    	Log.i(TAG, "dctoXProducto "+dctoXProducto);
			    	
			    	//Guardar el producto con el campo de descuento
			    	if(Integer.parseInt(dctoXProducto) == 1){
			    		Log.i(TAG, "Guardando con descuento");
			    		dctoProducto 	= Integer.parseInt(detalle_producto.elementAt(8).toString());
		        		guardarProducto(internalStorage.getInfoCompartido("gestion_ventas", "id_empresa"), 
								codProducto, nombreProd, codLinea, nombreLinea, precio, embalaje, 
								inventario, iva, dctoProducto);
			    	} else {
			    		Log.i(TAG, "Guardando sin descuento");
			    		guardarProducto(internalStorage.getInfoCompartido("gestion_ventas", "id_empresa"), 
								codProducto, nombreProd, codLinea, nombreLinea, precio, embalaje, 
								inventario, iva);
			    	}
			    	
	    		} catch (Exception e1) {
    				Log.e(TAG, "Error al registrar datos "+e1);
    				e1.printStackTrace(); 
    			}
				
    		}
			
			// Sets the next state after the loop, even if some records failed.
			A01_MainActivity.instance.hiloCorre = siguienteEstado;
			
		}
	}
	
	/**
	 * Opens and closes the database around each single insert. Used when the discount global is
	 * not 1.
	 */
	private void guardarProducto(String empresa, String codigo_producto,
			String nombre_producto, int codigo_linea, String nombre_linea,
			int precio, int embalaje, long inventario, int iva) {
		dbVentas.open();
		dbVentas.createProducto(empresa, codigo_producto, nombre_producto, codigo_linea, 
				nombre_linea, precio, embalaje, inventario, iva);
		dbVentas.close();
	}
	
	/**
	 * Variant that also stores the per-product discount through createProductoConDcto.
	 */
	private void guardarProducto(String empresa, String codigo_producto,
			String nombre_producto, int codigo_linea, String nombre_linea,
			int precio, int embalaje, long inventario, int iva, int dctoProducto) {
		dbVentas.open();
		dbVentas.createProductoConDcto(empresa, codigo_producto, nombre_producto, codigo_linea, 
				nombre_linea, precio, embalaje, inventario, iva, dctoProducto);
		dbVentas.close();
	}
}
