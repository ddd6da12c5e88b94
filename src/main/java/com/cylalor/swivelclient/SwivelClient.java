/*
 * Wraps an authentication server's HTTP interface. Most public methods build an XML request,
 * either through ClientRequest for agent calls or by hand for admin, helpdesk and report calls,
 * and store it in _request. They then POST it to the AgentXML or AdminXML endpoint and read the
 * reply by plain string search over the stored _response. Image, text, push and pad calls instead
 * GET or form-POST to named servlets and either keep the raw reply in _responseBytes or hand back
 * the open stream. Each instance is stateful: the last request, response, bytes, content type,
 * warnings and error all live in fields that the next call overwrites, and
 * extractElementFromResponse keeps a cursor (elementName, index) so repeated lookups of one
 * element walk forward through the reply. Server address, port, context, SSL protocol and cipher
 * list come from the constructors, setters, setUrl or setUrlString, and getURLStringToTarget turns
 * them into the URL for every call.
 */
package com.cylalor.swivelclient;

import com.cylalor.swivelclient.dto.UserAudit;
import com.cylalor.swivelclient.utility.http.DummyHostnameVerifier;
import com.cylalor.swivelclient.utility.http.DummySSLSocketFactory;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocketFactory;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.io.HttpClientConnectionManager;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactoryBuilder;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.HttpException;
import org.apache.hc.core5.http.io.HttpClientResponseHandler;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.ssl.SSLContextBuilder;
import org.apache.hc.core5.ssl.SSLContexts;
import org.apache.hc.core5.ssl.TrustStrategy;
import org.owasp.encoder.Encode;

public class SwivelClient {

    /**
     * Name of the self-closing element whose attribute text extractRightsFromResponse scans for
     * right names.
     */
    private static final String RIGHTS = "Rights";

    /**
     * Protocol used when the Properties hold no "protocol" key and whenever checkSslSettings finds
     * the protocol null or empty.
     */
    public static final String TLS_ALL = "TLSv1.2";

    /**
     * createUser writes each chosen right as an attribute named by its constant, such as
     * DUAL="true", while extractRightsFromResponse looks for the lower-case form, such as dual, in
     * a read reply.
     */
    public enum UserRight {
        SINGLE, DUAL, SWIVLET, RADIUS, ADMIN, HELPDESK, PINLESS, TELEPHONY, OATH
    }

    /**
     * Cipher suites installed by the no-argument constructor, and by the Properties constructor
     * when "ciphers" is empty or absent.
     */
    public static final String[] TLS_CIPHERS = {"TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256"};

    /**
     * Check a strings contains banned XML characters.
     */
    public static boolean containsBannedCharacters(String stringToCheck) {

        // Converts each banned Character to a one-character String and returns true at the first
        // one found anywhere in the input; a null input makes contains throw NullPointerException.
        for (int bannedCharacterIndex = 0; bannedCharacterIndex < bannedCharacters.length; bannedCharacterIndex++) {
            String bannedCharacter = bannedCharacters[bannedCharacterIndex].toString();
            if (stringToCheck.contains(bannedCharacter)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Prepended to every hand-built admin, helpdesk and report request.
     */
    private static final String XML_PROLOG = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";
    /**
     * Endpoint names appended to the context path: ClientRequest-built agent requests go to
     * AgentXML, and admin, helpdesk and report requests go to AdminXML.
     */
    private static final String AGENT_XML = "AgentXML";
    private static final String ADMIN_XML = "AdminXML";
    /**
     * Used both as the opening and the closing tag of the action element in admin and helpdesk
     * requests, so start and end methods must receive the same one.
     */
    private static final String UPDATE = "Update";
    private static final String READ = "Read";
    /**
     * Servlet that generateOneTouchSessionAndReturnImage posts the session id to; SESSIONID is the
     * form field name it uses.
     */
    public static final String TCIMAGESERVLET = "TCImageCall";
    public static final String SESSIONID = "sessionid";
    /**
     * Chunk size for copying response streams into byte arrays.
     */
    private static final int BUFFER_LENGTH = 8192;

    /**
     * Read only by containsBannedCharacters; a string holding any one of these characters is
     * reported as containing banned characters.
     */
    public static Character[] bannedCharacters = new Character[]{'\00', '\n', '\r', 27, 33, 34, 35,
            36, 37, 38, 39, 40, 41, 42, 59, 60, 61, 62, 96, 124, 126};

    /**
     * Chooses https or http in getURLStringToTarget, and decides whether getConnection and
     * getConnectionManager set up SSL.
     */
    private boolean _ssl = false;
    private String _server = "localhost";
    /**
     * An empty port writes no ":port" into the URL, so the scheme's default port applies.
     */
    private String _port = "";
    private String _context = "/pinsafe";
    private String _secret = "";
    /**
     * Last failure text, which may be a server Error element, an HTTP "code: message" line, a
     * stack trace or the SSL settings report. hasError reads its length, and checkSslSettings
     * replaces it even with an empty string.
     */
    protected String _error = "";
    private boolean _selfSigned = false;
    /**
     * Stays null until extractWarnings first runs; after that it holds the warnings of the most
     * recent successful call that collected them.
     */
    private ArrayList<String> _warnings = null;
    private String _sslProtocol = TLS_ALL;
    /**
     * Final, so it is only changed in place; it keeps order and duplicates and is copied into an
     * array each time a socket factory is built.
     */
    private final List<String> _sslCiphers;

    /**
     * Cursor for extractElementFromResponse: the element looked up last and where its previous
     * match ended. extractElementAttributesFromResponse also reads and moves index, and
     * setResponse resets it.
     */
    private String elementName;
    private int index = 0;
    /**
     * The last request document, sent by sendAdminRequest or sendAgentRequest and returned by
     * getRequest.
     */
    private String _request;
    /**
     * Last XML reply, stored through setResponse; it is null after a non-200 reply on the Apache
     * client path.
     */
    private String _response;
    /**
     * Last binary reply from the image, pad, push or string requests.
     */
    private byte[] _responseBytes;
    /**
     * Set only by getResponseStream, from the Content-Type header of a 200 reply.
     */
    private String _responseType;
    /**
     * Read only by sendRequest(servlet, parameters) to choose GET or POST;
     * generateOneTouchSessionAndReturnImage sets it to POST first.
     */
    private String _method;
    private final String _codepage = "";

    /**
     * Uses the field defaults (http, localhost, no port, /pinsafe, empty secret) plus the default
     * ciphers; unlike the Properties constructor it does not run checkSslSettings, so _error stays
     * empty.
     */
    public SwivelClient() {
        _sslCiphers = new LinkedList<String>();
        addCiphers(TLS_CIPHERS);
    }

    public SwivelClient(Properties props) {
        // Boolean.valueOf yields true only for "true" in any case, so a value such as "yes" turns
        // SSL off.
        _ssl = Boolean.valueOf(props.getProperty("ssl", String.valueOf(_ssl)));
        _server = props.getProperty("server", _server);
        _port = props.getProperty("port", _port);
        _context = props.getProperty("context", _context);
        _secret = props.getProperty("secret", _secret);
        _selfSigned = Boolean.valueOf(props.getProperty("self-signed", String.valueOf(_selfSigned)));
        // Unlike the other keys, a missing protocol falls back to TLS_ALL rather than the current
        // field value, though both are equal here.
        _sslProtocol = props.getProperty("protocol", TLS_ALL);

        _sslCiphers = new LinkedList<String>();
        // Ciphers are split on commas with no trimming: "A,B" gives [A, B], while "A, B" keeps "
        // B" with its leading space, which checkSslSettings would then list as unknown.
        String sslCiphers = props.getProperty("ciphers", "");
        if (!"".equals(sslCiphers)) {
            addCiphers(sslCiphers.split(","));
        } else {
            addCiphers(TLS_CIPHERS);
        }

        // Runs after every setting is read, so callers can test hasError right after construction
        // to learn of a bad protocol or cipher.
        checkSslSettings();
    }

    /**
     * Validate SSL protocol and ciphers. Record appropriate message in _error.
     */
    public void checkSslSettings() {

        // Sanity check
        if (_sslProtocol == null || "".equals(_sslProtocol)) {
            // Replacing an empty protocol before the check means it is never reported as invalid.
            _sslProtocol = TLS_ALL;
        }
        // The engine of a default SSLContext supplies what the JVM supports; ciphers are compared
        // with all supported suites, not just the enabled ones.
        SSLEngine sslEngine = SSLContexts.createDefault().createSSLEngine();

        StringBuilder error = new StringBuilder();

        // Check SSL protocol is one the connection supports
        if (!Arrays.asList(sslEngine.getSupportedProtocols()).contains(_sslProtocol)) {
            // SSL protocol must be invalid
            error.append("Invalid protocol: ");
            // The report names the rejected protocol and then lists every supported one, each on
            // its own line.
            error.append(_sslProtocol);
            error.append("\nValid protocols:\n");
            for (String proto : sslEngine.getSupportedProtocols()) {
                error.append(proto);
                error.append("\n");
            }
        }

        // Copy the configured ciphers and remove every supported suite, leaving only unknown ones.
        // For example, configured [A, X] with only A supported leaves [X], so the report lists all
        // supported suites followed by X.
        List<String> unknownCiphers = new LinkedList<String>();
        unknownCiphers.addAll(_sslCiphers);


        String[] knownCiphers = sslEngine.getSupportedCipherSuites();
        unknownCiphers.removeAll(Arrays.asList(knownCiphers));
        if (unknownCiphers.size() > 0) {
            error.append("\nSupported cipher suites:\n");
            for (String cipher : knownCiphers) {
                error.append(cipher);
                error.append("\n");
            }

            // Ciphers configured contain error(s), record them.
            error.append("\nUnknown cipher suites:\n");
            for (String cipher : unknownCiphers) {
                error.append(cipher);
                error.append("\n");
            }
        }
        // Always assigns _error, so a valid configuration clears any earlier error text.
        _error = error.toString();
    }

    /**
     * Agent call: returns false when the POST fails, leaving the transport cause in _error,
     * otherwise the result of didLastRequestPass.
     */
    public boolean changePIN(String username, String password, String newPassword, String OTC, String newOTC) {
        ClientRequest request = new ClientRequest("changepin", _secret, username);
        request.addParameter("Password", password);
        request.addParameter("NewPassword", newPassword);
        request.addParameter("OTC", OTC);
        request.addParameter("NewOTC", newOTC);
        _request = request.buildRequestString();
        if (!sendAgentRequest())
            return false;
        return didLastRequestPass();
    }

    /**
     * Same agent pattern as changePIN, carrying only the password.
     */
    public boolean checkPassword(String username, String password) {
        ClientRequest request = new ClientRequest("checkpassword", _secret, username);
        request.addParameter("Password", password);
        _request = request.buildRequestString();
        if (!sendAgentRequest())
            return false;
        return didLastRequestPass();
    }

    /**
     * Builds the Create document by hand and runs every free-text value through escapeAttribute.
     * Null or empty attrs, groups or rights leave out their whole section.
     */
    public boolean createUser(
            String username,
            Map<String, String> attrs,
            Set<String> groups,
            Set<UserRight> rights,
            String pin) {
        // Double-quoted attributes throughout, so escapeAttribute is needed to keep quotes in
        // values from ending an attribute early.
        StringBuilder request = new StringBuilder(XML_PROLOG);
        request.append("<AdminRequest secret=\"");
        request.append(escapeAttribute(getSecret()));
        request.append("\" version=\"3.4\">");
        request.append("<Create>");
        request.append("<User name=\"");
        request.append(escapeAttribute(username));
        request.append("\">");

        if (attrs != null && attrs.size() > 0) {
            request.append("<Attributes>");
            for (Map.Entry<String, String> entry : attrs.entrySet()) {
                request.append("<Attribute name=\"");
                request.append(escapeAttribute(entry.getKey()));
                request.append("\" value=\"");
                request.append(escapeAttribute(entry.getValue()));
                request.append("\" />");
            }
            request.append("</Attributes>");
        }

        if (groups != null && groups.size() > 0) {
            request.append("<Groups>");
            for (String group : groups) {
                request.append("<Group name=\"");
                request.append(escapeAttribute(group));
                request.append("\" />");
            }
            request.append("</Groups>");
        }

        // Rights become attributes of one element, for example {DUAL, ADMIN} gives <Rights
        // DUAL="true" ADMIN="true" />, in the set's iteration order.
        if (rights != null && rights.size() > 0) {
            request.append("<Rights ");
            for (UserRight right : rights) {
                request.append(Encode.forXml(right.toString()));
                request.append("=\"true\" ");
            }
            request.append("/>");
        }

        // A PIN is written only if every character is 0 to 9; "12a4" is dropped silently and the
        // user is still created without credentials.
        if (pin != null && !"".equals(pin)) {
            boolean pinValid = true;
            for (char digit : pin.toCharArray()) {
                if ((digit < '0') || (digit > '9')) {
                    pinValid = false;
                    break;
                }
            }
            if (pinValid) {
                request.append("<Credentials pin=\"");
                request.append(Encode.forXml(pin));
                request.append("\" />");
            }
        }

        request.append("</User>");
        request.append("</Create>");
        request.append("</AdminRequest>");
        _request = request.toString();
        // && short-circuits, so the reply is not inspected when the POST failed.
        return sendAdminRequest() && didLastRequestPass();
    }

    /**
     * Compares the Result element with PASS, ignoring case. A missing Result reads as an empty
     * string and therefore counts as failure, and _error then becomes the Error element, or empty
     * if that is missing too.
     */
    boolean didLastRequestPass() {
        if (extractElementFromResponse("Result").equalsIgnoreCase("PASS"))
            return true;
        _error = extractElementFromResponse("Error");
        return false;
    }

    /**
     * GET on DCMessage through HttpURLConnection; on HTTP 200 the body is copied into
     * _responseBytes and true is returned. A null sessionID sends no query string.
     */
    public boolean dualChannelMessage(String sessionID) {
        HttpURLConnection conn = null;

        try {
            StringBuilder url = new StringBuilder("DCMessage");
            if (sessionID != null) {
                url.append("?sessionid=");
                url.append(sessionID);
            }

            conn = getConnection(url.toString());
            conn.setRequestMethod("GET");

            return getResponseBytes(conn);
        } catch (IOException e) {
            _error = getStackTrace(e);
            return false;
        } finally {
            // Disconnects in every case, after the body has been fully copied or the read has
            // failed.
            if (conn != null)
                conn.disconnect();
        }
    }

    /**
     * Closes what startAdminRequest opened, in reverse order: User, the action element, then
     * AdminRequest.
     */
    private void endAdminRequest(StringBuilder request, String action) {
        request.append("</User></");
        request.append(action);
        request.append("></AdminRequest>");
    }

    /**
     * Closes what startHelpdeskRequest opened: User, the action element, then HelpdeskRequest.
     */
    private void endHelpdeskRequest(StringBuilder request, String action) {
        request.append("</User></");
        request.append(action);
        request.append("></HelpdeskRequest>");
    }

    /**
     * Closes what startReportRequest opened; any report body must already be appended.
     */
    private void endReportRequest(StringBuilder request) {
        request.append("</Report>");
        request.append("</AdminRequest>");
    }

    private void endAdminUpdateRequest(StringBuilder request) {
        endAdminRequest(request, UPDATE);
    }

    private void endHelpdeskUpdateRequest(StringBuilder request) {
        endHelpdeskRequest(request, UPDATE);
    }

    /**
     * Encodes a value for a double-quoted attribute: Encode.forXml first, then any remaining quote
     * becomes an entity, printable 7-bit ASCII is kept and every other character becomes a hex
     * reference, for example é (0xE9) gives "&#xe9;". Null becomes an empty string.
     */
    private String escapeAttribute(String attr) {
        if (attr == null)
            return "";
        attr = Encode.forXml(attr);

        StringBuilder newAttr = new StringBuilder();
        for (int idx = 0; idx < attr.length(); idx++) {
            char c = attr.charAt(idx);
            if (c == '\"') {
                // encode double quote
                newAttr.append("&quot;");
            } else if (c == '\'') {
                // encode single quote
                newAttr.append("&apos;");
            } else if ((c >= 0x20) && (c < 0x7F)) {
                // 7 bit ascii
                newAttr.append(c);
            } else {
                // non 7 bit ascii; encode as hex
                newAttr.append("&#x");
                newAttr.append(Integer.toHexString(c));
                newAttr.append(";");
            }

        }
        return newAttr.toString();
    }

    /**
     * Finds attrName in the element text, expects optional spaces, then =, then a quoted value,
     * and returns the text between the quotes. It returns null when the name never appears or the
     * text ends too soon.
     */
    private String extractAttributeFromElement(String element, String attrName) {
        if ((element == null) || ("".equals(element)))
            return null;
        if ((attrName == null) || ("".equals(attrName)))
            return null;

        while (true) {
            // find start of attr
            int start = element.indexOf(attrName);
            if (start < 0)
                return null;
            // Searching continues in the text after the name; on a false match, where no = follows
            // or no quote follows the =, the loop searches again in the rest.
            element = element.substring(start + attrName.length()).trim();
            if (element.length() == 0)
                return null;

            // make sure next non-space character is =
            if (element.charAt(0) != '=')
                continue;
            element = element.substring(1).trim();
            if (element.length() == 0)
                return null;

            // check for quote
            char endChar = element.charAt(0);
            if ((endChar != '\'') && (endChar != '"'))
                continue;

            // find end quote
            int endIndex = element.indexOf(endChar, 1);
            // The value ends at the next occurrence of the same quote character, so both 'x' and
            // "x" are accepted. Example: searching "value" in <Attribute name="phone"
            // value="123"/> leaves ="123"/>, then "123"/>, and returns 123.
            if (endIndex >= 0)
                return element.substring(1, endIndex);
        }

    }

    /**
     * Reads one attribute from every child tag inside a parent element of the reply and adds the
     * values to items. For example <Groups><Group name="A"/><Group name="B"/></Groups> with child
     * Group and attribute name adds A and B.
     */
    private boolean extractElementAttributes(String parent, String child,
                                             String attName, Collection<String> items) {
        // find the parent element
        if (items == null)
            return false;
        // The parent must appear as a bare <parent> tag; a missing one yields an empty string, so
        // the loop finds nothing and false is returned.
        String elemList = extractElementFromResponse(parent);
        if (elemList == null)
            return false;

        // find each of the child elements
        boolean found = false;
        int startIdx = 0;
        String childStart = "<" + child + " ";
        String attStart = attName + "=\"";

        int idx;
        // indexOf returns -1 when no further child exists, which is below startIdx and ends the
        // loop.
        while ((idx = elemList.indexOf(childStart, startIdx)) >= startIdx) {
            startIdx = idx + childStart.length();
            // find the end of this element
            int endIdx = elemList.indexOf(">", startIdx);
            // An opening tag with no > ends parsing with false, but values already added to items
            // stay there.
            if (endIdx < startIdx)
                return false; // parse error
            // The attribute counts only if its name=" occurs inside this tag, that is before
            // endIdx; otherwise the search moves on from just past "<child ".
            int adx = elemList.indexOf(attStart, startIdx);
            if (adx >= startIdx && adx < endIdx) {
                adx += attStart.length();
                // find closing quote
                int qdx = elemList.indexOf('\"', adx);
                // A closing quote beyond the tag's > is treated as a parse error.
                if (qdx < adx || qdx > endIdx)
                    return false; // parse error
                // found - record and continue
                found = true;

                // get attribute value
                String attrValue = elemList.substring(adx, qdx);

                // record
                items.add(attrValue);

                // move on
                startIdx = endIdx + 1;
            }
        }
        // False when no child carried the attribute, including when the parent was empty.
        return found;
    }

    /**
     * Returns the attribute text of the next self-closing element, for example ` dual="true"
     * admin="true"` from <Rights dual="true" admin="true"/>, or an empty string if none is found.
     */
    private String extractElementAttributesFromResponse(String element) {
        try {
            String startElement = "<" + element;
            String endElement = "/>";
            // Starts from the shared index instead of resetting it by element name, so its result
            // depends on earlier lookups; after setResponse it starts at 0.
            int start = _response.indexOf(startElement, index);
            int end = _response.indexOf(endElement, start);
            if (start == -1 || end == -1) {
                return "";
            }
            start += startElement.length();
            index = end;
            return _response.substring(start, end);
        } catch (Exception ex) {
            _error = getStackTrace(ex);
        }
        return "";
    }


    /**
     * Returns the value of the given element in the last response XML. Repeated calls for the same
     * element continue searching after the previous match.
     *
     * @param element identifies which element value from the response to be extracted
     * @return the string containing the value of the element
     */
    String extractElementFromResponse(String element) {
        try {
            // A different element restarts the search at 0, while asking again for the same
            // element continues after the last match; extractWarnings relies on this to collect
            // every Warning.
            if (!element.equals(elementName)) {
                elementName = element;
                index = 0;
            }

            String startElement = "<" + element + ">";
            String endElement = "</" + element + ">";

            int start = _response.indexOf(startElement, index);
            // indexOf treats a negative fromIndex as 0, so a missing start tag is caught by the
            // check below rather than by an exception.
            int end = _response.indexOf(endElement, start);

            if (start == -1 || end == -1) {
                return "";
            }

            // Example: in <Result>PASS</Result> start becomes 0 + 8 = 8 and end is 12, so "PASS"
            // is returned and index becomes 12.
            start += startElement.length();
            index = end;
            return _response.substring(start, end);
        } catch (Exception ex) {
            _error = getStackTrace(ex);
        }
        return "";
    }

    /**
     * Returns the first self-closing element called name in content, from "<name" through "/>"
     * inclusive; it returns "" if there is none and null for empty input. Callers cut the returned
     * length off the front of content to step to the next element.
     */
    private String extractElementWithAttributesFromString(String content, String name) {
        if ((content == null) || ("".equals(content)))
            return null;

        try {
            String startElement = "<" + name;
            String endElement = "/>";
            int start = content.indexOf(startElement);
            int end = content.indexOf(endElement, start);
            if (start == -1 || end == -1) {
                return "";
            }
            // Keeping "/>" in the result makes its length cover the whole element, which the
            // callers' substring step depends on.
            end += endElement.length();
            return content.substring(start, end);
        } catch (Exception ex) {
            _error = getStackTrace(ex);
        }
        return "";
    }

    /**
     * Fills rights from the Rights element of the current reply; false when rights is null or the
     * element has no attribute text.
     */
    private boolean extractRightsFromResponse(Collection<UserRight> rights) {
        if (rights == null)
            return false;
        String elemList = extractElementAttributesFromResponse(RIGHTS);
        if (elemList == null || elemList.isEmpty())
            return false;
        // A right is added when its lower-case name appears anywhere in the Rights attribute text;
        // rights already in the collection are kept.
        for (UserRight right : UserRight.values()) {
            if (elemList.contains(right.name().toLowerCase())) {
                rights.add(right);
            }
        }
        return true;
    }


    /**
     * Calls extractElementFromResponse("Warning") until it returns empty, so each call yields the
     * next Warning in document order. Two Warnings give a list of two; none gives an empty list,
     * which still replaces _warnings.
     */
    ArrayList<String> extractWarnings() {
        ArrayList<String> warnings = new ArrayList<String>();
        String warning = extractElementFromResponse("Warning");
        while (!warning.equals("")) {
            warnings.add(warning);
            warning = extractElementFromResponse("Warning");
        }
        _warnings = warnings;
        return warnings;
    }

    /**
     * A null password is sent as an empty string. On PASS the warnings are collected and the Claim
     * element is returned, or "" if it is absent; otherwise null, with _error holding the cause.
     */
    public String generateClaim(String username, String password, String OTC, String endpoint) {
        if (password == null)
            password = "";
        ClientRequest request = new ClientRequest("generateclaim", _secret, username);
        request.addParameter("Password", password);
        request.addParameter("OTC", OTC);
        request.addParameter("ClaimEndpoint", endpoint);
        _request = request.buildRequestString();
        if (!sendAgentRequest())
            return null;
        // Result, Warning and Claim are different elements, so each lookup restarts at the top of
        // the reply.
        if (extractElementFromResponse("Result").equalsIgnoreCase("PASS")) {
            extractWarnings();
            return extractElementFromResponse("Claim");
        }
        _error = extractElementFromResponse("Error");
        return null;
    }

    /**
     * Sets _method because sendRequest(servlet, parameters) reads it; the session id is sent as a
     * sessionid form field. It returns the open stream on HTTP 200, otherwise null with _error
     * set.
     */
    public InputStream generateOneTouchSessionAndReturnImage(String sessionId) {
        LinkedHashMap<String, String> param = new LinkedHashMap<String, String>();
        param.put(SESSIONID, sessionId);
        _method = "POST";
        return sendRequest(TCIMAGESERVLET, param);
    }


    /**
     * Copies the one-touch image stream into memory and stores it in _responseBytes; it returns
     * null if no stream came back or a read failed. The finally block closes both streams and
     * ignores any failure while closing.
     */
    public byte[] startPushRequest(String sessionId) {

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        InputStream respStream = generateOneTouchSessionAndReturnImage(sessionId);
        if (respStream == null)
            return null;
        try {
            byte[] data = new byte[BUFFER_LENGTH];
            int nRead;
            while ((nRead = respStream.read(data, 0, data.length)) != -1) {
                os.write(data, 0, nRead);
            }
            _responseBytes = os.toByteArray();
        } catch (IOException e) {
            _error = getStackTrace(e);
            return null;
        } finally {
            try {
                os.close();
                respStream.close();
            } catch (IOException e) {

            }
        }
        // toByteArray still works after closing a ByteArrayOutputStream, so this returns a second
        // copy of the stored bytes.
        return os.toByteArray();
    }

    /**
     * GET on GETOtc by session id through the Apache client. The reply bytes are decoded with the
     * platform default charset, and any failure, including a non-200 status, gives an empty
     * string.
     */
    public String checkPushRequest(String sessionId) {
        if (sendStringRequest("GETOtc", null, sessionId)) {
            return new String(_responseBytes);
        } else {
            return "";
        }
    }

    /**
     * Like generateClaim but sends no password or OTC, only the claim endpoint.
     */
    public String generateSSoClaim(String username, String endpoint) {
        ClientRequest request = new ClientRequest("generatessoclaim", _secret, username);
        request.addParameter("ClaimEndpoint", endpoint);
        _request = request.buildRequestString();
        if (!sendAgentRequest())
            return null;
        if (extractElementFromResponse("Result").equalsIgnoreCase("PASS")) {
            extractWarnings();
            return extractElementFromResponse("Claim");
        }
        _error = extractElementFromResponse("Error");
        return null;
    }

    public byte[] get_responseBytes() {
        return _responseBytes;
    }

    /**
     * Admin Read request for one user: startAdminRequest opens <Read><User name='...'> and
     * endAdminRequest closes both.
     */
    private String getAdminReadRequest(String username) {
        StringBuilder request = startAdminRequest(READ, username);
        endAdminRequest(request, READ);
        return request.toString();
    }

    /**
     * Returns the whole reply XML on success; null when the POST fails or the reply was not HTTP
     * 200.
     */
    public String readUser(String username) throws IOException {
        _request = getAdminReadRequest(username);
        if (sendAdminRequest())
            return _response;
        return null;
    }

    /**
     * target may already carry a query string, as the pad and image methods build it.
     */
    private HttpURLConnection getConnection(String target) throws MalformedURLException, IOException {
        URL url = new URL(getURLStringToTarget(target));
        return getConnection(url);
    }

    /**
     * A new factory is built for each connection from the current protocol, self-signed flag and
     * ciphers, so setter changes apply to the next call.
     */
    private SSLSocketFactory getSSLSocketFactory() {
        return new DummySSLSocketFactory(_sslProtocol, _selfSigned, _sslCiphers.toArray(new String[_sslCiphers.size()]));
    }

    /**
     * Only creates and configures the connection object; nothing is sent until the caller writes a
     * body or reads the response code. The cast to HttpsURLConnection depends on _ssl matching the
     * URL scheme, which getURLStringToTarget keeps true.
     */
    private HttpURLConnection getConnection(URL url) throws MalformedURLException, IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        if (_ssl) {
            HttpsURLConnection secureConn = (HttpsURLConnection) conn;
            secureConn.setSSLSocketFactory(getSSLSocketFactory());
            // Add Hostname Verifier for handling self signed certificates
            if (_selfSigned)
                secureConn.setHostnameVerifier(new DummyHostnameVerifier());
        }
        // Caching is turned off so every call reaches the server.
        conn.setDoInput(true);
        conn.setUseCaches(false);
        return conn;
    }

    public String getContentType() {
        return _responseType;
    }

    public String getContext() {
        return _context;
    }

    public String getError() {
        return _error;
    }

    /**
     * True exactly when _error holds any text; checkSslSettings, failed calls and server errors
     * can set it.
     */
    public Boolean hasError() {
        if (_error.length() > 0)
            return true;
        return false;
    }

    public String getPort() {
        return _port;
    }

    /**
     * Asks the server for a provision code for the user; only PASS or FAIL is reported.
     */
    public boolean getProvisionCode(String username) {
        ClientRequest request = new ClientRequest("provisioncode", _secret, username);
        _request = request.buildRequestString();
        if (!sendAgentRequest())
            return false;
        return didLastRequestPass();
    }

    /**
     * Returns the ProvisionURL element on PASS, "" if that element is absent, and null on any
     * failure.
     */
    public String getProvisionCodeURL(String username) {
        ClientRequest request = new ClientRequest("getprovisionurl", _secret, username);
        _request = request.buildRequestString();
        if (!sendAgentRequest())
            return null;
        if (extractElementFromResponse("Result").equalsIgnoreCase("PASS")) {
            return extractElementFromResponse("ProvisionURL");
        }
        _error = extractElementFromResponse("Error");
        return null;
    }

    /**
     * Helpdesk Read with repository="*" and a self-closing User element, sent to AdminXML.
     * getUserAttributes, getUserGroups and loadUserRights parse its reply.
     */
    private String getReadUserRequest(String username) {
        StringBuilder request = new StringBuilder(XML_PROLOG);
        request.append("<HelpdeskRequest secret=\"");
        request.append(escapeAttribute(getSecret()));
        request.append("\" version=\"3.10\"><");
        request.append(READ);
        request.append(" repository=\"*\"><User name=\"");
        request.append(escapeAttribute(username));
        request.append("\"/>");
        request.append("</");
        request.append(READ);
        request.append("></HelpdeskRequest>");
        return request.toString();
    }

    public String getRequest() {
        return _request;
    }

    public String getResponse() {
        return _response;
    }

    /**
     * Reads an HTTP 200 body line by line and joins the lines without separators, so "a\nb"
     * becomes "ab", before storing it through setResponse. Any other status records "code:
     * message" in _error and returns false.
     */
    boolean getResponse(HttpURLConnection conn) throws IOException {

        // Will block here
        int responseCode = conn.getResponseCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            BufferedReader br = new BufferedReader(new InputStreamReader(
                    conn.getInputStream()));
            StringBuffer tmp = new StringBuffer();
            String oneline;
            while ((oneline = br.readLine()) != null) {
                tmp.append(oneline);
            }
            br.close();
            setResponse(tmp.toString());
            return true;
        } else {
            _error = responseCode + ": " + conn.getResponseMessage();
            return false;
        }
    }

    /**
     * Copies a 200 body into _responseBytes and closes both streams even if a read throws. A null
     * connection or a non-200 status returns false, with _error set in the latter case.
     */
    boolean getResponseBytes(HttpURLConnection conn) throws IOException {
        if (conn != null) {
            InputStream respStream = getResponseStream(conn);
            if (respStream == null) {
                return false;
            }
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            try {
                byte[] data = new byte[BUFFER_LENGTH];
                int nRead;
                while ((nRead = respStream.read(data, 0, data.length)) != -1) {
                    os.write(data, 0, nRead);

                }
                _responseBytes = os.toByteArray();
                return true;
            } finally {
                os.close();
                respStream.close();
            }
        } else {
            return false;
        }
    }

    /**
     * Blocks until the status arrives; on 200 it records Content-Type and returns the open stream,
     * otherwise it records "code: message" in _error.
     */
    private InputStream getResponseStream(HttpURLConnection conn) throws IOException {
        // Will block here
        int responseCode = conn.getResponseCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            _responseType = conn.getHeaderField("Content-Type");
            return conn.getInputStream();
        } else {
            _error = responseCode + ": " + conn.getResponseMessage();
            return null;
        }
    }

    public String getSecret() {
        return _secret;
    }

    /**
     * Reads from the current reply and, like every repeated lookup, continues after any earlier
     * SecurityString match.
     */
    public String getSecurityString() {
        return extractElementFromResponse("SecurityString");
    }

    /**
     * Reads the whole SCText reply as text and picks one line from it; any exception, including a
     * null stream from a failed request, returns an empty string.
     */
    public String getSecurityString(String sessionID) {
        String securityString = "";
        StringBuffer b = new StringBuffer();
        char[] buff = new char[512];
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(singleChannelText(sessionID)));
            int n = 0;
            while ((n = r.read(buff)) > 0) {
                b.append(buff, 0, n);
            }
            r.close();
            securityString = b.toString();

            // Longer text takes its second line, shorter text its first. For example
            // "ABCDEFGHIJ\n1234567890" (21 characters) gives 1234567890, while "12345" gives
            // 12345.
            if (securityString.length() > 10) {
                securityString = securityString.split("\n")[1];
            } else {
                securityString = securityString.split("\n")[0];
            }

            return securityString;
        } catch (Exception e) {
            return "";
        }
    }

    public boolean getSelfSigned() {
        return _selfSigned;
    }

    public String getServer() {
        return _server;
    }

    public boolean getSSL() {
        return _ssl;
    }

    public String getSSLProtocol() {
        return _sslProtocol;
    }

    /**
     * Sends two consecutive one-time passwords to resynchronize the user's token; only PASS or
     * FAIL is reported.
     */
    public boolean getSyncedToken(String username, String otp1, String otp2) {
        ClientRequest request = new ClientRequest("OathSync", _secret, username);
        request.addParameter("OTP1", otp1);
        request.addParameter("OTP2", otp2);
        _request = request.buildRequestString();
        if (!sendAgentRequest())
            return false;
        return didLastRequestPass();
    }

    public String getURLStringToTarget(String target) {
        StringBuffer address = new StringBuffer();
        if (_ssl) {
            address.append("https://");
        } else {
            address.append("http://");
        }
        address.append(_server);
        if (!"".equals(_port)) {
            address.append(":");
            address.append(_port);
        }
        address.append("/");
        address.append(_context);
        address.append("/");
        address.append(target);
        return address.toString();
    }

    /**
     * Narrows getUserAttributes to one name; it returns null when the read fails or the attribute
     * is absent, and also when the attribute is present without a value attribute.
     */
    public String getUserAttribute(String username, String attributeName) {
        Collection<String> attrNames = new ArrayList<String>(1);
        attrNames.add(attributeName);
        Map<String, String> attrs = getUserAttributes(username, attrNames);
        if ((attrs != null) && (attrs.containsKey(attributeName))) {
            return attrs.get(attributeName);
        }
        return null;
    }

    /**
     * Posts a helpdesk Read and maps each Attribute's name to its value, keeping only names in
     * attributeNames, or all of them when that is null. TreeMap sorts the result by name, and a
     * repeated name keeps the later value.
     */
    public Map<String, String> getUserAttributes(String username, Collection<String> attributeNames) {
        _request = getReadUserRequest(username);
        if (!sendAdminRequest())
            return null;

        // build a map between each attribute name and value
        // filter out any attributes that aren't in attributeNames; if
        // attributeNames is null, all attributes are included.
        Map<String, String> attrMap = new TreeMap<String, String>();

        // An empty or missing Attributes block is treated as an error, and the reply's Error
        // element becomes _error.
        String attributes = extractElementFromResponse("Attributes");
        if ((attributes == null) || ("".equals(attributes))) {
            _error = extractElementFromResponse("Error");
            return null;
        }

        String attribute = extractElementWithAttributesFromString(attributes, "Attribute");
        // Each loop takes the first remaining <Attribute .../> and cuts that many characters off
        // the front. For example `<Attribute name="a" value="1"/><Attribute name="b" value="2"/>`
        // yields a=1 on the first pass and b=2 on the second.
        while ((attribute != null) && (!"".equals(attribute))) {
            String attrName = extractAttributeFromElement(attribute, "name");
            if (attrName != null) {
                if ((attributeNames == null) || attributeNames.contains(attrName)) {
                    String attrValue = extractAttributeFromElement(attribute, "value");
                    attrMap.put(attrName, attrValue);
                }
            }
            // This assumes the element just found starts at the front of attributes, which holds
            // when Attribute elements follow each other directly.
            attributes = attributes.substring(attribute.length());
            attribute = extractElementWithAttributesFromString(attributes, "Attribute");
        }
        return attrMap;
    }

    /**
     * PASS means the server knows the user; a failed POST also gives false, so check getError to
     * tell the two apart.
     */
    public boolean getUserExists(String username) {
        ClientRequest request = new ClientRequest("Exists", _secret, username);
        _request = request.buildRequestString();
        if (!sendAgentRequest())
            return false;
        return didLastRequestPass();
    }

    /**
     * Adds group names into the caller's collection; false when the read fails or no Group carries
     * a name.
     */
    public boolean getUserGroups(String username, Collection<String> groups) {
        _request = getReadUserRequest(username);
        if (sendAdminRequest())
            return extractElementAttributes("Groups", "Group", "name", groups);
        return false;
    }

    /**
     * ClientRequest is built without a username here; the lookup is by attribute name and value,
     * and the Username element is returned on PASS.
     */
    public String getUsernameByAttribute(String attrName, String attrValue) {
        ClientRequest request = new ClientRequest("getusernamebyattribute", _secret);
        request.addParameter("AttributeName", attrName);
        request.addParameter("AttributeValue", attrValue);
        _request = request.buildRequestString();
        if (!sendAgentRequest())
            return null;
        if (extractElementFromResponse("Result").equalsIgnoreCase("PASS")) {
            return extractElementFromResponse("Username");
        }
        _error = extractElementFromResponse("Error");
        return null;
    }

    public ArrayList<String> getWarnings() {
        return _warnings;
    }

    /**
     * Sent without the secret or a username; PASS means the server reports a valid licence for the
     * product.
     */
    public boolean isLicenseValid(String productName) {
        ClientRequest request = new ClientRequest("checklicense");
        request.addParameter("Product", productName);
        _request = request.buildRequestString();
        if (!sendAgentRequest())
            return false;
        return didLastRequestPass();
    }

    /**
     * On PASS returns Boolean.parseBoolean of the OnDemandMessage element, which is true only for
     * "true" in any case; a missing element gives false.
     */
    public boolean isOnDemandMessage() {
        ClientRequest request = new ClientRequest("ondemandmessage", _secret);
        _request = request.buildRequestString();
        if (!sendAgentRequest()) {
            return false;
        }
        if (extractElementFromResponse("Result").equalsIgnoreCase("PASS")) {
            String isOnDemand = extractElementFromResponse("OnDemandMessage");
            return Boolean.parseBoolean(isOnDemand);
        }
        _error = extractElementFromResponse("Error");
        return false;
    }

    /**
     * Asks the server to end the user's session; only PASS or FAIL is reported.
     */
    public boolean killSession(String username) {
        ClientRequest request = new ClientRequest("killSession", _secret, username);
        _request = request.buildRequestString();
        if (!sendAgentRequest()) {
            return false;
        }
        return didLastRequestPass();
    }

    /**
     * Posts a helpdesk Read and fills rights from its Rights element; setResponse has reset index,
     * so the scan starts at the top of the reply.
     */
    public boolean loadUserRights(String username, Collection<UserRight> rights) {
        _request = getReadUserRequest(username);
        if (sendAdminRequest()) {
            return extractRightsFromResponse(rights);
        }
        return false;
    }

    /**
     * Sends a single combined credential instead of a separate password and OTC; warnings are
     * collected on PASS.
     */
    public boolean login(String username, String combinedCredential) {
        ClientRequest request = new ClientRequest("login", _secret, username);
        request.addParameter("Combined", combinedCredential);
        _request = request.buildRequestString();
        if (!sendAgentRequest())
            return false;
        if (extractElementFromResponse("Result").equalsIgnoreCase("PASS")) {
            extractWarnings();
            return true;
        }
        // The server's Error comes first and any earlier _error text follows after a newline.
        _error = extractElementFromResponse("Error") + "\n" + _error;
        return false;
    }

    /**
     * A null password is sent as an empty string; on PASS the warnings are collected for
     * getWarnings.
     */
    public boolean login(String username, String password, String OTC) {
        if (password == null)
            password = "";
        ClientRequest request = new ClientRequest("login", _secret, username);
        request.addParameter("Password", password);
        request.addParameter("OTC", OTC);
        _request = request.buildRequestString();
        if (!sendAgentRequest()) {
            return false;
        }
        if (extractElementFromResponse("Result").equalsIgnoreCase("PASS")) {
            extractWarnings();
            return true;
        }
        _error = extractElementFromResponse("Error");
        return false;
    }

    /**
     * Adds a channel check after a passing login: the Channel element must equal channel, ignoring
     * case, for example "SMS" matches "sms". A null channel accepts any; a mismatch sets _error to
     * ERROR_INCORRECT_CHANNEL.
     */
    public boolean login(String username, String password, String OTC, String channel) {
        if (login(username, password, OTC)) {
            if ((channel == null) || (extractElementFromResponse("Channel").equalsIgnoreCase(channel)))
                return true;
            _error = "ERROR_INCORRECT_CHANNEL";
        }
        return false;
    }

    /**
     * Verifies an OCRA response against its challenge for the user; only PASS or FAIL is reported.
     */
    public boolean ocraResponseValid(String username, String challenge, String response) {
        ClientRequest request = new ClientRequest("OcraVerify", _secret, username);
        request.addParameter("OcraChallenge", challenge);
        request.addParameter("OcraResponse", response);
        _request = request.buildRequestString();
        if (!sendAgentRequest())
            return false;
        return didLastRequestPass();
    }

    /**
     * Built without a secret or username; true only if the POST succeeds and Result is PASS.
     */
    public boolean ping() {
        ClientRequest client = new ClientRequest("ping");
        _request = client.buildRequestString();
        if (!sendAgentRequest())
            return false;
        return didLastRequestPass();
    }

    /**
     * Asks the server to issue a reset code for the user; only PASS or FAIL is reported.
     */
    public boolean resetCode(String username) {
        ClientRequest client = new ClientRequest("resetcode", _secret, username);
        _request = client.buildRequestString();
        if (!sendAgentRequest()) {
            return false;
        }
        return didLastRequestPass();
    }

    /**
     * Defaults ResetPassword to true.
     */
    public boolean resetUser(String username, String resetCode) {
        return resetUser(username, resetCode, true);
    }

    /**
     * ResetPassword travels as the text "true" or "false".
     */
    public boolean resetUser(String username, String resetCode, boolean resetPassword) {
        ClientRequest request = new ClientRequest("reset", _secret, username);
        request.addParameter("ResetCode", resetCode);
        request.addParameter("ResetPassword", String.valueOf(resetPassword));
        _request = request.buildRequestString();
        if (!sendAgentRequest()) {
            return false;
        }
        return didLastRequestPass();
    }

    /**
     * Both senders post whatever is currently in _request, so it must be assigned first.
     */
    private boolean sendAdminRequest() {
        return sendRequest(_request, ADMIN_XML);
    }

    private boolean sendAgentRequest() {
        return sendRequest(_request, AGENT_XML);
    }

    /**
     * sendStringRequest uses sessionId when it is non-null and username otherwise, so each public
     * wrapper passes exactly one of them.
     */
    private boolean sendDualChannelMessageRequest(String username, String sessionId) {
        return sendStringRequest("DCMessage", username, sessionId);
    }

    public boolean sendDualChannelMessageRequestBySessionId(String sessionId) {
        return sendDualChannelMessageRequest(null, sessionId);
    }

    public boolean sendDualChannelMessageRequestByUsername(String username) {
        return sendDualChannelMessageRequest(username, null);
    }

    private boolean sendImageRequest(String username, String sessionId) {
        return sendStringRequest("SCImage", username, sessionId);
    }

    /**
     * Returns the stored image bytes on success, otherwise null with _error set only for I/O
     * failures.
     */
    public byte[] sendImageRequestBySessionId(String sessionId) {
        if (sendImageRequest(null, sessionId))
            return _responseBytes;
        return null;
    }

    public byte[] sendImageRequestByUsername(String username) {
        if (sendImageRequest(username, null))
            return _responseBytes;
        return null;
    }

    /**
     * Builds an Alert message request with single-quoted attributes encoded by Encode.forXml and
     * posts it to AdminXML.
     */
    public boolean sendMessage(String username, String message) {
        String adminXMLRequest = new StringBuilder("<AdminRequest")
                .append(" secret='")
                .append(Encode.forXml(getSecret()))
                .append("' ").append("version='3.10'>")
                .append("<Message>")
                .append("<User name=")
                .append("'")
                .append(Encode.forXml(username))
                .append("' ")
                .append("><Alert text='")
                .append(Encode.forXml(message))
                .append("'>")
                .append("</Alert>")
                .append("</User>")
                .append("</Message>")
                .append("</AdminRequest>")
                .toString();
        _request = XML_PROLOG + adminXMLRequest;
        if (sendAdminRequest()) {
            // Any occurrence of FAIL in the reply, not only in a Result element, makes the call
            // return false.
            if (_response.contains("FAIL")) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * GET on SCPicturePad with padno built as pad session, a colon and pad number; for example pad
     * session abc and pad 2 give padno=abc:2. Bytes go to _responseBytes, and the connection is
     * always disconnected.
     */
    private boolean sendPicturePadImageRequest(String sessionId, String picpadSessionId, String padNo) {

        HttpURLConnection conn = null;

        try {
            StringBuilder url = new StringBuilder("SCPicturePad");

            url.append("?sessionid=").append(sessionId);
            url.append("&padno=").append(picpadSessionId).append(":").append(padNo);
            conn = getConnection(url.toString());
            conn.setRequestMethod("GET");

            return getResponseBytes(conn);
        } catch (IOException e) {
            _error = getStackTrace(e);
            return false;
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    /**
     * Returns the stored picture-pad bytes on success, otherwise null.
     */
    public byte[] sendPicturePadRequest(String sessionID, String picpadSessionId, String padno) {
        if (sendPicturePadImageRequest(sessionID, picpadSessionId, padno))
            return _responseBytes;

        return null;
    }

    /**
     * Same request shape as the picture pad, aimed at SCPinPad.
     */
    private boolean sendPinPadImageRequest(String sessionId, String pinpadSessionId, String padNo) {
        HttpURLConnection conn = null;

        try {
            StringBuilder url = new StringBuilder("SCPinPad");

            url.append("?sessionid=").append(sessionId);
            url.append("&padno=").append(pinpadSessionId).append(":").append(padNo);
            conn = getConnection(url.toString());
            conn.setRequestMethod("GET");

            return getResponseBytes(conn);
        } catch (IOException e) {
            _error = getStackTrace(e);
            return false;
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    /**
     * Returns the stored pin-pad bytes on success, otherwise null.
     */
    public byte[] sendPinPadRequest(String sessionID, String pinpadSessionId, String padno) {
        if (sendPinPadImageRequest(sessionID, pinpadSessionId, padno))
            return _responseBytes;

        return null;
    }

    /**
     * Form request over HttpURLConnection using _method. GET puts the parameters in the query
     * string, POST puts them in the body, and on HTTP 200 the open stream is returned for the
     * caller to read and close.
     */
    private InputStream sendRequest(String servlet,
                                    Map<String, String> parameters) {
        try {
            boolean useCodepage = ((_codepage != null) && (!"".equals(_codepage)));
            StringBuffer address = new StringBuffer(getURLStringToTarget(servlet));
            // GET appends ?k1=v1&k2=v2 in the map's iteration order, which a LinkedHashMap keeps
            // as insertion order.
            if (_method.equalsIgnoreCase("GET")) {
                boolean first = true;
                for (String key : parameters.keySet()) {
                    address.append(first ? "?" : "&");
                    first = false;
                    String value = parameters.get(key);
                    if (useCodepage)
                        value = URLEncoder.encode(value, _codepage);
                    address.append(key).append("=").append(value);
                }
            }
            URL url = new URL(address.toString());
            HttpURLConnection conn = getConnection(url);
            // Output is enabled only for POST, because only POST writes a body below.
            conn.setDoOutput(_method.equalsIgnoreCase("POST"));
            conn.setRequestMethod(_method);
            if (useCodepage)
                conn.setRequestProperty("Content-Encoding", _codepage);
            // The POST body joins k=v pairs with & in map order; Content-Length is set from the
            // byte count of the encoded body before writing.
            if (_method.equalsIgnoreCase("POST")) {
                StringBuffer body = new StringBuffer();
                boolean first = true;
                for (String key : parameters.keySet()) {
                    if (first) {
                        first = false;
                    } else {
                        body.append("&");
                    }
                    String value = parameters.get(key);
                    body.append(key).append("=").append(value);
                }
                String bodyEncode = Encode.forHtml(body.toString());
                byte[] output = (useCodepage) ? bodyEncode.getBytes(_codepage) : bodyEncode.getBytes();
                conn.setRequestProperty("Content-Length", String.valueOf(output.length));
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream os = conn.getOutputStream();
                os.write(output);
                os.flush();
                os.close();
            }
            // Will block here
            int responseCode = conn.getResponseCode();
            // On 200 the caller gets the open stream and the connection is not disconnected here;
            // any exception is recorded and yields null.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                return conn.getInputStream();
            } else {
                _error = responseCode + ": " + conn.getResponseMessage();
                return null;
            }
        } catch (Exception e) {
            _error = getStackTrace(e);
            return null;
        }
    }

    /**
     * Builds a fresh pooling connection manager for every request. With SSL it allows only the
     * configured protocol and cipher list; it returns null after printing the stack trace if the
     * SSL context or socket factory cannot be built.
     */
    private HttpClientConnectionManager getConnectionManager() {
        PoolingHttpClientConnectionManagerBuilder builder = PoolingHttpClientConnectionManagerBuilder.create();

        if (_ssl) {
            // setup SSL Context
            SSLContextBuilder contextBuilder = SSLContexts.custom();
            if (_selfSigned) {
                try {
                    contextBuilder.loadTrustMaterial(new TrustStrategy() {
                        public boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                            return chain.length == 1;
                        }
                    });
                } catch (NoSuchAlgorithmException | KeyStoreException e) {
                    e.printStackTrace();
                    return null;
                }
            }
            try {
                SSLConnectionSocketFactory socketFactory = SSLConnectionSocketFactoryBuilder.create()
                        .setSslContext(contextBuilder.build())
                        .setTlsVersions(new String[]{_sslProtocol})
                        .setCiphers(_sslCiphers.toArray(new String[_sslCiphers.size()]))
                        .build();

                builder.setSSLSocketFactory(socketFactory);
            } catch (KeyManagementException | NoSuchAlgorithmException e) {
                e.printStackTrace();
                return null;
            }
        }
        return builder.build();
    }

    /**
     * Returns the printed stack trace as a string, or the exception's localized message if closing
     * the writer throws.
     */
    private static String getStackTrace(final Throwable throwable) {
        try (final StringWriter sw = new StringWriter();
             final PrintWriter pw = new PrintWriter(sw)) {
            throwable.printStackTrace(pw);
            return sw.toString();
        } catch (IOException e) {
            return throwable.getLocalizedMessage();
        }
    }

    /**
     * Posts the XML as application/xml to the AgentXML or AdminXML endpoint with a new client,
     * closed by try-with-resources, and reports success as a non-null _response.
     */
    private boolean sendRequest(String request, String xmlType) {
        try (CloseableHttpClient httpClient = HttpClients.custom().setConnectionManager(getConnectionManager()).build()) {
            HttpPost httpPost = new HttpPost(getURLStringToTarget(xmlType));
            httpPost.setHeader("Content-Type", "application/xml");
            httpPost.setHeader("Content-Encoding", "UTF-8");
            httpPost.setEntity(new StringEntity(request));

            // The handler stores the body through setResponse, which also resets the extraction
            // cursor; the value returned by execute is not used.
            httpClient.execute(httpPost, new HttpClientResponseHandler<String>() {
                @Override
                public String handleResponse(final ClassicHttpResponse response) throws HttpException, IOException {
                    // Clearing first means a non-200 reply leaves _response null, so the method
                    // returns false without changing _error.
                    _response = null;
                    if (response.getCode() != HttpURLConnection.HTTP_OK) {
                        return null;
                    }
                    setResponse(EntityUtils.toString(response.getEntity()));
                    return _response;
                }
            });

            return _response != null;
        } catch (IOException e) {
            _error = getStackTrace(e);
            return false;
        } catch (IllegalArgumentException e) {
            _error = getStackTrace(e);
            return false;
        }
    }

    /**
     * GET through the Apache client to a servlet, identified by session id or by username; the
     * body goes to _responseBytes and success means it was set.
     */
    private boolean sendStringRequest(String type,
                                      String username, String sessionId) {
        try (CloseableHttpClient httpClient = HttpClients.custom().setConnectionManager(getConnectionManager()).build()) {
            StringBuilder url = new StringBuilder(getURLStringToTarget(type));
            if (sessionId != null) {
                url.append("?sessionid=");
                url.append(sessionId);
            } else {
                url.append("?username=");
                // The username is URL-encoded as UTF-8, so "a b" becomes "a+b".
                url.append(URLEncoder.encode(username, StandardCharsets.UTF_8));
            }
            HttpGet httpGet = new HttpGet(url.toString());

            httpClient.execute(httpGet, new HttpClientResponseHandler<byte[]>() {
                @Override
                public byte[] handleResponse(final ClassicHttpResponse response) throws HttpException, IOException {
                    // Clearing first means a non-200 reply leaves _responseBytes null and the
                    // method returns false.
                    _responseBytes = null;
                    if (response.getCode() != HttpURLConnection.HTTP_OK) {
                        return null;
                    }
                    _responseBytes = EntityUtils.toByteArray(response.getEntity());
                    return _responseBytes;
                }
            });

            return _responseBytes != null;
        } catch (IOException e) {
            _error = getStackTrace(e);
            return false;
        }
    }

    /**
     * Sends the fixed text TEST through sendMessage.
     */
    public boolean sendTestMessageRequest(String username) {

        return sendMessage(username, "TEST");
    }

    /**
     * Helpdesk Update on repository "*" carrying one single-quoted attribute, posted to AdminXML;
     * true only when Result is PASS.
     */
    public boolean sendUpdateAttributeRequest(
            String username,
            String attributeName,
            String attributeValue) {
        StringBuilder request = startHelpdeskUpdateRequest(username);
        request.append("<Attributes><Attribute name='");
        request.append(Encode.forXml(attributeName));
        request.append("' value='");
        request.append(Encode.forXml(attributeValue));
        request.append("' /></Attributes>");
        endHelpdeskUpdateRequest(request);
        _request = request.toString();
        if (sendAdminRequest() && didLastRequestPass())
            return true;
        return false;
    }

    /**
     * Same as sendUpdateAttributeRequest but with one Attribute per map entry; an empty map sends
     * an empty Attributes block.
     */
    public boolean sendUpdateAttributesRequest(
            String username,
            Map<String, String> attributes) {
        StringBuilder request = startHelpdeskUpdateRequest(username);
        request.append("<Attributes>");
        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            request.append("<Attribute name='");
            request.append(Encode.forXml(entry.getKey()));
            request.append("' value='");
            request.append(Encode.forXml(entry.getValue()));
            request.append("' />");
        }
        request.append("</Attributes>");
        endHelpdeskUpdateRequest(request);
        _request = request.toString();
        if (sendAdminRequest() && didLastRequestPass())
            return true;
        return false;
    }

    /**
     * The mobile number is stored as the attribute named phone.
     */
    public boolean sendUpdatePhoneNumberRequest(String username, String newMobileNumber) {
        return sendUpdateAttributeRequest(username, "phone", newMobileNumber);
    }

    public void setContext(String context) {
        _context = context;
    }

    public void setPort(String port) {
        _port = port;
    }

    /**
     * Resets index so the next lookup scans from the start; elementName is kept, which does no
     * harm because index is already 0.
     */
    public void setResponse(String response) {
        _response = response;
        index = 0;
    }

    public void setSecret(String secret) {
        _secret = secret;
    }

    public void setSelfSigned(boolean value) {
        _selfSigned = value;
    }

    public void setServer(String server) {
        _server = server;
    }

    public void setSSL(boolean value) {
        _ssl = value;
    }

    public void setSSLProtocol(String sslProtocol) {
        _sslProtocol = sslProtocol;
    }

    /**
     * Setters only change the list; checkSslSettings is not run again, so a bad cipher shows up
     * only when a connection is made or checkSslSettings is called.
     */
    public void addCipher(String cipher) {
        _sslCiphers.add(cipher);
    }

    public void addCiphers(String[] ciphers) {
        _sslCiphers.addAll(Arrays.asList(ciphers));
    }

    public void addCiphers(Collection<String> ciphers) {
        _sslCiphers.addAll(ciphers);
    }

    public void clearCiphers() {
        _sslCiphers.clear();
    }

    /**
     * Replaces the list in place, as _sslCiphers is final.
     */
    public void setCiphers(Collection<String> ciphers) {
        clearCiphers();
        addCiphers(ciphers);
    }

    public void setCiphers(String[] ciphers) {
        clearCiphers();
        addCiphers(ciphers);
    }

    public void setUrl(URL url) {
        if (url.getProtocol().equals("https")) {
            setSSL(true);
        } else if (url.getProtocol().equals("http")) {
            setSSL(false);
        } else {
            throw new IllegalArgumentException("Invalid URL: " + url);
        }
        setServer(url.getHost());
        setPort(String.valueOf(url.getPort() != -1 ? url.getPort() : url.getDefaultPort()));
        setContext(url.getPath());
    }

    public void setUrlString(String url) {
        int pos = url.indexOf(':');
        if (pos <= 0)
            throw new IllegalArgumentException("Invalid URL: " + url);

        // check protocol
        String proto = url.substring(0, pos);
        if (proto.equals("https")) {
            setSSL(true);
        } else if (proto.equals("http")) {
            setSSL(false);
        } else {
            throw new IllegalArgumentException("Invalid URL: " + url);
        }

        // check //
        url = url.substring(pos);
        // After the scheme, the text must continue with "://" or the string is rejected.
        if (!url.startsWith("://"))
            throw new IllegalArgumentException("Invalid URL: " + url);
        url = url.substring(3);

        // find port
        pos = url.indexOf(':');
        // A colon after the host means a port follows; for example "host:8443/ctx" gives server
        // host, then port 8443 and context ctx.
        if (pos > 0) {
            setServer(url.substring(0, pos));
            url = url.substring(pos + 1);

            // find /
            pos = url.indexOf('/');

            // No slash, or a slash right after the colon: "8443" is taken as the port with an
            // empty context, while ":/ctx" falls back to the scheme default port with context ctx.
            if (pos <= 0) {
                if (pos < 0 && url.length() > 0) {
                    // port without path
                    setPort(url);
                } else {
                    // no port - set to default
                    setPort(getSSL() ? "443" : "80");
                }

                // if slash then use remainder as path, otherwise use default
                if (pos == 0) {
                    url = url.substring(1);
                } else {
                    url = "";
                }
            } else {
                setPort(url.substring(0, pos));
                url = url.substring(pos + 1);
            }
        } else {
            // no port - set to default
            setPort(getSSL() ? "443" : "80");

            // find /
            pos = url.indexOf('/');

            // No port and no slash after the server, or a slash at position 0, leaves the whole
            // remainder as the server and the context empty.
            if (pos <= 0) {
                // must be server only
                setServer(url);
                url = "";
            } else {
                // split server and path
                setServer(url.substring(0, pos));
                url = url.substring(pos + 1);
            }
        }

        // get context
        setContext(url);
    }

    /**
     * GET on SCImage; it returns the open stream with the content type recorded, or null with
     * _error set. The connection stays open for the caller to read and close.
     */
    public InputStream singleChannelImage(String sessionID) {

        HttpURLConnection conn = null;
        try {
            StringBuilder url = new StringBuilder("SCImage");
            if (sessionID != null) {
                url.append("?sessionid=");
                url.append(sessionID);
            }

            conn = getConnection(url.toString());
            conn.setDoOutput(false);
            conn.setRequestMethod("GET");

            return getResponseStream(conn);
        } catch (IOException e) {
            _error = getStackTrace(e);
            return null;
        }
    }

    /**
     * Like singleChannelImage but for SCText; the connection is disconnected only when an I/O
     * exception occurs.
     */
    public InputStream singleChannelText(String sessionID) {
        HttpURLConnection conn = null;
        try {
            StringBuilder url = new StringBuilder("SCText");
            if (sessionID != null) {
                url.append("?sessionid=");
                url.append(sessionID);
            }

            conn = getConnection(url.toString());
            conn.setRequestMethod("GET");

            return getResponseStream(conn);
        } catch (IOException e) {
            _error = getStackTrace(e);
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }

    /**
     * Opens HelpdeskRequest, the action element with a repository attribute, and an open User
     * element; the matching end method closes them in reverse order.
     */
    private StringBuilder startHelpdeskRequest(String action, String username, String repository) {
        StringBuilder request = new StringBuilder(XML_PROLOG);
        request.append("<HelpdeskRequest secret='");
        request.append(Encode.forXml(getSecret()));
        request.append("' version='3.10'><");
        request.append(Encode.forXml(action));
        request.append(" repository='");
        request.append(Encode.forXmlAttribute(repository));
        request.append("'><User name='");
        request.append(Encode.forXml(username));
        request.append("'>");
        return request;
    }

    /**
     * Opens AdminRequest, the bare action element and an open User element, all with single-quoted
     * attributes.
     */
    private StringBuilder startAdminRequest(String action, String username) {
        StringBuilder request = new StringBuilder(XML_PROLOG);
        request.append("<AdminRequest secret='");
        request.append(Encode.forXml(getSecret()));
        request.append("' version='3.10'><");
        request.append(Encode.forXml(action));
        request.append("><User name='");
        request.append(Encode.forXml(username));
        request.append("'>");
        return request;
    }

    /**
     * Opens AdminRequest and a Report element for the repository; endReportRequest closes them.
     */
    private StringBuilder startReportRequest(String repository) {
        StringBuilder request = new StringBuilder(XML_PROLOG);
        request.append("<AdminRequest secret='");
        request.append(Encode.forXml(getSecret()));
        request.append("' version='3.10'><");
        request.append("Report");
        request.append(" repository='");
        request.append(Encode.forXmlAttribute(repository));
        request.append("'>");
        return request;
    }

    private StringBuilder startAdminUpdateRequest(String username) {
        return startAdminRequest(UPDATE, username);
    }

    private StringBuilder startHelpdeskUpdateRequest(String username, String repository) {
        return startHelpdeskRequest(UPDATE, username, repository);
    }

    /**
     * Repository "*" is the default for helpdesk updates.
     */
    private StringBuilder startHelpdeskUpdateRequest(String username) {
        return startHelpdeskUpdateRequest(username, "*");
    }

    /**
     * Starts a session with no session context.
     */
    public String startSession(String name) {
        return startSession(name, "");
    }

    /**
     * A context is sent only when non-empty. On PASS the SessionID element is returned; any
     * failure gives an empty string with the reason in _error.
     */
    public String startSession(String username, String sessionContext) {
        ClientRequest client = new ClientRequest("sessionstart", _secret, username);
        if (sessionContext.length() > 0)
            client.addParameter("sessionContext", sessionContext);
        _request = client.buildRequestString();
        if (!sendAgentRequest())
            return "";
        if (extractElementFromResponse("Result").equalsIgnoreCase("PASS")) {
            return extractElementFromResponse("SessionID");
        }
        _error = extractElementFromResponse("Error");
        return "";
    }

    @Override
    public String toString() {
        return "SwivelClient [_ssl=" + _ssl + ", _server=" + _server + ", _port=" + _port + ", _context=" + _context
                + ", _secret=" + _secret + ", _error=" + _error + ", _selfSigned=" + _selfSigned
                + ", _warnings=" + _warnings + ", elementName=" + elementName + ", index=" + index
                + ", _request=" + _request + ", _response=" + _response
                + ", _responseBytes=" + Arrays.toString(_responseBytes)
                + ", _responseType=" + _responseType + ", _method=" + _method + ", _codepage=" + _codepage + "]";
    }

    /**
     * Asks the server to send the user a confirmation code; only PASS or FAIL is reported.
     */
    public boolean sendConfirmationCode(String username) {
        ClientRequest client = new ClientRequest("sendconfirmationcode", _secret, username);
        _request = client.buildRequestString();
        if (!sendAgentRequest()) {
            return false;
        }
        return didLastRequestPass();
    }

    /**
     * Checks the user's confirmation code; only PASS or FAIL is reported.
     */
    public boolean validateConfirmationCode(String username, String confirmationCode) {

        ClientRequest request = new ClientRequest("validateconfirmationcode", _secret, username);
        request.addParameter("ConfirmationCode", confirmationCode);
        _request = request.buildRequestString();
        if (!sendAgentRequest())
            return false;
        return didLastRequestPass();
    }

    /**
     * A failed POST replaces the transport error in _error with ERROR_GET_USER_GROUPS.
     */
    public List<String> getAllGroups() {
        ClientRequest client = new ClientRequest("allgroups");
        _request = client.buildRequestString();
        if (!sendAgentRequest()) {
            _error = "ERROR_GET_USER_GROUPS";
            return null;
        }
        if (extractElementFromResponse("Result").equalsIgnoreCase("PASS")) {
            // Groups arrive as one "; "-separated string: "A; B; C" gives [A, B, C], and an empty
            // element gives a list holding one empty string. Arrays.asList returns a fixed-size
            // list.
            return Arrays.asList(extractElementFromResponse("UserGroups").split("; "));
        }
        _error = extractElementFromResponse("Error");
        return null;
    }

    /**
     * Sent without the secret or a username; only PASS or FAIL is reported.
     */
    public boolean addSiteId(String siteId) {
        ClientRequest request = new ClientRequest("addSiteId");
        request.addParameter("SiteId", siteId);
        _request = request.buildRequestString();
        if (!sendAgentRequest())
            return false;
        return didLastRequestPass();
    }

    /**
     * All four licence fields are sent as parameters of one agent request, without the secret.
     */
    public boolean updateLicence(
            String siteId, String licenceNumber, String licenceType,
            String licenceInfo) {
        ClientRequest request = new ClientRequest("updlicence");
        request.addParameter("SiteId", siteId);
        request.addParameter("LicenceNumber", licenceNumber);
        request.addParameter("LicenceType", licenceType);
        request.addParameter("LicenceInfo", licenceInfo);
        _request = request.buildRequestString();
        if (!sendAgentRequest())
            return false;
        return didLastRequestPass();
    }

    /**
     * Uses buildTokenRequestString rather than buildRequestString, with no secret or username.
     */
    public boolean addOath(String serialid, String seed, String type) {
        ClientRequest request = new ClientRequest("addoath");
        request.addParameter("serialid", serialid);
        request.addParameter("seed", seed);
        request.addParameter("type", type);
        _request = request.buildTokenRequestString();
        if (!sendAgentRequest())
            return false;
        return didLastRequestPass();
    }

    /**
     * Built with buildTokenRequestString and carries serialid as its parameter.
     */
    public boolean deleteOath(String serialid, String seed, String type) {
        ClientRequest request = new ClientRequest("deleteoath");
        request.addParameter("serialid", serialid);
        _request = request.buildTokenRequestString();
        if (!sendAgentRequest())
            return false;
        return didLastRequestPass();
    }

    /**
     * On PASS returns a map with CountUsers, StartDate and ExpiryDate, each "" when its element is
     * absent; a failed POST sets _error to ERROR_GET_LICENCE_INFORMATION.
     */
    public Map<String, String> getLicenceInfo(String licenceKey) {
        ClientRequest request = new ClientRequest("GetLicenceInfo");
        request.addParameter("LicenceNumber", licenceKey);
        _request = request.buildRequestString();
        if (!sendAgentRequest()) {
            _error = "ERROR_GET_LICENCE_INFORMATION";
            return null;
        }
        if (extractElementFromResponse("Result").equalsIgnoreCase("PASS")) {
            Map<String, String> entitlemant = new HashMap<String, String>();
            entitlemant.put("CountUsers", extractElementFromResponse("CountUsers"));
            entitlemant.put("StartDate", extractElementFromResponse("StartDate"));
            entitlemant.put("ExpiryDate", extractElementFromResponse("ExpiryDate"));
            return entitlemant;
        }
        _error = extractElementFromResponse("Error");
        return null;
    }

    /**
     * Sync request for one repository posted to AdminXML; any FAIL in the reply gives false.
     */
    public boolean syncRepository(String repository) {
        String adminXMLRequest = new StringBuilder("<AdminRequest")
                .append(" secret='")
                .append(Encode.forXml(getSecret()))
                .append("' ").append("version='3.10'>")
                .append("<Sync>")
                .append("<Repository repository=")
                .append("'")
                .append(Encode.forXml(repository))
                .append("' ")
                .append("/>")
                .append("</Sync>")
                .append("</AdminRequest>")
                .toString();
        _request = XML_PROLOG + adminXMLRequest;
        if (sendAdminRequest()) {
            if (_response.contains("FAIL")) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Sends the third-party name and data through buildThirdPartyRequestString in that order; on
     * PASS it returns the whole reply XML after collecting warnings.
     */
    public String getStrings(String username,
                             String thirdPartyName,
                             String thirdPartyData) {
        ClientRequest request = new ClientRequest(
                "getStringByLocal",
                _secret,
                username);
        LinkedHashMap<String, String> thirdPartyParameters = new LinkedHashMap<>();
        thirdPartyParameters.put("Name", thirdPartyName);
        thirdPartyParameters.put("Data", thirdPartyData);
        _request = request.buildThirdPartyRequestString(thirdPartyParameters);
        if (!sendAgentRequest())
            return null;
        if (extractElementFromResponse("Result").equalsIgnoreCase("PASS")) {
            extractWarnings();
            return _response;
        }
        _error = extractElementFromResponse("Error");
        return null;
    }

    /**
     * Sends the current and the new password; only PASS or FAIL is reported.
     */
    public boolean changePassword(String username, String currentPassword,
                                  String newPassword) {
        ClientRequest request = new ClientRequest("changepassword", _secret, username);
        request.addParameter("Password", currentPassword);
        request.addParameter("NewPassword", newPassword);
        _request = request.buildRequestString();
        if (!sendAgentRequest())
            return false;
        return didLastRequestPass();
    }

    /**
     * The result is discarded; a failure shows only in _error.
     */
    public void increaseLock(String username) {
        ClientRequest request = new ClientRequest("increaselock", _secret, username);
        _request = request.buildRequestString();
        sendAgentRequest();
    }

    /**
     * Report request for audit entries of one activity code since a Timestamp, written with
     * Timestamp.toString. Each self-closing User element in the Audit block becomes a UserAudit of
     * name, activity and timestamp.
     */
    public List<UserAudit> getUserAudit(String repository, Timestamp since, int activityCode) {
        StringBuilder request = startReportRequest(repository);
        request.append("<Audit activityId='");
        request.append(Encode.forXmlAttribute(String.valueOf(activityCode)));
        request.append("' since='");
        request.append(Encode.forXmlAttribute(since.toString()));
        request.append("' />");
        endReportRequest(request);
        _request = request.toString();

        // The outcome is judged from the reply content below rather than from this call's return
        // value.
        sendAdminRequest();

        List<UserAudit> audits = new ArrayList<>();
        String audit = extractElementFromResponse("Audit");
        // No Audit content means an error: the Error element becomes _error and null is returned,
        // not an empty list.
        if ((audit == null) || ("".equals(audit))){
            _error = extractElementFromResponse("Error");
            return null;
        }

        String user = extractElementWithAttributesFromString(audit, "User");
        // Same step as getUserAttributes: each pass parses the first remaining User element and
        // cuts its length off the front. Attributes that are missing come back as null.
        while ((user != null) && (!"".equals(user))) {
            String userName = extractAttributeFromElement(user, "name");
            String timestamp = extractAttributeFromElement(user, "timestamp");
            String activity = extractAttributeFromElement(user, "activity");
            audits.add(new UserAudit(userName, activity, timestamp));
            audit = audit.substring(user.length());
            user = extractElementWithAttributesFromString(audit, "User");
        }
        return audits;
    }

}
