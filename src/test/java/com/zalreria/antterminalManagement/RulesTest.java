/*
 * Checks two parsing helpers with small worked cases. Utils turns bytes into spaced hex text and
 * parses hex text back into bytes. LogOnInputHelper splits log-on input into an optional server
 * part and an email. The cases fix the accepted forms and what comes back for input that fits none
 * of them.
 */
package com.zalreria.antterminalManagement;

import static org.junit.Assert.*;

import com.zalreria.antterminal.communication.AbstractCommunication.ServerDestination;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the reader and the log-on form rest on: hex text of bytes, the log-on input forms. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void hexTextOfBytesAndBack() {
        // Each byte becomes two upper-case hex digits, with single spaces between bytes, so 0x63,
        // 0x00 gives "63 00".
        assertEquals("63 00", Utils.toHexString(new byte[]{0x63, 0x00}));
        assertEquals("FF 0A", Utils.toHexString(new byte[]{(byte) 0xFF, 0x0A}));
        // Parsing accepts spaced or unspaced digits in either letter case, so "ab01" gives 0xAB,
        // 0x01.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xCA, 0x00}, Utils.getTextinHexBytes("FF CA 00"));
        assertArrayEquals(new byte[]{(byte) 0xab, 0x01}, Utils.getTextinHexBytes("ab01"));
        // An odd digit count, a non-hex character and null input each give null rather than a
        // partial array.
        assertNull(Utils.getTextinHexBytes("F"));
        assertNull(Utils.getTextinHexBytes("GG"));
        assertNull(Utils.getTextinHexBytes(null));
    }

    @Test
    public void logOnInputForms() {
        // Without a server prefix there is no server part, and the whole text is the email.
        LogOnInputHelper plain = new LogOnInputHelper("admin@zalreria.sk");
        assertFalse(plain.hasServerInput());
        assertEquals("admin@zalreria.sk", plain.getEmail());

        LogOnInputHelper named = new LogOnInputHelper("localhost:admin@zalreria.sk");
        assertEquals(ServerDestination.LOCALHOST, named.getServer());
        assertEquals("admin@zalreria.sk", named.getEmail());

        // In the IP(...) form, the colon after the scheme inside the brackets becomes "://", and
        // the port after the host is kept.
        LogOnInputHelper custom = new LogOnInputHelper("IP(https:example.org:8443):admin@zalreria.sk");
        assertEquals(ServerDestination.CUSTOM, custom.getServer());
        assertEquals("https://example.org:8443", custom.getCustomAdress());
        assertEquals("admin@zalreria.sk", custom.getEmail());
        // Without a port, the address is just the scheme, "://" and the host.
        assertEquals("http://example.org", new LogOnInputHelper("IP(http:example.org):a@b.sk").getCustomAdress());

        // An unclosed bracket rejects the whole input, leaving no server part and a null email.
        LogOnInputHelper broken = new LogOnInputHelper("IP(http:example.org");
        assertFalse(broken.hasServerInput());
        assertNull(broken.getEmail());
    }
}
