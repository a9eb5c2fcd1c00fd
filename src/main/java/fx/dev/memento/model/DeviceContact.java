/*
 * Holds a device contact's name and phone numbers; the list passed to the constructor is stored
 * and returned as is, not copied.
 */
package fx.dev.memento.model;

import java.util.ArrayList;

public class DeviceContact {

    private final String name;
    private final ArrayList<String> numbers;

    public ArrayList<String> getNumbers() {
        return numbers;
    }

    public String getName() {

        return name;
    }

    public DeviceContact(String name, ArrayList<String> numbers) {
        this.name = name;
        this.numbers = numbers;
    }

}
