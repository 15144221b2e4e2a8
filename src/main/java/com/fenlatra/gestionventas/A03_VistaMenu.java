/*
 * Main menu shown after a route day is chosen: a grid whose tapped position opens a screen or
 * starts a download. On creation, if the shared "descargar_info" flag is 0, as A02_ListaRuta
 * leaves it, local orders and their details are cleared and the five downloaders are called. GPS
 * and the HiloEnviarDatos thread are then started through fields of A01_MainActivity.instance, and
 * the flag is set to 1. onResume and onRestart rebuild the grid and, through validarHilos, create
 * GPS or the sending thread only when they are null.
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
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.TextView;

import com.fenlatra.gestionventas.datos.VentasDbAdapter;
import com.fenlatra.gestionventas.util.DescargarCartera;
import com.fenlatra.gestionventas.util.DescargarClientes;
import com.fenlatra.gestionventas.util.DescargarIndicadores2;
import com.fenlatra.gestionventas.util.DescargarNovedades;
import com.fenlatra.gestionventas.util.DescargarPedidos;
import com.fenlatra.gestionventas.util.DescargarProductos;
import com.fenlatra.gestionventas.util.GPS;
import com.fenlatra.gestionventas.util.HiloEnviarDatos;
import com.fenlatra.gestionventas.util.ImageAdapter;
import com.fenlatra.gestionventas.util.InternalStorage;

public class A03_VistaMenu extends Activity implements OnClickListener{
	private GridView gridview;
	protected Context context;
	/**
	 * Static reference passed as the Context to downloaders, GPS, the adapter and Intents.
	 * onResume and onRestart reassign it.
	 */
	public static A03_VistaMenu instance;
	private final String TAG = "A03_VistaMenu";
	private TextView txvURL;
	private final static int DIALOGO_ERROR1 = 1;
	private String textoError,tituloError;
	private AlertDialog dialogErrores;
	private ImageAdapter imgAdapter;
	public InternalStorage internalStorage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);		
		setContentView(R.layout.p03_menu);
		
		instance = this;
		context = this;
				
		internalStorage = new InternalStorage(context);

		imgAdapter = new ImageAdapter(A03_VistaMenu.instance);
		
		txvURL = (TextView) findViewById(R.id.p03_txv_actualizar);
		txvURL.setOnClickListener(this);

		// Hides the update link when the application URL is empty. If reading it throws, the
		// exception is dropped and the link stays visible.
		try {
			if (A01_MainActivity.instance.URLAplicacion.length()<1)
				txvURL.setVisibility(View.GONE);
		} catch (Exception e) {
		}
			
		// The flag is parsed as an integer, and only 0 triggers the clear and download. descargar
		// stores 1, so recreating this menu later does not repeat them until A02_ListaRuta resets
		// the flag.
		if (Integer.parseInt(internalStorage.getInfoCompartido("gestion_ventas", "descargar_info"))==0) {
			limpiarPedidos();
			descargar();
		}
		configurarGridView();
	}


	@Override
	public void onClick(View v) {
		if (v.equals(txvURL)){
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(A01_MainActivity.instance.URLAplicacion));
			startActivity(i);
		}
		
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Rebinds the adapter and click listener after a configuration change handled by this
		// activity.
		configurarGridView();
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retorno = false;
		// Back is consumed, so the menu is left only through grid position 9.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.d(TAG, getClass().getName()+" back button pressed");
			retorno = true;
		}
		else {
			retorno = super.onKeyDown(keyCode, event);
		}
		return retorno;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch(id){
		case DIALOGO_ERROR1:
			AlertDialog.Builder alertDialogErrores = new AlertDialog.Builder(this);

			alertDialogErrores.setTitle(tituloError);
			alertDialogErrores.setMessage(textoError);
			alertDialogErrores.setNeutralButton("OK",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which){
                
				// Dismissing and then removing makes the next showDialog rebuild the dialog with
				// the current tituloError and textoError.
				dismissDialog(DIALOGO_ERROR1);
				removeDialog(DIALOGO_ERROR1);
                }});
			alertDialogErrores.setOnKeyListener(new OnKeyListener(){
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if(keyCode==KeyEvent.KEYCODE_PAGE_UP && event.getAction() == KeyEvent.ACTION_DOWN) {
						dismissDialog(DIALOGO_ERROR1);
						removeDialog(DIALOGO_ERROR1);
					}
					return false;
				}});
			dialogErrores = alertDialogErrores.create();
			dialog = dialogErrores;
			break;
		}
		
		return dialog;
	}
	

	private void configurarGridView(){
		gridview = (GridView) findViewById(R.id.p03_grv_gridView1);
		gridview.setAdapter(imgAdapter);
		
		gridview.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            
            	Log.d(TAG,"onItemClick"+position);

                // Positions are indexes into the items ImageAdapter supplies, so this order must
                // follow the adapter's item order.
                switch (position){
                case (0):
                		Intent intentClientes = new Intent(A03_VistaMenu.instance,A20_ListaClientes.class);
                		startActivity(intentClientes);
                	break;
                case (1):
                		Intent intentProductos = new Intent(A03_VistaMenu.instance,A04_ConsultarProductos.class);
                		startActivity(intentProductos);
                	break;
                case (2):
                	// Sets the same A01_MainActivity fields that descargar sets before calling a
                	// downloader, here with mode 1 and an empty next step.
                	A01_MainActivity.instance.hiloCorre = "descargarProductos";
                	A01_MainActivity.instance.hiloResultado = true;
        			new DescargarProductos(A03_VistaMenu.instance).descargaProductos(1,"");
        			break;
                case (3):
                		DescargarCartera dc=new DescargarCartera(A03_VistaMenu.instance);
                		dc.descargarCartera(1,true);
                	break;	
                case (4):
                	Intent intent = new Intent(A03_VistaMenu.instance,A05_Memoria.class);
                	startActivity(intent);
                	break;

                case (5):
                	Intent i = new Intent(A03_VistaMenu.instance,A40_TipoIndicador.class);
					startActivity(i);
                	break;

                case (6):
                	// The map opens only when the device name is not "i886" and A01_MainActivity's
                	// IDseleccionR is not 1. Otherwise an alert explains why.
                	if (Build.DEVICE.equals("i886")) {
                		tituloError = "ALERTA";
            			textoError = "Esta unidad no es compatible con esta funcionalidad.";
            			showDialog(DIALOGO_ERROR1);
            		}else if(A01_MainActivity.instance.IDseleccionR==1) {

		    			tituloError = "ERROR";
		    			textoError = "La conexi\u00f3n Bluetooth no es compatible con esta funcionalidad.";

            			showDialog(DIALOGO_ERROR1);
            		}
                	else{
                		try {
    							Intent icEntregas = new Intent(A03_VistaMenu.instance,A07_Mapa.class);
    		                	startActivity(icEntregas);
						} catch (Exception e) {
							e.printStackTrace();
						}
                	}
                	break;
                case (7):
                		Intent intentPedidos = new Intent(A03_VistaMenu.instance,A09_ListaPedidos.class);
                		startActivity(intentPedidos);
                	break;

                case (8):

                		Intent intentProspectos = new Intent(A03_VistaMenu.instance,A08_Prospectos.class);
                		startActivity(intentProspectos);

                	break;

                case (9):
                	// Stops the sending thread and GPS and clears data through A01_MainActivity,
                	// then closes the menu.
                	A01_MainActivity.instance.hiloEnviarDatos.pararHilo();
					A01_MainActivity.instance.gps.pararGPS();
					A01_MainActivity.instance.limpiarDatos();
					finish();
					
                	break;
                }
            }
        });
	}
			
	/**
	 * Each downloader gets mode 0 and the name of the following step: novedades, pedidos,
	 * indicadores, productos, then an empty name for the last. hiloCorre starts at
	 * "descargarClientes".
	 */
	private void descargar(){
		A01_MainActivity.instance.hiloResultado = true;
		A01_MainActivity.instance.hiloCorre = "descargarClientes";
		new DescargarClientes(instance).descargaClientes(0,"descargarNovedades");
		new DescargarNovedades(instance).descargaNovedades(0,"descargarPedidos");
		new DescargarPedidos(instance).descargaPedidos(0,"descargaIndicadores");
		new DescargarIndicadores2(instance).descargaIndicadores(0,"descargarProductos");
		new DescargarProductos(instance).descargaProductos(0,"");
		
		// GPS and the sending thread are created after the download calls. Because they are then
		// non-null, the validarHilos call in the following onResume starts no second thread.
		prenderGPS();
		A01_MainActivity.instance.hiloEnviarDatos= new HiloEnviarDatos(instance);
		A01_MainActivity.instance.hiloEnviarDatos.start();

		internalStorage.setInfoCompartido("gestion_ventas", "descargar_info", "1");
	}
	
	/**
	 * Empties the "pedidos" and "detalles" tables. onCreate calls it just before descargar, so a
	 * new route day starts without earlier orders.
	 */
	private void limpiarPedidos(){
		VentasDbAdapter dbVentas = new VentasDbAdapter(this);
		dbVentas.open();
		dbVentas.limpiarTabla("pedidos");
		dbVentas.limpiarTabla("detalles");
		dbVentas.close();
	}

	private void prenderGPS(){
		A01_MainActivity.instance.gps = new GPS(instance);
	}
	
	@Override
	protected void onResume() {
		Log.d("onResume", "3");
		// Runs before the grid is rebuilt, restoring GPS or the sending thread if either was
		// cleared while the menu was in the background.
		validarHilos();
		instance = this;
		configurarGridView();
		super.onResume();
	}

	@Override
	protected void onRestart() {
		Log.d("onRestart", "3");
		validarHilos();
		instance = this;
		configurarGridView();
		super.onRestart();

	};

	/**
	 * The GPS check is wrapped in try, so a failure there is only logged. The sending-thread check
	 * has no guard and starts a new thread only when the field is null.
	 */
	public void validarHilos(){
		try {
			if (A01_MainActivity.instance.gps==null)
				A01_MainActivity.instance.gps = new GPS(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (A01_MainActivity.instance.hiloEnviarDatos==null) {
			A01_MainActivity.instance.hiloEnviarDatos = new HiloEnviarDatos(this);
			A01_MainActivity.instance.hiloEnviarDatos.start();
		}
	}
}
