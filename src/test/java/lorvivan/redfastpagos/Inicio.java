/*
 * A manual aid rather than a check: it asserts nothing and fails only if the screen cannot be
 * built or the image cannot be written.
 */
package lorvivan.redfastpagos;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

// Abre la pantalla de acceso (mvn -q test -Dtest=Inicio), la guarda en target/acceso.png y muestra sus textos.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Inicio {
    @Test
    public void abrir() throws Exception {
        View pantalla = Robolectric.setupActivity(acceso.class).getWindow().getDecorView();
        // Uses the size the decor view got during setupActivity; createBitmap throws if the width
        // or height is zero.
        Bitmap imagen = Bitmap.createBitmap(pantalla.getWidth(), pantalla.getHeight(), Bitmap.Config.ARGB_8888);
        pantalla.draw(new android.graphics.Canvas(imagen));
        // The target folder must already exist, since FileOutputStream creates no directories.
        try (FileOutputStream png = new FileOutputStream("target/acceso.png")) {
            imagen.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        textos(pantalla);
    }

    private void textos(View v) {
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // Falls back to the hint when the text is empty; a null hint prints as "null".
            System.out.println(t.getText().length() > 0 ? t.getText() : t.getHint());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                textos(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
