package town.lea.sports.jchip;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Answers the server's or a proxy's password request with the sender's account.
 */
class ProxyAuthenticator extends Authenticator {
    final HttpPostTask task;

    ProxyAuthenticator(HttpPostTask task) {
        this.task = task;
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(task.server.user, task.server.password.toCharArray());
    }
}
