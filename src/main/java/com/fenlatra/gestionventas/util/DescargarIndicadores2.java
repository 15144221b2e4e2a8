/*
 * Downloads sales indicators for the vendor's route day, reloads the visita table from them and
 * stores the month budget, month sales and their percentage on A01_MainActivity.instance.
 * descargaIndicadores starts ProgressThread, which runs under a lock on hiloCorre, reports to the
 * Handler with messages 0, 1, -1 and -2, and at the end sets hiloCorre to the requested next
 * state. The reply is read by position: elements 0 to 3 hold ';'-separated rows of ','-separated
 * fields, inserted into visita with tipo 1 to 4, and elements 4 and 5 hold the budget and the
 * sales as decimals. Case 1 closes the progress dialog and, when requested, shows a confirmation
 * built by mostrarDialog.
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

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DescargarIndicadores2 {
	
	private static String  TAG = "DescargarIndicadores2";
	private Context context;
	private VentasDbAdapter dbVentas;		
	public InternalStorage internalStorage;
	private ProgressDialog dialogo;
	private String response="";
	private int mostrarMsg;
	private String siguienteEstado = "";
	
	/**
	 * Kept so the key listener set in mostrarDialog can dismiss the dialog it belongs to.
	 */
	private AlertDialog dialogMensajes;
	/**
	 * tituloError and textoError must be set before mostrarDialog is called, as case 1 does.
	 */
	private String tituloError;
	private String textoError;
	
	/**
	 * The only id mostrarDialog handles; case 1 uses it for the success message.
	 */
	private static final int DIALOGO_ERROR1 = 0;
	
	public DescargarIndicadores2( Context ctx ){
		context = ctx;
		dbVentas = new VentasDbAdapter(context);
		internalStorage = new InternalStorage(context);
	}
	
	/**
	 * mostrar 1 requests the confirmation dialog; siguiente is assigned to hiloCorre when the
	 * thread ends, on every path.
	 */
	public void descargaIndicadores(int mostrar, String siguiente){
		mostrarMsg = mostrar;
		siguienteEstado = siguiente;
		ProgressThread progressThread = new ProgressThread();		
		progressThread.start();		
	}

	private class ProgressThread extends Thread{
		public ProgressThread(){
			setName("VENTASADR.DescargarIndicadores2");
		}
		
		public void run(){
			// The lock is held on the current hiloCorre object for the whole run. Work happens
			// only while hiloResultado is true, and both error replies and a reply that cannot be
			// read set it to false.
			synchronized(A01_MainActivity.instance.hiloCorre){
				if ( A01_MainActivity.instance.hiloResultado ){
					Cursor cursor = null;
					handler.sendEmptyMessage(0);	    
	            
					try{
						dbVentas.open();
						
						// visita is emptied before the request, so after an error reply the table
						// stays empty.
						dbVentas.limpiarTabla("visita");
					}finally{
						dbVentas.close();
					}
					
					// getDate gives the current time in GMT-05:00; spaces become underscores for
					// the query string.
					String fecha = getDate();
					fecha = fecha.replace(' ', '_');
					
					String url = A01_MainActivity.instance.IP+A01_MainActivity.instance.DESCARGAS+"?opcion=26&"	+		    				
		    				"empresa="+internalStorage.getInfoCompartido("gestion_ventas", "id_empresa")+
		    				"&cedula="+internalStorage.getInfoCompartido("gestion_ventas", "cedula_vendedor")+
		    				"&dia="+internalStorage.getInfoCompartido("gestion_ventas", "dia_ruta")+
		    				"&fecha="+fecha;
					
					Log.d(TAG,url);
		            	          
		            Conexion con = new Conexion();
		            response = con.get(url);
		            // Surrounding whitespace is removed so "-1" and "-2" compare exactly and the
		            // numbers parse.
		            response = response.trim();
		            Log.d(TAG,response);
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
		            		try{
		            		StringVector indicadores = new StringVector(response,'&');
		            		
		            		Calendar calendario = Calendar.getInstance(TimeZone.getTimeZone("GMT-05:00"));
		            		calendario.setTime(new Date());
		            		calendario.get(Calendar.DAY_OF_MONTH);
		            		calendario.get(Calendar.DAY_OF_WEEK);
		            		
		            		int numero = 0;
		            		String query = "";

		            		// Los cuatro primeros bloques se guardan en visita con tipo 1 a 4
		            		StringVector filas = new StringVector( indicadores.elementAt(0).toString(),';');            		
		            		// An empty block skips its loop, so a route with no rows of one type
		            		// inserts nothing for that tipo.
		            		if ( indicadores.elementAt(0).toString().length()>0){
		            			for ( int idx=0; idx<filas.size(); idx++){
		            				StringVector campos = new StringVector(filas.elementAt(idx).toString(),',');
		            				
		            				numero = 0;
		            				// Type 1 rows take numero from field 3 only when field 3 is
		            				// not empty. Otherwise numero stays 0.
		            				if ( campos.elementAt(3).toString().length()>0){
		            					numero = Integer.parseInt(campos.elementAt(3).toString());
		            				}
		            				// Fields 0 to 2 fill dia, diasemana and semana. For example
		            				// the row "5,2,1,7" gives VALUES (5,2,1,7,1).
		            				query = "INSERT INTO visita (dia, diasemana, semana, numero, tipo) VALUES (" +
		            						 Integer.parseInt(campos.elementAt(0).toString())+","+
		            						 Integer.parseInt(campos.elementAt(1).toString())+","+
		            						 Integer.parseInt(campos.elementAt(2).toString())+","+
		            						 numero+","+
		            						 "1"+
		            						 ")";
		            				try{
		            					dbVentas.open();
		            					// Each insert runs through ejecutarQuerySelect with its
		            					// own open and close; the cursor is closed before the
		            					// database.
		            					cursor = dbVentas.ejecutarQuerySelect(query);
		            				}finally{
		            					cursor.close();
		            					dbVentas.close();
		            				}
		            				
		            			}            			
		            		}
		            		
		            		filas = new StringVector( indicadores.elementAt(1).toString(),';');            		
		            		if ( indicadores.elementAt(1).toString().length()>0){
		            			for ( int idx=0; idx<filas.size(); idx++){
		            				StringVector campos = new StringVector(filas.elementAt(idx).toString(),',');
		            				
		            				// Type 2 rows have two trimmed fields; dia and semana are
		            				// fixed at 0. For example "3, 12" gives VALUES (0,3,0,12,2).
		            				query = "INSERT INTO visita (dia, diasemana, semana, numero, tipo) VALUES (" +
		            						 "0"+","+
		            						 Integer.parseInt(campos.elementAt(0).toString().trim())+","+
		            						 "0"+","+
		            						 Integer.parseInt(campos.elementAt(1).toString().trim())+","+
		            						 "2"+
		            						 ")";
		            				try{
		            					dbVentas.open();		
		            					cursor = dbVentas.ejecutarQuerySelect(query);
		            				}finally{
		            					cursor.close();
		            					dbVentas.close();
		            				}
		            				
		            			}
		            		}
		            		
		            		filas = new StringVector( indicadores.elementAt(2).toString(),';');            		
		            		if ( indicadores.elementAt(2).toString().length()>0){
		            			for ( int idx=0; idx<filas.size(); idx++){
		            				StringVector campos = new StringVector(filas.elementAt(idx).toString(),',');
		            				
		            				// Unlike type 1, all four fields must parse as ints; an empty
		            				// field throws and ends in the catch below.
		            				query = "INSERT INTO visita (dia, diasemana, semana, numero, tipo) VALUES (" +
		            						 Integer.parseInt(campos.elementAt(0).toString())+","+
		            						 Integer.parseInt(campos.elementAt(1).toString())+","+
		            						 Integer.parseInt(campos.elementAt(2).toString())+","+
		            						 Integer.parseInt(campos.elementAt(3).toString())+","+
		            						 "3"+
		            						 ")";
		            				try{
		            					dbVentas.open();
		            					cursor = dbVentas.ejecutarQuerySelect(query);
		            				}finally{
		            					cursor.close();
		            					dbVentas.close();
		            				}		            				
		            			}
		            		}
		            		
		            		filas = new StringVector( indicadores.elementAt(3).toString(),';');            		
		            		if ( indicadores.elementAt(3).toString().length()>0){
		            			for ( int idx=0; idx<filas.size(); idx++){
		            				StringVector campos = new StringVector(filas.elementAt(idx).toString(),',');
		            				
		            				// Same four-field layout as type 3, stored with tipo 4.
		            				query = "INSERT INTO visita (dia, diasemana, semana, numero, tipo) VALUES (" +
		            						 Integer.parseInt(campos.elementAt(0).toString())+","+
		            						 Integer.parseInt(campos.elementAt(1).toString())+","+
		            						 Integer.parseInt(campos.elementAt(2).toString())+","+
		            						 Integer.parseInt(campos.elementAt(3).toString())+","+
		            						 "4"+
		            						 ")";
		            				try{
		            					dbVentas.open();		
		            					cursor = dbVentas.ejecutarQuerySelect(query);
		            				}finally{
		            					cursor.close();
		            					dbVentas.close();
		            				}
		            			}
		            		}
		            		
		            		// Both values are parsed as doubles and overwrite the activity's
		            		// previous figures.
		            		A01_MainActivity.instance.PRESUPUESTO = Double.parseDouble(indicadores.elementAt(4).toString());
		            		A01_MainActivity.instance.VENTAS_MES = Double.parseDouble(indicadores.elementAt(5).toString());
		            		
		            		// The percentage is sales over budget times 100; sales 7500 with
		            		// budget 10000 gives 75.0. A budget of zero or less gives 0 and avoids
		            		// dividing by zero.
		            		if ( A01_MainActivity.instance.PRESUPUESTO > 0){
		            			A01_MainActivity.instance.CUMPLIMIENTO_VENTAS = (A01_MainActivity.instance.VENTAS_MES/A01_MainActivity.instance.PRESUPUESTO) * 100;
		            		}else{
		            			A01_MainActivity.instance.CUMPLIMIENTO_VENTAS = 0;
		            		}		
		            		
		            		// Sent only after all blocks are stored. A failure partway leaves the
		            		// rows already inserted in visita.
		            		handler.sendEmptyMessage(1);
		            		}catch(Exception e){
		            			// A reply too short or with a field that is not a number ends as "-1".
		            			handler.sendEmptyMessage(-1);
		            			A01_MainActivity.instance.hiloResultado = false;
		            		}
		            	}		            	
		            }
				}					
				// Runs whether or not the download took place.
				A01_MainActivity.instance.hiloCorre = siguienteEstado;
			}			
		}
	}
	
	private Handler handler = new Handler() {
	       @Override public void handleMessage(Message msg) {
	          switch (msg.what){
	          case 0:{
	        	  	  // Shows a dialog with an empty title and the "Actualizando Indicadores..."
	        	  	  // text; the last argument is the indeterminate flag.
	        	  	  dialogo = ProgressDialog.show(context, "", "Actualizando Indicadores...", false);
	        	  	}
	        	  	break;
	              case 1:{
	            	  	Log.d("DescargaProductos","dismiss");
	            	  	dialogo.dismiss();
	            	  	// Only mostrarMsg 1 shows the confirmation; otherwise the dialog just
	            	  	// closes.
	            	  	if ( mostrarMsg==1){
							tituloError = "Indicadores actualizados";
							textoError = "Indicadores actualizados.";
							mostrarDialog(DIALOGO_ERROR1);	            	  	  
	            	  	}	            	  		
	            	  }
		      	  	break;
	          case -1:{
		        	  	  dialogo.dismiss();
		        	  	  new AlertDialog.Builder(context)
		        	  	  .setTitle("ERROR")
		        	  	  .setMessage("No hay informaci\u00f3n de indicadores.")
		  		     	  .setNeutralButton("OK", new DialogInterface.OnClickListener() {
		  		     		  public void onClick(DialogInterface dialog, int whichButton){};
		  		     	  }).show();	        	  		
		        	  }
		      	  		break;
	          case -2:{
		        	  Log.d("DescargaProductos","dismiss");
		        	  dialogo.dismiss();
		        	  new AlertDialog.Builder(context)
		        	  .setTitle("ERROR en conexi\u00f3n")
		        	  .setMessage("No es posible conectar con servidor. No se puede descargar Indicadores.")
		     	  	  .setNeutralButton("OK", new DialogInterface.OnClickListener() {
		     	  		  public void onClick(DialogInterface dialog, int whichButton){};
		     		  }).show();	        	
		        	  }
		      	  	  break;
	          }
	       }
	    };
	       
	   /**
	    * Uses the fixed GMT-05:00 zone, not the device zone. Calendar.MONTH counts from 0, hence
	    * the +1.
	    */
	   private String getDate(){
   		   TimeZone tz = TimeZone.getTimeZone("GMT-05:00");   		   
   		   Calendar fecha = Calendar.getInstance(tz);         // Get Current Date
   		   fecha.setTime(new Date());
   		   int year = fecha.get(Calendar.YEAR); 
   		   int month = fecha.get(Calendar.MONTH)+1; 
   		   int day = fecha.get(Calendar.DAY_OF_MONTH); 
   		   int hour = fecha.get(Calendar.HOUR_OF_DAY); 
   		   int minute = fecha.get(Calendar.MINUTE); 
   		   int second = fecha.get(Calendar.SECOND);
   		   // Month, day, hour and minute below 10 get a leading zero, so month 3 becomes "03" and
   		   // hour 9 becomes "09".
   		   return year+"-"+((month<10)?"0":"")+month+"-"+((day<10)?"0":"")+day+
				   	  " "+((hour<10)?"0":"")+hour+":"+
					   ((minute<10)?"0":"")+minute+":"+second;	   
   	   }
	   
	   /**
	    * Builds the alert from tituloError and textoError; any id other than DIALOGO_ERROR1 shows
	    * nothing.
	    */
	   private void mostrarDialog(int id){
	    	switch(id){
			    case DIALOGO_ERROR1:{
			    		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
			 	        alertDialog.setTitle(tituloError);
			 	        alertDialog.setMessage(textoError);
			 	        alertDialog.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			 		            public void onClick(DialogInterface dialog, int whichButton) {}
			 	        });
			 	        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			 	        	@Override
			 	        	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			 		            // A PAGE_UP key press closes the dialog; returning false still
			 		            // lets the dialog's default key handling run.
			 		            if (keyCode == KeyEvent.KEYCODE_PAGE_UP && event.getAction() == KeyEvent.ACTION_DOWN) {
			 		            	dialogMensajes.dismiss();
			 		            }
			 		            return false;
			 		        }
			 	        });
			 	        // The created dialog is stored before show so the key listener can reach
			 	        // it.
			 	        dialogMensajes = alertDialog.create();
			 	        dialogMensajes.show();			    	
			    	}
			    	break;
			} 
	    }

}
