/* Stand-in for the threat-report server (issue 4) : its part of StandInServer. */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

public final class ThreatReportPart implements HttpHandler {
  @Override
  public void handle(HttpExchange ex) throws IOException {
    StandInServer.replyJson(ex, 404, "{}");
  }
}
