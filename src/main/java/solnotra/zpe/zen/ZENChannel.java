package solnotra.zpe.zen;

import solnotra.parsers.json.MalformedJSONException;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.zpe.core.types.ZPEMap;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;

/**
 * One connection of ZEN or ZPE-PM: one line of JSON per message. With a key, every line is
 * AES-GCM encrypted with a key from SHA-256 of the key text, and sent as Base64 of the IV and the
 * ciphertext.
 */
public class ZENChannel implements Closeable {
    /**
     * One shared generator gives each message a fresh random 12-byte IV. GCM must never reuse an
     * IV with the same key.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Socket socket;
    private final BufferedReader in;
    private final PrintWriter out;
    private final SecretKeySpec key;

    /**
     * @param key the key text, or null for plain lines
     */
    public ZENChannel(Socket socket, String key) throws IOException {
        this.socket = socket;
        this.in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        // Autoflush makes println send each line at once.
        this.out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
        try {
            // SHA-256 yields 32 bytes, so the key is always AES-256 whatever the length of the key
            // text. Both ends must use the same text.
            this.key = key == null ? null
                    : new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), "AES");
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /**
     * Sends a message: its entries as a JSON object on one line. Safe to call from several threads.
     */
    public synchronized void send(Map<String, Object> message) throws IOException {
        String line = new ZenithJSONParser().jsonEncode(message);
        if (key != null) {
            try {
                byte[] iv = new byte[12];
                RANDOM.nextBytes(iv);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
                byte[] sealed = cipher.doFinal(line.getBytes(StandardCharsets.UTF_8));
                // The layout is a 12-byte IV, then the ciphertext with its 16-byte tag. A 20-byte
                // JSON line gives 48 bytes, which is 64 Base64 characters with no line break.
                line = Base64.getEncoder().encodeToString(ByteBuffer.allocate(12 + sealed.length).put(iv).put(sealed).array());
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        }
        out.println(line);
        // PrintWriter does not throw on write failures. checkError is the only way to see them.
        if (out.checkError()) {
            throw new IOException("The connection is closed.");
        }
    }

    /**
     * @return the next message, or null when the other end has closed the connection
     * @throws IOException when the line cannot be read, for instance when it was sealed with
     * another key
     */
    public ZPEMap receive() throws IOException {
        String line = in.readLine();
        if (line == null) {
            return null;
        }
        try {
            if (key != null) {
                // Text that is not Base64 throws IllegalArgumentException here.
                byte[] sealed = Base64.getDecoder().decode(line);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // The first 12 bytes are the IV. A line shorter than that fails with
                // IllegalArgumentException.
                cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, sealed, 0, 12));
                // doFinal checks the tag. A different key or an altered line fails here instead of
                // giving garbled text.
                line = new String(cipher.doFinal(sealed, 12, sealed.length - 12), StandardCharsets.UTF_8);
            }
            // Anything that does not decode to a ZPEMap, such as a JSON array, fails the cast.
            return (ZPEMap) new ZenithJSONParser().jsonDecode(line, false);
        } catch (GeneralSecurityException | MalformedJSONException | IllegalArgumentException | ClassCastException e) {
            throw new IOException("The message could not be read: the keys differ or it is not a ZEN message.", e);
        }
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
