/*
 * Shows an expandable list of five payment methods for a collection, lets the user enter an amount
 * for each one (and a number and bank for cheque and deposit) in a dialog per method, and checks
 * the entries before opening the confirmation screen. All values live in the shared
 * DetallesRecaudo string array on A01_MainActivity.instance. fillData copies them into the static
 * recaudoValores table, sums the amounts into totalPagar, computes diferencia against slot 9 and
 * rebuilds the list adapter. A child click stores the group in posSeleccionada and opens
 * DIALOGO_TIPO_PAGO, whose accept path writes back into DetallesRecaudo and calls fillData again.
 * The same three checks run from the PAGE_UP key, the Resumen menu item and the summary button.
 */
package com.fenlatra.gestionventas;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ExpandableListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import com.fenlatra.gestionventas.util.GPS;
import com.fenlatra.gestionventas.util.HiloEnviarDatos;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Group order here (0 cash, 1 cheque, 2 deposit, 3 Big Pass, 4 Sodexo) is the index shared by
 * posSeleccionada, the dialog cases and the rows of recaudoValores, so the three must stay
 * aligned.
 */
public class A31_TipoRecaudo extends ExpandableListActivity implements View.OnClickListener{
	
	private static String TAG = "A31_TipoRecaudo";
	
	//DATOS DE EXPANDABLE LIST...
	private static final String[] tipoRecaudos={"Efectivo","Cheque","Consignaci\u00f3n","Bonos Big Pass","Bonos Sodexo"};
	/**
	 * Each row holds label/value pairs at even/odd indexes. createChildList turns each pair into
	 * one child row, and fillData overwrites only the odd slots. Because the table is static,
	 * every instance of this activity shares it, and it keeps the last values written.
	 */
	private static final String[][] recaudoValores={
		{"Valor", ""},
		{"Valor", "", "N\u00famero", "", "Banco", ""},
		{"Valor", "", "N\u00famero", "", "Banco", ""},
		{"Valor", ""},
		{"Valor", ""}
	};
	
	/**
	 * Set in onCreate, onResume and onRestart. It is used as the Context for the dialog inflater
	 * and the confirmation Intent, so it must point to this activity before either runs.
	 */
	public static A31_TipoRecaudo instance;

	
	private TextView txvValorRecaudo, txvTotalPagar, txvDiferencia;
	
	/**
	 * Group index of the last child clicked (0 to 4). It is read when DIALOGO_TIPO_PAGO is built
	 * to choose which fields and DetallesRecaudo slots the dialog edits.
	 */
	private int posSeleccionada;
	/**
	 * Title and message are read only when DIALOGO_ERROR1 is created, so they must be assigned
	 * before showDialog is called.
	 */
	private String textoError;
	private String tituloError;
	/**
	 * Holds the dialog most recently built by onCreateDialog.
	 */
	private AlertDialog dialog;
	private static final int DIALOGO_ERROR1 =0;
	private static final int DIALOGO_TIPO_PAGO =1;
	/**
	 * RESUMEN is a menu item id, which is a separate id space from the dialog ids, so sharing the
	 * value 1 with DIALOGO_TIPO_PAGO does not clash.
	 */
	private static final int RESUMEN=1;
	
	/**
	 * Both are recomputed by fillData. totalPagar is the sum of the five amounts, and diferencia
	 * is slot 9 minus that sum; diferencia must be 0 before the confirmation screen opens.
	 */
	private long totalPagar = 0, diferencia = 0;
	private ImageButton btnAtras, btnResumen;
	
	  /**
	   * Both header texts show slot 9 of DetallesRecaudo, the amount to collect. instance is
	   * assigned before fillData and before any dialog can open, and validarHilos runs before the
	   * list is first built.
	   */
	  @Override
	protected void onCreate(Bundle savedInstanceState) {
		  super.onCreate(savedInstanceState);
		  setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		  requestWindowFeature(Window.FEATURE_NO_TITLE);
		  setContentView(R.layout.p31_tiporecaudo);
		  txvValorRecaudo = (TextView)findViewById(R.id.p31_txtv_ValorRecaudo);
		  txvValorRecaudo.setText("Valor recaudo: " + A01_MainActivity.instance.DetallesRecaudo[9]);
		  txvTotalPagar = (TextView)findViewById(R.id.p31_txtv_TotalPagar);
		  txvTotalPagar.setText("Total a pagar: " + A01_MainActivity.instance.DetallesRecaudo[9]);
		  txvDiferencia = (TextView)findViewById(R.id.p31_txtv_Diferencia);
		  txvDiferencia.setText("Diferencia: ");
		  instance = this;
		  totalPagar = 0;
		  		
		  btnAtras = (ImageButton)findViewById(R.id.p31_btn_atras);
		  btnAtras.setOnClickListener(this);
		  btnResumen = (ImageButton)findViewById(R.id.p31_btn_resumen);
		  btnResumen.setOnClickListener(this);
		  
		  // Makes sure the GPS helper and the sending thread exist on the main activity before the
		  // screen is filled.
		  validarHilos();
		  fillData();
	}
	
	
	/**
	 * Android builds each dialog the first time its id is shown. Every button handler below calls
	 * removeDialog, so the next showDialog builds a fresh one. That is what lets DIALOGO_TIPO_PAGO
	 * follow the current posSeleccionada and lets DIALOGO_ERROR1 show the current error text.
	 */
	@Override
    protected Dialog onCreateDialog(final int id) 
	{
		Dialog dialog = null;
	  	AlertDialog.Builder alertDialog;
	    switch (id) 
	    {
	    	case DIALOGO_ERROR1:
	     		alertDialog = new AlertDialog.Builder(this);
		      	alertDialog.setTitle(tituloError);
		      	alertDialog.setMessage(textoError);
		      	alertDialog.setNeutralButton("OK", new DialogInterface.OnClickListener() 
		      	{
		      		public void onClick(DialogInterface dialog, int which) 
		      		{
		      			dismissDialog(DIALOGO_ERROR1);
		      			removeDialog(DIALOGO_ERROR1);
					}
				});
		      	alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
		      	{
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,	KeyEvent event)
					{
						// Only the key-down half of PAGE_UP closes the dialog, so the action runs
						// once per press. Returning false leaves the key to the dialog's default
						// handling.
						if(keyCode == KeyEvent.KEYCODE_PAGE_UP && (event.getAction() == KeyEvent.ACTION_DOWN))
						{
							dismissDialog(DIALOGO_ERROR1);
							removeDialog(DIALOGO_ERROR1);
						}
						return false;
					}
				});
		      	// The new dialog goes both to the returned local and to the field.
		      	dialog = this.dialog = alertDialog.create();
		      	break;
	    	
	    	case DIALOGO_TIPO_PAGO:
	    		final AlertDialog.Builder alertDialog1 = new AlertDialog.Builder(this);
	    		// Inflates with the static instance as Context, so instance must already refer to
	    		// this activity.
	    		LayoutInflater factory = LayoutInflater.from(instance);
	    		// Declared final so the button and key listeners below can read whichever fields
	    		// the chosen case looked up.
	    		final EditText edtValor, edtNumero, edtBanco;
	    		// Each case edits fixed DetallesRecaudo slots: case 0 edits cash in [0]; case 1
	    		// edits the cheque value, number and bank in [1], [2] and [3]; case 2 edits the
	    		// deposit in [4], [5] and [6]; case 3 edits Big Pass in [7]; case 4 edits Sodexo
	    		// in [8].
	    		switch(posSeleccionada){
	    		case 0:
	    			final View textEntryView = factory.inflate(R.layout.p31_alert_dialog_1dato, null);
	    			edtValor = (EditText) textEntryView.findViewById(R.id.p31a_alert_dialog_edtValor);
	    			// The field starts with the stored value, so pressing Aceptar without editing
	    			// keeps it.
	    			edtValor.setText(A01_MainActivity.instance.DetallesRecaudo[0]);
	    			alertDialog1.setTitle("Valor recaudo efectivo");
	    			alertDialog1.setView(textEntryView);
	    			alertDialog1.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() 
	    		    {
	    		        public void onClick(DialogInterface dialog, int whichButton) 
	    		        {
						// The dialog is dismissed and removed first, then the value is stored.
						// fillData afterwards recomputes the totals and rebuilds the list.
						dismissDialog(DIALOGO_TIPO_PAGO);
	    				removeDialog(DIALOGO_TIPO_PAGO);
	    				
													   
		    			// An empty amount is stored as "0", so later Long and Float parsing of
		    			// this slot sees a number rather than an empty string.
		    			if(edtValor.getText().toString().length() >0)
		    				A01_MainActivity.instance.DetallesRecaudo[0] = edtValor.getText().toString();
		    			else
		    				A01_MainActivity.instance.DetallesRecaudo[0] = "0";
							
						 fillData();
		     		 }
	    			 
	    	    });
	    			alertDialog1.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() 
	    		    {
	    		        public void onClick(DialogInterface dialog, int whichButton) 
	    		        {
	    				dismissDialog(DIALOGO_TIPO_PAGO);
	    				removeDialog(DIALOGO_TIPO_PAGO);
				    }
	    			 
	    	    });
	    			
	    			// PAGE_UP on key-down acts like Aceptar: it stores the value and refreshes.
	    			// BACK on key-down closes the dialog without storing anything.
	    			alertDialog1.setOnKeyListener(new DialogInterface.OnKeyListener()
			      	{
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode,	KeyEvent event)
						{
							if(keyCode == KeyEvent.KEYCODE_PAGE_UP && (event.getAction() == KeyEvent.ACTION_DOWN))
							{
								dismissDialog(DIALOGO_TIPO_PAGO);
				    			removeDialog(DIALOGO_TIPO_PAGO);
				    			
																		   
				    			if(edtValor.getText().toString().length() >0)
				    				A01_MainActivity.instance.DetallesRecaudo[0] = edtValor.getText().toString();
				    			else
				    				A01_MainActivity.instance.DetallesRecaudo[0] = "0";
									
								 fillData();				    			
							}
							else if(keyCode == KeyEvent.KEYCODE_BACK && (event.getAction() == KeyEvent.ACTION_DOWN))
							{
								dismissDialog(DIALOGO_TIPO_PAGO);
								removeDialog(DIALOGO_TIPO_PAGO);
							}
							return false;
						}
					});
	    			
	    			break;
	    			
	    		case 1:
	    			// Cheque and deposit share the three-field layout, whose ids use the p31b
	    			// prefix; the one-field layout uses p31a ids.
	    			final View textEntryView1 = factory.inflate(R.layout.p31_alert_dialog_3datos, null);
	    			
	    			edtValor = (EditText) textEntryView1.findViewById(R.id.p31b_alert_dialog_edtValor);
	    			edtValor.setText(A01_MainActivity.instance.DetallesRecaudo[1]);
	    			
	    			edtNumero = (EditText) textEntryView1.findViewById(R.id.p31b_alert_dialog_edtNumero);
	    			edtNumero.setText(A01_MainActivity.instance.DetallesRecaudo[2]);
	    			
	    			edtBanco = (EditText) textEntryView1.findViewById(R.id.p31b_alert_dialog_edtBanco);
	    			edtBanco.setText(A01_MainActivity.instance.DetallesRecaudo[3]);
	    			
	    			alertDialog1.setTitle("Valor Recaudo Cheque");
	    			alertDialog1.setView(textEntryView1);	    			
	    			alertDialog1.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() 
	    		    {
	    		        public void onClick(DialogInterface dialog, int whichButton) 
	    		        {
	    		        
						dismissDialog(DIALOGO_TIPO_PAGO);
	    				removeDialog(DIALOGO_TIPO_PAGO);
	    				
	    				if(edtValor.getText().toString().length() >0)
		    				A01_MainActivity.instance.DetallesRecaudo[1] = edtValor.getText().toString();
		    			else
		    				A01_MainActivity.instance.DetallesRecaudo[1] = "0";
							
						// Number and bank default to an empty string, not "0". The summary checks
						// treat an empty number or bank as incomplete whenever the cheque amount
						// is above zero.
						if(edtNumero.getText().toString().length() >0)
		    				A01_MainActivity.instance.DetallesRecaudo[2] = edtNumero.getText().toString();
		    			else
		    				A01_MainActivity.instance.DetallesRecaudo[2] = "";
							
						
						if(edtBanco.getText().toString().length() >0)
		    				A01_MainActivity.instance.DetallesRecaudo[3] = edtBanco.getText().toString();
		    			else
		    				A01_MainActivity.instance.DetallesRecaudo[3] = "";
							
												    			
		    			 fillData();
		     		  }
	    			 
	    	    });
	    			alertDialog1.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() 
	    		    {
	    		        public void onClick(DialogInterface dialog, int whichButton) 
	    		        {
	    				dismissDialog(DIALOGO_TIPO_PAGO);
	    				removeDialog(DIALOGO_TIPO_PAGO);
				    	}
	    			 
	    	    });
	    			
	    			// Same key handling as the cash dialog: PAGE_UP stores all three cheque fields
	    			// and refreshes, and BACK only closes.
	    			alertDialog1.setOnKeyListener(new DialogInterface.OnKeyListener()
			      	{
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode,	KeyEvent event)
						{
							if(keyCode == KeyEvent.KEYCODE_PAGE_UP && (event.getAction() == KeyEvent.ACTION_DOWN))
							{
								dismissDialog(DIALOGO_TIPO_PAGO);
								removeDialog(DIALOGO_TIPO_PAGO);
								
								
								if(edtValor.getText().toString().length() >0)
				    				A01_MainActivity.instance.DetallesRecaudo[1] = edtValor.getText().toString();
				    			else
				    				A01_MainActivity.instance.DetallesRecaudo[1] = "0";
									
								if(edtNumero.getText().toString().length() >0)
				    				A01_MainActivity.instance.DetallesRecaudo[2] = edtNumero.getText().toString();
				    			else
				    				A01_MainActivity.instance.DetallesRecaudo[2] = "";
									
								
								if(edtBanco.getText().toString().length() >0)
				    				A01_MainActivity.instance.DetallesRecaudo[3] = edtBanco.getText().toString();
				    			else
				    				A01_MainActivity.instance.DetallesRecaudo[3] = "";
									
														    			
				    			 fillData();	
							}
							
							else if(keyCode == KeyEvent.KEYCODE_BACK && (event.getAction() == KeyEvent.ACTION_DOWN))
							{
								dismissDialog(DIALOGO_TIPO_PAGO);
								removeDialog(DIALOGO_TIPO_PAGO);
							}
							return false;
						}
					});
	    			
	    			break;
	    			
	    		case 2:
	    			// Deposit works like the cheque case but on slots 4, 5 and 6, which the
	    			// deposit check reads.
	    			final View textEntryView2 = factory.inflate(R.layout.p31_alert_dialog_3datos, null);
	    			
	    			edtValor = (EditText) textEntryView2.findViewById(R.id.p31b_alert_dialog_edtValor);
	    			edtValor.setText(A01_MainActivity.instance.DetallesRecaudo[4]);
	    			
	    			edtNumero = (EditText) textEntryView2.findViewById(R.id.p31b_alert_dialog_edtNumero);
	    			edtNumero.setText(A01_MainActivity.instance.DetallesRecaudo[5]);
	    			
	    			edtBanco = (EditText) textEntryView2.findViewById(R.id.p31b_alert_dialog_edtBanco);
	    			edtBanco.setText(A01_MainActivity.instance.DetallesRecaudo[6]);
	    			
	    			alertDialog1.setTitle("Valor recaudo consignaci\u00f3n");
	    			alertDialog1.setView(textEntryView2);	    			
	    			alertDialog1.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() 
	    		    {
	    		        public void onClick(DialogInterface dialog, int whichButton) 
	    		        {
	    		        
	    				dismissDialog(DIALOGO_TIPO_PAGO);
	    				removeDialog(DIALOGO_TIPO_PAGO);
	    				// As with the cheque, an empty deposit amount becomes "0" while an empty
	    				// number or bank becomes "", which the summary check reports as
	    				// incomplete.
	    				if(edtValor.getText().toString().length() >0)
		    				A01_MainActivity.instance.DetallesRecaudo[4] = edtValor.getText().toString();
		    			else
		    				A01_MainActivity.instance.DetallesRecaudo[4] = "0";
							
						if(edtNumero.getText().toString().length() >0)
		    				A01_MainActivity.instance.DetallesRecaudo[5] = edtNumero.getText().toString();
		    			else
		    				A01_MainActivity.instance.DetallesRecaudo[5] = "";
							
						
						if(edtBanco.getText().toString().length() >0)
		    				A01_MainActivity.instance.DetallesRecaudo[6] = edtBanco.getText().toString();
		    			else
		    				A01_MainActivity.instance.DetallesRecaudo[6] = "";
							fillData();
			         }
	    			 
	    	    });
	    			alertDialog1.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() 
	    		    {
	    		        public void onClick(DialogInterface dialog, int whichButton) 
	    		        {
	    				dismissDialog(DIALOGO_TIPO_PAGO);
	    				removeDialog(DIALOGO_TIPO_PAGO);
				    }
	    			 
	    	    });
	    			
	    			alertDialog1.setOnKeyListener(new DialogInterface.OnKeyListener()
			      	{
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode,	KeyEvent event)
						{
							if(keyCode == KeyEvent.KEYCODE_PAGE_UP && (event.getAction() == KeyEvent.ACTION_DOWN))
							{
								dismissDialog(DIALOGO_TIPO_PAGO);
								removeDialog(DIALOGO_TIPO_PAGO);
								
								if(edtValor.getText().toString().length() >0)
				    				A01_MainActivity.instance.DetallesRecaudo[4] = edtValor.getText().toString();
				    			else
				    				A01_MainActivity.instance.DetallesRecaudo[4] = "0";
									
								if(edtNumero.getText().toString().length() >0)
				    				A01_MainActivity.instance.DetallesRecaudo[5] = edtNumero.getText().toString();
				    			else
				    				A01_MainActivity.instance.DetallesRecaudo[5] = "";
									
								
								if(edtBanco.getText().toString().length() >0)
				    				A01_MainActivity.instance.DetallesRecaudo[6] = edtBanco.getText().toString();
				    			else
				    				A01_MainActivity.instance.DetallesRecaudo[6] = "";
									
									
								 fillData();
							}
							
							else if(keyCode == KeyEvent.KEYCODE_BACK && (event.getAction() == KeyEvent.ACTION_DOWN))
							{
								dismissDialog(DIALOGO_TIPO_PAGO);
								removeDialog(DIALOGO_TIPO_PAGO);
							}
							return false;
						}
					});
	    			
	    			break;
	    			
	    		case 3:
	    			// Big Pass uses the one-field layout and slot 7; its Aceptar and PAGE_UP paths
	    			// store "0" for an empty field.
	    			final View textEntryView3 = factory.inflate(R.layout.p31_alert_dialog_1dato, null);
	    			edtValor = (EditText) textEntryView3.findViewById(R.id.p31a_alert_dialog_edtValor);
	    			edtValor.setText(A01_MainActivity.instance.DetallesRecaudo[7]);
	    			alertDialog1.setTitle("Valor recaudo bonos Big Pass");
	    			alertDialog1.setView(textEntryView3);
	    			alertDialog1.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() 
	    		    {
	    		        public void onClick(DialogInterface dialog, int whichButton) 
	    		        {
	    				dismissDialog(DIALOGO_TIPO_PAGO);
	    				removeDialog(DIALOGO_TIPO_PAGO);
	    				 
		    			if(edtValor.getText().toString().length() >0)
		    				A01_MainActivity.instance.DetallesRecaudo[7] = edtValor.getText().toString();
		    			else
		    				A01_MainActivity.instance.DetallesRecaudo[7] = "0";
							
					  fillData();
	     			}
	    			 
	    	    });
	    			alertDialog1.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() 
	    		    {
	    		        public void onClick(DialogInterface dialog, int whichButton) 
	    		        {
	    				dismissDialog(DIALOGO_TIPO_PAGO);
	    				removeDialog(DIALOGO_TIPO_PAGO);
				    }
	    			 
	    	    });
	    			alertDialog1.setOnKeyListener(new DialogInterface.OnKeyListener()
			      	{
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode,	KeyEvent event)
						{
							if(keyCode == KeyEvent.KEYCODE_PAGE_UP && (event.getAction() == KeyEvent.ACTION_DOWN))
							{
								dismissDialog(DIALOGO_TIPO_PAGO);
				    			removeDialog(DIALOGO_TIPO_PAGO);
				    			
																		   
				    			if(edtValor.getText().toString().length() >0)
				    				A01_MainActivity.instance.DetallesRecaudo[7] = edtValor.getText().toString();
				    			else
				    				A01_MainActivity.instance.DetallesRecaudo[7] = "0";
									
								 fillData();				    			
							}
							else if(keyCode == KeyEvent.KEYCODE_BACK && (event.getAction() == KeyEvent.ACTION_DOWN))
							{
								dismissDialog(DIALOGO_TIPO_PAGO);
								removeDialog(DIALOGO_TIPO_PAGO);
							}
							return false;
						}
					});
	    			
	    			break;
	    		case 4:
	    			// Sodexo uses the one-field layout and slot 8, with the same accept, cancel
	    			// and key handling as the other one-field cases.
	    			final View textEntryView4 = factory.inflate(R.layout.p31_alert_dialog_1dato, null);
	    			edtValor = (EditText) textEntryView4.findViewById(R.id.p31a_alert_dialog_edtValor);
	    			edtValor.setText(A01_MainActivity.instance.DetallesRecaudo[8]);
	    			alertDialog1.setTitle("Valor recaudo bonos Sodexo");
	    			alertDialog1.setView(textEntryView4);
	    			alertDialog1.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() 
	    		    {
	    		        public void onClick(DialogInterface dialog, int whichButton) 
	    		        {
	    				dismissDialog(DIALOGO_TIPO_PAGO);
	    				removeDialog(DIALOGO_TIPO_PAGO);
	    				 
		    			if(edtValor.getText().toString().length() >0)
		    				A01_MainActivity.instance.DetallesRecaudo[8] = edtValor.getText().toString();
		    			else
		    				A01_MainActivity.instance.DetallesRecaudo[8] = "0";
							
					  fillData();
	     			}
	    			 
	    	    });
	    			alertDialog1.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() 
	    		    {
	    		        public void onClick(DialogInterface dialog, int whichButton) 
	    		        {
	    				dismissDialog(DIALOGO_TIPO_PAGO);
	    				removeDialog(DIALOGO_TIPO_PAGO);
				    }
	    			 
	    	    });
	    			alertDialog1.setOnKeyListener(new DialogInterface.OnKeyListener()
			      	{
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode,	KeyEvent event)
						{
							if(keyCode == KeyEvent.KEYCODE_PAGE_UP && (event.getAction() == KeyEvent.ACTION_DOWN))
							{
								dismissDialog(DIALOGO_TIPO_PAGO);
				    			removeDialog(DIALOGO_TIPO_PAGO);
				    			
																		   
				    			if(edtValor.getText().toString().length() >0)
				    				A01_MainActivity.instance.DetallesRecaudo[8] = edtValor.getText().toString();
				    			else
				    				A01_MainActivity.instance.DetallesRecaudo[8] = "0";
									
								 fillData();				    			
							}
							else if(keyCode == KeyEvent.KEYCODE_BACK && (event.getAction() == KeyEvent.ACTION_DOWN))
							{
								dismissDialog(DIALOGO_TIPO_PAGO);
								removeDialog(DIALOGO_TIPO_PAGO);
							}
							return false;
						}
					});
	    			
	    			break;
	    		}
	    		// Created after the inner switch, so the builder carries the title, view and
	    		// listeners set by whichever case ran.
	    		dialog = this.dialog = alertDialog1.create();
	    		break;
	    }
	    
	    return dialog;
   }
	
	/** Deteccion del evento onKeyDown de los botones y hardkeys... */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // PAGE_UP runs the summary check and returns true whether or not the check passes, so the
        // key is consumed. Every other key goes to the default handling.
        boolean result=true;
        
        switch(keyCode) 
        {       
        	
            case KeyEvent.KEYCODE_PAGE_UP:
            	// Float.parseFloat needs slots 1 and 4 to hold numbers; an empty string would
            	// throw NumberFormatException. The dialogs store "0" for an empty amount.
            	float valorCheque = Float.parseFloat(A01_MainActivity.instance.DetallesRecaudo[1]);
        		float valorConsigancion = Float.parseFloat(A01_MainActivity.instance.DetallesRecaudo[4]);
            	
            	// The checks run in order and only the first failure is shown. Example: slot 9 =
            	// 50000, cash 30000, cheque 20000 with an empty bank gives diferencia 0, so the
            	// cheque check fires next.
            	if(diferencia != 0)
            	{
            		tituloError = "ERROR";
	  				textoError = "El Valor a pagar es diferente al del recaudo.";
	  				showDialog(DIALOGO_ERROR1);  
	  				
            	}
            	//Validando con el cheque...
                else if(valorCheque > 0 && (A01_MainActivity.instance.DetallesRecaudo[2].length()<1 || A01_MainActivity.instance.DetallesRecaudo[3].length()<1))
                {
                	tituloError = "ERROR";
	  				textoError = "Debe completar todos los campos del cheque.";
	  				showDialog(DIALOGO_ERROR1);  
                }
              //Validando con la consignacion...
                else if(valorConsigancion >0 && (A01_MainActivity.instance.DetallesRecaudo[5].length()<1 || A01_MainActivity.instance.DetallesRecaudo[6].length()<1))
                {
                	tituloError = "ERROR";
	  				textoError = "Debe completar todos los campos de la consignación.";
	  				showDialog(DIALOGO_ERROR1);  
                }
                else
                {
                	// All checks passed, so the confirmation screen opens.
                	Intent i = new Intent(instance,A32_ConfirmarRecaudo.class);
            		instance.startActivity(i);
                }//fin else
            	
                break;
            default:
                result=super.onKeyDown(keyCode, event);
                break;
        }
        return(result);

    }
   /**
    * Only child rows open the editing dialog. The group position picks the payment method,
    * whichever child of that group was tapped.
    */
   @Override
   public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,int childPosition,long id) 
   {
		posSeleccionada = groupPosition;
		showDialog(DIALOGO_TIPO_PAGO);
   	return super.onChildClick(parent, v, groupPosition, childPosition, id);
   }
   
   /** ************Se inicia la parte del menú de opciones...********************** */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Adds the single Resumen item, whose id onMenuItemSelected matches.
        menu.add(0, RESUMEN,0, "Resumen")
          .setIcon(R.drawable.confirmar1);        	
        return true;
    }

    /**
     * Runs the same three checks as PAGE_UP and the summary button. The superclass result is
     * returned even when the item was handled here.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
    	switch(item.getItemId())
    	{
	      	case RESUMEN:
	      		// Like the key path, this parses slots 1 and 4 as floats, so both must hold
	      		// numbers.
	      		float valorCheque = Float.parseFloat(A01_MainActivity.instance.DetallesRecaudo[1]);
	    		float valorConsigancion = Float.parseFloat(A01_MainActivity.instance.DetallesRecaudo[4]);
	    		
	    		if(diferencia != 0)
            	{
            		tituloError = "ERROR";
	  				textoError = "El Valor a pagar es diferente al del recaudo.";
	  				showDialog(DIALOGO_ERROR1);  
	  				
            	}
	    		//Validando con el cheque...
	    		else if(valorCheque > 0 && (A01_MainActivity.instance.DetallesRecaudo[2].length()<1 || A01_MainActivity.instance.DetallesRecaudo[3].length()<1))
	    		{
	    			tituloError = "ERROR";
		  			textoError = "Debe completar todos los campos del cheque.";
		  			showDialog(DIALOGO_ERROR1);  
	    		}
	          //Validando con la consignacion...
	            else if(valorConsigancion >0 && (A01_MainActivity.instance.DetallesRecaudo[5].length()<1 || A01_MainActivity.instance.DetallesRecaudo[6].length()<1))
	            {
	            	tituloError = "ERROR";
		  			textoError = "Debe completar todos los campos de la consignación.";
		  			showDialog(DIALOGO_ERROR1);  
	            }
	            else
	            {
	            	Intent i = new Intent(instance,A32_ConfirmarRecaudo.class);
	        		instance.startActivity(i);
	            }//fin else
	            break;
	            
    	}
    	return super.onMenuItemSelected(featureId, item);
    }
    
    /**
     * Se llena la lista expandible con los datos del recaudo...
     */
     
    private List<ArrayList<HashMap<String, String>>> createChildList() 
    {
        // Builds one child list per row of recaudoValores, taking the entries at n and n+1 as the
        // nombre and valor keys. Example: row 1 has six entries, which gives the children Valor,
        // Número and Banco. Each row must have an even length, or n+1 would run past its end.
        ArrayList<ArrayList<HashMap<String, String>>> result = new ArrayList<ArrayList<HashMap<String, String>>>();
        
        for( int i = 0 ; i < recaudoValores.length ; ++i ) 
        {
            // Nos creamos la lista secundaria, que es la lista de hijos para cada uno de los valores del recaudo...
            ArrayList<HashMap<String, String>> secList = new ArrayList<HashMap<String, String>>();
            for( int n = 0 ; n < recaudoValores[i].length ; n +=2 ) 
            {
                HashMap<String, String> child = new HashMap<String, String>();
                child.put( "nombre", recaudoValores[i][n] );
                child.put( "valor", recaudoValores[i][n+1] );
                secList.add( child );
            }
            result.add( secList );
        }

        return result;
    }
    
    //Llenado de datos de grupo...
    
    private List<HashMap<String, String>> createGroupList() 
    {      
        // One map per payment type, under the key tipoRecaudo, which the adapter binds to
        // R.id.childname in group_row.
        ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
        for( int i = 0 ; i < tipoRecaudos.length ; ++i ) 
        { 
            /* Representación del grupo (con una sola clave, 
             * pues es un texto plano. podríamos ponerle un icono u otras cosas. */
            HashMap<String, String> m = new HashMap<String, String>();
            m.put("tipoRecaudo", tipoRecaudos[i]);
            result.add( m );
        }
        return( result );
    }

     
 
    /**
     * Must run after onCreate has found the TextViews. It copies DetallesRecaudo into the odd
     * slots of recaudoValores, sums the amounts, updates the labels and replaces the adapter.
     */
    private void fillData() 
     {
         Log.d(TAG, "fillData");

         //Asignando los valores dados para cada tipo de recaudo...
         recaudoValores[0][1] = A01_MainActivity.instance.DetallesRecaudo[0];
         
         recaudoValores[1][1] =A01_MainActivity.instance.DetallesRecaudo[1];
         recaudoValores[1][3] =A01_MainActivity.instance.DetallesRecaudo[2];
         recaudoValores[1][5] =A01_MainActivity.instance.DetallesRecaudo[3];
         
         recaudoValores[2][1] =A01_MainActivity.instance.DetallesRecaudo[4];
         recaudoValores[2][3] =A01_MainActivity.instance.DetallesRecaudo[5];
         recaudoValores[2][5] =A01_MainActivity.instance.DetallesRecaudo[6];
         
         recaudoValores[3][1] =A01_MainActivity.instance.DetallesRecaudo[7];
         
         recaudoValores[4][1] =A01_MainActivity.instance.DetallesRecaudo[8];
         
     //Calcula el total a pagar...
         totalPagar = 0;
         // Only the amount slots 0, 1, 4, 7 and 8 are summed; the number and bank slots are not.
         // Empty slots are skipped, while a non-empty slot must parse as a whole number for
         // Long.parseLong.
         if( A01_MainActivity.instance.DetallesRecaudo[0].length()>0)
         	totalPagar += Long.parseLong(A01_MainActivity.instance.DetallesRecaudo[0]);
         
         if( A01_MainActivity.instance.DetallesRecaudo[1].length()>0)
         	totalPagar += Long.parseLong(A01_MainActivity.instance.DetallesRecaudo[1]);
         
         if( A01_MainActivity.instance.DetallesRecaudo[4].length()>0)
         	totalPagar += Long.parseLong(A01_MainActivity.instance.DetallesRecaudo[4]);
         
         if( A01_MainActivity.instance.DetallesRecaudo[7].length()>0)
         	totalPagar += Long.parseLong(A01_MainActivity.instance.DetallesRecaudo[7]);
         
         if( A01_MainActivity.instance.DetallesRecaudo[8].length()>0)
         	totalPagar += Long.parseLong(A01_MainActivity.instance.DetallesRecaudo[8]);
         
         // The label is rewritten with slot 9, the amount to collect, not with the computed sum.
         txvTotalPagar.setText("Total a Pagar: " + A01_MainActivity.instance.DetallesRecaudo[9]);
         
         
         // Slot 9 is parsed with no empty check. Example: slot 9 = 50000 and amounts summing to
         // 60000 give -10000, shown in red; a zero or positive difference is shown in black.
         diferencia = (Long.parseLong(A01_MainActivity.instance.DetallesRecaudo[9])) - totalPagar;
         txvDiferencia.setText("Diferencia: " + diferencia);
         
         if(diferencia < 0)
        	 txvDiferencia.setTextColor(getResources().getColor(R.color.rojo));
         else
        	 txvDiferencia.setTextColor(getResources().getColor(R.color.negro));
         
         //Llenando la lista de tipo de recaudo...
         SimpleExpandableListAdapter expListAdapter =
            new SimpleExpandableListAdapter(
                    this,
                    createGroupList(),              // Creamos la lista de grupo
                    R.layout.group_row,             // El layout del grupo
                    new String[] { "tipoRecaudo" },         // Las claves del grupo
                    new int[] { R.id.childname },    // Los identificadores del layout
                    createChildList(),              // Creamos la lista de elementos
                    R.layout.child_row,             // El layout de los elementos
                    new String[] { "nombre", "valor" },     // Las nuevas claves, para los elementos
                    new int[] { R.id.childname, R.id.txv_Valor }   // Y los IDs
                    );
         // Setting a new adapter on each call rebuilds the list from the fresh tables, so the
         // shown values match DetallesRecaudo.
         setListAdapter( expListAdapter );
     }
 
	/**
	 * The back button finishes this activity. The summary button runs the same three checks as
	 * PAGE_UP and the Resumen menu item.
	 */
	@Override
	public void onClick(View v) {
		if (v.equals(btnAtras))
			finish();
		else if (v.equals(btnResumen))
		{
			// Slots 1 and 4 must hold numbers here too, or Float.parseFloat throws.
			float valorCheque = Float.parseFloat(A01_MainActivity.instance.DetallesRecaudo[1]);
    		float valorConsigancion = Float.parseFloat(A01_MainActivity.instance.DetallesRecaudo[4]);
    		
    		if(diferencia != 0)
        	{
        		tituloError = "ERROR";
  				textoError = "El Valor a pagar es diferente al del recaudo.";
  				showDialog(DIALOGO_ERROR1);
  				
        	}
    		//Validando con el cheque...
    		else if(valorCheque > 0 && (A01_MainActivity.instance.DetallesRecaudo[2].length()<1 || A01_MainActivity.instance.DetallesRecaudo[3].length()<1))
    		{
    			tituloError = "ERROR";
	  			textoError = "Debe completar todos los campos del cheque.";
	  			showDialog(DIALOGO_ERROR1);
    		}
          //Validando con la consignacion...
            else if(valorConsigancion >0 && (A01_MainActivity.instance.DetallesRecaudo[5].length()<1 || A01_MainActivity.instance.DetallesRecaudo[6].length()<1))
            {
            	tituloError = "ERROR";
	  			textoError = "Debe completar todos los campos de la consignación.";
	  			showDialog(DIALOGO_ERROR1);  
            }
            else
            {
            	Intent i = new Intent(instance,A32_ConfirmarRecaudo.class);
        		instance.startActivity(i);
            }//fin else
            
		}		
	}

	/**
	 * Creates the GPS helper, and creates and starts the sending thread, on the main activity only
	 * when they are missing, so repeated calls from onCreate, onResume and onRestart keep one of
	 * each.
	 */
	public void validarHilos() {
		if(A01_MainActivity.instance.gps==null)
		{
			A01_MainActivity.instance.gps= new GPS(this);
		}
		///Inicio de variables y Thread...
		if(A01_MainActivity.instance.hiloEnviarDatos==null)
		{
			A01_MainActivity.instance.hiloEnviarDatos=new HiloEnviarDatos(this);
			A01_MainActivity.instance.hiloEnviarDatos.start();
		}
	}
	
	/**
	 * Refreshes the totals and the list each time the activity returns to the foreground, such as
	 * when coming back from the confirmation screen, and points instance back to this activity.
	 */
	@Override
    protected void onResume()
    {
		Log.d("onResume", "3");
		validarHilos();
		fillData();
		instance=this;
    	super.onResume();
    }
    
    /**
     * Android calls onRestart before onResume, so when a stopped activity returns, validarHilos
     * and fillData each run twice.
     */
    @Override
    protected void onRestart()
    {
    	Log.d("onResume", "3");
    	validarHilos();
    	instance=this;
    	fillData();
    	super.onRestart();
    }
}
