/*
 * Builds XML request strings for an SASRequest envelope from a version, an optional secret and
 * action, and named parameters. Each build method first writes the XML declaration, the SASRequest
 * opening tag and the Version, Secret and Action elements, then adds its own body. The plain build
 * writes parameters as child elements. The token build writes them as attributes of a single Token
 * element. The third-party build adds a ThirdParty element after the parameters. All text values
 * go through one escaper that keeps the output ASCII, while element and attribute names are
 * written exactly as given.
 */
package com.cylalor.swivelclient;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ClientRequest {
	private String				version;
	private String				secret;
	private String				action;
	/**
	 * Insertion order sets the order of the written elements or attributes; adding an existing
	 * name again replaces its value but keeps its first position.
	 */
	private LinkedHashMap<String, String>	parameters;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getSecret() {
		return secret;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	/**
	 * Returns the live map, so changes made through it show up in later builds.
	 */
	public LinkedHashMap<String, String> getParameters() {
		return parameters;
	}

	public void setParameters(LinkedHashMap<String, String> parameters) {
		this.parameters = parameters;
	}

	public ClientRequest() {
		// Version defaults to "3.4" and is written in every build; a null secret or action is
		// simply left out of the XML.
		version = "3.4";
		secret = null;
		action = null;
		parameters = new LinkedHashMap<String, String>();
	}

	public ClientRequest(String action) {
		this();
		this.action = action;
	}

	public ClientRequest(String action, String secret) {
		this();
		this.action = action;
		this.secret = secret;
	}


	public ClientRequest(String action, String secret, String username) {
		this();
		this.action = action;
		this.secret = secret;
		// Username becomes the first parameter, ahead of any added later.
		addParameter("Username", username);
	}

	public void addParameter(String name, String value) {
		parameters.put(name, value);
	}
	
	/**
	 * Null or empty values append nothing. Control characters and anything from 0x7F up become hex
	 * references, e.g. 'é' (0xE9) is written as "&#x00E9;", so the output stays plain ASCII.
	 */
	private void escapeXml(StringBuffer requestString, String value) {
		if (value == null || "".equals(value)) return;
		for (int idx = 0; idx < value.length(); ++idx) {
			char c = value.charAt(idx);

			switch (c) {
			case '&':
				requestString.append("&amp;");
				break;
			case '<':
				requestString.append("&lt;");
				break;
			case '>':
				requestString.append("&gt;");
				break;
			case '\"':
				requestString.append("&quot;");
				break;
			case '\'':
				requestString.append("&apos;");
				break;
			default:
				if (c < 0x20 || c >= 0x7f) {
					// For a surrogate pair, codePointAt reads both chars, so U+1F600 is written
					// once as "&#x1F600;" and the next line moves idx past the low surrogate.
					int codePoint = value.codePointAt(idx);
					requestString.append(String.format("&#x%04X;", codePoint));
					idx += Character.charCount(codePoint) - 1;
				} else {
					requestString.append(c);
				}
			}
		}
	}

	private void appendAttribute(StringBuffer requestString, String attrName, String attrValue) {
		requestString.append(' ');
		requestString.append(attrName);
		requestString.append("=\"");
		escapeXml(requestString, attrValue);
		requestString.append("\"");
	}
	
	private void appendElement(StringBuffer requestString, String elemName, String elemValue) {
		requestString.append("<");
		requestString.append(elemName);
		requestString.append(">");
		// A null or empty value yields an empty element such as "<Username></Username>".
		escapeXml(requestString, elemValue);
		requestString.append("</");
		requestString.append(elemName);
		requestString.append(">");
	}

	/**
	 * For example, action "A" with no secret and no parameters gives <?xml version="1.0"
	 * ?><SASRequest><Version>3.4</Version><Action>A</Action></SASRequest>.
	 */
	public String buildRequestString() {
		StringBuffer requestString = new StringBuffer();
		appendRequestStartAndParameters(requestString);
		requestString.append("</SASRequest>");
		return requestString.toString();
	}

	protected void appendRequestStartAndParameters(StringBuffer requestString) {
		appendRequestStart(requestString);
		if (!parameters.isEmpty()) {
			Iterator<Map.Entry<String, String>> itParam = parameters.entrySet().iterator();
			while (itParam.hasNext()) {
				Map.Entry<String, String> parampair = itParam.next();
				appendElement(requestString, parampair.getKey(), parampair.getValue());
			}
		}
	}

	private void appendRequestStart(StringBuffer requestString) {
		requestString.append("<?xml version=\"1.0\" ?>");
		requestString.append("<SASRequest>");

		appendElement(requestString, "Version", version);
		if (secret != null) {
			appendElement(requestString, "Secret", secret);
		}
		if (action != null) {
			appendElement(requestString, "Action", action);
		}

	}

	public String buildTokenRequestString() {
		StringBuffer requestString = new StringBuffer();
		appendRequestStart(requestString);

		// The space after Token plus the leading space of each attribute gives "<Token
		// Username="u"/>"; with no parameters the result is "<Token />".
		requestString.append("<Token ");
		if (!parameters.isEmpty()) {
			Iterator<Map.Entry<String, String>> itParam = parameters.entrySet().iterator();
			while (itParam.hasNext()) {
				Map.Entry<String, String> parampair = itParam.next();
				appendAttribute(requestString, parampair.getKey(), parampair.getValue());
			}
		}

		requestString.append("/>");
		requestString.append("</SASRequest>");
		return requestString.toString();
	}

	/**
	 * thirdPartyParameters must not be null; its entries follow the request's own parameters, and
	 * ThirdParty is written even when empty as "<ThirdParty></ThirdParty>".
	 */
	public String buildThirdPartyRequestString(LinkedHashMap<String, String> thirdPartyParameters) {
		StringBuffer requestString = new StringBuffer();
		appendRequestStartAndParameters(requestString);
		requestString.append("<ThirdParty>");
		if (!thirdPartyParameters.isEmpty()) {
			Iterator<Map.Entry<String, String>> itParam = thirdPartyParameters.entrySet().iterator();
			while (itParam.hasNext()) {
				Map.Entry<String, String> parampair = itParam.next();
				appendElement(requestString, parampair.getKey(), parampair.getValue());
			}
		}
		requestString.append("</ThirdParty>");
		requestString.append("</SASRequest>");

		return requestString.toString();
	}
}
