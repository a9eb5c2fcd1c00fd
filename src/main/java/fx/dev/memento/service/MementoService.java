/*
 * Runs as a long-lived Android bound service that keeps the app's server connection alive and
 * turns the server's JSON frames into updates of the static state in Memory and callbacks to one
 * registered listener. onCreate and a connectivity receiver start a background setup. That setup
 * waits for network, hashes the device contacts, opens an SSLClient, registers this service as its
 * listener and sends an authentication request carrying fresh DH public keys. dataReceived
 * dispatches each frame on its resulttype to handlers for contacts, incoming and outgoing
 * messages, state changes and key supply. A lost connection clears session state and restarts
 * setup when the phone still reports a network, with the static setupStarted flag keeping setups
 * from overlapping.
 */
package fx.dev.memento.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import fx.dev.memento.R;
import fx.dev.memento.activities.ContactListActivity;
import fx.dev.memento.activities.IInternalMessages;
import fx.dev.memento.helper.JsonCon;
import fx.dev.memento.helper.Persistence;
import fx.dev.memento.helper.SimpleCrypto;
import fx.dev.memento.helper.SimplePhone;
import fx.dev.memento.model.ChatMessage;
import fx.dev.memento.model.DeviceContact;
import fx.dev.memento.model.MementoContact;
import fx.dev.memento.model.Memory;
import fx.dev.memento.model.MessageState;
import fx.dev.memento.ssl.SSLClient;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.apache.commons.codec.DecoderException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SSLClient.IClientListener so the client can report data, send confirmations and lost
 * connections back here; setup registers it on the client after the connection wait, whether or
 * not the connection came up.
 */
public class MementoService extends Service implements SSLClient.IClientListener {

	/**
	 * Once disable sets this, startSetupThread returns early and no new setup runs; an existing
	 * connection is left as it is.
	 */
	private boolean mDisabled=false;
	
	/**
	 * True only between a positive authenticated reply and the next connectionLost;
	 * isAuthenticated also requires a connected client.
	 */
	private boolean mAuthenticated;
	private IInternalMessages mListener;
	/**
	 * Static, so it is shared by every instance in the process; cleared at the end of setup and in
	 * connectionLost so a later start can run.
	 */
	private static boolean setupStarted;

	protected NotificationManager mNotificationManager;
	private SimplePhone mPhone;
	
	/**
	 * Set when setup ends without a connected client or the network drops; the receiver restarts
	 * setup on reconnect only while this is true.
	 */
	private boolean mWaitingForNetwork;
	private final IBinder mBinder = new MyBinder();
	
	/**
	 * Acts only once a user name is known. A connect event restarts setup only if an earlier
	 * attempt gave up. A disconnect marks the service as waiting and tears down the session
	 * through connectionLost. The listener hears about every change either way.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			if (Memory.myName!=null && intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
			{
				NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
				boolean isConnected = networkInfo.isConnectedOrConnecting();
				if (isConnected && mWaitingForNetwork)
				{
					Log.d("memento", "Awakened by BroadcastReceiver, starting Setup Thread");
					startSetupThread();
					mWaitingForNetwork=false;
				}
				else if (!isConnected)
				{
					mWaitingForNetwork=true;
					connectionLost();
				}
				if (mListener!=null)mListener.networkChanged(isConnected);
			}
		}
		
	};

	
	/**
	 * The receiver is registered before any setup starts, so a drop during setup is still seen.
	 * Setup starts here only when a name exists and no client is held yet; otherwise the receiver
	 * or connectionLost starts it later.
	 */
	@Override
	public void onCreate() 
	{
		super.onCreate();
		mNotificationManager = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );
		mPhone = new SimplePhone(this);
		mAuthenticated=false;
		mWaitingForNetwork=false;

		this.registerReceiver(this.receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		
		if (Memory.myName!=null && Memory.client==null) 
		{
			Log.d("memento", "onCreate of memento service called, starting Setup Thread");
			startSetupThread();
		}
	}

	
	public void startSetupThread()
	{
		// A caller arriving while setup runs gets no queued retry; setup's own waits and
		// mWaitingForNetwork cover that case.
		if (setupStarted || mDisabled) return;
		setupStarted=true;
		// setup sleeps and does network work for several seconds, so it runs off the calling
		// thread, which for onCreate is the main thread.
		new Thread(new Runnable(){
			public void run() {
				setup();
			}
		}).start();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Log.d("memento", "onDestroy of memento service called, unregistering broadcastreceiver");
		// Pairs with the registerReceiver call in onCreate.
		this.unregisterReceiver(this.receiver);
	}
	
	/**
	 * Synchronized on the service, so while it sleeps it also holds off authenticate,
	 * handleDhKeyReceived, handleMessageReceived and sendNewDhKeysToServer. In the worst case it
	 * waits about three one-second polls for the phone network and three more for the socket.
	 */
	private synchronized void setup()
	{
		Log.d("memento", "here setup Thread.. waiting for network..(3x times)");
		EasyTracker.getInstance(this).send(MapBuilder
			      .createEvent("logic_event",     // Event category (required)
			                   "control_flow",  // Event action (required)
			                   "setup_thread_started",   // Event label
			                   null)            // Event value
			      .build()
			  );
		
		int i=0;
		// Polls once a second, and an interrupt skips the increment so the loop simply polls
		// again. Example: the network comes up after 1.5 s, the checks at 0 s and 1 s fail, i
		// reaches 2, and the check at 2 s ends the loop.
		while (!mPhone.isConnected() && i<3)
		{
			try {
				Thread.sleep(1000);
				i++;
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		if (mPhone.isConnected())
		{
			Log.d("memento", "network connection found, starting memory setup");
			// Contacts are loaded before connecting so that Memory.hashedNumberList is ready when
			// a positive authentication reply triggers askServerForKnownContacts.
			HashMap<String, HashSet<String>> contacts = mPhone.GetContactsAndNumbers();
			contactsLoaded(contacts);
			// Replaces any earlier client object in Memory; connectionLost closes the previous
			// one.
			Memory.client = new SSLClient("server.example", 8080);
			Memory.client.establishConnection();
			i=0;
			while (!Memory.client.isConnected() && i<3)
			{
				try {
					Thread.sleep(1000);
					i++;
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			// The listener is attached even when the connection wasn't confirmed in time, but
			// setupCompleted, which authenticates, runs only if it connected within the wait.
			Memory.client.setDataListener(this);
			if (Memory.client.isConnected()) setupCompleted();
		}
		// Covers both no phone network and a client that did not connect in time; either way the
		// next connect event restarts setup.
		if (Memory.client==null || !Memory.client.isConnected())
		{
			Log.d("memento", "no network, waiting for wake up..");
			mWaitingForNetwork=true;
		}
		// Cleared last so that no second setup can start while this one is still running.
		setupStarted=false;
		
	}
	
	/**
	 * The listener's setupCompleted fires right after the request is sent, before the server's
	 * authenticated reply comes back through dataReceived.
	 */
	private void setupCompleted() {
		authenticate();
		if (mListener!=null)mListener.setupCompleted();
	}

	/**
	 * Without RSA keys nothing is sent and the flag stays false. Otherwise the request carries the
	 * name hash, device id, version code, RSA public key and 20 new DH public keys. wipeDHkeys is
	 * evaluated before getKeyMap adds keys, so it tells the server whether the local DH store was
	 * empty beforehand.
	 */
	public synchronized void authenticate()
	{
		Log.d("memento", "Authenticating to memento server");
		if (Memory.rsaKeys==null)
		{
			mAuthenticated=false;
		}
		else
		{
			String name = Memory.myNameHash;
			String deviceID = mPhone.GetDeviceId();
			boolean wipeDHkeys = (Memory.dhKeys.size()==0);
			int version = getVersionCode(this);
			PublicKey pub = Memory.rsaKeys.getPublic();
			Memory.client.send(JsonCon.getAuthentication(version, name,deviceID,getKeyMap(20), pub, wipeDHkeys));
		}
	}
	/**
	 * Returns 0 when the package lookup fails, so the server then receives version 0.
	 */
	public static int getVersionCode(Context context)
	{
		int versionCode=0;
		try {
			 versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}
	
	// Public keys get automatically regenerated at the client
	private synchronized void sendNewDhKeysToServer(int amount)
	{
		// Each call adds amount private keys to Memory.dhKeys and sends only their public halves;
		// being synchronized, it waits while setup or a synchronized handler holds the service.
		Memory.client.send(JsonCon.getKeyList(getKeyMap(amount)));
	}
	
	/**
	 * START_STICKY asks the system to recreate the service after it is killed; the intent is
	 * ignored because all work starts in onCreate and the receiver.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		return START_STICKY;
	}

	/**
	 * Reached from handleAuthenticated on a positive reply; the contact query goes out before the
	 * flag flips and the listener is told.
	 */
	@Override
	public void clientAuthenticated() 
	{
		Log.d("memento","client authenticated");
		askServerForKnownContacts();
		authenticated();
	}

	private void askServerForKnownContacts()
	{
		// Skipped when contactsLoaded hasn't run yet, since the hashed number list is only built
		// there.
		if (Memory.client!=null && Memory.hashedNumberList!=null)
		{
			Log.d("memento", "asking server for known contacts");
			Memory.client.send(JsonCon.getDoYouKnow(Memory.hashedNumberList));
		}
	}

	/**
	 * Each frame is a JSON object whose resulttype string selects a handler, and unknown types are
	 * ignored. Malformed JSON, a missing resulttype or any listed crypto or parse exception is
	 * logged here and the frame is dropped, so later frames are still handled.
	 */
	public void dataReceived(String data) 
	{
		Log.d("memento", "Received '" + data + "' from server.");
		try {
			JSONObject o = new JSONObject(data);

			if (o.getString("resulttype").equals("knowncontacts"))
			{
				handleContactsReceived(o);
			} 
			else if (o.getString("resulttype").equals("contactoff"))
			{
				handleContactVanished(o);
			}
			else if (o.getString("resulttype").equals("contacton"))
			{
				handleContactAppeared(o);
			}
			else if (o.getString("resulttype").equals("message"))
			{
				handleMessageReceived(o);
			}
			else if (o.getString("resulttype").equals("newaccount"))
			{
				// A new account on the server may match a device number, so the contact query is
				// repeated.
				askServerForKnownContacts();
			}
			else if (o.getString("resulttype").equals("msgstatechanged"))
			{
				handleMessageStateChanged(o);
			}
			else if (o.getString("resulttype").equals("authenticated"))
			{
				handleAuthenticated(o);
			}
			else if (o.getString("resulttype").equals("forgetme"))
			{
				handleForgetContact(o);
			}
			else if (o.getString("resulttype").equals("ping"))
			{
				// Pings are answered at once on the receiving thread.
				Memory.client.send(JsonCon.getPong());
			}
			else if (o.getString("resulttype").equals("nextDhKey"))
			{
				handleDhKeyReceived(o);
			}
			else if (o.getString("resulttype").equals("dhKeysLow"))
			{
				// Generating 20 key pairs takes time and sendNewDhKeysToServer waits for the
				// service lock, so both happen on a new thread instead of holding up reception.
				new Thread(new Runnable(){
					public void run() {
						sendNewDhKeysToServer(20);
					}
				}).start();
			}
			else if (o.getString("resulttype").equals("usernamestatus"))
			{
				handleUsernameStatusReceived(o);
			}
		} catch (JSONException e) {Log.d("memento", "JSONException on message reception: " + e.getMessage());e.printStackTrace();} 
		catch (NoSuchPaddingException e) { Log.d("memento", "NoSuchPaddingException on message reception: " + e.getMessage());  e.printStackTrace();}
		catch (DecoderException e) { Log.d("memento", "DecoderException on message reception: " + e.getMessage());  e.printStackTrace();} 
		catch (NoSuchAlgorithmException e) {Log.d("memento", "NoSuchAlgorithmException on message reception: " + e.getMessage()); e.printStackTrace();} 
		catch (IllegalBlockSizeException e) {Log.d("memento", "IllegalBlockSizeException on message reception: " + e.getMessage());e.printStackTrace();} 
		catch (BadPaddingException e) {Log.d("memento", "BadPaddingException on message reception: " + e.getMessage()); e.printStackTrace();}
		catch (InvalidKeyException e) {Log.d("memento", "InvalidKeyException on message reception: " + e.getMessage()); e.printStackTrace();} 
		catch (ParseException e) {Log.d("memento", "ParseException on message reception: " + e.getMessage()); e.printStackTrace();} 
		catch (SignatureException e) {Log.d("memento", "SignatureException on message reception: " + e.getMessage()); e.printStackTrace();} 
		catch (NoSuchProviderException e) { e.printStackTrace(); Log.d("memento", "NoSuchProviderException on message reception: " + e.getMessage());} 
		catch (InvalidAlgorithmParameterException e) {e.printStackTrace(); Log.d("memento", "InvalidAlgorithmParameterException on message reception: " + e.getMessage());}
	}
	
	/**
	 * A false content with oldclient true sets Memory.runningOldClient and tells the listener; a
	 * plain false changes nothing, so mAuthenticated keeps its value.
	 */
	private void handleAuthenticated(JSONObject o) throws JSONException {
		boolean authenticated = o.getBoolean("content");
		if (authenticated)
		{
			clientAuthenticated();
		}
		else
		{
			// see if user runs old version
			if (o.has("oldclient"))
			{
				boolean oldClient = o.getBoolean("oldclient");
				if (oldClient)
				{
					Memory.runningOldClient = true;
					if (mListener!=null)mListener.oldClient();
				}
			}
		}
	}
	
	private void handleUsernameStatusReceived(JSONObject o) throws JSONException {
		boolean available = o.getBoolean("available");
		String name = o.getString("name");
		if (mListener!=null)mListener.usernameStatus(name, available);
	}
	
	/**
	 * Hashes not in contactsByNumberHash are ignored, so a forgotten contact cannot be marked
	 * offline.
	 */
	private void handleContactVanished(JSONObject o) throws JSONException {
		String contactNumberHash = o.getString("content");
		if (Memory.contactsByNumberHash.containsKey(contactNumberHash))
		{
			MementoContact c = Memory.contactsByNumberHash.get(contactNumberHash);
			c.isAvailable(false); 
			if (mListener!=null)mListener.contactVanished(c);
		}
	}
	
	private void handleContactAppeared(JSONObject o) throws JSONException, ParseException, DecoderException, NoSuchAlgorithmException, InvalidKeyException, SignatureException, NoSuchProviderException {
		String contactNumberHash = o.getString("content");
		MementoContact c = Memory.contactsByNumberHash.get(contactNumberHash);
		if (c==null) return; // not a known contact, e.g. one forgotten after a wipe
		c.isAvailable(true);
		c.setNumber(contactNumberHash);
		if (mListener!=null)mListener.contactAppeared(c);
	}
	
	/**
	 * The frame supplies one DH public key of the recipient. Only the first queued message in that
	 * contact's conversation is encrypted with it, matching verifyAndDecrypt's removal of each
	 * receiving key after one use. A fresh local DH pair is made per message, and its public half
	 * goes into the JSON so the recipient can derive the same AES secret. With keyAvailable false
	 * nothing happens.
	 */
	private synchronized void handleDhKeyReceived(JSONObject o) throws JSONException, NoSuchProviderException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, InvalidKeyException, SignatureException {
		String receivingContactNumberhash = o.getString("content");
		boolean keyFound = o.getBoolean("keyAvailable");
		if (keyFound)
		{
			String keyString = o.getString("dhKey");
			MementoContact contact = Memory.contactsByNumberHash.get(receivingContactNumberhash);
			PublicKey pub = SimpleCrypto.DHstringToPublicKey(keyString);
			
			for (ChatMessage m : contact.getConversation())
			{
				if (m.getState()==MessageState.queue)
				{
					// have ChatMessage.. do the encryption
					KeyPair dhKeys = SimpleCrypto.DHGenerateKeys();
					SecretKey sharedSecret = SimpleCrypto.AESGenerateSharedSecret(dhKeys.getPrivate(), pub);
					String json = m.getEncryptedAndSignedJson(sharedSecret, dhKeys.getPublic(), pub);
					// The message hash travels with the send, and messageSent later receives it to
					// mark this message sent.
					Memory.client.sendWithConfirmation(json, m.getHash());
					break;
				}
			}
		}
		
	}
	
	/**
	 * Removes the contact from every Memory index and from the hashed number list, so later
	 * contact queries omit it and handleContactAppeared ignores it; contactForDialog is cleared if
	 * it points at this contact.
	 */
	private void handleForgetContact(JSONObject o) throws JSONException {
		String contactNumberHash = o.getString("content");
		if (Memory.contactsByNumberHash.containsKey(contactNumberHash))
		{
			MementoContact c = Memory.contactsByNumberHash.get(contactNumberHash);
			if (c==Memory.contactForDialog) Memory.contactForDialog = null;
			Memory.serverContacts.remove(c);
			Memory.contactsByNumberHash.remove(contactNumberHash);
			Memory.contactsByName.remove(c.getName());
			Memory.hashedNumberList.remove(c.getNumber());
			c.wipe();
			if (mListener!=null)mListener.contactsChanged();
		}
	}
	
	/**
	 * Each key of content is a number hash mapping to an object with available, rsaPublicKey and
	 * lastseen, and the user's own hash is skipped. Existing contacts keep their state, but a
	 * changed RSA key replaces the stored one and clears the contact's authenticated flag. Unknown
	 * hashes become new contacts, built from whatever device contact has that hash.
	 */
	private void handleContactsReceived(JSONObject o) throws JSONException, ParseException, DecoderException, NoSuchAlgorithmException, InvalidKeyException, SignatureException, NoSuchProviderException
	{
		// Cleared up front and refilled from contactsByNumberHash at the end, so it ends up
		// holding every known contact, including ones loaded from disk but missing from this
		// reply.
		Memory.serverContacts.clear();
		JSONObject contacts = o.getJSONObject("content");
		Iterator<?> it = contacts.keys();

		while (it.hasNext())
		{
			String contactNumberHash = (String)it.next();
			if (!contactNumberHash.equals(Memory.myNameHash))
			{
				DeviceContact deviceContact = Memory.deviceContactsByNumberHash.get(contactNumberHash);
				JSONObject oContact = contacts.getJSONObject(contactNumberHash);
				boolean available = oContact.getBoolean("available");
				String publicKey = oContact.getString("rsaPublicKey");
				MementoContact mc;
				
				if (Memory.contactsByNumberHash.containsKey(contactNumberHash))
				{
					// Choose the existing contact, keep its state
					mc = Memory.contactsByNumberHash.get(contactNumberHash);
					// Check if the key has changed
					String currentRSAPublicKey = SimpleCrypto.publicKeyToString(mc.getRsaPublicKey());
					// Keys are compared in their string form, the same encoding the server sends.
					if (!currentRSAPublicKey.equals(publicKey))
					{
						mc.setRsaPublicKey(SimpleCrypto.RSAstringToPublicKey(publicKey));
						mc.setAuthenticated(false);
					}
				}
				else
				{
					boolean authenticated=false;
					 mc = new MementoContact(deviceContact, authenticated,available, SimpleCrypto.RSAstringToPublicKey(publicKey));
					 mc.setNumber(contactNumberHash);
					 
					 Memory.contactsByNumberHash.put(contactNumberHash,mc);
					 Memory.contactsByName.put(mc.getName(),mc);
				}
				// An unparsable lastseen throws ParseException out of the loop, so the remaining
				// contacts in this reply are not processed and dataReceived logs the error.
				GregorianCalendar lastSeen = Memory.getGregorianCalendarFromServerTime(oContact.getString("lastseen"));
				mc.setLastSeen(lastSeen);
				mc.isAvailable(available);
			}
		}

		// rebuild the list of server contacts
		Memory.serverContacts.addAll(Memory.contactsByNumberHash.values());
		Log.d("memento", "Known contacts and public keys received");
		if (mListener!=null)mListener.contactsChanged();
	}
	
	/**
	 * Messages from unknown senders are dropped without any confirmation. For a known sender, a
	 * delivered confirmation is sent before decryption is tried. A failed decryption sends a
	 * second state update, couldNotDecrypt, with a placeholder text.
	 */
	private synchronized void handleMessageReceived(JSONObject o) throws JSONException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, DecoderException, ParseException 
	{
		Log.d("memento", "ChatMessage received");
		String encrypted = o.getString("content");
		String senderNumberHash = o.getString("from");
		String serverTS = o.getString("timestamp");
		String hash = o.getString("hash");

		if (Memory.contactsByNumberHash.containsKey(senderNumberHash))
		{
			MementoContact contact = Memory.contactsByNumberHash.get(senderNumberHash);
			GregorianCalendar local = Memory.getGregorianCalendarFromServerTime(serverTS);
			ChatMessage sm = new ChatMessage(local,senderNumberHash, Memory.myNameHash, encrypted, MessageState.delivered, hash);
			Memory.client.send(JsonCon.getMessageStateChanged(sm)); // send delivery confirmation
			try 
			{
				verifyAndDecrypt(o, sm, contact);
			}
			catch (Exception ex) 
			{
				ex.printStackTrace();
				Log.d("memento", "Error on message reception: " + ex.getMessage());
				EasyTracker.getInstance(this).send(MapBuilder
					      .createEvent("logic_event",     // Event category (required)
					                   "message_received",  // Event action (required)
					                   "could_not_decrypt",   // Event label
					                   null)            // Event value
					      .build()
					  );
				
				sm.setMessageContents(getString(R.string.unable_to_decrypt));
				sm.setState(MessageState.couldNotDecrypt);
				Memory.client.send(JsonCon.getMessageStateChanged(sm));
			}
			finally
			{
				// the screens read the conversation on the main thread, so it changes there
				new Handler(Looper.getMainLooper()).post(new Runnable(){
					public void run() {
						contact.getConversation().add(sm);
					}
				});
				// The message reaches the conversation through a posted task, so the listener may
				// be called before it is added. With a listener attached, only messages containing
				// .nudge raise a notification; without one, every message does.
				if (mListener!=null)
				{
					if (sm.getMessageContents().contains(".nudge")) createNotification(1, contact);
					mListener.messageReceived(contact,sm);
				}
				else
				{
					createNotification(1,contact);			
				}
			}
			return;
		}
	}

	/**
	 * The pattern starts at once, then gives 300 ms on, 300 ms off, 300 ms on, 300 ms off and 800
	 * ms on; -1 means it plays once.
	 */
	private void vibrate()
	{
		Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		long[] pattern = {0, 300, 300, 300, 300, 800};
		v.vibrate(pattern, -1);
	}

	/**
	 * The RSA signature is checked before decryption, over the contents the message held when
	 * built from the frame. A failed check only sets the flag, and decryption still proceeds.
	 * dhReceiverPublicKey names which of this device's published DH keys the sender used, and its
	 * private half is looked up in Memory.dhKeys.
	 */
	private void verifyAndDecrypt(JSONObject o, ChatMessage sm, MementoContact contact) throws JSONException, NoSuchAlgorithmException, InvalidKeyException, SignatureException, DecoderException, NoSuchProviderException
	{
		String theirPublicKeyForDH = o.getString("dhPublicKey");
		String myPublicKeyForDHUsed = o.getString("dhReceiverPublicKey");
		String rsaSignature = o.getString("rsaSignature");

		PrivateKey myPrivateKeyForDHUsed = Memory.dhKeys.get(myPublicKeyForDHUsed);

		// verify authenticity
		boolean authentic = SimpleCrypto.RSAVerify(sm.getMessageContents(), rsaSignature, contact.getRsaPublicKey());
		sm.setAuthenticityVerified(authentic);
		

		// decrypt
		PublicKey theirDHPublic = SimpleCrypto.DHstringToPublicKey(theirPublicKeyForDH);
		SecretKey sharedSecret = SimpleCrypto.AESGenerateSharedSecret(myPrivateKeyForDHUsed, theirDHPublic);
		sm.decrypt(sharedSecret);
		
		// remove used DH keys from hashtable
		Memory.dhKeys.remove(myPublicKeyForDHUsed);
		
		System.gc();
	}
	
	private void authenticated()
	{
		mAuthenticated=true;
		if (mListener!=null)mListener.authenticated();
	}

	/**
	 * Lets a component bound in the same process get this instance and call setListener and the
	 * public methods directly.
	 */
	public class MyBinder extends Binder {
		public MementoService getService() {
			return MementoService.this;
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	/**
	 * Only one listener is held and a new one replaces the old; with null, incoming messages raise
	 * notifications instead.
	 */
	public void setListener(IInternalMessages listener)
	{
		mListener = listener;
	}
	
	/**
	 * Both callers pass id 1, so each new message replaces the previous notification rather than
	 * stacking. Tapping it opens ContactListActivity with the sender's number hash in
	 * contactForDialogNumber. Sound, lights and vibration defaults come from DEFAULT_ALL.
	 */
	private void createNotification(int id, MementoContact contact)
	{
		Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		String nudgeNotificationString = defaultPreferences.getString("nudge_sound", notification.toString());
		String textNotificationString = "android.resource://fx.dev.memento/raw/text_notification";
		
		Uri nudgeNotification = Uri.parse(nudgeNotificationString);
		Uri textNotification = Uri.parse(textNotificationString);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
		        .setSmallIcon(R.drawable.notification)
		        .setContentTitle(getString(R.string.message_received))
		        .setContentText(getString(R.string.new_message_from,contact.getName()))
		        .setDefaults(Notification.DEFAULT_ALL)
		        .setVibrate( new long[] {0, 300, 300,300, 300,800} );

		// Creates an explicit intent for an Activity in your app
		Intent resultIntent = new Intent(this, ContactListActivity.class);
		resultIntent.putExtra("contactForDialogNumber", contact.getNumber());
		
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
		    Intent.FLAG_ACTIVITY_SINGLE_TOP);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		
		stackBuilder.addNextIntent(resultIntent);
		
		// FLAG_UPDATE_CURRENT with request code 0 reuses one pending intent but refreshes its
		// extras, so a tap opens the most recent sender.
		PendingIntent resultPendingIntent =
		    stackBuilder.getPendingIntent(
		        0,
		        PendingIntent.FLAG_UPDATE_CURRENT
		    );
		mBuilder.setContentIntent(resultPendingIntent);
		Notification notificationObject = mBuilder.build();
		// Assigning replaces the flags the builder produced, leaving only lights and auto-cancel.
		notificationObject.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
		mNotificationManager.notify(id, notificationObject);
	}
	

	/**
	 * Hashes not in messagesByHash are ignored. JSON and time parse errors are caught here, not in
	 * dataReceived.
	 */
	private void handleMessageStateChanged(JSONObject o)
	{
		try 
		{
			String state = o.getString("content");
			String timestamp = o.getString("timestamp");
			String messageHash = o.getString("hash");
			
			if (Memory.messagesByHash.containsKey(messageHash))
			{
				MessageState msgState=null;
				if (state.equals("delivered")) msgState = MessageState.delivered;
				else if (state.equals("read")) msgState = MessageState.read;
				else if (state.equals("queue")) msgState = MessageState.queue;
				else if (state.equals("sent")) msgState = MessageState.sent;
				else if (state.equals("couldNotDecrypt")) msgState = MessageState.couldNotDecrypt;
				ChatMessage sm = Memory.messagesByHash.get(messageHash);
				sm.setState(msgState);
				sm.setTimestamp(Memory.getGregorianCalendarFromServerTime(timestamp));
				if (mListener!=null)mListener.messageStateChanged(sm);
			}
		} catch (JSONException e) {e.printStackTrace();} 
		catch (ParseException e) {e.printStackTrace();}
	}


	/**
	 * Called by the client with the hash given to sendWithConfirmation; the message has to be in
	 * Memory.messagesByHash at that point.
	 */
	@Override
	public void messageSent(String messageHash)
	{
		ChatMessage sm = Memory.messagesByHash.get(messageHash);
		sm.setState(MessageState.sent);
		if (mListener!=null)mListener.messageStateChanged(sm);
	}


	/**
	 * Reached from the client and from the receiver on a disconnect. Clearing setupStarted lets
	 * the restart here, or the next connect event, run setup; it restarts at once only if the
	 * phone still reports a connection.
	 */
	@Override
	public void connectionLost()
	{
		if (Memory.client!=null) Memory.client.close();
		mAuthenticated = false;
		setupStarted=false;
		Memory.serverContacts.clear();
		Memory.contactForDialog=null;
		Log.d("memento", "Connection Lost! Authenticated set to false.");
		if (mPhone.isConnected()) startSetupThread();
	}
	

	// produces a list of public keys
	private List<String> getKeyMap(int count)
	{
		// Each pair's private half is stored in Memory.dhKeys under its public string before the
		// list is returned, so any key the server hands out can be matched in verifyAndDecrypt. A
		// failed generation is logged and skipped, so the list can be shorter than count.
		List<String> pub = new ArrayList<String>();

		for (int i=0;i<count;i++)
		{
			KeyPair cur;
			try {
				cur = SimpleCrypto.DHGenerateKeys();
				String publicAsString = SimpleCrypto.publicKeyToString(cur.getPublic());
				pub.add(publicAsString);
				Memory.dhKeys.put(publicAsString,cur.getPrivate());
			} 
			catch (NoSuchAlgorithmException e) {e.printStackTrace();} catch (InvalidAlgorithmParameterException e) {e.printStackTrace();} 
			catch (NoSuchProviderException e) {e.printStackTrace();}
		}
		return pub;
	}

	
	/**
	 * Receives device contact names mapped to their phone numbers. Each number other than the
	 * user's own is hashed and indexed to its DeviceContact. Stored contacts from disk are then
	 * merged in, along with their number hashes. The combined set replaces
	 * Memory.hashedNumberList, which the contact query sends.
	 */
	public void contactsLoaded(HashMap<String, HashSet<String>> contacts)
	{
		Log.d("memento", "Contacts loaded from device");
		Set<String> keys = contacts.keySet();

		HashSet<String> hashedNumberList = new HashSet<String>();

		for (String s: keys)
		{
			HashSet<String> numbersOfContact = contacts.get(s);
			ArrayList<String> numbers = new ArrayList<String>();
			DeviceContact deviceContact = new DeviceContact(s, numbers);
			for (String number : numbersOfContact) 
			{
				// don't show memento user entry
				if (!number.equals(Memory.myName))
				{
					numbers.add(number);
					String hash = SimpleCrypto.hash(number);
					hashedNumberList.add(hash);
					// Two device contacts sharing a number leave the later one in this map.
					Memory.deviceContactsByNumberHash.put(hash, deviceContact);
				}
			}
			// Some contacts may not have a number.. in that case, we don't have to take them too seriously
			Memory.deviceContactsByName.put(s, deviceContact);
		}
		
		List<MementoContact> mementoContacts = Persistence.loadContactsFromDisk();
		for (MementoContact c : mementoContacts)
		{
			String number = c.getNumber();
			// A contact from disk overwrites any earlier entry with the same number hash or name.
			Memory.contactsByNumberHash.put(number, c);
			Memory.contactsByName.put(c.getName(), c);  
			hashedNumberList.add(number);
		}
		
		
		Memory.hashedNumberList = hashedNumberList;
		
	}
	
	/**
	 * All three conditions must hold, since a dropped socket can leave mAuthenticated true until
	 * connectionLost runs.
	 */
	public boolean isAuthenticated()
	{
		return Memory.client!=null && Memory.client.isConnected() && mAuthenticated;
	}


	/**
	 * Stops future setups only; an existing connection keeps running.
	 */
	public void disable() {
		mDisabled=true;
	}
}
