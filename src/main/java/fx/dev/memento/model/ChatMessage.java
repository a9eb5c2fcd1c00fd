package fx.dev.memento.model;

import fx.dev.memento.helper.SimpleCrypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.util.GregorianCalendar;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.apache.commons.codec.DecoderException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A chat message between the user and one contact, registered in Memory.messagesByHash so the
 * server can confirm it by hash.
 */
public class ChatMessage {

    private GregorianCalendar timestamp;
    private String sender;
    private String receiver;
    //the messageContents can either be encrypted or decrypted, depending on when it is viewed
    private String messageContents;
    private MessageState state;

    //message hash only used to fetch confirmations from server
    private String hash;

    //to tell whether the last message was sent with the correct key
    private boolean authenticityVerified;

    //used for implicit ACK
    public ChatMessage(GregorianCalendar timestamp, String sender, String receiver, String messageContents, MessageState state, String hash) {
        this.timestamp = timestamp;
        this.sender = sender;
        this.receiver = receiver;
        this.messageContents = messageContents;
        this.state = state;
        // With no hash given, it is derived from sender, receiver, contents and time, so the same
        // text sent twice gets two hashes.
        this.hash = hash == null ? SimpleCrypto.hash(sender + receiver + messageContents + timestamp.getTimeInMillis()) : hash;

        // Registration happens in the constructor, so Memory.setup() must have run before any
        // message is built this way.
        Memory.messagesByHash.put(this.hash, this);
    }

    //local message without sender, receiver or hash
    public ChatMessage(GregorianCalendar timestamp, String messageContents) {
        // This constructor never registers the message in messagesByHash, and sender and receiver
        // stay null.
        this.timestamp = timestamp;
        this.messageContents = messageContents;
        this.state = MessageState.local;
        // An empty hash is treated as no hash by WriteToServerThread, so no sent-callback fires
        // for local messages.
        this.hash = "";
    }

    //removes the message from its conversation and the hash cache, then clears its fields
    public void forget() {
        MementoContact contact = null;

        // Sender and receiver must be set here, so this must not be called on a local message or
        // twice on the same one.
        if (sender.equals(Memory.myNameHash)) {
            contact = Memory.contactsByNumberHash.get(receiver);
        } else if (receiver.equals(Memory.myNameHash)) {
            contact = Memory.contactsByNumberHash.get(sender);
        }

        //remove from conversation(s)
        contact.getConversation().remove(this);

        //remove from unique hash during implicit ack
        if (Memory.messagesByHash.containsKey(hash)) {
            // The hash is kept after forgetting, so getHash() still returns it.
            Memory.messagesByHash.remove(hash);
        }

        timestamp = null;
        messageContents = null;
        sender = null;
        receiver = null;
        state = null;
    }

    public GregorianCalendar getTimestamp() {
        return timestamp;
    }

    public String getSender() {
        return sender;
    }

    public String getReceiver() {
        return receiver;
    }

    public String getMessageContents() {
        return messageContents;
    }

    public String getHash() {
        return hash;
    }

    public MessageState getState() {
        return state;
    }

    //Decrypt the contents of the chat message, as it came off the wire.
    public void decrypt(SecretKey secretKey) {
        // On any failure the exception is printed and an IllegalStateException thrown, so the
        // caller can tell the message could not be decrypted; messageContents keeps its old value.
        try {
            // Decrypts in place; calling this twice would feed plaintext to the decryption.
            messageContents = SimpleCrypto.AESDecrypt(messageContents, secretKey);
            return;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (DecoderException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
        throw new IllegalStateException("could not decrypt");
    }

    /**
     * Convert the message given as string into a json string
     * @param message The messagecontent, encrypted.
     * @param ownPublicKey The dh public keys, needed to create a new secret on the other side.
     * @return the Json String.
     */
    public String ToJson(String message, PublicKey ownPublicKey, PublicKey otherPublicKey) {
        // Fields left unset by a failure below are simply missing from the output, since errors
        // are only printed.
        JSONObject json = new JSONObject();

        try {
            json.put("command", "msg");
            json.put("content", message);
            json.put("to", receiver);
            json.put("from", sender);
            json.put("hash", hash);
            // Timestamp and state must be non-null, so this cannot be called after forget().
            json.put("timestamp", timestamp.getTimeInMillis());
            json.put("state", state.toString());
            json.put("dhPublicKey", SimpleCrypto.publicKeyToString(ownPublicKey));
            json.put("dhReceiverPublicKey", SimpleCrypto.publicKeyToString(otherPublicKey));
            // The signature covers only the encrypted content, not the other fields, and needs
            // Memory.rsaKeys to be set.
            json.put("rsaSignature", SimpleCrypto.RSASign(message, Memory.rsaKeys.getPrivate()));
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (SignatureException e) {
            e.printStackTrace();
        }

        return json.toString();
    }

    public void setState(MessageState state) {
        this.state = state;
    }

    public void setTimestamp(GregorianCalendar timestamp) {
        this.timestamp = timestamp;
    }

    //create json of message&its signature with own DH-keypair (used to encrypt this message at the receiver's side, using the sender's dh_pub key)
    public String getEncryptedAndSignedJson(SecretKey key, PublicKey ownPublicKey, PublicKey otherPublicKey) {
        try {
            // Contents are encrypted for sending only; the stored messageContents stays plaintext.
            String msg = SimpleCrypto.AESEncrypt(messageContents, key); //encrypted
            return ToJson(msg, ownPublicKey, otherPublicKey);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
        // Callers receive this literal text instead of JSON when encryption fails and should check
        // for it before sending.
        return "Could not encrypt";
    }

    public void setMessageContents(String messageContents) {
        this.messageContents = messageContents;
    }

    public void setAuthenticityVerified(boolean authenticityVerified) {
        this.authenticityVerified = authenticityVerified;
    }

    //tells whether the last verification of the authenticity of this message was successful
    public boolean isAuthenticityVerified() {
        return authenticityVerified;
    }
}
