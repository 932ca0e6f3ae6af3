/*
 * Models one launchable application: its authentication mode, names, icon, comment, type and URL,
 * plus a random UUID given at construction. The type predicates compare type exactly and
 * case-sensitively against the five constant strings, and return false when type is null. The
 * authentication predicates instead match authentification ignoring case, so it must be set before
 * they are called. Equality and hash code both follow the name alone.
 */
package org.zalmerix.trv.zap.json;

import java.util.UUID;

public class Application {

	/**
	 * Type values that the is... methods match; they are per-instance finals, not static.
	 */
	public final String EXEWIN = "ExeWindows";
	public final String EXEUNIX = "ExeUnix";
	public final String WEB = "Web";
	public final String WEBSTART = "WebStart";
	public final String WEBDIRECT = "WebDirect";
	
	/**
	 * Holds the mode as text; requireCert, requireLogin and withoutAuth read this, not the three
	 * boolean flags below.
	 */
	public String authentification;
	public String name;
	public String iconUrl;
	public String shortName;
	public String type;
	public String url = null;
	public String comment;
	public boolean authByCert = false;
	public boolean authByLogin = false;
	public boolean noAuth = false;
	public UUID id;
	
	public Application() {
		// Each application gets an id of its own, whichever constructor makes it.
		this.id = UUID.randomUUID();
	}
	
	/**
	 * this() runs first, so a fully built application still gets its own random id.
	 */
	public Application(String authentification, String name, String iconUrl, String comment, String shortName, String type, String url) {
		this();
		this.authentification = authentification;
		this.name = name;
		this.iconUrl = iconUrl;
		this.comment = comment;
		this.shortName = shortName;
		this.type = type;
		this.url = url;
	}
	
	
	public String getAuthentification() {
		return authentification;
	}
	public void setAuthentification(String authentification) {
		this.authentification = authentification;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getIconUrl() {
		return iconUrl;
	}
	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}
	public String getShortName() {
		return shortName;
	}
	public void setShortName(String shortName) {
		this.shortName = shortName;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	
	/**
	 * compareTo returning 0 means equal text; a type of "exewindows" gives false, since case
	 * counts.
	 */
	public boolean isExeWin() {
		if (type == null){
			return false;
		}
		return type.compareTo(this.EXEWIN) == 0;
	}
	
	public boolean isExeUnix() {
		if (type == null){
			return false;
		}
		return type.compareTo(this.EXEUNIX) == 0;
	}
	
	public boolean isWebStart() {
		if (type == null){
			return false;
		}
		return type.compareTo(this.WEBSTART) == 0;
	}
	
	public boolean isWeb() {
		if (type == null){
			return false;
		}
		return type.compareTo(this.WEB) == 0;
	}
	
	public boolean isWebDirect() {
		if (type == null){
			return false;
		}
		return type.compareTo(this.WEBDIRECT) == 0;
	}

	public UUID getId() {
		return id;
	}

	public void setId(UUID id) {
		this.id = id;
	}
	
	/**
	 * The combined mode counts for both checks: "Login+Certificat" makes requireCert and
	 * requireLogin true and withoutAuth false.
	 */
	public boolean requireCert() {
		return (authentification.equalsIgnoreCase("certificat") || authentification.equalsIgnoreCase("login+certificat"));
	}
	
	public boolean requireLogin() {
		return (authentification.equalsIgnoreCase("login") || authentification.equalsIgnoreCase("login+certificat"));
	}
	
	public boolean withoutAuth() {
		return authentification.equalsIgnoreCase("none");
	}
	
	/**
	 * Equality depends only on the name, and the argument must have a non-null name. hashCode
	 * depends on the name too, so equal objects hash alike.
	 */
	@Override
	public boolean equals(Object obj) {
		return
			obj != null
			&& obj instanceof Application
			&& ((Application)obj).getName() != null
			&& ((Application)obj).getName().equals(getName());
	}

	@Override
	public int hashCode() {
		// A null name hashes to 0, in keeping with equals, which only ever compares names.
		return getName() != null ? getName().hashCode() : 0;
	}
	
}
