/* Stand-in for the token/PKI server (issue 5) : its part of StandInServer. */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

public final class TokenServerPart implements HttpHandler {
  @Override
  public void handle(HttpExchange ex) throws IOException {
    StandInServer.replyJson(ex, 404, "{}");
  }
}
