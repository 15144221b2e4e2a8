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
 * Downloads the seller's orders and, for each one, its product lines, storing both locally behind
 * a progress dialog.
 */
public class DescargarPedidos 
{
	private Context context; //Contexto del llamado
	private VentasDbAdapter dbVentas;
	private Vector <String> pedidos;
	private ProgressDialog dialogo;
	private String response = "";
	private int mostrarMsg;
	private final String TAG = "DescargarPedidos";
	public InternalStorage internalStorage;	//Memoria interna del celular
    private String siguienteEstado = "";

	
	//Manejador que actualiza la barra de progreso de la descarga
	private Handler handler = new Handler()
      {
      // This has the same looper rule as in DescargarNovedades, so build this object on the UI
      // thread.
      public void handleMessage(Message msg) 
      {
    	  switch (msg.what)
    	  {
	          case 0: //Iniciar el primer mensaje de progreso
	        	  
	        	  dialogo = new ProgressDialog(context);
	              dialogo.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	        	  dialogo.setMessage("Cargando Pedidos...");
	              dialogo.setCancelable(false);
	        	  dialogo.show();
	        	  break;
	          case 1: //Asignar total de barra de progreso
	        	  
	        	  // The loop handles pieces 0 to size-2, so with 5 pieces there are 4 increments
	        	  // and a max of 4.
	        	  dialogo.setMax(pedidos.size() -1);		      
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
		        	 .setMessage("Lista de Pedidos Descargada.")
		        	 .setNeutralButton("OK", new DialogInterface.OnClickListener() 
		        	 {
		        	   public void onClick(DialogInterface dialog, int id) {}
		        	 })
		        	 .show();		        		 
	        	 }
	        	 break;	        	 
	         // Unlike DescargarNovedades, both error alerts here appear only when mostrarMsg is 1.
	         // The dialog is dismissed either way.
	         case -1: //No hay informacion de descarga
	        	 dialogo.dismiss();
	        	 //Mostrar alert de error

	        	 if (mostrarMsg == 1)
	        	 {
	        		 new AlertDialog.Builder(context)
		        	 .setTitle("ERROR")
		        	 .setMessage("No hay información de pedidos.")
		        	 .setNeutralButton("OK", new DialogInterface.OnClickListener() 
		        	 {
		        	   public void onClick(DialogInterface dialog, int id) {}
		        	 })
		        	 .show();	
	        	 }
	        	 break;	        	  
	         case -2: //No es posible conectar con servidor para descargar informacion

	        	 dialogo.dismiss();
	        	 if (mostrarMsg == 1)
	        	 {
		        	//Mostrar alert de error
		        	 new AlertDialog.Builder(context)
		        	 .setTitle("ERROR en conexión")
		        	 .setMessage("No es posible conectar con servidor. No se puede descargar Pedidos.")
		        	 .setNeutralButton("OK", new DialogInterface.OnClickListener() 
		        	 {
		        	   public void onClick(DialogInterface dialog, int id) {}
		        	 })
		        	 .show();		
                 }
	        	 break;	        	  
    	  }
        
      }
      };
      
	//Constructor
	public DescargarPedidos(Context c)
	{

		this.context = c;
		dbVentas =  new VentasDbAdapter(this.context);
		internalStorage = new InternalStorage(context);	//Memoria interna del celular
	}
	
	//Descargar pedidos
	public void descargaPedidos(int mostrarMensaje, String proxEstado)
	{
		mostrarMsg = mostrarMensaje;
        siguienteEstado = proxEstado;
		ProgressThread hilo = new ProgressThread();
		hilo.start();		
	}

	
	//Hilo para descargar pedidos
	private class ProgressThread extends Thread 
	{
		public ProgressThread()
		{
			this.setName("VENTASADR.DescargarPedidos");
		}
		
	    //Inicio del hilo
	    public void run() 
	    {
            // Runs exclude each other only while they lock the same hiloCorre object, which is
            // replaced with siguienteEstado at the end of this block.
            synchronized(A01_MainActivity.instance.hiloCorre)
            {	    
	        
	    		//Verificar si hilo anterior decidio continuar con ejecucion
	    		if (A01_MainActivity.instance.hiloResultado)
	    		{
	    	         // Orders are only inserted. No table is cleared first, so rerunning the same
	    	         // download adds the orders again.
	    	         handler.sendEmptyMessage(0);  //Inicia la pantalla de visualizacion de progreso
	    				    	     
	    	         //OBTENER LA FECHA ACTUAL
	    	        String fechaActual = Utilidades.getDate();
	    	        //Reemplazar espacio en blanco por _ para subir fecha a servidor
	    	        fechaActual = fechaActual.replace(' ', '_');
					    //Armar URL y hacer el request
					    String pUrl = A01_MainActivity.instance.IP + A01_MainActivity.instance.DESCARGAS + "?opcion=24&" +
					    												  "empresa=" + internalStorage.getInfoCompartido("gestion_ventas", "id_empresa") +
																		  "&cedula=" + internalStorage.getInfoCompartido("gestion_ventas", "cedula_vendedor") +
					    												  "&fecha=" + fechaActual;
				        Log.d(TAG,"URL:" + pUrl);
				        Conexion con = new Conexion();
						// The main response is trimmed, but the detail response below is not.
						response = con.get(pUrl).trim();
				        Log.d(TAG,"Resp:" + response);
						if (response.equals("-2"))
						{
							//Mostrar mensaje de error de conexion con servidor
							handler.sendEmptyMessage(-2);
                            // Only a connection failure clears hiloResultado. An empty "-1" result
                            // leaves it true, so chained steps still run.
                            A01_MainActivity.instance.hiloResultado = false;
						}
						else
						{
						    //Validar que haya informacion de pedidos
						    if (!response.equals("-1"))
						    {
								//Tomar los pedidos
								pedidos = new StringVector(response, '&');

							    handler.sendEmptyMessage(1);  //Asigna el maximo de barra de progreso		   						    	
							    String resultado = "1";
							    
								//Recorrer vector de pedidos
								for (int i=0; i <= pedidos.size()-2; i++)
								{
								    //Desmenuzar los pedidos:  _id;cod;fecha_generacion;hora_generacion;id_cliente;val_dcto;impuestos;total_pedido;pendientes;aprobados;negados;porc_dcto;descripcion_dcto
								    StringVector detallePedidos = new StringVector(pedidos.elementAt(i).toString(),';');
								    //Insertar el pedido en la BD
								    dbVentas.open();
								    // The new local order id is stored under id_pedido before the
								    // detail download, because each detail row reads it back from
								    // there. Field 0 is passed here as the download id and is also
								    // sent as the pedido to option 25.
								    internalStorage.setInfoCompartido("gestion_ventas", "id_pedido", String.valueOf(dbVentas.createPedido(internalStorage.getInfoCompartido("gestion_ventas", "id_empresa"),
						    			   detallePedidos.elementAt(2).toString(), //fecha generacion
                                           detallePedidos.elementAt(3).toString(), //hora generacion
                                           detallePedidos.elementAt(4).toString(), //cliente
                                           detallePedidos.elementAt(12).toString(), //ruta
                                           detallePedidos.elementAt(8).toString(), //pendientes
                                           detallePedidos.elementAt(6).toString(), //impuestos
                                           detallePedidos.elementAt(9).toString(), //aprobados
                                           detallePedidos.elementAt(10).toString(), //negados
                                           detallePedidos.elementAt(11).toString(), //almacen
                                           detallePedidos.elementAt(7).toString(), //total
                                           internalStorage.getInfoCompartido("gestion_ventas", "dia_ruta"), //dia de ruta
                                           detallePedidos.elementAt(1).toString(), //vendedor
                                           detallePedidos.elementAt(0).toString(), //id de descarga
                                           "", //observacion de descarga
                                           "",//observacion de pedido
                                           1))//tipo de descarga (pedido)
                                           );
								    // The adapter is closed before the detail download, which
								    // opens and closes it once per product row. A detail failure
								    // does not stop this loop, but it is reported at the end in
								    // place of the success message.
								    dbVentas.close();

								    //Guardar detalle del pedido
                                    String detalle = descargaDetallePedidos(detallePedidos.elementAt(0).toString());
                                    if (!detalle.equals("1") && !resultado.equals("-2"))
                                    {
                                        resultado = detalle;
                                    }
								    handler.sendEmptyMessage(2);  //Incrementa la barra de progreso
								}
								
								// A failed detail ends with its own code, "-2" before "-1", and "-2" clears
								// hiloResultado as a failed order download does.
								if (resultado.equals("-2"))
								{
									A01_MainActivity.instance.hiloResultado = false;
								}
								//Actualizar barra de progreso y mostrar mensaje de fin exitoso
								handler.sendEmptyMessage(resultado.equals("1") ? 3 : Integer.parseInt(resultado));
						    }
						    else
						    {
						    	//No hay pedidos en el servidor
					    		handler.sendEmptyMessage(-1);
						    }
						}		    				    
	    		}		        
	    		

	    		//Volver a poner en espera de evento al hilo principal y generar nuevo evento para que ejecute el hilo princ
                A01_MainActivity.instance.hiloCorre = siguienteEstado;

            }
	      }
			
	}

	//Metodo para descargar el detalle de un pedido
	private  String descargaDetallePedidos(String idPedido)
	{
		 //Armar URL y hacer el request
        String pUrl = A01_MainActivity.instance.IP + A01_MainActivity.instance.DESCARGAS + "?opcion=25" +
				 "&empresa=" + internalStorage.getInfoCompartido("gestion_ventas", "id_empresa") +
				 "&pedido=" + idPedido;
		// This fetches one order's lines with option 25. It returns "-2" for no connection, "-1"
		// for no lines, and "1" otherwise.
		Log.d(TAG,"URL:" + pUrl);
		Conexion con = new Conexion();
	    // This response is not trimmed, so a padded sentinel is parsed as data.
	    String response = con.get(pUrl);
	    if (response.equals("-2"))
	    {
			// Error de conexion con el servidor
	    	return "-2";
	    }
	    else
	    {
	    	if (!response.equals("-1"))
		    {
				// Tomar los productos
				Vector<String> productos = new StringVector(response, '&');
				// Recorrer vector de productos
				for (int i = 0; i <= productos.size() - 2; i++) 
				{
					// Desmenuzar los productos: COD;COD_VENDEDOR;COD_CLIENTE;CANTIDAD;COD_PRODUCTO;CATEGORIA;COD_RUTA;PEDIDO;PRODUCTO;PRESENTACION;999
                    // PRODUCTO_DCTO;CODIGO;CANTIDAD;VALOR_DCTO;PREC_MAYOR;PREC_UNIT;PREC_TOTAL_DCTO;PRECIO_TOTAL_SIN_DETALLE
					StringVector detallePedidos = new StringVector(productos.elementAt(i).toString(), ';');

					this.dbVentas.open();
                    // The global value is read again for every product row. "0" selects the plain
                    // insert, and any other value selects the discount insert, which also reads
                    // fields 8 and 9.
                    String validacionDescuento = dbVentas.getValGlobal("dcto_producto");

					if (validacionDescuento.equals("0")){


						this.dbVentas.createPedidoDetalle(internalStorage.getInfoCompartido("gestion_ventas", "id_pedido"), //COD PEDIDO
														  detallePedidos.elementAt(0).toString(),  //COD_RUTA
														  detallePedidos.elementAt(7).toString(),  //PRECIO
														  detallePedidos.elementAt(3).toString(),  //CANTIDAD
														  detallePedidos.elementAt(4).toString(),  //PRODUCTO
                                                          detallePedidos.elementAt(2).toString(),  //COD PRODUCTO
                                                          detallePedidos.elementAt(5).toString(),  //CATEGORIA
                                                          detallePedidos.elementAt(6).toString()); //COD VENDEDOR

					}else{
						//Creacion de pedido con descuento

						this.dbVentas.createPedidoDetalleConDcto(internalStorage.getInfoCompartido("gestion_ventas", "id_pedido"),  //COD PEDIDO
								detallePedidos.elementAt(0).toString(),  //COD_RUTA
								detallePedidos.elementAt(7).toString(),  //PRECIO
								detallePedidos.elementAt(3).toString(),  //CANTIDAD
								detallePedidos.elementAt(4).toString(),  //PRODUCTO
								detallePedidos.elementAt(8).toString(),  //PRECIO MAYOR
								detallePedidos.elementAt(9).toString(),  //CANTIDAD REGALO
								detallePedidos.elementAt(2).toString(),  //COD PRODUCTO
								detallePedidos.elementAt(5).toString(),  //CATEGORIA
								detallePedidos.elementAt(6).toString()); //COD VENDEDOR

					}

                    this.dbVentas.close();

				}
				// "1" is returned even when the vector held a single piece and the loop saved
				// nothing.
				return "1";
			}
			else 
			{
				return "-1";
			}
		}

	}
}
