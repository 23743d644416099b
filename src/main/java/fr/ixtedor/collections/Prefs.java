/*
 * Wraps one private SharedPreferences file. Most settings are plain values with defaults, while
 * the token is stored only as AES-GCM ciphertext under a key held in AndroidKeyStore. The key is
 * created on first use under a fixed alias and reused afterwards. encrypt stores the random IV and
 * the ciphertext as two Base64 parts joined by a colon, and decrypt splits them back. Both turn
 * any failure into null, so callers see a missing token rather than an exception. Setters use
 * apply(), which updates memory at once and writes to disk in the background.
 */
package fr.ixtedor.collections;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Stockage des réglages de l'app.
 *
 * <p>Le jeton d'app (Bearer) est chiffré avec AES/GCM via une clé Keystore (AndroidKeyStore) dont
 * le secret ne quitte jamais le matériel/Keystore. Les autres réglages sont en clair dans des
 * SharedPreferences.
 */
public final class Prefs {

    /** Identifiant de collection signifiant « Toutes ». */
    public static final long ALL = 0L;

    /** URL du serveur (prod). */
    public static final String SERVER_URL = "https://app.example";

    /** Hôte de production. */
    public static final String HOST_PROD = "app.example";

    /**
     * Changing this alias would create a new key and leave every stored token undecryptable.
     */
    private static final String KEY_ALIAS = "ixtedor_collections_secret";
    private final SharedPreferences sp;

    /**
     * The application context is used, so holding a Prefs never retains an Activity, and every
     * instance reads the same file.
     */
    public Prefs(Context ctx) {
        sp = ctx.getApplicationContext()
                .getSharedPreferences("ixtedor_collections", Context.MODE_PRIVATE);
    }

    /* ---------- Jeton chiffré (Keystore) ---------- */

    public String token() { return decrypt(sp.getString("token_enc", null)); }

    /**
     * Null, empty or failing input encrypts to null, and putString with null removes token_enc.
     */
    public void setToken(String plain) { sp.edit().putString("token_enc", encrypt(plain)).apply(); }

    /**
     * The token is decrypted on every call; the result is true only when decryption succeeds and
     * the token has the expected prefix, so an unreadable or malformed token counts as absent.
     */
    public boolean hasToken() { String t = token(); return t != null && t.startsWith("pbl_"); }

    /** Supprime le jeton et son libellé (désenrôlement). */
    public void forgetToken() { sp.edit().remove("token_enc").remove("account").apply(); }

    /* ---------- Réglages en clair ---------- */

    public String accountName() { return sp.getString("account", ""); }

    public void setAccountName(String name) { sp.edit().putString("account", name).apply(); }

    /** Collection par défaut (id ; 0 = « Toutes »). */
    public long defaultCollection() { return sp.getLong("default_collection", 0); }

    public void setDefaultCollection(long id) { sp.edit().putLong("default_collection", id).apply(); }

    /** Réglage « afficher les partagées ». */
    public boolean showShared() { return sp.getBoolean("show_shared", true); }

    public void setShowShared(boolean on) { sp.edit().putBoolean("show_shared", on).apply(); }

    /** Réglage « créer les nouvelles perso ». */
    public boolean newOwned() { return sp.getBoolean("new_owned", true); }

    public void setNewOwned(boolean on) { sp.edit().putBoolean("new_owned", on).apply(); }

    /** Heure du dernier sync (ms epoch, 0 = jamais). */
    public long lastSync() { return sp.getLong("last_sync", 0); }

    public void setLastSync(long ts) { sp.edit().putLong("last_sync", ts).apply(); }

    /** Erreur du dernier sync (chaîne vide si aucune). */
    public String lastSyncError() { return sp.getString("last_sync_error", ""); }

    /**
     * Null is stored as an empty string, so lastSyncError never returns null.
     */
    public void setLastSyncError(String err) { sp.edit().putString("last_sync_error", err == null ? "" : err).apply(); }

    /** Sync en arrière-plan (activé par défaut). */
    public boolean backgroundSync() { return sp.getBoolean("bg_sync", true); }

    public void setBackgroundSync(boolean on) { sp.edit().putBoolean("bg_sync", on).apply(); }

    /* ---------- Clé Keystore + chiffrement ---------- */

    private static SecretKey key() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // AndroidKeyStore has no file or password, but it must be loaded with null before use.
        ks.load(null);
        // Only a handle comes back; the secret itself stays inside the Keystore.
        if (ks.containsAlias(KEY_ALIAS))
            return ((KeyStore.SecretKeyEntry) ks.getEntry(KEY_ALIAS, null)).getSecretKey();
        KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // No IV is supplied here, so the Keystore chooses a random one for each encryption.
        kg.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return kg.generateKey();
    }

    private static String encrypt(String s) {
        if (s == null || s.isEmpty()) return null;
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, key());
            // The IV is read after init because the Keystore generated it; doFinal appends the
            // 128-bit GCM tag to the ciphertext.
            byte[] iv = c.getIV(), ct = c.doFinal(s.getBytes(StandardCharsets.UTF_8));
            // Base64 never emits a colon, so the first colon always separates the IV from the
            // ciphertext and tag.
            return Base64.encodeToString(iv, Base64.NO_WRAP) + ":" + Base64.encodeToString(ct, Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    private static String decrypt(String stored) {
        // A value without a colon cannot come from encrypt and is treated as no token.
        if (stored == null || !stored.contains(":")) return null;
        try {
            String[] p = stored.split(":", 2);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // A tag length of 128 matches the tag produced at encryption; tampered data or a
            // regenerated key makes doFinal throw, and null is returned.
            c.init(Cipher.DECRYPT_MODE, key(),
                    new GCMParameterSpec(128, Base64.decode(p[0], Base64.NO_WRAP)));
            return new String(c.doFinal(Base64.decode(p[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /* ---------- Endpoint de l'API mobile ---------- */

    /** URL de l'API mobile Collections ({@link #SERVER_URL}, ou le serveur que la propriété
     *  système « ixtedor.server » désigne, par ex. un serveur local de test). */
    public String apiUrl() {
        return System.getProperty("ixtedor.server", SERVER_URL) + "/collections/api_mobile_collections.php";
    }

}
