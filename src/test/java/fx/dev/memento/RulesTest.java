/*
 * Checks the helper rules without any screen. DH and RSA key strings convert to keys and back to
 * equal strings, and two DH pairs agree on one AES key. Mismatched signatures and text that is not
 * base64 are refused. Settings and contacts survive a save and a load, and unusable settings send
 * the app back to number entry. Phone numbers written in different notations format, and so hash,
 * alike.
 */
package fx.dev.memento;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import com.google.i18n.phonenumbers.NumberParseException;

import fx.dev.memento.activities.EnterNumberActivity;
import fx.dev.memento.helper.Persistence;
import fx.dev.memento.helper.SimpleCrypto;
import fx.dev.memento.helper.SimplePhone;
import fx.dev.memento.model.MementoContact;
import fx.dev.memento.model.Memory;
import fx.dev.memento.service.MementoService;

import org.apache.commons.codec.DecoderException;
import org.junit.Test;

import java.security.KeyPair;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.crypto.SecretKey;

/** The rules the app rests on: crypto, key strings, the files on disk and phone numbers. */
public class RulesTest extends AppTest {

    @Test
    public void keyStringsSurviveARoundTripAndBothSidesShareTheSecret() throws Exception {
        KeyPair mine = SimpleCrypto.DHGenerateKeys();
        KeyPair theirs = SimpleCrypto.DHGenerateKeys();
        String dh = SimpleCrypto.publicKeyToString(mine.getPublic());
        // Converting string to key to string must give back the exact string, so the conversion
        // loses nothing.
        assertEquals(dh, SimpleCrypto.publicKeyToString(SimpleCrypto.DHstringToPublicKey(dh)));
        String rsa = SimpleCrypto.publicKeyToString(rsaKeys().getPublic());
        assertEquals(rsa, SimpleCrypto.publicKeyToString(SimpleCrypto.RSAstringToPublicKey(rsa)));
        String rsaPrivate = SimpleCrypto.privateKeyToString(rsaKeys().getPrivate());
        assertEquals(rsaPrivate, SimpleCrypto.privateKeyToString(SimpleCrypto.stringToPrivateKey(rsaPrivate)));

        SecretKey key = SimpleCrypto.AESGenerateSharedSecret(mine.getPrivate(), SimpleCrypto.DHstringToPublicKey(
                SimpleCrypto.publicKeyToString(theirs.getPublic())));
        // Each side combines its own private key with the other side's public key, and both must
        // end up with identical key bytes.
        SecretKey same = SimpleCrypto.AESGenerateSharedSecret(theirs.getPrivate(), SimpleCrypto.DHstringToPublicKey(dh));
        assertArrayEquals(key.getEncoded(), same.getEncoded());
        String encrypted = SimpleCrypto.AESEncrypt("grüße :)", key);
        // Encrypting the same text twice gives different output, so encryption is not
        // deterministic. The other side's key still decrypts it, and the non-ASCII text covers the
        // charset.
        assertNotEquals(encrypted, SimpleCrypto.AESEncrypt("grüße :)", key));
        assertEquals("grüße :)", SimpleCrypto.AESDecrypt(encrypted, same));
    }

    @Test
    public void forgedOrGarbledTextIsRefused() throws Exception {
        String signature = SimpleCrypto.RSASign("text", rsaKeys().getPrivate());
        assertTrue(SimpleCrypto.RSAVerify("text", signature, rsaKeys().getPublic()));
        // Changing one character of the text must fail verification, and so must a key pair of a
        // different size.
        assertFalse(SimpleCrypto.RSAVerify("test", signature, rsaKeys().getPublic()));
        assertFalse(SimpleCrypto.RSAVerify("text", signature, SimpleCrypto.RSAGenerateKeys(1024).getPublic()));
        KeyPair dh = SimpleCrypto.DHGenerateKeys();
        try {
            // A DH pair combined with itself is enough to obtain an AES key. The input is refused
            // with commons-codec's DecoderException because it is not base64.
            SimpleCrypto.AESDecrypt("not*base64", SimpleCrypto.AESGenerateSharedSecret(dh.getPrivate(), dh.getPublic()));
            fail();
        } catch (DecoderException expected) {
            // refused
        }
    }

    @Test
    public void settingsAndContactsComeBackFromDisk() throws Exception {
        Memory.setOwnName(ME);
        Memory.rsaKeys = rsaKeys();
        Memory.userRegion = "DE";
        Persistence.saveSettingsToDisk();
        // Memory.setup() runs and rsaKeys is set to null before loading, so the values asserted
        // below must come from the file.
        Memory.setup();
        Memory.rsaKeys = null;
        Persistence.loadSettingsFromDisk();
        // Only the number was set, yet after reloading, myNameHash equals its hash.
        assertEquals(SimpleCrypto.hash(ME), Memory.myNameHash);
        assertEquals("DE", Memory.userRegion);
        assertEquals(MementoService.getVersionCode(host.app), Memory.versionCodeOfSettings);
        assertArrayEquals(rsaKeys().getPrivate().getEncoded(), Memory.rsaKeys.getPrivate().getEncoded());

        // The saved contact comes back with the hash as its number, the authenticated flag set and
        // an equal RSA public key.
        Persistence.saveContactToDisk("Bob", "hash-of-bob", rsaKeys().getPublic(), true);
        List<MementoContact> contacts = Persistence.loadContactsFromDisk();
        assertEquals("hash-of-bob", contacts.get(0).getNumber());
        assertTrue(contacts.get(0).isAuthenticated());
        assertEquals(rsaKeys().getPublic(), contacts.get(0).getRsaPublicKey());
    }

    @Test
    public void unusableSettingsLeadToANewIdentity() {
        // A settings file with only a number in it is unusable, so onCreate deletes it and opens
        // number entry.
        Persistence.save("{\"number\":\"" + ME + "\"}", "settings.dat");
        // Earlier activity starts are discarded, so the next started activity is the one launched
        // by onCreate.
        shadowOf(host.app).clearNextStartedActivities();
        host.app.onCreate();
        assertEquals(EnterNumberActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(Persistence.fileExists("settings.dat"));
    }

    @Test
    public void numbersAreFormattedAlikeSoTheirHashesMatch() throws Exception {
        // The region is given in lower case here and still works for parsing.
        Memory.userRegion = "de";
        assertEquals(ME, SimplePhone.formatNumber("0151 12345678"));
        assertEquals(ME, SimplePhone.formatNumber("+49 (151) 1234-5678"));
        // A number that carries its own country code keeps it whatever the user's region: +1 650
        // 253 0000 becomes +16502530000.
        assertEquals("+16502530000", SimplePhone.formatNumber("+1 650 253 0000"));
        try {
            // Text that is not a number throws libphonenumber's NumberParseException instead of
            // returning a value.
            SimplePhone.formatNumber("call me");
            fail();
        } catch (NumberParseException expected) {
            // not a number
        }
        AddressBook.rows.add(new String[]{"Bob", "0170 2222222"});
        AddressBook.rows.add(new String[]{"Bob", "+49 170 2222222"});
        AddressBook.rows.add(new String[]{"Bob", "+49 170 3333333"});
        // Bob has three entries in two notations. 0170 2222222 and +49 170 2222222 collapse into
        // one once formatted, so his set holds two numbers.
        assertEquals(new HashSet<>(Arrays.asList("+491702222222", "+491703333333")), new SimplePhone(host.app).GetContactsAndNumbers().get("Bob"));
        // Hashes are 64 characters long.
        assertEquals(64, SimpleCrypto.hash(ME).length());
        // A slash is one more notation that formats to the same number, so the hashes match too.
        assertEquals(SimpleCrypto.hash(ME), SimpleCrypto.hash(SimplePhone.formatNumber("0151/12345678")));
    }
}
