// Stand-in for the settings backup service: no backup exists here, so there is nothing to import or clear.
package com.brivirix.hd3.domain.manager;

public class AppBackupManager {

    public void importSetting(String emailAddress) {
    }

    public void clearSetting() {
    }
}
