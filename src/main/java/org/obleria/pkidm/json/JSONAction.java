package org.obleria.pkidm.json;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

/** An action asked for in a request body, with its named arguments */
public class JSONAction {
	public String action;
	public Map<String, JsonNode> args;
}
