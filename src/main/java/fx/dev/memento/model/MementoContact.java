/*
 * Models a chat contact who uses the app: display name, phone number, RSA public key,
 * authentication and availability flags, and the ChatMessage list of the conversation. Contacts
 * sort by name through compareTo, and wipe drops the conversation and the identity fields.
 */
package fx.dev.memento.model;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.GregorianCalendar;

public class MementoContact implements Comparable<MementoContact> {

    /**
     * Returned live by getConversation, and ChatMessage.forget removes messages from this list
     * directly.
     */
    private ArrayList<ChatMessage> conversation;
    private String name;
    private String number;
    private boolean available;
    private GregorianCalendar lastSeen;
    private boolean authenticated;
    private PublicKey rsaPublicKey;

    public MementoContact(String name, boolean authenticated, boolean available, String number, PublicKey publickey) {
        this.name = name;
        this.authenticated = authenticated;
        this.available = available;
        conversation = new ArrayList<>();
        this.rsaPublicKey = publickey;
        this.number = number;

        // lastSeen is set to the current time only for contacts that are available when created;
        // otherwise it stays null until setLastSeen is called.
        if (available) {
            lastSeen = Memory.now();
        }
    }

    public MementoContact(DeviceContact deviceContact, boolean authenticated, boolean available, PublicKey publicKey) {
        // An empty numbers list makes get(0) throw IndexOutOfBoundsException.
        this(deviceContact.getName(), authenticated, available, deviceContact.getNumbers().get(0), publicKey); //only one number per memento-contact possible -> use first number
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public boolean isAvailable() {
        return available;
    }

    /**
     * Sets the availability flag; this overload of isAvailable, taking a boolean, is the setter.
     */
    public void isAvailable(boolean newState) {
        this.available = newState;
    }

    @Override
    public int compareTo(MementoContact contact) {
        return this.name.compareTo(contact.name);
    }

    public ArrayList<ChatMessage> getConversation() {
        return conversation;
    }

    /**
     * Clears the message list before dropping it, so any other holder of that list also sees it
     * empty; authenticated, lastSeen and rsaPublicKey are kept.
     */
    public void wipe() {
        conversation.clear();
        conversation = null;
        name = null;
        number = null;
        available = false;
    }

    public void setLastSeen(GregorianCalendar lastSeen) {
        this.lastSeen = lastSeen;
    }

    public GregorianCalendar getLastSeen() {
        return lastSeen;
    }

    public PublicKey getRsaPublicKey() {
        return rsaPublicKey;
    }

    public void setRsaPublicKey(PublicKey rsaPublicKey) {
        this.rsaPublicKey = rsaPublicKey;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
