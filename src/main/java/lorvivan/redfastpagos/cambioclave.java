/*
 * Password change screen with two modes chosen by AccountData.isWEB. In web mode the user first
 * requests an OTP through the web service; the reply stores a data-update token and reveals the
 * change button, whose click sends old and new password, session token, that token and the OTP. In
 * SMS mode the click texts old and new password to the account's phone, and a receiver registered
 * in onCreate waits for a success SMS from that number. Both paths share clavenueva, which is
 * saved as the password only once confirmation arrives.
 */
package lorvivan.redfastpagos;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class cambioclave extends AppCompatActivity implements AsyncResponse {
    private Button btnCclave;
    private Button btn_solicitar_otp;
    private BroadcastReceiver receiver;
    private EditText et_pass;
    private EditText txcontrasenia;
    private EditText txcontraseniaconfir;
    private EditText tx_otp;
    /**
     * New password waiting for confirmation; set on a valid click and saved to AccountData only
     * from processFinish (code 200) or from the success SMS.
     */
    private String clavenueva;
    private AccountData account;
    private ProgressDialog progress;
    /**
     * Token from the solicitarOTP reply, sent back with the CambioClave call; empty until an OTP
     * has been requested.
     */
    private String TokenActualizarDatos = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cambioclave);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ImageButton btnRegresar = findViewById(R.id.btnRegresarcc);
        et_pass = findViewById(R.id.et_pass);
        txcontrasenia = findViewById(R.id.txcontrasenia);
        txcontraseniaconfir = findViewById(R.id.txcontraseniaconfir);
        btnCclave = findViewById(R.id.btnCclave);
        btn_solicitar_otp = findViewById(R.id.btn_solicitar_otp);
        tx_otp = findViewById(R.id.tx_otp);

        account = AccountData.getInstance(this);
        // One dialog reused for both web calls; processFinish cancels it.
        progress = new ProgressDialog(this);
        // Web mode hides the change button until an OTP request succeeds; SMS mode shows it at
        // once.
        if (account.isWEB()) {
            btn_solicitar_otp.setVisibility(View.VISIBLE);
            btnCclave.setVisibility(View.GONE);
        } else {
            btn_solicitar_otp.setVisibility(View.GONE);
            btnCclave.setVisibility(View.VISIBLE);
        }
        // The receiver lives from onCreate to onDestroy; a registration error is only logged and
        // the screen carries on.
        try {
            IntentFilter filter = new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);

            receiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    processReceive(context, intent);
                }
            };
            registerReceiver(receiver, filter);
        } catch (Exception e) {
            Log.v("error", e.toString());
        }

        btn_solicitar_otp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Action tag "solicitarOTP" routes the reply to the second branch of
                // processFinish.
                new AsyncCallWS(cambioclave.this).execute(
                        "https://ws.example/app_ws/WS_API_Productos_App.asmx", //Url intalacion
                        "http://ws.example/webservices", //header
                        "http://ws.example/webservices/Cliente_SolicitarOTP_ActualizarDatos", //metodo
                        "Cliente_SolicitarOTP_ActualizarDatos", //nombre del metodo
                        "solicitarOTP", //tipo de accion
                        "pts_Usuario", account.getUser(),
                        "pts_Clave", account.getPassword(),
                        "pts_Token", account.getToken());
                progress.setMessage("Solicitar OTP ...");
                progress.setProgress(0);
                progress.setCancelable(false);
                progress.show();
            }
        });
        btnCclave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String clavevieja = et_pass.getText().toString();
                String nclave = txcontrasenia.getText().toString();
                String confirclave = txcontraseniaconfir.getText().toString();
                String otp = "";
                // The OTP is required only in web mode, and it is checked before the other fields.
                if (account.isWEB()) {
                    otp = tx_otp.getText().toString();
                    if (otp.isEmpty()) {
                        show("¡No Se Aceptan Campos Vacios!");
                        return;
                    }
                }

                if (!clavevieja.isEmpty() && !nclave.isEmpty() && !confirclave.isEmpty()) {


                    // The old password must match the one stored locally; the server is not asked
                    // at this point.
                    if (clavevieja.equals(account.getPassword())) {

                        if (nclave.equals(confirclave)) {

                            clavenueva = nclave;

                            if (account.isWEB()) {

                                // Action tag "CambioClave"; the stored password changes only when
                                // the reply carries code 200.
                                new AsyncCallWS(cambioclave.this).execute(
                                        "https://ws.example/app_ws/WS_API_Productos_App.asmx", //Url intalacion
                                        "http://ws.example/webservices", //header
                                        "http://ws.example/webservices/CambioClave", //metodo
                                        "CambioClave", //nombre del metodo
                                        "CambioClave", //tipo de accion
                                        "pts_Usuario", account.getUser(),
                                        "pts_Clave", clavevieja,
                                        "pts_ClaveNueva", clavenueva,
                                        "pts_Token", account.getToken(),
                                        "pts_Token_ActualizaDatos", TokenActualizarDatos,
                                        "pts_OTP_ActualizarDatos", otp);
                                progress.setMessage("Actualizando ...");
                                progress.setProgress(0);
                                progress.setCancelable(false);
                                progress.show();

                            } else {
                                // Message is the PARAMETRO_CAMBIOCLAVE string, then old and new
                                // password joined by spaces; the inputs are disabled so the
                                // request goes out once while the reply SMS is awaited.
                                String message = getResources().getString(R.string.PARAMETRO_CAMBIOCLAVE) + " " + clavevieja + " " + clavenueva;
                                String phone = account.getPhone();

                                et_pass.setEnabled(false);
                                txcontrasenia.setEnabled(false);
                                txcontraseniaconfir.setEnabled(false);
                                btnCclave.setEnabled(false);

                                SmsManager.getDefault().sendTextMessage(phone, null, message, null, null);
                                showToast("Cambio de Clave, Realizada. ¡Espere Respuesta!");
                            }

                        } else {

                            show("¡Claves Diferentes, Verifique!");

                            // On any failed check all three inputs are cleared, including the old
                            // password.
                            et_pass.setText("");
                            txcontrasenia.setText("");
                            txcontraseniaconfir.setText("");

                        }

                    } else {

                        show("¡Clave ingresada es incorrecta!");
                        et_pass.setText("");
                        txcontrasenia.setText("");
                        txcontraseniaconfir.setText("");
                    }
                } else {
                    show("¡No Se Aceptan Campos Vacios!");
                    et_pass.setText("");
                    txcontrasenia.setText("");
                    txcontraseniaconfir.setText("");

                }


            }
        });

        btnRegresar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Closes this screen and opens a new menu.
                finish();
                Intent intent = new Intent(cambioclave.this, menu.class);
                startActivity(intent);

            }
        });
    }

    private void show(String txt) {
        Toast.makeText(getApplicationContext(), txt, Toast.LENGTH_LONG).show();
    }

    /**
     * Reads every PDU in the SMS broadcast. A sender matches when it contains the stored phone or
     * the phone without its first character, so a stored "0123" also matches a sender ending in
     * "123".
     */
    private void processReceive(Context context, Intent intent) {

        Bundle pdusBundle = intent.getExtras();
        SmsMessage sms;
        if (pdusBundle != null) {
            Object[] pdus = (Object[]) pdusBundle.get("pdus");
            for (int i = 0; i < pdus.length; i++) {
                sms = SmsMessage.createFromPdu((byte[]) pdus[i]);
                String sender = sms.getOriginatingAddress();
                String message = sms.getMessageBody();
                String numero = account.getPhone();
                if (sender.contains(numero) || sender.contains(numero.substring(1))) {
                    // Only this phrase in the body counts as success; clavenueva is null when no
                    // change was sent from this screen, and then the stored password is kept.
                    if (message.contains("Clave modificada con exito")) {
                        if (clavenueva != null) account.setPassword(clavenueva);
                        // The dialog can't be dismissed without OK, which saves the password again
                        // and opens the menu.
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage(message)
                                .setPositiveButton(
                                        "OK",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {

                                                if (clavenueva != null) account.setPassword(clavenueva);
                                                Intent intent = new Intent(cambioclave.this, menu.class);
                                                startActivity(intent);


                                            }
                                        }
                                )
                                .setCancelable(false);
                        AlertDialog alert = builder.create();
                        alert.show();

                    }

                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(receiver);
    }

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

    /**
     * Same parsing as acceso.leer_campo: the value between search and the next ";" with "="
     * removed, or "" when the field is absent.
     */
    private String leer_campo(String response, String search) {
        String token = "";
        try {
            token = response.split(search)[1].split(";")[0].replace("=", "");
        } catch (Exception e) {
        }
        return token;
    }

    @Override
    public void processFinish(String output, String accion) {
        if (accion.equals("CambioClave")) {
            progress.cancel();
            String respuesta = leer_campo(output, "pts_CodigoRespuesta");
            // "200" saves the new password; "220" means an expired OTP, so user, password and
            // token are cleared and login opens; any other code shows the server's
            // pts_MensajeRespuesta.
            switch (respuesta) {
                case "200":
                    account.setPassword(clavenueva);
                    et_pass.setText("");
                    txcontrasenia.setText("");
                    txcontraseniaconfir.setText("");
                    showToast("Cambio de Clave, Realizada");
                    break;
                case "220":
                    showToast("ERROR OTP CADUCADO, CIERRE SESION Y VUELVA A INGRESAR");
                    account.setToken("");
                    account.setUser("");
                    account.setPassword("");
                    Intent intent = new Intent(getApplicationContext(), acceso.class);
                    startActivity(intent);
                    break;
                default:
                    et_pass.setText("");
                    txcontrasenia.setText("");
                    txcontraseniaconfir.setText("");
                    String error = leer_campo(output, "pts_MensajeRespuesta");
                    showToast(error);
                    break;

            }

        } else if (accion.equals("solicitarOTP")) {
            progress.cancel();
            String respuesta = leer_campo(output, "pts_CodigoRespuesta");
            String otp_msn = leer_campo(output, "pts_MensajeRespuesta");
            // Stored whatever the result code, so a reply without this field replaces an earlier
            // token with "".
            TokenActualizarDatos = leer_campo(output, "pts_Token_ActualizaDatos");

            showToast(otp_msn);
            // On success the user can now type the OTP and press the change button.
            if (respuesta.equals("200")) {
                btn_solicitar_otp.setVisibility(View.GONE);
                btnCclave.setVisibility(View.VISIBLE);
            }


        }

    }
}
