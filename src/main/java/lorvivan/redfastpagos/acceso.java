/*
 * Login screen that authenticates a user either through a web service or by sending an SMS, chosen
 * by the WEB flag kept in AccountData and switched by the on-screen toggle. onCreate asks for SMS,
 * phone-state and location permissions, pre-fills credentials saved on the first run, and can jump
 * straight to the menu when a remembered password exists. A login needs a network location fix
 * first: onLocationChanged fills latitude and longitude, which the click handler checks and sends
 * along. Web replies come back through processFinish, which parses fields with leer_campo and
 * opens OTP validation, a data form or the menu.
 */
package lorvivan.redfastpagos;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class acceso extends AppCompatActivity implements AsyncResponse, LocationListener {
    /**
     * Request code passed to consultarPermiso for READ_PHONE_STATE; it shares the value 1 with
     * REQUEST_CODE_SMS and REQUEST_LOCATION_PERMISSION, so results for those requests can't be
     * told apart by code.
     */
    private static final Integer PHONESTATS = 1;
    private TextView txversion;
    private CheckBox Estado;
    private Button Acceso;
    /**
     * Copy of the remember-me checkbox at the last login click; processFinish stores it as the
     * recovery flag or passes it on to ValidarToken.
     */
    private boolean check = false;
    private Context context;
    private ProgressDialog progress;
    /**
     * Request code for RECEIVE_SMS, used by verificar; onRequestPermissionsResult only logs it.
     */
    private int MY_PERMISSIONS_REQUEST_SMS_RECEIVE = 10;
    private ToggleButton toggBtn;
    private EditText txtUsuario;
    private EditText txtClave;

    /**
     * Credentials captured on click before the inputs are cleared; processFinish reads these
     * because the text fields are empty by the time the reply arrives.
     */
    private String clave = "";
    private String usuario = "";
    private AccountData account;
    /**
     * Zero means no fix yet; the login click refuses to go on while either coordinate is still
     * 0.0, and onLocationChanged is the only writer.
     */
    double latitude = 0.0;
    double longitude = 0.0;
    private LocationManager locationManager;

    private static final int REQUEST_LOCATION_PERMISSION = 1;
    private static final int REQUEST_CODE_SMS = 1;
    /**
     * The only request code handled by the switch in onRequestPermissionsResult; a grant under it
     * starts the single location update.
     */
    private static final int REQUEST_CODE_LOCATION = 123;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acceso);
        context = acceso.this;
        txversion = findViewById(R.id.txversion);
        // Shown on screen as "Version 2.0".
        int codversion = 2;
        txversion.setText("Version " + codversion + ".0");
        Estado = findViewById(R.id.estado);
        Acceso = findViewById(R.id.btnEnviar);
        account = AccountData.getInstance(this);
        // Asked at once so a location fix can start as soon as the user grants it; the answer
        // arrives under REQUEST_CODE_LOCATION.
        requestLocationPermissions();

        txtUsuario = findViewById(R.id.txUsuario);
        txtClave = findViewById(R.id.txClave);
        String firstRun = account.getFirstRun();
        // getFirstRun holds "user_password" saved after the first SMS login; once read it is
        // replaced by "*", whose length of 1 fails this check, so the fields are pre-filled only
        // once. Example: "abc_12_34" splits at the last underscore into user "abc_12" and password
        // "34".
        if (firstRun.length() > 2) {
            account.setFirstRun("*");
            txtUsuario.setText(firstRun.substring(0, firstRun.lastIndexOf("_")));
            txtClave.setText(firstRun.substring(firstRun.lastIndexOf("_") + 1));
        }
        toggBtn = findViewById(R.id.toggBtn);

        toggBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Persists the mode at once; this screen's click handler and cambioclave both read
                // isWEB to choose web service or SMS.
                account.setWEB(isChecked);

            }
        });
        boolean web = account.isWEB();
        // Restoring the stored state can fire the listener above, which only writes the same value
        // back.
        toggBtn.setChecked(web);

        try {
            verificar();
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_DENIED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS}, REQUEST_CODE_SMS);

            } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS}, REQUEST_CODE_SMS);
            }
            Boolean recovery = account.isRecovery();
            String password = account.getPassword();
            consultarPermiso(Manifest.permission.READ_PHONE_STATE, PHONESTATS);

            // Remember-me shortcut: when recovery is stored as true and a password exists, the
            // menu opens without a new login; this activity is not finished, so it stays behind
            // the menu.
            if (recovery && password.length() > 0 && account.getPassword().length() > 0) {
                Intent intent = new Intent(this, menu.class);
                startActivity(intent);
            }
        } catch (Exception e) {

        }


        Acceso.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {

                    // Asks for SMS permissions again on every click; the click does not wait for
                    // the answer.
                    verificar();
                    // Either fine or coarse location is enough; without one no coordinates can
                    // arrive.
                    if(!checkLocationPermission()){
                        showToast("Acepte los permisos");
                        return;
                    }else{
                        // A coordinate of exactly 0.0 is read as "no fix yet", so the user must
                        // retry after onLocationChanged has run.
                        if(longitude==0 || latitude==0){
                            showToast("Intente de nuevo");
                            return;
                        }

                    }
                    clave = txtClave.getText().toString();
                    usuario = txtUsuario.getText().toString();
                    // Target number for SMS mode; the message is the PARAMETRO_ACCESO string
                    // followed by password, user and 3 (the same value sent as pts_Plataforma in
                    // web mode), separated by spaces.
                    String phone = account.getPhone();
                    //Creación del mensaje con los parametros

                    String message = getResources().getString(R.string.PARAMETRO_ACCESO) + " " + clave + " " + usuario + " 3";

                    // The checkbox choice is stored right away, before the login has succeeded.
                    if (Estado.isChecked()) {
                        check = true;
                        account.setRecovery(true);

                    } else {
                        check = false;
                        account.setRecovery(false);
                    }

                    // Both fields need at least two characters; a single character is rejected
                    // like an empty field.
                    if (clave.length() > 1 && usuario.length() > 1) {

                        Log.v("lonlan", "" + longitude);

                        Log.v("lonlan", "" + latitude);


                        // Inputs are cleared before the request; the values live on in clave and
                        // usuario.
                        txtUsuario.setText("");
                        txtClave.setText("");
                        if (account.isWEB()) {
                            // Shows a non-cancelable dialog that processFinish closes when the
                            // LOGIN reply arrives.
                            iniciarWS();
                            // Arguments after the action tag "LOGIN" are name/value pairs; the
                            // coordinates are sent as their decimal text.
                            new AsyncCallWS(acceso.this).execute(
                                    "https://ws.example/app_ws/WS_API_Productos_App.asmx", //Url intalacion
                                    "http://ws.example/webservices", //header
                                    "http://ws.example/webservices/ValidarCliente", //metodo
                                    "ValidarCliente", //nombre del metodo
                                    "LOGIN", //tipo de accion
                                    "pts_Usuario", usuario,
                                    "pts_Clave", clave,
                                    "pts_Plataforma","3",
                                    "pts_Latitud",""+latitude,
                                    "pts_Longitud",""+longitude
                            );


                        } else {
                            // Saves "user_password" only when never set, so onCreate can pre-fill
                            // it once on the next start.
                            if (account.getFirstRun().equals("")) {
                                account.setFirstRun(usuario + "_" + clave);
                            }
                            // Sent without delivery callbacks; loader takes over and gets the
                            // credentials and remember-me flag as extras.
                            SmsManager.getDefault().sendTextMessage(phone, null, message, null, null);
                            Toast.makeText(acceso.this, "Accediendo al Sistema! ", Toast.LENGTH_LONG).show();
                            Intent p = new Intent(acceso.this, loader.class);
                            p.putExtra("Clave", clave);
                            p.putExtra("Usuario", usuario);
                            p.putExtra("Check", check);
                            startActivity(p);
                        }
                    } else {

                        showToast("¡No Se Aceptan Campos Vacios! ");
                    }

                } catch (Exception e) {
                    // Any exception in the steps above, including an SMS send failure, ends here
                    // with one generic message.
                    showToast("Fallo el envio");
                    e.printStackTrace();

                }

            }
        });
        // When a location permission is already held, one network-provider fix is requested now;
        // otherwise a later grant reported under REQUEST_CODE_LOCATION starts it.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
        } else {

            // requestSingleUpdate delivers one fix to onLocationChanged and then stops; a null
            // Looper means the calling thread's looper is used.
            locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, null);

        }
    }

    /**
     * True when fine or coarse location is granted; it also re-fetches the LocationManager, which
     * onRequestPermissionsResult then uses.
     */
    private boolean checkLocationPermission() {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            return true;
        } else {
            return false;
        }
    }



    private void requestLocationPermissions() {
        ActivityCompat.requestPermissions(this,
                new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                },
                REQUEST_CODE_LOCATION);
    }



    private void requestAllPermissions() {
        String[] smsPermissions = {
                Manifest.permission.SEND_SMS,
                Manifest.permission.READ_PHONE_STATE
        };

        String[] locationPermissions = {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        };

        // Solicitar permisos SMS
        ActivityCompat.requestPermissions(this, smsPermissions, REQUEST_CODE_SMS);

        // Solicitar permisos de ubicación
        ActivityCompat.requestPermissions(this, locationPermissions, REQUEST_CODE_LOCATION);
    }

    /**
     * Kept in progress so processFinish can cancel it; it must be shown before the LOGIN request
     * starts.
     */
    private void iniciarWS() {
        progress = new ProgressDialog(acceso.this);
        progress.setMessage("Iniciando ...");
        progress.setProgress(0);
        progress.setCancelable(false);
        progress.show();

    }

    /**
     * RECEIVE_SMS is requested on every call, even when already granted, in which case the system
     * answers without a dialog.
     */
    private void verificar() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_DENIED || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS}, REQUEST_CODE_SMS);
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.RECEIVE_SMS},
                MY_PERMISSIONS_REQUEST_SMS_RECEIVE);
    }

    /**
     * Builds a toast from the custom toast layout, centered vertically and shown long.
     */
    private void showToast(String txt) {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.toast, findViewById(R.id.toast_layout_root));
        TextView txt1 = layout.findViewById(R.id.text);
        txt1.setText(txt);
        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only logs; this code belongs to the RECEIVE_SMS request from verificar.
        if (requestCode == MY_PERMISSIONS_REQUEST_SMS_RECEIVE) {
            Log.i("TAG", "MY_PERMISSIONS_REQUEST_SMS_RECEIVE --> YES");

        }
        switch (requestCode) {
            case REQUEST_CODE_LOCATION:
                // Proceeds when any location permission is now held, not only the ones just asked
                // for, and then requests one network fix.
                if (grantResults.length > 0 && checkLocationPermission()) {
                    // Permission granted, start getting location
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, null);
                } else {
                    Toast.makeText(this, "Location permission denied", Toast.LENGTH_SHORT).show();
                }
                break;
        }

    }


    /**
     * Requests one permission under the given code only while it is not granted.
     */
    private void consultarPermiso(String permiso, Integer APP_PERMISSIONS) {

        if (ContextCompat.checkSelfPermission(this, permiso) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permiso)) {
                ActivityCompat.requestPermissions(this, new String[]{permiso}, APP_PERMISSIONS);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{permiso}, APP_PERMISSIONS);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a pending single update so the listener is not called after the activity is
        // gone.
        locationManager.removeUpdates(this);

    }

    /**
     * Reads a field from a reply shaped like "name=value;name=value;": the text after the first
     * match of search, up to the next ";", with "=" removed. Example:
     * "pts_CodigoRespuesta=200;pts_Token=ab;" with "pts_CodigoRespuesta" gives "200". A missing
     * field leaves no second piece, the index error is caught and "" is returned. split treats
     * search as a regex.
     */
    static String leer_campo(String response, String search) {
        String token = "";
        try {
            token = response.split(search)[1].split(";")[0].replace("=", "");
        } catch (Exception e) {
        }
        return token;
    }

    @Override
    public void processFinish(String output, String accion) {
        String token = "";
        // Only LOGIN is sent from this screen; other actions are ignored.
        if (accion.equals("LOGIN")) {
            progress.cancel();

            String respuesta = leer_campo(output, "pts_CodigoRespuesta");
            // Any code other than "200", including "" for an unreadable reply, is shown as wrong
            // credentials.
            if (respuesta.equals("200")) {
                String solicitar_otp = "";
                try {
                    solicitar_otp = leer_campo(output, "pts_Solicitar_OTP");
                    token = leer_campo(output, "pts_Token");
                } catch (Exception e) {
                }
                String actualizaDatos = "0";
                try {
                    actualizaDatos = leer_campo(output, "pts_ActualizaDatos");
                } catch (Exception e) {
                }
                account.setUser(usuario);
                account.setSolicitaOTP( solicitar_otp);
                account.setActualizarDatos( actualizaDatos);
                // OTP step: password, remember-me flag and token go to ValidarToken as extras;
                // only the user and the two flags are saved here.
                if (solicitar_otp.equals("1")) {
                    Intent p = new Intent(getApplicationContext(), ValidarToken.class);
                    p.putExtra("Clave", clave);
                    p.putExtra("Check", check);
                    p.putExtra("TOKEN",token);
                    startActivity(p);
                } else {
                    // No OTP: the login is final, so remember-me flag, credentials and token are
                    // persisted before leaving.
                    account.setRecovery(check);
                    account.setPassword(clave);
                    account.setUser(usuario);
                    account.setToken(token);
                    // Only "1" opens the data form; "0", "" for a missing field or anything else
                    // opens the menu.
                    if(actualizaDatos.equals("1")){
                        Intent intent = new Intent(getApplicationContext(), Formulario.class);
                        startActivity(intent);
                    }else{
                        Intent p = new Intent(getApplicationContext(), menu.class);
                        startActivity(p);

                    }

                }
            } else {
                showToast("Datos Incorrectos");
            }


        }

    }

    @Override
    public void onLocationChanged(@NonNull Location location) {

        // A fix at exactly 0.0 on either axis still counts as no fix for the login check.
        latitude = location.getLatitude();
        longitude = location.getLongitude();

    }

    /**
     * Status and provider changes are not acted on; each of these calls goes to the interface
     * default.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        LocationListener.super.onStatusChanged(provider, status, extras);
    }

    @Override
    public void onProviderEnabled(@NonNull String provider) {
        LocationListener.super.onProviderEnabled(provider);
    }

    @Override
    public void onProviderDisabled(@NonNull String provider) {
        LocationListener.super.onProviderDisabled(provider);
    }
}
