// Stand-in del servicio REST de validacion: java stubs/ServicioValidacion.java PUERTO ARCHIVO (usuario=password).
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class ServicioValidacion {

  public static void main(String[] args) throws Exception {
    Properties usuarios = new Properties();
    try (FileReader archivo = new FileReader(args[1])) {
      usuarios.load(archivo);
    }
    HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    servidor.createContext("/", intercambio -> {
      String json = new String(intercambio.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      String nombre = valor(json, "username");
      String password = valor(json, "password");
      boolean valido = nombre != null && password != null && password.equals(usuarios.getProperty(nombre));
      System.out.println("Validacion de " + nombre + ": " + (valido ? "OK" : "rechazado"));
      String cuerpo = "{\"resultado\": \"" + (valido ? "OK" : "RECHAZADO") + "\"}";
      intercambio.sendResponseHeaders(200, cuerpo.length());
      intercambio.getResponseBody().write(cuerpo.getBytes());
      intercambio.close();
    });
    servidor.start();
    System.out.println("Servicio de validacion en http://127.0.0.1:" + args[0] + "/");
  }

  // Valor de la clave en el JSON del modulo, deshaciendo sus escapes (comillas, diagonales, codigos unicode)
  private static String valor(String json, String clave) {
    int i = json.indexOf("\"" + clave + "\"");
    if (i < 0)
      return null;
    i = json.indexOf('"', json.indexOf(':', i + clave.length() + 2)) + 1;
    if (i <= 0)
      return null;
    StringBuilder sb = new StringBuilder();
    for (; i < json.length() && json.charAt(i) != '"'; i++) {
      char c = json.charAt(i);
      if (c == '\\' && json.charAt(i + 1) == 'u') {
        sb.append((char) Integer.parseInt(json.substring(i + 2, i + 6), 16));
        i += 5;
      } else if (c == '\\') {
        sb.append(json.charAt(++i));
      } else {
        sb.append(c);
      }
    }
    return sb.toString();
  }
}
