package fx.dev.memento.helper;

import android.os.Build;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;
import java.security.Security;

/**
 * Android 4.1 to 4.3 (SDK 16 to 18) seed SecureRandom weakly. On those versions the OpenSSL PRNG
 * gets fresh seed from /dev/urandom, and a provider that reads /dev/urandom comes first for
 * SecureRandom; every other version is left alone.
 */
public final class PRNGFixes {

    private static final String URANDOM = "/dev/urandom";

    public static void apply() {
        if (Build.VERSION.SDK_INT < 16 || Build.VERSION.SDK_INT > 18) {
            return;
        }
        try {
            Class<?> nativeCrypto = Class.forName("org.apache.harmony.xnet.provider.jsse.NativeCrypto");
            nativeCrypto.getMethod("RAND_seed", byte[].class).invoke(null, (Object) readUrandom(1024));
            nativeCrypto.getMethod("RAND_load_file", String.class, long.class).invoke(null, URANDOM, 1024L);
        } catch (Exception e) {
            throw new SecurityException("Failed to seed the OpenSSL PRNG", e);
        }
        Security.insertProviderAt(new UrandomProvider(), 1);
    }

    private static byte[] readUrandom(int count) throws IOException {
        byte[] bytes = new byte[count];
        try (DataInputStream in = new DataInputStream(new FileInputStream(URANDOM))) {
            in.readFully(bytes);
        }
        return bytes;
    }

    private static class UrandomProvider extends Provider {
        UrandomProvider() {
            super("UrandomPRNG", 1.0, "SecureRandom from /dev/urandom");
            put("SecureRandom.SHA1PRNG", UrandomSpi.class.getName());
            put("SecureRandom.SHA1PRNG ImplementedIn", "Software");
        }
    }

    public static class UrandomSpi extends SecureRandomSpi {
        @Override
        protected void engineSetSeed(byte[] seed) {
            // /dev/urandom mixes in its own entropy; a caller's seed must not make the output predictable
        }

        @Override
        protected void engineNextBytes(byte[] bytes) {
            try {
                byte[] random = readUrandom(bytes.length);
                System.arraycopy(random, 0, bytes, 0, bytes.length);
            } catch (IOException e) {
                throw new SecurityException("Failed to read " + URANDOM, e);
            }
        }

        @Override
        protected byte[] engineGenerateSeed(int numBytes) {
            byte[] seed = new byte[numBytes];
            engineNextBytes(seed);
            return seed;
        }
    }
}
