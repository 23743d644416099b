/*
 * Talks to one HTTP endpoint whose operations are selected by an action query parameter, sending
 * GETs, JSON posts and binary uploads with shared headers and an optional bearer token. Every
 * request is built by open, and every JSON reply goes through read, which parses it, reports it to
 * Trial and turns failures into ApiException. The binary download reads its stream itself and uses
 * read only to surface an error reply.
 */
package fr.ixtedor.collections;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class Api {

  /**
   * Carries the HTTP status and, when the reply parsed as JSON, that object; body is null
   * otherwise.
   */
  public static final class ApiException extends Exception {
    public final int code;
    public final JSONObject body;
    ApiException(int code, String msg, JSONObject body) { super(msg); this.code = code; this.body = body; }
    /** Erreur propre au fichier envoyé (413, 415, 422) : réessayer ne la réglera pas. */
    public boolean permanentForFile() { return code == 413 || code == 415 || code == 422; }
  }

  private final String url, token;

  public Api(Prefs p) { this(p.apiUrl(), p.token()); }
  public Api(String url, String token) { this.url = url; this.token = token; }

  /** Ouvre une connexion vers l'endpoint avec l'autorisation, le timeout et les en-têtes
   *  communs. */
  private HttpURLConnection open(String method, String qs, int readTimeout) throws IOException {
    // The base URL is joined with a question mark directly, so it must not already hold a query
    // string; qs always starts with action=.
    HttpURLConnection c = (HttpURLConnection) new URL(url + "?" + qs).openConnection();
    c.setRequestMethod(method);
    c.setConnectTimeout(20000);
    // Read timeouts differ by caller: 45 s for query, 60 s for bytes, and 300 s for post and
    // upload.
    c.setReadTimeout(readTimeout);
    c.setUseCaches(false);
    c.setRequestProperty("Accept", "application/json");
    c.setRequestProperty("Accept-Language", S.lang());
    c.setRequestProperty("User-Agent", "IxtedorCollections-Android/1.17.0");
    if (token != null && !token.isEmpty()) c.setRequestProperty("Authorization", "Bearer " + token);
    return c;
  }

  /** Lit une réponse JSON, la transmet à Trial et remonte l'erreur si elle n'est pas réussie. */
  private JSONObject read(HttpURLConnection c) throws IOException, ApiException {
    int code = c.getResponseCode();
    // For status 400 and above the error stream is read, which may be null; the body then stays
    // empty and fails to parse.
    InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
    String body = "";
    if (is != null) {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      byte[] b = new byte[8192]; int n;
      // A read that fails midway still closes the stream and the connection.
      try { while ((n = is.read(b)) > 0) bos.write(b, 0, n); }
      catch (IOException e) { c.disconnect(); throw e; }
      finally { is.close(); }
      body = bos.toString("UTF-8");
    }
    c.disconnect();
    JSONObject j = null;
    // A body that is not JSON leaves j null instead of failing here; the checks below turn that
    // into an error.
    try { j = new JSONObject(body); } catch (Exception ignore) {}
    // Trial est prévenu de chaque réponse, en précisant si la requête portait un jeton.
    Trial.onResponse(code, j, token != null && !token.isEmpty());
    // A 401 whose body parses falls through to the last check and carries the server's own message
    // instead.
    if (code == 401 && j == null) throw new ApiException(401, S.t(R.string.s_acces_refuse_par_le_serveur), null);
    if (j == null) throw new ApiException(code, S.t(R.string.s_reponse_inattendue_du_serveur_http) + code + ")", null);
    // A 200 reply is still an error unless success is true: {"success":false,"message":"x"} throws
    // ApiException(200, "x", j).
    if (code >= 400 || !j.optBoolean("success", false)) throw new ApiException(code, j.optString("message", S.t(R.string.s_erreur_http) + code), j);
    S.warn(j);
    return j;
  }

  /** GET avec paramètres supplémentaires. */
  public JSONObject query(String action, String qs) throws IOException, ApiException {
    StringBuilder p = new StringBuilder("action=").append(action);
    if (qs != null && !qs.isEmpty()) p.append("&").append(qs);
    return read(open("GET", p.toString(), 45000));
  }

  public JSONObject get(String action) throws IOException, ApiException { return query(action, null); }

  /** POST JSON. */
  public JSONObject post(String action, JSONObject body) throws IOException, ApiException {
    HttpURLConnection c = open("POST", "action=" + action, 300000);
    byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
    c.setDoOutput(true);
    // The declared length is the UTF-8 byte count, not the string length, so a body containing é
    // counts it as two bytes.
    c.setFixedLengthStreamingMode(data.length);
    c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
    OutputStream os = c.getOutputStream(); os.write(data); os.close();
    return read(c);
  }

  /** Télécharge du binaire, limité à maxBytes. */
  public byte[] bytes(String action, String qs, int maxBytes) throws IOException, ApiException {
    StringBuilder p = new StringBuilder("action=").append(action);
    if (qs != null && !qs.isEmpty()) p.append("&").append(qs);
    HttpURLConnection c = open("GET", p.toString(), 60000);
    // read raises the ApiException built from the server's reply; if it returns normally, the
    // generic exception here is thrown instead.
    if (c.getResponseCode() != 200) { read(c); throw new ApiException(c.getResponseCode(), S.t(R.string.s_erreur_http) + c.getResponseCode(), null); }
    InputStream is = c.getInputStream();
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    byte[] b = new byte[8192]; int n;
    // The stream and the connection are closed on every way out, a failed read included.
    try {
      while ((n = is.read(b)) > 0) {
        bos.write(b, 0, n);
        // The check runs after each chunk, so exactly maxBytes is accepted; with maxBytes 10000 the
        // second 8192-byte chunk brings the size to 16384 and aborts.
        if (bos.size() > maxBytes) throw new IOException(S.t(R.string.s_photo_trop_lourde));
      }
    } finally { is.close(); c.disconnect(); }
    return bos.toByteArray();
  }

  /** Envoie du binaire avec le type de contenu donné. */
  public JSONObject upload(String action, String qs, byte[] data, String contentType) throws IOException, ApiException {
    StringBuilder p = new StringBuilder("action=").append(action);
    if (qs != null && !qs.isEmpty()) p.append("&").append(qs);
    HttpURLConnection c = open("POST", p.toString(), 300000);
    c.setDoOutput(true);
    c.setFixedLengthStreamingMode(data.length);
    c.setRequestProperty("Content-Type", contentType);
    OutputStream os = c.getOutputStream(); os.write(data); os.close();
    return read(c);
  }

  public interface Progress { void onBytes(long sentBytes); }
  public interface Cancel { boolean cancelled(); }

  /**
   * null is encoded as the empty string, and an encoding failure also yields the empty string
   * rather than an exception.
   */
  public static String enc(String s) { try { return URLEncoder.encode(s == null ? "" : s, "UTF-8"); } catch (Exception e) { return ""; } }

  /** Teste un point de terminaison (ping). */
  public JSONObject ping() throws IOException, ApiException {
    return get("ping");
  }

  public JSONObject pair(String code, String device) throws IOException, ApiException {
    JSONObject b = new JSONObject();
    // A failing put is ignored, and the request is sent with whichever fields were set.
    try { b.put("code", code); b.put("device", device); } catch (Exception e) {}
    return post("pair", b);
  }
}
