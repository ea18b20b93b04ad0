/*
 * Streams a contacts feed through an XmlPullParser and dispatches start, text and end events to
 * handlers that share a stack of open known tags and three fields for the current entry. An entry
 * start clears the fields, title and phoneNumber text fill them, and email's address attribute
 * fills the email. An entry end adds a Contact when name and email are set. Because this state
 * lives in instance fields, calls on one instance must not overlap.
 */
package com.google.api.contacts;

import android.ext.contacts.Contact;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parser for Google contacts xml.
 */
public class ContactsParser {
    /**
     * Entry, title, email and phone xml tags.
     */
    private enum Tag {
        ENTRY("entry"),
        TITLE("title"),
        EMAIL("email"),
        PHONE("phoneNumber");

        private final String m_tagName;
        Tag(String tagName) {
            m_tagName = tagName;
        }

        public String getName() {
            return m_tagName;
        }

        /**
         * Linear scan over the four constants; returns null for any other tag name, and since the
         * names differ at most one matches.
         */
        public static Tag get(String tagName) {
            Tag result = null;
            for (Tag tag : Tag.values()) {
                if (tagName.equals(tag.getName())) {
                    result = tag;
                }
            }
            return result;
        }
    }

    /**
     * Lets text events go to the innermost open known tag; email is never pushed because its value
     * comes from an attribute.
     */
    private final Stack<Tag> m_currentState = new Stack<>();
    private String m_fullName;
    private String m_email;
    private String m_phone;

    /**
     * Parses list of Google contacts.
     *
     * @param inputStream stream with xml data.
     * @return ArrayList of Google contacts.
     * @throws IOException when an I/O error occurs.
     */
    public ArrayList<Contact> parseContacts(InputStream inputStream) throws XmlPullParserException, IOException {
        ArrayList<Contact> contacts = new ArrayList<Contact>();
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        // With namespaces on, getName gives the local name, so a prefixed tag such as gd:email
        // still matches "email".
        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();
        xpp.setInput(inputStream, "UTF-8");
        int eventType = xpp.getEventType();
        // Clearing here lets one instance parse several streams one after another.
        m_currentState.clear();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
            case XmlPullParser.START_TAG:
                onTagStart(xpp);
                break;
            case XmlPullParser.TEXT:
                onText(xpp);
                break;
            case XmlPullParser.END_TAG:
                onTagEnd(xpp, contacts);
                break;
            }
            eventType = xpp.next();
        }

        return contacts;
    }

    private void onTagStart(XmlPullParser xpp) {
        String tagName = xpp.getName();
        if (Tag.ENTRY.getName().equals(tagName)) {
            // Resetting at each entry start keeps values from an earlier entry, or from a
            // feed-level title, out of the next contact.
            resetFields();
        }
        if (Tag.EMAIL.getName().equals(tagName)) {
            m_email = xpp.getAttributeValue(null, "address");
        } else {
            Tag tag = Tag.get(tagName);
            if (tag != null) {
                m_currentState.push(tag);
            }
        }
    }

    private void onText(XmlPullParser xpp) {
        // Text outside any known tag is ignored, and when a tag yields several text events the
        // last one wins.
        if (!m_currentState.empty()) {
            switch (m_currentState.peek()) {
            case TITLE:
                m_fullName = xpp.getText();
                break;
            case PHONE:
                m_phone = xpp.getText();
                break;
            default:
                break;
            }
        }
    }
    private void onTagEnd(XmlPullParser xpp, ArrayList<Contact> contacts) {
        String tagName = xpp.getName();
        if (Tag.ENTRY.getName().equals(tagName)) {
            addContact(contacts);
        }
        if (!m_currentState.empty()) {
            Tag tag = Tag.get(tagName);
            if (tag != null) {
                m_currentState.pop();
            }
        }
    }

    private void addContact(ArrayList<Contact> contacts) {
        // An entry without a title or email is dropped; the phone is optional and may stay null.
        if (m_fullName != null && m_email != null) {
            Contact contact = new Contact(m_fullName, null, m_email, m_phone);
            contacts.add(contact);
        }
    }

    private void resetFields() {
        m_fullName = null;
        m_email = null;
        m_phone = null;
    }
}
