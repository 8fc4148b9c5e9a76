package com.zalreria.antterminal.communication;

import com.zalreria.antterminal.communication.results.LogOnResult;
import com.zalreria.antterminal.communication.results.VerifyAdminResult;

/**
 * Communication interface between server and application for login/logout
 * It provide functions to verify & log admin, select company, log user off
 *
 */
public interface IAccountCommunication {

    /**
     * Sends error message to server
     * @param msg error message
     */
    void LogError(String msg) throws Exception;
    /**
     * First administration login. Try to grant Admin access
     * with response from server about result (if we need has select company dialog etc.)
     *
     * @param email the email of admin
     * @param password admin's password
     * @param rememberMe remember this credentials
     * @param culture two letters abbreviation of culture
     * @return LogOnResult
     * @throws Exception
     */
    public LogOnResult TryLogOnAdmin(String email, String password, boolean rememberMe, String culture)
            throws Exception;

    /**
     * Verify admin credentials
     * @param email the email of admin
     * @param password admin's password
     * @return VerifyAdminResult
     * @throws Exception
     */
    public VerifyAdminResult VerifyAdmin(String email, String password) throws Exception;

    /**
     * Select company which should be accessible
     * @param email the email of admin
     * @param companyId the Id of company which was selected
     * @param rememberMe if remember this company for future sessions
     * @param culture two letters abbreviation of culture
     * @throws Exception
     */
    public boolean SelectCompany(String email, long companyId, boolean rememberMe, String culture)
            throws Exception;

    /**
     * Log out from server session
     * @return true if log off was Ok, false otherwise
     * @throws Exception
     */
    public boolean LogOff() throws Exception;
}
