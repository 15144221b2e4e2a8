/*
 * Shows every stored order joined to its client as a list, and lets the user pick one to load its
 * client data and totals into the header labels and into the shared "gestion_ventas" store.
 * Opening the detail screen, by button or by the page-up key, needs a pick first, because onCreate
 * resets "id_pedido" to "-1" and that value means nothing is selected. Each fillData call queries
 * again and swaps in a new cursor adapter. onCreate, onResume and onRestart all call validarHilos,
 * so the GPS object and the send thread held by A01_MainActivity exist while this screen is open.
 */
package com.fenlatra.gestionventas;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.fenlatra.gestionventas.datos.VentasDbAdapter;
import com.fenlatra.gestionventas.util.DescargarProductos;
import com.fenlatra.gestionventas.util.GPS;
import com.fenlatra.gestionventas.util.HiloEnviarDatos;
import com.fenlatra.gestionventas.util.InternalStorage;

public class A09_ListaPedidos extends ListActivity implements OnClickListener{

	//Instancia de la clase
	public static A09_ListaPedidos instance;

	//tag para loguear errores
	private final String TAG="A09_ListaPedidos";
	
	//Base de datos
	private VentasDbAdapter dbVentas;
	private VentasDbAdapter vdb;
	
	//Pantalla 
	private ImageButton btnClientesPedido;
	private ImageButton btnAtras;
	
	protected Context context;
	
	private TextView txvRazonSocial,
					 txvCodigoCliente,
					 txvSucursal,
					 txvDireccion,
					 txvContacto,
					 txvEmail,
					 txvTelefono,
					 txvCupo,
					 txvCodigo;

	//Menú
	private static final int MENU=Menu.FIRST;
	/**
	 * The id is Menu.FIRST+2, so it never equals MENU (Menu.FIRST) in the onMenuItemSelected
	 * switch.
	 */
	private static final int ACTUALIZAR=Menu.FIRST+2;
	
	//Interface
	private String sucursal;
	
	/**
	 * Title and text for DIALOGO_ERROR1; they must be set before showDialog, because
	 * onCreateDialog reads them when it builds the dialog.
	 */
	private String tituloError;
	private String textoError;
	
	//Dialogos
	private static final int DIALOGO_ERROR1=1;

	//Memoria compartida
	public InternalStorage internalStorage;
	
	//Dialogos de error
	private AlertDialog dialogErrores;
	
	private LinearLayout linearLayout;
	
	//Logica
	int suc;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//Orientación vertical
    	requestWindowFeature(Window.FEATURE_NO_TITLE);//Sin título
        setContentView(R.layout.p09_pedidos_list);
        
        instance=this;
        context=this;
        
        internalStorage=new InternalStorage(context);
        
        //Base de datos adaptador
        dbVentas=new VentasDbAdapter(instance);

        // Clears the values that the last selected order left in shared storage, so later screens
        // start with no client, zero totals and no order ("-1").
        internalStorage.setInfoCompartido("gestion_ventas", "razon_social", "");
        internalStorage.setInfoCompartido("gestion_ventas", "sucursal_cliente", "");
        internalStorage.setInfoCompartido("gestion_ventas", "nit_cliente", "");
        internalStorage.setInfoCompartido("gestion_ventas", "id_cliente", "0");
        internalStorage.setInfoCompartido("gestion_ventas", "subtotal", "0");
        internalStorage.setInfoCompartido("gestion_ventas", "iva", "0");
        internalStorage.setInfoCompartido("gestion_ventas", "total", "0");
        internalStorage.setInfoCompartido("gestion_ventas", "producto_select", "");
        internalStorage.setInfoCompartido("gestion_ventas", "id_pedido", "-1");
        internalStorage.setInfoCompartido("gestion_ventas", "productos", "");
        internalStorage.setInfoCompartido("gestion_ventas", "novedad_pedido", "-1");
        
        //Botón para cambiar de actividad. Activity A22_ListaDetallesPedido
        btnClientesPedido=(ImageButton)findViewById(R.id.p09_btn_cambiar_pedido);
        btnClientesPedido.setOnClickListener(this);
        
        //Botón para cerrar la actividad
        btnAtras=(ImageButton)findViewById(R.id.p09_btn_atras);
        btnAtras.setOnClickListener(this);
        
        //Textviews de relleno
        txvCodigo=(TextView)findViewById(R.id.p09_txv_codigo);
        txvCodigo.setText("Código:");
        txvRazonSocial=(TextView)findViewById(R.id.lblRazonsocial);
        txvRazonSocial.setText("Razón social:");
        txvCodigoCliente=(TextView)findViewById(R.id.lblCodigoCliente);
        txvCodigoCliente.setText("NIT:");
        txvSucursal=(TextView)findViewById(R.id.p09_txv_sucursal);
        txvSucursal.setText("Sucursal:");
        txvContacto=(TextView)findViewById(R.id.lblContacto);
        txvContacto.setText("Contacto:");
        txvTelefono=(TextView)findViewById(R.id.lblTelefono);
        txvTelefono.setText("Teléfono:");
        txvDireccion=(TextView)findViewById(R.id.lblDireccion);
        txvDireccion.setText("Dirección:");
        txvEmail=(TextView)findViewById(R.id.lblEmail);
        txvEmail.setText("Email:");
        txvCupo=(TextView)findViewById(R.id.lblCupo);
        txvCupo.setText("Cupo:");

        //Se abre la tabla global para consultar la sucursal
        dbVentas.open();
        // Row 1 of the global table holds the branch flag as text; Integer.parseInt below throws
        // if it is not an integer string.
        sucursal=dbVentas.getStringFieldTable("global","sucursal",1);
        dbVentas.close();
        
        //Logica si la empresa trabaja con sucursal o no
        suc=Integer.parseInt(sucursal);
        
        //Si no trabaja con sucursal eliminar el label de la vista de la interface
        if(suc==0){
        	linearLayout=(LinearLayout)findViewById(R.id.p09_linearlayout);
        	linearLayout.removeView(txvSucursal);
        }
        
        //Logica de validación de hilos
        validarHilos();
        
        //Función para poblar la vista con los datos
        fillData();
        
        //Registra el menú contextual de la lista
        registerForContextMenu(getListView());
    }
    
    //FUNCION PARA CREAR MENUS
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	
    	menu.add(0, MENU, 0,"MENU").setIcon(R.drawable.categorias1);
    	menu.add(0, ACTUALIZAR, 0,"ACTUALIZAR").setIcon(R.drawable.adelanteatras1);
    	return true;
    }
    
    //Dialogos
    @Override
    protected Dialog onCreateDialog(int id) {
    	// Stays null for any id other than DIALOGO_ERROR1, so those ids get no dialog.
    	Dialog dialog=null;
    	
    	switch(id) {
    	case DIALOGO_ERROR1:
			AlertDialog.Builder alertDialog=new AlertDialog.Builder(this);
			alertDialog.setTitle(tituloError);
			alertDialog.setMessage(textoError);
			alertDialog.setNeutralButton("OK",new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Botón OK pulsado
					dismissDialog(DIALOGO_ERROR1);
					// The Activity keeps a dialog built here for reuse; removing it after
					// dismissal makes the next showDialog rebuild it with the current tituloError
					// and textoError.
					removeDialog(DIALOGO_ERROR1);
				}
			});
			
			alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if((keyCode==KeyEvent.KEYCODE_PAGE_UP)&&(event.getAction()==KeyEvent.ACTION_DOWN)){
						dismissDialog(DIALOGO_ERROR1);
						removeDialog(DIALOGO_ERROR1);
					}
					// Returns false even after closing, so the key event still goes on to normal
					// handling.
					return false;
				}
			});
			
			this.dialogErrores=alertDialog.create();
			dialog=this.dialogErrores;
    	}
    	return dialog;
    }
    
    //FUNCION PARA MANEJAR EL TOUCH
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	super.onListItemClick(l, v, position, id);
    	
    	dbVentas.open();
    	// The id of the tapped row is the order _id, because fillData selects pedidos._id as the
    	// first column; the join matches client and branch, so an order with no matching client
    	// gives an empty cursor and nothing changes.
    	Cursor cClientes=dbVentas.ejecutarQuerySelect("SELECT pedidos._id, pedidos.cliente as nit, pedidos.sucursal, clientes.razonsocial, clientes.contacto, clientes.telefono, clientes.direccion, clientes.email, clientes.cupo, clientes.disponible, clientes._id as clienteId, pedidos.enviado as enviado, pedidos.fecha as fechapedido "+
    						 "FROM pedidos "+
    						 " INNER JOIN clientes "+
    						 "ON pedidos.cliente = clientes.nit AND pedidos.sucursal = clientes.sucursal "+ 
    						 "WHERE pedidos._id = "+id);
    	dbVentas.close();
    	
    	if(cClientes.moveToFirst()){
    		
    		// These values are written to shared storage for the screens opened next; "id_pedido"
    		// stops being "-1" here, which unlocks the detail screen.
    		internalStorage.setInfoCompartido("gestion_ventas", "nit_cliente", cClientes.getString(cClientes.getColumnIndexOrThrow("nit")));
    		internalStorage.setInfoCompartido("gestion_ventas", "sucursal_cliente", cClientes.getString(cClientes.getColumnIndexOrThrow("sucursal")));
    		internalStorage.setInfoCompartido("gestion_ventas", "razon_social", cClientes.getString(cClientes.getColumnIndexOrThrow("razonsocial")));
    		internalStorage.setInfoCompartido("gestion_ventas", "id_pedido", String.valueOf(cClientes.getLong(cClientes.getColumnIndexOrThrow("_id"))));
    		internalStorage.setInfoCompartido("gestion_ventas", "id_pedido_cambio", cClientes.getString(cClientes.getColumnIndexOrThrow("enviado")));    		
			internalStorage.setInfoCompartido("gestion_ventas", "fecha_pedido",cClientes.getString(cClientes.getColumnIndexOrThrow("fechapedido")));

    		txvCodigo.setText("Código:"+cClientes.getString(cClientes.getColumnIndexOrThrow("enviado")));
    		txvCodigoCliente.setText("NIT:"+cClientes.getString(cClientes.getColumnIndexOrThrow("nit")));
    		// The branch label is filled only when the shared "sucursal" value parses to 1; that
    		// value must be an integer string or this throws.
    		if(Integer.parseInt(internalStorage.getInfoCompartido("gestion_ventas", "sucursal"))==1){
        		txvSucursal.setText("Sucursal:"+cClientes.getString(cClientes.getColumnIndexOrThrow("sucursal")));
    		}
    		txvRazonSocial.setText("Razón social:"+cClientes.getString(cClientes.getColumnIndexOrThrow("razonsocial")));
    		txvContacto.setText("Contacto:"+cClientes.getString(cClientes.getColumnIndexOrThrow("contacto")));
    		txvTelefono.setText("Teléfono:"+cClientes.getString(cClientes.getColumnIndexOrThrow("telefono")));
    		txvDireccion.setText("Dirección:"+cClientes.getString(cClientes.getColumnIndexOrThrow("direccion")));
    		txvEmail.setText("Email:"+cClientes.getString(cClientes.getColumnIndexOrThrow("email")));
    		txvCupo.setText("Cupo:"+cClientes.getString(cClientes.getColumnIndexOrThrow("cupo")));
			
  			dbVentas.open();
  			// The subtotal is read back from the "id_pedido" value stored a few lines above, so it
  			// is computed for the tapped order.
  			internalStorage.setInfoCompartido("gestion_ventas", "subtotal", String.valueOf(dbVentas.getSubtotal(Long.parseLong(internalStorage.getInfoCompartido("gestion_ventas", "id_pedido")))));
  			dbVentas.close();
  			
  			dbVentas.open();
  			Long idPedido=Long.parseLong(internalStorage.getInfoCompartido("gestion_ventas", "id_pedido"));
  			Log.i(TAG,"El id de pedido es "+idPedido);
  			internalStorage.setInfoCompartido("gestion_ventas", "iva", String.valueOf(dbVentas.getIVA(idPedido)));
  			Log.i(TAG,"IVA "+dbVentas.getIVA(idPedido));
			dbVentas.close();
  			
			// Total is subtotal plus IVA, both parsed as long from storage; for example "1000" and
			// "190" give "1190".
			internalStorage.setInfoCompartido("gestion_ventas", "total", String.valueOf(Long.parseLong(internalStorage.getInfoCompartido("gestion_ventas", "subtotal"))+Long.parseLong(internalStorage.getInfoCompartido("gestion_ventas", "iva"))));
    		
    	}
    	cClientes.close();
    }
    
  //*************************************************************
    //Función que maneja el menu
    //*************************************************************
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
    	switch(item.getItemId()) {

    	case MENU:
    		// The "MENU" item only closes this screen.
    		finish();
    		break;
    		
    	case ACTUALIZAR:
    		// Sets the shared thread flags on the main activity before the product download
    		// starts, so the download runs under "descargarProductos".
    		A01_MainActivity.instance.hiloCorre="descargarProductos";
    		A01_MainActivity.instance.hiloResultado=true;
    		new DescargarProductos(instance).descargaProductos(1,"");
    		break;
    	}
    	// Still passes the item to the superclass after handling it here.
    	return super.onMenuItemSelected(featureId, item);
    }
	
	//*************************************************************
    //Onactivityresult
    //*************************************************************
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	super.onActivityResult(requestCode, resultCode, intent);
    	
    	// Reloads the list whenever any launched screen returns, whatever the request or result
    	// code.
    	fillData();
    }

	@Override
	public void onClick(View v) {
		Intent i;
		if(v.equals(btnClientesPedido)){
			// "-1" is the no-selection value set in onCreate; the detail screen opens only after a
			// row tap has stored a real order id.
			if(!String.valueOf(internalStorage.getInfoCompartido("gestion_ventas", "id_pedido")).equals("-1")){
				dbVentas.open();
    			// Marks the chosen order as not complete before its detail screen opens.
    			dbVentas.ejecutarQuerySelect("UPDATE pedidos SET completo = 0 WHERE _id="+internalStorage.getInfoCompartido("gestion_ventas", "id_pedido"));
    			dbVentas.close();
				i=new Intent(instance,A22_ListaDetallesPedido.class);
				startActivity(i);
			}else{
				tituloError="ERROR DE SELECCIÓN";
				textoError="Debe seleccionar un pedido.";
				showDialog(DIALOGO_ERROR1);
			}
		}else if(v.equals(btnAtras)){
			finish();
		}
	}
    
  //*************************************************************
    //Tecla 92: abre el detalle del pedido seleccionado
    //*************************************************************
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
    	Intent i;
		// Same selection check as the button, but this path opens the detail screen without
		// resetting the completo flag, and it consumes the key by returning true.
		if(keyCode==KeyEvent.KEYCODE_PAGE_UP){
			if(!String.valueOf(internalStorage.getInfoCompartido("gestion_ventas", "id_pedido")).equals("-1")){
				i=new Intent(instance,A22_ListaDetallesPedido.class);
				startActivity(i);
				
			}else{
				tituloError="ERROR DE SELECCIÓN";
				textoError="Debe seleccionar un pedido.";
				showDialog(DIALOGO_ERROR1);
			}
			return true;
		}else{
			return super.onKeyDown(keyCode, keyEvent);
		}		
	}
	
	//*************************************************************
    // FUNCION ENCARGADA DE POBLAR EL VIEW
    //************************************************************* 
    private void fillData(){
    	Log.d(TAG,"fillData");
    	
		//***CLIENTES***
		dbVentas.open();
		// Unlike the query in onListItemClick, this one has no WHERE, so it returns every order
		// with a matching client; each row's visible text is only the company name.
		Cursor cClientes=dbVentas.ejecutarQuerySelect("SELECT pedidos._id, clientes.nit, clientes.sucursal, clientes.razonsocial, clientes.contacto, clientes.telefono, clientes.direccion, clientes.email, clientes.cupo, clientes.disponible, clientes._id as clienteId, pedidos.enviado as enviado, pedidos.fecha as fechapedido "+
		 "FROM pedidos "+
		 " INNER JOIN clientes "+
		 "ON pedidos.cliente = clientes.nit AND pedidos.sucursal = clientes.sucursal");
		dbVentas.close();
		
		Log.d(TAG,"Pedidos:"+cClientes.getCount());
		
		// Array que contiene los nombres de las columnas a recuperar de la base de datos
		String[] fromClientes=new String[]{"razonsocial"};
		// Array que contiene las referencias a los campos en el layout
		int[] toClientes=new int[]{R.id.text_table_row};
		// Creación de un SimpleAdapter
		// Plantilla en la que se rellenan los diferentes datos anteriores. Layout table_row.xml
		SimpleCursorAdapter cAdapterClientes=new SimpleCursorAdapter(this, R.layout.table_row, cClientes, fromClientes, toClientes);
		// Keeps the old adapter so its cursor is closed only after the new adapter is set, and the
		// list is never left bound to a closed cursor.
		SimpleCursorAdapter anterior=(SimpleCursorAdapter) getListAdapter();
		setListAdapter(cAdapterClientes);
		if(anterior!=null) anterior.getCursor().close();
		
    }

    //*************************************************************   
    //FUNCION ENCARGADA DE VALIDAR QUE LOS HILOS ESTEN CORRIENDO
    //*************************************************************
    public void validarHilos(){

    	// Both objects are created only when null, so calls from onCreate, onResume and onRestart
    	// never start a second send thread.
    	if(A01_MainActivity.instance.gps==null){
    		A01_MainActivity.instance.gps=new GPS(this);
    	}
    	if(A01_MainActivity.instance.hiloEnviarDatos==null){
    		A01_MainActivity.instance.hiloEnviarDatos=new HiloEnviarDatos(this);
    		A01_MainActivity.instance.hiloEnviarDatos.start();
    	}
    }
    
    @Override
    protected void onResume() {
    	
    	Log.d("onResume","3");
    	
    	validarHilos();
    	
    	// fillData runs before dbVentas is replaced below, so it uses the adapter made in onCreate
    	// or on an earlier resume.
    	fillData();
    	
    	instance=this;
    	dbVentas=new VentasDbAdapter(this);
    	
        dbVentas.open();
        sucursal=dbVentas.getStringFieldTable("global", "sucursal", 1);
        dbVentas.close();

        // Reloads the branch flag on each resume, but does not add back or remove the branch
        // label.
        suc=Integer.parseInt(sucursal);
    	
        super.onResume();
    }
    
    @Override
    protected void onRestart() {
    	
    	Log.d("onRestart","3");
    	
    	validarHilos();
    	
    	instance=this;
    	dbVentas=new VentasDbAdapter(this);
    	
        dbVentas.open();
        sucursal=dbVentas.getStringFieldTable("global", "sucursal", 1);
        dbVentas.close();

        suc=Integer.parseInt(sucursal);
        
    	super.onRestart();
    }
    
    //*************************************************************
    //FUNCION PARA ACTUALIZAR BASE DE DATOS
    //*************************************************************
	private void descargar(){
		// Sets the shared flags, then always starts a new HiloEnviarDatos without checking for an
		// existing one, then downloads with argument 2 where the menu refresh passes 1.
		A01_MainActivity.instance.hiloResultado=true;
		A01_MainActivity.instance.hiloCorre="descargarClientes";
		A01_MainActivity.instance.hiloEnviarDatos=new HiloEnviarDatos(instance);
		A01_MainActivity.instance.hiloEnviarDatos.start();
		new DescargarProductos(instance).descargaProductos(2,"");
	}
}
