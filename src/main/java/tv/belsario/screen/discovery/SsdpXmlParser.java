/*
 * A SAX handler that writes device description XML into the SsdpServiceInstance it is given.
 * startElement records the current element and clears the text buffer. characters stores that text
 * in the matching field while inside a device element, and endElement clears the element name so
 * text between tags is ignored. The device is changed in place, so getDevice returns the same
 * object after parsing.
 */
package tv.belsario.screen.discovery;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SsdpXmlParser extends DefaultHandler {
    public static final String TAG = "SSDPXMLParser";

    private SsdpServiceInstance device;

    /**
     * Values of these vendor elements are held here rather than on the device, and they start as
     * UNKNOWN_VALUE.
     */
    private String productCap;
    private String dialDeviceId;
    private String dialDeviceType;

    private String currentElement = null;
    // The text of the current element so far
    private final StringBuilder currentText = new StringBuilder();
    /**
     * True between a device start tag and the next device end tag. A nested device's end clears
     * it, so later elements of an outer device are skipped.
     */
    boolean inDevice = false;

    public SsdpXmlParser(SsdpServiceInstance service) {
        this.device = service;
        dialDeviceId = SsdpServiceInstance.UNKNOWN_VALUE;
        dialDeviceType = SsdpServiceInstance.UNKNOWN_VALUE;
        productCap = SsdpServiceInstance.UNKNOWN_VALUE;
    }

    public SsdpServiceInstance getDevice() {
        return device;
    }


    @Override
    public void startDocument() throws SAXException {
    }

    @Override
    public void endDocument() throws SAXException {
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        // Element names are matched by localName, which SAX fills only when the parser is
        // namespace aware.
        currentElement = localName;
        // Clearing here keeps one element's text from running into the next.
        currentText.setLength(0);
        if (localName.equalsIgnoreCase("device")) {
            inDevice = true;
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        if (localName.equalsIgnoreCase("device")) {
            inDevice = false;
        }
        currentElement = null;
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // Whitespace that follows a closing tag arrives while currentElement is null and is
        // dropped.
        if (!inDevice || currentElement == null) {
            return;
        }

        // SAX may deliver one element's text in several calls. Each call writes the field with
        // the text so far, so the whole text is kept.
        String val = currentText.append(ch, start, length).toString();
        // Names match ignoring case. Text is stored untrimmed, and with nested devices the last
        // device's values overwrite earlier ones.
        if (currentElement.equalsIgnoreCase("deviceType")) {
            device.deviceServiceType = val;
        } else if (currentElement.equalsIgnoreCase("manufacturer")) {
            device.manufacturer = val;
        } else if (currentElement.equalsIgnoreCase("modelName")) {
            device.modelName = val;
        } else if (currentElement.equalsIgnoreCase("modelNumber")) {
            device.modelNumber = val;
        } else if (currentElement.equalsIgnoreCase("modelDescription")) {
            device.modelDescription = val;
        } else if (currentElement.equalsIgnoreCase("friendlyName")) {
            device.friendlyName = val;
        } else if (currentElement.equalsIgnoreCase("UDN")) {
            device.deviceId = val;
        } else if (currentElement.equalsIgnoreCase("serialNumber")) {
            device.serialNumber = val;
        } else if (currentElement.equalsIgnoreCase("ProductCap")) {
            productCap = val;
        } else if (currentElement.equalsIgnoreCase("X_DIALEX_DeviceID")) {
            dialDeviceId = val;
        } else if (currentElement.equalsIgnoreCase("X_DIALEX_DeviceType")) {
            dialDeviceType = val;
        }
    }
}
