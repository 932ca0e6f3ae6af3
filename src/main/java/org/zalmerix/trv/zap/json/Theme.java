package org.zalmerix.trv.zap.json;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * A theme of the list and its applications, read from the "Application" key; a theme without
 * that key keeps an empty list.
 */
public class Theme {

	public String name;

	/**
	 * The initial empty list stays when the key is absent, so getApplications gives null only
	 * after setApplications(null).
	 */
	@JsonProperty("Application")
	public List<Application> applications = new ArrayList<>();

	public String getName() {
		return name;
	}

	public List<Application> getApplications() {
		return applications;
	}

	public void setApplications(List<Application> applications) {
		this.applications = applications;
	}
}
