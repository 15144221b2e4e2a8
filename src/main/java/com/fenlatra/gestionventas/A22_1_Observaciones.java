/*
 * Lets the user edit the order's observations, which are held in a field of the shared
 * A01_MainActivity.instance rather than in this screen. The send button stores the text and opens
 * the order total screen. The back button leaves without storing anything. On create, resume and
 * restart it makes sure the shared GPS helper and data-sending thread exist.
 */
package com.fenlatra.gestionventas;

import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;

import com.fenlatra.gestionventas.util.GPS;
import com.fenlatra.gestionventas.util.HiloEnviarDatos;

public class A22_1_Observaciones extends ListActivity implements View.OnClickListener {
	
	private ImageButton btnAtras;
	private ImageButton btnEnviar;
	
	private EditText etObservaciones;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.p22_1_observaciones);
		
		this.btnAtras = (ImageButton) findViewById(R.id.btn_atras);
		this.btnAtras.setOnClickListener(this);
		this.btnEnviar = (ImageButton) findViewById(R.id.btn_enviar);
		this.btnEnviar.setOnClickListener(this);
		
		this.etObservaciones = (EditText) findViewById(R.id.et_observaciones);
		
		// Prefills with the last text stored by the send button. A01_MainActivity.instance must
		// already be set, or this throws.
		this.etObservaciones.setText(A01_MainActivity.instance.OBSERVACIONES_PEDIDO);
		
		validarHilos();

	}
	
	protected void onResume() {
		Log.d("onResume", "3");
		validarHilos();
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		if(v.equals(btnEnviar))
		{
			A01_MainActivity.instance.OBSERVACIONES_PEDIDO = this.etObservaciones.getText().toString();
			Intent i = new Intent(this, A23_TotalPedido.class);
			startActivity(i);
			// Finishing here means back from the total screen skips this screen.
			finish();
		}
		else if (v.equals(btnAtras)){
			this.finish();
		}
		
	}
	/**
	 * Creates each shared helper only when it is null, so repeated lifecycle calls never start a
	 * second sending thread.
	 */
	public void validarHilos(){
		
		if (A01_MainActivity.instance.gps == null) {
			A01_MainActivity.instance.gps = new GPS(this);
		}
		if (A01_MainActivity.instance.hiloEnviarDatos == null) {
			A01_MainActivity.instance.hiloEnviarDatos = new HiloEnviarDatos(this);
			A01_MainActivity.instance.hiloEnviarDatos.start();

		}
	}	
	protected void onRestart() {
		Log.d("onResume", "3");
		validarHilos();
		super.onRestart();
	}
}
