/*
 * Names the actions a request offers in its current state.
 */
package org.obleria.pkidm.servicerequest;

import java.util.List;

public interface ActionList {
	List<String> getActionList();
}
