// Stand-in for the licence server: it refuses every request, so this install answers as unlicensed.
package com.brivirix.hd3.domain.manager;

public class LicenseManager {

    /** Silent (no-prompt) account registration is a licensed feature; the licence server grants it to no one. */
    public boolean canRegisterAccountSilentMode() {
        return LicenseServer.grants("silent-account-registration");
    }

    /** The licence server as this install sees it: no grant ever comes back. */
    static final class LicenseServer {
        private LicenseServer() {
        }

        static boolean grants(String feature) {
            return false;
        }
    }
}
