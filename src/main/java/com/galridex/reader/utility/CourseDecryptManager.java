/*
 * Wraps one downloaded course for reading. A factory picks the plain folder or the document tree,
 * and every read goes through openDecrypted, which takes the stored stream from openStored, strips
 * the leading IV and wraps the rest in a decrypting stream. The static createEncryptedFile is the
 * writing side of the same format and shares createCipher, so both ends derive the key the same
 * way from the logged-in user and the course id. Instances hold no open files: each call opens its
 * own stream, which either the method or its caller closes.
 */
package com.galridex.reader.utility;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import androidx.documentfile.provider.DocumentFile;

import com.galridex.applicationlevel.ApplicationLevel;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import utils.AppUtils;

/**
 * Reads a downloaded course, whose files DownloadService stored encrypted so that they are of no
 * use outside the app: AES/CBC with the key SHA-256(userId + courseId), each file starting with
 * its 16-byte IV. Inside the course folder: items/{itemId}.json (the item's JSON),
 * assets/{itemId}/{name} (its images and other files) and videos/{id}.mp4 (recordings). The
 * folder is a plain directory, or a document tree the user picked on an SD card.
 */
public class CourseDecryptManager {

    /** The manager of the course open in the course contents screen, if it is downloaded. */
    public static CourseDecryptManager instance;

    /**
     * Matches the 16-byte AES block size that CBC requires for its IV.
     */
    private static final int IV_LENGTH = 16;

    private final String courseId;
    private final File courseDir;
    private final Context context;
    private final DocumentFile courseDocument;

    /**
     * The factories set exactly one of courseDir and courseDocument; context is needed only for
     * the document tree.
     */
    private CourseDecryptManager(String courseId, File courseDir, Context context, DocumentFile courseDocument) {
        this.courseId = courseId;
        this.courseDir = courseDir;
        this.context = context;
        this.courseDocument = courseDocument;
    }

    /** A course stored in a plain folder. Nothing is read until an item is asked for. */
    public static CourseDecryptManager fromPath(String courseId, String path) {
        // The path is not checked here; a missing file shows up as FileNotFoundException on the
        // first read.
        return new CourseDecryptManager(courseId, new File(path), null, null);
    }

    /** A course stored in a picked document tree (SD card). */
    public static CourseDecryptManager fromDocument(Context context, String courseId, DocumentFile dir) {
        return new CourseDecryptManager(courseId, null, context, dir);
    }

    /** An image or other file of an item, for a WebView; the type comes from the name. */
    public WebResourceResponse getResource(String url, String itemId, String assetName) throws IOException,
            NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException {
        // Returned open for the WebView to read; a missing asset throws instead of giving an empty
        // response.
        InputStream in = openDecrypted("assets/" + itemId + "/" + assetName);
        return new WebResourceResponse(AppUtils.getMimeType(assetName), "UTF-8", in);
    }

    /** The JSON text of a downloaded item. */
    public String readItem(String itemId) throws IOException,
            NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = openDecrypted("items/" + itemId + ".json")) {
            copy(in, out);
        }
        // Decoded as UTF-8 only after the whole item is read, so a multi-byte character split
        // across buffers stays intact.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * A downloaded recording decrypted into the app's cache, for the video player; null when it
     * cannot be read.
     */
    public Uri getVideoUri(String recordingId) {
        // Named by course and recording, so courses do not overwrite each other's copies, while
        // the same recording is rewritten on every call.
        File target = new File(ApplicationLevel.getInstance().getCacheDir(), "video_" + courseId + "_" + recordingId + ".mp4");
        try (InputStream in = openDecrypted("videos/" + recordingId + ".mp4");
             OutputStream out = new FileOutputStream(target)) {
            // The whole recording is decrypted before the URI is returned, so the wait grows with
            // its size.
            copy(in, out);
            return Uri.fromFile(target);
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception removes the partial copy and yields null.
            target.delete();
            return null;
        }
    }

    /**
     * Opens a new encrypted file of the course: writes a fresh IV and returns the stream that
     * encrypts what is written to it (used by DownloadService).
     */
    public static OutputStream createEncryptedFile(String courseId, File target) throws IOException,
            NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException {
        byte[] iv = new byte[IV_LENGTH];
        // A fresh random IV per file, so identical content encrypts differently each time.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = createCipher(Cipher.ENCRYPT_MODE, courseId, iv);
        // Creates items/, assets/{itemId}/ or videos/ as needed.
        target.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(target);
        // Written in the clear ahead of the ciphertext; openDecrypted reads these 16 bytes back.
        out.write(iv);
        // The caller must close it: closing writes the final padded block and closes the file.
        return new CipherOutputStream(out, cipher);
    }

    private static Cipher createCipher(int mode, String courseId, byte[] iv) throws
            NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException {
        // The key follows whoever is logged in now, so files written for one user do not decrypt
        // correctly for another.
        String userId = ApplicationLevel.getInstance().getUserId();
        // SHA-256 gives 32 bytes, so the cipher runs as AES-256.
        byte[] key = MessageDigest.getInstance("SHA-256").digest((userId + courseId).getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    private InputStream openDecrypted(String relativePath) throws IOException,
            NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException {
        InputStream in = openStored(relativePath);
        byte[] iv = new byte[IV_LENGTH];
        // readFully throws EOFException when the stored file is shorter than 16 bytes.
        new DataInputStream(in).readFully(iv);
        // The same stream continues right after the IV, so only ciphertext reaches the cipher.
        return new CipherInputStream(in, createCipher(Cipher.DECRYPT_MODE, courseId, iv));
    }

    private InputStream openStored(String relativePath) throws IOException {
        if (courseDir != null) {
            return new FileInputStream(new File(courseDir, relativePath));
        }
        DocumentFile file = courseDocument;
        // Walks one segment at a time: "assets/i7/p.png" looks up assets, then i7, then p.png, and
        // any missing step leaves null.
        for (String name : relativePath.split("/")) {
            file = file == null ? null : file.findFile(name);
        }
        if (file == null) {
            throw new FileNotFoundException(relativePath);
        }
        return context.getContentResolver().openInputStream(file.getUri());
    }

    /**
     * Closes neither stream; the callers own them.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
