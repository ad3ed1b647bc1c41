/*
 * Home screen reached after login or a password change; its btnCambioClave button opens
 * cambioclave with an intent that carries no extras, and no other action is wired here.
 */
package lorvivan.redfastpagos;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public class menu extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        Button btnCambioClave = findViewById(R.id.btnCambioClave);
        btnCambioClave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(menu.this, cambioclave.class);
                startActivity(intent);
            }
        });
    }
}
