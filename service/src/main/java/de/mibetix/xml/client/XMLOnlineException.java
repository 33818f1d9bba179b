package de.mibetix.xml.client;

// an error answer of the CRS XML-online service
public class XMLOnlineException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * message: the text of the answer's error element.
     */
    public XMLOnlineException(String message) {
        super(message);
    }
}
