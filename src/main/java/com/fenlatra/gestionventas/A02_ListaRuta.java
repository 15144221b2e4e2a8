/*
 * Downloads the salesperson's route days from the server and lets the user pick one before the
 * main menu opens. onCreate reads the server address, seller id and company id from row 1 of the
 * local "global" table and starts DescargaRutaThread. That thread fetches the reply and splits it
 * into day codes (dias) and display names (dias_nombres). It then reports to the handler with 0,
 * -1 or -2: 0 shows the single-choice route dialog, and the others show the error dialog.
 * Confirming a day stores its code under "dia_ruta", sets "descargar_info" to "0" so A03_VistaMenu
 * downloads fresh data, and opens that menu.
 */
package com.fenlatra.gestionventas;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;

import com.fenlatra.gestionventas.datos.VentasDbAdapter;
import com.fenlatra.gestionventas.util.Conexion;
import com.fenlatra.gestionventas.util.InternalStorage;

public class A02_ListaRuta extends Activity{
	/**
	 * Starts as "-1". The thread overwrites it with the server reply and then consumes it while
	 * counting entries.
	 */
	private String response="-1";

	private final static int DIALOGO_RUTERO = 0;
	private final static int DIALOGO_ERROR = 1;
	private String ip;
	private String cedula;
	private String idEmpresa;
	private String sucursal;
	private String consultas;
	private String tituloError;
	private String textoError;
	private AlertDialog dialogRuta;
	private AlertDialog dialogErrores;
	protected Context context;
	private VentasDbAdapter vdb;
	/**
	 * The thread sets this true once a reply parses into days. Message 0, which shows the route
	 * list, is sent only while it is still true.
	 */
	private boolean Ruta = false;
	/**
	 * Static reference used as the Context for Intents built inside dialog listeners. onResume and
	 * onRestart reassign it.
	 */
	public static A02_ListaRuta instance;
	/**
	 * Parallel to dias_nombres: the same index holds a day code here and its display label there.
	 */
	private String [] dias;
	private String []dias_nombres;
	/**
	 * Index into dias of the chosen entry. It starts at 0 to match the item the list pre-checks.
	 */
	private int intDiaSeleccionado = 0;
	public InternalStorage internalStorage;
	private final String TAG = "A02_ListaRuta";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.p02_ruta_alert);
		context = this;
		internalStorage = new InternalStorage(context);
		vdb = new VentasDbAdapter(this);
		// The adapter is opened only to read three settings and is closed right after.
		vdb.open();
		ip = vdb.getStringFieldTable("global","ip", 1);
		consultas = "consultasandroid2.php";
		cedula = vdb.getStringFieldTable("global", "cedulaVendedor", 1);
		idEmpresa = vdb.getStringFieldTable("global", "idEmpresa", 1);
		vdb.close();

		instance = this;


		// The network request runs on this separate thread, and results come back through the
		// handler.
		DescargaRutaThread descargaRutaThread = new DescargaRutaThread();
		descargaRutaThread.start();

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id){
		case DIALOGO_RUTERO:
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

			alertDialog.setCancelable(false);
			alertDialog.setTitle("Días de ruta");
			// Item 0 is pre-checked, so pressing OK without tapping saves dias[0].
			alertDialog.setSingleChoiceItems(dias_nombres,0,
			new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int whichButton) {
		    		Log.d(TAG,Integer.toString(whichButton));
		    		intDiaSeleccionado = whichButton; 
		    		
		    	}
				});
			alertDialog.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int whichButton) {
		    		// removeDialog discards the cached dialog, so a later showDialog for this id
		    		// builds it again from the current arrays.
		    		dismissDialog(DIALOGO_RUTERO);
					removeDialog(DIALOGO_RUTERO);
					Log.d(TAG,Integer.toString(intDiaSeleccionado));
					internalStorage.setInfoCompartido("gestion_ventas", "dia_ruta", dias[intDiaSeleccionado]);
					internalStorage.setInfoCompartido("gestion_ventas", "descargar_info", "0");
					// Finishing first takes this screen off the back stack, so leaving the menu
					// does not return here.
					finish();

					Intent i = new Intent(A02_ListaRuta.instance, A03_VistaMenu.class);
					startActivity(i);
		    	}
			});
			alertDialog.setOnKeyListener(new OnKeyListener(){
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// PAGE_UP on key down does the same as the OK button: it saves the chosen day
					// and opens the menu.
					if(keyCode==KeyEvent.KEYCODE_PAGE_UP && event.getAction() == KeyEvent.ACTION_DOWN) {
						dismissDialog(DIALOGO_RUTERO);
						removeDialog(DIALOGO_RUTERO);


						internalStorage.setInfoCompartido("gestion_ventas", "dia_ruta", dias[intDiaSeleccionado]);
						internalStorage.setInfoCompartido("gestion_ventas", "descargar_info", "0");
						finish();
						Intent i = new Intent(A02_ListaRuta.instance, A03_VistaMenu.class);
						startActivity(i);
					}else if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
						finish();
					}
					// Returning false leaves the key event to the dialog's normal handling even
					// after it was acted on.
					return false;
				}});

			alertDialog.setNegativeButton("Cancelar",
					new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int whichButton) {

		    		finish();
		    	}
			});
			dialogRuta = alertDialog.create();
			dialog = dialogRuta;
			break;
		case DIALOGO_ERROR:
			AlertDialog.Builder alertDialogErrores = new AlertDialog.Builder(this);

			// The title and text are read only when the dialog is built, so the handler assigns
			// them before calling showDialog.
			alertDialogErrores.setTitle(tituloError);
			alertDialogErrores.setMessage(textoError);
			alertDialogErrores.setNeutralButton("OK",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which){
                
				dismissDialog(DIALOGO_ERROR);
				removeDialog(DIALOGO_ERROR);
				finish();
                }});
			alertDialogErrores.setOnKeyListener(new OnKeyListener(){
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if(keyCode==KeyEvent.KEYCODE_PAGE_UP && event.getAction() == KeyEvent.ACTION_DOWN) {
						dismissDialog(DIALOGO_ERROR);
						removeDialog(DIALOGO_ERROR);
						finish();
					}
					return false;
				}});
			dialogErrores = alertDialogErrores.create();
			dialog = dialogErrores;
			break;
		}
		return dialog;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is swallowed while waiting for the route, so this screen is left only through its
		// dialogs.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			return true; }
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Created along with the activity on the main thread. The msg.what values match the codes the
	 * download thread sends.
	 */
	Handler handler=new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case (0): showDialog(DIALOGO_RUTERO); break;
			case (-1):
				Ruta = false;
				tituloError="ERROR";
				textoError="No hay informaci\u00f3n de ruta.";
				showDialog(DIALOGO_ERROR);
				break;
			case (-2):
				Ruta = false;
				tituloError="ERROR en conexi\u00f3n";
				textoError="No es posible conectar con servidor. No se puede descargar ruta.";
				showDialog(DIALOGO_ERROR);
				break;
			}
		}
	};


	private class DescargaRutaThread extends Thread{

		@Override
	    public void run() {
			String url = null;

			// The stored ip is joined directly to the script name with no separator added, then
			// opcion=2, the company id and the seller id are appended as query parameters.
			url = ip+consultas+"?opcion=2"+"&empresa="+idEmpresa+"&cedula="+cedula;

			Log.d(TAG, "DEb: URL:"+url);
			Conexion con = new Conexion();
			response = con.get(url);
					
			Log.d(TAG, "DEb: Resp:"+response);
			String rutaFinal=response;
			
			// "-2" (no connection), "-1" (no route data) and a reply with no day in it are treated as
			// failures. They go through the handler because only the main thread may show dialogs.
			if (response.equals("-2")){
				handler.sendEmptyMessage(-2);
			}else if (response.equals("-1")){
				handler.sendEmptyMessage(-1);
			}else{
				// Any other reply counts as a route once it holds a day.
				Ruta = true;
				Log.d(TAG,"OK descargaRuta");
				int num_dias=0;
				// Both passes take an entry up to its ';', so a last entry without one gets it here.
				if (!response.endsWith(";")) {
					response = response + ";";
					rutaFinal = response;
				}

				// Example: "1;3;9" became "1;3;9;". The passes leave "3;9;", then "9;", then "",
				// so num_dias is 3.
				while (response.length()>1) {
					try {
						@SuppressWarnings("unused")
						String res_dia = response.substring(0,response.indexOf(";"));
						response = response.substring(response.indexOf(";")+1,response.length());
						num_dias++;
					}catch (Exception e){

					}
				}

				// Ruta goes back to false, so the final check sends no 0 and only the error dialog
				// appears. The arrays are still created with length 0.
				if (num_dias == 0) {
					Ruta = false;
					handler.sendEmptyMessage(-1);
				}
				dias = new String[num_dias];
				dias_nombres = new String[num_dias];

				// Walks rutaFinal the same way, storing each code and its label. For "1;3;9;" this
				// gives dias {"1","3","9"} and dias_nombres {"  Lunes","  Miercoles","
				// Prospecto"}.
				for (int e = 0; e <= dias.length ; e++) {
					try {
						String dia ="";
						dias[e] = rutaFinal.substring(0,rutaFinal.indexOf(";"));

						if (dias[e].toString().equals("01") || dias[e].toString().equals("1")) {
							dia = "  Lunes";
						}else if (dias[e].toString().equals("02") || dias[e].toString().equals("2")) {
							dia = "  Martes";
						}else if (dias[e].toString().equals("03") || dias[e].toString().equals("3")) {
							dia = "  Miercoles";
						}else if (dias[e].toString().equals("04") || dias[e].toString().equals("4")) {
							dia = "  Jueves";
						}else if (dias[e].toString().equals("05") || dias[e].toString().equals("5")) {
							dia = "  Viernes";
						}else if (dias[e].toString().equals("06") || dias[e].toString().equals("6")) {
							dia = "  Sabado";
						}else if (dias[e].toString().equals("07") || dias[e].toString().equals("7")) {
							dia = "  Domingo";
						}
						else {
							// Any code outside 1 to 7, with or without a leading zero, is labelled
							// Prospecto, as with "9".
							dia = " Prospecto";
						}
						dias_nombres[e] = dia; 
						rutaFinal = rutaFinal.substring(rutaFinal.indexOf(";")+1,rutaFinal.length());
					} catch (Exception e2) {

					}
				}
			}
			if (Ruta){
				handler.sendEmptyMessage(0);
			}
	    }
		
		public DescargaRutaThread(){
			// Names the thread so it can be told apart in logs and thread dumps.
			setName("VENTASADR.A02_ListaRuta");
		}
	}
	@Override
	protected void onResume() {
		// Repeats onCreate's reads each time the activity returns to the foreground and refreshes
		// the static instance. The download thread itself starts only in onCreate.
		Log.d("onResume", "3");
		vdb = new VentasDbAdapter(this);
		vdb.open();
		ip = vdb.getStringFieldTable("global","ip", 1);
		consultas = "consultasandroid2.php";
		cedula = vdb.getStringFieldTable("global", "cedulaVendedor", 1);
		idEmpresa = vdb.getStringFieldTable("global", "idEmpresa", 1);
		vdb.close();
		instance = this;
		super.onResume();
	}
	@Override
	protected void onRestart() {
		Log.d("onResume", "3");
		vdb = new VentasDbAdapter(this);
		vdb.open();
		ip = vdb.getStringFieldTable("global","ip", 1);
		consultas = "consultasandroid2.php";
		cedula = vdb.getStringFieldTable("global", "cedulaVendedor", 1);
		idEmpresa = vdb.getStringFieldTable("global", "idEmpresa", 1);
		vdb.close();
		instance = this;
		super.onRestart();		
	};
}
