/*
 * Drives DactylogramInterceptor directly on hand-built CXF SoapMessages, with no server, and
 * checks the Fault message for each kind of bad token. Valid tokens come from HeaderIntercepter
 * itself. Either it runs on an empty message, or its private helpers are called by reflection with
 * a chosen timestamp, so the tests follow its encoding rather than a copy of it.
 */
package com.garvalor.xsecret.soap.interceptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.util.Calendar;

import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPMessage;

import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.message.MessageImpl;
import org.junit.Test;
import org.w3c.dom.Element;

public class DactylogramInterceptorTest {

    /**
     * Runs HeaderIntercepter on an empty message and reads the text of the first child of the
     * first header it added; that text is the token for now.
     */
    private static String freshToken() {
        SoapMessage stamped = new SoapMessage(new MessageImpl());
        new HeaderIntercepter().handleMessage(stamped);
        return ((Element) stamped.getHeaders().get(0).getObject()).getFirstChild().getTextContent();
    }

    private static String headerHelper(String name, String arg) throws Exception {
        Method method = HeaderIntercepter.class.getDeclaredMethod(name, String.class);
        method.setAccessible(true);
        return (String) method.invoke(null, arg);
    }

    /**
     * Builds the token HeaderIntercepter would make at a given time by passing the millis string
     * through reverseInterleave, then encodeWithChecksum.
     */
    private static String tokenAt(long millis) throws Exception {
        return headerHelper("encodeWithChecksum", headerHelper("reverseInterleave", String.valueOf(millis)));
    }

    private static void assertFault(String expected, String token) throws Exception {
        SOAPMessage saaj = MessageFactory.newInstance().createMessage();
        // Puts the token as the text of a msg child under RequestSOAPHeader in the urn:xsecret
        // namespace; the overload below sets this SAAJ message as the content the interceptor
        // reads.
        saaj.getSOAPHeader().addHeaderElement(new QName("urn:xsecret", "RequestSOAPHeader"))
                .addChildElement("msg").addTextNode(token);
        assertFault(expected, saaj);
    }

    private static void assertFault(String expected, SOAPMessage saaj) {
        SoapMessage message = new SoapMessage(new MessageImpl());
        message.setContent(SOAPMessage.class, saaj);
        Fault fault = assertThrows(Fault.class, () -> new DactylogramInterceptor().handleMessage(message));
        assertEquals(expected, fault.getMessage());
    }

    @Test
    public void changedDigitFailsChecksum() throws Exception {
        String token = freshToken();
        // Replaces the first digit with a different one: '1' becomes '2', anything else becomes
        // '1', so the token is always altered.
        char first = token.charAt(0) == '1' ? '2' : '1';
        assertFault("Verify that the information is incorrect.", first + token.substring(1));
    }

    @Test
    public void requestWithoutReadableHeaderIsRefused() throws Exception {
        SOAPMessage headerless = MessageFactory.newInstance().createMessage();
        headerless.getSOAPHeader().detachNode();
        assertFault("Software Dactylogram Verify that the information can not be empty.", headerless);
        MimeHeaders xml = new MimeHeaders();
        xml.addHeader("Content-Type", "text/xml");
        // The body "Hi" is not XML, so no header can be read, and it must fault the same way as a
        // message with no header.
        SOAPMessage unreadable = MessageFactory.newInstance().createMessage(xml, new ByteArrayInputStream("Hi".getBytes()));
        assertFault("Software Dactylogram Verify that the information can not be empty.", unreadable);
    }

    @Test
    public void oldTokensAreRefused() throws Exception {
        assertFault("Failure verification time", tokenAt(System.currentTimeMillis() - 5L * 24 * 60 * 60 * 1000));
        Calendar yearAgo = Calendar.getInstance();
        yearAgo.add(Calendar.YEAR, -1);
        assertFault("Failure verification time", tokenAt(yearAgo.getTimeInMillis()));
    }

    @Test
    public void tokenWithoutLengthSuffixFailsToParse() throws Exception {
        assertFault("Validation process fails", "12345");
    }
}
