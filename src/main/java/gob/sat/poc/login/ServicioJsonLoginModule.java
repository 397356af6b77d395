/*
 * Implements a login module that accepts a user either from credentials an earlier module left in
 * the shared state, or by asking the callback handler for a name and password and checking them
 * with a remote service. In the second case the credentials are sent as JSON in a POST to the URL
 * in the "urlServicio" option. The login succeeds only when the reply contains the whole word OK.
 * The usuario field, filled in by login, is the state read later by generarJson and getIdentity.
 * The role set is always a single group holding "user".
 */
package gob.sat.poc.login;

import gob.sat.poc.login.model.Usuario;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.security.acl.Group;
import java.util.Map;
import java.util.regex.Pattern;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

import org.jboss.logging.Logger;
import org.jboss.security.SimpleGroup;
import org.jboss.security.auth.spi.AbstractServerLoginModule;

public class ServicioJsonLoginModule extends AbstractServerLoginModule{

  /**
   * Set only by login; getIdentity and generarJson read it, so both depend on login having run
   * first.
   */
  private Usuario usuario; // null hasta que se obtenga con éxito
  private SimpleGroup rolDefault = new SimpleGroup("Roles");

  private static final Logger LOGGER = Logger.getLogger(ServicioJsonLoginModule.class.toString());
  
  @Override
  public void initialize(Subject subject, CallbackHandler callbackHandler, 
		                 Map<String, ?> sharedState, Map<String, ?> options)
  {
    // The base class stores sharedState and options; login reads them later for the shared
    // credentials and for urlServicio.
    super.initialize(subject, callbackHandler, sharedState, options);
    
    LOGGER.info("Initializing");
    LOGGER.info("Options: " + options);
  }
  
  @Override
  public boolean login() throws LoginException
  {
    // Si la clase base ya encontro credenciales compartidas, se usan
    if(super.login()) {
      // Obtener los datos del usuario a partir del estado compartido
      this.usuario = new Usuario();
      Object usuario = sharedState.get("javax.security.auth.login.name");
      // An earlier module may have stored either a Principal or a plain name. A plain name is
      // wrapped with createIdentity.
      if (usuario instanceof Principal) {
        this.usuario.setIdentidad((Principal) usuario);    
      }
      else {
        // Default
        String name = usuario.toString();
        try {
          this.usuario.setIdentidad( createIdentity(name) ); 
        } catch (Exception e) {
          throw new LoginException("Fallo al crear la identidad (Principal): "+ e.getMessage());
        }
      }
      // Taking the name from the principal means both branches leave nombre set before the sharing
      // step below.
      this.usuario.setNombre(this.usuario.getIdentidad().getName());
      
      // Obtener el password
      Object password = sharedState.get("javax.security.auth.login.password");
      // The shared password may be a char array or any other object. A null leaves the password
      // unset.
      if(password instanceof char[]) {
        this.usuario.setPassword( String.valueOf( (char[]) password ) );
      }
      else if (password != null) {
        this.usuario.setPassword(password.toString());
      }
    }
    else {
      // El usuario es desconocido hasta el momento, por lo que se 
      // solicitan dichos datos usando el CallbackHandler's
      this.usuario = obtenerUsuario();
      // The base class reads loginOk in its later phases, so it must be set before the rejection
      // is thrown.
      super.loginOk = verificarIdentidad(); // autenticar con el servicio REST
      if (!super.loginOk)
        throw new FailedLoginException("Credenciales rechazadas por el servicio");
    }

    // Compartir credenciales si usamos useFirstPass
    if (getUseFirstPass()) {
      // Stores plain Strings, so later modules in the stack can reuse this name and password.
      sharedState.put("javax.security.auth.login.name", this.usuario.getNombre());
      sharedState.put("javax.security.auth.login.password", this.usuario.getPassword());
    }
    
    LOGGER.info("Usuario: " + this.usuario);

    // Every failure path throws before this point, so returning means success.
    return true;
  }

  private Usuario obtenerUsuario() throws LoginException {
    Usuario usuario = new Usuario();
    
    // Obtener los datos del usuario
    NameCallback nc = new NameCallback("Usuario: ", "usuario");
    PasswordCallback pc = new PasswordCallback("Password: ", false);
    Callback[] callbacks = new Callback[] { nc, pc };
    try {
      // Resolver el callback
      super.callbackHandler.handle(callbacks);
      
      usuario.setNombre(nc.getName());
      // The characters are copied into a String before clearPassword wipes the array. A null array
      // throws here and is reported through the generic catch.
      usuario.setPassword(String.valueOf(pc.getPassword()));
      pc.clearPassword(); // Limpiar
      
      // Nuevo principal con el username
      usuario.setIdentidad(createIdentity(usuario.getNombre()));
      
      return usuario;
    } catch (UnsupportedCallbackException ucexc) { 
      throw new LoginException("Callback no soportado" + ucexc.getMessage());
    } catch (IOException ioexc) {
      throw new LoginException("Excepcion de I/O" + ioexc.getMessage());
    } catch (Exception exc) {
      // Any other failure, including one from createIdentity, is turned into a LoginException.
      throw new LoginException("Excepcion desconocida" + exc.getMessage());
    }    
  }

  private boolean verificarIdentidad() throws LoginException {
    HttpURLConnection conexion = null;
    boolean valid = false; //resultado final, valido o invalido
    
    try {
      // A missing or non-String option makes this line throw. The catch below reports that as a
      // LoginException.
      URL url = new URL((String)super.options.get("urlServicio"));
      LOGGER.info("URL del servicio: " + url);
      
      conexion = (HttpURLConnection)url.openConnection();
      conexion.setRequestMethod("POST");
      conexion.setRequestProperty("Accept", "application/json");
      // Output must be enabled so the JSON body can be written on the connection.
      conexion.setDoOutput(true);

      // Enviar el json
      BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(conexion.getOutputStream(), StandardCharsets.UTF_8));
      writer.write(generarJson());
      writer.flush();
      // The body is closed before getResponseCode, which is what sends the request and waits for
      // the reply.
      writer.close();

      // Verificar respuesta
      if(conexion.getResponseCode() != HttpURLConnection.HTTP_OK)
        throw new IOException("Error al invocar el servicio: " + conexion.getResponseCode());
      
      // Leer la respuesta y agregarla a un string          
      StringBuilder builder = new StringBuilder();
      // No charset is given, so the platform default charset decodes the reply.
      BufferedReader reader = new BufferedReader(new InputStreamReader(conexion.getInputStream()));
      
      String buffer;
      while((buffer = reader.readLine()) != null) {
        builder.append(buffer);
        // Lines are joined with a space so that line breaks still count as word boundaries. For
        // example, "OK\n" becomes "OK ".
        builder.append(" ");
      }
      
      // Cerrar el reader
      reader.close();

      // Verificar si la respuesta tiene la palabra "OK"
      LOGGER.info("Respuesta: " + builder.toString());

      // Matches OK as a whole word with case kept. So "OK" and {"status":"OK"} pass, while "ok",
      // "TOKEN" and "OKAY" fail.
      if(Pattern.compile("\\bOK\\b").matcher(builder).find())
        valid = true;
      
    } catch (Exception exc) {
      // A non-200 status reaches here as an IOException, so every transport or HTTP failure ends
      // the login with an error rather than a false result.
      LoginException lex = new LoginException("Error al invocar el servicio para validacion: "+ exc.getMessage());
      LOGGER.error(lex.getMessage());
      LOGGER.error(exc);
      throw lex;
    } finally {
      // Cerrar la conexion!
      if(conexion != null)
        conexion.disconnect();
    }
    
    return valid;
  }

  private String generarJson(){
    // For example, the name a"b and the password x\y produce { "username": "a\"b", "password":
    // "x\\y"}.
    return "{ \"username\": \"" + escaparJson(this.usuario.getNombre()) + "\", " +
            "\"password\": \"" + escaparJson(this.usuario.getPassword()) + "\"}";
  }

  // Escapa comillas, diagonales invertidas y caracteres de control para un string JSON
  private static String escaparJson(String valor) {
    if (valor == null)
      return null;
    StringBuilder sb = new StringBuilder(valor.length());
    for (int i = 0; i < valor.length(); i++) {
      char c = valor.charAt(i);
      if (c == '"' || c == '\\') {
        sb.append('\\').append(c);
      } else if (c < 0x20) {
        sb.append(String.format("\\u%04x", (int) c));
      } else {
        sb.append(c);
      }
    }
    return sb.toString();
  }

  @Override
  protected Principal getIdentity() { 
    // Returns the principal that login built in either branch.
    return this.usuario.getIdentidad();
  }
  
  @Override
  protected Group[] getRoleSets() throws LoginException {
    LOGGER.info("Agregando grupo por defecto (user) a la lista de roles");
    try { 
      // Adds the principal "user" to the group named "Roles", which is returned as the only role
      // set.
      rolDefault.addMember(super.createIdentity("user"));
      LOGGER.info("Agregado. " + rolDefault);
    } catch(Exception exc) { throw new LoginException("Excepcion al generar los roles: " + exc); } 

    return new Group[] { rolDefault };
  }
}
