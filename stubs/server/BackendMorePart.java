/* Stand-in for the bank's backend, second half (owned by app-more): the endpoints of push approval, IDP/SSO,
 * threat info, inbox, activity, settings. BackendPart hands it each request it doesn't answer itself. */
package server;

public final class BackendMorePart {
  /** Returns the reply's JSON for this endpoint, or null when it isn't one of this half's. */
  public static String answer(BackendPart backend, String endpoint, String body) {
    return null;
  }
}
