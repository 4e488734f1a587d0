/*
 * Holds what discovery knows about one SSDP service: the address fields taken from an
 * announcement, and device fields that start as UNKNOWN_VALUE until SsdpXmlParser writes text from
 * the description XML into them. SsdpSocket builds instances from parsed messages. copyFrom and
 * the copy constructor duplicate one, and getUuid and getFireTvId derive ids from the USN.
 */
package tv.belsario.screen.discovery;

import androidx.annotation.NonNull;

public class SsdpServiceInstance {
    public static final String TAG = "SSDPServiceInstance";
    public static final String UNKNOWN_VALUE = "UNKNOWN";
    public String internalIp;
    public String server;
    public String searchTarget;
    public String serviceXml;
    public String controlUrl;
    public String serialNumber;
    public String deviceId;
    public String deviceServiceType;
    public String modelName;
    public String modelNumber;
    public String modelDescription;
    public String friendlyName;
    public String usn;
    public String xmlUrl;
    public String manufacturer;
    /**
     * Set only by the constructors. It is true when the search target matches the DIAL type,
     * ignoring case, and copyFrom leaves it unchanged.
     */
    public boolean isDialService;

    /**
     * The placeholder search target never matches the DIAL type, so isDialService is false, and
     * internalIp stays null.
     */
    public SsdpServiceInstance() {
        // default values
        this(UNKNOWN_VALUE, null, UNKNOWN_VALUE, UNKNOWN_VALUE, UNKNOWN_VALUE);
    }

    public SsdpServiceInstance(String searchTarget, String ip, String server, String usn, String devXmlUrl) {
        // searchTarget must be non-null, since equalsIgnoreCase is called on it.
        this.isDialService = searchTarget.equalsIgnoreCase(SsdpSocket.DIAL_SERVICE_TYPE);
        this.internalIp = ip;
        this.searchTarget = searchTarget;
        this.server = server;
        this.usn = usn;
        this.xmlUrl = devXmlUrl;

        // These start as UNKNOWN_VALUE rather than null. SsdpXmlParser overwrites the ones it
        // recognises, but it never writes serviceXml or controlUrl.
        serviceXml = UNKNOWN_VALUE;
        controlUrl = UNKNOWN_VALUE;
        friendlyName = UNKNOWN_VALUE;
        serialNumber = UNKNOWN_VALUE;
        deviceId = UNKNOWN_VALUE;
        deviceServiceType = UNKNOWN_VALUE;
        modelName = UNKNOWN_VALUE;
        modelNumber = UNKNOWN_VALUE;
        modelDescription = UNKNOWN_VALUE;
        manufacturer = UNKNOWN_VALUE;
    }

    /**
     * copyFrom does not assign isDialService, so the copy takes it here.
     */
    public SsdpServiceInstance(SsdpServiceInstance service) {
        copyFrom(service);
        this.isDialService = service.isDialService;
    }

    /**
     * Copies every field reference except isDialService, which keeps this object's own value.
     * String values are immutable, so the two instances cannot affect each other through them.
     */
    public void copyFrom(SsdpServiceInstance service) {
        this.internalIp = service.internalIp;
        this.searchTarget = service.searchTarget;
        this.server = service.server;
        this.usn = service.usn;
        this.xmlUrl = service.xmlUrl;

        this.serviceXml = service.serviceXml;
        this.controlUrl = service.controlUrl;
        this.friendlyName = service.friendlyName;
        this.serialNumber = service.serialNumber;
        this.deviceId = service.deviceId;
        this.deviceServiceType = service.deviceServiceType;
        this.modelName = service.modelName;
        this.modelNumber = service.modelNumber;
        this.modelDescription = service.modelDescription;
        this.manufacturer = service.manufacturer;
    }


    public String getUuid() {
        // Needs a non-null usn. The default "UNKNOWN" splits into one part and gives "NONE". When
        // the second colon-separated part has 32 or more characters, the result is "uuid:" plus
        // the usn from index 29 on. For "uuid:" followed by a 32-character id, index 29 is 24
        // characters into the id, which leaves its last eight characters and any suffix.
        String[] usnParts = usn.split(":");
        return usnParts.length >= 2 && usnParts[1].length() >= 32 ? "uuid:" + usn.substring(29, usn.length()) : "NONE";
    }

    public String getFireTvId() {
        // Uses the same test and the same cut at index 29 as getUuid, with a "firetv:" prefix
        // instead.
        String[] usnParts = usn.split(":");
        return usnParts.length >= 2 && usnParts[1].length() >= 32 ? "firetv:" + usn.substring(29, usn.length()) : "NONE";
    }

    @NonNull
    @Override
    public String toString() {
        // Labels carry an "m" prefix. Every value except isDialService is wrapped in single
        // quotes, and a null value prints as the text null.
        return "{\n\tmSearchTarget = '" + searchTarget + "'\n\tmUSN = '" + usn + "'" +
                "\n\tmXMLURL = '" + xmlUrl + "'" +
                "\n\tmServer='" + server + "'" +
                "\n\tmInternalIP='" + internalIp + "'" +
                "\n\tmControlURL='" + controlUrl + "'" +
                "\n\tmServiceXML='" + serviceXml + "'" +
                "\n\tmIsDIALService=" + isDialService +
                "\n\tmDeviceServiceType='" + deviceServiceType + "'" +
                "\n\tmManufacturer='" + manufacturer + "'" +
                "\n\tmModelName='" + modelName + "'" +
                "\n\tmModelNumber='" + modelNumber + "'" +
                "\n\tmModelDescription='" + modelDescription + "'" +
                "\n\tmFriendlyName='" + friendlyName + "'" +
                "\n\tmDeviceID='" + deviceId + "'" +
                "\n\tmSerialNumber='" + serialNumber + "'" + "\n}";
    }
}
