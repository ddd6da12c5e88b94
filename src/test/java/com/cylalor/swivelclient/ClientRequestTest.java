/*
 * Checks the exact XML strings that ClientRequest builds for plain, token and third-party
 * requests, and SwivelClient's banned-character check. Each test compares whole strings, so
 * element order and escaping are part of what is pinned.
 */
package com.cylalor.swivelclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;

import org.junit.jupiter.api.Test;

/** Job 1: build request XML, screen input. */
class ClientRequestTest {
	/**
	 * Each request is expected to start with this declaration, root and version, with no
	 * whitespace between them.
	 */
	private static final String START = "<?xml version=\"1.0\" ?><SASRequest><Version>3.4</Version>";

	@Test
	void requestKeepsOrderAndEscapes() {
		// Parameters are added as Password, OTC, Username but are expected after Secret and Action
		// as Username, Password, OTC. The builder therefore uses a fixed order, and the added
		// Username replaces the constructor's "bob". Named entities cover & < > " ', and é becomes
		// a four-digit uppercase hex reference.
		ClientRequest request = new ClientRequest("login", "s3", "bob");
		request.addParameter("Password", "a&<>\"'\u00e9");
		request.addParameter("OTC", "1234");
		request.addParameter("Username", "alice");
		assertEquals(START + "<Secret>s3</Secret><Action>login</Action><Username>alice</Username>"
				+ "<Password>a&amp;&lt;&gt;&quot;&apos;&#x00E9;</Password><OTC>1234</OTC></SASRequest>",
				request.buildRequestString());
	}

	@Test
	void nullSecretAndActionAreLeftOutAndNullUsernameIsEmpty() {
		assertEquals(START + "</SASRequest>", new ClientRequest().buildRequestString());
		// A null secret drops the Secret element, while a null username still writes an empty
		// Username element.
		assertEquals(START + "<Action>ping</Action><Username></Username></SASRequest>",
				new ClientRequest("ping", null, null).buildRequestString());
	}

	@Test
	void tokenRequestWritesAttributes() {
		ClientRequest request = new ClientRequest("addoath");
		request.addParameter("serialid", "S<1>");
		request.addParameter("seed", "ab");
		// Token parameters become escaped attributes of a self-closing Token element, after
		// exactly two spaces.
		assertEquals(START + "<Action>addoath</Action><Token  serialid=\"S&lt;1&gt;\" seed=\"ab\"/></SASRequest>",
				request.buildTokenRequestString());
	}

	@Test
	void thirdPartyRequestAppendsThirdPartyElement() {
		ClientRequest request = new ClientRequest("getStringByLocal", "s", "bob");
		LinkedHashMap<String, String> thirdParty = new LinkedHashMap<>();
		thirdParty.put("Name", "app");
		thirdParty.put("Data", "x&y");
		assertEquals(START + "<Secret>s</Secret><Action>getStringByLocal</Action><Username>bob</Username>"
				+ "<ThirdParty><Name>app</Name><Data>x&amp;y</Data></ThirdParty></SASRequest>",
				request.buildThirdPartyRequestString(thirdParty));
		// An empty map still writes an empty ThirdParty element.
		assertTrue(request.buildThirdPartyRequestString(new LinkedHashMap<>()).endsWith("<ThirdParty></ThirdParty></SASRequest>"));
	}

	@Test
	void bannedCharactersAreFound() {
		// Only the dot, the hyphen and the semicolon are tried: the first two pass and the
		// semicolon is banned.
		assertFalse(SwivelClient.containsBannedCharacters("alice.smith-1"));
		assertTrue(SwivelClient.containsBannedCharacters("alice;drop"));
	}
}
