// Stand-in for androidx.core.app.VKJobIntentService, the threat SDK's own JobIntentService
// (shipped inside its library, not served here): the work runs as in JobIntentService.
package androidx.core.app;

public abstract class VKJobIntentService extends JobIntentService {

    public VKJobIntentService() {
    }
}
