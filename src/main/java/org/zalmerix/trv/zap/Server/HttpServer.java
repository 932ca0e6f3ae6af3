/*
 * Runs a NanoHTTPD router server for this machine with two routes. /cas-credentials returns the
 * CAS cookie that Dock's authentication holds, as JSON with extra fields added. /invalid-token
 * takes a POSTed JSON body naming an expired token and passes it to tokenExpired. Both handlers
 * reply with a fixed OK status.
 */
package org.zalmerix.trv.zap.Server;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.router.RouterNanoHTTPD;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.zalmerix.trv.zap.CAS.HTTPSClient;
import org.zalmerix.trv.zap.Dock;

public class HttpServer extends RouterNanoHTTPD {

	// Port number used by the local server to handle login requests. 0 automatically chooses an available port.
	// Only this machine reaches it: the credentials route gives the session cookie to whoever asks.
    public HttpServer() {
        // With port 0, the real port is known only after start(), through getListeningPort().
        super("localhost", 0);
        addMappings();
    }

    @Override
    public void addMappings() {
    	// Keeps the default not-found and index routes that RouterNanoHTTPD sets up.
    	super.addMappings();
        // The router builds handlers from these classes, so each one needs a public no-argument
        // constructor.
        addRoute( "/cas-credentials", CredentialsHandler.class );
        addRoute( "/invalid-token", InvalidTokenHandler.class );
    }

    // Handler giving credentials
    public static class CredentialsHandler extends DefaultHandler {
        @Override
        public String getText() {
        	Gson gson = new Gson();
            // Gson serialises the cookie object's fields. DefaultHandler builds the GET reply from
            // this text, getStatus and getMimeType.
            String json = gson.toJson(Dock.getInstance().getAuthentification().cas.getCookie());
            return addUserAgent(patchCookieVersion(json));
        }
        
        /**
         * Ajout du cookieVersion = 0 et de hasPathAttribute aux infos du cookie
         */
        private String patchCookieVersion(String json) {
        	// If Jackson fails to parse or write, the exception is dropped and the input JSON is
        	// returned unchanged.
        	if (json != null) {
        		try {
        			ObjectMapper mapper = new ObjectMapper();
        			Map<String, Object> result = mapper.readValue(json, HashMap.class);
        			result.put("cookieVersion", 0);
        			result.put("hasPathAttribute", true);
        			json = mapper.writeValueAsString(result);	
        		}
        		catch (JsonMappingException e) {
        		}
        		catch (JsonProcessingException e) {
        		}
        	}
        	return json;
        }
        
        /**
         * Ajout du user-agent du client
         */
        private String addUserAgent(String json) {
        	if (json != null) {
        		try {
        			ObjectMapper mapper = new ObjectMapper();
        			Map<String, Object> result = mapper.readValue(json, HashMap.class);
        			// The JSON gains a "user-agent" key holding HTTPSClient.USER_AGENT. On a
        			// Jackson failure the input is returned unchanged, as in patchCookieVersion.
        			result.put("user-agent", HTTPSClient.USER_AGENT);
        			json = mapper.writeValueAsString(result);	
        		}
        		catch (JsonProcessingException e) {
        		}
        	}
        	return json;
        }
        
        @Override
        public NanoHTTPD.Response.IStatus getStatus() {
            return Response.Status.OK;
        }
        
        @Override
        public String getMimeType() {
            return "application/json";
        }
    }

    // Handler to notify invalid tokens
    public static class InvalidTokenHandler extends DefaultHandler {
    	
        @Override
        public Response post(UriResource uriResource, Map<String, String> urlParams, IHTTPSession session) {
            HashMap<String, String> map = new HashMap<String, String>();
            try {
                // For a POST whose body is not form-encoded, NanoHTTPD puts the raw body into the
                // map under "postData".
                session.parseBody(map);
                HashMap<String, Object> params = new Gson().fromJson(map.get("postData"), HashMap.class);
                String invalidToken = (String) params.get("token");
                String applicationName = (String)params.get("application");
                String appIdStr = (String)params.get("app-uuid");
                // "app-uuid" is optional. A malformed value makes fromString throw, which the last
                // catch handles, so tokenExpired is not called.
                UUID appId = (appIdStr != null ? UUID.fromString(appIdStr) : null);
                Dock.getInstance().getAuthentification().tokenExpired(invalidToken, applicationName, appId);
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } catch (ResponseException re) {
                re.printStackTrace();
            } catch (Exception e) {
            	e.printStackTrace();
            }
            // The reply is the same fixed text whether or not the notification went through.
            return super.post(uriResource, urlParams, session);
        }
        
        @Override
        public String getText() {
            return "InvalidTokenHandler received";
        }
        
        @Override
        public NanoHTTPD.Response.IStatus getStatus() {
            return Response.Status.OK;
        }
        
        @Override
        public String getMimeType() {
            return "application/json";
        }
    }
    
}
