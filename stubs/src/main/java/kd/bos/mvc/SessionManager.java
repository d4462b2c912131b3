/* Stand-in for the host platform: the current user's session, which knows the open views by page id. */
package kd.bos.mvc;

import kd.bos.form.IFormView;
import kd.bos.host.Host;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public IFormView getView(String pageId) {
        return Host.view(pageId);
    }
}
