/*
 * Screen that waits for the service's SMS reply to a login message. An SMS receiver is registered
 * in onCreate and removed in onDestroy, and it passes each delivery to processReceive. A reply
 * from the service number that contains "Bienvenido" saves the login extras and opens menu; any
 * other reply from that number is shown as a Toast, and either way the screen finishes.
 */
package lorvivan.redfastpagos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

// Espera la respuesta por SMS del servicio al mensaje de acceso.
public class loader extends AppCompatActivity {
    private BroadcastReceiver receiver;
    private AccountData account;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loader);
        account = AccountData.getInstance(this);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                processReceive(intent);
            }
        };
        registerReceiver(receiver, new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
    }

    private void processReceive(Intent intent) {
        String numero = account.getPhone();
        for (SmsMessage sms : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
            String sender = sms.getOriginatingAddress();
            String message = sms.getMessageBody();
            // This is a substring test, also tried without the number's first character, so a
            // sender written without that leading character still matches; messages from other
            // senders are ignored and leave the screen open.
            if (sender.contains(numero) || sender.contains(numero.substring(1))) {
                if (message.contains("Bienvenido")) {
                    account.setRecovery(getIntent().getBooleanExtra("Check", false));
                    account.setPassword(getIntent().getStringExtra("Clave"));
                    account.setUser(getIntent().getStringExtra("Usuario"));
                    startActivity(new Intent(loader.this, menu.class));
                } else {
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                }
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }
}
