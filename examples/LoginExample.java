import com.cylalor.swivelclient.SwivelClient;

import java.util.EnumSet;

/**
 * Logs a user in with a PIN and the security string of a new session.
 * Arguments: server URL (e.g. http://localhost:8080/ctx), secret, username, PIN.
 */
public class LoginExample {
    public static void main(String[] args) {
        String username = args[2], pin = args[3];
        SwivelClient client = new SwivelClient();
        client.setUrlString(args[0]);
        client.setSecret(args[1]);

        if (!client.getUserExists(username)) {
            System.out.println("Create " + username + ": "
                    + client.createUser(username, null, null, EnumSet.of(SwivelClient.UserRight.SINGLE), pin));
        }
        String sessionID = client.startSession(username);
        System.out.println("Session: " + sessionID);
        if (sessionID.isEmpty()) {
            System.out.println("No session: " + client.getError());
            return;
        }
        String securityString = client.getSecurityString(sessionID);
        System.out.println("Security string: " + securityString);

        // The user's one-time code: for each PIN digit d, the string's digit at position d (0 is 10).
        StringBuilder otc = new StringBuilder();
        for (char digit : pin.toCharArray())
            otc.append(securityString.charAt((digit - '0' + 9) % 10));
        System.out.println("OTC: " + otc);

        boolean passed = client.login(username, null, otc.toString());
        System.out.println("Login " + (passed ? "passed" : "failed: " + client.getError()));
        if (passed)
            System.out.println("Warnings: " + client.getWarnings());
    }
}
