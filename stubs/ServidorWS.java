// Stand-in for the payments web service WS_API_Productos_App.asmx (SOAP 1.1), which can't be had here.
// Run from the project folder: java stubs/ServidorWS.java PORT. Its clients are read from stubs/clientes.txt;
// each OTP is printed on standard output ("OTP usuario codigo") in place of sending it to the client.
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ServidorWS {
    // usuario -> {clave, solicita OTP, actualiza datos, token de sesion, OTP de acceso pendiente}
    static final Map<String, String[]> clientes = new HashMap<>();
    // token de actualizacion -> {usuario, OTP}
    static final Map<String, String[]> actualizaciones = new HashMap<>();
    static final SecureRandom azar = new SecureRandom();

    public static void main(String[] args) throws Exception {
        for (String linea : Files.readAllLines(Path.of("stubs/clientes.txt"))) {
            String[] c = linea.split(";");
            if (!linea.startsWith("#")) clientes.put(c[0], new String[]{c[1], c[2], c[3], null, null});
        }
        HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        servidor.createContext("/", intercambio -> {
            int estado = 200;
            StringBuilder sobre = new StringBuilder();
            try {
                DocumentBuilderFactory fabrica = DocumentBuilderFactory.newInstance();
                fabrica.setNamespaceAware(true);
                Element cuerpo = (Element) fabrica.newDocumentBuilder().parse(intercambio.getRequestBody())
                        .getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body").item(0);
                Element metodo = (Element) cuerpo.getElementsByTagNameNS("*", "*").item(0);
                Map<String, String> p = new HashMap<>();
                for (Node n = metodo.getFirstChild(); n != null; n = n.getNextSibling()) {
                    if (n instanceof Element) p.put(n.getLocalName(), n.getTextContent());
                }
                String nombre = metodo.getLocalName();
                sobre.append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><")
                        .append(nombre).append("Response xmlns=\"").append(metodo.getNamespaceURI()).append("\"><")
                        .append(nombre).append("Result>");
                List<String> campos = atender(nombre, p);
                for (int i = 0; i < campos.size(); i += 2) {
                    sobre.append("<").append(campos.get(i)).append(">").append(campos.get(i + 1))
                            .append("</").append(campos.get(i)).append(">");
                }
                sobre.append("</").append(nombre).append("Result></").append(nombre).append("Response></soap:Body></soap:Envelope>");
            } catch (Exception e) {
                estado = 500;
                sobre = new StringBuilder(e.toString());
            }
            byte[] respuesta = sobre.toString().getBytes(StandardCharsets.UTF_8);
            intercambio.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            intercambio.sendResponseHeaders(estado, respuesta.length);
            intercambio.getResponseBody().write(respuesta);
            intercambio.close();
        });
        servidor.start();
        System.out.println("ServidorWS en el puerto " + args[0]);
    }

    static List<String> atender(String metodo, Map<String, String> p) {
        String usuario = p.getOrDefault("pts_Usuario", "");
        String[] c = clientes.get(usuario);
        switch (metodo) {
            case "ValidarCliente":
                if (c == null || !c[0].equals(p.get("pts_Clave"))) return respuesta("401", "Usuario o clave incorrectos");
                c[3] = UUID.randomUUID().toString();
                c[4] = c[1].equals("1") ? enviarOTP(usuario) : null;
                return List.of("pts_CodigoRespuesta", "200", "pts_Token", c[3], "pts_Solicitar_OTP", c[1], "pts_ActualizaDatos", c[2]);
            case "Cliente_ValidarOTP":
                if (c == null || c[4] == null || !c[3].equals(p.get("pts_Token")) || !c[4].equals(p.get("pts_OTP")))
                    return respuesta("401", "OTP incorrecto");
                c[4] = null;
                return respuesta("200", "OTP validado");
            case "Cliente_SolicitarOTP_ActualizarDatos":
                if (!sesion(c, p)) return respuesta("401", "Sesion no valida");
                String token = UUID.randomUUID().toString();
                actualizaciones.put(token, new String[]{usuario, enviarOTP(usuario)});
                return List.of("pts_CodigoRespuesta", "200", "pts_MensajeRespuesta", "OTP enviado a su telefono", "pts_Token_ActualizaDatos", token);
            case "CambioClave":
                String[] a = actualizaciones.get(p.get("pts_Token_ActualizaDatos"));
                if (a == null || !a[0].equals(usuario)) return respuesta("220", "Token de actualizacion caducado");
                if (!sesion(c, p)) return respuesta("401", "Sesion no valida");
                if (!a[1].equals(p.get("pts_OTP_ActualizarDatos"))) return respuesta("401", "OTP incorrecto");
                actualizaciones.remove(p.get("pts_Token_ActualizaDatos"));
                c[0] = p.get("pts_ClaveNueva");
                return respuesta("200", "Clave actualizada");
            default:
                return respuesta("404", "Metodo desconocido");
        }
    }

    // Sesion abierta por ValidarCliente, con el OTP de acceso ya validado
    static boolean sesion(String[] c, Map<String, String> p) {
        return c != null && c[3] != null && c[4] == null && c[3].equals(p.get("pts_Token")) && c[0].equals(p.get("pts_Clave"));
    }

    static String enviarOTP(String usuario) {
        String otp = String.format("%06d", azar.nextInt(1000000));
        System.out.println("OTP " + usuario + " " + otp);
        return otp;
    }

    static List<String> respuesta(String codigo, String mensaje) {
        return List.of("pts_CodigoRespuesta", codigo, "pts_MensajeRespuesta", mensaje);
    }
}
