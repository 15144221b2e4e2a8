/*
 * Shows a one-shot summary of the device's stored data: counts of visit, order and change
 * novelties, active clients, products and orders not yet sent, plus the latest GPS latitude,
 * longitude and fix time. onCreate runs each count(*) query through VentasDbAdapter, reopening the
 * adapter between groups, and renders every value as a black HTML label with a bold caption. GPS
 * values come from the object shared on A01_MainActivity.instance, which validarHilos creates when
 * missing. The figures are computed only in onCreate; resuming re-checks the shared threads but
 * does not refresh the text.
 */
package com.fenlatra.gestionventas;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fenlatra.gestionventas.datos.VentasDbAdapter;
import com.fenlatra.gestionventas.util.GPS;
import com.fenlatra.gestionventas.util.HiloEnviarDatos;
import com.fenlatra.gestionventas.util.Utilidades;

public class A05_Memoria extends Activity implements View.OnClickListener {


	private static final int MENU = Menu.FIRST;
	private ImageButton btnAtras; 

	private TextView txvMemoriaClientes;
	private TextView mMemoriaProductos;
	private TextView mMemoriaPedidos;
	private TextView mMemoriaLatitud;
	private TextView mMemoriaLongitud;
	private TextView mMemoriaFechagps;
	private TextView mMemoriaNovedadesVisita;
	private TextView mMemoriaNovedadesPedido;
	private TextView mMemoriaNovedadesCambio;
	
	private A05_Memoria instancia;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.p05_memoria);
		btnAtras = (ImageButton)findViewById(R.id.p05_btn_atras);
		btnAtras.setOnClickListener(this);
		Cursor cVentas = null;
		// Must run before gps.actualizar further down, since it creates the shared GPS object when
		// it is still null.
		validarHilos();
		instancia = this;
		try{
			VentasDbAdapter dbVentas = new VentasDbAdapter(instancia);
			dbVentas.open();
			
			//Retornar el numero de novedades de visita
			mMemoriaNovedadesVisita = (TextView) findViewById(R.id.mMemoriaNovedadesVisita);
			// tipo_novedad 0, 1 and 2 are counted separately for visit, order and change
			// novelties. Each count(*) query returns one row whose cantidad column is read
			// straight into the label.
			cVentas = dbVentas.ejecutarQuerySelect("SELECT count(*) AS cantidad FROM novedades WHERE tipo_novedad = 0");
			String texto = "<font color='#000000'><b>No de Novedades de Visita: </b>"+cVentas.getString(cVentas.getColumnIndexOrThrow("cantidad"))+"</font>";
			mMemoriaNovedadesVisita.setText(Html.fromHtml(texto));
			cVentas.close();

			//Retornar el numero de novedades de pedido
			mMemoriaNovedadesPedido = (TextView) findViewById(R.id.mMemoriaNovedadesPedido);
			cVentas = dbVentas.ejecutarQuerySelect("SELECT count(*) AS cantidad FROM novedades WHERE tipo_novedad = 1");
			texto = "<font color='#000000'><b>No de Novedades de Pedido: </b>"+cVentas.getString(cVentas.getColumnIndexOrThrow("cantidad"))+"</font>";
			mMemoriaNovedadesPedido.setText(Html.fromHtml(texto));
			cVentas.close();
			//Retornar el numero de novedades de cambio
			mMemoriaNovedadesCambio = (TextView) findViewById(R.id.mMemoriaNovedadesCambio);
			cVentas = dbVentas.ejecutarQuerySelect("SELECT count(*) AS cantidad FROM novedades WHERE tipo_novedad = 2");
			texto = "<font color='#000000'><b>No de Novedades de Cambio: </b>"+cVentas.getString(cVentas.getColumnIndexOrThrow("cantidad"))+"</font>";
			mMemoriaNovedadesCambio.setText(Html.fromHtml(texto));
			cVentas.close();
            // The adapter is closed and reopened around each later count rather than kept open for
            // the whole method.
            dbVentas.close();
 			
			//Retornar el numero total de clientes
			dbVentas.open();
			txvMemoriaClientes = (TextView) findViewById(R.id.mMemoriaClientes);
			cVentas = dbVentas.ejecutarQuerySelect("SELECT count(*) AS cantidad FROM clientes");
			texto = "<font color='#000000'><b>No Clientes Act: </b>"+cVentas.getString(cVentas.getColumnIndexOrThrow("cantidad"))+"</font>";
			txvMemoriaClientes.setText(Html.fromHtml(texto));
			cVentas.close();
            dbVentas.close();

            //Retornar el numero total de productos
            dbVentas.open();
            mMemoriaProductos = (TextView) findViewById(R.id.mMemoriaProductos);
            cVentas = dbVentas.ejecutarQuerySelect("SELECT count(*) AS cantidad FROM productos");
            texto = "<font color='#000000'><b>No de Productos: </b>"+cVentas.getString(cVentas.getColumnIndexOrThrow("cantidad"))+"</font>";
			mMemoriaProductos.setText(Html.fromHtml(texto));
			cVentas.close();
            dbVentas.close();
			//Retornar el numero de pedidos por enviar
			dbVentas.open();
			mMemoriaPedidos = (TextView) findViewById(R.id.mMemoriaPedidos);
			// Orders with enviado = 0 are counted as pending. This cursor is not closed here; the
			// finally block at the end closes it.
			cVentas = dbVentas.ejecutarQuerySelect("SELECT count(*) AS cantidad FROM pedidos WHERE enviado = 0");
			texto = "<font color='#000000'><b>No de Pedidos Represados: </b>"+cVentas.getString(cVentas.getColumnIndexOrThrow("cantidad"))+"</font>";
			mMemoriaPedidos.setText(Html.fromHtml(texto));
            dbVentas.close();

            // Refreshes the shared GPS reading before latitude, longitude and fix time are read,
            // so all three come from the same update.
            A01_MainActivity.instance.gps.actualizar();
            //Rescatar informacion del GPS
			mMemoriaLatitud = (TextView) findViewById(R.id.mMemoriaLatitud);
			texto = "<font color='#000000'><b>Latitud: </b>"+A01_MainActivity.instance.gps.getLatitud()+"</font>";
			mMemoriaLatitud.setText(Html.fromHtml(texto));

			mMemoriaLongitud = (TextView) findViewById(R.id.mMemoriaLongitud);
			texto = "<font color='#000000'><b>Longitud: </b>"+A01_MainActivity.instance.gps.getLongitud()+"</font>";
			mMemoriaLongitud.setText(Html.fromHtml(texto));

            String fechaGPS="";
            // With no fix time yet, the label shows just its caption with an empty value.
            if(A01_MainActivity.instance.gps.getFechaGPS()!=null){
                fechaGPS = Utilidades.getDate(A01_MainActivity.instance.gps.getFechaGPS());
            }
            mMemoriaFechagps = (TextView) findViewById(R.id.mMemoriaFechagps);
			texto = "<font color='#000000'><b>Fecha GPS: </b>"+fechaGPS+"</font>";
			mMemoriaFechagps.setText(Html.fromHtml(texto));

		} finally{
			// Closes the last cursor assigned in the try, whether the method ends normally or by
			// an exception.
			cVentas.close();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The single "MENU" item simply closes this screen.
		menu.add(0, MENU, 0, "MENU").setIcon(R.drawable.categorias1);
		return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case MENU :
			finish();
			break;
		}
		
		return super.onMenuItemSelected(featureId, item);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean resul = false;
		// PAGE_UP works as a back key here too; all other keys get the default handling.
		if(keyCode == KeyEvent.KEYCODE_PAGE_UP) {
			finish();
			resul = true;
		}
		else {
			resul = super.onKeyDown(keyCode, event);
		}
		return resul;
	}
	
	@Override
	public void onClick(View v) {
		if(v.equals(btnAtras)){
			finish();
		}
	}

	/**
	 * Lazily creates the shared GPS object and sending thread, starting the thread only when it
	 * has just been created, so calls from onCreate and each resume never start it twice.
	 */
	public void validarHilos(){
		if(A01_MainActivity.instance.gps==null){
			A01_MainActivity.instance.gps = new GPS(this);
		}

		if(A01_MainActivity.instance.hiloEnviarDatos==null){
			A01_MainActivity.instance.hiloEnviarDatos=new HiloEnviarDatos(this);
			A01_MainActivity.instance.hiloEnviarDatos.start();
		}
	}

	@Override
	protected void onResume() {
		Log.d("onResume", "3");
		validarHilos();
		instancia = this;
		super.onResume();
	}

	@Override
	protected void onRestart() {
		Log.d("onResume", "3");
		validarHilos();
		instancia = this;
		super.onRestart();
	}

}
