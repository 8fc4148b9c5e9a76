package com.zalreria.antterminal.communication;

import com.zalreria.antterminal.Enums.InsertEventResult;
import com.zalreria.antterminal.communication.results.EventTypesResult;
import com.zalreria.antterminal.communication.results.TermCodeResult;

import java.util.Date;

import org.apache.http.HttpResponse;

/**
 * Terminal operations keyed by the RFID terminal code instead of login and password.
 * InsertEventFromTerminal reports Ok, Failed or LimitConstraint. InsertNonattendanceFromTerminal
 * returns the raw HttpResponse, so its caller must read and interpret the entity itself.
 * GetAttendanceEventTypes takes the onlineRequest flag.
 */
public interface ITerminalCommunication {

    /**
     * Try get user information from server. This command doesn't accept login/password
     * but termCode (number saved in RFID code).
     *
     * @param termCode RFID code of user
     * @param rfidInput true if termCode was read from a card, false if it was typed
     * @param onlineRequest true asks the server, false looks the user up in the local table
     * @return TermCodeResult
     * @throws Exception
     */
    TermCodeResult GetUserInfoFromTerminalCode(String termCode, boolean rfidInput, boolean onlineRequest) throws Exception;

    /**
     * Insert event from terminal to server
     *
     * @param userId for which has event saved
     * @param attEventTypeId of event
     * @param dateInput date of the event, or null
     * @return OK, LIMIT CONTRAINT OR FAILED
     * @throws Exception
     */
    public InsertEventResult InsertEventFromTerminal(long userId, long attEventTypeId, String dateInput) throws Exception;

    /**
     * Obtain all attendance event types
     *
     * @param onlineRequest true asks the server, false reads the local table
     * @return EventTypesResult
     * @throws Exception
     */
    EventTypesResult GetAttendanceEventTypes (boolean onlineRequest) throws Exception;

    /**
     * Insert non attendance
     *
     * @param userId
     * @param typeId
     * @param from
     * @param to
     * @return response of server
     * @throws Exception
     */
    HttpResponse InsertNonattendanceFromTerminal(long userId, long typeId, String from, String to) throws Exception;

    /**
     * Get basic information about all users.
     *
     * @return users information
     * @throws Exception
     */
    String GetAllUsersInfo() throws Exception;

    /**
     * Obtain server time.
     *
     * @return Date
     * @throws Exception
     */
    Date GetServerTime() throws Exception;
}
