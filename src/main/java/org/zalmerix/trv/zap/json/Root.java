/*
 * Top-level wrapper binding the "ListeApplication" JSON key to its single field.
 */
package org.zalmerix.trv.zap.json;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Root {
	@JsonProperty("ListeApplication")
    public ListeApplication listeApplication;
	

}
