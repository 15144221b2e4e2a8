/*
 * Shows the current client's outstanding invoices from the cartera table as an expandable list and
 * records how much is collected on each one. createGroupList queries the rows for the client's
 * nit, and also for the branch when the sucursal flag is not 0. It keeps the cursor in cFacturas,
 * and createChildList then walks the same cursor to build four detail rows per invoice and recount
 * the totals. Tapping a detail row opens a total/partial/none dialog, which writes valorpagar and
 * estado = 1 back to cartera and calls fillData to rebuild everything. The button, the menu item
 * and the PAGE_UP key each continue to A31_TipoRecaudo only when at least one invoice has a
 * positive collection.
 */
package com.fenlatra.gestionventas;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ExpandableListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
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
import android.widget.LinearLayout;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import com.fenlatra.gestionventas.datos.VentasDbAdapter;
import com.fenlatra.gestionventas.util.GPS;
import com.fenlatra.gestionventas.util.HiloEnviarDatos;
import com.fenlatra.gestionventas.util.InternalStorage;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class A30_ListaExpFacturas extends ExpandableListActivity implements View.OnClickListener {

  /**
   * Dialog ids passed to showDialog/removeDialog; each selects one case in onCreateDialog.
   */
  private static final int DIALOGO_NOVEDADES = 0;
  private static final int DIALOGO_ERROR1 = 1;
  private static final int DIALOGO_MENSAJE = 2;
  /**
   * Id of the single options-menu item, matched in onMenuItemSelected.
   */
  private static final int TIPO_REC = Menu.FIRST;
  /**
   * Set in onCreate, onResume and onRestart, and used as the inflater context for the amount
   * dialog and as the Intent context when opening A31_TipoRecaudo.
   */
  public static A30_ListaExpFacturas instance;
  private static String TAG = "A30_ListaFacturas";
  protected Context context;
  public InternalStorage internalStorage;
  private VentasDbAdapter dbVentas;
  /**
   * Cursor from the latest createGroupList; its row positions equal the list's group positions, so
   * a group position can be used directly with moveToPosition.
   */
  private Cursor cFacturas;
  /**
   * Row count of cFacturas, the loop bound in createChildList; 0 when the client has no rows.
   */
  private int numfacturas = 0;
  private AlertDialog dialognovedades, dialogErrores;
  private TextView txtvCodigoCliente, txtvFacturasPagar, txtvValorPagar, txtvSucursal, txtvRazonSocial;
  private LinearLayout linearLayout;
  private ImageButton btnAtras, btnTipoRecaudo;
  /**
   * Must be set before showDialog(DIALOGO_ERROR1), because the builder reads them only when that
   * dialog is created.
   */
  private String tituloError, textoError;
  /**
   * valorFinal is the selected invoice's value and the upper limit for a partial amount;
   * posSeleccionada is the group position of the last tapped detail row.
   */
  private int valorFinal, posSeleccionada;
  /**
   * Invoice number of the selected row, used in the WHERE clause of every UPDATE.
   */
  private String factura;
  /**
   * Both totals are rebuilt from the cursor on each createChildList pass, not kept up
   * incrementally.
   */
  private int numFacturasPagar = 0;
  private int totalPagar = 0;
  /**
   * Index into the single-choice list: 0 total, 1 partial, 2 no collection.
   */
  private int tipoSeleccionado = 0;

  /**
   * Called when the activity is first created.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.p30_listaexp_facturas);
    dbVentas = new VentasDbAdapter(this);
    context = this;
    this.internalStorage = new InternalStorage(context);
    txtvCodigoCliente = (TextView) this.findViewById(R.id.p30_exp_txtv_CodigoCliente);
    Log.d(TAG, "LIsta_Exp_Facturas 1* ");
    Log.d(TAG, "LIsta_Exp_Facturas 2* A01_MainActivity.instance.nitCliente");
    // Header values come from the shared "gestion_ventas" store, not from the cartera query.
    txtvCodigoCliente.setText("C\u00f3digo: " + internalStorage.getInfoCompartido("gestion_ventas", "nit_cliente"));
    Log.d(TAG, "LIsta_Exp_Facturas 3* ");
    txtvSucursal = (TextView) this.findViewById(R.id.p30_exp_txtv_sucursal);
    txtvSucursal.setText("Sucursal: " + internalStorage.getInfoCompartido("gestion_ventas", "sucursal_cliente"));

    txtvRazonSocial = (TextView) this.findViewById(R.id.p30_exp_txtv_RazonSocial);
    txtvRazonSocial.setText("Raz\u00f3n social: " + internalStorage.getInfoCompartido("gestion_ventas", "razon_social"));

    txtvFacturasPagar = (TextView) this.findViewById(R.id.p30_exp_txtv_FacturasPagar);
    txtvValorPagar = (TextView) this.findViewById(R.id.p30_exp_txtv_ValorPagar);
    // A sucursal flag of 0 means branches are not used, so the branch label is removed;
    // createGroupList uses the same flag to decide whether to filter by branch. Integer.parseInt
    // throws NumberFormatException if the stored text is not an integer.
    if (Integer.parseInt(internalStorage.getInfoCompartido("gestion_ventas", "sucursal")) == 0) {
      this.linearLayout = (LinearLayout) this.findViewById(R.id.p30_exp_LinearLayout);
      this.linearLayout.removeView(txtvSucursal);
    }

    btnAtras = (ImageButton) this.findViewById(R.id.p30_ext_btn_atras);
    btnAtras.setOnClickListener(this);

    btnTipoRecaudo = (ImageButton) this.findViewById(R.id.p30_ext_btn_tipo_recaudo);
    btnTipoRecaudo.setOnClickListener(this);

    // instance is assigned before the calls below so the activity is registered before the list is
    // first built.
    instance = this;
    // A01_MainActivity.instance must already exist here; it is also the holder of the GPS and
    // sender-thread fields used in validarHilos.
    A01_MainActivity.instance.InicioRecaudo();
    this.validarHilos();
    // First build of the list; this also fills the "Facturas a pagar" and "Valor recaudo" header
    // labels.
    this.fillData();
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // Android calls this only when no dialog with that id is cached, so each case builds a fresh
    // dialog; the handlers call removeDialog so the next showDialog rebuilds it.
    switch (id) {
      case DIALOGO_NOVEDADES: {
        String[] tipoRecaudo = {
                "Recaudo Total",
                "Recaudo Parcial",
                "Sin Recaudo"
        };
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("Tipo de Recaudo");
        // Item 0 is preselected, which matches onChildClick resetting tipoSeleccionado to 0; if
        // the user presses OK without touching the list, a total collection is recorded.
        alertDialog.setSingleChoiceItems(tipoRecaudo, 0, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int whichButton) {
            tipoSeleccionado = whichButton;
          }
        });
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int whichButton) {
            A30_ListaExpFacturas.this.dismissDialog(DIALOGO_NOVEDADES);
            A30_ListaExpFacturas.this.removeDialog(DIALOGO_NOVEDADES);
            // The row is read again from the cursor at the tapped group position to get the
            // invoice number and value that the chosen action works on.
            cFacturas.moveToPosition(posSeleccionada);
            factura = cFacturas.getString(cFacturas.getColumnIndexOrThrow("factura"));
            valorFinal = cFacturas.getInt(cFacturas.getColumnIndexOrThrow("valor"));

            switch (tipoSeleccionado) {
              case 0:
                dbVentas.open();
                // Total collection: valorpagar is set to the invoice's full value, so a row with
                // valor 50000 ends with valorpagar 50000 and estado 1. The text values are quoted
                // with sqlEscapeString, while valorFinal is an int and is added as is.
                dbVentas.ejecutarQuerySelect("UPDATE cartera SET estado = 1,"
                        + "\t valorpagar = " + valorFinal + " " +
                        "WHERE nit =" + DatabaseUtils.sqlEscapeString(internalStorage.getInfoCompartido("gestion_ventas", "nit_cliente")) +
                        " \t\t" +
                        "AND factura=" + DatabaseUtils.sqlEscapeString(factura));
                dbVentas.close();
                // Requerying rebuilds the list and recounts numFacturasPagar and totalPagar so the
                // header shows the new collection.
                fillData();
                break;
              case 1:
                // A cancelled amount dialog stays cached with the old title and text.
                removeDialog(DIALOGO_MENSAJE);
                showDialog(DIALOGO_MENSAJE);
                break;
              // No collection still marks the row with estado 1, but valorpagar 0 keeps it out of
              // numFacturasPagar and totalPagar.
              case 2:
                dbVentas.open();
                dbVentas.ejecutarQuerySelect("UPDATE cartera SET estado = 1,"
                        + "\t valorpagar = 0 " +
                        "WHERE nit =" + DatabaseUtils.sqlEscapeString(internalStorage.getInfoCompartido("gestion_ventas", "nit_cliente")) +
                        "      " +
                        "AND factura=" + DatabaseUtils.sqlEscapeString(factura));
                dbVentas.close();
                fillData();
                break;

              default:
                break;
            }
          }
        });
        alertDialog.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int whichButton) {
            // Canceled.
          }
        });

        // PAGE_UP on key down runs the same steps as the OK button; returning false reports the
        // key as not consumed.
        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
          @Override
          public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_PAGE_UP) {
              if (event.getAction() == KeyEvent.ACTION_DOWN) {
                A30_ListaExpFacturas.this.dismissDialog(DIALOGO_NOVEDADES);
                A30_ListaExpFacturas.this.removeDialog(DIALOGO_NOVEDADES);
                cFacturas.moveToPosition(posSeleccionada);
                factura = cFacturas.getString(cFacturas.getColumnIndexOrThrow("factura"));
                valorFinal = cFacturas.getInt(cFacturas.getColumnIndexOrThrow("valor"));

                switch (tipoSeleccionado) {
                  case 0:
                    dbVentas.open();
                    dbVentas.ejecutarQuerySelect("UPDATE cartera SET estado = 1,"
                            + "\t valorpagar = " + valorFinal + " " +
                            "WHERE nit =" + DatabaseUtils.sqlEscapeString(internalStorage.getInfoCompartido("gestion_ventas", "nit_cliente")) +
                            " \t\t" +
                            "AND factura=" + DatabaseUtils.sqlEscapeString(factura));
                    dbVentas.close();
                    fillData();
                    break;
                  case 1:
                    removeDialog(DIALOGO_MENSAJE);
                    showDialog(DIALOGO_MENSAJE);
                    break;
                  case 2:
                    dbVentas.open();
                    dbVentas.ejecutarQuerySelect("UPDATE cartera SET estado = 1,"
                            + "\t valorpagar = 0 " +
                            "WHERE nit =" + DatabaseUtils.sqlEscapeString(internalStorage.getInfoCompartido("gestion_ventas", "nit_cliente")) +
                            "      " +
                            "AND factura=" + DatabaseUtils.sqlEscapeString(factura));
                    dbVentas.close();
                    fillData();
                    break;

                  default:
                    break;
                }
              }
            }
            return false;
          }
        });
        dialognovedades = alertDialog.create();
        return dialognovedades;
      }


      case DIALOGO_ERROR1: {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        // Title and text are fixed when the dialog is built, which is why the OK and PAGE_UP
        // handlers remove it after dismissing.
        alertDialog.setTitle(tituloError);
        alertDialog.setMessage(textoError);

        alertDialog.setNeutralButton("OK", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            A30_ListaExpFacturas.this.dismissDialog(DIALOGO_ERROR1);
            A30_ListaExpFacturas.this.removeDialog(DIALOGO_ERROR1);
          }
        });
        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
          @Override
          public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_PAGE_UP) {
              if (event.getAction() == KeyEvent.ACTION_DOWN) {
                A30_ListaExpFacturas.this.dismissDialog(DIALOGO_ERROR1);
                A30_ListaExpFacturas.this.removeDialog(DIALOGO_ERROR1);
              }
            }
            return false;
          }
        });
        dialogErrores = alertDialog.create();
        return dialogErrores;
      }
      case DIALOGO_MENSAJE: {
        // The text-entry layout supplies the EditText that holds the amount typed for a partial
        // collection.
        LayoutInflater factory = LayoutInflater.from(instance);
        final View textEntryView = factory.inflate(R.layout.alert_dialog_text_entry, null);
        final EditText edtValor = (EditText) textEntryView.findViewById(R.id.edt_ValorPagar);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        // The title shows the invoice value that was read when the type dialog was confirmed.
        alertDialog.setTitle("Valor a Recaudar de " + valorFinal);
        alertDialog.setView(textEntryView);

        alertDialog.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {

            int valorRecaudo = 0;

            A30_ListaExpFacturas.this.dismissDialog(DIALOGO_MENSAJE);
            A30_ListaExpFacturas.this.removeDialog(DIALOGO_MENSAJE);

            // Empty input counts as 0. Integer.parseInt throws NumberFormatException for text that
            // is not a whole number within int range.
            if (edtValor.getText().toString().length() > 0) {
              valorRecaudo = Integer.parseInt(edtValor.getText().toString());
            }
            // Only amounts above the invoice value are rejected, and an equal amount is accepted.
            // With valorFinal 50000, an input of 60000 shows the error dialog, 50000 is stored,
            // and an empty field stores 0, which does not count as a collection.
            if (valorRecaudo > valorFinal) {
              tituloError = "ERROR";
              textoError = "El valor a pagar es mayor al de la factura.";
              showDialog(DIALOGO_ERROR1);
            } else {
              // Same UPDATE shape as the total case, but with the typed amount as valorpagar.
              String query = "UPDATE cartera SET estado = 1,"
                      + "    valorpagar = " + valorRecaudo + " " +
                      "WHERE nit =" + DatabaseUtils.sqlEscapeString(internalStorage.getInfoCompartido("gestion_ventas", "nit_cliente")) +
                      "\t\t" +
                      "AND factura=" + DatabaseUtils.sqlEscapeString(factura);

              dbVentas.open();
              dbVentas.ejecutarQuerySelect(query);
              dbVentas.close();
              fillData();
            }
          }
        });

        // PAGE_UP on key down repeats the Aceptar logic: it validates against valorFinal, then
        // either shows the error or stores the amount and refreshes.
        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
          @Override
          public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_PAGE_UP) {
              if (event.getAction() == KeyEvent.ACTION_DOWN) {
                int valorRecaudo = 0;
                A30_ListaExpFacturas.this.dismissDialog(DIALOGO_MENSAJE);
                A30_ListaExpFacturas.this.removeDialog(DIALOGO_MENSAJE);

                if (edtValor.getText().toString().length() > 0) {
                  valorRecaudo = Integer.parseInt(edtValor.getText().toString());
                }
                if (valorRecaudo > valorFinal) {
                  tituloError = "ERROR";
                  textoError = "El valor a pagar es mayor al de la factura.";
                  showDialog(DIALOGO_ERROR1);
                } else {
                  String query = "UPDATE cartera SET estado = 1,"
                          + "    valorpagar = " + valorRecaudo + " " +
                          "WHERE nit =" + DatabaseUtils.sqlEscapeString(internalStorage.getInfoCompartido("gestion_ventas", "nit_cliente")) +
                          "\t\t" +
                          "AND factura=" + DatabaseUtils.sqlEscapeString(factura);

                  dbVentas.open();
                  dbVentas.ejecutarQuerySelect(query);
                  dbVentas.close();
                  fillData();
                }
              }
            }
            return false;
          }
        });


        alertDialog.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            // Canceled.
          }
        });

        dialogErrores = alertDialog.create();
        return dialogErrores;
      }
    }
    // Unknown ids produce no dialog.
    return null;
  }


  @Override
  public boolean onChildClick(
          ExpandableListView parent,
          View v,
          int groupPosition,
          int childPosition,
          long id) {
    tipoSeleccionado = 0;
    // The group position is stored because the dialog handlers read the invoice from the cursor at
    // this position later.
    posSeleccionada = groupPosition;
    // A dialog closed with Cancelar or Back stays cached with its last choice checked, so it is
    // built again here.
    removeDialog(DIALOGO_NOVEDADES);
    showDialog(DIALOGO_NOVEDADES);
    // Returning false reports the click as not handled by this method.
    return false;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    // One menu entry that runs the same gate as the tipo-recaudo button.
    menu.add(0, TIPO_REC, 0, "Tipo de Recaudo").setIcon(
            R.drawable.tiporec);
    return true;
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean handled = false;
    // PAGE_UP on the list screen acts like the tipo-recaudo button, and the key is reported
    // handled whichever branch runs.
    if (keyCode == KeyEvent.KEYCODE_PAGE_UP) {
      // Blocks moving on until at least one invoice has a positive valorpagar, as counted by the
      // last createChildList.
      if (numFacturasPagar <= 0) {
        tituloError = "ALERTA";
        textoError = "Al menos una factura debe tener recaudo.";
        showDialog(DIALOGO_ERROR1);
      } else {
        // The collected total is stored as text in slot 9 of the shared DetallesRecaudo array
        // before A31_TipoRecaudo starts.
        A01_MainActivity.instance.DetallesRecaudo[9] = Integer.toString(totalPagar);
        Intent i = new Intent(instance, A31_TipoRecaudo.class);
        instance.startActivity(i);
      }
      handled = true;
    } else {
      // All other keys, including Back, keep their default handling.
      handled = super.onKeyDown(keyCode, event);
    }
    return handled;
  }

  @Override
  public boolean onMenuItemSelected(int featureId, MenuItem item) {
    switch (item.getItemId()) {
      case TIPO_REC:
        if (numFacturasPagar <= 0) {
          tituloError = "ALERTA";
          textoError = "Al menos una factura debe tener recaudo.";
          showDialog(DIALOGO_ERROR1);
        } else {
          A01_MainActivity.instance.DetallesRecaudo[9] = Integer.toString(totalPagar);
          Intent i = new Intent(instance, A31_TipoRecaudo.class);
          instance.startActivity(i);
        }
        break;
    }
    // The superclass runs after the item is handled, whichever id it has.
    return super.onMenuItemSelected(featureId, item);
  }


  /**
   * Builds one list of four name/value maps per cursor row, in cursor order. It relies on
   * createGroupList having just set cFacturas and numfacturas, so the children line up with the
   * groups.
   */
  private List<ArrayList<HashMap<String, String>>> createChildList() {

    ArrayList<ArrayList<HashMap<String, String>>> result = new ArrayList<ArrayList<HashMap<String, String>>>();
    // Totals are reset here because this method recounts them from scratch on each rebuild.
    this.numFacturasPagar = 0;
    this.totalPagar = 0;
    // The currency format follows the device's default locale; only the invoice value and the
    // header total use it.
    NumberFormat formatter = NumberFormat.getCurrencyInstance();
    for (int i = 0; i < numfacturas; i++) {
      ArrayList<HashMap<String, String>> secList = new ArrayList<HashMap<String, String>>();
      cFacturas.moveToPosition(i);
      HashMap<String, String> child = new HashMap<String, String>();
      child.put("nombre", "Fecha factura");
      child.put("valor", (cFacturas.getString(cFacturas.getColumnIndexOrThrow("fechafactura"))));
      secList.add(child);

      child = new HashMap<String, String>();

      child.put("nombre", "Fecha vencimiento");
      child.put("valor", (cFacturas.getString(cFacturas.getColumnIndexOrThrow("fechavencimiento"))));
      secList.add(child);

      child = new HashMap<String, String>();
      child.put("nombre", "Valor");
      // The invoice value is shown as currency, while the collected amount below is shown as a
      // plain integer.
      child.put("valor", formatter.format(cFacturas.getInt(cFacturas.getColumnIndexOrThrow("valor"))));
      secList.add(child);

      child = new HashMap<String, String>();

      child.put("nombre", "Recaudo");
      int valorRecaudo = cFacturas.getInt(cFacturas.getColumnIndexOrThrow("valorpagar"));
      // Only positive valorpagar values add to totalPagar, and numFacturasPagar counts the rows
      // that have such a collection.
      if (valorRecaudo > 0) {
        this.totalPagar += valorRecaudo;
        Log.i(TAG, "totalPagar " + totalPagar);
        this.numFacturasPagar++;
      }
      child.put("valor", Integer.toString(valorRecaudo));
      secList.add(child);

      result.add(secList);
    }

    // Worked example: rows with valorpagar 30000, 0 and 20000 give "Facturas a pagar: 2" and a
    // total of 50000 in the local currency format.
    this.txtvFacturasPagar.setText("Facturas a pagar: " + this.numFacturasPagar);
    this.txtvValorPagar.setText("Valor recaudo: " + formatter.format(this.totalPagar));
    return result;
  }

  /**
   * Runs the client's cartera query, keeps the cursor for later reads, and returns one map per row
   * holding only the invoice number for the group rows.
   */
  private List<HashMap<String, String>> createGroupList() {

    ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
    String query = "";
    // With the flag at 0, every row for the client's nit is listed; otherwise only rows whose
    // sucursal matches the client's branch are listed.
    if (Integer.parseInt(internalStorage.getInfoCompartido("gestion_ventas", "sucursal")) == 0) {
      query = "SELECT * FROM cartera WHERE"
              + "\tnit =" + DatabaseUtils.sqlEscapeString(internalStorage.getInfoCompartido("gestion_ventas", "nit_cliente"));
    } else {
      query = "SELECT * FROM cartera WHERE"
              + "\tnit =" + DatabaseUtils.sqlEscapeString(internalStorage.getInfoCompartido("gestion_ventas", "nit_cliente")) + " AND "
              + "\t\tsucursal = " + DatabaseUtils.sqlEscapeString(internalStorage.getInfoCompartido("gestion_ventas", "sucursal_cliente"));
    }
    dbVentas.open();
    // cFacturas stays in the field so that onChildClick and the dialog handlers can read rows by
    // position. The cursor it replaces is no longer read, so it is closed.
    if (cFacturas != null) {
      cFacturas.close();
    }
    cFacturas = dbVentas.ejecutarQuerySelect(query);
    dbVentas.close();
    HashMap<String, String> m;
    // numfacturas is taken here so createChildList loops over exactly the rows returned.
    numfacturas = cFacturas.getCount();
    // moveToFirst is false on an empty result, giving an empty group list and numfacturas 0.
    if (cFacturas.moveToFirst()) {
      do {
        m = new HashMap<String, String>();
        m.put("factura", cFacturas.getString(cFacturas.getColumnIndex("factura")));
        result.add(m);
      } while (cFacturas.moveToNext());
    }
    return result;
  }

  /**
   * Called after every change to cartera as well as on create, resume and restart. Java evaluates
   * arguments left to right, so createGroupList replaces the cursor before createChildList reads
   * it.
   */
  private void fillData() {
    SimpleExpandableListAdapter expListAdapter =
            new SimpleExpandableListAdapter(
                    this,
                    createGroupList(),                            // Creacion de la lista con los padres
                    R.layout.group_row,                            // ID del layout del padre
                    new String[]{"factura"},        // Nombre de la columna en la BD
                    new int[]{R.id.childname},            // ID de los TextView donde se pondran los valores del anterior array [groupname]
                    createChildList(),                            // Creación de la lista con los hijos
                    R.layout.child_row,                        // ID del layout del hijo
                    new String[]{"nombre", "valor"},    // Nombres de los Mapas que contienen los valores (HashMap <"keyName"," keyValue">)
                    new int[]{R.id.childname, R.id.txv_Valor}    // IDs de los TextViews donde se pondran los nombres de los hijos y los valores
            );
    // Replacing the adapter redraws the list; groups start collapsed again after each rebuild.
    setListAdapter(expListAdapter);                        // Asignar el adaptador al control
  }


  @Override
  public void onClick(View v) {
    // The back button closes only this screen.
    if (v.equals(btnAtras)) {
      finish();
    } else if (v.equals(btnTipoRecaudo)) {
      // Same gate as the PAGE_UP key and the menu item: at least one collected invoice is needed
      // to continue.
      if (numFacturasPagar <= 0) {
        tituloError = "ALERTA";
        textoError = "Al menos una factura debe tener recaudo.";
        showDialog(DIALOGO_ERROR1);
      } else {
        A01_MainActivity.instance.DetallesRecaudo[9] = Integer.toString(totalPagar);
        Intent i = new Intent(instance, A31_TipoRecaudo.class);
        instance.startActivity(i);
      }
    }
  }

  /**
   * Creates the GPS helper and starts the data-sending thread only if the main activity does not
   * already hold them, so one of each is shared by all screens that call this.
   */
  public void validarHilos() {
    if (A01_MainActivity.instance.gps == null) {
      A01_MainActivity.instance.gps = new GPS(this);
    }
    if (A01_MainActivity.instance.hiloEnviarDatos == null) {
      //Envio de datos
      A01_MainActivity.instance.hiloEnviarDatos = new HiloEnviarDatos(this);
      A01_MainActivity.instance.hiloEnviarDatos.start();
    }
  }

  @Override
  protected void onResume() {
    // Each return to the foreground checks the background helpers again and rebuilds the list from
    // the database.
    Log.d("onResume", "3");
    validarHilos();
    instance = this;
    fillData();
    super.onResume();
  }

  @Override
  protected void onRestart() {
    // In the Android lifecycle onRestart is followed by onStart and onResume, so a restarted
    // activity runs validarHilos and fillData twice in a row.
    Log.d("onResume", "3");
    this.validarHilos();
    instance = this;
    fillData();
    super.onRestart();
  }


}
