/*
 * Stores an SDK version string given by the caller and reports it with the model, device and
 * manufacturer read from android.os.Build on each call. equals, hashCode and toString all combine
 * the stored version with those Build values, which are never stored in the object.
 */
package unnamed;

import android.os.Build;

public final class AndroidInfo {
    public final String androidSdkVersion;

    public AndroidInfo(String str) {
        String str2 = Build.MODEL;
        String str3 = Build.DEVICE;
        String str4 = Build.MANUFACTURER;
        this.androidSdkVersion = str;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj != this) {
            if (obj instanceof AndroidInfo) {
                AndroidInfo androidInfo = (AndroidInfo) obj;
                if (this.androidSdkVersion.equals(androidInfo.androidSdkVersion) && Build.MODEL.equals(Build.MODEL) && Build.DEVICE.equals(Build.DEVICE) && Build.MANUFACTURER.equals(Build.MANUFACTURER)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Each step XORs the running value with one field's hash and multiplies by 1000003, so
        // field order changes the result; the version string must be non-null, because its
        // hashCode is called directly.
        return (((((((this.androidSdkVersion.hashCode() ^ 1000003) * 1000003) ^ Build.MODEL.hashCode()) * 1000003) ^ Build.DEVICE.hashCode()) * 1000003) ^ Build.MANUFACTURER.hashCode());
    }

    @Override
    public final String toString() {
        // Build values are read at the moment toString runs.
        StringBuilder sb = new StringBuilder("AndroidInfo{androidSdkVersion=");
        sb.append(this.androidSdkVersion);
        sb.append(", model=");
        sb.append(Build.MODEL);
        sb.append(", device=");
        sb.append(Build.DEVICE);
        sb.append(", manufacturer=");
        sb.append(Build.MANUFACTURER);
        sb.append("}");
        return sb.toString();
    }
}
