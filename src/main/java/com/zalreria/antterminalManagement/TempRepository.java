/*
 * Holds in-memory state shared between screens across the process: the last company and email, the
 * selected company info and an exit flag. None of it is persisted, so every value resets when the
 * process restarts.
 */
package com.zalreria.antterminalManagement;

import com.zalreria.antterminalUI.Entities.SelectCompanyInfo;

public class TempRepository {
    public static String lastUsedCompany;
    public static String lastUsedEmail;

    private static SelectCompanyInfo selectCompanyInfo = null;
    private static boolean exitApplication = false;

    public static SelectCompanyInfo getSelectCompanyInfo() {
        return selectCompanyInfo;
    }

    public static void setSelectCompanyInfo(SelectCompanyInfo selectCompanyInfo) {
        TempRepository.selectCompanyInfo = selectCompanyInfo;
    }

    public static boolean isExitApplication() {
        return exitApplication;
    }

    public static void setExitApplication(boolean exitApplication) {
        TempRepository.exitApplication = exitApplication;
    }
}
