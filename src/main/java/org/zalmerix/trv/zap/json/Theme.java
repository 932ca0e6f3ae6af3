package org.zalmerix.trv.zap.json;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * A theme of the list and its applications, read from the "Application" key.
 */
public class Theme {

	public String name;

	@JsonProperty("Application")
	public List<Application> applications;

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
