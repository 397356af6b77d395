/*
 * Tests ServicioJsonLoginModule against an in-process HTTP server whose reply status and body come
 * from fields, while its handler keeps the last request body and a request count. Each login call
 * runs initialize, login and commit on a new module that shares one Subject and one shared-state
 * map.
 */
package gob.sat.poc.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.security.acl.Group;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import javax.security.auth.Subject;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginException;

import org.jboss.security.SimplePrincipal;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ServicioJsonLoginModuleTest {

  private HttpServer servidor;
  private int codigo = 200;
  private String respuesta = "{\"resultado\": \"OK\"}";
  private String recibido;
  private int peticiones;
  private Subject sujeto = new Subject();
  private Map<String, Object> compartido = new HashMap<>();
  private Map<String, String> opciones = new HashMap<>();

  @Before
  public void iniciarServicio() throws Exception {
    servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    servidor.createContext("/validar", intercambio -> {
      peticiones++;
      // The \A delimiter makes next() return the whole request body as a single token.
      recibido = new Scanner(intercambio.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
      intercambio.sendResponseHeaders(codigo, respuesta.length());
      intercambio.getResponseBody().write(respuesta.getBytes("UTF-8"));
      intercambio.close();
    });
    servidor.start();
    // Port 0 in create picks a free port, which is read back here to build the service URL option.
    opciones.put("urlServicio", "http://127.0.0.1:" + servidor.getAddress().getPort() + "/validar");
  }

  @After
  public void detenerServicio() {
    servidor.stop(0);
  }

  // Como el servidor: initialize, login y commit
  private boolean login(String nombre, String password) throws LoginException {
    ServicioJsonLoginModule modulo = new ServicioJsonLoginModule();
    modulo.initialize(sujeto, callbacks -> {
      ((NameCallback) callbacks[0]).setName(nombre);
      ((PasswordCallback) callbacks[1]).setPassword(password.toCharArray());
    }, compartido, opciones);
    // commit runs only when login returns true, because && short-circuits.
    return modulo.login() && modulo.commit();
  }

  /**
   * Returns null when login succeeds or returns false, and the exception message when it throws.
   */
  private String error(String nombre, String password) {
    try {
      login(nombre, password);
      return null;
    } catch (LoginException e) {
      return e.getMessage();
    }
  }

  private void assertUsuarioConRoles(String nombre) {
    assertTrue(sujeto.getPrincipals().contains(new SimplePrincipal(nombre)));
    // The roles group is looked up by name; if it is absent, get() throws NoSuchElementException
    // and the test fails.
    Group roles = (Group) sujeto.getPrincipals().stream().filter(p -> p.getName().equals("Roles")).findFirst().get();
    assertTrue(roles.isMember(new SimplePrincipal("user")));
  }

  @Test
  public void autenticaConElServicio() throws Exception {
    assertTrue(login("ana", "se\"cr\\eto"));
    assertUsuarioConRoles("ana");
    // The password se"cr\eto must arrive with its quote and backslash each escaped by a backslash,
    // inside the body format the module sends.
    assertEquals("{ \"username\": \"ana\", \"password\": \"se\\\"cr\\\\eto\"}", recibido);
  }

  @Test
  public void rechazaSinOkConErrorHttpOSinUrl() throws Exception {
    respuesta = "{\"resultado\": \"RECHAZADO\"}";
    assertEquals("Credenciales rechazadas por el servicio", error("ana", "mala"));
    respuesta = "{\"error\": \"TOKEN_INVALIDO\"}";
    assertEquals("Credenciales rechazadas por el servicio", error("ana", "mala"));
    assertTrue(sujeto.getPrincipals().isEmpty());

    codigo = 500;
    respuesta = "OK";
    // An HTTP 500 must fail even though the body reads OK, and the message must mention the
    // status.
    assertTrue(error("ana", "secreto").contains("500"));
    opciones.remove("urlServicio");
    assertNotNull(error("ana", "secreto"));
  }

  @Test
  public void apilaCredencialesCompartidas() throws Exception {
    opciones.put("password-stacking", "useFirstPass");
    compartido.put("javax.security.auth.login.name", "ana");
    compartido.put("javax.security.auth.login.password", "secreto");
    assertTrue(login("otro", "otra"));
    // Under useFirstPass with the shared keys set, the callback credentials are ignored and no
    // request is sent.
    assertEquals(0, peticiones);
    assertUsuarioConRoles("ana");
    assertEquals("ana", compartido.get("javax.security.auth.login.name"));

    // Primer modulo de la pila: deja sus credenciales para los siguientes
    compartido.clear();
    // With the shared map empty, one request is made and the module publishes its own name and
    // password under the shared keys.
    assertTrue(login("luis", "clave"));
    assertEquals(1, peticiones);
    assertEquals("luis", compartido.get("javax.security.auth.login.name"));
    assertEquals("clave", compartido.get("javax.security.auth.login.password"));
  }
}
