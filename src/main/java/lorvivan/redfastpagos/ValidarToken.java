/*
 * Screen that sends the one-time code typed by the user to the Cliente_ValidarOTP SOAP method and
 * acts on the reply. The remember flag, password and session token come as extras of the starting
 * intent. They are saved to AccountData only after a 200 reply, which then opens Formulario or
 * menu; any other reply shows the service message.
 */
package lorvivan.redfastpagos;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

// Valida el OTP que el servicio envia al cliente al acceder.
public class ValidarToken extends AppCompatActivity implements AsyncResponse {
    private EditText txOTP;
    private AccountData account;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_validar_token);
        account = AccountData.getInstance(this);
        txOTP = findViewById(R.id.txOTP);
        Button btnValidar = findViewById(R.id.btnValidar);
        btnValidar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String otp = txOTP.getText().toString();
                if (otp.isEmpty()) {
                    show("¡No Se Aceptan Campos Vacios!");
                    return;
                }
                // AsyncCallWS needs non-null values; getUser() never returns null, and the "" +
                // prefix turns a missing TOKEN extra into the text "null".
                new AsyncCallWS(ValidarToken.this).execute(
                        "https://ws.example/app_ws/WS_API_Productos_App.asmx", //Url intalacion
                        "http://ws.example/webservices", //header
                        "http://ws.example/webservices/Cliente_ValidarOTP", //metodo
                        "Cliente_ValidarOTP", //nombre del metodo
                        "ValidarOTP", //tipo de accion
                        "pts_Usuario", account.getUser(),
                        "pts_Token", "" + getIntent().getStringExtra("TOKEN"),
                        "pts_OTP", otp);
            }
        });
    }

    private void show(String txt) {
        Toast.makeText(getApplicationContext(), txt, Toast.LENGTH_LONG).show();
    }

    @Override
    public void processFinish(String output, String accion) {
        if (acceso.leer_campo(output, "pts_CodigoRespuesta").equals("200")) {
            account.setRecovery(getIntent().getBooleanExtra("Check", false));
            // A missing Clave extra stores null, which removes the saved password.
            account.setPassword(getIntent().getStringExtra("Clave"));
            account.setToken(getIntent().getStringExtra("TOKEN"));
            // The flag is read from storage, not from this reply; an unset key reads as "" and
            // leads to menu.
            if (account.getActualizarDatos().equals("1")) {
                startActivity(new Intent(ValidarToken.this, Formulario.class));
            } else {
                startActivity(new Intent(ValidarToken.this, menu.class));
            }
        } else {
            show(acceso.leer_campo(output, "pts_MensajeRespuesta"));
        }
    }
}
