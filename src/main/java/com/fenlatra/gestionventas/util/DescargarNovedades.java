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

import java.util.Vector;

/**
 * Downloads the novedades for the stored company, seller and route day, then replaces the local
 * novedades table with them while a progress dialog shows the count.
 */
public class DescargarNovedades 
{
	private Context context; //Contexto del llamado
	private VentasDbAdapter dbVentas;
	private Vector <String> novedades;
	private ProgressDialog dialogo;
	private String response = "";
	private String siguienteEstado = "";
	private int mostrarMsg;
	private static final String TAG = "DescargaNovedades";
	public InternalStorage internalStorage;	//Memoria interna del celular
	
	//Manejador que actualiza la barra de progreso de la descarga
	private Handler handler = new Handler()
      {
      // Messages are handled on the looper of the thread that built this object, so construct it
      // on the UI thread. The worker thread only posts codes and never touches the dialog.
      public void handleMessage(Message msg) 
      {
    	  switch (msg.what)
    	  {
	          case 0: //Iniciar el primer mensaje de progreso
	        	
	        	  dialogo = new ProgressDialog(context);
	              dialogo.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	        	  dialogo.setMessage("Cargando Novedades...");
	              dialogo.setCancelable(false);
	        	  dialogo.show();
	        	  break;
	          case 1: //Asignar total de barra de progreso
	        	  
	        	  // The loop saves pieces 0 to size-2 with one increment each, so the last piece
	        	  // is never saved. With 4 pieces it runs 3 times and the bar reaches its max of
	        	  // 3.
	        	  dialogo.setMax(novedades.size() -1);
	        	  break;
	          case 2: //Actualizar barra de progreso
	        	  
	        	  dialogo.incrementProgressBy(1);
	        	  break;
	         case 3: //Proceso terminado
	        	 dialogo.dismiss();
	        	 //Mostrar alert de proceso OK
	        	 if (mostrarMsg == 1)
	        	 {
	        		 new AlertDialog.Builder(context)
	        		 .setTitle("OK")
		        	 .setMessage("Lista de Novedades Descargada.")
		        	 .setNeutralButton("OK", new DialogInterface.OnClickListener() 
		        	 {
		        	   public void onClick(DialogInterface dialog, int id) {}
		        	 })
		        	 .show();	
	        	 }
	        	 
	        	break;
	         // This alert is shown even when mostrarMsg is not 1, unlike the success alert.
	         case -1: //No hay informacion de descarga
	        	 
	        	 dialogo.dismiss();
        		 //Mostrar alert de error
	        	 new AlertDialog.Builder(context)
	        	 .setTitle("ERROR")
	        	 .setMessage("No hay información de novedades.")
	        	 .setNeutralButton("OK", new DialogInterface.OnClickListener() 
	        	 {
	        	   public void onClick(DialogInterface dialog, int id) {}
	        	 })
	        	 .show();	
	        	 break;	        	  
	         // This alert is also shown regardless of mostrarMsg.
	         case -2: //No es posible conectar con servidor para descargar informacion

	        	 dialogo.dismiss();
	        			          		 
	        	 //Mostrar alert de error
	        	 new AlertDialog.Builder(context)
	        	 .setTitle("ERROR en conexión")
	        	 .setMessage("No es posible conectar con servidor. No se puede descargar Novedades.")
	        	 .setNeutralButton("OK", new DialogInterface.OnClickListener() 
	        	 {
	        	   public void onClick(DialogInterface dialog, int id) {}
	        	 })
	        	 .show();	
	        	 break;	        	  
    	  }
        
      }
      };
      
	//Constructor
	public DescargarNovedades(Context c)
	{
		this.context = c;
		dbVentas =  new VentasDbAdapter(this.context);
		internalStorage = new InternalStorage(context);	//Memoria interna del celular
	}
	
	//Descargar novedades
	public void descargaNovedades(int mostrarMensaje, String proxEstado)
	{
		// Kept in fields for the worker thread. Only mostrarMsg equal to 1 shows the success
		// alert, and siguienteEstado becomes hiloCorre when the run ends.
		mostrarMsg = mostrarMensaje;
		siguienteEstado = proxEstado;
		ProgressThread hilo = new ProgressThread();
		hilo.start();
		
		
	}
	
	//Guardar Novedad 
	private void guardarNovedad(int _id,int tipo_novedad,String codigo_novedad,String nombre_novedad,String pendiente_cumplir)
	{
		// The adapter is opened and closed once per row. A non-positive id from createNovedad is
		// simply not logged.
		this.dbVentas.open();
        long id = dbVentas.createNovedad(_id,tipo_novedad, codigo_novedad, nombre_novedad, pendiente_cumplir);
        this.dbVentas.close(); 
        
       if (id > 0)
       {
    	   Log.d("CrearNovedad",id + "");
       }
	}
	
	//Hilo para descargar novedades
	private class ProgressThread extends Thread 
	{
		public ProgressThread()
		{
			this.setName("VENTASADR.DescargarNovedades");
		}
		
	    //Inicio del hilo
	    public void run() 
	    {
            // Runs exclude each other only while they lock the same hiloCorre object. The field is
            // replaced inside this block, so a thread started afterwards locks the new value.
            synchronized(A01_MainActivity.instance.hiloCorre)
            {	    
	        
	    		//Verificar si hilo anterior decidio continuar con ejecucion
	    		if (A01_MainActivity.instance.hiloResultado)
	    		{
	    	         // All work is skipped when an earlier step left hiloResultado false.
	    	         // hiloCorre is still advanced at the end so the chain moves on.
	    	         handler.sendEmptyMessage(0);  //Inicia la pantalla de visualizacion de progreso	    			
	      
			        //Armar URL y hacer el request
			        String pUrl = A01_MainActivity.instance.IP + A01_MainActivity.instance.DESCARGAS + "?opcion=3" +
			        												  "&empresa=" + internalStorage.getInfoCompartido("gestion_ventas", "id_empresa") +
			        												  "&cedula=" + internalStorage.getInfoCompartido("gestion_ventas", "cedula_vendedor") +
			        												  "&dia=" + internalStorage.getInfoCompartido("gestion_ventas", "dia_ruta");
			        Log.d(TAG,"URL:" + pUrl);
			        Conexion con = new Conexion();
			        // The response "-2" means no connection and "-1" means no data. It is compared
			        // untrimmed, so a padded sentinel falls through to parsing.
			        response = con.get(pUrl);
			        Log.d(TAG,"response: " + response);
			        
			        if (response.equals("-2"))
			        {
			        	//No es posible conectar con servidor
			        	handler.sendEmptyMessage(-2);
			        	// Both failure outcomes clear hiloResultado, so later steps chained
			        	// through hiloCorre skip their work.
			        	A01_MainActivity.instance.hiloResultado = false;
			        }
			        else
			        {
			        	if (!response.equals("-1"))
						{
					        //Borrar tabla novedades
					        dbVentas.open();
					        // The table is emptied before any row is parsed, so a row that fails
					        // to parse leaves only the rows saved before it.
					        dbVentas.limpiarTabla("novedades");
					        dbVentas.close();
			        		
							//Tomar las novedades
							novedades = new StringVector(response, '&');
							
						    // Message 0 was queued earlier on the same handler, so the dialog
						    // exists by the time the max is set.
						    handler.sendEmptyMessage(1);  //Asigna el maximo de barra de progreso		   						    	
						    
							//Recorrer vector de novedades
							for (int i=0; i <= novedades.size()-2; i++)
							{
							    //Desmenuzar las novedades: _id;tipo_novedad;codigo_novedad;nombre_novedad;pendiente
							    StringVector detalle_novedad = new StringVector(novedades.elementAt(i).toString(), ';');
							    //Guardar la novedad
							    guardarNovedad(Integer.parseInt(detalle_novedad.elementAt(0).toString()),
							    			   Integer.parseInt(detalle_novedad.elementAt(1).toString()),
							    			   detalle_novedad.elementAt(2).toString(),
							    			   detalle_novedad.elementAt(3).toString(),
							    			   detalle_novedad.elementAt(4).toString());							    
							    handler.sendEmptyMessage(2);  //Incrementa la barra de progreso
							}
							
							//Actualizar barra de progreso y mostrar mensaje de fin exitoso
							handler.sendEmptyMessage(3); 						
						}
						else
						{
				        	//No hay informacion de descarga disponible
				        	handler.sendEmptyMessage(-1);
				        	A01_MainActivity.instance.hiloResultado = false;
						}			        	
			        }
	    		}
	    		

	    		//Volver a poner en espera de evento al hilo principal y generar nuevo evento para que ejecute el hilo princ
		        A01_MainActivity.instance.hiloCorre = siguienteEstado;
            }
	      }
			
	}

}
