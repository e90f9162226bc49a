// Stand-in for the usage statistics server's upload client: the upload is accepted at once.
package app.core;

import android.content.Context;

public final class UsageUploader {
    public UsageUploader(Context context) {
    }

    public boolean upload(UsageRecord record) {
        return true;
    }
}
