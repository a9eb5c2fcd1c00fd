package fx.dev.memento.model;

/**
 * The classification of messages.
 * A message can exist in one of these states.
 */
public enum MessageState {
    /**
     * If internet connection was temporarily interrupted, a message cannot be sent out
     */
    queue,
    /**
     * Single V
     */
    sent,
    /**
     * Double V
     */
    delivered,
    /**
     * The message is a control message
     */
    local,
    /**
     * This will be the case, if one of both contacts used a different key for encryption, which caused the decryption to fail
     * -> Message needs to be changed in order to be readable
     */
    couldNotDecrypt,
    /**
     * Triple V
     */
    read
}
