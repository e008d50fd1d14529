/*
 * JSON wrapper for a PKAStatus that is omitted from output when null.
 */
package org.obleria.pkiapi.subject;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(value=JsonInclude.Include.NON_NULL)
public class PKAStatusResponse {

	public PKAStatus pkaStatus;

}
