/*
 * Adapts AsyncHttpClient to the HttpClient interface. Each verb turns the header map into Apache
 * headers, wraps body bytes in a ByteArrayEntity, and routes the outcome through a
 * ResponseHandlerAdapter to the caller's callback. Cookies live in one static store shared by
 * every instance; initCookieStore creates and attaches it. getSessionId, clearSession and
 * getCookieStore read that field, so initCookieStore must run first.
 */
package unnamed;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import jp.obtarel.sakasho.core.aoitsuru.SakashoLogin;
import jp.obtarel.sakasho.core.network.SakashoRequest;
import jp.obtarel.sakasho.external.http.AsyncHttpClient;
import jp.obtarel.sakasho.external.http.PersistentCookieStore;

import org.apache.http.Header;
import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicHeader;

public class CookieHttpClient implements HttpClient {

  @SuppressWarnings("unused")
  private static final String TAG = "bq";

  private AsyncHttpClient client;
  /**
   * Static, so one initCookieStore call serves every instance, and a later call replaces the store
   * for all of them.
   */
  private static CookieStore cookieStore;

  /**
   * コンストラクタ.
   */
  public CookieHttpClient(AsyncHttpClient client) {
    this.client = client;
  }

  /**
   * Copies each entry into a BasicHeader in the map's iteration order; an empty map yields null
   * rather than an empty array, and the verbs pass that result straight to the client.
   */
  private static Header[] toHeaders(Map<String, String> headers) {
    if (headers.size() > 0) {
      List<Header> list = new ArrayList<Header>();
      Iterator<Entry<String, String>> it = headers.entrySet().iterator();
      while (it.hasNext()) {
        Entry<String, String> entry = it.next();
        list.add(new BasicHeader(entry.getKey(), entry.getValue()));
      }

      return list.toArray(new Header[0]);

    } else {
      return null;
    }
  }

  @Override
  public final void initCookieStore(Context context) {
    // Replaces the shared store, then points this instance's client at it.
    CookieHttpClient.cookieStore = new PersistentCookieStore(context);
    client.setCookieStore(CookieHttpClient.cookieStore);
  }

  @Override
  public final void addHeader(String key, String value) {
    client.addHeader(key, value);
  }

  @Override
  public final void get(
      String url,
      Map<String, String> headers,
      HttpResponseCallback cb) {

    // Response status, headers and body reach cb only through the adapter, which converts Apache
    // headers to HttpHeader.
    client.get(null, url, toHeaders(headers), null, new ResponseHandlerAdapter(cb));
  }

  @Override
  public final void post(
      String url,
      Map<String, String> headers,
      RequestBody data,
      HttpResponseCallback cb) {

    // Body bytes and content type both come from the RequestBody; its trailer is not sent.
    client.post(
        null,
        url,
        toHeaders(headers),
        new ByteArrayEntity(data.getContent()),
        data.getContentType(),
        new ResponseHandlerAdapter(cb));
  }

  @Override
  public final void put(
      String url,
      Map<String, String> headers,
      RequestBody data,
      HttpResponseCallback cb) {

    client.put(
        null,
        url,
        toHeaders(headers),
        new ByteArrayEntity(data.getContent()),
        data.getContentType(),
        new ResponseHandlerAdapter(cb));
  }

  @Override
  public final void patch(
      String url,
      Map<String, String> headers,
      RequestBody data,
      HttpResponseCallback cb) {

    client.patch(
        null,
        url,
        toHeaders(headers),
        new ByteArrayEntity(data.getContent()),
        data.getContentType(),
        new ResponseHandlerAdapter(cb));
  }

  @Override
  public final void delete(
      String url,
      Map<String, String> headers,
      HttpResponseCallback cb) {

    client.delete(
        null,
        url,
        toHeaders(headers),
        new ResponseHandlerAdapter(cb));
  }

  @Override
  public final String getSessionId() {
    // Returns the first cookie named player_session_id in store order, URL-decoded as UTF-8, so a
    // stored value abc%3D1 comes back as abc=1; with no such cookie the result is null.
    List<Cookie> cookies = CookieHttpClient.cookieStore.getCookies();
    for (int i = 0, size = cookies.size(); i < size; i++) {
      Cookie cookie = cookies.get(i);
      if ("player_session_id".equals(cookie.getName())) {
        try {
          // UTF-8 is a charset every JVM must support, so the catch only satisfies the checked
          // exception.
          return URLDecoder.decode(cookie.getValue(), "UTF-8");
        } catch (UnsupportedEncodingException ex) {
          // NOT_REACHED
          throw new RuntimeException("Can't happen!", ex);
        }
      }
    }
    return null;
  }

  @Override
  public final void clearSession() {
    // Rather than deleting, it adds an empty cookie with the same name, domain and path and an
    // epoch expiry, targeting the matched entry; break stops after the first match.
    List<Cookie> cookies = CookieHttpClient.cookieStore.getCookies();
    for (int i = 0, size = cookies.size(); i < size; i++) {
      Cookie cookie = cookies.get(i);
      if ("player_session_id".equals(cookie.getName())) {

        // clear cookie
        BasicClientCookie newCookie = new BasicClientCookie("player_session_id", "");
        newCookie.setDomain(cookie.getDomain());
        newCookie.setPath(cookie.getPath());
        newCookie.setExpiryDate(new Date(0));
        cookieStore.addCookie(newCookie);

        break;
      }
    }
    // Runs whether or not a session cookie was found, resetting the login session id and the
    // request state.
    SakashoLogin.updateSessionId("");
    SakashoRequest.setState(0);
  }

  @Override
  public final Object getCookieStore() {
    return CookieHttpClient.cookieStore;
  }

  @Override
  public final void setUserAgent(String userAgent) {
    client.setUserAgent(userAgent);
  }
}
