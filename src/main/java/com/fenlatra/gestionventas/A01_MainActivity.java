/*
 * Runs the login screen of a sales app and then syncs pending sales data with a server. onClick or
 * the page-up key passes the company code and password to autenticar, which starts ProgressThread.
 * That thread asks two gateways for current server addresses, logs in with opcion=6, and stores
 * the returned seller settings in shared storage and in the local "global" table. It then uploads
 * pending prospects, collections, orders and visits in that order, and opens the route list only
 * if every upload succeeded. Worker threads never touch views: they post integer codes to handler,
 * which shows and dismisses dialogs on the main thread. The same handler drives an APK update
 * check, download and install that run on NuevaVersionThread and ActualizarThread.
 */
package com.fenlatra.gestionventas;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlatra.gestionventas.datos.VentasDbAdapter;
import com.fenlatra.gestionventas.util.Conexion;
import com.fenlatra.gestionventas.util.GPS;
import com.fenlatra.gestionventas.util.HiloEnviarDatos;
import com.fenlatra.gestionventas.util.InternalStorage;
import com.fenlatra.gestionventas.util.UltimaVersion;
import com.fenlatra.gestionventas.util.Utilidades;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles both the login button and the update button through onClick. onCreate stores this
 * activity in the static instance field, and the rest of the file uses that field as the Context
 * for dialogs, intents and database adapters.
 */
public class A01_MainActivity extends Activity implements View.OnClickListener{

	// Referencia de actividad
	public static A01_MainActivity instance;
	// Contexto
	protected Context							context;
	//Adminitración del almacenamiento interno
	public InternalStorage internalStorage;
	// Objeto de tipo Gps
	public GPS									gps;
	// Variables
	private EditText							edtUsuario, edtClave;

	/**
	 * Re-enabled in onActivityResult when the request that shares value 1 comes back with
	 * RESULT_OK.
	 */
	private Button								btnConfirmar;
	// Dialogo de progreso
	private ProgressDialog						progressDialog;
	
	/**
	 * Shows strVersion, which onCreate builds from the package info.
	 */
	private TextView             txvVersion;

	/**
	 * Value 0 also matches handler case 0, so ProgressThread's sendEmptyMessage(PROGRESS_DIALOG)
	 * opens the managed spinner.
	 */
	private static final int					PROGRESS_DIALOG = 0;
	
	/**
	 * Ids for the managed dialogs built in onCreateDialog. DIALOGO_ERROR2 is the exception: it is
	 * passed to createDialog instead.
	 */
	private static final int					DIALOGO_ERROR1 = 1;
	private static final int					DIALOGO_DATOS 	= 2;
	private static final int					DIALOGO_ACERCA 	= 3;
    private static final int					DIALOGO_CONEXION 	= 4;
	private static final int					DIALOGO_ERROR2 = 5;
	
	/**
	 * Holds the most recent AlertDialog built by either onCreateDialog or createDialog. The field
	 * is overwritten each time a new dialog is built.
	 */
	private AlertDialog dialogErrores;

	/**
	 * Read by onCreateDialog when building DIALOGO_ERROR1, so callers must set them before
	 * showDialog. createDialog uses tituloError together with textoMensaje instead of textoError.
	 */
	private String								tituloError;
	private String								textoError;
	
	
	/**
	 * Menu item ids start at Menu.FIRST so they do not collide with the framework's reserved id 0.
	 */
	private static final int 	CONFIGURAR	= Menu.FIRST;
	private static final int	CONEXION	= Menu.FIRST + 1;
	private static final int 	ACERCADE	= Menu.FIRST + 2;
	/**
	 * Both request codes are 1, so the single REQUEST_ENABLE_BT case in onActivityResult also
	 * receives the result of the device-list activity started from the connection dialog.
	 */
	private static final int REQUEST_ENABLE_BT = 1;
	private static final int REQUEST_CONNECT_DEVICE = 1;
	/**
	 * Stays null on devices without Bluetooth; CheckBlueToothState tests for this.
	 */
	public  BluetoothAdapter  bluetoothAdapter;
	
	// Manejo interno 
	private String[] opciones = {"Conexión HTTP", "BLUETOOTH"};
	
	public String OBSERVACIONES_PEDIDO  = "";  
	public double EFICIENCIA            = 0;
	public double EFECTIVIDAD           = 0;
	public double CUMPLIMIENTO_VENTAS   = 0;  
	public int 	 CLIENTES_VISITAR	    = 0;
	public int   CLIENTES_VISITADOS     = 0;
	public int   PEDIDOS_DIA            = 0;
	public int   PEDIDOS_MES            = 0;    
	public double PRESUPUESTO           = 0;
	public double VENTAS_DIA            = 0;    
	public double VENTAS_MES            = 0;
	public int   NO_COMPRAS_DIA         = 0;
	public int   NO_COMPRAS_MES         = 0;
     
	/**
	 * Index into opciones: 0 means HTTP and 1 means Bluetooth. The connection dialog preselects
	 * this index and overwrites it with each click.
	 */
	public int   IDseleccionR           = 0;	 
	public volatile int SemaforoB       = 0; 
	/**
	 * Filled in onCreate from TelephonyManager and sent as the IMEI parameter of the login
	 * request. If the service is missing it stays null, and string concatenation then sends the
	 * text "null".
	 */
	protected String IMEI				= null; 
	
	/**
	 * Set by ProgressThread to whether the login JSON field "respuesta" equals "ok".
	 */
	protected boolean	 validacionJSON 		= false;
	/**
	 * Row count of the pedidos table. verificarNuevaVersion looks for an update only when it is
	 * zero.
	 */
	private int  count_data = 0;
	
	private static final String		 RAIZ      				= "/ventas";
	
	/**
	 * Defaults that leerConfiguracion writes to the configuracion table on first run. After that
	 * they are replaced by the stored values.
	 */
	public String  macImpresora				= "";
	public String  pinImpresora				= "1234";
	
	public String IP                        = "";
	public String urlServicio				= "/ventas/java/";
	public String urlGateway				= "/ventas/gateway/gatewayAndroid.php";
	/**
	 * Filled from the "url" field of the login JSON.
	 */
	public String URLAplicacion;
	public String CONSULTAS					= "consultasandroid2.php";
	public String DESCARGAS					= "descargasandroid2.php";
	
	// Manejo de hilo con controles de resultado
	public String hiloCorre;
	public boolean hiloResultado      = true;
	public HiloEnviarDatos hiloEnviarDatos;
	
	private final String             TAG        = "A01_MainActivity";
	/**
	 * Cleared by any failed upload and by the handler's upload-error cases. It is set back to true
	 * before each login attempt. The upload loops stop as soon as it is false, and the route list
	 * opens only if it is still true at the end.
	 */
	private boolean			enviarOK = true;
	// Manejo de recaudos 
	public String DetallesRecaudo[] = new String[10];   
    public int   maxProductos       = 8000; 
	
	// Atributos para la verificacion de nueva versión OTA('Over The Air')
	protected final int OTA                       = 0;
	protected String urlApkActualizacion          = "version.php";
	protected String descripcion;
	/**
	 * Has the form "V_<versionCode>_<versionName>", so versionCode 12 and versionName 3.1 give
	 * "V_12_3.1". It is shown on screen and sent as the version parameter at login. It is empty if
	 * the package lookup fails.
	 */
	public String strVersion = "";
	protected JSONObject response;
	protected UltimaVersion ultimaVersion;
	/**
	 * Starts at 1 and is replaced by the login JSON's "usargps". NuevaVersionThread uses it to
	 * choose which application name to send. It is also stored in the global row.
	 */
	protected int usarGPS = 1;
	
	/**
	 * Hidden at start; handler case 19 shows it once NuevaVersionThread finds a usable update.
	 */
	protected ImageButton btnActualizarVersion;
	protected ProgressBar pbUltimaVersion;
	protected Dialog             localDialog;
	protected String             textoMensaje;
	/**
	 * totalDescargaApk is the progress-bar maximum and totalApkDescargado the current percentage.
	 * downloadApk writes both on its worker thread, and handler cases 22 and 23 read them.
	 */
	protected int totalDescargaApk;
	protected int totalApkDescargado;
	protected ProgressDialog pdDescargaApk;
	
	// Gateways y servidores por defecto
	public String gateway1    = "203.0.113.10", gateway2    = "203.0.113.10";
	public String ip_server1  = "203.0.113.10";
	public String ip_server2  = "203.0.113.10";	
	
	// This is the handler that receives notifications from the thread
	final Handler handler      = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Each error case dismisses the spinner and then calls removeDialog so the next
			// showDialog builds it again. It sets the title and text before
			// showDialog(DIALOGO_ERROR1) because onCreateDialog reads them while building.
			switch(msg.what)
			{	
				case 0:
					showDialog(PROGRESS_DIALOG);
					break;
					
				case 1:
				    dismissDialog(PROGRESS_DIALOG); // Cerramos la ventana de progreso
				    removeDialog(PROGRESS_DIALOG);
					// Clears enviarOK here as well as in the worker, so a login started later from
					// this state begins cleared until onClick or onKeyDown sets it again.
					enviarOK = false;
					tituloError = "ERROR Prospectos";
					textoError = "No es posible conectarse con el servidor intente más tarde.";
					showDialog(DIALOGO_ERROR1);
					break;
					
				case 2:
					Log.d(TAG, "2. llego a dismissDialog PROGRESS_DIALOG");
				    dismissDialog(PROGRESS_DIALOG); // Cerramos la ventana de progreso
				    removeDialog(PROGRESS_DIALOG);
					enviarOK = false;
					tituloError = "ERROR Visitas";
					textoError = "No es posible conectarse con el servidor intente más tarde.";
					showDialog(DIALOGO_ERROR1);
					break;
					
				case 3:
					Log.d(TAG, "3. llego a dismissDialog PROGRESS_DIALOG");
				    dismissDialog(PROGRESS_DIALOG); // Cerramos la ventana de progreso
				    removeDialog(PROGRESS_DIALOG);
					enviarOK = false;
					Log.d(TAG, "enviar OK, false");
					tituloError = "ERROR Pedidos";
					textoError = "No es posible conectarse con el servidor intente más tarde...";
					showDialog(DIALOGO_ERROR1);
					break;
					
				// Success path: close the spinner and open the route list.
				case 4:
					try
					{
						Log.d(TAG, "4. llego a dismissDialog PROGRESS_DIALOG");
						dismissDialog(PROGRESS_DIALOG); // Cerramos la ventana de progreso
					    removeDialog(PROGRESS_DIALOG);
					    Intent i = new Intent(A01_MainActivity.instance, A02_ListaRuta.class);
						startActivity(i);
						
					}
					catch (Exception e)
					{
						// dismissDialog throws IllegalArgumentException when the spinner was never
						// shown through showDialog. The fallback still removes it and opens the
						// route list, so a successful sync always navigates.
						removeDialog(PROGRESS_DIALOG);
						Intent i = new Intent(A01_MainActivity.instance, A02_ListaRuta.class);
						startActivity(i);
					}
					break;
					
					
				case 5:
				    dismissDialog(PROGRESS_DIALOG); // Cerramos la ventana de progreso
				    removeDialog(PROGRESS_DIALOG);
				    enviarOK = false; 
					tituloError = "ERROR Recaudos";
					textoError = "No es posible conectarse con el servidor intente más tarde.";
					showDialog(DIALOGO_ERROR1);
					break;
					
				case 20:

					// Hides both update widgets. NuevaVersionThread posts this for every outcome
					// except a usable update.
					pbUltimaVersion.setVisibility(View.GONE);
					btnActualizarVersion.setVisibility(View.GONE);
					break;
					
				case 19:
					// A usable update was found: stop the progress bar and let the user tap the
					// update button.
					pbUltimaVersion.setVisibility(View.GONE);
					btnActualizarVersion.setVisibility(View.VISIBLE);	
					break;
					
				case 21:
					// Builds a new non-cancelable horizontal progress dialog for each download, on
					// the UI thread, because downloadApk runs on a worker.
					pdDescargaApk = new ProgressDialog(context);
					pdDescargaApk.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					pdDescargaApk.setMessage("Descargando apk...");
					pdDescargaApk.setCancelable(false);
					pdDescargaApk.show();
					break;	
					
				case 22:
					// Sets the maximum to totalDescargaApk, which downloadApk sets to 100 so that
					// progress is a percentage.
					pdDescargaApk.setMax(totalDescargaApk);
					break;
					
				case 23:
					// Shows the byte counts in descripcion and the percentage in
					// totalApkDescargado. Both are written by the download loop just before it
					// posts this code.
					pdDescargaApk.setMessage("Descargando apk...\n"+descripcion);
					pdDescargaApk.setProgress(totalApkDescargado);
					break;
					
				case 24:
					// Only dismisses a dialog that exists and is showing. The
					// IllegalArgumentException that dismiss can throw when the window is already
					// detached is swallowed.
					if(pdDescargaApk != null && pdDescargaApk.isShowing())
						{
							try
							{
							    pdDescargaApk.dismiss();
							}
							catch (IllegalArgumentException error)
							{}
						}
					break;

				case -2:
					// -2 covers an empty reply, the literal "-2", and a body that is not valid
					// JSON.
					dismissDialog(PROGRESS_DIALOG); // Cerramos la ventana de progreso
					removeDialog(PROGRESS_DIALOG);
					tituloError = "ERROR de Autenticación";
					textoError = "No es posible conectarse con el servidor intente más tarde.";
					showDialog(DIALOGO_ERROR1);
					break;
					
				case -1:
					// -1 is the server's literal answer when the company code and password match
					// no seller.
					dismissDialog(PROGRESS_DIALOG); // Cerramos la ventana de progreso
					removeDialog(PROGRESS_DIALOG);
					tituloError = "ERROR de Autenticación";
					textoError = "La información ingresada no corresponde con la de ningún vendedor en el sistema.";
					showDialog(DIALOGO_ERROR1);
					break;
			}
		}
	};
	
	/**
	 * Metodo inicial, genera componentes
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		 // Calls are ordered: the orientation lock and no-title feature come before
		 // setContentView, and instance is set before InternalStorage and the database helpers use
		 // it.
		 super.onCreate(savedInstanceState);
		 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		 // requestWindowFeature must be called before setContentView or Android throws.
		 this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		 context = this;
		 instance = this;		 
		    
		 // This local shadows the internalStorage field, which stays null until ProgressThread
		 // assigns it.
		 InternalStorage internalStorage = new InternalStorage(context);
		 
		 // Resets every session key in the "gestion_ventas" store so values from a previous login
		 // do not carry into this one. Most keys go back to "0" or "", and id_pedido goes back to
		 // "-1".
		 internalStorage.setInfoCompartido("gestion_ventas", "estado", "0");
		 internalStorage.setInfoCompartido("gestion_ventas", "estado_pedido", "0");
		 internalStorage.setInfoCompartido("gestion_ventas", "descargar_info", "0");
		 internalStorage.setInfoCompartido("gestion_ventas", "cedula_vendedor", "0");
		 internalStorage.setInfoCompartido("gestion_ventas", "sucursal", "0");
		 internalStorage.setInfoCompartido("gestion_ventas", "dcto_producto", "0");
		 internalStorage.setInfoCompartido("gestion_ventas", "recaudos", "0");
		 internalStorage.setInfoCompartido("gestion_ventas", "consecutivo", "0");
		 internalStorage.setInfoCompartido("gestion_ventas", "linea", "0");
		 internalStorage.setInfoCompartido("gestion_ventas", "impresion", "");
		 internalStorage.setInfoCompartido("gestion_ventas", "bar_code", "");
		 internalStorage.setInfoCompartido("gestion_ventas", "id_pedido", "-1");
		 internalStorage.setInfoCompartido("gestion_ventas", "cedula_vendedor", "0");
		 internalStorage.setInfoCompartido("gestion_ventas", "id_empresa", "");
		 
		 internalStorage.setInfoCompartido("gestion_ventas", "razon_social", "");
		 internalStorage.setInfoCompartido("gestion_ventas", "sucursal_cliente", "");
		 internalStorage.setInfoCompartido("gestion_ventas", "id_cliente", "0");
		 internalStorage.setInfoCompartido("gestion_ventas", "nit_cliente", "");
		 
		 tituloError = "";
		 textoError = "";
		 
		 //Cargo la vista
		 setContentView(R.layout.p01_main);
		 
		 //Consigo la referencia a los componentes de Username
		 edtUsuario = (EditText)findViewById(R.id.p01_edt_Usuario);
		 edtClave = (EditText)findViewById(R.id.p01_edt_Clave);
		 btnConfirmar = (Button)findViewById(R.id.p01_btn_Aceptar);
		 btnConfirmar.setOnClickListener(this);
		 
		 // Consigo la referencia de los datos de verificacion de actulizacion
		 txvVersion          = (TextView)findViewById(R.id.p01_txv_version);
		 
		// Sacamos la versión del apk del manifest
	    PackageManager pm = null;
	    pm = this.getPackageManager();
	    PackageInfo packageInfo = null;

	    try 
	    {
	            packageInfo = pm.getPackageInfo(this.getPackageName(), 0);
	            // Builds the label from versionCode and versionName, for example "V_12_3.1".
	            strVersion = "V_"+String.valueOf(packageInfo.versionCode)+"_"+packageInfo.versionName;
	            
	    } 
	    catch (PackageManager.NameNotFoundException e1)
	    {
	            strVersion = "";
	    }
	    
	    // An empty label is shown when the package lookup failed.
	    txvVersion.setText(strVersion);
	    
		 // Consigo la referencia de los datos de verificacion de actulizacion
		 btnActualizarVersion    = (ImageButton)findViewById(R.id.btn_actualizar_version);
		 pbUltimaVersion         = (ProgressBar)findViewById(R.id.pb_ultima_version);
		 btnActualizarVersion.setOnClickListener(this);
		 // Kept hidden until NuevaVersionThread posts 19.
		 btnActualizarVersion.setVisibility(View.GONE);
		
		 // Consulta y crea los gateways por defecto
		 leerGateway();
		 leerConfiguracion();
		 
		 // Verifica el estado del Bluetooth
		    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			CheckBlueToothState();
		 
	    /* Obtengo el imei del equipo para hacer las validaciones pertinentes */
		 TelephonyManager m_telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		 // getDeviceId can return null, and IMEI is then sent as "null" at login.
		 if (m_telephonyManager != null)
		 {
			/*Obtiene el IMEI como una cadena cuando llega a leer*/
			IMEI = m_telephonyManager.getDeviceId();
		 }
		 pbUltimaVersion.setVisibility(View.GONE);
		}
		
	
	// Funcion verificacion de nueva version
	protected void verificarNuevaVersion() 
	{
		Log.i(TAG, "Inicio funcion verificarNuevaVersion ");
			// Verifica datos de configuracion
			VentasDbAdapter dbVentas = new VentasDbAdapter(A01_MainActivity.instance);
			dbVentas.open();
			count_data = dbVentas.getCount("pedidos");
			
			if (count_data == 0)
			{
				if(Utilidades.isInternetConnectionAvaible(getApplicationContext()))
				{
					NuevaVersionThread nuevaVersionThread = new NuevaVersionThread();
				    nuevaVersionThread.start();
					
				}
				else
				{
					btnActualizarVersion.setVisibility(View.GONE);
					pbUltimaVersion.setVisibility(View.GONE);
				}
			}
			else
			{
				btnActualizarVersion.setVisibility(View.GONE);
				pbUltimaVersion.setVisibility(View.GONE);
			}
	}
	
	// Descargar el apk de la url del servidor
	protected void downloadApk()
     {
		try 
		{
			
			//Muestro el ProgressDialog
			handler.sendEmptyMessage(21);
			
			Log.d(TAG, "Descargando apk desde: "+ultimaVersion.getUrl());
			URL url = new URL(ultimaVersion.getUrl());
	        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	        conn.setRequestMethod("GET");
	        conn.setDoOutput(false);
	        
	        //connect
	        conn.connect();
	        
	        //obtener el tamaño del apk
	        int fileLength = conn.getContentLength();
	        Log.d(TAG, "Tamaño apk: "+fileLength);
	        
	        // The bar counts percent rather than bytes, so its maximum is fixed at 100.
	        totalDescargaApk = 100;
	        
	        //Actualizo ProgressDialog
	        handler.sendEmptyMessage(22);
	        
	        //Creo el nuevo directorio en la tarjeta SD
	        String PATH = Environment.getExternalStorageDirectory() + "/download/";
	        File file = new File(PATH);
	        file.mkdirs();
	        
	        //Creo el nuevo archivo
	        Log.d(TAG, "Nombre apk: "+ultimaVersion.getNombreApk());
	        
	        // The file name is the name from the version reply plus ".apk", for example "ventas"
	        // becomes "ventas.apk". installApk rebuilds exactly this path.
	        File outputFile = new File(file, ultimaVersion.getNombreApk()+".apk");
	        FileOutputStream fos = new FileOutputStream(outputFile);
	        
	        //establezco la conexion
	        InputStream is = conn.getInputStream();
	        
	        byte[] buffer = new byte[1024];
	        int len1 = 0;
	        long total = 0;  
	        
	        // read returns -1 at end of stream. Each chunk updates the counters before it is
	        // written.
	        while ((len1 = is.read(buffer)) != -1) 
	        {
	            total += len1;
	            // total is a long, so total * 100 cannot overflow int arithmetic. For example,
	            // 500000 bytes read of 2000000 gives 500000 * 100 / 2000000 = 25 percent.
	            totalApkDescargado = (int) ((total * 100) / fileLength);
	            descripcion = total+" bytes de "+fileLength;
	            //Actualizo ProgressDialog 
	            handler.sendEmptyMessage(23);
	            fos.write(buffer, 0, len1);
	            
	        }
	        
	        //Cierro conexcion
	        fos.close();
	        is.close();
	        
	        // Closes the progress dialog after the last chunk.
	        handler.sendEmptyMessage(24);
	        
		} 
		catch (IOException e) 
		{
			
			Log.d(TAG, "APK no descargado: "+e.getMessage() + "tre"+e.getLocalizedMessage());
			// Also closes the dialog on failure, so the screen is not left blocked.
			handler.sendEmptyMessage(24);
		}
     }
	
	
	// Instala el apk bajado del servidor
	 protected void installApk()
     {
		Intent intent = new Intent(Intent.ACTION_VIEW); 
		String path = Environment.getExternalStorageDirectory() + "/download/"+ultimaVersion.getNombreApk()+".apk";
		Log.d(TAG, "apk path: "+path);
		if (!firmaCoincide(path))
		{
			Log.d(TAG, "La firma del apk descargado no corresponde con la de la aplicación instalada");
			return;
		}
		intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
		startActivityCustom(intent);
     }

	 // Verifica que el apk descargado esté firmado con el mismo certificado que la aplicación instalada
	 private boolean firmaCoincide(String path)
	 {
		try
		{
			PackageManager pm = getPackageManager();
			PackageInfo archivo = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
			PackageInfo propio = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			return archivo != null && archivo.signatures != null && archivo.signatures.length > 0
					&& propio.signatures != null
					&& Arrays.equals(archivo.signatures, propio.signatures);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	 }
	 
	 /**
	  * Called from the "Si" button of DIALOGO_ACTUALIZAR_APK. With connectivity it starts the
	  * download-and-install thread; without it, it shows a low-coverage notice through
	  * createDialog.
	  */
	 protected void actualizar1()
		{

			if(Utilidades.isInternetConnectionAvaible(getApplicationContext())){
				
				ActualizarThread actualizarThread       = new ActualizarThread(); 
		        actualizarThread.start();
				
				
			}
			else{
				tituloError = "Error";
				textoMensaje = "En este momento se encuentra en baja cobertura, por favor intente mas tarde.";
				createDialog(DIALOGO_ACTUALIZAR);
				
			}
		}
	 
	 // Titulo para dialogo de aceptacion actualizacion	
	protected static final int DIALOGO_ACTUALIZAR   = 28;
     protected static final int DIALOG_DESCARGAR_APK   = 29;
     protected static final int DIALOGO_ACTUALIZAR_APK   = 30;
     protected static final int DIALOGO_DESCARGA       = 17;
     
     // Se utiliza para procesar la solicitud de descargaApk
     protected class ActualizarThread extends Thread 
		{
		ActualizarThread() {
			// A fixed thread name makes this worker easy to find in thread dumps and logs.
			setName("A01_MainActivity");
		}
		
		public void run() {
				// Descarga nuevo apk
				downloadApk();
				// Intent para instalar apk
	            installApk();
				}
		}
     
   // Se utiliza para procesar la solicitud de verificacion de nueva version del apk
     protected class NuevaVersionThread extends Thread 
		{
		NuevaVersionThread() {
			setName("A01_MainActivity");
		}
		 
		public void run() {
		        	        
		        	//Variables locales
		        	Conexion con = new Conexion();
		        	String respuesta = null, URL = null;
		        	
		        	// Reads the activity's version label. The strFecha parameter is actually
		        	// filled with versionName, or stays "" if the lookup fails.
		        	String strVersion = A01_MainActivity.this.strVersion;
		        	String strFecha = "";
		        	
		        	 //Obtener fecha de instalacion de apk
			        PackageInfo packageInfo = null;
					try 
					{
						 packageInfo = A01_MainActivity.this.getPackageManager().getPackageInfo(A01_MainActivity.this.getPackageName(), 0);
						 strFecha = packageInfo.versionName;
					} 
					catch (PackageManager.NameNotFoundException e) 
					{
						 
					}
		        	
		        	// Reloads the gateway addresses from the database on this worker thread so
		        	// gateway1 reflects the latest stored value.
		        	leerGateway();
		    	
		        	 String ipm = "http://"+ A01_MainActivity.this.gateway1+ A01_MainActivity.this.urlServicio + A01_MainActivity.this.urlApkActualizacion;
		        	 
		        	//preguntar si usa o no el gps
		        	  if(A01_MainActivity.this.usarGPS == 1)
		        	  { 
		        		  URL = ipm
				        			+ "?opcion=version_apk"
				        			+"&fecha="+ strFecha.trim()
				        			+"&nombre_aplicacion=Gestion_Ventas_Android_con_GPS";
		        	  }
		        	  else if(A01_MainActivity.this.usarGPS == 0)
		        	  {
		        		  URL = ipm
		        			+ "?opcion=version_apk"
		        			+"&fecha="+ strFecha.trim()
		        			+"&nombre_aplicacion=Gestion_Ventas_Android_sin_GPS";
		        	  }
		              
		              Log.d(TAG,"URL_ULT_VER:"+URL);
		
		              // The reply is trimmed before it is tested, so trailing whitespace does not
		              // affect equals or startsWith.
		              respuesta = con.get(URL).trim();
		        	  Log.d(TAG,"RESP_ULT_VER:"+respuesta);
		
		              
		              //Verificar respuesta
		              if(respuesta.length() < 1)
		              {
		            	  handler.sendEmptyMessage(20);
		              }
		              else if (respuesta.equals("-2"))
		              {
		            	  handler.sendEmptyMessage(20);
		              }
		              else if (respuesta.equals("-1"))
		              {
		            	  handler.sendEmptyMessage(20);
		              }
		              else if (respuesta.startsWith("OK+1"))
		              {
		            		//Separo los datos
		            		String[] datosUltimaVersion = respuesta.substring(7).split("<1>", -1);
		  				  
		  				  if (datosUltimaVersion.length == 3)
		  				  {
		  					  ultimaVersion = new UltimaVersion();
		  					  ultimaVersion.setActualizado(datosUltimaVersion[0].trim());
		  					  ultimaVersion.setUrl(datosUltimaVersion[1].trim());
		  					  ultimaVersion.setNombreApk(datosUltimaVersion[2].trim());
		  				  }
		  				  
		  				  //Verificar objeto
		  				  if(ultimaVersion == null)
		  				  {
		  					   Log.d(TAG, "Objeto_ultimaVersion nulo");
		  					   handler.sendEmptyMessage(20);
		  				  }
		  				  else
		  				  {
		  					  // Only the flag "1" together with a non-empty URL and a non-empty
		  					  // APK name posts 19. Every other combination posts 20.
		  					  if(ultimaVersion.getActualizado().equals("1"))//verifica la version actual si esta o no actualizada
		  					  {
		  			
		  					    //Verificar si la url esta o no
		  						if(ultimaVersion.getUrl().equals(""))
		  						{
		  							Log.d(TAG, "No_existe_la_url_para_la_actualización_del_apk");
		  							 handler.sendEmptyMessage(20);
		  						}
		  						else if(ultimaVersion.getNombreApk().equals(""))//verificar si exite el nombre del apk
		  						{
		  							Log.d(TAG, "No existe el nombre del apk del apk");
		  							handler.sendEmptyMessage(20);
		  						}
		  						else
		  						{
		  							Log.d(TAG, "Se puede actualizar el apk");
		  							handler.sendEmptyMessage(19);
		  						}
		  						
		  					  }
		  					  else
		  					  {
		  						  Log.d(TAG, "Campo actualizado diferente de 1");
		  						 
		  						handler.sendEmptyMessage(20);
		  					  } 
		  				  }	 
		              }
		              else
		              {
		            	  handler.sendEmptyMessage(20);
		              }

		       }
		}
	
	/**
	 * Metodo para verificar si existe la SD Card
	 * @return Boolean
	 */
	public static boolean isSdPresent()
	{
		//Retornamos la validacion de la SD Card
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	// Manejo de las Actividades de la aplicación 
	protected void startActivityCustom(Intent intent)
	{
		// Logs every intent before starting it; installApk launches the installer through here.
		Log.i(TAG, "INTENT OBTENIDO "+intent);
		startActivity(intent);			
	}
	
	/**
	 * Metodo para validar los datos ingresados
	 */
	public void onClick(View v) 
	{
		//Verificamos si es el boton de actualixzar version
		if(v.equals(btnConfirmar))
		{
			String strUsuario = edtUsuario.getText().toString();
			String strClave = edtClave.getText().toString();
			
			// Resets the flag so a previous failure does not stop the upload loops of this new
			// attempt.
			enviarOK = true;
			//Validamos los datos ingresados
			autenticar(strUsuario, strClave);
		}
		else if(v.equals(btnActualizarVersion))
		{
			//Validamos si esta SD en el sistema
			if(!isSdPresent())
			{
				tituloError = "ALERTA";
				textoMensaje = "No se puede realizar la actualización por falta de SD Card.";
				createDialog(DIALOGO_ERROR2);
			}
			else
			{
				int fotosRepresadas = 0;
				int datos = 0;
				// Counts the local orders before offering the update, opening and closing a fresh
				// adapter.
				VentasDbAdapter dbVentas = new VentasDbAdapter(instance);
				dbVentas.open();
				count_data = dbVentas.getCount("pedidos");
				dbVentas.close();
				// Both counters are 0 at this point, so the plain download-time confirmation is
				// the message shown.
				if(fotosRepresadas == 0 && datos == 0)
				{
					tituloError = "Actualización";
					textoMensaje = "El proceso de descarga tardara unos minutos. ¿Desea continuar?";
					createDialog(DIALOGO_ACTUALIZAR_APK);
				}
				else
				{
					tituloError = "Actualización";
					textoMensaje = "Existen fotos represadas o novedades, si continua pueden ser eliminadas. ¿Desea continuar?";
					createDialog(DIALOGO_ACTUALIZAR_APK);
				}
			}
		}
		
	}
	    
	/**
	 * Called by showDialog only the first time an id is used; Android caches the result until
	 * removeDialog. This is why every button here pairs dismissDialog with removeDialog: the next
	 * showDialog rebuilds the dialog with the current tituloError and textoError.
	 */
	protected Dialog onCreateDialog(int id) 
	{
		AlertDialog alertDialog;
		LayoutInflater inflater;
		TextView buildinfo;
		Dialog dialog = null;
		switch (id)
		{
			
			case PROGRESS_DIALOG:
				
				// Spinner with no cancel option. Handler cases 1 to 5, -1 and -2 close it.
				progressDialog = new ProgressDialog(instance);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage("Conectando. Por favor espere...");
				progressDialog.setCancelable(false);
				dialog = progressDialog;
				break;
				
			case DIALOGO_ERROR1:
				AlertDialog.Builder alertDialogErrores = new AlertDialog.Builder(this);
				alertDialogErrores.setTitle(tituloError);
				
				alertDialogErrores.setMessage(textoError);
				alertDialogErrores.setNeutralButton("OK", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						dismissDialog(DIALOGO_ERROR1);
						removeDialog(DIALOGO_ERROR1);
					}				
				});
				
				alertDialogErrores.setOnKeyListener(new DialogInterface.OnKeyListener()
				{
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
					{
				    	    // The page-up key acts as a confirm key throughout this screen; here
				    	    // it closes the error. Returning false lets the event keep its default
				    	    // handling.
				    	    if (keyCode == KeyEvent.KEYCODE_PAGE_UP && event.getAction() == KeyEvent.ACTION_DOWN)
				    	    { 
								dismissDialog(DIALOGO_ERROR1);
								removeDialog(DIALOGO_ERROR1);
				    	} 
				    	    
							return false;
					}
					
				});

				dialogErrores = alertDialogErrores.create();
				dialog = dialogErrores;
				break;
				
			// Offers HTTP or Bluetooth. Choosing Bluetooth and pressing Aceptar opens the device
			// list for a result.
			case DIALOGO_CONEXION :
				/*Se usa cuando se elige la conexión para determinar si la aplicación debe usar el bluetooth*/
				AlertDialog.Builder alertDialogConexion = new AlertDialog.Builder(this);

				alertDialogConexion.setTitle("Tipo de conexión");

				
				// Preselects the stored choice. Each tap updates IDseleccionR at once, even if the
				// dialog is later dismissed without Aceptar.
				alertDialogConexion.setSingleChoiceItems(opciones, instance.IDseleccionR,new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int which) {
			        
			        	Log.d(TAG,Integer.toString(which));
			        	
			        	instance.IDseleccionR=which;
			        	Log.d(TAG,"oprimio:"+instance.IDseleccionR);
			        }
			      });
				
				
				alertDialogConexion.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
			          public void onClick(DialogInterface dialog, int whichButton) 
			          {
			        	  dismissDialog(DIALOGO_CONEXION);
							removeDialog(DIALOGO_CONEXION);
			        	  Log.d(TAG,"selecciono btt:"+opciones[instance.IDseleccionR]);
			        	  
			        	  	// Index 1 is "BLUETOOTH". Any open device list is finished first so
			        	  	// only one copy is started; any exception while finishing it is logged
			        	  	// and the list is opened regardless.
			        	  	if ( instance.IDseleccionR==1)
			        	  	{
			        	  			try
			        	  			{
			        	  				
			        	  				A11_ListaDispositivos.instance.finish();
			        	  				Log.d(TAG,"Cerramos A11_ListaDispositivos antes de Instanciarlo nuevamente. :");
			        	  				
			        	  			}
			        	  			catch (Exception e)
			        	  			{
			        	  				e.printStackTrace();
			        	  				Log.d(TAG,"Abrimos por primera vez a A11_ListaDispositivos:");
			        	  			}
			        	  			
			        	  		Intent serverIntent    = null;
			        	  		serverIntent = new Intent(A01_MainActivity.instance, A11_ListaDispositivos.class);
			        			startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
			        	  	}
			          }
			      });	
			
			
			dialogErrores = alertDialogConexion.create();
			dialog = dialogErrores;
			break; 
			
			// Asks for an access code and compares it with the string resource
			// codigo_configuracion. A match opens the configuration activity; anything else shows
			// the invalid-code error.
			case  DIALOGO_DATOS:
				AlertDialog.Builder alertDialogDatos = new AlertDialog.Builder(instance);
				LayoutInflater inflater2 = LayoutInflater.from(instance);
				View textEntryView2 = inflater2.inflate(R.layout.p01_alert_dialog_configurar, null);
				final EditText edtCodigo = (EditText) textEntryView2.findViewById(R.id.p01_edt_codigo);
				
				alertDialogDatos.setTitle("Ingreso código");
				alertDialogDatos.setView(textEntryView2);
				alertDialogDatos.setPositiveButton("Aceptar", new DialogInterface.OnClickListener()
				{
				    public void onClick(DialogInterface dialog, int whichButton)
				    {
				    	dismissDialog(DIALOGO_DATOS);
						removeDialog(DIALOGO_DATOS);
						// The error dialog is shown after this one is removed, so the two never
						// stack.
						if (edtCodigo.getText().toString().equals(getString(R.string.codigo_configuracion)))
				    	{
				    		Intent i = new Intent(A01_MainActivity.instance, A10_Configuracion.class);
							startActivity(i);
				    	}
				    	else
				    	{
				    		tituloError = "ERROR";
							textoError = "Código de ingreso inválido.";
							
							showDialog(DIALOGO_ERROR1);
				    	}
					}
				});
				
				alertDialogDatos.setNegativeButton("Cancelar", new DialogInterface.OnClickListener()
				{
				    public void onClick(DialogInterface dialog, int whichButton) 
				    {
				    	dismissDialog(DIALOGO_DATOS);
						removeDialog(DIALOGO_DATOS);
					}
				});
				
				alertDialogDatos.setOnKeyListener(new DialogInterface.OnKeyListener()
				{
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
					{
				    	    // With page-up, a wrong code shows the error, but a correct one only
				    	    // closes the dialog and does not open the configuration screen.
				    	    if (keyCode == KeyEvent.KEYCODE_PAGE_UP && event.getAction() == KeyEvent.ACTION_DOWN)
				    	    {
								dismissDialog(DIALOGO_DATOS);
								removeDialog(DIALOGO_DATOS);								
								if (!edtCodigo.getText().toString().equals(getString(R.string.codigo_configuracion)))
						    	{
						    		tituloError = "ERROR";
									textoError = "Código de ingreso inválido.";
									
									showDialog(DIALOGO_ERROR1);
						    	}
				    	    }
				    	    
							return false;
					}
					
				});

				dialogErrores = alertDialogDatos.create();
				dialog = dialogErrores;		
				
				break;
				
			case DIALOGO_ACERCA:
				// Shows versionCode and versionName from the package manager, or an empty text if
				// the lookup fails.
				inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View layout = inflater.inflate(R.layout.about, (ViewGroup) findViewById(R.id.layout_root));
				buildinfo = (TextView) layout.findViewById(R.id.about_build);
				AlertDialog.Builder alertDialogAcerca = new AlertDialog.Builder(this);
				alertDialogAcerca.setView(layout);
				alertDialog = alertDialogAcerca.create();
			
				alertDialog.setTitle(R.string.about_title);
				try 
				{
					PackageManager pm = getPackageManager();
					PackageInfo pinfo = pm.getPackageInfo(this.getPackageName(), 0);
					buildinfo.setText("Version:" + pinfo.versionCode + "|Build:" + pinfo.versionName);
				} 
				catch (PackageManager.NameNotFoundException e2) 
				{
					buildinfo.setText("");
				}
				dialog = alertDialog;
				break;
		}
				
		return dialog;
	}
	
	/**
	 * Crear componente
	 * @param id
	 */
	protected void createDialog(int id)
	{
		//Desaparecemos los dialogos
	  if(localDialog != null)
	  {
		  localDialog.dismiss();
	  }
	  
	  AlertDialog.Builder localAlertDialog = null;
	  
	  //Validamos el id ingresado
	  switch (id)
	  {
	  case PROGRESS_DIALOG:
		  		//Mostramos mensaje de conexion
				progressDialog = new ProgressDialog(this);
				progressDialog.setCancelable(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage(textoMensaje);
				progressDialog.show();
				localDialog = progressDialog;
		  break;  

			case DIALOGO_ERROR2:
				//Mostramos mensaje de error
			localAlertDialog = new AlertDialog.Builder(this);
			localAlertDialog.setTitle(tituloError);
			localAlertDialog.setMessage(textoMensaje);
			// An AlertDialog button dismisses the dialog after its listener runs, so an empty
			// listener is enough to close it.
			localAlertDialog.setNeutralButton("OK", new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
				}				
			});
			
			localAlertDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
			{
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
				{
			    	    if (keyCode == KeyEvent.KEYCODE_PAGE_UP && event.getAction() == KeyEvent.ACTION_DOWN)
			    	    {
			    	    	// Page-up closes the dialog through localDialog, which refers to this
			    	    	// dialog once it has been shown.
			    	    	localDialog.dismiss();
			    	    }				    	    
						return false;
				}
				
			});				
			  dialogErrores = localAlertDialog.create();
			  dialogErrores.show();
			  localDialog = dialogErrores;	
		  break;
	  
	  case DIALOGO_ACTUALIZAR_APK:
		  
		  AlertDialog.Builder adActualizarApk      = new AlertDialog.Builder(this);
		  adActualizarApk.setTitle(tituloError);
		  adActualizarApk.setMessage(textoMensaje);
		
		  // "Si" starts the connectivity check and the download; "No" just closes the dialog.
		  adActualizarApk.setPositiveButton("Si", new DialogInterface.OnClickListener() {
	          public void onClick(DialogInterface dialog, int whichButton) {
	        	  
	        	  actualizar1();
	        	  
	          }
	      });
		
		  
		  adActualizarApk.setNegativeButton("No", new DialogInterface.OnClickListener() {
	          public void onClick(DialogInterface dialog, int whichButton) {
	        	 
	          }
	      });


		  dialogErrores = adActualizarApk.create();
		  dialogErrores.show();
		  localDialog = dialogErrores;
		  
		  break;
		  
	  case DIALOGO_ACTUALIZAR: 

		  AlertDialog.Builder adActualizar         = new AlertDialog.Builder(this);
		  adActualizar.setTitle(tituloError);
		  adActualizar.setMessage(textoMensaje);
		
		  // Simple notice with one button, used by actualizar1 when there is no connection.
		  adActualizar.setNeutralButton("OK", new DialogInterface.OnClickListener() {
	          public void onClick(DialogInterface dialog, int whichButton) {
	          }
	      });

	 
		  dialogErrores = adActualizar.create();
		  dialogErrores.show();
		  localDialog = dialogErrores;
		  
		  break;
		  
			} 	
	}
	
	/**
	 * Page-up submits the login just like the button and consumes the event by returning true.
	 * Every other key goes to the default Activity handling.
	 */
	@Override
	public boolean onKeyDown(int key, KeyEvent event) 
	{
		boolean retorno = true;
				
    	if(key == KeyEvent.KEYCODE_PAGE_UP)
		{
			String strUsuario = edtUsuario.getText().toString();
			String strClave = edtClave.getText().toString();
			
			/* validar datos de acceso */
			enviarOK = true;
			//Validamos los datos ingresados
			autenticar(strUsuario, strClave);
		}
    	else
    	{
    			retorno=super.onKeyDown(key, event);
    	}
		return retorno;
	}
	
	/**
	 * Autenticar el vendedor
	 * @param usuario
	 * @param clave
	 */
	private void autenticar(String usuario, String clave)
	{
		if(usuario.length() == 0)
		{
			edtUsuario.requestFocus();
			tituloError = "ERROR de Autenticación";
			textoError = "Debe ingresar el código de la empresa.";
			showDialog(DIALOGO_ERROR1);
		}
		else if(clave.length() == 0)
		{
			edtClave.requestFocus();
			tituloError = "ERROR de Autenticación";
			textoError = "Debe ingresar la clave.";
			showDialog(DIALOGO_ERROR1);			
		}
		else
		{
			// Hilo de conexion
			ProgressThread progressThread = new ProgressThread();
			progressThread.start();		
		}
		
	}
	
	/**
	 * Devuelve un bitmap, por el momento no se usa
	 * @param URL
	 * @return Bitmap
	 */
	private Bitmap DownloadImage(String URL) 
	{        
		Bitmap bitmap = null;
		InputStream in = null;        
		try
		{
			in = OpenHttpConnection(URL);
			bitmap = BitmapFactory.decodeStream(in);
			in.reset();
			in.close();
			
		} 
		catch (IOException e1) 
		{
			e1.printStackTrace();
		}
		return bitmap;                
	}
	
	/**
	 * Resets the collection buffer to its starting values. Numeric slots start at "0" and text
	 * slots at "".
	 */
	void InicioRecaudo() 
	{
		// Maneja los datos para el recaudo
		DetallesRecaudo[0] = "0";
        
        // Número de facturas
        DetallesRecaudo[1] = "0";
        
        // Facturas seleccionadas
        DetallesRecaudo[2] = "";
        
        // Nit seleccionado
        DetallesRecaudo[3] = "";
        
        // Total de la factura
        DetallesRecaudo[4] = "0";
        
        DetallesRecaudo[5] = "";
        
        // Tipo de Movimiento Cheque,Efectivo ó Consignación
        DetallesRecaudo[6] = "";
        
        /* Dispositivo de recaudo */
        DetallesRecaudo[7] = "0";
        
         /* Cliente Seleccionado */
        DetallesRecaudo[8] = "0";
        
        /*Pedido Seleccionado */
        DetallesRecaudo[9] = "0";
	}
	
	/**
	 * Opens a GET that follows redirects and returns the body stream only for HTTP 200, otherwise
	 * null. A non-HTTP URL throws "Not an HTTP connection". Any other failure is rethrown as an
	 * IOException "Error connecting" without the original cause.
	 */
	private InputStream OpenHttpConnection(String urlString) throws IOException 
	{        
		InputStream in = null;        
		int response = -1;                
		URL url = new URL(urlString);         
		URLConnection conn = url.openConnection();                 
		
		if (!(conn instanceof HttpURLConnection))                     
		{
			throw new IOException("Not an HTTP connection");}   
		try
		{
			HttpURLConnection httpConn = (HttpURLConnection) conn;            
			httpConn.setAllowUserInteraction(false);            
			httpConn.setInstanceFollowRedirects(true);            
			httpConn.setRequestMethod("GET");            
			httpConn.connect();            
			response = httpConn.getResponseCode();                    
			if (response == HttpURLConnection.HTTP_OK) 
			{                
				in = httpConn.getInputStream();                            
			}                    
		}                 
		catch (Exception ex)
		{
			throw new IOException("Error connecting");            
		}                 
		return in;      
	}
	
	/**
	 * Worker that performs the whole login-and-upload sequence. It reports every outcome through
	 * handler codes, because views may be touched only from the main thread.
	 */
	private class ProgressThread extends Thread 
	{
		public ProgressThread()
		{
			setName("VENTASADR.A01_MainActivity");
		}
		
		public void run()
		{
			Conexion con = new Conexion();
			String respuesta, URL;
			Cursor cVentas = null;
			// Posts code 0 so the handler opens the spinner before any network call.
			handler.sendEmptyMessage(PROGRESS_DIALOG);
			
			// Consulta los gateways
			int correcto = 0;
			// Asks gateway1 for fresh addresses and tries gateway2 only if gateway1's reply does
			// not start with "OK+1". A good reply from either one replaces and stores all four
			// addresses through guardarGateway.
			URL = "http://"+gateway1+urlGateway;
			Log.d(TAG, "Gateway1:" + URL);
			
			respuesta = con.get(URL).trim();			
			Log.d(TAG, respuesta);
			
			if (respuesta.startsWith("OK+1"))
			{
				Log.d(TAG, "Gateway1 OK");
				correcto = 1;				
				guardarGateway(respuesta);
			}
			
			if (correcto == 0)
			{
				URL = "http://"+gateway2+urlGateway;
				Log.d(TAG, "Gateway2:" + URL);
				
				respuesta = con.get(URL).trim();
				Log.d(TAG, respuesta);
				if (respuesta.startsWith("OK+1"))
				{
					Log.d(TAG, "Gateway2 OK");
					guardarGateway(respuesta);
				}
			}
			
			// Envío de los datos al servidor para verificar si tiene algún pedido enviado o clientes nuevos
			IP = "http://"+ip_server1+urlServicio;
			// The login URL carries the company code, IMEI, version label and password as raw
			// text, with no URL encoding.
			URL = A01_MainActivity.instance.IP + CONSULTAS
					+ "?opcion=6"
					+"&empresa="+edtUsuario.getText()
					+"&IMEI="+IMEI		 
					+"&version="+strVersion
					+"&clave="+edtClave.getText();
			// La clave no se escribe en el log
			Log.d(TAG, "URL1:" + URL.substring(0, URL.indexOf("&clave=")));
			respuesta = con.get(URL);
			Log.d(TAG, "Resp1:" + respuesta);
			
			// A JSON object is the login's answer, so only other replies make the second server try.
			if(!(respuesta.startsWith("OK+1") || respuesta.startsWith("-1") || respuesta.startsWith("{")))
			{
					// Falls back to ip_server2 and also switches IP, so the uploads below go to
					// the second server as well. Only this retry reply is trimmed.
					Log.d(TAG, "Responde IP1 ERROR");
					IP = "http://"+ip_server2+urlServicio;
					URL = A01_MainActivity.instance.IP + CONSULTAS
							+ "?opcion=6"
							+"&empresa="+edtUsuario.getText()
							+"&IMEI="+IMEI	
							+"&version="+strVersion
							+"&clave="+edtClave.getText();
					Log.d(TAG, "URL2:" + URL.substring(0, URL.indexOf("&clave=")));
					respuesta = con.get(URL).trim();
					Log.d(TAG, "resp2:" + respuesta);
			}
			// Fin del otro IP
			
			if (respuesta.length() < 1)
			{
		    	handler.sendEmptyMessage(-2);	    							
			}
			else if (respuesta.equals("-2"))
			{
		    	handler.sendEmptyMessage(-2);	    							
			}			
			else if (respuesta.equals("-1"))
			{
		    	handler.sendEmptyMessage(-1);	    							    		
			}			
			else
			{
				try
				{
					// A body that is not valid JSON posts -2 and ends the thread.
					response = new JSONObject(respuesta);
					
				}
				catch(Exception e)
				{
					Log.e(TAG ,"ERROR DEL JSON ENVIADO POR EL SERVIDOR " + e);
					handler.sendEmptyMessage(-2);
					return;
				}
				
				try 
				{
					// A missing "respuesta" field prints the exception and leaves validacionJSON
					// unchanged. The sync continues either way.
					if(!"ok".equals(response.getString("respuesta")))
					{
					validacionJSON = false;
					}
					else
					{
						validacionJSON = true;
					}
				} catch (JSONException e1)
				{
					e1.printStackTrace();
				}
				
				try
				{
				
				// Assigns the internalStorage field, since onCreate only used a local. It copies
				// the seller settings from the JSON. A missing required key stops the rest of this
				// block, but the thread goes on with whatever was stored. sucursal and
				// dcto_producto fall back to "0" on their own.
				internalStorage  = new InternalStorage(context);
				internalStorage.setInfoCompartido("gestion_ventas", "id_empresa", edtUsuario.getText().toString());
				internalStorage.setInfoCompartido("gestion_ventas", "cedula_vendedor", response.getString("cedula"));
				internalStorage.setInfoCompartido("gestion_ventas", "recaudos", response.getString("recaudos"));
				internalStorage.setInfoCompartido("gestion_ventas", "consecutivo", response.getString("consecutivo"));
				URLAplicacion = response.getString("url");
				
				try
				{
					internalStorage.setInfoCompartido("gestion_ventas", "sucursal", response.getString("sucursal"));
				}
				catch(Exception e)
				{
					internalStorage.setInfoCompartido("gestion_ventas", "sucursal", "0");
				}
				
				try
				{
					internalStorage.setInfoCompartido("gestion_ventas", "dcto_producto", response.getString("dcto_producto"));
				}
				catch(Exception e)
				{
					internalStorage.setInfoCompartido("gestion_ventas", "dcto_producto", "0");
				}
				
				internalStorage.setInfoCompartido("gestion_ventas", "linea", response.getString("manejalinea"));
				internalStorage.setInfoCompartido("gestion_ventas", "impresion", response.getString("impresion"));
				
				internalStorage.setInfoCompartido("gestion_ventas", "bar_code", response.getString("barcode"));
				usarGPS = response.getInt("usargps");
				
				}
				catch(Exception e)
				{
					e.printStackTrace();
					Log.e(TAG, "Error al obtener alguno de los valores esperados " + e);
				}
				
				
				
				VentasDbAdapter dbVentas = new VentasDbAdapter(A01_MainActivity.instance);
				// Each value defaults to "0" if reading it back from shared storage throws.
				String cons = "0", lin = "0", sucs = "0", rec = "0";
				
				//Consigue el consecutivo del pedido en el equipo
				try
				{
					lin = String.valueOf(internalStorage.getInfoCompartido("gestion_ventas", "linea"));
				}
				catch(Exception e)
				{}

				try
				{
					cons = String.valueOf(internalStorage.getInfoCompartido("gestion_ventas", "consecutivo"));
				}
				catch(Exception e)
				{}
				
				try
				{
					sucs = String.valueOf(internalStorage.getInfoCompartido("gestion_ventas", "sucursal"));
				}
				catch(Exception e)
				{}
				
				try
				{
					rec  = String.valueOf(internalStorage.getInfoCompartido("gestion_ventas", "recaudos"));
				}
				catch(Exception e)
				{}
					
				// Empties the global table and then inserts one row with _id 1, so after a login
				// it holds this session's settings and the server base in "ip".
				dbVentas.open();
				dbVentas.limpiarTabla("global");
				dbVentas.close();
				dbVentas = new VentasDbAdapter(A01_MainActivity.instance);
				
				ContentValues initialValues = new ContentValues();
				initialValues.put("_id", 1);
				initialValues.put("cedulaVendedor", internalStorage.getInfoCompartido("gestion_ventas", "cedula_vendedor"));
				initialValues.put("idEmpresa", internalStorage.getInfoCompartido("gestion_ventas", "id_empresa"));
				initialValues.put("gateway1", gateway1);
				initialValues.put("gateway2", gateway2);
				initialValues.put("ip_server1", ip_server1);
				initialValues.put("ip_server2", ip_server2);

				initialValues.put("recaudos", rec);
				initialValues.put("consecutivo", cons);
				initialValues.put("sucursal", sucs);
				initialValues.put("linea", lin);
				initialValues.put("dcto_producto", internalStorage.getInfoCompartido("gestion_ventas", "dcto_producto"));
				initialValues.put("impresion", internalStorage.getInfoCompartido("gestion_ventas", "impresion"));
				initialValues.put("barcode", internalStorage.getInfoCompartido("gestion_ventas", "bar_code"));
				initialValues.put("usar_gps",usarGPS);
				// GPS precision and update distance are stored as fixed "0" values.
				initialValues.put("precision_gps", "0");  //precision
				initialValues.put("distancia_actualizacion_gps", "0");//distancia actualizacion
		    	
				initialValues.put("ip",IP);
		    	
				dbVentas.open();
				dbVentas.ingresarDato("global", initialValues);
				dbVentas.close();
				
				// Each query below runs with the adapter opened and closed around it, and each
				// stage walks its own cursor.
				VentasDbAdapter dbVentas2 = new VentasDbAdapter(instance);
				
				 // Envío de prospectos
				try 
				{	
					 dbVentas2.open();
					 // Prospects are the clients flagged prospecto = 1 for this company. The
					 // company id is concatenated into the SQL unquoted.
					 cVentas = dbVentas2.ejecutarQuerySelect("SELECT * FROM clientes WHERE prospecto = 1 AND empresa="+internalStorage.getInfoCompartido("gestion_ventas", "id_empresa"));
					 dbVentas2.close();
					 Log.d(TAG,"Prospectos:"+cVentas.getCount());
					 if (cVentas.moveToFirst())
					 {
							do
							{
								if (!enviarOK)
								{
									break;
								}
								String sucursal = A01_MainActivity.instance.ValidarCaracteres(cVentas.getString(cVentas
										.getColumnIndexOrThrow("sucursal")));
								sucursal = sucursal.replace(' ', '_');
								
								// Sends each prospect as an opcion=7 GET. Free-text fields pass
								// through ValidarCaracteres, which replaces characters such as & =
								// ? and spaces with underscores. Phone and NIT are percent-encoded
								// with Uri.encode.
								String url = A01_MainActivity.instance.IP
										+ DESCARGAS + "?opcion=7" 
										+ "&empresa=" + internalStorage.getInfoCompartido("gestion_ventas", "id_empresa") 
									    + "&vendedor=" + internalStorage.getInfoCompartido("gestion_ventas", "cedula_vendedor")
								        + "&diaruta=" + cVentas.getString(cVentas.getColumnIndexOrThrow("dia"))
								        + "&nombre=" + A01_MainActivity.instance.ValidarCaracteres(cVentas.getString(cVentas.getColumnIndexOrThrow("razonsocial")))
								        + "&direccion=" + A01_MainActivity.instance.ValidarCaracteres(cVentas.getString(cVentas.getColumnIndexOrThrow("direccion")))
								        + "&telefono=" + Uri.encode(cVentas.getString(cVentas.getColumnIndexOrThrow("telefono")))
								        + "&contacto=" + A01_MainActivity.instance.ValidarCaracteres(cVentas.getString(cVentas.getColumnIndexOrThrow("contacto")))
								        + "&nit=" + Uri.encode(cVentas.getString(cVentas.getColumnIndexOrThrow("nit")))
								        + "&email=" + A01_MainActivity.instance.ValidarCaracteres(cVentas.getString(cVentas.getColumnIndexOrThrow("email")))
						                + "&sucursal=" + sucursal 
								        ;
									Log.d(TAG, url);
									respuesta = con.get(url);
									Log.d(TAG,respuesta);
									
									// The literal "1" marks the client as no longer a prospect.
									// Any other reply stops the sync, clears enviarOK and posts
									// code 1.
									if(respuesta.trim().equals("1"))
									{
									    dbVentas2.open();
									    dbVentas2.updateProspecto(cVentas.getInt(cVentas.getColumnIndexOrThrow("_id")), false);
									    dbVentas2.close();
									}
									else
									{
										enviarOK = false;
										handler.sendEmptyMessage(1);
										break;
									}
								
									// The cursor advances inside the loop body, and the loop ends
									// either when there are no more rows or when enviarOK turns
									// false.
									if(enviarOK)
									{
										if (!cVentas.moveToNext())
										{
											// No hay más prospectos
											break;
										}
									}
									else
									{
										// Se canceló el envío
										break;
									}
							}while(enviarOK);
							}	 		
							
				}
				finally
				{
					 // The prospect cursor is closed even when a send throws, before the
					 // collection stage reuses cVentas.
					 cVentas.close();
				}

				// AQUI SE ENVIAN LOS RECAUDOS
			try 
			{
				dbVentas2.open();
				// Selects every stored collection for this company.
				cVentas = dbVentas2.ejecutarQuerySelect("SELECT * FROM recaudo WHERE idempresa = "+internalStorage.getInfoCompartido("gestion_ventas", "id_empresa"));
				dbVentas2.close();
				Log.d(TAG,"Recaudos:"+cVentas.getCount());
				if (cVentas.moveToFirst())
				{
					do
					{
						
						if (!enviarOK)
						{
							break;
						}
						else
						{
							String sucursal = cVentas.getString(cVentas
									.getColumnIndexOrThrow("sucursal"));
							sucursal = sucursal.replace(' ', '_');
							
							// Sends each collection as an opcion=20 GET with the column values as
							// raw text. Only sucursal has its spaces changed to underscores.
							String url = A01_MainActivity.instance.IP
									+ DESCARGAS + "?opcion=20" 
									+ "&empresa=" + cVentas.getString(cVentas.getColumnIndexOrThrow("idempresa"))
									+ "&cedula=" + String.valueOf(cVentas.getString(cVentas
											.getColumnIndexOrThrow("cedula")))
									+ "&nit=" + String.valueOf(cVentas.getString(cVentas
											.getColumnIndexOrThrow("nit")))
									+ "&sucursal=" + sucursal
									+ "&fecha=" + String.valueOf(cVentas.getString(cVentas
											.getColumnIndexOrThrow("fecha")))
									+ "&consecutivo=" + String.valueOf(cVentas.getString(cVentas
											.getColumnIndexOrThrow("consecutivo")))
									+ "&trecaudo=" + String.valueOf(cVentas.getString(cVentas
											.getColumnIndexOrThrow("trecaudo")))
									+ "&vefectivo=" + String.valueOf(cVentas.getString(cVentas
											.getColumnIndexOrThrow("vefectivo")))
									+ "&vcheque=" + String.valueOf(cVentas.getString(cVentas
											.getColumnIndexOrThrow("vcheque")))
									+ "&ncheque=" + String.valueOf(cVentas.getString(cVentas
											.getColumnIndexOrThrow("ncheque")))
									+ "&bcheque=" + String.valueOf(cVentas.getString(cVentas
											.getColumnIndexOrThrow("bcheque")))
									+ "&vconsignacion=" + String.valueOf(cVentas.getString(cVentas
											.getColumnIndexOrThrow("vconsignacion")))
									+ "&nconsignacion=" + String.valueOf(cVentas.getString(cVentas
											.getColumnIndexOrThrow("nconsignacion")))
									+ "&bconsignacion=" + String.valueOf(cVentas.getString(cVentas
											.getColumnIndexOrThrow("bconsignacion")))
									+ "&bonosbig=" + String.valueOf(cVentas.getString(cVentas
											.getColumnIndexOrThrow("bonosbig")))
									+ "&bonossodexo=" + String.valueOf(cVentas.getString(cVentas
											.getColumnIndexOrThrow("bonossodexo")))
									+ "&facturas=" + String.valueOf(cVentas.getString(cVentas
											.getColumnIndexOrThrow("facturas")))
									;
							
								respuesta = con.get(url).trim();
								// The reply "1" deletes the local row, so it is not sent again on
								// the next login. Any other reply stops the sync and posts code 5.
								if(respuesta.equals("1"))
								{
									dbVentas2.open();
									dbVentas2.ejecutarQuerySelect("DELETE FROM recaudo WHERE _id ="+String.valueOf(cVentas
											.getString(cVentas.getColumnIndexOrThrow("_id"))));
									dbVentas2.close();
								}
								else
								{
									enviarOK = false;
									handler.sendEmptyMessage(5);
									break;
								}
							
							if (!cVentas.moveToNext())
							{
								// Se envió todo
								break;
							}
						}					
					}while (enviarOK);
				}				
			}
			finally
			{
				cVentas.close();				
			}
			try 
			{
				 
				Cursor cursorDetalles = null;
				 
				 dbVentas2.open();
				 // Orders are pedidos rows that have at least one detail line and an enviado value
				 // of -1 or 0.
				 cVentas = dbVentas2.ejecutarQuerySelect("SELECT * FROM pedidos WHERE " +
						 "_id in (SELECT idpedido FROM detalles) AND (enviado = -1 OR enviado = 0)" +	
						 " AND empresa = "+internalStorage.getInfoCompartido("gestion_ventas", "id_empresa"));
				 dbVentas2.close();
				 Log.d(TAG,"Pedidos:"+cVentas.getCount());
				 if (cVentas.moveToFirst())
				 {
						do
						{
							if (!enviarOK)
							{
								break;
							}
							// Per-order accumulators, rebuilt from that order's detail lines on
							// each pass.
							String productos = "";
							double subtotal = 0;
							double total = 0;							
							String url="";
							Log.d(TAG,"Pedidos   *1");	
							try
							{
								dbVentas2.open();	
								Log.d(TAG,"Pedidos   *2");	
								cursorDetalles = dbVentas2.fetchAllPedidoDetalle(cVentas.getLong(cVentas
										.getColumnIndexOrThrow("_id")));
								Log.d(TAG,"Pedidos   *3");	
								dbVentas2.close();
								Log.d(TAG,"Pedidos   *4");	
								if (cursorDetalles.moveToFirst())
								{
									Log.d(TAG,"Pedidos   *5");	
									do
									{
										// Each detail line becomes
										// "idpedido;producto;cantidad;cambios;precio;iva;novedad:",
										// and the lines are joined into the productos parameter.
										productos += cursorDetalles.getString(cursorDetalles
												.getColumnIndexOrThrow("idpedido")) + ";" 
										+ cursorDetalles.getString(cursorDetalles
												.getColumnIndexOrThrow("producto")) + ";" 
										+ cursorDetalles.getString(cursorDetalles
												.getColumnIndexOrThrow("cantidad")) + ";"
												+ cursorDetalles.getString(cursorDetalles
														.getColumnIndexOrThrow("cambios")) + ";"
												+ cursorDetalles.getString(cursorDetalles
														.getColumnIndexOrThrow("precio")) + ";"
														+ cursorDetalles.getString(cursorDetalles
																.getColumnIndexOrThrow("iva"))+ ";"
                                                        + cursorDetalles.getString(cursorDetalles
                                                                .getColumnIndexOrThrow("novedad"))+
                                                                ":";
										
										
										// subtotal sums cantidad times precio, and total also
										// applies the iva percentage. For example, cantidad 3,
										// precio 1000 and iva 19 add 3000 to subtotal and 3000 *
										// 1.19 = 3570 to total.
										subtotal += cursorDetalles.getInt(cursorDetalles
												.getColumnIndexOrThrow("cantidad")) 
												* cursorDetalles
												.getDouble(cursorDetalles.getColumnIndexOrThrow("precio"));
										total += cursorDetalles.getInt(cursorDetalles
												.getColumnIndexOrThrow("cantidad")) 
										* cursorDetalles.getDouble(cursorDetalles.getColumnIndexOrThrow("precio"))
										* (1 + (cursorDetalles.getDouble(cursorDetalles.getColumnIndexOrThrow("iva")) / 100));
										Log.d(TAG,productos);	
									}while(cursorDetalles.moveToNext());
								}	
								String fecha = cVentas.getString(cVentas.getColumnIndex("fecha"));
								// Spaces in the date, GPS date and branch are replaced with
								// underscores because these values go into the URL unencoded.
								fecha = fecha.replace(' ', '_');
								String fechaGPS = cVentas.getString(cVentas.getColumnIndexOrThrow("fechagps"));
								fechaGPS = fechaGPS.replace(' ', '_');
								String sucursal = cVentas.getString(cVentas.getColumnIndexOrThrow("sucursal"));
								sucursal = sucursal.replace(' ', '_');

								// The selected orders have enviado -1 or 0: "0" is sent as an
								// empty idPedido, and "-1" is sent as-is.
								String idPedido = cVentas.getString(cVentas.getColumnIndexOrThrow("enviado"));
								Log.i(TAG, "idPedido obtenido "+idPedido);
								if(idPedido.equals("0"))
								{
								  idPedido = "";	
								}

								// Sends the order as an opcion=1111 GET with its lines, totals and
								// GPS position.
								url = A01_MainActivity.instance.IP
										+ DESCARGAS + "?opcion=1111" 
										+ "&empresa=" + cVentas.getString(cVentas.getColumnIndex("empresa")) 
									    + "&cedula=" + cVentas.getString(cVentas.getColumnIndex("vendedor"))
									    + "&dia=" + cVentas.getString(cVentas.getColumnIndexOrThrow("diaruta"))
									    + "&productos=" + productos
										+ "&novedad=" + cVentas.getString(cVentas.getColumnIndex("novedad")) 
										+ "&nit=" + cVentas.getString(cVentas.getColumnIndex("cliente")) 
										+ "&sucursal=" + sucursal
										+ "&subtotal=" + subtotal
										+ "&total=" + total
										+ "&fecha=" + fecha
										+ "&latitud=" + cVentas.getString(cVentas.getColumnIndexOrThrow("latitud"))
										+ "&longitud=" + cVentas.getString(cVentas.getColumnIndexOrThrow("longitud"))
										+ "&fecha_gps=" + fechaGPS
										+ "&idPedido=" + idPedido
										;
								
	
								Log.d(TAG, url);
								respuesta = con.get(url);
								Log.d(TAG,"respuesta:"+respuesta);
								
								// The first two characters of the response determine the result
								respuesta = respuesta.replaceAll(" ", "");
								String respuesta1 = "";
								if (respuesta.length()>=2)
								{
									respuesta1 = respuesta.substring(0, 2);
								}							
								
								Log.i(TAG,"respuesta1 envío pedidos "+respuesta1);
								
								// "+1" marks the order as sent and stores the reply text from
								// index 3 onward, skipping the code and the character after it.
								// Any other code stops the sync and posts 3.
								if(respuesta1.equals("+1"))
								{
									// A failure while storing the enviado value is ignored, and
									// the loop moves on to the next order.
									try 
									{
										dbVentas2.open();
										dbVentas2.updateEnviado(cVentas.getLong(cVentas.getColumnIndexOrThrow("_id")),
												 respuesta.substring(3,respuesta.length()));
										dbVentas2.close();
									} 
									catch (Exception e)
									{
										
									}									
								}
								else
								{
									Log.i(TAG,"respuesta1 envío pedidos "+respuesta1);
									enviarOK = false;
									handler.sendEmptyMessage(3);
									break;
								}
								// No debe consultar mas si hubo error
								if(enviarOK)
								{
									if (!cVentas.moveToNext())
									{
										break;
									}
								}		
								
							}
							finally
							{
								// The detail cursor is closed for each order, including when the
								// loop breaks.
								cursorDetalles.close();
							}
						}while(enviarOK);
				 }
			}				
			finally
			{
				 cVentas.close();
			}	
			
			try 
			{
				 
				 dbVentas2.open();
				 // Visits are pedidos rows without detail lines, with the same enviado and company
				 // filter as orders.
				 cVentas = dbVentas2.ejecutarQuerySelect("SELECT * FROM pedidos WHERE " +
						 "_id not in (SELECT idpedido FROM detalles) AND (enviado = -1 OR enviado = 0) AND empresa = "+
						 		internalStorage.getInfoCompartido("gestion_ventas", "id_empresa"));
				 dbVentas2.close();
				 Log.d(TAG,"Visitas:"+cVentas.getCount());
				 if (cVentas.moveToFirst())
				 {
					 	Log.d(TAG,"Visitas *1");
						
						do 
							{
								 if (!enviarOK)
									{
										break;
									}

								String fecha = cVentas.getString(cVentas.getColumnIndexOrThrow("fecha"));
								fecha = fecha.replace(' ', '_');
								String fechaGPS = cVentas.getString(cVentas.getColumnIndexOrThrow("fechagps"));
								fechaGPS = fechaGPS.replace(' ', '_');
								String sucursal = cVentas.getString(cVentas.getColumnIndexOrThrow("sucursal"));
								sucursal = sucursal.replace(' ', '_');
								
								// Sends each visit as an opcion=10 GET. Company and seller come
								// from shared storage rather than from the row.
								String url = A01_MainActivity.instance.IP+ DESCARGAS + "?opcion=10";
								url += "&empresa=" + internalStorage.getInfoCompartido("gestion_ventas", "id_empresa");
							    url += "&cedula=" + internalStorage.getInfoCompartido("gestion_ventas", "cedula_vendedor");
							    url += "&dia=" + cVentas.getString(cVentas.getColumnIndexOrThrow("diaruta"));
								url += "&novedad=" + cVentas.getString(cVentas.getColumnIndexOrThrow("novedad")); 
								url += "&nit=" + cVentas.getString(cVentas.getColumnIndexOrThrow("cliente"));
								url += "&sucursal=" + sucursal;								
								url += "&fecha=" + fecha;
								url += "&latitud=" + cVentas.getString(cVentas.getColumnIndexOrThrow("latitud"));
								url += "&longitud=" + cVentas.getString(cVentas.getColumnIndexOrThrow("longitud"));
								url += "&fecha_gps=" + fechaGPS;
								
								Log.d(TAG, url);
								respuesta = con.get(url);
								Log.d(TAG,respuesta);
									
								// The first two characters of the response determine the result
								respuesta = respuesta.replaceAll(" ", "");
								String respuesta1 = "";
								if (respuesta.length()>=2)
								{
									respuesta1 = respuesta.substring(0, 2);
								}								
								
						
								// The same two-character "+1" test as for orders. On failure,
								// enviarOK is cleared and code 2 is posted.
								if(respuesta1.equals("+1"))
								{
									dbVentas2.open();
									dbVentas2.updateEnviado(cVentas.getLong(cVentas.getColumnIndexOrThrow("_id")),
											 respuesta.substring(3,respuesta.length()));
									dbVentas2.close();
								}
								else
								{
									enviarOK = false;
									handler.sendEmptyMessage(2);
									break;
								}
								// No debe consultar mas si hubo error
								if(enviarOK)
								{
									if (!cVentas.moveToNext())
									{
										break;
									}
								}							
							}while(enviarOK);
				 }
			}
			finally
			{
				 cVentas.close();
			}
			// Si el envío de los datos fue exitoso entonces puede proseguir a mostrar las rutas.
			if(enviarOK)
			{
				handler.sendEmptyMessage(4);
			}
			}
			
		}
	}
		
	/**
	 * Seeds the gateway table with the default addresses when it is empty; otherwise it loads the
	 * stored addresses into the fields. It runs from onCreate on the main thread and again from
	 * NuevaVersionThread.
	 */
	private void leerGateway()
	{
		Cursor c = null;
		VentasDbAdapter dbAdapter = new VentasDbAdapter(instance);
		dbAdapter.open();
		int longitud = dbAdapter.getCountGateway();
		dbAdapter.close();
		if (longitud == 0)
		{
			ContentValues initialValues = new ContentValues();
			initialValues.put("gateway1", gateway1);
			initialValues.put("gateway2", gateway2);
			initialValues.put("ipserver1", ip_server1);
			initialValues.put("ipserver2", ip_server2);			
			dbAdapter.open();
			dbAdapter.ingresarDato("gateway", initialValues);
			dbAdapter.close();
		}
		else
		{
			try
			{
				dbAdapter.open();
				c = dbAdapter.ejecutarQuerySelect("SELECT * FROM gateway");
				dbAdapter.close();
				
				gateway1 = c.getString(c.getColumnIndexOrThrow("gateway1"));
				gateway2 = c.getString(c.getColumnIndexOrThrow("gateway2"));
				ip_server1 = c.getString(c.getColumnIndexOrThrow("ipserver1"));
				ip_server2 = c.getString(c.getColumnIndexOrThrow("ipserver2"));
			}
			finally
			{
				c.close();				
			}
		}
	}
	
	/**
	 * Expects at least five ";"-separated parts, with the status in part 0. For example,
	 * "OK+1;A;B;C;D" gives gateway1 A, gateway2 B, ip_server1 C and ip_server2 D. Fewer parts
	 * throw ArrayIndexOutOfBoundsException on the calling worker thread. The values are inserted
	 * as a new row in the gateway table.
	 */
	private void guardarGateway(String respuesta)
	{
		String[] parametros = respuesta.split(";");
		gateway1 = parametros[1];
		gateway2 = parametros[2];
		ip_server1 = parametros[3];
		ip_server2 = parametros[4];

		ContentValues initialValues = new ContentValues();
		initialValues.put("gateway1", gateway1);
		initialValues.put("gateway2", gateway2);
		initialValues.put("ipserver1", ip_server1);
		initialValues.put("ipserver2", ip_server2);
		
		VentasDbAdapter dbAdapter = new VentasDbAdapter(instance);
		dbAdapter.open();
		dbAdapter.ingresarDato("gateway", initialValues);
		dbAdapter.close();		
	}
	
	/**
	 * Always adds Configurar and Acerca de. The Conexión item is added only on API level 7 or
	 * later, and only when the lowercased device brand does not contain the one excluded
	 * manufacturer name.
	 */
	public boolean onCreateOptionsMenu(Menu menu) 
	{
	        super.onCreateOptionsMenu(menu);
	        menu.add(0, CONFIGURAR, 0, "Configurar").setIcon(R.drawable.tool);
	        menu.add(0, ACERCADE, 0, "Acerca de").setIcon(R.drawable.about);
	        
	        // Verifica si debe mostrar o no el menu de conexión
	        
	        String manufacurer = Build.BRAND.toString();
	        manufacurer=manufacurer.toLowerCase();
	        Log.d(TAG, manufacurer);
	        
	        if ((android.os.Build.VERSION.SDK_INT >= 7)) 
			{
	        	if(!(manufacurer.indexOf("motorola")!=-1))
	        	{
	        		menu.add(0, CONEXION, 0, "Conexión").setIcon(R.drawable.earth);
	        	}
			}
	
	        return true;
	}
	
	/**
	 * Routes menu choices to managed dialogs. Configurar first asks for the access code through
	 * configurar.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) 
	{
		switch (item.getItemId())
		{
		    case CONFIGURAR:
		    	configurar();		    	
		        break;
		        
		    case CONEXION:		    	
		    	showDialog(DIALOGO_CONEXION);
		    	break;
		        
		    case ACERCADE:
		    	showDialog(DIALOGO_ACERCA);
		    	break;
		}
		return super.onMenuItemSelected(featureId, item);
	}
	
	/**
	 * Opens the access-code prompt; only a correct code leads to the configuration activity.
	 */
	private void configurar()
	{		
		showDialog(DIALOGO_DATOS);		
	}
	
	/**
	 * Clears both login fields.
	 */
	void limpiarDatos()
	{
		edtUsuario.setText("");
		edtClave.setText("");
	}
	
	/**
	 * Because the two request codes are both 1, RESULT_OK from either the Bluetooth-enable prompt
	 * or the device list re-enables the login button.
	 */
	@Override 		
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		switch (requestCode)
		{
			
			case REQUEST_ENABLE_BT:
				if (resultCode == Activity.RESULT_OK) 
				{
					btnConfirmar.setEnabled(true);	
				}
				break;				
			}
	}		
	
	@Override
	public void onStart() 
	{
		super.onStart();
	}
		
	/**
	 * Maps '#' to 'N' and maps spaces and the listed punctuation and symbols to '_', so free text
	 * cannot add separators such as & = ? to a query string. For example, "Calle #5 & 6" becomes
	 * "Calle_N5___6". A null cadena throws NullPointerException.
	 */
	public String ValidarCaracteres(String cadena)
	{
		
			String cadena_valida=cadena;
			
			cadena_valida=cadena_valida.replace('#','N');
			cadena_valida=cadena_valida.replace('!','_');
			cadena_valida=cadena_valida.replace('°','_');
			cadena_valida=cadena_valida.replace('%','_');
			cadena_valida=cadena_valida.replace('$','_');
			cadena_valida=cadena_valida.replace('&','_');
			cadena_valida=cadena_valida.replace('=','_');
			cadena_valida=cadena_valida.replace('?','_');
			cadena_valida=cadena_valida.replace('¿','_');
			cadena_valida=cadena_valida.replace('|','_');
			cadena_valida=cadena_valida.replace('^','_');
			cadena_valida=cadena_valida.replace('`','_');
			cadena_valida=cadena_valida.replace('´','_');
			cadena_valida=cadena_valida.replace('\"','_');
			cadena_valida=cadena_valida.replace('\'','_');
			cadena_valida=cadena_valida.replace('~','_');
			cadena_valida=cadena_valida.replace('¡','_');
			cadena_valida=cadena_valida.replace(' ','_');
			cadena_valida=cadena_valida.replace('>','_');
			cadena_valida=cadena_valida.replace('<','_');
			cadena_valida=cadena_valida.replace('£','_');
			cadena_valida=cadena_valida.replace('¥','_');
			cadena_valida=cadena_valida.replace('©','_');
			cadena_valida=cadena_valida.replace('³','_');
			cadena_valida=cadena_valida.replace('º','_');
			cadena_valida=cadena_valida.replace(' ','_');
			cadena_valida=cadena_valida.replace('·','_');
			cadena_valida=cadena_valida.replace('(','_');
			cadena_valida=cadena_valida.replace(')','_');
			cadena_valida=cadena_valida.replace('/','_');
			cadena_valida=cadena_valida.replace('‡','_');
			cadena_valida=cadena_valida.replace('¬','_');
			cadena_valida=cadena_valida.replace('¬','_');
			cadena_valida=cadena_valida.replace(']','_');
			cadena_valida=cadena_valida.replace('[','_');
			cadena_valida=cadena_valida.replace('}','_');
			cadena_valida=cadena_valida.replace('{','_');
			cadena_valida=cadena_valida.replace('§','_');
			cadena_valida=cadena_valida.replace('*','_');
			cadena_valida=cadena_valida.replace('+','_');
			cadena_valida=cadena_valida.replace('¡','_');
			cadena_valida=cadena_valida.replace('§','_');
			cadena_valida=cadena_valida.replace('·','_');
			cadena_valida=cadena_valida.replace('º','_');
			cadena_valida=cadena_valida.replace('ª','_');
			cadena_valida=cadena_valida.replace('!','_');
			cadena_valida=cadena_valida.replace('¡','_');
			
			return cadena_valida;
	}
	
	/**
	 * Same character set as ValidarCaracteres, but mapped to spaces, with '_' itself turned into a
	 * space last. For example, "Calle_N5___6" becomes "Calle N5   6". The '#' to 'N' step runs
	 * first, so '#' ends up as 'N' and not as a space.
	 */
	public String ValidarCaracteres2(String cadena)
	{
		
			String cadena_valida=cadena;
						
			cadena_valida=cadena_valida.replace('#','N');
			cadena_valida=cadena_valida.replace('!',' ');
			cadena_valida=cadena_valida.replace('°',' ');
			cadena_valida=cadena_valida.replace('%',' ');
			cadena_valida=cadena_valida.replace('$',' ');
			cadena_valida=cadena_valida.replace('&',' ');
			cadena_valida=cadena_valida.replace('=',' ');
			cadena_valida=cadena_valida.replace('?',' ');
			cadena_valida=cadena_valida.replace('¿',' ');
			cadena_valida=cadena_valida.replace('|',' ');
			cadena_valida=cadena_valida.replace('^',' ');
			cadena_valida=cadena_valida.replace('`',' ');
			cadena_valida=cadena_valida.replace('´',' ');
			cadena_valida=cadena_valida.replace('\"',' ');
			cadena_valida=cadena_valida.replace('\'',' ');
			cadena_valida=cadena_valida.replace('~',' ');
			cadena_valida=cadena_valida.replace('¡',' ');
			cadena_valida=cadena_valida.replace(' ',' ');
			cadena_valida=cadena_valida.replace('>',' ');
			cadena_valida=cadena_valida.replace('<',' ');
			cadena_valida=cadena_valida.replace('£',' ');
			cadena_valida=cadena_valida.replace('¥',' ');
			cadena_valida=cadena_valida.replace('©',' ');
			cadena_valida=cadena_valida.replace('³',' ');
			cadena_valida=cadena_valida.replace('º',' ');
			cadena_valida=cadena_valida.replace(' ',' ');
			cadena_valida=cadena_valida.replace('·',' ');
			cadena_valida=cadena_valida.replace('(',' ');
			cadena_valida=cadena_valida.replace(')',' ');
			cadena_valida=cadena_valida.replace('/',' ');
			cadena_valida=cadena_valida.replace('‡',' ');
			cadena_valida=cadena_valida.replace('¬',' ');
			cadena_valida=cadena_valida.replace('¬',' ');
			cadena_valida=cadena_valida.replace(']',' ');
			cadena_valida=cadena_valida.replace('[',' ');
			cadena_valida=cadena_valida.replace('}',' ');
			cadena_valida=cadena_valida.replace('{',' ');
			cadena_valida=cadena_valida.replace('§',' ');
			cadena_valida=cadena_valida.replace('*',' ');
			cadena_valida=cadena_valida.replace('+',' ');
			cadena_valida=cadena_valida.replace('¡',' ');
			cadena_valida=cadena_valida.replace('§',' ');
			cadena_valida=cadena_valida.replace('·',' ');
			cadena_valida=cadena_valida.replace('º',' ');
			cadena_valida=cadena_valida.replace('ª',' ');
			cadena_valida=cadena_valida.replace('!',' ');
			cadena_valida=cadena_valida.replace('¡',' ');
			cadena_valida=cadena_valida.replace('_',' ');
			
			return cadena_valida;
	}
	
	/**
	 * With no adapter it shows a toast. With Bluetooth on, it shows a toast only while a discovery
	 * scan is running. With Bluetooth off, it asks the user to turn it on, and the answer comes
	 * back in onActivityResult under REQUEST_ENABLE_BT.
	 */
	public void CheckBlueToothState()
	{
		if (bluetoothAdapter == null)
		{
			Toast.makeText(instance, "El dispositivo no soporta Bluetooth", Toast.LENGTH_LONG).show();
		}
		else 
		{		
			if (bluetoothAdapter.isEnabled())
			{
				if (bluetoothAdapter.isDiscovering()) 
				{
					Toast.makeText(instance, "Actualmente se esta buscando dispositivos Bluetooth", Toast.LENGTH_LONG).show();
				}
			}
			else 
			{
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent,REQUEST_ENABLE_BT);
			}
		}
	}
	
	/**
	 * Mirrors leerGateway for the printer settings. It inserts macImpresora and pinImpresora the
	 * first time, and otherwise loads macimp and pin from the stored row into those fields.
	 */
	private void leerConfiguracion()
	{
		Cursor c = null;
		VentasDbAdapter dbAdapter = new VentasDbAdapter(instance);
		dbAdapter.open();
		int longitud = dbAdapter.getCountConfiguracion();
		dbAdapter.close();
		if (longitud == 0)
		{
			ContentValues initialValues = new ContentValues();
			initialValues.put("macimp", macImpresora);
			initialValues.put("pin", pinImpresora);
			dbAdapter.open();
			dbAdapter.ingresarDato("configuracion", initialValues);
			dbAdapter.close();
		}
		else
		{
			try
			{
				dbAdapter.open();
				c = dbAdapter.ejecutarQuerySelect("SELECT macimp, pin FROM configuracion");
				dbAdapter.close();
				
				macImpresora = c.getString(c.getColumnIndexOrThrow("macimp"));
				pinImpresora = c.getString(c.getColumnIndexOrThrow("pin"));
			}
			finally
			{
				c.close();				
			}
		}
	}	
}
