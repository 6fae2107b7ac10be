/*
 * Runnable that turns the provisioning form's submit button back on; ProvisionResponseHandler
 * passes it to its error dialogs.
 */
package app.provision;

public final class EnableSubmitTask implements Runnable {
  public final ProvisionResponseHandler handler;

  public EnableSubmitTask(ProvisionResponseHandler handler) {
    this.handler = handler;
  }

  @Override
  public final void run() {
    this.handler.fragment.setSubmitEnabled(true);
  }
}
