package com.garsavex.network.api;

import com.garsavex.helpers.TwLog;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * API response with an XML body, read by SAX. The root element is
 * {@code <response status="OK|FAIL" err_code message user_message err_string expired>}; its
 * attributes fill the API status fields, everything else is read by the handler that the subclass
 * returns from {@link #newContentHandler()}. Handlers match elements on their local name.
 */
public abstract class XMLResponse extends APIResponse {

    protected XMLResponse(APIRequest<? extends APIResponse> request, HttpResponse httpResponse, Exception exception) {
        super(request, httpResponse, exception);
    }

    /**
     * @return a new handler for one parse of the body.
     */
    protected abstract SAXContentHandler newContentHandler();

    /**
     * Parses the body, if any. A parse failure is stored as the exception of this response.
     */
    @Override
    public void parse() {
        if (requestFailed()) {
            return;
        }

        final InputStream stream = getStream();
        if (stream == null) {
            return;
        }

        try {
            final SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            final XMLReader reader = factory.newSAXParser().getXMLReader();
            final SAXContentHandler handler = newContentHandler();
            handler.setResponse(this);
            reader.setContentHandler(handler);
            reader.parse(new InputSource(stream));
        } catch (ParserConfigurationException | SAXException | IOException e) {
            TwLog.e(getClass(), "Could not parse the response", e);
            setException(e);
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                TwLog.w(getClass(), e);
            }
        }
    }

    /**
     * @return the value as int, or the default when it is null or not a number.
     */
    protected static int parseInt(String value, int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * @return the value as long, or the default when it is null or not a number.
     */
    protected static long parseLong(String value, long defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * @return the value as double, or the default when it is null or not a number.
     */
    protected static double parseDouble(String value, double defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * @return the attribute's value, or "" when the attribute is missing.
     */
    protected static String parseString(String attributeName, Attributes attributes) {
        final String value = attributes.getValue(attributeName);
        return value != null ? value : "";
    }

    /**
     * Base of the response handlers. Reads the status attributes of the root response element into
     * the owning response, then hands every start element to {@link #doStartElement}. When the
     * parser is not namespace-aware, the qualified name is passed on as the local name.
     */
    public static abstract class SAXContentHandler extends DefaultHandler {

        private XMLResponse mResponse;

        public SAXContentHandler() {
        }

        void setResponse(XMLResponse response) {
            mResponse = response;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
            final String name = (localName == null || localName.isEmpty()) ? qName : localName;

            if (ELEMENT_RESPONSE.equals(name) && mResponse != null) {
                mResponse.setStatus(atts.getValue(FIELD_STATUS));
                mResponse.setResponseCode(parseInt(atts.getValue(FIELD_RESPONSE_CODE), -1));
                mResponse.setMessage(atts.getValue(FIELD_MESSAGE));
                mResponse.setUserMessage(atts.getValue(FIELD_USER_MESSAGE));
                mResponse.setErrorString(atts.getValue(FIELD_ERROR_STRING));
                mResponse.setExpired(parseInt(atts.getValue(FIELD_EXPIRED), 0) == 1);
            }

            doStartElement(uri, name, qName, atts);
        }

        /**
         * Called for every start element, the root response element included.
         */
        protected void doStartElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        }
    }
}
