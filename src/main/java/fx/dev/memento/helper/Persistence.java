/*
 * Reads and writes the app's private files, raw resources and assets, and stores the user's
 * settings and contact list as JSON. Every method goes through the Context given to setup, which
 * MementoApplication.onCreate calls before loading settings, so setup must run first. Settings
 * pass through JsonCon.getUserSettings into "settings.dat" and are parsed back into Memory's
 * static fields. Contacts are kept as a JSON array in "contactsmap.lst". I/O and JSON errors are
 * caught and printed, so callers get empty or partial results instead of exceptions.
 */
package fx.dev.memento.helper;

import android.content.Context;
import android.util.Log;

import fx.dev.memento.model.MementoContact;
import fx.dev.memento.model.Memory;
import fx.dev.memento.service.MementoService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that handles persistence on the local file system of the smartphone with
 * this the user can save corresponding data to the datastorage,
 * an example is the storing of his settings and contacts.
 */
public class Persistence {
    /**
     * Shared by all methods and null until setup runs, so any file call made before setup throws a
     * NullPointerException.
     */
    private static Context mContext;

    public static void setup(Context ctx) {
        mContext = ctx;
    }

    public static void save(String data, String fileName) {
        // MODE_PRIVATE replaces any existing file of that name, so each save writes the whole
        // content anew, encoded with the platform default charset.
        try (FileOutputStream fos = mContext.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            fos.write(data.getBytes());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void delete(String fileName) {
        mContext.deleteFile(fileName);
    }

    public static String read(String fileName) {
        // Each line gets a "\n" appended, so non-empty content always ends with a newline. A
        // missing or unreadable file yields an empty string, which makes the JSON parsing in
        // loadSettingsFromDisk throw.
        StringBuffer buffer = new StringBuffer();
        try {
            FileInputStream fIn = mContext.openFileInput(fileName);
            BufferedReader inReader = new BufferedReader(new InputStreamReader(fIn));
            String inString = null;
            while ((inString = inReader.readLine()) != null) {
                buffer.append(inString + "\n");
            }
            inReader.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return buffer.toString();
    }

    /**
     * Unlike readResource, this returns the lines without their line breaks, one list entry per
     * line; r must be a raw resource id.
     */
    public static List<String> readResourceLines(int r) {
        List<String> result = new ArrayList<String>();
        try {
            InputStream fIn = mContext.getResources().openRawResource(r);
            BufferedReader inReader = new BufferedReader(new InputStreamReader(fIn));
            String inString = null;
            while ((inString = inReader.readLine()) != null) {
                result.add(inString);
            }
            inReader.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String readResource(int r) {
        StringBuffer buffer = new StringBuffer();
        try {
            InputStream fIn = mContext.getResources().openRawResource(r);
            BufferedReader inReader = new BufferedReader(new InputStreamReader(fIn));
            String inString = null;
            while ((inString = inReader.readLine()) != null) {
                buffer.append(inString + "\n");
            }
            inReader.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return buffer.toString();
    }

    /**
     * Reads from the APK's assets with the same line joining as read; an I/O error returns
     * whatever was read before it.
     */
    public static String readAsset(String fileName) {
        StringBuffer buffer = new StringBuffer();
        BufferedReader reader;
        try {
            reader = new BufferedReader(new InputStreamReader(mContext.getAssets().open(fileName)));

            // do reading, usually loop until end of file reading
            String mLine = reader.readLine();
            while (mLine != null) {
                buffer.append(mLine + "\n");
                mLine = reader.readLine();
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return buffer.toString();
    }

    public static boolean fileExists(String fileName) {
        // getFileStreamPath resolves the name inside the same private files directory that
        // openFileOutput and openFileInput use.
        File file = mContext.getFileStreamPath(fileName);
        return file.exists();
    }

    public static void saveSettingsToDisk() {
        // The installed version code is stored with the settings so that MementoApplication can
        // compare it at the next start and rewrite the file when it differs.
        int version = MementoService.getVersionCode(mContext);
        save(JsonCon.getUserSettings(Memory.myName, Memory.rsaKeys, Memory.userRegion, version), "settings.dat");
    }

    public static void loadSettingsFromDisk() {
        // load settings (own name, RSA keys, version, region)
        String settingsString = read("settings.dat");
        try {
            // Fields are set on Memory one at a time, so a JSONException partway through keeps the
            // earlier ones. For example, a missing "regionCode" leaves the name and keys loaded,
            // while the catch resets the version to 6.
            JSONObject json = new JSONObject(settingsString);

            // read own Name
            Memory.setOwnName(json.getString("number"));
            Log.d("memento", "own Name loaded from settings.dat");

            // read own RSA keys
            PublicKey publicKey = SimpleCrypto.RSAstringToPublicKey(json.getString("rsaPublicKey"));
            PrivateKey privateKey = SimpleCrypto.stringToPrivateKey(json.getString("rsaPrivateKey"));
            Memory.rsaKeys = new KeyPair(publicKey, privateKey);
            Log.d("memento", "RSA keys loaded from settings.dat");
            Memory.versionCodeOfSettings = json.getInt("version");
            Memory.userRegion = json.getString("regionCode");
            Log.d("memento", "settings.dat loaded successfully");
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("memento", "Error while loading settings.dat: " + e.getMessage() + ", version determined to be 6 or less");
            // The start-up code treats any stored version that differs from the installed one as
            // changed, so this value sends it down that path unless the installed version is also
            // 6.
            Memory.versionCodeOfSettings = 6;
        }
    }

    public static void saveContactsToDisk() {
        // Writes the whole in-memory Memory.serverContacts list, replacing the file; a contact
        // that fails to serialize is skipped, and the rest are still written.
        JSONArray arr = new JSONArray();
        List<MementoContact> contacts = Memory.serverContacts;
        for (MementoContact contact : contacts) {
            JSONObject save = new JSONObject();
            try {
                save.put("name", contact.getName());
                save.put("publickey", SimpleCrypto.publicKeyToString(contact.getRsaPublicKey()));
                save.put("authenticated", contact.isAuthenticated());
                save.put("number", contact.getNumber());
                arr.put(save);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        save(arr.toString(), "contactsmap.lst");
    }


    /**
     * Reloads the stored contacts, re-serializes each one and appends the new entry last. The
     * number is not checked against the stored entries, so the same number can appear twice.
     */
    public static void saveContactToDisk(String name, String phoneNumber, PublicKey key, boolean authenticated) {
        JSONArray arr = new JSONArray();
        List<MementoContact> contacts = loadContactsFromDisk();
        for (MementoContact contact : contacts) {
            JSONObject save = new JSONObject();
            try {
                save.put("name", contact.getName());
                save.put("publickey", SimpleCrypto.publicKeyToString(contact.getRsaPublicKey()));
                save.put("authenticated", contact.isAuthenticated());
                save.put("number", contact.getNumber());
                arr.put(save);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            JSONObject save = new JSONObject();
            save.put("name", name);
            save.put("publickey", SimpleCrypto.publicKeyToString(key));
            save.put("authenticated", authenticated);
            save.put("number", phoneNumber);
            arr.put(save);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        save(arr.toString(), "contactsmap.lst");
    }

    /**
     * A missing file gives an empty list. A JSONException stops the loop and keeps what was parsed
     * before it, so with three entries and a bad second one, only the first is returned.
     */
    public static List<MementoContact> loadContactsFromDisk() {
        List<MementoContact> contacts = new ArrayList<>();
        try {
            if (fileExists("contactsmap.lst")) {
                String cont = read("contactsmap.lst");
                JSONArray storedContacts = new JSONArray(cont);
                for (int i = 0; i < storedContacts.length(); i++) {
                    JSONObject obj = storedContacts.getJSONObject(i);
                    String name = obj.getString("name");
                    boolean authenticated = obj.getBoolean("authenticated");
                    String number = obj.getString("number");
                    PublicKey key = SimpleCrypto.RSAstringToPublicKey(obj.getString("publickey"));
                    MementoContact c = new MementoContact(name, authenticated, false, number, key);
                    contacts.add(c);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return contacts;
    }

}
