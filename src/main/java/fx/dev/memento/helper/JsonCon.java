/*
 * Builds the JSON text sent as commands to the server and the JSON kept as the local settings.
 * Each method fills a fresh JSONObject and returns its string form. Any JSONException is caught
 * and its stack trace printed, so a failed put yields a message holding only the keys put before
 * it. Every method except getUserSettings writes a "command" key naming the request.
 * Persistence.saveSettingsToDisk writes getUserSettings output to disk, and loadSettingsFromDisk
 * reads the same keys back.
 */
package fx.dev.memento.helper;

import fx.dev.memento.model.ChatMessage;
import fx.dev.memento.model.MementoContact;

import java.security.KeyPair;
import java.security.PublicKey;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonCon {

    /**
     * Builds the "iam" login message: myKeys becomes a JSON array under "keylist", keysMustBeWiped
     * is sent as "resetKeylist", and the public key is turned into text by
     * SimpleCrypto.publicKeyToString.
     */
    public static String getAuthentication(int version, String myName, String authKey, List<String> myKeys, PublicKey myPublicKey, boolean keysMustBeWiped) {
        JSONObject json = new JSONObject();

        try {
            json.put("command", "iam");
            json.put("content", myName);
            json.put("key", authKey);
            json.put("keylist", new JSONArray(myKeys));
            json.put("resetKeylist", keysMustBeWiped);
            json.put("clientVersion", version);
            json.put("rsaPublicKey", SimpleCrypto.publicKeyToString(myPublicKey));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    public static String getDoYouKnow(HashSet<String> publicIdentities) {
        JSONObject json = new JSONObject();
        try {
            json.put("command", "doyouknow");
            // A HashSet has no fixed order, so the array's element order can differ between calls
            // with the same identities.
            json.put("content", new JSONArray(publicIdentities));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }


    /**
     * returns the own settings in JSON format with the keys
     * "number", "rsaPrivateKey", "rsaPublicKey", "version" and "regionCode"
     */
    public static String getUserSettings(String myName, KeyPair rsaKeys, String regionCode, int version) {
        JSONObject json = new JSONObject();
        try {
            json.put("number", myName);
            // rsaKeys must not be null, since both of its halves are read here and only
            // JSONException is caught.
            String privateKey = SimpleCrypto.privateKeyToString(rsaKeys.getPrivate());
            json.put("rsaPrivateKey", privateKey);
            String publicKey = SimpleCrypto.publicKeyToString(rsaKeys.getPublic());
            json.put("rsaPublicKey", publicKey);
            json.put("version", version);
            json.put("regionCode", regionCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    public static String getWipeCommand(String hashedNumber, String hashedPhoneStuff) {
        JSONObject command = new JSONObject();
        try {
            command.put("command", "wipeme");
            command.put("content", hashedNumber);
            command.put("key", hashedPhoneStuff);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return command.toString();
    }

    public static String getMessageStateChanged(ChatMessage msg) {
        JSONObject json = new JSONObject();
        try {
            json.put("command", "msgstatechanged");
            json.put("hash", msg.getHash());
            json.put("from", msg.getSender());
            json.put("to", msg.getReceiver());
            // The state is sent as its toString text, so the receiver has to match that exact
            // spelling.
            json.put("state", msg.getState().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    public static String getPong() {
        JSONObject json = new JSONObject();
        try {
            json.put("command", "pong");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    public static String getKeyList(List<String> keyList) {
        JSONObject json = new JSONObject();
        try {
            json.put("command", "addkeys");
            // Unlike getAuthentication, this sends the key list alone, with no reset flag.
            json.put("keylist", new JSONArray(keyList));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    public static String getRequestNextDhKey(MementoContact recipient) {
        JSONObject json = new JSONObject();
        try {
            json.put("command", "requestDhKey");
            // The recipient is identified by its number alone.
            json.put("content", recipient.getNumber());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json.toString();
    }

    public static String getAskForUsernameAvailability(String myPreferredName, String myLoginKey) {
        JSONObject json = new JSONObject();
        try {
            json.put("command", "isusernameavailable");
            // The login key goes under "key", the same field that the "iam" and "wipeme" commands
            // use for their keys.
            json.put("content", myPreferredName);
            json.put("key", myLoginKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json.toString();
    }
}
