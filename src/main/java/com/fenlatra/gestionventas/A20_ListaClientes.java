/*
 * Shows the salesperson's clients from the local sales database and lets the user filter them by
 * code or name. Picking a row selects a client, and from there the user can start an order, open
 * the collections screen, or record a visit with a chosen novelty. The selection is shared with
 * other screens through the "gestion_ventas" keys of InternalStorage: onListItemClick writes
 * id_cliente, nit_cliente, razon_social and sucursal_cliente, and onCreate, onResume and onRestart
 * clear them so that each return starts with no client selected. Orders and visits both insert a
 * pedido row, add to the visita counters and update the static counters on
 * A01_MainActivity.instance. Each visit runs on an EnviarVisitaThread that reports back through
 * handler message codes, and blProceso blocks a second visit while one is open.
 */
package com.fenlatra.gestionventas;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.fenlatra.gestionventas.datos.VentasDbAdapter;
import com.fenlatra.gestionventas.util.DescargarCartera;
import com.fenlatra.gestionventas.util.DescargarProductos;
import com.fenlatra.gestionventas.util.GPS;
import com.fenlatra.gestionventas.util.HiloEnviarDatos;
import com.fenlatra.gestionventas.util.InternalStorage;
import com.fenlatra.gestionventas.util.Utilidades;

public class A20_ListaClientes extends ListActivity implements View.OnClickListener
{

    private static final int DIALOGO_NOVEDADES = 0;
    private static final int DIALOGO_ERROR1 = 1;
    private static final int DIALOGO_ERROR2 = 2;
    /**
     * Dialog ids passed to showDialog and switched on in onCreateDialog.
     */
    private static final int DIALOGO_PROGRESS = 3;
    /**
     * Menu item ids used by onCreateOptionsMenu and onMenuItemSelected. ACTUALIZAR_CARTERA has the
     * same value 3 as DIALOGO_PROGRESS, but the two never meet: one is only compared with MenuItem
     * ids and the other only with dialog ids.
     */
    private static final int ACTUALIZAR_CARTERA = 3;
    private static final int ACTUALIZAR_PRODUCTOS = 2;
    private Button mBuscarCodigo;
    private EditText mCodigo;
    private Button mBuscarNombre;
    private Button mClientesPedido;
    private Button mClientesRecaudo;
    private Button mClientesVisita;
    /**
     * The detail labels each hold a fixed prefix such as "Cupo:". onListItemClick appends the
     * selected client's value to it, and the reset paths put back the bare prefix.
     */
    private TextView mRazonsociald;
    private TextView mContactod;
    private TextView mSucursal;
    private TextView mCodigoCliented;
    private TextView mCupod;
    private TextView mTelefonod;
    private TextView mEmaild;
    private TextView mDirecciond;
    /**
     * Header that reads "Cliente: " plus the selected razón social, or "No hay cliente
     * seleccionado" after a reset.
     */
    private TextView mTituloClientes;
    private LinearLayout linearLayout;
    private VentasDbAdapter dbVentas;
    /**
     * ip, cedula, idEmpresa and sucursal are reread from row 1 of the "global" table in onCreate,
     * onResume and onRestart. EnviarVisitaThread joins ip and descargas to build the visit URL and
     * sends idEmpresa and cedula with each new pedido.
     */
    private String ip;
    private String consultas;
    private String cedula;
    private String idEmpresa;
    private ImageButton btnAtras;
    /**
     * These are the dialogs last built for the error ids.
     */
    private AlertDialog dialogErrores, dialognovedades;
    /**
     * tituloError and textoError are set just before showDialog because onCreateDialog reads them
     * when it builds the dialog. Every close path calls removeDialog, so the next showDialog
     * rebuilds the dialog with the current text.
     */
    private String tituloError;
    private String textoError;
    /**
     * Id and "pendiente" flag of the novelty picked in the visit dialog. When the picker opens
     * they default to its first row, each tap updates them, and EnviarVisitaThread reads them.
     */
    private int novedadSeleccionada = 0;
    private String novedadPendiente = "";
    /**
     * Cursor behind the novelty picker. It is kept in a field because the choice listener moves it
     * after onCreateDialog has returned.
     */
    private Cursor cNovedades = null;
    /**
     * Parsed from the global sucursal value. 0 makes onCreate remove the branch label from the
     * layout.
     */
    private int suc;
    private String descargas;
    String sucursal;
    protected Context context;
    public InternalStorage internalStorage;
    private ProgressDialog progressDialog;
    private final String TAG = "A20_ListaClientes";
    /**
     * Set to true when the novelty picker opens. It goes back to false on Cancel, on Back inside
     * the picker, on a missing client, or when the handler shows a visit result. While it is true,
     * onClick ignores the visit button.
     */
    private boolean blProceso = false;
    /**
     * Cursor backing the list adapter. Each fill method replaces it and passes it to
     * startManagingCursor.
     */
    private Cursor cursorCliente = null;

    /**
     * Static pointer to the live screen, reassigned in onCreate, onResume and onRestart. It serves
     * as the context for downloads and the progress dialog, and the result dialog uses it to
     * relaunch the list.
     */
    public static A20_ListaClientes instance;

    /**
     * The Handler is built during activity construction, so it is bound to the main thread's
     * looper. That lets EnviarVisitaThread post codes that open and close dialogs safely on the UI
     * thread: 2 opens the spinner, 3 closes it, and 1, -1 or -2 show a result in DIALOGO_ERROR2.
     */
    final Handler handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                // Each result code also clears blProceso, so the visit button works again after
                // the result dialog.
                case 1:
                    //Mostrar dialogo OK
                    blProceso = false;
                    tituloError = "OK";
                    textoError = "Visita enviada.";
                    showDialog(DIALOGO_ERROR2);
                    break;
                case -1:
                    //Mostrar dialogo ERROR
                    blProceso = false;
                    tituloError = "ERROR";
                    textoError = "Problema generado en el servidor.";
                    showDialog(DIALOGO_ERROR2);
                    break;

                case -2:
                    //Mostrar dialogo de visita creada
                    blProceso = false;
                    tituloError = "Visita";
                    textoError = "Visita Creada";
                    showDialog(DIALOGO_ERROR2);
                    break;

                // Sent by EnviarVisitaThread before it writes the visit to the database.
                case 2:
                    //Mostrar en progressDialog Enviando informacion
                    showDialog(DIALOGO_PROGRESS);
                    break;

                // dismissDialog hides the spinner and removeDialog drops the cached instance, so
                // the next showDialog(DIALOGO_PROGRESS) calls onCreateDialog again and gets a new
                // ProgressDialog.
                case 3:
                    //cierra dialogo progress
                    dismissDialog(DIALOGO_PROGRESS);
                    removeDialog(DIALOGO_PROGRESS);
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); //Rotar Portrait
        requestWindowFeature(Window.FEATURE_NO_TITLE); //Remove title bar
        setContentView(R.layout.p20_clientes_list);
        textoError = "";
        tituloError = "";
        instance = this;
        context = this;

        //Inicializar internalStorage
        internalStorage = new InternalStorage(context);
        // Clears the shared client selection and order totals so nothing from an earlier screen
        // carries over. pedidoCliente, the collections button and the cartera menu all treat an
        // empty nit_cliente as "no client selected".
        internalStorage.setInfoCompartido("gestion_ventas", "razon_social", "");
        internalStorage.setInfoCompartido("gestion_ventas", "sucursal_cliente", "");
        internalStorage.setInfoCompartido("gestion_ventas", "nit_cliente", "");
        internalStorage.setInfoCompartido("gestion_ventas", "id_cliente", "0");
        internalStorage.setInfoCompartido("gestion_ventas", "subtotal", "0");
        internalStorage.setInfoCompartido("gestion_ventas", "iva", "0");
        internalStorage.setInfoCompartido("gestion_ventas", "total", "0");
        internalStorage.setInfoCompartido("gestion_ventas", "producto_select", "");
        // -1 means no order in progress; pedidoCliente and EnviarVisitaThread overwrite it with
        // the id returned by createPedido.
        internalStorage.setInfoCompartido("gestion_ventas", "id_pedido", "-1");
        internalStorage.setInfoCompartido("gestion_ventas", "productos", "");
        internalStorage.setInfoCompartido("gestion_ventas", "novedad_pedido", "-1");
        internalStorage.setInfoCompartido("gestion_ventas", "id_pedido_cambio", "");


        dbVentas = new VentasDbAdapter(this);

        btnAtras = (ImageButton) findViewById(R.id.p20_btn_atras);
        btnAtras.setOnClickListener(this);

        mCodigo = (EditText) findViewById(R.id.p20_edt_CodigoCliente);
        mBuscarCodigo = (Button) findViewById(R.id.p20_btn_BuscarCodigoCliente);
        mBuscarCodigo.setOnClickListener(this);

        mBuscarNombre = (Button) findViewById(R.id.p20_btn_BuscarNombreCliente);
        mBuscarNombre.setOnClickListener(this);

        mClientesPedido = (Button) findViewById(R.id.p20_btn_ClientesPedido);
        mClientesPedido.setOnClickListener(this);

        mClientesRecaudo = (Button) findViewById(R.id.p20_btn_ClientesRecaudo);
        mClientesRecaudo.setOnClickListener(this);

        mClientesVisita = (Button) findViewById(R.id.p20_btn_ClientesVisita);
        mClientesVisita.setOnClickListener(this);

        mRazonsociald = (TextView) findViewById(R.id.p20_txtv_Razonsocial);
        mRazonsociald.setText("Razón social:");
        mCodigoCliented = (TextView) findViewById(R.id.p20_txtv_CodigoCliente);
        mCodigoCliented.setText("Código:");
        mContactod = (TextView) findViewById(R.id.p20_txtv_Contacto);
        mContactod.setText("Contacto:");
        mTelefonod = (TextView) findViewById(R.id.p20_txtv_Telefono);
        mTelefonod.setText("Teléfono:");
        mDirecciond = (TextView) findViewById(R.id.p20_txtv_Direccion);
        mDirecciond.setText("Dirección:");
        mEmaild = (TextView) findViewById(R.id.p20_txtv_Email);
        mEmaild.setText("Email:");
        mCupod = (TextView) findViewById(R.id.p20_txtv_Cupo);
        mCupod.setText("Cupo:");
        mSucursal = (TextView) findViewById(R.id.p20_txtv_Sucursal);
        mSucursal.setText("Sucursal:");
        //
        mTituloClientes = (TextView) findViewById(R.id.p20_txtv_TituloClientes);
        //
        dbVentas.open();
        // All global settings come from row 1 of the "global" table. The adapter is opened only
        // for these reads and closed right after.
        ip = dbVentas.getStringFieldTable("global", "ip", 1);
        consultas = "consultasandroid2.php";
        cedula = dbVentas.getStringFieldTable("global", "cedulaVendedor", 1);
        idEmpresa = dbVentas.getStringFieldTable("global", "idEmpresa", 1);
        sucursal = dbVentas.getStringFieldTable("global", "sucursal", 1);
        dbVentas.close();
        descargas = "descargasandroid2.php";
        //
        suc = Integer.parseInt(sucursal);
        // Integer.parseInt throws NumberFormatException if the stored sucursal is not a whole
        // number, and that includes an empty string. With 0 the "Sucursal:" label is detached from
        // the layout, and later setText calls on mSucursal still run but nothing shows.
        if (suc == 0)
        {
            linearLayout = (LinearLayout) findViewById(R.id.p20_LinearLayout);
            linearLayout.removeView(mSucursal);
        }
        // Makes sure A01_MainActivity.instance has a GPS and a running HiloEnviarDatos before any
        // order or visit reads gps. A01_MainActivity.instance must already exist here.
        validarHilos();
        fillData();
        // Sets the main activity's thread flags before starting the product download. The download
        // started at screen open uses descargaProductosTransparent, while the menu item calls
        // descargaProductos.
        A01_MainActivity.instance.hiloCorre = "descargarProductos";
        A01_MainActivity.instance.hiloResultado = true;
        DescargarProductos dp = new DescargarProductos(instance);
        dp.descargaProductosTransparent(1, "");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Reloads the client list whenever a child activity returns, whatever the result code, so
        // clients whose disponible flag changed appear or disappear.
        super.onActivityResult(requestCode, resultCode, intent);
        fillData();
    }

    @Override
    public void onClick(View v)
    {
        // Picks the action by comparing the clicked view with the stored buttons. Only one branch
        // runs per click.
        if (v.equals(mBuscarCodigo) == true)
        {
            // With text present, the code is checked before searching. With empty text the else
            // branch searches anyway, and "nit like '%%'" matches every nit, so the whole
            // available list comes back.
            if (mCodigo.getText().toString().equals("") != true) //si ha digitado un codigo de cliente para buscar
            {
                try
                {
                    // Hides the keyboard before the list refreshes.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mCodigo.getWindowToken(), 0);
                    //valida que el codigo sea numerico
                    Integer.parseInt(mCodigo.getText().toString());
                    // Runs only if the Integer.parseInt above succeeded; that call is used only as
                    // a check. "12a", or a number past the int range such as "99999999999", throws
                    // NumberFormatException and shows the alert instead of searching. A leading
                    // sign, as in "-12", still passes.
                    fillDataBusquedaCodigo();
                } catch (NumberFormatException e)
                {
                    tituloError = "ERROR DE CÓDIGO";
                    textoError = "El código del cliente debe ser numérico.";
                    showDialog(DIALOGO_ERROR1);
                }
                // Logged whether the search ran or the alert was shown.
                Log.d(TAG, "Busqueda por código");
            } else //si no ha digitado ningun codigo de cliente para buscar
            {
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mCodigo.getWindowToken(), 0);
                fillDataBusquedaCodigo();
            }
        } else if (v.equals(mBuscarNombre) == true) //si ha presionado buscar por nombre
        {
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mCodigo.getWindowToken(), 0);
            fillDataBusquedaNombre();
        } else if (v.equals(mClientesPedido) == true) //si ha presionado Pedido
        {
            pedidoCliente();
        } else if (v.equals(mClientesVisita) == true) //si ha presionado Visita
        {
            // Ignores the tap while a visit picker or its result is still pending.
            if (blProceso == false)
            {
                visitaCliente();
            }
        } else if (v.equals(mClientesRecaudo) == true) //si ha presionado Recaudo
        {
            Log.d(TAG, "click mClientesRecaudo 1*");
            // An empty nit_cliente means no row has been picked since the last reset.
            if (internalStorage.getInfoCompartido("gestion_ventas", "nit_cliente").equals("") == false)
            {
                Log.d(TAG, " 2*....");
                Intent i = null;
                // The shared "recaudos" key chooses the screen: 1 opens A30_ListaExpFacturas, any
                // other number opens A30_ListaFacturas. A value that is not numeric makes parseInt
                // throw.
                if (Integer.parseInt(internalStorage.getInfoCompartido("gestion_ventas", "recaudos"))==1)
                {
                    Log.d(TAG, " 3.1*....");
                    i = new Intent(instance, A30_ListaExpFacturas.class);
                } else
                {
                    Log.d(TAG, " 3.2*....");
                    i = new Intent(instance, A30_ListaFacturas.class);
                }
                Log.d(TAG, " 4*....");
                instance.startActivity(i);
            } else //no ha seleccionado ningun cliente
            {
                tituloError = "ALERTA";
                textoError = "Debe seleccionar un cliente.";
                showDialog(DIALOGO_ERROR1);
            }
        } else if (v.equals(btnAtras) == true)
        {
            finish(); //regresar al activity anterior
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean handle;
        // The keyboard's Page Up key is a shortcut for the order button. Every other key goes to
        // the default handling.
        if ((keyCode == KeyEvent.KEYCODE_PAGE_UP))
        { //BOTON PAGE UP DE TECLADO
            pedidoCliente();
            handle = true;
        } else
        {
            handle = super.onKeyDown(keyCode, event);
        }
        return handle;
    }

    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        // Item ids come from ACTUALIZAR_PRODUCTOS and ACTUALIZAR_CARTERA, which onMenuItemSelected
        // switches on.
        menu.add(0, ACTUALIZAR_PRODUCTOS, 0, "ACTUALIZAR PRODUCTOS").setIcon(R.drawable.adelanteatras1);
        menu.add(0, ACTUALIZAR_CARTERA, 0, "ACTUALIZAR CARTERA").setIcon(R.drawable.recaudo1);
        return true;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        // id is the adapter row id, which SimpleCursorAdapter takes from the cursor's _id column,
        // so it is the client's _id.
        super.onListItemClick(l, v, position, id);
        Cursor cCliente = null; //cursor con detalles de un cliente
        Log.d(TAG, "onListItemClick" + id);
        try
        {
            //Obtener informacion de un cliente
            dbVentas.open();
            // The client's columns are read from this cursor after the adapter is closed. The
            // finally block closes the cursor.
            cCliente = dbVentas.fetchClienteUno(id);
            dbVentas.close();
            // These four keys are the selection that pedidoCliente, visitaCliente, the cartera
            // menu and EnviarVisitaThread read later.
            internalStorage.setInfoCompartido("gestion_ventas", "id_cliente", String.valueOf(id));
            // getColumnIndexOrThrow throws IllegalArgumentException if the cursor has no column by
            // that name, and the labels then stay as they were.
            internalStorage.setInfoCompartido("gestion_ventas", "razon_social", cCliente.getString(cCliente.getColumnIndexOrThrow("razonsocial")));
            internalStorage.setInfoCompartido("gestion_ventas", "nit_cliente", cCliente.getString(cCliente.getColumnIndexOrThrow("nit")));
            internalStorage.setInfoCompartido("gestion_ventas", "sucursal_cliente", cCliente.getString(cCliente.getColumnIndexOrThrow("sucursal")));
            // Turns the header black once a client is chosen.
            mTituloClientes.setTextColor(getResources().getColor(R.color.negro));
            mTituloClientes.setText("Cliente: " + internalStorage.getInfoCompartido("gestion_ventas", "razon_social"));
            String tRazon="Razón social:" + internalStorage.getInfoCompartido("gestion_ventas", "razon_social");
            Log.d(TAG, "size trazon " +tRazon.length());
            Log.d(TAG, "size trazon1 " +tRazon.length());
            mRazonsociald.setText(tRazon);
            mCodigoCliented.setText("Código:" + cCliente.getString(cCliente.getColumnIndexOrThrow("nit")));
            String tContacto="Contacto:" + cCliente.getString(cCliente.getColumnIndexOrThrow("contacto"));
            Log.d(TAG, "size Contacto " +tContacto.length());

            Log.d(TAG, "size tcontacto1 " +tContacto.length());
            mContactod.setText(tContacto);
            mTelefonod.setText("Teléfono:" + cCliente.getString(cCliente.getColumnIndexOrThrow("telefono")));
            mDirecciond.setText("Dirección:" + cCliente.getString(cCliente.getColumnIndexOrThrow("direccion")));
            mEmaild.setText("Email:" + cCliente.getString(cCliente.getColumnIndexOrThrow("email")));
            mCupod.setText("Cupo:" + cCliente.getString(cCliente.getColumnIndexOrThrow("cupo")));
            mSucursal.setText("Sucursal:" + cCliente.getString(cCliente.getColumnIndexOrThrow("sucursal")));
        } finally
        {
            // Runs even if a column lookup throws, so the client cursor is always released.
            cCliente.close();
        }
    }

    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
        switch (item.getItemId())
        {
            // Downloads products from the menu with the same main activity flags that onCreate
            // sets.
            case ACTUALIZAR_PRODUCTOS:
                //descargar productos
                A01_MainActivity.instance.hiloCorre = "descargarProductos";
                A01_MainActivity.instance.hiloResultado = true;
                DescargarProductos dp = new DescargarProductos(instance);
                dp.descargaProductos(1, "");
                break;
            // The cartera download needs a selected client; otherwise the alert explains why
            // nothing happened.
            case ACTUALIZAR_CARTERA:
                if (internalStorage.getInfoCompartido("gestion_ventas", "nit_cliente").equals("") == false)
                {
                    DescargarCartera dc = new DescargarCartera(instance);
                    dc.descargarCartera(1, false);
                } else //no ha seleccionado ningun cliente
                {
                    tituloError = "ALERTA";
                    textoError = "Debe seleccionar un cliente.";
                    showDialog(DIALOGO_ERROR1);
                }
                break;
        }
        // The superclass is called after the item is handled, whichever item it was.
        return super.onMenuItemSelected(featureId, item);
    }


    @Override
    protected void onResume()
    {
        // Makes a new adapter and rereads the global settings on each resume, as onCreate does.
        dbVentas = new VentasDbAdapter(this);
        //
        dbVentas.open();
        ip = dbVentas.getStringFieldTable("global", "ip", 1);
        consultas = "consultasandroid2.php";
        cedula = dbVentas.getStringFieldTable("global", "cedulaVendedor", 1);
        idEmpresa = dbVentas.getStringFieldTable("global", "idEmpresa", 1);
        sucursal = dbVentas.getStringFieldTable("global", "sucursal", 1);
        dbVentas.close();
        descargas = "descargasandroid2.php";
        //
        if (Integer.parseInt(internalStorage.getInfoCompartido("gestion_ventas", "estado")) == 1)
        {
            // "estado" is set to 1 by pedidoCliente just before the product screen opens, and is
            // put back to 0 here on return.
            internalStorage.setInfoCompartido("gestion_ventas", "estado", "0");
        }
        // finish() only schedules closing, so the rest of this method still runs: the selection is
        // reset and the list is reloaded even when the screen is about to close.
        if (Integer.parseInt(internalStorage.getInfoCompartido("gestion_ventas", "estado_pedido")) == 1)
        {
            //Regresar al activity anterior
            finish();
        }
        // Recreates the GPS or sender thread if either was cleared while this screen was away.
        validarHilos();
        instance = this;
        // Clears the selection and order keys again, as in onCreate, but leaves novedad_pedido as
        // it is. After onRestart, which writes "0" to razon_social, this onResume runs and sets it
        // back to "".
        internalStorage.setInfoCompartido("gestion_ventas", "estado_pedido", "0");
        //
        internalStorage.setInfoCompartido("gestion_ventas", "subtotal", "0");
        internalStorage.setInfoCompartido("gestion_ventas", "iva", "0");
        internalStorage.setInfoCompartido("gestion_ventas", "total", "0");
        internalStorage.setInfoCompartido("gestion_ventas", "razon_social", "");
        internalStorage.setInfoCompartido("gestion_ventas", "sucursal_cliente", "");
        internalStorage.setInfoCompartido("gestion_ventas", "nit_cliente", "");
        internalStorage.setInfoCompartido("gestion_ventas", "id_cliente", "0");
        internalStorage.setInfoCompartido("gestion_ventas", "producto_select", "");
        internalStorage.setInfoCompartido("gestion_ventas", "id_pedido", "-1");
        internalStorage.setInfoCompartido("gestion_ventas", "productos", "");
        internalStorage.setInfoCompartido("gestion_ventas", "id_pedido_cambio", "");
        //
        mRazonsociald.setText("Razón social:");
        mCodigoCliented.setText("Código:");
        mContactod.setText("Contacto:");
        mTelefonod.setText("Teléfono:");
        mDirecciond.setText("Dirección:");
        mEmaild.setText("Email:");
        mCupod.setText("Cupo:");
        mSucursal.setText("Sucursal:");
        //
        mTituloClientes.setText("No hay cliente seleccionado");
        // Reloads the list and then hands off to the superclass.
        fillData();
        super.onResume();
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            // Simple alert with the current title and text. OK or Page Up closes it.
            case DIALOGO_ERROR1:
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle(tituloError);
                alertDialog.setMessage(textoError);
                // Setting Neutral Button
                alertDialog.setNeutralButton("OK", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dismissDialog(DIALOGO_ERROR1);
                        removeDialog(DIALOGO_ERROR1);
                    }
                });
                alertDialog.setOnKeyListener(new OnKeyListener()
                {
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                    {
                        // Checking ACTION_DOWN stops the key's up event from closing it a second
                        // time. Returning false lets the key continue to the default handling.
                        if ((keyCode == KeyEvent.KEYCODE_PAGE_UP) && (event.getAction() == KeyEvent.ACTION_DOWN))
                        { //BOTON PAGE UP DE TECLADO
                            dismissDialog(DIALOGO_ERROR1);
                            removeDialog(DIALOGO_ERROR1);
                        }
                        return false;
                    }
                });
                dialogErrores = alertDialog.create();
                return dialogErrores;
            case DIALOGO_NOVEDADES:
                // Iniciar dialog para seleccionar novedad de visita
                AlertDialog.Builder alertDialogNovedades = new AlertDialog.Builder(this);
                alertDialogNovedades.setTitle("Novedad de visita");
                // The adapter is opened only for the novelty query.
                dbVentas.open();
                // Novelty names for the picker. The cursor stays in a field because the choice
                // listener below moves it to read the id and "pendiente" flag. The previous
                // picker is gone by now, so its cursor is closed first.
                if (cNovedades != null) cNovedades.close();
                // The argument "0" is passed through to nombresNovedades as given.
                cNovedades = dbVentas.nombresNovedades("0");
                dbVentas.close();
                // Presets the values to the first row so they match the checked index 0 passed
                // below. If the user presses OK without touching the list, the first novelty is
                // sent. With no rows, the values stay as the previous visit left them.
                if (cNovedades.getCount() > 0)
                {
                    cNovedades.moveToPosition(0);
                    novedadSeleccionada = cNovedades.getInt(cNovedades.getColumnIndexOrThrow("_id"));
                    novedadPendiente = cNovedades.getString(cNovedades.getColumnIndexOrThrow("pendiente"));
                }
                // Shows the "nombre_novedad" column with row 0 checked. whichButton in the
                // listener is the tapped row's position in cNovedades.
                alertDialogNovedades.setSingleChoiceItems(cNovedades, 0, "nombre_novedad", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Moves the shared cursor to the tapped row and copies its _id and
                        // "pendiente" into the fields that EnviarVisitaThread reads.
                        cNovedades.moveToPosition(whichButton);
                        novedadSeleccionada = cNovedades.getInt(cNovedades.getColumnIndexOrThrow("_id"));
                        novedadPendiente = cNovedades.getString(cNovedades.getColumnIndexOrThrow("pendiente"));
                    }
                });
                // Setting OK Button
                alertDialogNovedades.setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Closes the picker and starts the visit thread. blProceso stays true
                        // until the handler shows the result.
                        dismissDialog(DIALOGO_NOVEDADES);
                        removeDialog(DIALOGO_NOVEDADES);
                        EnviarVisitaThread enviarVisitaThread = new EnviarVisitaThread();
                        enviarVisitaThread.start();
                    }
                });
                alertDialogNovedades.setOnKeyListener(new OnKeyListener()
                {
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                    {
                        // Page Up acts like OK. Back only clears blProceso and lets the dialog
                        // close normally.
                        if ((keyCode == KeyEvent.KEYCODE_PAGE_UP) && (event.getAction() == KeyEvent.ACTION_DOWN))
                        { //BOTON PAGE UP DE TECLADO
                            dismissDialog(DIALOGO_NOVEDADES);
                            removeDialog(DIALOGO_NOVEDADES);
                            EnviarVisitaThread enviarVisitaThread = new EnviarVisitaThread();
                            enviarVisitaThread.start();
                        } else if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN))
                        {
                            blProceso = false;
                        }
                        return false;
                    }
                });
                // Setting Negative Button
                alertDialogNovedades.setNegativeButton("Cancelar", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Cancel clears blProceso so the visit button works again.
                        blProceso = false;
                    }
                });
                dialognovedades = alertDialogNovedades.create();
                return dialognovedades;

            case DIALOGO_ERROR2: //resultado del envio de la visita
                AlertDialog.Builder alertDialogResultado = new AlertDialog.Builder(this);
                alertDialogResultado.setTitle(tituloError);
                alertDialogResultado.setMessage(textoError);
                // Cannot be cancelled, so the user has to press OK or Page Up, and both relaunch
                // the list.
                alertDialogResultado.setCancelable(false);
                // Setting Neutral Button
                alertDialogResultado.setNeutralButton("OK", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dismissDialog(DIALOGO_ERROR2);
                        removeDialog(DIALOGO_ERROR2);
                        //Reiniciar la lista de clientes
                        finish();
                        // finish() only marks this screen for closing. A new A20_ListaClientes is
                        // then started with the main activity as the Intent's context, so the list
                        // opens again with a fresh selection and reloaded data.
                        Intent i = new Intent(A01_MainActivity.instance, A20_ListaClientes.class);
                        A20_ListaClientes.instance.startActivity(i);
                    }
                });
                alertDialogResultado.setOnKeyListener(new OnKeyListener()
                {
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                    {
                        if ((keyCode == KeyEvent.KEYCODE_PAGE_UP) && (event.getAction() == KeyEvent.ACTION_DOWN))
                        { //BOTON PAGE UP DE TECLADO
                            dismissDialog(DIALOGO_ERROR2);
                            removeDialog(DIALOGO_ERROR2);
                            //Reiniciar la lista de clientes
                            finish();
                            Intent i = new Intent(A01_MainActivity.instance, A20_ListaClientes.class);
                            A20_ListaClientes.instance.startActivity(i);
                        }
                        return false;
                    }
                });
                dialogErrores = alertDialogResultado.create();
                return dialogErrores;
            case DIALOGO_PROGRESS:
                // Not cancellable. Handler code 3 closes and removes it.
                progressDialog = new ProgressDialog(instance);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage("Enviando información. Por favor espere...");
                progressDialog.setCancelable(false);
                return progressDialog;
        }
        // Any other id gets no dialog.
        return null;
    }

    private void fillData()
    {
        String query;

        // The shared "sucursal" key decides the display column. With 0, rows show razonsocial.
        // Otherwise SQLite builds "concatenado", so for example razonsocial "Tienda" with sucursal
        // "2" shows "Tienda Suc:2". Only rows with disponible=0 are listed.
        if (Integer.parseInt(internalStorage.getInfoCompartido("gestion_ventas", "sucursal")) == 0)
        {
            query = "SELECT * FROM clientes WHERE disponible=0";
        } else
        {
            query = "SELECT *, " + "razonsocial || ' Suc:' || sucursal AS concatenado FROM clientes WHERE disponible=0";
        }
        dbVentas.open();
        // The query's cursor replaces cursorCliente for the new adapter.
        cursorCliente = dbVentas.ejecutarQuerySelect(query);
        dbVentas.close();

        String[] fromclientes;
        if (Integer.parseInt(internalStorage.getInfoCompartido("gestion_ventas", "sucursal")) == 0)
        {
            fromclientes = new String[]{"razonsocial"};
        } else
        {
            fromclientes = new String[]
                    {
                            "concatenado"
                    };
        }
        int[] toclientes = new int[]{R.id.text_table_row};
        // Binds the chosen column to the single text view of each table_row.
        SimpleCursorAdapter simpleCursor = new SimpleCursorAdapter(this, R.layout.table_row, cursorCliente,
                fromclientes, toclientes);
        setListAdapter(simpleCursor);
        // Hands the cursor to the activity so the lifecycle deactivates and requeries it.
        startManagingCursor(cursorCliente);
    }

    private void fillDataBusquedaCodigo()
    {
        String query;

        if (Integer.parseInt(internalStorage.getInfoCompartido("gestion_ventas", "sucursal")) == 0)
        {
            // Substring match on nit. For example "12" matches "3120". onClick only calls this
            // with empty text or text that Integer.parseInt accepts.
            query = "SELECT * FROM clientes WHERE nit like '%" + mCodigo.getText().toString() + "%' and disponible=0";
        } else
        {
            query = "SELECT *, " + "razonsocial || ' Suc:' || sucursal AS concatenado FROM " +
                    "clientes WHERE nit like '%" + mCodigo.getText().toString() + "%' and disponible=0";
        }
        dbVentas.open();
        cursorCliente = dbVentas.ejecutarQuerySelect(query);
        dbVentas.close();

        String[] fromclientes;
        if (Integer.parseInt(internalStorage.getInfoCompartido("gestion_ventas", "sucursal")) == 0)
        {
            fromclientes = new String[]{"razonsocial"};
        } else
        {
            fromclientes = new String[]
                    {
                            "concatenado"
                    };
        }
        int[] toclientes = new int[]{R.id.text_table_row};
        SimpleCursorAdapter simpleCursor = new SimpleCursorAdapter(this, R.layout.table_row, cursorCliente,
                fromclientes, toclientes);
        setListAdapter(simpleCursor);
        startManagingCursor(cursorCliente);
    }

    private void fillDataBusquedaNombre()
    {
        String query;
        //escapar comillas simples del texto buscado
        String nombre = mCodigo.getText().toString().replace("'", "''");

        // Doubling single quotes keeps the SQL literal whole, so "L'Olivo" becomes 'L''Olivo'. The
        // % and _ characters in the text still act as LIKE wildcards.
        if (Integer.parseInt(internalStorage.getInfoCompartido("gestion_ventas", "sucursal")) == 0)
        {
            query = "SELECT * FROM clientes WHERE razonsocial like '%" + nombre + "%' and disponible=0";
        } else
        {
            query = "SELECT *, " + "razonsocial || ' Suc:' || sucursal AS concatenado FROM " +
                    "clientes WHERE razonsocial like '%" + nombre + "%' and disponible=0";
        }
        dbVentas.open();
        cursorCliente = dbVentas.ejecutarQuerySelect(query);
        dbVentas.close();

        String[] fromclientes;
        if (Integer.parseInt(internalStorage.getInfoCompartido("gestion_ventas", "sucursal")) == 0)
        {
            fromclientes = new String[]{"razonsocial"};
        } else
        {
            fromclientes = new String[]
                    {
                            "concatenado"
                    };
        }
        int[] toclientes = new int[]{R.id.text_table_row};
        SimpleCursorAdapter simpleCursor = new SimpleCursorAdapter(this, R.layout.table_row, cursorCliente,
                fromclientes, toclientes);
        setListAdapter(simpleCursor);
        startManagingCursor(cursorCliente);
    }

    private void pedidoCliente()
    {
        // Runs from the order button or the Page Up key.
        Log.d(TAG, "CLIENTE_SELECT:" + internalStorage.getInfoCompartido("gestion_ventas", "nit_cliente"));
        if (internalStorage.getInfoCompartido("gestion_ventas", "nit_cliente").equals("") == false) //ha seleccionado un cliente
        {
            Log.d(TAG, "GENERANDO PEDIDO");
            // The adapter stays open until after the visita updates.
            dbVentas.open();
            Log.d(TAG, "OPEN");
            // Refreshes the fix before reading it. If there is no GPS date, fechaGPS stays "" and the
            // order is saved with an empty GPS date.
            A01_MainActivity.instance.gps.actualizar();
            // If there is no GPS date, fechaGPS stays "" and the order is saved with an empty GPS
            // date.
            String fechaGPS = "";
            if (A01_MainActivity.instance.gps.getFechaGPS() != null)
            {
                fechaGPS = Utilidades.getDate(A01_MainActivity.instance.gps.getFechaGPS());
            }
            // fecha_pedido is stored first because createPedido reads it back from storage.
            internalStorage.setInfoCompartido("gestion_ventas", "fecha_pedido", Utilidades.getDate());
            // Inserts the order with novelty "0" and a final argument of 0; EnviarVisitaThread
            // passes the chosen novelty and 1. The returned id is stored as id_pedido.
            internalStorage.setInfoCompartido("gestion_ventas", "id_pedido",
                    String.valueOf(dbVentas.createPedido(idEmpresa,
                            cedula, internalStorage.getInfoCompartido("gestion_ventas", "nit_cliente"),
                            internalStorage.getInfoCompartido("gestion_ventas", "sucursal_cliente"),
                            internalStorage.getInfoCompartido("gestion_ventas", "razon_social"), "0", "0",
                            Double.toString(A01_MainActivity.instance.gps.getLatitud()),
                            Double.toString(A01_MainActivity.instance.gps.getLongitud()),
                            fechaGPS,
                            internalStorage.getInfoCompartido("gestion_ventas", "fecha_pedido"),
                            internalStorage.getInfoCompartido("gestion_ventas", "dia_ruta") + "", "0", "0", "", "", 0)));

            // The UPDATE goes through ejecutarQuerySelect, and the returned cursor is closed in
            // finally. The tabs before "and" are just whitespace to SQL. An order adds to the
            // counters of types 1 and 3 for today's dia.
            String query = "UPDATE visita SET numero=(numero + 1) WHERE dia = " +
                    Utilidades.getDia() + "		and tipo=1";
            Cursor cursor = null;
            try
            {
                cursor = dbVentas.ejecutarQuerySelect(query);
            } finally
            {
                cursor.close();
            }
            query = "UPDATE visita SET numero=(numero + 1) WHERE dia = " +
                    Utilidades.getDia() + "		and tipo=3";
            try
            {
                cursor = dbVentas.ejecutarQuerySelect(query);
            } finally
            {
                cursor.close();
            }
            // Updates the main activity's daily and monthly order counts and the ratios derived
            // from them. Each ratio is set to 0 when CLIENTES_VISITAR is 0, so there is no
            // division by zero.
            A01_MainActivity.instance.PEDIDOS_DIA++;
            A01_MainActivity.instance.PEDIDOS_MES++;
            if (A01_MainActivity.instance.CLIENTES_VISITAR > 0)
            {
                A01_MainActivity.instance.EFICIENCIA = A01_MainActivity.instance.CLIENTES_VISITADOS / A01_MainActivity.instance.CLIENTES_VISITAR;
            } else
            {
                A01_MainActivity.instance.EFICIENCIA = 0;
            }
            if (A01_MainActivity.instance.CLIENTES_VISITAR > 0)
            {
                A01_MainActivity.instance.EFECTIVIDAD = A01_MainActivity.instance.PEDIDOS_DIA / A01_MainActivity.instance.CLIENTES_VISITAR;
            } else
            {
                A01_MainActivity.instance.EFECTIVIDAD = 0;
            }
            dbVentas.close();
            Log.d(TAG, "IDPEDIDO:" + internalStorage.getInfoCompartido("gestion_ventas", "id_pedido"));
            // estado 1 marks that an order screen was opened. onResume and onRestart set it back
            // to 0.
            internalStorage.setInfoCompartido("gestion_ventas", "estado", "1");
            Intent i = new Intent(this, A21_ListaProductos.class);
            startActivity(i);
        } else //no ha seleccionado ningun cliente
        {
            tituloError = "ALERTA";
            textoError = "Debe seleccionar un cliente.";
            showDialog(DIALOGO_ERROR1);
        }
    }

    private void visitaCliente()
    {
        Log.d(TAG, "Visita CLIENTE_SELECT " + internalStorage.getInfoCompartido("gestion_ventas", "nit_cliente"));
        if (internalStorage.getInfoCompartido("gestion_ventas", "nit_cliente").equals("") == false) //ha seleccionado un cliente
        {
            // Locks the visit button until the picker is cancelled or a result is shown.
            blProceso = true;
            showDialog(DIALOGO_NOVEDADES);
        } else
        { //no ha seleccionado ningun cliente
            blProceso = false;
            tituloError = "ALERTA";
            textoError = "Debe seleccionar un cliente.";
            showDialog(DIALOGO_ERROR1);
        }
    }

    public void validarHilos()
    {
        // Creates the GPS and starts HiloEnviarDatos only when the main activity has none, so
        // repeated calls from onCreate, onResume and onRestart do nothing further.
        if (A01_MainActivity.instance.gps == null)
        {
            A01_MainActivity.instance.gps = new GPS(this);
        }
        if (A01_MainActivity.instance.hiloEnviarDatos == null)
        {
            A01_MainActivity.instance.hiloEnviarDatos = new HiloEnviarDatos(this);
            A01_MainActivity.instance.hiloEnviarDatos.start();
        }

    }

    @Override
    protected void onRestart()
    {
        Log.d("onRestart", "3");
        //
        dbVentas = new VentasDbAdapter(this);
        //
        dbVentas.open();
        // Same reload as onResume, which always follows onRestart in the lifecycle, so the reset
        // runs twice on a restart.
        ip = dbVentas.getStringFieldTable("global", "ip", 1);
        consultas = "consultasandroid2.php";
        cedula = dbVentas.getStringFieldTable("global", "cedulaVendedor", 1);
        idEmpresa = dbVentas.getStringFieldTable("global", "idEmpresa", 1);
        sucursal = dbVentas.getStringFieldTable("global", "sucursal", 1);
        dbVentas.close();
        descargas = "descargasandroid2.php";
        //
        if (Integer.parseInt(internalStorage.getInfoCompartido("gestion_ventas", "estado")) == 1)
        {
            internalStorage.setInfoCompartido("gestion_ventas", "estado", "0");
        }
        // finish() does not return early, so the reset and reload below still run.
        if (Integer.parseInt(internalStorage.getInfoCompartido("gestion_ventas", "estado_pedido")) == 1)
        {
            //Regresar al activity anterior
            finish();
        }
        validarHilos();
        instance = this;
        internalStorage.setInfoCompartido("gestion_ventas", "estado_pedido", "0");
        //
        internalStorage.setInfoCompartido("gestion_ventas", "subtotal", "0");
        internalStorage.setInfoCompartido("gestion_ventas", "iva", "0");
        internalStorage.setInfoCompartido("gestion_ventas", "total", "0");
        // Written as "0" here, but the following onResume sets razon_social to "".
        internalStorage.setInfoCompartido("gestion_ventas", "razon_social", "0");
        internalStorage.setInfoCompartido("gestion_ventas", "sucursal_cliente", "");
        internalStorage.setInfoCompartido("gestion_ventas", "nit_cliente", "");
        internalStorage.setInfoCompartido("gestion_ventas", "id_cliente", "0");
        internalStorage.setInfoCompartido("gestion_ventas", "producto_select", "");
        internalStorage.setInfoCompartido("gestion_ventas", "id_pedido", "-1");
        internalStorage.setInfoCompartido("gestion_ventas", "productos", "");
        internalStorage.setInfoCompartido("gestion_ventas", "id_pedido_cambio", "");
        //
        mRazonsociald.setText("Razón social:");
        mCodigoCliented.setText("Código:");
        mContactod.setText("Contacto:");
        mTelefonod.setText("Teléfono:");
        mDirecciond.setText("Dirección:");
        mEmaild.setText("Email:");
        mCupod.setText("Cupo:");
        mSucursal.setText("Sucursal:");
        //
        mTituloClientes.setText("No hay cliente seleccionado");
        //
        fillData();

        // The superclass call comes after the screen is reset.
        super.onRestart();
    }

    private class EnviarVisitaThread extends Thread
    {
        EnviarVisitaThread()
        {
            super();
            // The thread name combines a fixed prefix with TAG.
            setName("VENTASADR." + TAG);
        }

        /**
         * Runs the whole visit off the UI thread: it marks the client, inserts the visit pedido,
         * adds to counters, builds the URL, and posts handler codes to control the dialogs.
         */
        public void run()
        {
            //Si la novedad no deja pendiente al cliente, se actualiza el estado del cliente a visitado.
            if (novedadPendiente.equals("S") == false)
            {
                // Only a "pendiente" value of exactly "S" keeps the client listed. Any other value
                // sets disponible to 1, which drops the client from the disponible=0 lists.
                dbVentas.open();
                dbVentas.updateClienteDisponible(Long.parseLong(internalStorage.getInfoCompartido("gestion_ventas", "id_cliente")), 1);
                dbVentas.close();
            }
            // Code 2 makes the main thread show the progress spinner.
            handler.sendEmptyMessage(2);
            //1. Crear pedido.
            dbVentas.open();
            // Refreshes the GPS fix before reading the date and coordinates for the visit row and
            // the URL.
            A01_MainActivity.instance.gps.actualizar();
            String fechaGPS = "";
            if (A01_MainActivity.instance.gps.getFechaGPS() != null)
            {
                fechaGPS = Utilidades.getDate(A01_MainActivity.instance.gps.getFechaGPS());
            }
            internalStorage.setInfoCompartido("gestion_ventas", "fecha_pedido", Utilidades.getDate());
            internalStorage.setInfoCompartido("gestion_ventas", "id_pedido",
                    String.valueOf(dbVentas.createPedido(idEmpresa, cedula,
                            internalStorage.getInfoCompartido("gestion_ventas", "nit_cliente"),
                            internalStorage.getInfoCompartido("gestion_ventas", "sucursal_cliente"),
                            internalStorage.getInfoCompartido("gestion_ventas", "razon_social"), "0", "0",
                            Double.toString(A01_MainActivity.instance.gps.getLatitud()),
                            Double.toString(A01_MainActivity.instance.gps.getLongitud()), fechaGPS,
                            internalStorage.getInfoCompartido("gestion_ventas", "fecha_pedido"),
                            internalStorage.getInfoCompartido("gestion_ventas", "dia_ruta") + "", Integer.toString(novedadSeleccionada), "0", "", "", 1)));

            //2. Actualizar la visita.
            String query = "UPDATE visita SET numero=(numero + 1) WHERE dia = " +
                    Utilidades.getDia() + "		and tipo=1";
            // A visit adds to the counters of types 1 and 4 for today's dia; an order uses 1 and
            // 3. Each cursor is closed in finally.
            Cursor cursor = null;
            try
            {
                cursor = dbVentas.ejecutarQuerySelect(query);
            } finally
            {
                cursor.close();
            }
            query = "UPDATE visita SET numero=(numero + 1) WHERE dia = " +
                    Utilidades.getDia() + "		and tipo=4";
            try
            {
                cursor = dbVentas.ejecutarQuerySelect(query);
            } finally
            {
                cursor.close();
            }
            // Counts the visit as a no-purchase and recalculates EFICIENCIA; EFECTIVIDAD is left
            // unchanged here.
            A01_MainActivity.instance.NO_COMPRAS_DIA++;
            A01_MainActivity.instance.NO_COMPRAS_MES++;
            if (A01_MainActivity.instance.CLIENTES_VISITAR > 0)
            {
                A01_MainActivity.instance.EFICIENCIA = A01_MainActivity.instance.CLIENTES_VISITADOS / A01_MainActivity.instance.CLIENTES_VISITAR;
            } else
            {
                A01_MainActivity.instance.EFICIENCIA = 0;
            }
            dbVentas.close();
            Log.d(TAG, "IDPEDIDO:" + internalStorage.getInfoCompartido("gestion_ventas", "id_pedido"));
            //Cambiar espacios en blanco de la fecha (dd-mm-aa hh:mm:ss) por _
            String fecha = internalStorage.getInfoCompartido("gestion_ventas", "fecha_pedido");
            // For example "05-03-24 10:15:00" becomes "05-03-24_10:15:00".
            fecha = fecha.replace(' ', '_');
            // Sucursal and the GPS date get the same space-to-underscore change. The other values
            // are added to the URL as they are.
            String url = ip + descargas
                    + "?opcion=10"
                    + "&empresa=" + idEmpresa
                    + "&cedula=" + cedula
                    + "&dia=" + internalStorage.getInfoCompartido("gestion_ventas", "dia_ruta")
                    + "&novedad=" + novedadSeleccionada
                    + "&nit=" + internalStorage.getInfoCompartido("gestion_ventas", "nit_cliente")
                    + "&sucursal=" + internalStorage.getInfoCompartido("gestion_ventas", "sucursal_cliente").replace(' ', '_')
                    + "&fecha=" + fecha
                    + "&latitud=" + Double.toString(A01_MainActivity.instance.gps.getLatitud())
                    + "&longitud=" + Double.toString(A01_MainActivity.instance.gps.getLongitud())
                    + "&fecha_gps=" + fechaGPS.replace(' ', '_');
            Log.d(TAG, url);
            // With respuesta set to "-2" here, the first branch is taken.
            String respuesta = "-2";
            // Code 3 is posted before the result code on the same handler, so the spinner is
            // removed before the result dialog opens.
            handler.sendEmptyMessage(3);
            if (respuesta.equals("-2"))
                handler.sendEmptyMessage(-2);
            else if (respuesta.equals("+1"))
            {
                Log.d(TAG, "Enviado OK.");
                // Code 1 shows "Visita enviada."; the else branch sends -1, which shows the server
                // error text.
                handler.sendEmptyMessage(1);
            } else
            {
                //Mostrar dialogo de error
                handler.sendEmptyMessage(-1);
            }
        }
    }
}
