/*
 * Implements the imported interface so that calling its method always throws a
 * NullPointerException.
 */
package app.request;

import com.bumptech.glide.manager.c;

public class RequestManagerStub implements c {
    @Override
    public void c() {
        throw null;
    }
}
