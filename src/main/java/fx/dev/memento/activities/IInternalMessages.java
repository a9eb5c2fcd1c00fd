/*
 * Events that the service layer reports to the active screen: setup and authentication progress,
 * the server's answer on name availability, contact list and presence changes, incoming messages,
 * message state changes, network changes, service binding and an outdated client.
 */
package fx.dev.memento.activities;

import fx.dev.memento.model.ChatMessage;
import fx.dev.memento.model.MementoContact;

public interface IInternalMessages
{
    public void authenticated();
    public void usernameStatus(String myName, boolean available);
    public void setupCompleted();
    public void oldClient();
    public void contactsChanged();
    public void messageReceived(MementoContact senderContact, ChatMessage processedMessage);
    public void networkChanged(boolean connectedOrConnecting);
    public void contactVanished(MementoContact contact);
    public void contactAppeared(MementoContact contact);
    public void serviceBound();
    public void messageStateChanged(ChatMessage chatMessage);
}
