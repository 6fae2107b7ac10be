package app.security.auth;

import c.d.e.m.u;

public final class TokenCompleteListener implements c.d.a.b.h.e_2 {
    public final TokenCallback callback;
    public TokenCompleteListener(TokenCallback callback_) {
        callback = callback_;
    }

    @Override
    public final void a(c.d.a.b.h.j task) {
        task.m();
        if (task.m()) {
            u result = (u) task.i();
            callback.onResult(result != null ? result.a() : null);
        } else {
            callback.onResult(null);
        }
    }
}
