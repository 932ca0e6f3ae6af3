/*
 * Logs a user in against a CAS server and returns the user name that the server validates, by
 * driving the server's HTML login form over HTTPS. getInstance reloads the static configuration on
 * every call and hands out one shared instance. getNetId fetches the login page and then either
 * reads a service ticket straight from the page or posts the credentials through
 * soumettreFormulaireIdentification. Once a ticket-granting cookie is held, it calls
 * validerService to turn the service ticket into a user name. The ticket-granting cookie, the
 * session cookie and the service ticket live in instance fields across calls to getNetId, and
 * logout only clears the held cookie.
 */
package org.zalmerix.trv.zap.CAS;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hc.client5.http.cookie.Cookie;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.ProtocolException;
import org.zalmerix.trv.zap.Constants;
import org.zalmerix.trv.zap.Ressources.Ressources;
import org.zalmerix.trv.zap.contrib.StringCtrl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * A FAIRE une interface 
 *
 */
public class AuthenticationCAS {

	private static final Logger LOGGER = LoggerFactory.getLogger(AuthenticationCAS.class);
	/*
	 * Configuration
	 */
    private static AuthenticationCAS auth = null;

    /**
     * Login and validation endpoints, filled by loadConf; each defaults to the service base URL
     * plus /login or /serviceValidate.
     */
    private static String CAS_LOGIN_URL = null;
    private static String CAS_VALIDATE_URL = null;

    /**
     * Sent as the service parameter on every request, and also used as a pattern to spot the
     * redirect back to the service; CAS_TGC_NAME is the name prefix that picks the ticket-granting
     * cookie out of the response cookies.
     */
    private static String CAS_SERVICE_URI = null;
    private static String CAS_TGC_NAME = null;

    /**
     * Matches a JavaScript redirect that carries the ticket in its query string; with DOTALL the
     * greedy .* can run across lines, so the group holds the ticket of the last ?ticket= followed
     * by a quote after the first window.location.href.
     */
    private final String EREG_SERVICE_TICKET = "window\\.location\\.href=\".*\\?ticket=([\\w-]+)\"";
    
    
    /**
     * Le ticket-grante-cookie issu de l'authentification.
     */
    private Cookie ticketGrantingCookie = null;
    /**
     * Session cookie from the login page, added back to the form post, since each request uses a
     * new client whose cookie store starts empty.
     */
    private Cookie jSessionId = null;

    /**
     * Service ticket from the latest login exchange, sent by validerService.
     */
    private String serviceTicket = null;

    private String ticket = null;

    /**
     * Configuration des logs de commons-logging.
     */
    private AuthenticationCAS() {
        // These are JVM-wide system properties, set only once, when the shared instance is first
        // built.
        System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.SimpleLog");
        System.setProperty("org.apache.commons.logging.simplelog.showdatetime", "true");
        System.setProperty("org.apache.commons.logging.simplelog.log.httpclient.wire.header", "debug");
        System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.commons.httpclient", "debug");
        System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.http.impl.conn", "debug");
        System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.http.impl.client", "debug");
    }
    
    /**
     * Configuration is reloaded on every call, even after the instance exists, so a later table
     * replaces the URLs used by the shared instance; a null table leaves the previous
     * configuration in place.
     */
    public static AuthenticationCAS getInstance(HashMap confTable) throws IOException {
    	loadConf(confTable);
        if (auth == null) {
            auth = new AuthenticationCAS();
        }
        return auth;
    }

    private static void loadConf(HashMap conf) throws IOException {
    	
    	// Only CAS_SERVICE_URL is required and missing entries fall back to defaults, e.g. a base
    	// of /cas gives /cas/login and /cas/serviceValidate; the URI and cookie name also fall
    	// back when StringCtrl.isEmpty reports them empty.
    	if (conf != null) {
    		String CAS_SERVICE_URL = (String) conf.get("CAS_SERVICE_URL");
            if (CAS_SERVICE_URL == null) {
                throw new IOException("Le parametre de configuration CAS_SERVICE_URL est indefini.");
            }
            CAS_LOGIN_URL = (String) conf.get("CAS_LOGIN_URL");
            if (CAS_LOGIN_URL == null) {
                CAS_LOGIN_URL = CAS_SERVICE_URL + "/login";
            }
            CAS_VALIDATE_URL = (String) conf.get("CAS_VALIDATE_URL");
            if (CAS_VALIDATE_URL == null) {
                CAS_VALIDATE_URL = CAS_SERVICE_URL + "/serviceValidate";
            }
            CAS_SERVICE_URI = (String) conf.get("CAS_SERVICE_URI");
            if (StringCtrl.isEmpty(CAS_SERVICE_URI)) {
                CAS_SERVICE_URI = "urn:applis-cri:java-sso"; 
            }
            CAS_TGC_NAME = (String) conf.get("CAS_TGC_NAME");
            if (StringCtrl.isEmpty(CAS_TGC_NAME)) {
                CAS_TGC_NAME = "TGC";
            }
    	}
    	
  }

    /**
     * Pour recuperer une information suite a une expression reguliere.
     *
     * @param ereg
     * @param texte
     * @return
     */
    private String appliquerExpReg(String ereg, String texte) {
        // MULTILINE and DOTALL let the pattern span the whole HTML page; only group 1 of the first
        // match is returned, and callers use a null result (no match) to choose their next step.
        Pattern pattern = Pattern.compile(ereg, Pattern.MULTILINE | Pattern.DOTALL);
        Matcher matcher = pattern.matcher(texte);

        if (matcher.find()) {
            String match = matcher.group(1);
            LOGGER.trace("Got '" + match + "' as a result of '" + ereg + "' pattern.");

            return match;
        }

        return null;
    }
    

    /**
     * With null credentials the form is never posted, so a user name can come back only while a
     * ticket-granting cookie from an earlier call is held.
     */
    public String getNetId() throws IOException, ProtocolException {
        return getNetId(null, null);
    }
    
    /**
     * Tentative de recuperation d'un identifiant NetId, soit en ouvrant
     * directement une session utilisateur (s'il s'etait deja identifie), soit
     * en utilisant un login/pwd via une session applicative.
     *
     * @param login Ou <code>null</code> si l'on suppose que l'on a deja un
     * ticket cote utilisateur.
     * @param passwd Ou <code>null</code> si l'on suppose que l'on a deja un
     * ticket cote utilisateur.
     * @return Le NetId, ou <code>null</code>
     * @throws IOException
     */
    public String getNetId(String login, String passwd) throws IOException, ProtocolException {

    	// Each request builds a fresh client, so cookies carry over only where they are added back
    	// by hand.
    	HTTPSClient https = initHttpsClient();

        https.getMethod(CAS_LOGIN_URL + "?service=" + CAS_SERVICE_URI);

        // If the server accepts the held cookie, the page has no form fields and the ticket is
        // read from the page further down.
        if (ticketGrantingCookie != null) {
            LOGGER.trace("Adding cookie to request:" + ticketGrantingCookie.getName());
            https.addCookie(ticketGrantingCookie);
        }
        LOGGER.trace("Connexion1 :" + CAS_LOGIN_URL + "?service=" + CAS_SERVICE_URI);

        CloseableHttpResponse resp = https.executeGetMethod();

        if (resp == null) {
            return null;
        }

        String contents = HTTPSClient.convertStreamToString(resp.getEntity().getContent());
        // Keeps the first cookie in the store as the session cookie; the store also holds any
        // ticket-granting cookie added above.
        if (https.getCookies().size() != 0) {
        	jSessionId = https.getCookies().get(0); 
            LOGGER.trace("get cookie : " + jSessionId.getName());
        }else {
        	jSessionId = null;
            LOGGER.trace("get cookie : no Cookie");
        }
        resp.close();

        // Recuperation du ticket de login pour la session courante.
        final String EREG_LOGIN_TICKET = "name=\"lt\" value=\"([\\w-\\.]+)\"";
        // Hidden lt field of the login form; a null result means the page has no such field.
        String loginTicket = appliquerExpReg(EREG_LOGIN_TICKET, contents);
        LOGGER.trace("login ticket=" + loginTicket);

        // Get execution token
        final String EREG_EXECUTION_TOKEN = "name=\"execution\" value=\"([\\w-=/+]+)\"";
        // Hidden execution field; its character class also admits =, / and + so that base64-like
        // tokens match.
        String executionToken = appliquerExpReg(EREG_EXECUTION_TOKEN, contents);
        LOGGER.trace("execution token=" + executionToken);

        // When neither hidden field is present, no login form was served, so the page is taken as
        // an already-authenticated redirect and the ticket is read from its script.
        if (loginTicket == null && executionToken == null) {
            serviceTicket = appliquerExpReg(EREG_SERVICE_TICKET, contents);
        } else {
            soumettreFormulaireIdentification(loginTicket, executionToken, login, passwd);
        }

        // On verifie si l'on a bien un Cookie suite a l'authentification... suite au soumettreFormulaire
        if (ticketGrantingCookie != null) {
            // ticketGrantingCookie may have been set by this call's form post or kept from an
            // earlier call; without it, null is returned even if a service ticket was found.
            return validerService();
        }

        return null;
    }


    private HTTPSClient initHttpsClient() throws IOException {

    	// The keystore is a class-path resource whose name comes from the KEYSTORE constant; if
    	// the resource is missing, the login fails with an IOException before any request is sent.
    	ClassLoader cl = Ressources.class.getClassLoader();
        URL keystoreURL = cl.getResource(Constants.getInstance().valueForKey("KEYSTORE"));

        if (keystoreURL == null) {
            throw new IOException("Impossible de charger le keystore");
        }
        
        return new HTTPSClient(keystoreURL, Constants.getInstance().valueForKey("KEYSTORE_PASSWD"));
    }
    /**
     * Soumettre le formulaire d'identification (remplir les champs login et
     * password) avec un lt donne (optionnel). Recuperer :
     * <ul>
     * <li>SessionId</li>
     * <li>TicketGrantingCookie</li>
     * <li>ServiceTicket</li>
     * </ul>
     *
     * @param loginTicket Si null, on envoie sans le lt.
     * @param executionToken Si null, on envoie sans le execution.
     * @param login
     * @param passwd
     * @throws IOException
     * @throws ProtocolException
     */
    private void soumettreFormulaireIdentification(String loginTicket, String executionToken, String login, String passwd) throws IOException, ProtocolException {
        LOGGER.trace("soumettreFormulaire(loginTicket = '" + loginTicket + "')");

        HTTPSClient https = initHttpsClient();
        
        https.postMethod(CAS_LOGIN_URL + "?service=" + CAS_SERVICE_URI+ "&locale=fr");

        // If either credential normalises to empty, nothing is posted and every field, including a
        // held ticket-granting cookie, stays as it was.
        if (StringCtrl.normalize(login).length() == 0 || StringCtrl.normalize(passwd).length() == 0) {
            return;
        }
        

        https.addParametersPost("username", login);
        https.addParametersPost("password", passwd);

        if(loginTicket != null) {
            https.addParametersPost("lt", loginTicket);
        }
        if(executionToken != null) {
            https.addParametersPost("execution", executionToken);
        }
        https.addParametersPost("_eventId","submit");
        https.addParametersPost("submit","SE CONNECTER");
        
        // The new client starts with an empty store, so the page's session cookie is added for the
        // post to continue that session.
        if(jSessionId != null) {
        	https.addCookie(jSessionId);
        }

        ticket = loginTicket;
        
        LOGGER.trace("Connexion 2(login password)" + CAS_LOGIN_URL + "?service=" + CAS_SERVICE_URI);

        // HTTPSClient disables redirect handling, so a successful login reaches this code as a
        // response with a Location header rather than being followed.
        CloseableHttpResponse resp = https.executePostMethod();

        if (resp == null) {
            return;
        }

        String contents = HTTPSClient.convertStreamToString(resp.getEntity().getContent());
        
        
        Header hLocation = resp.getHeader("Location");
        if (hLocation == null) {
            hLocation = resp.getHeader("location");
        }
        LOGGER.trace("location = " + hLocation);
        		
        String strSt;
        boolean haveRedirect = false;
        boolean haveSt = false;
        if (hLocation != null) {
	        String lValue = hLocation.getValue();
	
	        // Redirection vers le service avec le ticket en parametre
	        final String EREG_SERVICE_URL = "(" + CAS_SERVICE_URI + ")";
	        // CAS_SERVICE_URI is used as a regular expression here, so the redirect counts only if
	        // the Location value contains a match for it.
	        String value = appliquerExpReg(EREG_SERVICE_URL, lValue);
	        if (value != null) {
	        	LOGGER.info("having redirect; getting service ticket");
		        // Captures from ST to the end of the header value, e.g. ...?ticket=ST-1-ab gives
		        // ST-1-ab; a blank capture is ignored.
		        final String EREG_SERVICE_REDIRECT = ".*?ticket=(ST.+)";
		        strSt = appliquerExpReg(EREG_SERVICE_REDIRECT, lValue);
		        if ( strSt != null && strSt.trim().length() > 0) {
		        	serviceTicket = strSt;
		        	haveRedirect = true;
		        	haveSt = true;
		        }
	        }
        }
        resp.close();

        LOGGER.trace("retour2=" + contents);

        final String EREG_SUCCESSFUL_AUTH = "(Authentification r&eacute;ussie)";

        // Without a redirect, success is recognised by the HTML-escaped success text and the
        // ticket comes from the page's script redirect; haveSt is set even when that ticket lookup
        // finds nothing.
        if ( !haveRedirect ) {
	        String value = appliquerExpReg(EREG_SUCCESSFUL_AUTH, contents);
	        if (value != null) {
	            serviceTicket = appliquerExpReg(EREG_SERVICE_TICKET, contents);
	            haveSt = true;
	        }
        }
        
        if (haveSt) {
            LOGGER.trace("having service ticket " + serviceTicket);
            List<Cookie> cookies = https.getCookies();
            LOGGER.trace("cookies.length :"+cookies.size());
            // Every cookie whose name starts with CAS_TGC_NAME overwrites the field, so the last
            // match in the list wins; if there are cookies but none match, the previous cookie is
            // kept, while an empty store clears it.
            if (cookies.size() != 0) {
	         	for (int i = 0; i < cookies.size(); i ++) {
	         		if ( cookies.get(i).getName().startsWith(CAS_TGC_NAME)) {
	         			ticketGrantingCookie = cookies.get(i);
	         			LOGGER.trace("mise à jour du cookie: " +cookies.get(i).getName());
	         		}
	         	}
            }else {
            	LOGGER.trace("cookie remis a null");
    			ticketGrantingCookie = null;
            }
        }
    }

    private String validerService() throws IOException {
        LOGGER.trace("validerService()");

        HTTPSClient https = initHttpsClient();
        // Validation uses a fresh client with no cookies; only the service URI and the stored
        // service ticket identify the login.
        https.getMethod(CAS_VALIDATE_URL + "?service=" + CAS_SERVICE_URI + "&ticket=" + serviceTicket);

        CloseableHttpResponse resp = https.executeGetMethod();
        
        if (resp == null) {
            return null;
        }

        String contents = HTTPSClient.convertStreamToString(resp.getEntity().getContent());
        LOGGER.trace("retour3:" + contents);

        resp.close();

        // On cherche le nom de l'utilisateur
        final String EREG_USERNAME = "<cas:authenticationSuccess>.*<cas:user>(.*)</cas:user>.*</cas:authenticationSuccess>";

        return appliquerExpReg(EREG_USERNAME, contents);
    }


    /**
     * "Se deconnecter" de l'application.
     */
    public void logout() {
        // Only the local cookie is dropped and no request is sent, so the next getNetId call has
        // to post credentials again.
        ticketGrantingCookie = null;
        
    }

    /**
     * Retourner l'instance du cookie associe a l'utilisateur &quot;zape&quot;.
     * A recuperer pour l'envoi dans les requetes de validation.
     */
    public Cookie getCookie() {
        // Null until a form post has found a matching cookie, and again after logout.
        LOGGER.trace("cookie:" + (ticketGrantingCookie != null ? ticketGrantingCookie.getName() : null));
        return ticketGrantingCookie;
    }

}
