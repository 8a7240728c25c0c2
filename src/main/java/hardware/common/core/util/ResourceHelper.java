package hardware.common.core.util;

import android.content.Context;

/**
 * Looks up the SDK's resources by name.
 */
public class ResourceHelper {

    /**
     * The string resource of that name in the context's package, or the name itself when there is
     * none.
     */
    public static String getString(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? name : context.getString(id);
    }
}
