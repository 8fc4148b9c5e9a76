package com.zalreria.antterminal.communication;

import com.zalreria.antterminal.communication.results.AssignRfidResult;
import com.zalreria.antterminal.communication.results.RemoveRfidResult;
import com.zalreria.antterminal.communication.results.RfidSectionResult;

/**
 * Admin operations on user RFID codes. In AdminCommunication every result comes from
 * HttpResponseUtil.extractResult, so it is null when the body is empty or holds an Error key. A
 * non-200 response throws, LogOffException when the server reports the terminal unauthorized.
 */
public interface IAdminCommunication {
    /**
     * Obtain users which has permission for assign Rfid codes and also current state of these codes.
     *
     * @return RfidSectionResult
     * @throws Exception
     */
    RfidSectionResult GetUsersWithRfidPermissions() throws Exception;

    /**
     * Assign RFID code to specific user
     * @param userId of user
     * @param rfidCode to be assigned
     * @return AssignRfidResult
     * @throws Exception
     */
    public AssignRfidResult SetUserRfid(long userId, String rfidCode) throws Exception;

    /**
     * Assign RFID code to specific user2
     * @param userId of user
     * @param rfidCode to be assigned
     * @return AssignRfidResult
     * @throws Exception
     */
    public AssignRfidResult SetUserRfid2(long userId, String rfidCode) throws Exception;

    /**
     * Remove RFID code of specific user
     *
     * @param userId
     * @return RemoveRfidResult
     * @throws Exception
     */
    public RemoveRfidResult RemoveUserRfid(long userId) throws Exception;

    /**
     * Remove RFID code of specific user2
     *
     * @param userId
     * @return RemoveRfidResult
     * @throws Exception
     */
    public RemoveRfidResult RemoveUserRfid2(long userId) throws Exception;
}
