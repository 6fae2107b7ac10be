/* Stand-in for the bank's backend (issue 6) : its part of StandInServer. */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

public final class BackendPart implements HttpHandler {
  @Override
  public void handle(HttpExchange ex) throws IOException {
    StandInServer.replyJson(ex, 404, "{}");
  }
}
