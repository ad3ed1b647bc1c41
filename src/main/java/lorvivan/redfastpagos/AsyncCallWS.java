/*
 * Sends one SOAP 1.1 request off the main thread and returns the reply to the caller. The envelope
 * is built from the parameter array and posted with HttpURLConnection, and the response XML is
 * flattened into text. onPostExecute passes that text with the action tag from params[4], so one
 * delegate can tell several calls apart.
 */
package lorvivan.redfastpagos;

import android.os.AsyncTask;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

// Llamada SOAP 1.1: url, namespace, SOAPAction, metodo, accion, y pares nombre/valor.
// La respuesta llega a processFinish como "nombre=valor; " por cada campo.
public class AsyncCallWS extends AsyncTask<String, Void, String> {
    private final AsyncResponse delegate;
    private String accion = "";

    public AsyncCallWS(AsyncResponse delegate) {
        this.delegate = delegate;
    }

    @Override
    protected String doInBackground(String... params) {
        accion = params[4];
        StringBuilder sobre = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><"
                + params[3] + " xmlns=\"" + params[1] + "\">");
        // Pairs start at index 5, and the i + 1 bound drops a trailing name that has no value; for
        // example, 8 params give only the pair 5/6.
        for (int i = 5; i + 1 < params.length; i += 2) {
            // Only values are escaped, and & is replaced first so the ampersands of &lt; and &gt;
            // are not escaped twice; values must not be null.
            String valor = params[i + 1].replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            sobre.append("<").append(params[i]).append(">").append(valor).append("</").append(params[i]).append(">");
        }
        sobre.append("</").append(params[3]).append("></soap:Body></soap:Envelope>");
        try {
            // A ws.url system property, when set, replaces the URL in params[0].
            HttpURLConnection conexion = (HttpURLConnection) new URL(System.getProperty("ws.url", params[0])).openConnection();
            conexion.setRequestMethod("POST");
            conexion.setDoOutput(true);
            conexion.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            conexion.setRequestProperty("SOAPAction", params[2]);
            try (OutputStream salida = conexion.getOutputStream()) {
                salida.write(sobre.toString().getBytes(StandardCharsets.UTF_8));
            }
            NodeList campos = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(conexion.getInputStream()).getElementsByTagName("*");
            StringBuilder respuesta = new StringBuilder();
            for (int i = 0; i < campos.getLength(); i++) {
                Element campo = (Element) campos.item(i);
                // getElementsByTagName("*") also lists the envelope and Body elements, so only
                // elements without child elements become fields.
                if (campo.getElementsByTagName("*").getLength() == 0) {
                    respuesta.append(campo.getTagName()).append("=").append(campo.getTextContent()).append("; ");
                }
            }
            return respuesta.toString();
        } catch (Exception e) {
            // Failures reach the delegate as the exception text instead of being thrown.
            return e.toString();
        }
    }

    @Override
    protected void onPostExecute(String result) {
        delegate.processFinish(result, accion);
    }
}
