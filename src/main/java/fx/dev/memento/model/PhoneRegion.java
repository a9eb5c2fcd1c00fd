package fx.dev.memento.model;

/**
 * A region whose phone numbers can be parsed, e.g. code "DE" shown as "Germany (+49)".
 */
public class PhoneRegion {

    private final String regionCode;
    private final String displayName;

    public PhoneRegion(String regionCode, String displayName) {
        this.regionCode = regionCode;
        this.displayName = displayName;
    }

    public String getRegionCode() {
        return regionCode;
    }

    public String getDisplayName() {
        return displayName;
    }
}
