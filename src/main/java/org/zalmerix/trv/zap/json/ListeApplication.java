/*
 * Binds the application list read through Jackson: its name, comment, namespace strings and the
 * themes found under the "ThemeApplication" key.
 */
package org.zalmerix.trv.zap.json;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

public class ListeApplication {
	
	public String xsi;
	public String name;
	
	/**
	 * Maps the capitalised JSON key onto this camel-case field, which Jackson would otherwise look
	 * for under its own name.
	 */
	@JsonProperty("ThemeApplication")
	public ArrayList<Theme> themeApplication;
	
	public String xmlns;
	public String comment;
	
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	public ArrayList<Theme> getThemeApplication() {
		return themeApplication;
	}
	public void setThemeApplication(ArrayList<Theme> themeApplication) {
		this.themeApplication = themeApplication;
	}
	public String getComment() {
		return comment;
	}
	public void setComment(String comment) {
		this.comment = comment;
	}
}
