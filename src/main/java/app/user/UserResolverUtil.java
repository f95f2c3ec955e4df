/*
 * Returns the ContentResolver of a context recreated for the given user through
 * createContextAsUser with no flags.
 */
package app.user;

import android.content.ContentResolver;
import android.content.Context;
import android.os.UserHandle;

public abstract class UserResolverUtil {
    public static ContentResolver getUserContentResolver(Context context, UserHandle userHandle) {
        return context.createContextAsUser(userHandle, 0).getContentResolver();
    }
}
