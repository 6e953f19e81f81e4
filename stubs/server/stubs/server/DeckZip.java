// Stand-in for the card server's zip assembly: writes deck and news zips, encrypting card data for the device's public key.
package stubs.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * One zip being written. Card data is encrypted when the device sent its public key (header
 * X-CLIENT-X509-Public-Key: Base64 of the Base64 text of its X.509 key): each card gets its own
 * AES-256 key and IV, the key travels RSA-encrypted in the card manifest. Without a key the card
 * data stays plain and the manifest's key is empty.
 */
final class DeckZip {

    static final String AES_ALGORITHM = "AES/CBC/PKCS5Padding";
    private static final SecureRandom sRandom = new SecureRandom();

    private final ByteArrayOutputStream mBytes = new ByteArrayOutputStream();
    private final ZipOutputStream mZip = new ZipOutputStream(mBytes);

    /** The AES key, IV and RSA-wrapped key of one card. */
    record CardKey(byte[] key, byte[] iv, String wrappedKey) {
        String ivBase64() {
            return Base64.getEncoder().encodeToString(iv);
        }
    }

    void put(String name, byte[] data) throws IOException {
        mZip.putNextEntry(new ZipEntry(name));
        mZip.write(data);
        mZip.closeEntry();
    }

    void put(String name, String text) throws IOException {
        put(name, text.getBytes(StandardCharsets.UTF_8));
    }

    byte[] finish() throws IOException {
        mZip.close();
        return mBytes.toByteArray();
    }

    /**
     * Reads the device key from the header value; null when the header is empty or no RSA key.
     */
    static PublicKey deviceKey(String header) {
        if (header == null || header.isBlank()) {
            return null;
        }
        try {
            String inner = new String(Base64.getMimeDecoder().decode(header.trim()), StandardCharsets.US_ASCII);
            byte[] der = Base64.getMimeDecoder().decode(inner);
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            return null;
        }
    }

    /** A fresh AES key for one card, wrapped with the device key. */
    static CardKey newCardKey(PublicKey deviceKey) throws GeneralSecurityException {
        byte[] key = new byte[32];
        byte[] iv = new byte[16];
        sRandom.nextBytes(key);
        sRandom.nextBytes(iv);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, deviceKey);
        return new CardKey(key, iv, Base64.getEncoder().encodeToString(rsa.doFinal(key)));
    }

    static byte[] encrypt(CardKey cardKey, byte[] data) throws GeneralSecurityException {
        Cipher aes = Cipher.getInstance(AES_ALGORITHM);
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(cardKey.key(), "AES"), new IvParameterSpec(cardKey.iv()));
        return aes.doFinal(data);
    }

    /** A plain image in one colour (hex RRGGBB), for news cards and the news widget. */
    static byte[] png(String hexColour) throws IOException {
        BufferedImage image = new BufferedImage(320, 160, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(Integer.parseInt(hexColour, 16)));
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
