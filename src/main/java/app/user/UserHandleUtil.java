/*
 * Builds an android.os.UserHandle directly from an integer id.
 */
package app.user;

import android.os.UserHandle;

public abstract class UserHandleUtil {
    public static UserHandle createUserHandle(int uid) {
        return new UserHandle(uid);
    }
}
