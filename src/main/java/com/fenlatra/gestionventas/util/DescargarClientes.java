/*
 * Downloads the client list for the vendor's route day on a background thread and replaces the
 * local clients table with it, while a Handler drives a progress dialog and result alerts.
 * descargaClientes stores the message flag and next state, then starts ProgressThread, which locks
 * the object A01_MainActivity.instance.hiloCorre refers to and works only while hiloResultado is
 * true. The reply is split on '&' into records and each record on ';' into fields, and every valid
 * record is saved through guardarCliente. The thread sends messages 0, 1, 2 and 3 to open, size,
 * advance and close the dialog, or -1 and -2 to close it and show an error, and finally sets
 * hiloCorre to the next state.
 */
package com.fenlatra.gestionventas.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.fenlatra.gestionventas.A01_MainActivity;
import com.fenlatra.gestionventas.datos.VentasDbAdapter;

public class DescargarClientes{

	private static final String  TAG = "DescargarClientes";
	private Context context;
	private VentasDbAdapter dbVentas;		
	public InternalStorage internalStorage;
	private ProgressDialog dialogo;
	/**
	 * Written by the worker thread only; "-1" and "-2" are the two replies handled as errors.
	 */
	private String response="";
	/**
	 * When 1, a confirmation alert is shown after a successful download.
	 */
	private int mostrarMsg;
	private String siguienteEstado = "";
	/**
	 * Filled by the worker before message 1 is sent, and read by the handler in case 1 to size the
	 * progress bar.
	 */
	private String clientesRuta[];

	
	
	public DescargarClientes( Context ctx  ){
		context = ctx;
		dbVentas = new VentasDbAdapter(context);	    
	    internalStorage = new InternalStorage(context);	    
	}
	
	/**
	 * Returns at once; the result arrives only through handler messages. siguiente becomes
	 * hiloCorre when the thread ends, even if hiloResultado was already false and nothing was
	 * downloaded.
	 */
	public void descargaClientes(int mostrar, String siguiente){
		mostrarMsg = mostrar;
		siguienteEstado = siguiente;
		ProgressThread progressThread = new ProgressThread();		
		progressThread.start();		
	}
	
	/**
	 * Guarda la informacion del cliente en la base de datos
	 */
	private void guardarCliente(String empresa, String codigo_cliente, String razonsocial, String contacto, 
								String telefono, String direccion, String email, String cupo, 
								int disponible, String sucursal)
	{
		Log.d(TAG, "Clliente: " + codigo_cliente + " " + razonsocial);
		// The database is opened and closed once per client. dia_ruta is parsed as an int here, so
		// a non-numeric value throws NumberFormatException, which the loop's catch logs as an
		// invalid client.
		dbVentas.open();
		dbVentas.createCliente(empresa, codigo_cliente, razonsocial, contacto, 
				telefono, direccion, email, cupo, disponible, false, sucursal, Integer.parseInt(internalStorage.getInfoCompartido("gestion_ventas", "dia_ruta")));		
		dbVentas.close();			
	}
	
	
	private class ProgressThread extends Thread{
		public ProgressThread(){
			setName("VENTASADR.DescargarClientes");
		}
		public void run(){
			synchronized(A01_MainActivity.instance.hiloCorre) {
				if (A01_MainActivity.instance.hiloResultado){
					handler.sendEmptyMessage(0);
			    	// Spaces in the date are turned into underscores so the value can go into the
			    	// query string.
			    	String fecha = Utilidades.getDate();
			    	fecha = fecha.replace(' ', '_');
			    	String url = A01_MainActivity.instance.IP+A01_MainActivity.instance.DESCARGAS+"?opcion=1"
			    				+"&empresa="+internalStorage.getInfoCompartido("gestion_ventas", "id_empresa")	
			    				+"&cedula="+internalStorage.getInfoCompartido("gestion_ventas", "cedula_vendedor")
			    				+"&dia="+internalStorage.getInfoCompartido("gestion_ventas", "dia_ruta")
			    				+"&fecha="+fecha;			    	
			    	Log.d("DescargaClientes",url);
			    	
			    	Conexion con = new Conexion();	
			    	response = con.get(url);
			    	Log.d("DescargaClientes","Resp:"+response);
			    	// "-2" leads to the cannot-connect alert and "-1" to the no-data alert; both
			    	// set hiloResultado to false, so later threads that check it skip their work.
			    	if ( response.equals("-2")){
			    		Log.d(TAG,"Error -2");
			    		handler.sendEmptyMessage(-2);
			    		A01_MainActivity.instance.hiloResultado = false;
			    	}else{
			    		if ( response.equals("-1") ){
			    			Log.d(TAG,"Error -1");
			    			handler.sendEmptyMessage(-1);	    		
			    			A01_MainActivity.instance.hiloResultado = false;
			    		}else{
			    			// Borrar valores en tabla clientes
			    			dbVentas.open();		
			    			// The table is emptied before any record is parsed, so a reply whose
			    			// records are all invalid leaves it empty.
			    			dbVentas.limpiarTabla("clientes");
			    			dbVentas.close();
			    			// A reply such as "A;...&B;...&C;..." gives three records and a
			    			// progress maximum of three.
			    			clientesRuta = response.split("&");
			    			Log.d(TAG,"Total Clientes:"+clientesRuta.length);
			    			handler.sendEmptyMessage(1);
			    	    	for ( int e=0; e<clientesRuta.length; e++ ){
			    	    		Log.d(TAG,"cliente ruta"+e+": "+clientesRuta[e]);
			    	    		String detalle_cliente[] = clientesRuta[e].split(";");
			    	    		// Segments with fewer than nine fields, such as an empty record
			    	    		// between two '&', or with a non-numeric available value are
			    	    		// skipped and do not move the progress bar.
			    	    		if ( detalle_cliente.length > 8){
			    	    			try {
			    	    				// Field 0 is the client code, field 1 goes to the last
			    	    				// parameter (sucursal), fields 2 to 7 fill razonsocial
			    	    				// through cupo, and field 8 must parse as the int
			    	    				// disponible.
			    	    				guardarCliente(	internalStorage.getInfoCompartido("gestion_ventas", "id_empresa"), 
											        detalle_cliente[0], detalle_cliente[2], detalle_cliente[3], 
											        detalle_cliente[4], detalle_cliente[5], detalle_cliente[6], 
											        detalle_cliente[7], Integer.parseInt(detalle_cliente[8]), detalle_cliente[1]);
			    	    				handler.sendEmptyMessage(2);
			    	    			} catch (NumberFormatException ex) {
			    	    				Log.d(TAG,"cliente no valido: "+clientesRuta[e]);
			    	    			}
			    	    		}			    	    		
			    	    	}
			    	    	// Sent after the loop even when no record was saved, so the dialog is
			    	    	// always closed on this path.
			    	    	handler.sendEmptyMessage(3);
			    		}
			    	}			
				}						
				A01_MainActivity.instance.hiloCorre = siguienteEstado;
			}			
		}
	}	
	
	/**
	 * Messages are handled in the order sent, so case 0 creates dialogo before any other case uses
	 * it.
	 */
	private Handler handler = new Handler() {
	       @Override public void handleMessage(Message msg) {
	          switch (msg.what){
	          case 0:{
	        	  	  dialogo = new ProgressDialog(context);
	        	      dialogo.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);	        	      
	        	      dialogo.setMessage("Cargando clientes...");
	        	      dialogo.setCancelable(false);	        	      
	        	      dialogo.show();
	        	  	}
	        	  	break;
	          case 1:{
	        	  	  Log.d("DescargaClientes","setMax");
	        	  	  // The maximum is the record count, so 10 records give a maximum of 10.
	        	  	  dialogo.setMax(clientesRuta.length);	        	  	  	        	  
	        	  }
	        	  	break;
	          case 2:{
	  	        	  dialogo.incrementProgressBy(1);
	        	  }
		      	  	break;
	          case 3:{
	        	  	  dialogo.dismiss();
	        	  	  // The OK button has an empty listener; the alert closes by the button's
	        	  	  // default behaviour.
	        	  	  if ( mostrarMsg==1){
			        	  	  new AlertDialog.Builder(context)
			        	  	  .setTitle("OK")
			        	  	  .setMessage("Lista de clientes descargada.")
			  		     	  .setNeutralButton("OK", new DialogInterface.OnClickListener() {
			  		     		  public void onClick(DialogInterface dialog, int whichButton){};
			  		     	  }).show();	        	  		
	        	  	  }	        	  		
	        	  }
	      	  		break;
	          case -1:{
		        	  	  dialogo.dismiss();
		        	  	  new AlertDialog.Builder(context)
		        	  	  .setTitle("ERROR")
		        	  	  .setMessage("No hay informaci\u00f3n de clientes.")
		  		     	  .setNeutralButton("OK", new DialogInterface.OnClickListener() {
		  		     		  public void onClick(DialogInterface dialog, int whichButton){};
		  		     	  }).show();	        	  		
		        	  }
		      	  		break;
	          case -2:{
		        	  Log.d("DescargaClientes","dismiss");
		        	  dialogo.dismiss();
		        	  new AlertDialog.Builder(context)
		        	  .setTitle("ERROR")
		        	  .setMessage("No es posible conectar con servidor. No se puede descargar clientes.")
		     	  	  .setNeutralButton("OK", new DialogInterface.OnClickListener() {
		     	  		  public void onClick(DialogInterface dialog, int whichButton){};
		     		  }).show();	        	
		        	  }
		      	  	  break;
	          }
	       }
	    };	
}
